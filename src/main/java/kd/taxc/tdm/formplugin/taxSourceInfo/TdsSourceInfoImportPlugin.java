/*
 * Prepares each imported land registration row before the base import runs. It logs an error when
 * the row's tax organization is not a usable main tax organization, and checks a supplied tax time
 * limit. When no limit is supplied, it fills the limit and time point from the named territorial
 * management record, or a default time point if none is named. When asset data is referenced, it
 * fills the obtain time, price and change time from matching asset records, but only where the row
 * leaves them empty.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tdm.common.license.ExtendIImportPlugin;
import kd.taxc.tdm.formplugin.dataintegration.ierp.servicehelper.FcsImportService;
import kd.taxc.tdm.formplugin.taxSourceInfo.constant.SourceInfoConstant;
import kd.taxc.tdm.formplugin.utils.TaxTimePointUtils;

public class TdsSourceInfoImportPlugin extends ExtendIImportPlugin {
    private static final String TAX_TIME_POINT = "taxtimepoint";

    /**
     * 土地登记
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        // 导入时校验主税务
        JSONObject org = (JSONObject) data.get("org");
        // The failure is only logged; this method does not stop the row.
        if (org != null && StringUtils.isNotEmpty(org.getString("number"))
                && !TaxcMainDataServiceHelper.isTaxcMainByOrgNum(org.getString("number")).isSuccess()) {
            importlogs.add(new ImportLogger.ImportLog(String.format(ResManager.loadKDString("税务组织未审核或不可用，无法引入数据：编码%s。", "TdsSourceInfoImportPlugin_0",
                "taxc-tdm-formplugin", new Object[0]), org.get("number"))));
        }
        //导入基础资料的“缴税期限”字段是否存在。
        String taxpaylimit = (String) data.get("taxtimelimit");
        // Only a limit given in the file is checked; otherwise it is derived below.
        if(StringUtil.isNotBlank(taxpaylimit)){
            FcsImportService.checkDataByTaxPayLimit(data,importlogs,taxpaylimit);
        }
        // 根据导入属地管理获取缴税期限，若无缴税期限，则根据属地管理的缴税期限字段映射
        Map<String, Object> tdsapanage = (Map<String, Object>) data.get("tdsapanage");
        String name = null;
        // The territorial record is found by its trimmed name; if no record matches, nothing is
        // logged and no limit is derived.
        if(tdsapanage!=null && (name = (String)tdsapanage.get("name"))!=null){
            QFilter filter = new QFilter("name", "=", name.trim());
            String selectFields = "id,name,tdsyslimit,declarebymonth,declarebyseason,declarebyyeartype,declarebyhalfyear,declarebyyearlimit,enable,switch";
            DynamicObject apanage = QueryServiceHelper.queryOne("tpo_tcret_tds_apanage", selectFields, new QFilter[]{filter});
            if(apanage!=null){
                // An enable value of "0" or a switch of "false" counts as unusable and is logged;
                // otherwise, with no limit in the file, the record's tdsyslimit becomes
                // taxtimelimit and the time point is set from it.
                if("0".equals(apanage.getString("enable"))||"false".equals(apanage.getString("switch"))){
                    importlogs.add(new ImportLogger.ImportLog(String.format(ResManager.loadKDString("“土地属地管理”下“土地属地管理名称=%s”引入不成功。可能的原因是：1、土地属地管理名称不正确；2、不符合基础资料字段查询条件。",
                            "TdsSourceInfoImportPlugin_1", "taxc-tdm-formplugin", new Object[0]), name)));
                } else {
                    if (StringUtil.isBlank(taxpaylimit)) {
                        String limitStr = apanage.getString("tdsyslimit");
                        data.put("taxtimelimit",limitStr);
                        SourceInfoConstant.setTaxTimePoint(data, apanage, "tdsyslimit");
                    }
                }
            }
        } else
        if(StringUtil.isBlank(taxpaylimit)){
            // Without a territorial name and without a limit, the time point comes from the
            // adapter called with an empty value and "false".
            data.put("taxtimepoint", TaxTimePointUtils.adapter("","false"));
        }
        //选择导入资产数据处理
        JSONObject assetdatas = (JSONObject) data.get("assetdatas");
        // Asset codes arrive as one comma-separated string; a null string leaves the code list
        // empty.
        if(assetdatas!=null){
            String assetcodes = assetdatas.getString("assetcode");
            List<String> assetcodesList = new ArrayList<>(8);
            if (assetcodes != null) {
                assetcodesList = Arrays.asList(assetcodes.split(","));
            }
            // Only enabled assets with the listed codes and a status other than clean are used.
            DynamicObjectCollection assetDataList = QueryServiceHelper.query("tdm_asset_data", "id,startdate,initval,assetsvalue,cleaningdate,assetcode", new QFilter[]{
                    new QFilter("assetcode", "in", assetcodesList),new QFilter("enable","=","1"),new QFilter("assetstatus", "!=", "clean")});
            if(assetDataList!=null){
                //获得日期
                Optional<DynamicObject> startdateOpt = assetDataList.stream().filter(a -> a.getDate("startdate")!=null).min(Comparator.comparing(a -> a.getDate("startdate")));
                if(data.get("obtaintime")==null && startdateOpt.isPresent()){
                    data.put("obtaintime",startdateOpt.get().getDate("startdate"));

                }

                // Price sums initval over the assets; if that sum is zero, assetsvalue is summed
                // instead. For example, initvals of 100 and 50 give 150, and all-zero initvals
                // with assetsvalues of 80 and 20 give 100.
                if (data.get("price")==null){
                    //获得价格
                    BigDecimal assetsvalue = assetDataList.stream().map(a -> a.getBigDecimal("initval")).collect(Collectors.toList()).stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                    if (assetsvalue==null || assetsvalue.compareTo(BigDecimal.ZERO)==0){
                        assetsvalue = assetDataList.stream().map(a -> a.getBigDecimal("assetsvalue")).collect(Collectors.toList()).stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                    }
                    data.put("price",assetsvalue);
                }
                //获得账面变更日期
                Optional<DynamicObject> cleaningdateOpt = assetDataList.stream().filter(a -> a.getDate("cleaningdate")!=null).max(Comparator.comparing(a -> a.getDate("cleaningdate")));
                // The latest cleaning date, moved to the last day of its month, becomes changetime
                // when the row has none.
                if(data.get("changetime")==null && cleaningdateOpt.isPresent()){
                    data.put("changetime",DateUtils.getLastDateOfMonth(cleaningdateOpt.get().getDate("cleaningdate")));
                }
            }
        }

        // The base import runs after these fields are filled, and its result is returned.
        return super.beforeImportData(data, option, importlogs);
    }
}
