/*
 * Runs the sync task twice over seeded data. The first run copies special-group people into person
 * records, with org, sex, birthday, country and disability card number derived or carried over.
 * The second run updates those records in place instead of adding new ones.
 */
package kd.taxc.tdm.formplugin.userbaseinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Test;

public class UserBaseTaskTest {
	/**
	 * Looks a person up by number and returns the single match.
	 */
	private static DynamicObject person(String number) {
		return BusinessDataServiceHelper.loadSingle("tdm_userbaseinfo", "id", new QFilter("number", "=", number).toArray());
	}

	@Test
	public void copiesSpecialGroupAndUpdatesOnRerun() throws Exception {
		Seed.load();
		Host.login(1L, 100L);
		ConsoleHost.run("task kd.taxc.tdm.formplugin.userbaseinfo.task.UserBaseTask");
		DynamicObject disabled = person("SG-100");
		assertEquals("李四", disabled.getString("name"));
		assertEquals(100L, disabled.getLong("org_id"));
		assertTrue(disabled.getBoolean("isspecialgroup"));
		assertEquals("0", disabled.getString("sex"));
		assertEquals(Store.toDate("1949-12-31"), disabled.getDate("birthday"));
		assertEquals(9001L, disabled.getLong("country_id"));
		assertEquals("D-01", disabled.getString("discardnumber"));
		DynamicObject other = person("SG-200");
		assertEquals("1", other.getString("sex"));
		// A person with no disability card number gets an empty string, not null.
		assertEquals("", other.getString("discardnumber"));
		ConsoleHost.run("task kd.taxc.tdm.formplugin.userbaseinfo.task.UserBaseTask");
		// Still three records after the second run, and SG-100 keeps its primary key, so a rerun
		// matches existing records.
		assertEquals(3, Store.rows("tdm_userbaseinfo").size());
		assertEquals(disabled.getPkValue(), person("SG-100").getPkValue());
	}
}
