/*
 * Runs the upgrade service through the console host and checks that house and land rows with a tax
 * authority of 0 take the tax office of their org's main record, here 7100 for org 100. Row 12
 * keeps its own 9999. Row 13 stays 0 because no main record exists for org 200.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo.upgradeservice;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import kd.bos.host.ConsoleHost;
import kd.taxc.tdm.common.util.DBUtils;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Test;

public class TaxOfficeUpgradeServiceTest {
	private static BigDecimal office(String table, long id) {
		// Builds the query by string from the caller's table and id and reads the column under its
		// upper-case key.
		return (BigDecimal) DBUtils.query("select ftaxauthoritydyo from " + table + " where fid = " + id).get(0).get("FTAXAUTHORITYDYO");
	}

	@Test
	public void fillsOnlyUnsetTaxAuthorities() throws Exception {
		Seed.load();
		DBUtils.execute("insert into t_tctb_tax_main (fid, forgid, ftaxoffice) values (1, 100, 7100)");
		DBUtils.execute("insert into t_tdm_fcs_basic_info (fid, forg, ftaxauthoritydyo) values (11, 100, 0), (12, 100, 9999), (13, 200, 0)");
		DBUtils.execute("insert into t_tdm_tds_basic_info (fid, forgid, ftaxauthoritydyo) values (31, 100, 0)");
		ConsoleHost.run("upgrade kd.taxc.tdm.formplugin.taxSourceInfo.upgradeservice.TaxOfficeUpgradeService");
		assertEquals(new BigDecimal(7100), office("t_tdm_fcs_basic_info", 11));
		assertEquals(new BigDecimal(9999), office("t_tdm_fcs_basic_info", 12));
		assertEquals(BigDecimal.ZERO, office("t_tdm_fcs_basic_info", 13));
		assertEquals(new BigDecimal(7100), office("t_tdm_tds_basic_info", 31));
	}
}
