/*
 * Validates solid-waste tax source rows during batch import and passes only the accepted rows to
 * the standard save. For each row, save resets the shared errors buffer and runs the organization,
 * license, pollutant name, period, staging, base-data, deduction and validity-period checks,
 * adding each failure as a new line. A row with any error is logged as failed and skipped.
 * Accepted rows are recorded in saves under a key of organization, outlet number, pollutant name,
 * waste name and month, which both filters the batch and flags repeated keys. Several checks also
 * write derived values such as wrwname, datasource and wrwlb back into the row data before saving.
 */
package kd.taxc.tdm.formplugin.pollution;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.tdm.common.helper.LicenseCheckServiceHelper;
import kd.taxc.tdm.common.util.DateUtils;
import kd.taxc.tdm.common.util.PollutionBaseDataUtils;
import kd.taxc.tdm.common.util.StringUtil;

/**
 * 固体废物税源数据引入插件
 */
public class SolidWasteImportPlugin extends BatchImportPlugin {

    private static final String TDM_SOLID_WASTE_INFO = "tdm_solid_waste_info";
    private static final String TCRET_POLLUTION_BASEDATA = "tcret_pollution_basedata";
    /**
     * Loaded once when the class is initialized, mapping each sub-number under GTFWWRMC to its
     * definition row; validWrwmcNumber reads projectname from it.
     */
    private static final Map<String, DynamicObject> bizDef = getBizDef("GTFWWRMC");
    private final static String lineBreak = "\n";
    /**
     * Replaced with a fresh buffer at the start of each row, so messages never carry over between
     * rows.
     */
    private StringBuilder errors = null;

    /**
     * Holds every accepted row by its uniqueness key for the life of this plugin instance, so a
     * key accepted in an earlier save call on the same instance is also reported as a duplicate.
     */
    private Map<String, ImportBillData> saves = new HashMap<>();

