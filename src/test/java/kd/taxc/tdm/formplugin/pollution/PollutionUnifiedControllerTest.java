/*
 * Posts JSON bodies to the air and water save API. Checks which requests are saved and which get
 * error code 201.
 */
package kd.taxc.tdm.formplugin.pollution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import kd.bos.host.Api;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Test;

public class PollutionUnifiedControllerTest {
	private static CustomApiResult<?> save(String body) {
		return (CustomApiResult<?>) Api.call("/tdm_pollution_air_water/save", body);
	}

	@Test
	public void savesRowsByTemplateAndRefusesBadRequests() {
		Seed.load();
		Host.login(1L, 100L);
		// Three rows with templates 1 and 2 save together, and only the first names an org.
		CustomApiResult<?> ok = save("{\"data\":[{\"templatefrom\":\"1\",\"org\":{\"number\":\"A001\"},\"amount\":1},"
				+ "{\"templatefrom\":\"2\",\"amount\":2},{\"templatefrom\":\"1\",\"amount\":3}]}");
		assertTrue(ok.isStatus());
		assertEquals(3, Store.rows("tdm_pollution_air_water").size());
		// An empty list, a blank template or template 7 each give 201.
		assertEquals("201", save("{\"data\":[]}").getErrorCode());
		assertEquals("201", save("{\"data\":[{\"templatefrom\":\"1\"},{\"templatefrom\":\" \"}]}").getErrorCode());
		assertEquals("201", save("{\"data\":[{\"templatefrom\":\"7\"}]}").getErrorCode());
		// One bad row among good ones also gives 201, and the store stays at 3, so its good row is
		// not saved either.
		assertEquals("201", save("{\"data\":[{\"templatefrom\":\"1\",\"amount\":4},{\"templatefrom\":\"7\"}]}").getErrorCode());
		assertEquals(3, Store.rows("tdm_pollution_air_water").size());
	}
}
