/*
 * Import hook for property source rows. For each row it checks that the organisation's number
 * belongs to a valid tax main-data record, and caches that answer per number in the "tdm" app
 * cache. It stamps the row as imported from the front end, runs extra tax-pay-limit checks when
 * that field is present, and then defers to the parent plugin's result.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tdm.common.license.ExtendIImportPlugin;
import kd.taxc.tdm.formplugin.dataintegration.ierp.servicehelper.FcsImportService;

/**
 * @Description 导入扩展类
 */
public class FcsSourceInfoImportPlugin extends ExtendIImportPlugin {
    private static final String DATA_FLAG = "dataflag";
    private static final String BY_FRONT = "byFront";
    private static final String TAX_TIME_POINT = "taxtimepoint";
    private static final String TAX_PAY_LIMIT = "taxpaylimit";
    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        IAppCache appCache = AppCache.get("tdm");
        JSONObject org = (JSONObject) data.get("org");
        if (org != null && StringUtils.isNotEmpty(org.getString("number"))) {
            String number = org.getString("number");
            String numberKey = "number_" + number;
            // Results are cached under "number_" plus the org number, so the service is called
            // only on a cache miss for that number.
            Boolean isSuccess = appCache.get(numberKey, Boolean.class);
            if(isSuccess == null){
                isSuccess = TaxcMainDataServiceHelper.isTaxcMainByOrgNum(number).isSuccess();
                appCache.put(numberKey, isSuccess);
            }
            // A failed org check only appends a log entry; processing of the row continues below.
            if (!isSuccess) {
                importlogs.add(new ImportLogger.ImportLog(String.format(ResManager.loadKDString("税务组织未审核或不可用，无法引入数据：编码%s。", "FcsSourceInfoImportPlugin_0", "taxc-tdm-formplugin", new Object[0]), org.get("number"))));
            }
        }
        // dataflag is overwritten to "byFront" for every imported row, replacing any value in the
        // file.
        data.put(DATA_FLAG, BY_FRONT);
        String taxpaylimit = (String) data.get(TAX_PAY_LIMIT);
        // The limit check runs only for a non-blank value and may add entries to importlogs.
        if(StringUtil.isNotBlank(taxpaylimit)){
            FcsImportService.checkDataByTaxPayLimit(data,importlogs,taxpaylimit);
        }
        return super.beforeImportData(data, option, importlogs);
    }

}