    protected boolean isForceBatch() {
        return true;
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        for (ImportBillData importBillData : rowdatas) {
            errors = new StringBuilder();
            int index = importBillData.getStartIndex();
            JSONObject rowData = importBillData.getData();
            // 税务组织
            String orgNumber = rowData.getJSONObject("org").getString("number");
            // A null tax main skips the license, status and staging checks instead of failing the
            // row.
            DynamicObject dynamicObject = loadTaxMain(orgNumber);
            if(dynamicObject!=null) {
                // A true result from the license check is treated as the failure case.
                boolean notAuthorize = LicenseCheckServiceHelper.check(dynamicObject.getLong("orgid"), null, "tcret");
                if (notAuthorize) {
                    sendFailMsg(errors, String.format(ResManager.loadKDString("%s组织未激活税务云许可", "SolidWasteImportPlugin_0", "taxc-tdm-formplugin", new Object[0]), orgNumber));
                }
                // 校验税务组织是否可用
                if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(dynamicObject.getLong("orgid")).isSuccess()) {
                    sendFailMsg(errors, String.format(ResManager.loadKDString("税务组织未审核或不可用，无法引入数据：编码%s", "SolidWasteImportPlugin_1", "taxc-tdm-formplugin", new Object[0]), orgNumber));
                }
            }
            // 排污口编号
            String number = rowData.getString("number");

            // validWrwmcNumber fills wrwname here, and both the uniqueness key and the existence
            // query below depend on it.
            String wrwmcNumber = rowData.getJSONObject("wrwmc").getString("number");
            //校验污染物名称
            validWrwmcNumber(errors, rowData, wrwmcNumber);

            // A value that cannot be read as a date throws out of save for the whole batch instead
            // of being logged against this row.
            Date month = parseDate(importBillData, "month");
            // 所属期
            validDate(errors, month);

            //校验组织属期是否已存在暂存数据
            if(dynamicObject!=null) {
                // The staging lookup uses the tax main's orgid, not the org number.
                checkTp(errors, dynamicObject, month);
            }

            DynamicObject pollutionBaseData = getPollutionBaseData(rowData);
            //唯一键
            String key = String.format("%s_%s_%s_%s_%s", orgNumber, number, wrwmcNumber, rowData.getString("wrwname"), DateUtils.format(month));
            // Only rows that passed every check are in saves, so a second copy of a rejected row
            // is not flagged here.
            if (saves.get(key) != null) {
                sendFailMsg(errors, ResManager.loadKDString("模板数据重复，请重新检查。", "SolidWasteImportPlugin_2", "taxc-tdm-formplugin", new Object[0]));
            }

            if (pollutionBaseData == null) {
                sendFailMsg(errors, ResManager.loadKDString("当前排污口数据不存在，请先在【排污口基础信息】中维护排污口数据，再维护固体废物的税源数据。", "SolidWasteImportPlugin_3", "taxc-tdm-formplugin", new Object[0]));
            } else {
                // 校验数据状态
                if (!pollutionBaseData.getBoolean("enable")) {
                    sendFailMsg(errors, ResManager.loadKDString("当前排污口数据的数据状态不可用，请前往【排污口基础信息】中修改。", "SolidWasteImportPlugin_4", "taxc-tdm-formplugin", new Object[0]));
                }
                // Base data whose pollution category number is not "104" is rejected, per the
                // message, as not solid waste.
                if (!"104".equals(pollutionBaseData.getString("wrwlbNumber"))) {
                    sendFailMsg(errors, ResManager.loadKDString("当前排污口数据的污染物类别不是固体废物，不可维护固体废物的排放信息。", "SolidWasteImportPlugin_5", "taxc-tdm-formplugin", new Object[0]));
                }

                //校验税源数据是否已存在
                if (existsSolidWasteInfo(rowData)) {
                    sendFailMsg(errors, String.format(ResManager.loadKDString("%s已存在当前税源数据，请勿重复引入。", "SolidWasteImportPlugin_6", "taxc-tdm-formplugin", new Object[0]), DateUtils.format(month, "yyyy-MM")));
                }
                // 减免税信息
                validTaxdeduction(errors, rowData.getJSONObject("taxdeduction"));

                // 数据来源默认2
                rowData.put("datasource", "2");
                // 污染物类别
                JSONObject wrwlb = new JSONObject();
                // The pollution category is taken by id from the base data, so the sheet does not
                // decide it.
                wrwlb.put("importprop", "id");
                wrwlb.put("id", pollutionBaseData.get("wrwlbId"));
                rowData.put("wrwlb", wrwlb);

                // The sub-item check runs only when the row supplies wrwzszm; an absent value is
                // accepted.
                if(rowData.get("wrwzszm")!=null){//校验征收子目与排污口基础信息一致
                    String wrwzszm = rowData.getJSONObject("wrwzszm").getString("number");//导入数据的子目编码
                    String zszmNumber=pollutionBaseData.getString("entryentity.zszm.number");//基础数据的子目编码

                    if(!wrwzszm.equals(zszmNumber)){
                        sendFailMsg(errors, ResManager.loadKDString( "征收子目编码与【排污口基础信息】中征收子目不一致，请修改。","SolidWasteImportPlugin_15", "taxc-tdm-formplugin", new Object[0]));
                    }
                }

                // 所属期和排污基础信息是否在有效期内
                Date startDate = pollutionBaseData.getDate("startdate");
                Date endDate = pollutionBaseData.getDate("enddate");

                // The month must fall between startdate and enddate, both ends included; a null
                // month is also rejected here, as well as in validDate.
                if (month == null || month.after(endDate) || month.before(startDate)) {
                    sendFailMsg(errors, ResManager.loadKDString("税款所属月份与税源编号的有效期不匹配，请检查排污口基础信息资料。", "SolidWasteImportPlugin_8", "taxc-tdm-formplugin", new Object[0]));
                }
            }

            // A failed row is logged once with all its messages joined by newlines, then skipped.
            if (StringUtil.isNotBlank(errors)) {
                logger.log(index, errors.toString()).fail();
                continue;
            }

            saves.put(key, importBillData);
        }

