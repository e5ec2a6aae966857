/*
 * Imports three vouchers whose account code 1001 exists in more than one org and checks each row
 * takes the account of its own org. Org C001 is seeded with no such account, so its row fails
 * instead of taking another org's.
 */
package kd.taxc.tdm.formplugin.voucherdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.Imports;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Test;

public class VoucherDataImportTest {
	@Test
	public void balanceCodeInSeveralOrgsIsResolvedByTheRowsOrg() {
		Seed.example("data-i15.json");
		// Org C001 is added on top of the example data so row 3 resolves its org and fails only on
		// the account.
		Store.seed("{\"bos_org\":[{\"id\":300,\"number\":\"C001\",\"name\":\"Org C\"}]}");
		ImportLogger logger = Imports.run("tdm_voucher_data", JSON.parseArray("["
				+ "{\"billno\":\"V-1\",\"org\":{\"number\":\"B001\"},\"balance\":{\"number\":\"1001\"}},"
				+ "{\"billno\":\"V-2\",\"org\":{\"number\":\"A001\"},\"balance\":{\"number\":\"1001\"}},"
				+ "{\"billno\":\"V-3\",\"org\":{\"number\":\"C001\"},\"balance\":{\"number\":\"1001\"}}]"), new HashMap<>());
		// The same code gives 2302 for org B001 and 2301 for A001.
		assertEquals(2302L, Store.find("tdm_voucher_data", new QFilter("billno", "=", "V-1").toArray()).get(0).getLong("balance_id"));
		assertEquals(2301L, Store.find("tdm_voucher_data", new QFilter("billno", "=", "V-2").toArray()).get(0).getLong("balance_id"));
		// No account 1001 in org C: none of the candidates is picked and the row fails.
		assertTrue(logger.getFailed().contains(3));
	}
}
