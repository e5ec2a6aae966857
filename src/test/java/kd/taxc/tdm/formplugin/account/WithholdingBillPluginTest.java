/*
 * Tests the withholding bill form: the default taxpayer org with the name, number and tax office
 * it fills in, the errors and blanking when a picked org lacks a name or number, and the total
 * kept in step with entry rows. open logs in as the given user and org before opening a new bill,
 * so each bill depends on that login.
 */
package kd.taxc.tdm.formplugin.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;

import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.entity.datamodel.IDataModel;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Before;
import org.junit.Test;

public class WithholdingBillPluginTest {
	@Before
	public void setUp() {
		Seed.example("data-i9.json");
	}

	private static FormView open(long userId, long orgId) {
		Host.login(userId, orgId);
		return Host.open("tdm_withholding", null, new HashMap<>());
	}

	@Test
	public void defaultTaxpayerOrgFillsTaxpayerInfoAndTaxOffice() {
		// User 1 at org 100 gets org 100 with its name, its taxpayer number in
		// fwithholdingagenttpn, and tax office 71.
		IDataModel model = open(1L, 100L).getModel();
		assertEquals(100L, Seed.pk(model, "org"));
		assertEquals("Org A Co.", model.getValue("taxpayername"));
		assertEquals("91A001", model.getValue("fwithholdingagenttpn"));
		assertEquals(71L, Seed.pk(model, "officetax"));
		// A login org that is no tax org: the first permitted taxpayer org, else none.
		assertEquals(200L, Seed.pk(open(2L, 300L).getModel(), "org"));
		assertTrue(Host.log().contains("error: 请前往“基础设置>税务组织管理>税务组织信息”点击“编码”，在税务组织信息弹窗中维护纳税人名称和纳税人识别号。"));
		assertNull(open(1L, 300L).getModel().getValue("org"));
	}

	@Test
	public void pickedOrgsWithoutNameOrNumberAreReportedAndBlanked() {
		FormView view = open(1L, 100L);
		// The org selector offers user 1 four orgs.
		assertEquals(4, view.f7("org", -1).size());
		view.pick("org", -1, 500L);
		assertTrue(Host.log().contains("error: 请前往“基础设置>税务组织管理>税务组织信息”点击“编码”，在税务组织信息弹窗中维护纳税人名称。"));
		// The missing name is blanked to an empty string while number 91E001 is kept; org 600
		// below is the mirror case.
		assertEquals("", view.getModel().getValue("taxpayername"));
		assertEquals("91E001", view.getModel().getValue("taxpayernumber"));
		// Org 500 has no tax main record: org 100's tax office goes.
		assertEquals(0L, Seed.pk(view.getModel(), "officetax"));
		view.pick("org", -1, 600L);
		assertTrue(Host.log().contains("error: 请前往“基础设置>税务组织管理>税务组织信息”点击“编码”，在税务组织信息弹窗中维护纳税人识别号。"));
		assertEquals("Org F Co.", view.getModel().getValue("taxpayername"));
		assertEquals("", view.getModel().getValue("taxpayernumber"));
	}

	@Test
	public void totalFollowsPaymentEditsAndRowDeletes() {
		IDataModel model = open(1L, 100L).getModel();
		model.createNewEntryRow("withholdingitems");
		model.setValue("actualpayment", new BigDecimal("100.00"), 0);
		model.createNewEntryRow("withholdingitems");
		model.setValue("actualpayment", new BigDecimal("25.50"), 1);
		// 100.00 + 25.50 = 125.50, and deleting row 0 leaves 25.50, so the total is recomputed on
		// row deletes as well as on edits.
		assertEquals(new BigDecimal("125.50"), model.getValue("amount"));
		model.deleteEntryRow("withholdingitems", 0);
		assertEquals(new BigDecimal("25.50"), model.getValue("amount"));
	}
}
