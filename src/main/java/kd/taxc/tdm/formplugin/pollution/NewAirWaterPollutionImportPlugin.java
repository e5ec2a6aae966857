/*
 * Validates one imported row of air and water pollutant tax-source data, held as a field map, and
 * writes a few derived values back into that map. beforeImportData runs first and, for templates
 * "1" to "3", copies a bzndz value from the matching outfall base-data entry into the row.
 * importData later reads that bzndz when it checks reduction code 16064003. importData works in
 * stages: it checks required fields and looks up the organisation and pollutant, then checks the
 * category against the template, then checks the outfall record. Each failure is appended to
 * importlogs, and a non-empty list ends the method at the next checkpoint. Every exit returns
 * IImportPlugin's default importData result, so outcomes differ only by the log entries added.
 */
package kd.taxc.tdm.formplugin.pollution;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tdm.business.taxsource.TaxsoureceImportServiceHelper;
import kd.taxc.tdm.common.util.EmptyCheckUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * The plugin holds no instance fields, so the two hook methods share nothing except the row map
 * passed to both and the static template table.
 */
public class NewAirWaterPollutionImportPlugin implements IImportPlugin {

    /**
     * Entity name used by the duplicate-record check in importData and by the code-rule lookup in
     * getBillNo.
     */
    public static final String TDM_POLLUTION_AIR_WATER = "tdm_pollution_air_water";
    /**
     * Maps a template id to the numbers of the outfall entry's wrwpfljsff values that the template
     * accepts in the bzndz lookup. For example, template "1" accepts 201 or 202. Only "1", "2" and
     * "3" have keys, so beforeImportData does nothing for templates "4" and "5". The map is filled
     * once in the static block and never changed afterwards.
     */
    private static final Map<String, List<String>> templatefromMap = new HashMap<>();

