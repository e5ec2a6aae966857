/*
 * Validates and prepares property tax source records during their save operation. Six validators
 * are registered on the operation. Inside the transaction, any record with an empty datatype is
 * set to "1", and the helper then updates the status of the linked asset data with the "save"
 * action.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.opplugin.validator.SourceInfoDimensionSaveValidator;
import kd.taxc.tdm.business.depreciation.AssetDataSaveValidator;
import kd.taxc.tdm.business.taxsource.FcsTdsTaxsourceServiceHelper;
import kd.taxc.tdm.common.util.StringUtil;
import kd.taxc.tdm.formplugin.taxSourceInfo.constant.SourceInfoChangeValidator;
import kd.taxc.tdm.formplugin.taxSourceInfo.constant.SourceInfoDateValidator;
import kd.taxc.tdm.formplugin.taxSourceInfo.constant.SourceInfoFiledValidator;
import kd.taxc.tdm.formplugin.taxSourceInfo.constant.SourceInfoSaveValidator;

/**
 * 房产基础信息操作插件
 */
public class FcsSourceInfoSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds datatype to the loaded fields so beginOperationTransaction can read and default it.
        e.getFieldKeys().add("datatype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new SourceInfoFiledValidator());
        e.getValidators().add(new SourceInfoSaveValidator());
        e.getValidators().add(new SourceInfoDateValidator());
        // Checks the acquiredate and changedate fields and uses the label "房产" in its messages.
        e.getValidators().add(new SourceInfoChangeValidator("acquiredate","changedate", ResManager.loadKDString("房产", "FcsSourceInfoSaveOp_9", "taxc-tdm-formplugin", new Object[0])));
        e.getValidators().add(new SourceInfoDimensionSaveValidator(BaseTaxCategory.FCS));
        e.getValidators().add(new AssetDataSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for(DynamicObject dyn : dataEntities){
            String datatype = dyn.getString("datatype");
            // A record saved without a datatype gets "1", so every saved record has a value.
            if(StringUtil.isEmpty(datatype)){
                dyn.set("datatype","1");
            }
        }
        // Runs after the defaulting so the helper sees the final datatype values within the same
        // transaction.
        FcsTdsTaxsourceServiceHelper.updateAssetDataSourceStatus(dataEntities, "save");
    }
}
