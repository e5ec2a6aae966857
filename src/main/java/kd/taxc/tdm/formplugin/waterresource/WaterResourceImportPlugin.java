/*
 * Batch import for water resource rows, keyed on tax source and period start and end and always
 * run in batch mode. Before saving, each row whose org number fails the taxc main-data check is
 * logged as failed and removed. The remaining rows go to the base save.
 */
package kd.taxc.tdm.formplugin.waterresource;

import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

public class WaterResourceImportPlugin extends BatchImportPlugin {
    @Override
    public String getDefaultKeyFields() {
        // Comma-separated key fields, returned for the framework to match imported rows against
        // existing data.
        return "taxsource,skssqq,skssqz";
    }
        @Override
        protected boolean isForceBatch() {
            return Boolean.TRUE;
        }

        @Override
        protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
            // An explicit iterator is used so failed rows can be removed from rowdatas while
            // looping; they then never reach super.save.
            Iterator<ImportBillData> it = rowdatas.iterator();
            while (it.hasNext()) {
                StringBuilder message = new StringBuilder();
                ImportBillData data = it.next();
                // 税务组织 -- 是否审核的验证
                JSONObject org = data.getData().getJSONObject("org");
                // A row with no org, or an org without a number, is not checked and is passed on.
                if (org != null
                        && StringUtils.isNotEmpty(org.getString("number"))
                        && !TaxcMainDataServiceHelper.isTaxcMainByOrgNum(org.getString("number")).isSuccess()) {
                    message.append(String.format(ResManager.loadKDString("税务组织未审核或不可用，无法引入数据：编码%s", "WaterResourceImportPlugin_0", "taxc-tdm-formplugin", new Object[0]), org.get("number"))).append("\n");
                }
                if (StringUtils.isNotBlank(message.toString())) {
                    // The failure is logged under the row's start index, so the import log points
                    // at the source row.
                    logger.log(data.getStartIndex(), message.toString()).fail();
                    it.remove();
                }
            }
            return super.save(rowdatas, logger);
        }
}
