/*
 * Checks that an app parameter comes from the login org's own setting (org 1101 gives "fa") and
 * falls back to the common setting when that org has none (org 1103 gives "eas").
 */
package kd.taxc.tdm.formplugin.utils;

import static org.junit.Assert.assertEquals;

import kd.bos.host.Host;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Test;

public class SystemParamUtilsTest {
	@Test
	public void appParameterOfTheLoginOrgElseTheCommonOne() {
		Seed.example("data-i11.json");
		Host.login(1100L, 1101L);
		assertEquals("fa", SystemParamUtils.getAppParameter("tdm", "assetsource"));
		Host.login(1100L, 1103L);
		assertEquals("eas", SystemParamUtils.getAppParameter("tdm", "assetsource"));
	}
}
