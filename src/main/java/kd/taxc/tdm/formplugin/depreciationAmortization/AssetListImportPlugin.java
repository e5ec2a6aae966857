/*
 * Checks asset import data before handing it to the standard batch save. Updating imports must use
 * both taxorg and assetcode as match keys, and every row needs an org number and an asset code;
 * the first row that fails stops the whole batch. Rows that carry a source type get sourcestatus
 * "0", the status the asset list plugin treats as not generated.
 */
package kd.taxc.tdm.formplugin.depreciationAmortization;

import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tdm.common.util.StringUtil;

public class AssetListImportPlugin extends BatchImportPlugin {
    private static Log log = LogFactory.getLog(AssetListImportPlugin.class);
    private static final String ORG_CODE = "taxorg";
    private static final String ASSET_CODE = "assetcode";

    @Override
    public String getDefaultKeyFields() {
        // Gives "taxorg,assetcode" as the default match keys.
        return ORG_CODE + "," + ASSET_CODE;
    }

    @Override
    protected ApiResult save(List<ImportBillData> datas, ImportLogger importlogs) {
        Map<String, Object> option = this.ctx.getOption();

        // Any import type other than "new" has to name both keys. The check is a substring test on
        // the KeyFields text.
        if(!option.get("importtype").toString().equals("new")){
            String keyFields = option.get("KeyFields").toString();
            boolean selectFields = keyFields.contains(ORG_CODE) && keyFields.contains(ASSET_CODE);
            if(!selectFields){
                return mockResult(String.format(ResManager.loadKDString("“更新已有数据”、“更新已有数据并添加新数据”时，“数据替换规则”的唯一值下拉选项中“核算组织”、“资产编码”为必选项。",
                        "AssetListImportPlugin_0", "taxc-tdm-formplugin", new Object[0]))); }}

        // A null list fails; an empty list goes on to the standard save.
        if(null == datas){
            return mockResult(String.format(ResManager.loadKDString("引入数据为空，请维护数据。",
                    "AssetListImportPlugin_1", "taxc-tdm-formplugin", new Object[0])));
        }
        Iterator<ImportBillData> it = datas.iterator();
        while (it.hasNext()) {
            ImportBillData data = it.next();
            String orgNumber = "";
            String assetcode = "";
            // A missing or wrongly typed taxorg map or asset code throws, is logged, and leaves
            // the value empty so the checks below reject the row.
            try {
                orgNumber = (String) ((Map) data.getData().get(ORG_CODE)).get("number");
                assetcode = (String) data.getData().get(ASSET_CODE);
            } catch (Exception e) {
                log.error("Illigal Params: " + e);
            }

            // Returns before super.save is reached, so no rows from the batch are saved.
            if (StringUtil.isEmpty(orgNumber)) {
                return mockResult(String.format(ResManager.loadKDString("请填写“组织编码”。",
                        "AssetListImportPlugin_2", "taxc-tdm-formplugin", new Object[0])));
            }
            if (StringUtil.isEmpty(assetcode)) {
                return mockResult(String.format(ResManager.loadKDString("请填写“资产编码”。",
                        "AssetListImportPlugin_3", "taxc-tdm-formplugin", new Object[0])));
            }
            
            JSONObject rowData = data.getData();
            String sourcetype = rowData.getString("sourcetype");
            if(StringUtil.isNotBlank(sourcetype)) {
            	// Marked rows start at status "0", which the list plugin's cancel operation later
            	// clears together with the source type.
            	rowData.put("sourcestatus", "0");
            }
        }
        return super.save(datas,importlogs);
    }

    /**
     * Wraps the message in a failed ApiResult, which save returns in place of the normal save
     * result.
     */
    private ApiResult mockResult(String resultData) {
        ApiResult result = new ApiResult();
        result.setMessage(resultData);
        result.setSuccess(false);
        return result;
    }

}
