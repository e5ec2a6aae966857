/*
 * Reads discharge-outlet base data and a business definition's detail rows, then fills the blanks
 * of one import row map from them. getPollutionBaseData gives one row per pollutant entry for the
 * requested outlet numbers, and getBizDef indexes definition details by sub-number. setColumnData
 * takes one such base row plus that index and writes missing reference fields as {"number": code}
 * objects, with a display name. It does not check that the base row belongs to the import row; the
 * caller picks it.
 */
package kd.taxc.tdm.business.taxsource;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 固体废物税源：排污口基础信息及固废名称定义
 */
public class SolidWasteService {

	private static final String TCRET_POLLUTION_BASEDATA = "tcret_pollution_basedata";

	/**
	 * 按排污口编号查询排污口基础信息，每个污染物分录一行
	 */
	public static DynamicObjectCollection getPollutionBaseData(List<Object> numbers) {
		// The aliases flatten nested entry fields into plain keys such as org, taxauthority,
		// wrwlb, wrwmc and wrwzszm, which setColumnData and putNumbers read by exactly these
		// names.
		String selectPros = "number,pfknum,org.number as org,pfksszgswjg.number as taxauthority,entryentity.wrwlb.number as wrwlb,"
				+ "entryentity.swrwzl.number as swrzl,entryentity.wrwmc.number as wrwmc,entryentity.zszm.number as wrwzszm,"
				+ "entryentity.wrwpfljsff.number as wrwpfljsff,entryentity.bzndz as bzndz";
		// Because the selected fields reach into entryentity, an outlet with several pollutant
		// entries returns several rows that repeat the same header values.
		return QueryServiceHelper.query(TCRET_POLLUTION_BASEDATA, selectPros, new QFilter[]{new QFilter("number", "in", numbers)});
	}

	/**
	 * 业务定义的明细，按子编码（污染物名称编码）取
	 */
	public static Map<String, DynamicObject> getBizDef(String number) {
		DynamicObjectCollection details = QueryServiceHelper.query("tpo_hbs_bizdef",
				"entry_detail.subnumber as subnumber,entry_detail.value as value,entry_detail.projectname as projectname",
				new QFilter[]{new QFilter("number", "=", number)});
		Map<String, DynamicObject> result = new HashMap<>(16);
		if (details != null) {
			// If two details share a sub-number, the merge function keeps the first one met. A
			// null or empty query result leaves the map empty, so callers never get null.
			result.putAll(details.stream().collect(Collectors.toMap(d -> d.getString("subnumber"), d -> d, (a, b) -> a)));
		}
		return result;
	}

	/**
	 * 用排污口基础信息填充引入行未填的税务组织、主管税务机关、污染物类别与名称、征收子目，及固废名称
	 */
	public static void setColumnData(Map<String, Object> sourceData, Map<String, DynamicObject> bizDef, DynamicObject baseData) {
		// Only these five keys become reference objects; pfknum is copied below as a plain string.
		putNumbers(sourceData, baseData, "org", "taxauthority", "wrwlb", "wrwmc", "wrwzszm");
		// Map.putIfAbsent also fills a key that is present but mapped to null, and it may store
		// null when the outlet has no pfknum.
		sourceData.putIfAbsent("pfknum", baseData.getString("pfknum"));
		Object wrwmc = sourceData.get("wrwmc");
		// The lookup runs only when wrwmc is a Map, such as the JSONObject built by putNumbers.
		// Its "number" is used as the bizDef sub-number, so {"number":"W01"} reads
		// bizDef.get("W01").
		DynamicObject name = wrwmc instanceof Map ? bizDef.get(((Map<?, ?>) wrwmc).get("number")) : null;
		if (name != null) {
			// Unlike the other fields, wrwname is overwritten even when the import row already
			// holds a value.
			sourceData.put("wrwname", name.getString("projectname"));
		}
	}

	/**
	 * 基础资料字段按编码写入引入行，引入行已填或排污口中为空的不写
	 */
	static void putNumbers(Map<String, Object> sourceData, DynamicObject baseData, String... keys) {
		for (String key : keys) {
			String number = baseData.getString(key);
			// A key already holding a non-null value is left untouched, and a null or empty outlet
			// code is skipped, so no reference with a blank number is written.
			if (sourceData.get(key) == null && number != null && !number.isEmpty()) {
				JSONObject value = new JSONObject();
				value.put("number", number);
				sourceData.put(key, value);
			}
		}
	}
}