    static {
        templatefromMap.put("1", Arrays.asList("201", "202"));
        templatefromMap.put("2", Collections.singletonList("203"));
        templatefromMap.put("3", Collections.singletonList("204"));
    }

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        String templatefrom = (String) data.get("templatefrom");
        if (!EmptyCheckUtils.isNotEmpty(templatefrom) || !EmptyCheckUtils.isNotEmpty(templatefromMap.get(templatefrom))) {
            return true;
        }
        Object number = data.get("number");
        // Each of these base-data fields arrives as a JSON object, and getBaseDataNumber reduces
        // it to its number or to null.
        String wrwlbNumber = getBaseDataNumber(data, "wrwlb");
        String swrzlNumber = getBaseDataNumber(data, "swrzl");
        // 未填写水污染种类时使用默认编码
        if (swrzlNumber == null) {
            // The same default that importData writes into the swrzl field, so this lookup and the
            // later outfall query use the same water kind when the cell is blank.
            swrzlNumber = "408";
        }
        String wrwmcNumber = getBaseDataNumber(data, "wrwmc");
        String wrwzszmNumber = getBaseDataNumber(data, "wrwzszm");
        List<String> codes = templatefromMap.get(templatefrom);
        QFilter numberFilter = new QFilter("number", "=", number);
        QFilter wrwlbFilter = new QFilter("entryentity.wrwlb.number", "=", wrwlbNumber);
        QFilter swrzlFilter = new QFilter("entryentity.swrwzl.number", "=", swrzlNumber);
        QFilter wrwmcFilter = new QFilter("entryentity.wrwmc.number", "=", wrwmcNumber);
        QFilter zszmFilter = new QFilter("entryentity.zszm.number", "=", wrwzszmNumber);
        // An "in" filter, because template "1" allows two calculation-method numbers while
        // templates "2" and "3" allow one each.
        QFilter wrwpfljsffFilter = new QFilter("entryentity.wrwpfljsff.number", "in", codes);
        // Only one row is read. If several entries satisfy all six filters, the one returned is
        // the first the query gives back.
        DynamicObject object = QueryServiceHelper.queryOne("tcret_pollution_basedata", "entryentity.bzndz as bzndz", new QFilter[]{numberFilter, wrwlbFilter, swrzlFilter, wrwmcFilter, zszmFilter, wrwpfljsffFilter});
        if (object != null) {
            // Stored as a String because importData reads bzndz with a String cast before parsing
            // it into a BigDecimal. When nothing matches, any bzndz value already in the row stays
            // as it was.
            data.put("bzndz", object.getBigDecimal("bzndz").toString());
        }
        return true;
    }

    /**
     * Reads the "number" key from a base-data cell that was imported as a JSON object. Returns
     * null when the cell is absent, and callers treat null as "not filled".
     */
    private String getBaseDataNumber(Map<String, Object> data, String name) {
        JSONObject jsonObject = (JSONObject) data.get(name);
        if (jsonObject != null) {
            return jsonObject.getString("number");
        }
        return null;
    }


    @Override
    public List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        // 适用模板判空
        String templatefrom = (String) data.get("templatefrom");
        if (StringUtils.isEmpty(templatefrom)) {
            // Only logged here; a blank template matches none of the template branches below, and
            // the first checkpoint stops the row.
            importlogs.add(new ImportLog(ResManager.loadKDString("请填写适用模板", "NewAirWaterPollutionImportPlugin_0", "taxc-tdm-formplugin")));
        }
        // 税务组织判空
        JSONObject orgJson = (JSONObject) data.get("org");
        if (orgJson == null) {
            importlogs.add(new ImportLog(ResManager.loadKDString("请填写税务组织", "NewAirWaterPollutionImportPlugin_1", "taxc-tdm-formplugin")));
            // Returns at once because every later org-based query needs orgJson's number.
            return IImportPlugin.super.importData(data, option, importlogs);
        }
        // 税务组织
        DynamicObject orgObject = null;
        // 通过编码查询税务组织
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgNum(orgJson.getString("number"));
        // The org counts as found only when the result is non-null, successful and carries data;
        // any other case leaves orgObject null and is reported below.
        if (result != null && result.isSuccess() && result.getData() != null) {
            orgObject = result.getData();
        }
        if (orgObject == null) {
            importlogs.add(new ImportLog(ResManager.loadKDString("税务组织不存在", "NewAirWaterPollutionImportPlugin_2", "taxc-tdm-formplugin")));
            return IImportPlugin.super.importData(data, option, importlogs);
        }
        // The org record exists, but this second check on its orgid.id can still fail. That
        // failure is logged without returning, and the first checkpoint ends the row.
        if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgObject.getLong("orgid.id")).isSuccess()) {
            importlogs.add(new ImportLog(String.format(ResManager.loadKDString("税务组织未审核或不可用，无法引入数据：编码%s。", "NewAirWaterPollutionImportPlugin_62", "taxc-tdm-formplugin"), orgJson.get("number"))));
        }

        String number = (String) data.get("number");
        // A missing tax-source number is logged and checking continues, so all missing-field
        // messages are collected together.
        if (StringUtils.isEmpty(number)) {
            importlogs.add(new ImportLog(ResManager.loadKDString("请填写税源编码", "NewAirWaterPollutionImportPlugin_3", "taxc-tdm-formplugin")));
        }
        //查询污染物名称
        JSONObject wrwmc = (JSONObject) data.get("wrwmc");
        if (wrwmc == null || StringUtils.isEmpty(wrwmc.getString("number"))) {
            importlogs.add(new ImportLog(ResManager.loadKDString("请填写污染物名称", "NewAirWaterPollutionImportPlugin_4", "taxc-tdm-formplugin")));
            // Returns early because wrwmcObject, and its parent id in particular, drives every
            // category and template check further down.
            return IImportPlugin.super.importData(data, option, importlogs);
        }
        // Pollutant names, categories and water kinds all live in tpo_hbs_bizdef_entry. The parent
        // column is what the template checks compare against fixed parent ids.
        DynamicObject wrwmcObject = QueryServiceHelper.queryOne("tpo_hbs_bizdef_entry", "id,projectname,parent", new QFilter[]{new QFilter("number", "=", wrwmc.get("number"))});
        if (wrwmcObject == null) {
            importlogs.add(new ImportLog(ResManager.loadKDString("污染物名称不存在", "NewAirWaterPollutionImportPlugin_5", "taxc-tdm-formplugin")));
            return IImportPlugin.super.importData(data, option, importlogs);
        }
        JSONObject wrwzszm = (JSONObject) data.get("wrwzszm");
        DynamicObject wrwzszmObject = null;
        // The levy sub-item is optional. If it is given but its number is not found, that is
        // logged, but the looked-up object is not used later.
        if (wrwzszm != null) {
            wrwzszmObject = QueryServiceHelper.queryOne("tpo_hbs_bizdef_entry", "id,projectname,parent", new QFilter[]{new QFilter("number", "=", wrwzszm.get("number"))});
            if (wrwzszmObject == null) {
                importlogs.add(new ImportLog(ResManager.loadKDString("征收子目不存在", "NewAirWaterPollutionImportPlugin_63", "taxc-tdm-formplugin")));
            }
        }
        // Returns immediately for this pollutant number when no sub-item number is supplied.
        if ("101212301".equals(wrwmc.get("number"))) {
            // 当“污染物名称”为“PH值（水）”时，“征收子目”不能为空。
            if (wrwzszm == null || StringUtils.isEmpty(wrwzszm.getString("number"))) {
                importlogs.add(new ImportLog(ResManager.loadKDString("“污染物名称”为“PH值（水）”时，“征收子目”不能为空。", "NewAirWaterPollutionImportPlugin_64", "taxc-tdm-formplugin")));
                return IImportPlugin.super.importData(data, option, importlogs);
            }
        }

        // A blank month is logged, and the stringToDate2 call below then decides whether parsing
        // fails.
        String month = (String) data.get("month");
        if (StringUtils.isEmpty(month)) {
            importlogs.add(new ImportLog(ResManager.loadKDString("请填写税款所属月份", "NewAirWaterPollutionImportPlugin_6", "taxc-tdm-formplugin")));
        }
        //格式转换
        Date monthDate;
        try {
            // Any parse exception becomes a log entry carrying the exception's own message. The
            // method then returns, because monthDate is needed later for the validity-period
            // check.
            monthDate = DateUtils.stringToDate2(month);
        } catch (Exception e) {
            importlogs.add(new ImportLog(e.getMessage()));
            return IImportPlugin.super.importData(data, option, importlogs);
        }
        String dwse = (String) data.get("dwse");
        if (StringUtils.isEmpty(dwse)) {
            importlogs.add(new ImportLog(ResManager.loadKDString("请填写单位税额", "NewAirWaterPollutionImportPlugin_9", "taxc-tdm-formplugin")));
        } else {
            // Rejects zero and negatives: ZERO.compareTo(x) >= 0 holds when x <= 0. For example,
            // "0" is rejected and "0.01" passes.
            if (BigDecimal.ZERO.compareTo(new BigDecimal(dwse)) >= 0) {
                importlogs.add(new ImportLog(ResManager.loadKDString("“单位税额”录入的值需要大于0。", "NewAirWaterPollutionImportPlugin_57", "taxc-tdm-formplugin")));
            }
        }
        // wrwpfl is only required for templates "1" and "3", further below.
        String wrwpfl = (String) data.get("wrwpfl");
        JSONObject wrwlb = (JSONObject) data.get("wrwlb");
        if (wrwlb == null) {
            importlogs.add(new ImportLog(ResManager.loadKDString("请填写污染物类别", "NewAirWaterPollutionImportPlugin_45", "taxc-tdm-formplugin")));
        }
        JSONObject swrwzl = (JSONObject) data.get("swrzl");

        // Substitutes a base-data reference with number "408" and writes it back into the row.
        // From here on swrwzl is non-null, and a blank cell behaves like an explicit "408" in
        // every later check.
        if (swrwzl == null) {
            swrwzl = new JSONObject();
            swrwzl.put("importprop", "number");
            swrwzl.put("number", "408");
            data.put("swrzl", swrwzl);
        }
        //监测法判空，
        if (Objects.equals("1", templatefrom)) {   //监测法
            String emissions = (String) data.get("emissions");
            if (StringUtils.isEmpty(emissions)) {
                importlogs.add(new ImportLog(ResManager.loadKDString("请填写废气（废水）排放量。", "NewAirWaterPollutionImportPlugin_26", "taxc-tdm-formplugin")));
            }
            String scndz = (String) data.get("scndz");
            if (StringUtils.isEmpty(scndz)) {
                importlogs.add(new ImportLog(ResManager.loadKDString("请填写实测浓度值", "NewAirWaterPollutionImportPlugin_39", "taxc-tdm-formplugin")));
            }
            String yjndz = (String) data.get("yjndz");
            if (StringUtils.isEmpty(yjndz)) {
                importlogs.add(new ImportLog(ResManager.loadKDString("请填写月均浓度值", "NewAirWaterPollutionImportPlugin_40", "taxc-tdm-formplugin")));
            }
            String zgndz = (String) data.get("zgndz");
            if (StringUtils.isEmpty(zgndz)) {
                importlogs.add(new ImportLog(ResManager.loadKDString("请填写最高浓度值", "NewAirWaterPollutionImportPlugin_41", "taxc-tdm-formplugin")));
            }
            Object testreport = data.get("testreport");
            if (testreport == null) {
                importlogs.add(new ImportLog(ResManager.loadKDString("请填写检测报告", "NewAirWaterPollutionImportPlugin_61", "taxc-tdm-formplugin")));
            }
        }

        // The pollutant discharge amount is shared by templates "1" and "3", so it is checked once
        // outside the per-template blocks.
        if ((Objects.equals("1", templatefrom) || Objects.equals("3", templatefrom)) && StringUtils.isEmpty(wrwpfl)) {
            importlogs.add(new ImportLog(ResManager.loadKDString("请填写污染物排放量", "NewAirWaterPollutionImportPlugin_28", "taxc-tdm-formplugin")));
        }
        // Template "4" requires the discharge volume, like template "1".
        if (Objects.equals("4", templatefrom)) {
            String emissions = (String) data.get("emissions");
            if (StringUtils.isEmpty(emissions)) {
                importlogs.add(new ImportLog(ResManager.loadKDString("请填写废气（废水）排放量。", "NewAirWaterPollutionImportPlugin_26", "taxc-tdm-formplugin")));
            }
            if (swrwzl == null) {
                importlogs.add(new ImportLog(ResManager.loadKDString("请填写水污染种类", "NewAirWaterPollutionImportPlugin_46", "taxc-tdm-formplugin")));
            }
        }
        // 排放系数法判空
        if (Objects.equals("2", templatefrom)) {
            String wrwdw = (String) data.get("wrwdw");
            if (StringUtils.isEmpty(wrwdw)) {
                importlogs.add(new ImportLog(ResManager.loadKDString("请填写污染物单位", "NewAirWaterPollutionImportPlugin_36", "taxc-tdm-formplugin")));
            }
            String jsjcdw = (String) data.get("jsjcdw");
            if (StringUtils.isEmpty(jsjcdw)) {
                importlogs.add(new ImportLog(ResManager.loadKDString("请填写计税基数单位", "NewAirWaterPollutionImportPlugin_37", "taxc-tdm-formplugin")));
            }
            String jsjc = (String) data.get("jsjc");
            if (StringUtils.isEmpty(jsjc)) {
                importlogs.add(new ImportLog(ResManager.loadKDString("请填写计算基数", "NewAirWaterPollutionImportPlugin_38", "taxc-tdm-formplugin")));
            } else {
                // Replaces the String cell with a BigDecimal rounded half-up to 8 decimals. For
                // example, "1.123456785" becomes 1.12345679. The value type stored under jsjc
                // therefore changes for template "2".
                data.put("jsjc", new BigDecimal(jsjc).setScale(8, BigDecimal.ROUND_HALF_UP));
            }
        }
        // 污染物系数判空
        if (Objects.equals("5", templatefrom)) {
            String qcwrwdw = (String) data.get("qcwrwdw");
            if (StringUtils.isEmpty(qcwrwdw)) {
                importlogs.add(new ImportLog(ResManager.loadKDString("请填写污染物单位", "NewAirWaterPollutionImportPlugin_36", "taxc-tdm-formplugin")));
            }
            String qcpwxs = (String) data.get("qcpwxs");
            if (StringUtils.isEmpty(qcpwxs)) {
                importlogs.add(new ImportLog(ResManager.loadKDString("请填写排污系数", "NewAirWaterPollutionImportPlugin_53", "taxc-tdm-formplugin")));
            } else {
                // qcpwxs must be strictly positive, so "0" is rejected.
                if (BigDecimal.ZERO.compareTo(new BigDecimal(qcpwxs)) >= 0) {
                    importlogs.add(new ImportLog(ResManager.loadKDString("“排污系数”录入的值需要大于0。", "NewAirWaterPollutionImportPlugin_58", "taxc-tdm-formplugin")));
                }
            }
            String tzl = (String) data.get("tzl");
            if (StringUtils.isEmpty(tzl)) {
                importlogs.add(new ImportLog(ResManager.loadKDString("请填写特征量", "NewAirWaterPollutionImportPlugin_52", "taxc-tdm-formplugin")));
            } else {
                // tzl only has to be non-negative: "0" passes and "-1" is rejected, unlike the
                // strict test on qcpwxs.
                if (BigDecimal.ZERO.compareTo(new BigDecimal(tzl)) > 0) {
                    importlogs.add(new ImportLog(ResManager.loadKDString("“特征量”录入的值需要大于等于0。", "NewAirWaterPollutionImportPlugin_56", "taxc-tdm-formplugin")));
                }
            }
        }

        // Looks for a staging record in tdm_pollute_airwater_tp with the same org id and the
        // parsed month. This uses the parsed date as is, while the duplicate check near the end
        // uses the first day of that month.
        if (orgObject != null) {
            // 判断税务组织 , 属期是否存在 暂存的的税源
            DynamicObject airWaterTpObject = QueryServiceHelper.queryOne("tdm_pollute_airwater_tp", "id", new QFilter[]{
                    new QFilter("org", "=", orgObject.getLong("orgid.id")),
                    new QFilter("month", "=", DateUtils.stringToDate2(month))});
            if (airWaterTpObject != null) {
                importlogs.add(new ImportLog(ResManager.loadKDString("引入数据的组织属期已存在暂存数据。", "NewAirWaterPollutionImportPlugin_60", "taxc-tdm-formplugin")));
            }
        }
        // 引入中断
        if (importlogs.size() > 0) {
            // Everything logged so far, including messages that did not return early, stops the
            // row here. The category checks below therefore only see rows whose required fields
            // are all present.
            return IImportPlugin.super.importData(data, option, importlogs);
        }
        //污染物类型的判断
        String wrwlbNumber = wrwlb != null ? wrwlb.getString("number") : "";
        String wrwmcNumber = wrwmc != null ? wrwmc.getString("number") : "";
        long wrwmcParentId = wrwmcObject != null ? wrwmcObject.getLong("parent") : 0L;
        String swrwzlNumber = swrwzl != null ? swrwzl.getString("number") : "";
        // 验证污染物类别和模板是否匹配
        List<String> templates = Lists.newArrayList("1", "2", "3");
        if (templates.contains(templatefrom)) {
            if (!"101".equals(wrwlbNumber) && !"102".equals(wrwlbNumber)) {
                importlogs.add(new ImportLog(ResManager.loadKDString("当前污染物类别不适用本模板，请修改。", "NewAirWaterPollutionImportPlugin_47", "taxc-tdm-formplugin")));
            }
            //（1）当污染物是水污染物时，水污染物种类必须录入301或302。
            if ("101".equals(wrwlbNumber)) {
                // The default "408" fails this test, so a category "101" row with a blank
                // water-kind cell is rejected under templates "1" to "3".
                if (swrwzl == null || !(Objects.equals(swrwzlNumber, "301") || Objects.equals(swrwzlNumber, "302"))) {
                    importlogs.add(new ImportLog(ResManager.loadKDString("当污染物是水污染物时，水污染物种类必须录入301或302。", "NewAirWaterPollutionImportPlugin_48", "taxc-tdm-formplugin")));
                }
            }
            // 污染物的类别是大气污染物时，校验污染物名称
            if ("102".equals(wrwlbNumber)) {
                // Template "2" also accepts name "405", while templates "1" and "3" accept only
                // "407" or the fixed parent id.
                if ("2".equals(templatefrom)) {
                    //模板名称与污染物类别是否匹配
                    if ("407".equals(wrwmcNumber) || "405".equals(wrwmcNumber) || 1215010325099995137L == wrwmcParentId) {
                        // 匹配通过
                    } else {
                        importlogs.add(new ImportLog(ResManager.loadKDString("当前污染物名称与污染物类别不匹配，请修改。", "NewAirWaterPollutionImportPlugin_50", "taxc-tdm-formplugin")));
                    }
                } else {
                    if ("407".equals(wrwmcNumber) || 1215010325099995137L == wrwmcParentId) {
                        // 匹配通过
                    } else {
                        importlogs.add(new ImportLog(ResManager.loadKDString("当前污染物名称与污染物类别不匹配，请修改。", "NewAirWaterPollutionImportPlugin_50", "taxc-tdm-formplugin")));
                    }
                }
            }
            // 当污染物是水污染物，并且水污染物种类为301时，校验污染物名称的上级
            if ("101".equals(wrwlbNumber) && swrwzl != null && "301".equals(swrwzlNumber)) {
                // 模板名称与污染物类别是否匹配
                if ("2".equals(templatefrom)) {
                    // The same template "2" allowance for "405" as in the category 102 case, but
                    // with the parent id used for water kind 301.
                    if ("407".equals(wrwmcNumber) || "405".equals(wrwmcNumber) || 1215018534896427010L == wrwmcParentId) {
                        // 匹配通过
                    } else {
                        importlogs.add(new ImportLog(ResManager.loadKDString("当前污染物名称与污染物类别不匹配，请修改。", "NewAirWaterPollutionImportPlugin_50", "taxc-tdm-formplugin")));
                    }
                } else {
                    if ("407".equals(wrwmcNumber) || 1215018534896427010L == wrwmcParentId) {
                        // 匹配通过
                    } else {
                        importlogs.add(new ImportLog(ResManager.loadKDString("当前污染物名称与污染物类别不匹配，请修改。", "NewAirWaterPollutionImportPlugin_50", "taxc-tdm-formplugin")));
                    }
                }
            }
            // 当污染物是水污染物，并且水污染物种类为302时，校验污染物名称的上级
            if ("101".equals(wrwlbNumber) && swrwzl != null && "302".equals(swrwzlNumber)) {
                // 模板名称与污染物类别是否匹配
                if ("2".equals(templatefrom)) {
                    // As above, with the parent id used for water kind 302.
                    if ("407".equals(wrwmcNumber) || "405".equals(wrwmcNumber) || 1215020474711792640L == wrwmcParentId) {
                        // 匹配通过
                    } else {
                        importlogs.add(new ImportLog(ResManager.loadKDString("当前污染物名称与污染物类别不匹配，请修改。", "NewAirWaterPollutionImportPlugin_50", "taxc-tdm-formplugin")));
                    }
                } else {
                    if ("407".equals(wrwmcNumber) || 1215020474711792640L == wrwmcParentId) {
                        // 匹配通过
                    } else {
                        importlogs.add(new ImportLog(ResManager.loadKDString("当前污染物名称与污染物类别不匹配，请修改。", "NewAirWaterPollutionImportPlugin_50", "taxc-tdm-formplugin")));
                    }
                }
            }


        } else if (Lists.newArrayList("4", "5").contains(templatefrom)) {
            if (!"101".equals(wrwlbNumber)) {
                importlogs.add(new ImportLog(ResManager.loadKDString("当前污染物类别不适用本模板，请修改。", "NewAirWaterPollutionImportPlugin_47", "taxc-tdm-formplugin")));
            }
            //水污染种类为303 并且 适用模板为4  或者水污染种类为304 并且 适用模板为5 才能通过。
            if (("303".equals(swrwzlNumber) && "4".equals(templatefrom))
                    || ("304".equals(swrwzlNumber) && "5".equals(templatefrom))) {
                //匹配通过
            } else {
                importlogs.add(new ImportLog(ResManager.loadKDString("当前污染物名称与污染物类别不匹配，请修改。", "NewAirWaterPollutionImportPlugin_50", "taxc-tdm-formplugin")));
            }
        }
        // 校验污染物名称的上级与适用模板是否匹配
        if ("1".equals(templatefrom) || "2".equals(templatefrom) || "3".equals(templatefrom)) {
            // This parent check is separate from the category checks above, so a row can collect
            // both messages. Names "407" and "405" that passed above are still rejected here
            // unless their parent is one of the three ids.
            if (!(1215018534896427010L == wrwmcParentId || 1215020474711792640L == wrwmcParentId || 1215010325099995137L == wrwmcParentId)) {
                //不匹配
                importlogs.add(new ImportLog(ResManager.loadKDString("当前污染物名称不适用本模板，请重新选择模板。", "NewAirWaterPollutionImportPlugin_10", "taxc-tdm-formplugin")));
            }
        } else if ("4".equals(templatefrom)) {
            // Template "4" accepts only pollutants under this single parent id.
            if (!(1215033989380037676L == wrwmcParentId)) {
                importlogs.add(new ImportLog(ResManager.loadKDString("当前污染物名称不适用本模板，请重新选择模板。", "NewAirWaterPollutionImportPlugin_10", "taxc-tdm-formplugin")));
            }
            // 污染物为色度时，需要录入色度超标倍数的值
            if ("101212302".equals(wrwmcNumber)) {
                // sdcbbs is checked only under template "4"; other templates ignore the cell.
                if (StringUtils.isEmpty((String) data.get("sdcbbs"))) {
                    importlogs.add(new ImportLog(ResManager.loadKDString("污染物为色度时，需要录入色度超标倍数的值，且不可为负数。", "NewAirWaterPollutionImportPlugin_11", "taxc-tdm-formplugin")));
                }
            }
            // 当前污染物不是色度，不需要录入色度超标倍数。
            if (!"101212302".equals(wrwmcNumber)) {
                if (StringUtils.isNotEmpty((String) data.get("sdcbbs"))) {
                    importlogs.add(new ImportLog(ResManager.loadKDString("当前污染物不是色度，不需要录入色度超标倍数。", "NewAirWaterPollutionImportPlugin_12", "taxc-tdm-formplugin")));
                }
            }
        } else if ("5".equals(templatefrom)) {
            // Template "5" accepts only pollutants under this single parent id.
            if (!(1215035712626515976L == wrwmcParentId)) {
                importlogs.add(new ImportLog(ResManager.loadKDString("当前污染物名称不适用本模板，请重新选择模板。", "NewAirWaterPollutionImportPlugin_10", "taxc-tdm-formplugin")));
            }
        }

        // 污染物名称选”407“时，编码对应上的污染物名称需要手工录入
        String hygcpfwrwmc = (String) data.get("hygcpfwrwmc");
        // These two rules apply to every template: hygcpfwrwmc is required exactly when the name
        // is "407" and must be blank otherwise.
        if ("407".equals(wrwmcNumber)) {
            if (StringUtils.isEmpty(hygcpfwrwmc)) {
                importlogs.add(new ImportLog(ResManager.loadKDString("请录入海洋工程排放污染物名称。", "NewAirWaterPollutionImportPlugin_13", "taxc-tdm-formplugin")));
            }
        }
        if (!"407".equals(wrwmcNumber)) {
            if (!StringUtils.isEmpty(hygcpfwrwmc)) {
                importlogs.add(new ImportLog(ResManager.loadKDString("当前污染物不需要填写“海洋工程排放污染物名称”。", "NewAirWaterPollutionImportPlugin_14", "taxc-tdm-formplugin")));
            }
        }

        // 当污染物名称选”405“时，产排污系数名称需要手工录入
        String sbbnum = (String) data.get("sbbnum");
        // The same rule for sbbnum and name "405": it is required for that name and must be blank
        // for any other.
        if ("405".equals(wrwmcNumber)) {
            if (StringUtils.isEmpty(sbbnum)) {
                importlogs.add(new ImportLog(ResManager.loadKDString("请录入产排污系数的污染物名称。", "NewAirWaterPollutionImportPlugin_15", "taxc-tdm-formplugin")));
            }
        }
        if (!"405".equals(wrwmcNumber)) {
            if (!StringUtils.isEmpty(sbbnum)) {
                importlogs.add(new ImportLog(ResManager.loadKDString("当前污染物不需要填写“产排污系数的污染物名称”。", "NewAirWaterPollutionImportPlugin_16", "taxc-tdm-formplugin")));
            }
        }
        // 前面的校验不通过时不再执行下面的校验，直接返回。
        if (importlogs.size() > 0) {
            // Returns before the outfall lookup, so wrwlbObject and the outfall queries below run
            // only for rows that passed every field and category check.
            return IImportPlugin.super.importData(data, option, importlogs);
        }

        //判断税源编码是否存在排污口基础信息的污染物名称
        QFilter orgidFilter = new QFilter("org", "=", orgObject.getLong("orgid.id"));
        // Outfall entries are matched by the pollutant's internal id, not by its number.
        QFilter wrwmcFilter = new QFilter("entryentity.wrwmc", "=", wrwmcObject.get("id"));
        String wrwname = wrwmcObject.getString("projectname");
        if ("407".equals(wrwmcNumber)) {
            wrwname = hygcpfwrwmc;
        }
        if ("405".equals(wrwmcNumber)) {
            wrwname = sbbnum;
        }
        QFilter numberFilter = new QFilter("number", "=", number);

        DynamicObject wrwlbObject = QueryServiceHelper.queryOne("tpo_hbs_bizdef_entry", "id", new QFilter[]{new QFilter("number", "=", wrwlbNumber)});
        // Narrows the outfall query to the category's id. When the water-kind number also resolves
        // to a record, its id is added to the same filter; otherwise only the category is matched.
        QFilter wrwlbFilter = new QFilter("entryentity.wrwlb", "=", wrwlbObject.getLong("id"));
        if (swrwzl != null) {
            DynamicObject swrzlObject = QueryServiceHelper.queryOne("tpo_hbs_bizdef_entry", "id", new QFilter[]{new QFilter("number", "=", swrwzlNumber)});
            if (swrzlObject != null) {
                wrwlbFilter = new QFilter("entryentity.wrwlb", "=", wrwlbObject.getLong("id")).and("entryentity.swrwzl", "=", swrzlObject.getLong("id"));
            }
        }

        // Reads every outfall entry for this org, pollutant, tax-source number and category, but
        // only the first row returned is checked below.
        DynamicObjectCollection tdmPollutionBasedataList = QueryServiceHelper.query("tcret_pollution_basedata", "id,pfksszgswjg,number,pfknum,name,startdate,enddate,entryentity.wrwlb," +
                "entryentity.swrwzl,entryentity.wrwmc,entryentity.zszm,entryentity.wrwpfljsff,enable", new QFilter[]{orgidFilter, wrwmcFilter, numberFilter, wrwlbFilter});

        if (CollectionUtils.isEmpty(tdmPollutionBasedataList)) {
            importlogs.add(new ImportLog(ResManager.loadKDString("当前排污口数据不存在，请先在“排污口基础信息”中维护排污口数据，再维护水和大气污染物的税源数据。", "NewAirWaterPollutionImportPlugin_21", "taxc-tdm-formplugin")));
            // Returns at once because all remaining checks read fields of the outfall record.
            return IImportPlugin.super.importData(data, option, importlogs);
        } else {
            // 检查排污口数据的enable是否为1
            DynamicObject tdmPollutionBasedata = tdmPollutionBasedataList.get(0);
            String enable = tdmPollutionBasedata.getString("enable");
            // Only the string "1" counts as enabled; any other value, including null, is logged.
            if (!"1".equals(enable)) {
                importlogs.add(new ImportLog(ResManager.loadKDString("当前排污口数据的数据状态不可用，请前往“排污口基础信息”中修改。", "NewAirWaterPollutionImportPlugin_22", "taxc-tdm-formplugin")));
            }
            // 税款所属月份需在排污口数据的有效期内
            Date startDate = tdmPollutionBasedata.getDate("startdate");
            Date endDate = tdmPollutionBasedata.getDate("enddate");
            // Both ends are inclusive: a month equal to startdate or enddate passes, and only
            // dates strictly outside the range are logged.
            if (monthDate.after(endDate) || monthDate.before(startDate)) {
                importlogs.add(new ImportLog(ResManager.loadKDString("税款所属月份与税源编号的有效期不匹配，请检查排污口基础信息资料。", "NewAirWaterPollutionImportPlugin_65", "taxc-tdm-formplugin")));
            }

            // 检查排污口数据的污染物类别是否与适用模板匹配
            long entryentityWrwlb = tdmPollutionBasedata.getLong("entryentity.wrwlb");
            // The template is checked again against the category and water-kind ids stored on the
            // outfall entry, which can differ from what the row itself supplied.
            if ("4".equals(templatefrom)) {
                if (!((1215008151309769728L == entryentityWrwlb) && (1215009637242625027L == tdmPollutionBasedata.getLong("entryentity.swrwzl")))) {
                    importlogs.add(new ImportLog(ResManager.loadKDString("当前排污口数据的污染物类别不是PH值、色度、大肠菌群数、余氯量水污染物，请更换引入模板或前往“排污口基础信息”中修改。", "NewAirWaterPollutionImportPlugin_24", "taxc-tdm-formplugin")));
                }
            } else if ("5".equals(templatefrom)) {
                if (!((1215008151309769728L == entryentityWrwlb) && (1215009637242625028L == tdmPollutionBasedata.getLong("entryentity.swrwzl")))) {
                    importlogs.add(new ImportLog(ResManager.loadKDString("当前排污口数据的污染物类别水污染物中的禽畜养殖业、小型企业和第三产业污染物，请更换引入模板或前往“排污口基础信息”中修改。", "NewAirWaterPollutionImportPlugin_54", "taxc-tdm-formplugin")));
                }
            } else {
                // 其他模板需为一类水、二类水或大气污染物
                if (!((1215008151309769729L == entryentityWrwlb) || (1215008151309769728L == entryentityWrwlb && (1215009637242625025L == tdmPollutionBasedata.getLong("entryentity.swrwzl") || 1215009637242625026L == tdmPollutionBasedata.getLong("entryentity.swrwzl"))))) {
                    importlogs.add(new ImportLog(ResManager.loadKDString("当前排污口数据的污染物类别不是一类水、二类水或大气污染物，请更换引入模板或前往“排污口基础信息”中修改。", "NewAirWaterPollutionImportPlugin_23", "taxc-tdm-formplugin")));
                }
            }


            JSONObject jmxzdmhxmmc = (JSONObject) data.get("jmxzdmhxmmc");

            // 校验减免性质代码是否存在
            if (jmxzdmhxmmc != null) {
                // The reduction code is optional, and its number is checked through the tax-source
                // helper only when it is supplied.
                boolean exist = TaxsoureceImportServiceHelper.isExistDeduction(jmxzdmhxmmc.getString("number"));
                if (!exist) {
                    importlogs.add(new ImportLog(String.format(ResManager.loadKDString("“减免性质代码和项目名称”下“减免性质代码=%s”引入不成功。可能的原因是：1、减免性质代码不正确；2、不符合基础资料字段查询条件。", "NewAirWaterPollutionImportPlugin_67", "taxc-tdm-formplugin"), jmxzdmhxmmc.getString("number"))));
                }
            }


            // 当适用模板为监测法时，引入的模板对应排污口基础信息中的污染物排放量计算方法必须为监测计算法
            if ("1".equals(templatefrom)) {
                // Template "1" needs one of two calculation-method ids on the outfall entry.
                if (1215009051147361281L != tdmPollutionBasedata.getLong("entryentity.wrwpfljsff") && 1215009051147361282L != tdmPollutionBasedata.getLong("entryentity.wrwpfljsff")) {
                    importlogs.add(new ImportLog(ResManager.loadKDString("当前排污口数据的污染物排放量计算方法不是监测计算法，请更换引入模板或前往“排污口基础信息”中修改。", "NewAirWaterPollutionImportPlugin_27", "taxc-tdm-formplugin")));
                }
                if (jmxzdmhxmmc != null && "16064003".equals(jmxzdmhxmmc.getString("number"))) {
                    // Missing concentrations count as "0". Each of the three must not exceed
                    // bzndz, and testreport must be true. For example, scndz "12" against bzndz
                    // "10" is logged. If beforeImportData found no bzndz, it is 0, so any positive
                    // concentration is logged.
                    BigDecimal scndz = new BigDecimal(data.get("scndz") == null ? "0" : (String) data.get("scndz"));
                    BigDecimal yjndz = new BigDecimal(data.get("yjndz") == null ? "0" : (String) data.get("yjndz"));
                    BigDecimal zgndz = new BigDecimal(data.get("zgndz") == null ? "0" : (String) data.get("zgndz"));
                    BigDecimal bzndz = new BigDecimal(data.get("bzndz") == null ? "0" : (String) data.get("bzndz"));
                    // The cast works because a null testreport under template "1" was already
                    // logged and stopped at the first checkpoint.
                    boolean testreport = (Boolean) data.get("testreport");
                    if (scndz.compareTo(bzndz) > 0 || yjndz.compareTo(bzndz) > 0 || zgndz.compareTo(bzndz) > 0 || !testreport) {
                        importlogs.add(new ImportLog(String.format(ResManager.loadKDString("数据减免性质代码为“%s”，当前排放数据不满足减免税政策条件，请确认已录入的信息。", "NewAirWaterPollutionImportPlugin_43", "taxc-tdm-formplugin"), jmxzdmhxmmc.getString("number"))));
                    }
                }
            }

            // 当适用模板为排放系数法时，引入的模板对应排污口基础信息中的污染物排放量计算方法必须为产排污系数法
            if ("2".equals(templatefrom)) {
                // Template "2" needs exactly this calculation-method id on the outfall entry.
                if (1215009051147361283L != tdmPollutionBasedata.getLong("entryentity.wrwpfljsff")) {
                    importlogs.add(new ImportLog(ResManager.loadKDString("当前排污口数据的污染物排放量计算方法不是产排污系数法，请更换引入模板或前往“排污口基础信息”中修改。", "NewAirWaterPollutionImportPlugin_29", "taxc-tdm-formplugin")));
                }

                // “产污系数”、“排污系数”二者有且只有一个需要录入
                if (!((data.get("cwxs") != null && data.get("pwxs") == null) || (data.get("pwxs") != null && data.get("cwxs") == null))) {
                    importlogs.add(new ImportLog(ResManager.loadKDString("“产污系数”、“排污系数”二者只能有一个字段需要录入（必录）不为负数的数值。", "NewAirWaterPollutionImportPlugin_30", "taxc-tdm-formplugin")));
                    return IImportPlugin.super.importData(data, option, importlogs);
                }
            } else if ("3".equals(templatefrom)) {
                // Template "3" needs this calculation-method id.
                if (1215009051147361284L != tdmPollutionBasedata.getLong("entryentity.wrwpfljsff")) {
                    importlogs.add(new ImportLog(ResManager.loadKDString("当前排污口数据的污染物排放量计算方法不是物料衡算法，请更换引入模板或前往“排污口基础信息”修改。", "NewAirWaterPollutionImportPlugin_31", "taxc-tdm-formplugin")));
                }
            }
            // 适用模板为4时，计算方法为物料衡算法的不能享受减免，且计算方法不能为抽样测算
            else if ("4".equals(templatefrom)) {
                // Under template "4", this calculation method rules out a reduction code, and a
                // second method id is rejected outright.
                if (1215009051147361284L == tdmPollutionBasedata.getLong("entryentity.wrwpfljsff")) {
                    if (jmxzdmhxmmc != null) {
                        importlogs.add(new ImportLog(ResManager.loadKDString("当前税源的污染物排放量计算方法为物料衡算法，不能享受减免政策优惠。", "NewAirWaterPollutionImportPlugin_32", "taxc-tdm-formplugin")));
                    }
                }
                if (1215009051147361285L == tdmPollutionBasedata.getLong("entryentity.wrwpfljsff")) {
                    importlogs.add(new ImportLog(ResManager.loadKDString("当前排污口数据的污染物排放量计算方法不能是抽样测算，请更换引入模板或前往“排污口基础信息”中修改。", "NewAirWaterPollutionImportPlugin_44", "taxc-tdm-formplugin")));
                }
            }
            // 减免性质代码为16064006或16064007时，仅适用于监测法模板
            if (!"1".equals(templatefrom) && jmxzdmhxmmc != null && ("16064006".equals(jmxzdmhxmmc.get("number")) || "16064007".equals(jmxzdmhxmmc.get("number")))) {
                importlogs.add(new ImportLog(ResManager.loadKDString("该减免政策仅适用于自动监测或监测机构监测的污染物，请重新选择。", "NewAirWaterPollutionImportPlugin_33", "taxc-tdm-formplugin")));
            }
            // 减免性质代码为“16064003”时，税务组织需为城乡污水集中处理场所或生活垃圾集中处理场所
            if (jmxzdmhxmmc != null && "16064003".equals(jmxzdmhxmmc.get("number"))) {
                // Delegates to isCxwsjzclcsOrshljjzclcs, which reads the org's tax-card flags.
                if (orgObject != null && !isCxwsjzclcsOrshljjzclcs(orgObject.getLong("orgid.id"))) {
                    importlogs.add(new ImportLog(ResManager.loadKDString("请确认当前税务组织是否为城乡污水集中处理厂所或生活垃圾集中处理场所，请确认税种卡片信息。", "NewAirWaterPollutionImportPlugin_34", "taxc-tdm-formplugin")));
                }
            }

            // Compares against the first day of the parsed month, so records stored for that month
            // match whatever day the cell gave.
            QFilter taxPeriodFilter = new QFilter("month", "=", DateUtils.getFirstDateOfMonth(DateUtils.stringToDate2(month)));
            QFilter taxNumberFilter = new QFilter("number", "=", number);
            QFilter wrwmcnameFilter = new QFilter("wrwmc", "=", wrwmcObject.getLong("id"));
            // Category and water-kind values are taken from the outfall entry rather than from the
            // row, matching how the outfall query resolved them.
            QFilter wrwlb2Filter = new QFilter("wrwlb", "=", tdmPollutionBasedata.get("entryentity.wrwlb"));
            QFilter swrwzlFilter = new QFilter("swrzl", "=", tdmPollutionBasedata.get("entryentity.swrwzl"));


            //校验重复数据
            if (!Objects.equals("override", option.get("importtype")) && QueryServiceHelper.exists(TDM_POLLUTION_AIR_WATER, new QFilter[]{orgidFilter, taxPeriodFilter, taxNumberFilter, wrwmcnameFilter, wrwlb2Filter, swrwzlFilter})) {
                importlogs.add(new ImportLog(String.format(ResManager.loadKDString("%s已存在当前税源数据，请勿重复引入。", "NewAirWaterPollutionImportPlugin_35", "taxc-tdm-formplugin"), month.substring(0, 7))));
            }
        }

        // 引入中断
        if (importlogs.size() > 0) {
            // The final checkpoint; the return value is the same either way, and only the log
            // entries show whether the row passed.
            return IImportPlugin.super.importData(data, option, importlogs);
        }
        // 返回 IImportPlugin 的 importData 方法的返回值
        return IImportPlugin.super.importData(data, option, importlogs);
    }

    private String getBillNo() {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(TDM_POLLUTION_AIR_WATER);
        //自动生成或获取已有的编码
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        return codeRuleService.getNumber(TDM_POLLUTION_AIR_WATER, object, null);
    }

    /**
     * Returns true only when the lookup succeeds with data, the first tax-main record has a
     * non-empty hjbhsentity collection, and that collection's first entry has at least one of the
     * two flags set. Every other case returns false.
     */
    private static boolean isCxwsjzclcsOrshljjzclcs(Long orgId) {
        TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainHjbhsByOrgId(Collections.singletonList(orgId));
        if (taxResult.isSuccess() && !EmptyCheckUtils.isEmpty(taxResult.getData())) {
            DynamicObject taxMain = taxResult.getData().get(0);
            if (EmptyCheckUtils.isEmpty(taxMain.getDynamicObjectCollection("hjbhsentity"))) {
                return false;
            }
            DynamicObject hjbhsentity = taxMain.getDynamicObjectCollection("hjbhsentity").get(0);
            if (!hjbhsentity.getBoolean("hjbhs_cxwsjzclcs") && !hjbhsentity.getBoolean("hjbhs_shljjzclcs")) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }
}
