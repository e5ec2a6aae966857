/*
 * On save of a tax source bill, validates each asset referenced in its assetdatas entry. Each
 * asset is reloaded from the database and checked in order: enabled, not cleaned, source type
 * matching the bill's source, and not already held by another bill of the same entity. The first
 * failing check gives that asset's message. Bills without the entry, or with an empty one, are
 * skipped.
 */
package kd.taxc.tdm.business.depreciation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tdm.common.enums.TaxSourceEnum;

/**
 * 税源关联的资产数据须可用：已启用、未清理、税源标识为本税源，且未被其他税源生成
 */
public class AssetDataSaveValidator extends AbstractValidator {
    private static final String ASSET_DATA = "tdm_asset_data";
    private static final String ASSET_DATAS = "assetdatas";

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject currentObj = dataEntity.getDataEntity();
            // Entities without an assetdatas property are not checked.
            if (!currentObj.containsProperty(ASSET_DATAS)) {
                continue;
            }
            DynamicObjectCollection assetdatas = currentObj.getDynamicObjectCollection(ASSET_DATAS);
            if (assetdatas == null || assetdatas.isEmpty()) {
                continue;
            }
            String entityName = currentObj.getDataEntityType().getName();
            // When the source name is empty, the source-type check is skipped.
            String sourceName = TaxSourceEnum.getSourceNameByMetadataName(entityName);
            // The bill's own id is left out of the duplicate search, so re-saving a bill does not
            // flag its own assets.
            long id = currentObj.getLong("id");
            List<String> errors = new ArrayList<>();
            for (DynamicObject row : assetdatas) {
                DynamicObject ref = row.getDynamicObject("fbasedataid");
                if (ref == null) {
                    continue;
                }
                // 以库中的资产数据为准
                DynamicObject asset = BusinessDataServiceHelper.loadSingle(ref.getPkValue(), ASSET_DATA);
                // Assets no longer in the database are ignored.
                if (asset == null) {
                    continue;
                }
                String assetcode = asset.getString("assetcode");
                // The checks are chained with else-if, so each asset yields at most one message.
                if ("0".equals(asset.getString("enable"))) {
                    errors.add(String.format(ResManager.loadKDString("资产编码%s的“使用状态”不是“可用”。", "AssetDataSaveValidator_0", "taxc-tdm-formplugin"), assetcode));
                } else if ("clean".equals(asset.getString("assetstatus"))) {
                    errors.add(String.format(ResManager.loadKDString("资产编码%s已清理。", "AssetDataSaveValidator_1", "taxc-tdm-formplugin"), assetcode));
                } else if (!sourceName.isEmpty() && !sourceName.equals(asset.getString("sourcetype"))) {
                    errors.add(String.format(ResManager.loadKDString("资产编码%s的“税源标识”与当前税源不符。", "AssetDataSaveValidator_2", "taxc-tdm-formplugin"), assetcode));
                } else if ("1".equals(asset.getString("sourcestatus")) && QueryServiceHelper.exists(entityName, new QFilter[]{
                        new QFilter(ASSET_DATAS + ".fbasedataid", "=", asset.getPkValue()), new QFilter("id", "!=", id)})) {
                    errors.add(String.format(ResManager.loadKDString("资产编码%s已生成其他税源。", "AssetDataSaveValidator_3", "taxc-tdm-formplugin"), assetcode));
                }
            }
            // Messages are attached after the loop, one per failing asset.
            errors.forEach(msg -> addErrorMessage(dataEntity, msg));
        }
    }
}
