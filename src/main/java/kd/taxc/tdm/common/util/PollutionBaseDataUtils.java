/*
 * Looks up environmental-tax business definitions for outlet base data. getHbsEntryLists reads the
 * chosen detail entries of a definition by its number. getNumber maps a pollutant category, plus
 * the water-pollutant kind when one is given, to a parent definition in NAME_DEFS and lists the
 * entry numbers under that parent.
 */
package kd.taxc.tdm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 排污口基础信息用到的环保税业务定义
 */
public class PollutionBaseDataUtils {

	/**
	 * 污染物类别（水污染物时加水污染物种类）对应的污染物名称定义
	 */
	private static final Map<String, Long> NAME_DEFS = new HashMap<>();

	static {
		NAME_DEFS.put("101_301", 1215018534896427010L);
		NAME_DEFS.put("101_302", 1215020474711792640L);
		NAME_DEFS.put("101_303", 1215033989380037676L);
		NAME_DEFS.put("101_304", 1215035712626515976L);
		NAME_DEFS.put("102", 1215010325099995137L);
		NAME_DEFS.put("104", 1215037113264062464L);
	}

	/**
	 * 业务定义中指定编码的明细
	 */
	public static DynamicObjectCollection getHbsEntryLists(String number, List<String> entryNumbers) {
		return QueryServiceHelper.query("tpo_hbs_bizdef", "entry_detail.id,entry_detail.number,entry_detail.projectname",
				new QFilter[]{new QFilter("number", "=", number), new QFilter("entry_detail.number", "in", entryNumbers)});
	}

	/**
	 * 污染物类别（及水污染物种类）下可选的污染物名称编码
	 */
	public static List<String> getNumber(String wrwlbNumber, String swrwzlNumber) {
		// The key is the category alone when no kind is given, else both joined by an underscore,
		// so 101 with 302 reads "101_302". An unmapped key returns an empty list without querying.
		Long parent = NAME_DEFS.get(swrwzlNumber == null ? wrwlbNumber : wrwlbNumber + "_" + swrwzlNumber);
		List<String> numbers = new ArrayList<>();
		if (parent == null) {
			return numbers;
		}
		for (DynamicObject entry : QueryServiceHelper.query("tpo_hbs_bizdef_entry", "number", new QFilter[]{new QFilter("parent", "=", parent)})) {
			numbers.add(entry.getString("number"));
		}
		return numbers;
	}
}
