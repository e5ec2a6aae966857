/*
 * Prepares each imported rental-income row before the platform saves it: it finds the property's
 * basic-info record by number, rejects the row when none exists or its territorial record is
 * disabled, and fills in the period rule when the file leaves it blank. Each rent entry is checked
 * for parseable dates and amount and for overlap with the other entries. Only after every entry
 * passes are derived fields and the per-period split built through addRentRecord and calc. The org
 * fields are then pointed at the basic-info org, and the superclass gives the final result.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tdm.common.license.ExtendIImportPlugin;
import kd.taxc.tdm.common.util.BigDecimalUtil;
import kd.taxc.tdm.common.util.DateUtils;
import kd.taxc.tdm.formplugin.dataintegration.ierp.servicehelper.FcsImportService;
import kd.taxc.tdm.formplugin.taxSourceInfo.constant.SourceInfoConstant;
import kd.taxc.tdm.formplugin.utils.FcsByHireSourceInfoUtils;
import kd.taxc.tdm.formplugin.utils.TaxTimePointUtils;

/**
 * 房产税租金收入列表导入插件
 */
public class FcsByHireSourceInfoImportPlugin extends ExtendIImportPlugin {
	private static final String TAX_TIME_POINT = "taxtimepoint";
	private static final String MONTH = "month";
	private static final String SEASON = "season";
	private static final String YEAR = "year";
	private static final String HALF_YEAR = "halfyear";
	private static final String FCS_BYHIRE_LIMIT = "fcsbyhirelimit";
	public static final String MONTHNUMBER = "monthnumber";
	public static final String EACHINCOME = "eachincome";
	private static final String SKSSQ = "skperiod";
	private static final String RENT = "rental";
	private static final String ORG = "org";

	/**
	 * Months in one tax period for each period-rule value; a rule missing from the map yields 0
	 * when the average income is computed.
	 */
	private static final Map<String, Integer> MONTHS_PER_LIMIT = new HashMap<>();
	static {
		MONTHS_PER_LIMIT.put(MONTH, 1);
		MONTHS_PER_LIMIT.put(SEASON, 3);
		MONTHS_PER_LIMIT.put(HALF_YEAR, 6);
		MONTHS_PER_LIMIT.put(YEAR, 12);
	}

