/*
 * Answers existence questions during tax-source import, each with one exists query: an enabled
 * deduction code in tpo_taxdeduction, or a tax-source number in an entity named by the caller.
 */
package kd.taxc.tdm.business.taxsource;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tdm.common.util.StringUtil;

/**
 * 税源引入时的存在性校验
 */
public class TaxsoureceImportServiceHelper {

	/**
	 * 减免性质代码是否存在且可用
	 */
	public static boolean isExistDeduction(String number) {
		return QueryServiceHelper.exists("tpo_taxdeduction", new QFilter[]{new QFilter("number", "=", number), new QFilter("enable", "=", "1")});
	}

	/**
	 * 编号为 number 的税源是否存在于税源实体 entityId（土地、房产税源）
	 */
	public static boolean isExistTaxsourceByNumber(String number, String entityId) {
		// A blank number or entity name returns false before any query, so an empty entity name is
		// never queried.
		if (StringUtil.isBlank(number) || StringUtil.isBlank(entityId)) {
			return false;
		}
		return QueryServiceHelper.exists(entityId, new QFilter("number", "=", number).toArray());
	}
}
