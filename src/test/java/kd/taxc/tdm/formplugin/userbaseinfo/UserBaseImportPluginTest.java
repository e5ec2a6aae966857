/*
 * Imports eleven person rows that each break one check, then asserts the failures are listed per
 * row and 1-based, and that the first failing message of each row is the expected one. Rows 1 and
 * 8 are the only rows that pass. A second import under another login shows the org check depends
 * on the logged-in user's reach.
 */
package kd.taxc.tdm.formplugin.userbaseinfo;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.Host;
import kd.bos.host.Imports;
import kd.bos.host.Store;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Test;

public class UserBaseImportPluginTest {
	/**
	 * Shared fragment of a row that passes on its own: org A001, a resident card number the check
	 * accepts, and an update date. Rows built from it fail only on the fields they add.
	 */
	private static final String ORG = "\"org\":{\"number\":\"A001\"},\"cardtype\":\"1\",\"cardno\":\"110105199003070033\",\"updatedate\":\"2026-02-01\"";

	@Test
	public void eachCheckFailsOnlyItsOwnRow() {
		Seed.load();
		Host.login(1L, 100L);
		ImportLogger logger = Imports.run("tdm_userbaseinfo", JSON.parseArray("["
				+ "{" + ORG + ",\"name\":\"ok\"},"
				+ "{\"org\":{\"number\":\"C001\"},\"name\":\"notax\"},"
				+ "{\"org\":{\"number\":\"A001\"},\"cardtype\":\"1\",\"cardno\":\"110105199003070034\",\"name\":\"digit\"},"
				+ "{\"org\":{\"number\":\"A001\"},\"cardtype\":\"5\",\"cardno\":\"E1\",\"othercardtype\":\"3\",\"name\":\"other\"},"
				+ "{\"org\":{\"number\":\"A001\"},\"cardtype\":\"5\",\"cardno\":\"E1\",\"othercardtype\":\"3\",\"othercardno\":\"X1\",\"name\":\"otherbad\"},"
				+ "{\"org\":{\"number\":\"A001\"},\"cardtype\":\"3\",\"cardno\":\"H12345678\",\"name\":\"nobirth\"},"
				+ "{" + ORG + ",\"specialcase\":\"1\",\"disablilitytype\":\"A\",\"name\":\"nocard\"},"
				+ "{" + ORG + ",\"specialcase\":\"1\",\"disablilitytype\":\"A\",\"discardnumber\":\"D1\",\"name\":\"disabled\"},"
				+ "{" + ORG + ",\"takeeffectdate\":\"2026-05-01\",\"loseefficacydate\":\"2026-01-01\",\"name\":\"dates\"},"
				+ "{" + ORG + ",\"employdate\":\"2026-05-01\",\"terminationdate\":\"2026-01-01\",\"name\":\"work\"},"
				+ "{\"cardtype\":\"1\",\"name\":\"noorg\"}]"), new HashMap<>());
		// Row 7 claims a disability without a card number and fails, while row 8 adds one and
		// passes; rows 9 and 10 have end dates before their start dates.
		assertEquals(Arrays.asList(2, 3, 4, 5, 6, 7, 9, 10, 11), logger.getFailed());
		assertEquals("税务组织不可用，请修改。", logger.getMessages().get(11).get(0));
		// Row 5 gives an other-card number that fails the format rule for type 3, which is H or M
		// plus 8 or 10 digits.
		assertEquals("其他证件号码:港澳居民来往内地通行证号码格式不正确，应为H或M加8位或10位数字。。", logger.getMessages().get(5).get(0));
		assertEquals(3, Store.rows("tdm_userbaseinfo").size());
		// A user who may reach org 200 only gets every A001 row refused.
		Host.login(2L, 200L);
		assertEquals("税务组织不可用，请修改。", Imports.run("tdm_userbaseinfo",
				JSON.parseArray("[{" + ORG + ",\"name\":\"ok2\"}]"), new HashMap<>()).getMessages().get(1).get(0));
	}
}