	@Override
	public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option,
									List<ImportLogger.ImportLog> importlogs) {
		// 获取房产基础数据
		@SuppressWarnings("unchecked")
		Map<String, Object> fcsbasicinfo = (Map<String, Object>) data.get("fcsbasicinfo");
		// The basic-info record is found by the imported reference's number and read from cache;
		// without it the row is rejected, since its org and territorial record drive everything
		// below.
		QFilter filter = new QFilter("number", "=", fcsbasicinfo.get("number"));
		DynamicObject tdmFcsBasicInfo = BusinessDataServiceHelper.loadSingleFromCache("tdm_fcs_basic_info",
				new QFilter[] { filter });
		if (tdmFcsBasicInfo == null) {
			importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString(
					"导入的出租房产未在房产基础信息中进行房产属地管理划分。", "FcsByHireSourceInfoImportPlugin_0", "taxc-tdm-formplugin", new Object[0])));
			return false;
		}
		//房产基础信息组织
		long orgId = tdmFcsBasicInfo.getLong("org.id");

		DynamicObject apanage = tdmFcsBasicInfo.getDynamicObject("basedatafield");
		JSONArray entities = data.get("rententryentity") == null ? new JSONArray() : (JSONArray) data.get("rententryentity");
		// 判断房产属地管理税款计算规则
		String limitStr = (String) data.get(FCS_BYHIRE_LIMIT);
		if (apanage != null) {
			if ("0".equals(apanage.getString("enable"))) {
				importlogs.add(new ImportLogger.ImportLog(String.format(
						ResManager.loadKDString(
								"“房产属地管理”下“房产属地管理名称=%s”引入不成功。可能的原因是：1、房产属地管理名称不正确；2、不符合基础资料字段查询条件。",
								"FcsByHireSourceInfoImportPlugin_3", "taxc-tdm-formplugin", new Object[0]),
						apanage.getString("name"))));
				return false;
			}
			// A blank imported rule is taken from the territorial record and written back into the
			// row with its tax time point; a rule given in the file is kept and checked against
			// the fields it requires.
			if (StringUtil.isBlank(limitStr)) {
				limitStr = apanage.getString(FCS_BYHIRE_LIMIT);
				data.put(FCS_BYHIRE_LIMIT, limitStr);
				SourceInfoConstant.setTaxTimePoint(data, apanage, FCS_BYHIRE_LIMIT);
			} else {
				//根据税款计算规则校验 纳税期限必填项
				FcsImportService.checkDataByTaxPayLimit(data, importlogs, limitStr);
			}

			// 税款所属期起和税款所属期止校验
			for (Object obj : entities) {
				// The first failed date, amount or overlap check logs one message and rejects the
				// whole row, so no entry is modified unless all of them pass.
				JSONObject object = (JSONObject) obj;
				boolean startdateValid = checkDate(importlogs, object, "startdate");
				if (!startdateValid) {
					return false;
				}

				boolean enddateValid = checkDate(importlogs, object, "enddate");
				if (!enddateValid) {
					return false;
				}

				boolean incomeValid = checkBigDecimal(importlogs, object, "rentincome");
				if (!incomeValid) {
					return false;
				}

				// 租金收入时间不能交叉
				Map<String, Object> overlapCheck = FcsByHireSourceInfoUtils.validDate(object.getDate("startdate"), object.getDate("enddate"),
						filterBySelf(entities, object));
				// Each entry's range is compared with every other entry of the same row, and a
				// result of no stops the import with the message it carries.
				if (overlapCheck.get("success").equals("no")) {
					importlogs.add(new ImportLogger.ImportLog((String) overlapCheck.get("msg")));
					return false;
				}
			}
			// 赋值
			for (Object obj : entities) {
				JSONObject object = (JSONObject) obj;
				// 导入的租金字段需映射到租金收入字段
				object.put("rentalincome", object.get("rentincome"));
				// 设置科目组织
				this.putOrgId(object, orgId);

				Date startdate = object.getDate("startdate");
				Date enddate = object.getDate("enddate");
				int month = DateUtils.getMonthDiff(startdate, enddate);
				BigDecimal contractincome = object.getBigDecimal("rentincome");
				// 平均月收入
				BigDecimal eachincome = BigDecimal.ZERO;
				JSONArray subentryentity = object.getJSONArray("subentryentity");
				// Entries that already carry a sub-entry table are kept as imported; only empty
				// ones are generated.
				if (EmptyCheckUtils.isEmpty(subentryentity)) {
					// Average income stays zero when the month count is not positive or the income
					// is missing, which keeps a zero month count out of the division.
					if (month > 0 && contractincome !=null) {
						eachincome = FcsByHireSourceInfoUtils.getEachIncome(contractincome, month, MONTHS_PER_LIMIT.getOrDefault(limitStr, 0));
					}
					// 生成分期租金明细
					subentryentity = addRentRecord(orgId, object, limitStr, month,
							BigDecimalUtil.setScale(eachincome, 2));
					object.put("subentryentity", subentryentity);
				}
			}

		} else {
			// 导入模板中没有房产属地管理税种划分，需要手填纳税期限
			if (StringUtil.isBlank(limitStr)) {
				// With neither a territorial record nor a rule, the tax time point comes from the
				// adapter with empty input and the month count and average income are zeroed; a
				// rule given in the file is left as is.
				data.put(TAX_TIME_POINT, TaxTimePointUtils.adapter("", "false"));
				data.put(MONTHNUMBER, 0);
				data.put(EACHINCOME, BigDecimal.ZERO);
			}
		}
		//导入的组织需映射到房产属地管理中组织
		HashMap<Object, Object> org = new HashMap<>();
		org.put("importprop", "number");
		org.put("number", tdmFcsBasicInfo.get("org.number"));
		data.put(ORG, org);

		return super.beforeImportData(data, option, importlogs);
	}

	/**
	 * 验证税款所属期起，税款所属期止
	 */
	private boolean checkDate(List<ImportLogger.ImportLog> importlogs, JSONObject object, String fieldName) {
		// Only a value that getDate fails to convert is rejected, and the raw text is echoed in
		// the log.
		try {
			object.getDate(fieldName);
		} catch (Exception e) {
			importlogs.add(new ImportLogger.ImportLog(
					String.format(
							ResManager.loadKDString("%s：日期格式错误，正确格式为: YYYY-MM-DD",
									"FcsByHireSourceInfoImportPlugin_1", "taxc-tdm-formplugin", new Object[0]),
							object.getString(fieldName))));
			return false;
		}
		return true;
	}

	/**
	 * 校验金额字段
	 */
	private boolean checkBigDecimal(List<ImportLogger.ImportLog> importlogs, JSONObject object, String fieldName) {
		try {
			object.getBigDecimal(fieldName);
		} catch (Exception e) {
			importlogs.add(new ImportLogger.ImportLog(
					String.format(
							ResManager.loadKDString("租金收入（元）格式错误：%s。",
									"FcsByHireSourceInfoImportPlugin_2", "taxc-tdm-formplugin", new Object[0]),
							object.getString(fieldName))));
			return false;
		}
		return true;
	}

	/**
	 * 过滤自己
	 */
	private JSONArray filterBySelf(JSONArray entries, JSONObject filter) {
		// Builds a new array of every entry other than the one being checked, leaving the original
		// array untouched.
		JSONArray newEntries = new JSONArray();
		for (Object entry : entries) {
			JSONObject json = (JSONObject) entry;
			// Only this row itself is left out, so an identical copy of it is still checked.
			if (json != filter) {
				newEntries.add(json);
			}
		}
		return newEntries;
	}

	/**
	 * 增加出租、分月租金收入明细
	 */
	public JSONArray addRentRecord(long orgId, JSONObject json, String limit, int month, BigDecimal eachincome) {
		// A missing income counts as zero for the split; the month count and rounded average are
		// written onto the entry before calc runs.
		BigDecimal rentincome = json.getBigDecimal("rentincome") == null ? BigDecimal.ZERO
				: json.getBigDecimal("rentincome");
		Date startdate = json.getDate("startdate");
		Date enddate = json.getDate("enddate");
		json.put("rentmonth", month);
		json.put("eachrentincome", eachincome);
		return calc(rentincome, eachincome, limit, startdate, enddate, month);
	}

	/**
	 * 按税款所属期分别计算租金
	 */
	public JSONArray calc(BigDecimal income, BigDecimal eachIncome, String limit, Date start, Date end, int month) {
		JSONArray subentryentity = new JSONArray();
		// Period labels from start to end under the given rule; a null list makes calc return
		// null, which then becomes the entry's sub-entry table.
		List<String> allSkssq = FcsByHireSourceInfoUtils.getAllSkssq(limit, start, end);
		if (null == allSkssq) {
			return null;
		}
		if (allSkssq.size() == 1) {
			JSONObject onlyPeriod = new JSONObject();
			onlyPeriod.put(SKSSQ, allSkssq.get(0));
			onlyPeriod.put(RENT, income);
			subentryentity.add(onlyPeriod);
		} else if (allSkssq.size() == 2) {
			// With two periods the first gets income times its month count divided by the total
			// months at two decimals, and the second takes the remainder so the parts add up
			// exactly; e.g. 1200 over 12 months with 4 in the first period gives 400 and 800.
			JSONObject firstPeriod = new JSONObject();
			BigDecimal firstPeriodMonth = BigDecimal.valueOf(FcsByHireSourceInfoUtils.getFirstMonthNum(limit, start));
			BigDecimal firstPeriodAmount = null == BigDecimalUtil.divideObject(income.multiply(firstPeriodMonth),month,2)? BigDecimal.ZERO : BigDecimalUtil.divideObject(income.multiply(firstPeriodMonth),month,2);
			firstPeriod.put(SKSSQ, allSkssq.get(0));
			firstPeriod.put(RENT, firstPeriodAmount);
			JSONObject secondPeriod = new JSONObject();
			secondPeriod.put(SKSSQ, allSkssq.get(1));
			secondPeriod.put(RENT, income.subtract(firstPeriodAmount));
			subentryentity.add(firstPeriod);
			subentryentity.add(secondPeriod);
		} else {
			// Every period first gets the average; on the last pass the first period is recomputed
			// proportionally and overwritten, and the last takes income minus the n−2 middle
			// averages minus that share. E.g. income 1000, 10 months, four periods, average 300, 2
			// months first: 200, 300, 300, then 1000 − 600 − 200 = 200.
			BigDecimal realEachIncome = eachIncome;
			for (int i = 0; i < allSkssq.size(); i++) {
				JSONObject period = new JSONObject();
				if (i == allSkssq.size() - 1) {
					BigDecimal firstPeriodMonth = BigDecimal
							.valueOf(FcsByHireSourceInfoUtils.getFirstMonthNum(limit, start));
					BigDecimal firstPeriodAmount = null == BigDecimalUtil.divideObject(income.multiply(firstPeriodMonth),month,2)? BigDecimal.ZERO : BigDecimalUtil.divideObject(income.multiply(firstPeriodMonth),month,2);

					BigDecimal lastPeriodAmount = BigDecimalUtil.subtractObject(BigDecimalUtil.subtractObject(income, realEachIncome.multiply(new BigDecimal(allSkssq.size() - 2))), firstPeriodAmount);
					realEachIncome = lastPeriodAmount;
					((JSONObject) subentryentity.get(0)).put(RENT, firstPeriodAmount);
				}
				period.put(SKSSQ, allSkssq.get(i));
				period.put(RENT, realEachIncome);
				subentryentity.add(period);
			}
		}
		return subentryentity;
	}

	/**
	 * 科目表体需要设置从基础科目中引入，否则需要设置关联出来的字段
	 * @param object
	 * @param orgId
	 */
	private void putOrgId(JSONObject object, long orgId) {
		HashMap<Object, Object> accountorg = new HashMap<>(16);
		// The entry's account org is imported as a reference by id to the basic-info org, not from
		// any value in the file.
		accountorg.put("importprop", "id");
		accountorg.put("id", orgId);
		object.put("accountorg", accountorg);
	}
	
}
