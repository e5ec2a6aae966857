/*
 * Walks the solid waste bill's calculation chain. The produced, stored and disposed quantities
 * give the discharge. The unit tax gives the tax payable. Reuse with a test report gives a relief
 * code and a relief amount, and the prepaid tax lowers the amount due.
 */
package kd.taxc.tdm.formplugin.pollution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Model;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Test;

public class SolidWasteBillPluginTest {
	private static String value(Model model, String key) {
		// Stripping trailing zeros lets values of any scale compare as the same plain string.
		return ((BigDecimal) model.getValue(key)).stripTrailingZeros().toPlainString();
	}

	@Test
	public void quantityAndTaxChainWithReliefFromReuse() {
		Seed.example("data-i10.json");
		Host.login(1L, 100L);
		Model model = Host.open("tdm_solid_waste_info", null, new HashMap<>()).getModel();
		model.setValue("dwse", new BigDecimal("25"));
		model.setValue("bydtfwcsl", new BigDecimal("100"));
		model.setValue("bygtfwccl", new BigDecimal("30"));
		model.setValue("bygtfwczl", new BigDecimal("20"));
		// 100 - 30 - 20 = 50 discharged, and 50 × 25 = 1250 payable.
		assertEquals("50", value(model, "wrwpfl"));
		assertEquals("1250", value(model, "ynse"));
		// Reuse without a test report gives no relief code.
		model.setValue("bygtfwzhlyl", new BigDecimal("10"));
		assertNull(model.getValue("taxdeduction"));
		model.setValue("testreport", true);
		model.setValue("bygtfwzhlyl", new BigDecimal("12"));
		assertEquals("16064004", ((DynamicObject) model.getValue("taxdeduction")).getString("number"));
		// A relief of 300 equals 12 reused × 25.
		assertEquals("300", value(model, "jmse"));
		model.setValue("bqyjse", new BigDecimal("100"));
		// 1250 - 300 relief - 100 prepaid = 850 due.
		assertEquals("850", value(model, "bqybtse"));
		model.setValue("testreport", false);
		assertNull(model.getValue("taxdeduction"));
		// With the relief code cleared no relief is taken off: 1250 - 100 = 1150.
		assertEquals("1150", value(model, "bqybtse"));
	}
}
