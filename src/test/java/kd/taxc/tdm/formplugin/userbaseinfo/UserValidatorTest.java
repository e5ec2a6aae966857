/*
 * Tests the save validator that refuses a second person with the same org, update month, name and
 * ID number. Saving with a new number succeeds, and saving the stored record 6001 unchanged does
 * not count as a duplicate of itself.
 */
package kd.taxc.tdm.formplugin.userbaseinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Test;

public class UserValidatorTest {
	@Test
	public void saveRefusesDuplicateButNotOtherCardOrItself() {
		Seed.load();
		Host.login(1L, 100L);
		FormView view = Host.open("tdm_userbaseinfo", null, new HashMap<>());
		view.getModel().setValue("org", 100L);
		view.getModel().setValue("name", "张三");
		view.getModel().setValue("cardno", "11010519491231002X");
		view.getModel().setValue("updatedate", Store.toDate("2026-01-01"));
		OperationResult result = view.invokeOperation("save");
		assertFalse(result.isSuccess());
		// The message shows the update date at month precision, 2026-01, which is the period the
		// duplicate check compares.
		assertEquals("“税务组织:Org A”在“更新时间:2026-01”已对“姓名:张三”“证件号码:11010519491231002X”的人员信息进行维护，请检查。", result.getMessage());
		view.getModel().setValue("cardno", "110105194912310037");
		assertTrue(view.invokeOperation("save").isSuccess());
		assertTrue(Host.open("tdm_userbaseinfo", 6001L, new HashMap<>()).invokeOperation("save").isSuccess());
	}
}
