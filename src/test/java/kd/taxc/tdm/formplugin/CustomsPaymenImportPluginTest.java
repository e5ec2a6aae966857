/*
 * JUnit tests that load seed data and log in before each case. Each case runs customs payment
 * imports through Imports.run with a JSON row array and an import type. It then checks either the
 * stored records, found by their tax code, or the logger's failed row numbers and messages.
 */
package kd.taxc.tdm.formplugin;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.Host;
import kd.bos.host.Imports;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tdm.common.util.DateUtils;

import org.junit.Before;
import org.junit.Test;

public class CustomsPaymenImportPluginTest {
	@Before
	public void setUp() {
		Seed.load();
		Host.login(1L, 100L);
	}

	private static DynamicObject stored(String code) {
		return BusinessDataServiceHelper.loadSingle("tdm_customs_payment", "id", new QFilter("specialtaxcode", "=", code).toArray());
	}

	@Test
	public void goodRowsAreSavedWithMappedFields() {
		// The first row has certstatus 1, an empty entry list and no selectresult; the second has
		// certstatus 0, selectresult 1 and two entries.
		Imports.run("tdm_customs_payment", JSON.parseArray("["
				+ "{\"org\":{\"number\":\"A001\"},\"period\":\"2026-02\",\"specialtaxcode\":\"CP-002\",\"selectstatus\":\"1\",\"certstatus\":\"1\",\"entryentity\":[]},"
				+ "{\"org\":{\"number\":\"B001\"},\"period\":\"2026-02\",\"specialtaxcode\":\"CP-003\",\"selectstatus\":\"1\",\"certstatus\":\"0\",\"selectresult\":\"1\","
				+ "\"entryentity\":[{\"taxamount\":5},{\"taxamount\":6}]}]"), Collections.singletonMap("importtype", "new"));
		DynamicObject first = stored("CP-002");
		// The bill number is expected to equal the special tax code.
		assertEquals("CP-002", first.getString("billno"));
		assertEquals("income", first.getString("datasource"));
		assertEquals("苍穹", first.getString("sourcesystem"));
		// The period string is expected to be stored as the date that the yyyy-MM pattern parses
		// it to.
		assertEquals(DateUtils.stringToDate("2026-02", "yyyy-MM"), first.getDate("period"));
		assertEquals("yesverify", first.getString("cometermstatus"));
		// A missing selectresult is expected to be stored as 0.
		assertEquals("0", first.getString("selectresult"));
		// An empty entry list in the input is still expected to yield one stored entry row.
		assertEquals(1, first.getDynamicObjectCollection("entryentity").size());
		DynamicObject second = stored("CP-003");
		assertEquals("yes", second.getString("cometermstatus"));
		assertEquals("1", second.getString("selectresult"));
		assertEquals(2, second.getDynamicObjectCollection("entryentity").size());
	}

	@Test
	public void badRowsAreRefusedWithTheirLogs() {
		// The five rows lack, in order, the org, the period, a known org, the tax code and a new
		// tax code.
		ImportLogger logger = Imports.run("tdm_customs_payment", JSON.parseArray("["
				+ "{\"period\":\"2026-02\",\"specialtaxcode\":\"X1\",\"entryentity\":[]},"
				+ "{\"org\":{\"number\":\"A001\"},\"specialtaxcode\":\"X2\",\"entryentity\":[]},"
				+ "{\"org\":{\"number\":\"C001\"},\"period\":\"2026-02\",\"specialtaxcode\":\"X3\",\"entryentity\":[]},"
				+ "{\"org\":{\"number\":\"A001\"},\"period\":\"2026-02\",\"entryentity\":[]},"
				+ "{\"org\":{\"number\":\"A001\"},\"period\":\"2026-02\",\"specialtaxcode\":\"CP-001\",\"entryentity\":[]}]"),
				Collections.singletonMap("importtype", "new"));
		// Rows are numbered from 1, and the messages map below is keyed by the same numbers.
		assertEquals(Arrays.asList(1, 2, 3, 4, 5), logger.getFailed());
		List<String> fifth = logger.getMessages().get(5);
		assertEquals("税务组织数据不存在：组织“C001”。", logger.getMessages().get(3).get(0));
		// CP-001 is never imported in new mode by these tests, so the duplicate must come from the
		// seed data.
		assertEquals("专用缴款书号码“CP-001”重复。", fifth.get(0));
		// Outside "new" mode the stored code is no duplicate.
		logger = Imports.run("tdm_customs_payment", JSON.parseArray(
				"[{\"org\":{\"number\":\"A001\"},\"period\":\"2026-02\",\"specialtaxcode\":\"CP-001\",\"entryentity\":[]}]"),
				Collections.singletonMap("importtype", "overridenew"));
		assertEquals(0, logger.getFailed().size());
	}
}
