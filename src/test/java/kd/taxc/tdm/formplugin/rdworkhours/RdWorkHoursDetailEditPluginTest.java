/*
 * Imports two work-hour detail bills and checks how the project number in each imported row is
 * resolved against the projects of that row's tax org, reading the stored devproject_id back
 * through the project helper.
 */
package kd.taxc.tdm.formplugin.rdworkhours;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Imports;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Test;

public class RdWorkHoursDetailEditPluginTest {
	/**
	 * Takes the first stored tdm_rdworkhours_detail row with the given bill number and returns its
	 * devproject_id.
	 */
	private static long project(String billno) {
		return Store.find("tdm_rdworkhours_detail", new QFilter("billno", "=", billno).toArray()).get(0).getLong("devproject_id");
	}

	@Test
	public void importedProjectNumberIsMappedToTheOrgsProject() {
		Seed.example("data-i15.json");
		Imports.run("tdm_rdworkhours_detail", JSON.parseArray("["
				+ "{\"billno\":\"WH-1\",\"taxorg\":{\"importprop\":\"id\",\"id\":200},\"devproject\":{\"number\":\"BP-01\"}},"
				+ "{\"billno\":\"WH-2\",\"taxorg\":{\"importprop\":\"id\",\"id\":100},\"devproject\":{\"number\":\"RD-A-01\"}}]"), new HashMap<>());
		// Under org 200 the number BP-01 resolves to project 2202 of the seeded data.
		assertEquals(2202L, project("WH-1"));
		// No project of org 100 has base project RD-A-01: the imported number is kept.
		assertEquals(2201L, project("WH-2"));
		// Only the first stored row is read; the import marks its creation type as import.
		assertEquals("import", Store.find("tdm_rdworkhours_detail", new QFilter[0]).get(0).getString("billcretype"));
	}
}