        // Accepted rows keep their original order; rowdatas is also pruned so the caller's list
        // matches what is saved.
        List<ImportBillData> datas = rowdatas.stream().filter(s -> saves.containsValue(s)).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(datas)) {
            rowdatas.removeIf(s -> !saves.containsValue(s));
            return super.save(datas, logger);
        }

        // Returns null when no row in this batch was accepted, and the standard save is not
        // called.
        return null;
    }

    private void validTaxdeduction(StringBuilder errors, JSONObject taxdeduction) {
        // 校验减免税
        if (taxdeduction != null) {
            String taxdeductionNumber = taxdeduction.getString("number");
            // A missing or blank deduction code is accepted; any code other than 16064004 is
            // rejected.
            if (StringUtil.isNotBlank(taxdeductionNumber) && !"16064004".equals(taxdeductionNumber)){
                sendFailMsg(errors, ResManager.loadKDString("固体废物不适用该减免性质代码，请修改。","SolidWasteImportPlugin_9", "taxc-tdm-formplugin", new Object[0]));
            }
        }
    }

    private void validWrwmcNumber(StringBuilder errors, JSONObject rowData, String wrwmcNumber) {
        //校验污染物名称
        if (StringUtil.isNotBlank(wrwmcNumber)) {
            // The name must be among the numbers PollutionBaseDataUtils returns for category 104.
            // When it is, wrwname is taken from the projectname of the matching bizDef entry and
            // qtgtfw is blanked.
            if (!(PollutionBaseDataUtils.getNumber("104",null).contains(wrwmcNumber))){
                sendFailMsg(errors, ResManager.loadKDString("当前污染物名称不适用本模板，请重新选择模板。","SolidWasteImportPlugin_10", "taxc-tdm-formplugin", new Object[0]));
            } else {
                rowData.put("wrwname", bizDef.get(rowData.getJSONObject("wrwmc").getString("number")).getString("projectname"));
                rowData.put("qtgtfw", "");
            }
        }
    }


    /**
     * 排污口基础信息 TCRET_POLLUTION_BASEDATA
     * 税务组织，org，org
     * 排污口编号，number，number
     * 污染物名称，entryentity.wrwmc，wrwmc
     *
     * @param data 导入逐笔数据
     */
    private DynamicObject getPollutionBaseData(JSONObject data) {
        // Filtering on an entry field can return one row per matching entry; only the first is
        // used, and null means no outlet matches the organization, number and pollutant.
        QFilter filter = QFilter.of("org.number=? and number=? and entryentity.wrwmc.number=?", data.getJSONObject("org").getString("number"), data.getString("number"
        ), data.getJSONObject("wrwmc").getString("number"));
        String selectPros = "id,org,number,pfksszgswjg.number as pfksszgswjgNumber,pfknum,name,entryentity.wrwlb.id as wrwlbId,entryentity.wrwlb.number as wrwlbNumber,entryentity.wrwmc,entryentity.wrwmc.number as wrwmcNumber,entryentity.zszm,entryentity.zszm.number,startdate,enddate,enable";

        DynamicObjectCollection datas = QueryServiceHelper.query(TCRET_POLLUTION_BASEDATA, selectPros, new QFilter[]{filter});
        return CollectionUtils.isEmpty(datas) ? null : datas.get(0);
    }


    /**
     * 校验唯一性
     *
     * @param data
     * @return
     */
    private Boolean existsSolidWasteInfo(JSONObject data) {
        // 覆盖引入时不校验是否已存在
        try {
            // Override imports skip the existence check; if reading the option throws, the
            // exception is swallowed and the check runs.
            if (Objects.equals(ctx.getOption().get("importtype"), "override")) {
                return false;
            }
        } catch (Exception e) {
        }

        // 按组织+排污口编号+污染物名称+固废名称+所属期查询是否已存在
        QFilter filter = QFilter.of("org.number=? and number=? and wrwmc.number=? and wrwname=? and month=?",
                data.getJSONObject("org").getString("number"), data.getString("number"), data.getJSONObject("wrwmc").getString("number"), data.getString("wrwname"), data.getDate("month")
        );

        // True when a saved record already has the same organization, outlet, pollutant, waste
        // name and month.
        return QueryServiceHelper.exists(TDM_SOLID_WASTE_INFO, new QFilter[]{filter});
    }

    // 读取日期列，格式有误时抛出异常
    private static Date parseDate(ImportBillData importBillData, String key) {
        String columnName = getColumnName(importBillData, key);
        try {
            // A parse failure becomes a KDBizException naming the column's display name from the
            // entity mapping.
            return importBillData.getData().getDate(key);
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s填写有误", "SolidWasteImportPlugin_12", "taxc-tdm-formplugin", new Object[0]), columnName));
        }

    }

    private static String getColumnName(ImportBillData importBillData, String key) {
        return importBillData.getEntityMapping().getCols().get(key).getDisplayName();
    }

    public static void validDate(StringBuilder errors, Date month) {
        LocalDate taxMonth = date2LocalDate(month);
        // A null month converts to null, for which isFirstOrLastDay returns false, so a missing
        // month also gets this message; the 15th of a month fails and the 1st passes.
        if (!isFirstOrLastDay("start", taxMonth)) {
            sendFailMsg(errors, ResManager.loadKDString("所属税期必须为月初1号。", "SolidWasteImportPlugin_13", "taxc-tdm-formplugin", new Object[0]));
        }
    }

    /**
     * 比较开始日期是否在结束日期之前
     *
     * @param start
     * @param end
     * @return
     */
    public static boolean startBeforeEnd(LocalDate start, LocalDate end) {
        // Returns true when either date is null; equal dates return false because isBefore is
        // strict.
        if (start != null && end != null) {
            return start.isBefore(end);

        }
        return true;
    }

    /**
     * 判断日期是否为月初或月尾
     *
     * @param startOrEnd 月初月尾
     * @param ld         被判断的日期
     * @return
     */
    public static boolean isFirstOrLastDay(String startOrEnd, LocalDate ld) {
        boolean matches = false;
        // A null date, or a flag other than "start" or "end", yields false.
        if (ld == null) {
            return matches;
        }
        // 月初
        if ("start".equals(startOrEnd)) {
            int value = ld.with(TemporalAdjusters.firstDayOfMonth()).getDayOfMonth();
            matches = ld.getDayOfMonth() == value;
        }
        // 月末
        if ("end".equals(startOrEnd)) {
            // lastDayOfMonth gives 28 to 31 depending on month and leap year, e.g. 29 for February
            // in a leap year.
            int value = ld.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth();
            matches = ld.getDayOfMonth() == value;
        }
        return matches;
    }

    public static LocalDate date2LocalDate(Date date) {
        if (date == null) {
            return null;
        }
        // Converted in the JVM's default time zone, so the resulting day depends on the server's
        // zone setting.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * 固废名称编码对应的名称以及value
     *
     * @param number
     * @return
     */
    private static Map<String, DynamicObject> getBizDef(String number) {
        Map<String, DynamicObject> result = new HashMap<>(16);
        //查询父number
        QFilter filter = new QFilter("number", "=", number);
        DynamicObjectCollection custConst = QueryServiceHelper.query("tpo_hbs_bizdef", "entry_detail.subnumber as subnumber,entry_detail.value as value, entry_detail.projectname as projectname", new QFilter[]{filter});
        if (CollectionUtils.isEmpty(custConst)) {
            return result;
        }
        // Collectors.toMap throws IllegalStateException if two entries share a subnumber; an empty
        // query returns the empty map created above.
        result = custConst.stream().collect(Collectors.toMap(e -> e.getString("subnumber"), e -> e));
        return result;
    }

    private static void sendFailMsg(StringBuilder errors, String msg) {
        // Each message ends with a newline, so the logged text lists one error per line.
        errors.append(msg).append(lineBreak);
    }

    //按组织编码加载纳税主体
    public static DynamicObject loadTaxMain(String orgNumber) {
        QFilter orgFilter = new QFilter("number", "=", orgNumber);
        // Looks up tctb_tax_main by organization number; callers treat a null result as no tax
        // main.
        DynamicObject taxMain = QueryServiceHelper.queryOne("tctb_tax_main", "id,orgid", new QFilter[]{orgFilter});
        return taxMain;
    }

    // 校验组织属期是否已存在暂存数据
    private static void checkTp(StringBuilder errors, DynamicObject dynamicObject, Date month) {
        QFilter orgFilter = new QFilter("org", "=", dynamicObject.getLong("orgid"));
        QFilter monthFilter = new QFilter("month", "=", month);

        DynamicObjectCollection solidWasteTp = QueryServiceHelper.query("tdm_solidwaste_info_tp", "id", new QFilter[]{orgFilter, monthFilter});
        // Any staged record for the organization and month adds the error, which blocks the row.
        if (solidWasteTp != null && solidWasteTp.size() > 0) {
            sendFailMsg(errors, ResManager.loadKDString("引入数据的组织属期已存在暂存数据", "SolidWasteImportPlugin_14", "taxc-tdm-formplugin", new Object[0]));
        }

    }
}
