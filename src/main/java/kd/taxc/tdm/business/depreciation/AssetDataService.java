/*
 * Links assets to a tax source bill. updateAsset loads the assets through queryAssetData and opens
 * the chosen bill of the entity matching the first asset's source type. It adds each asset not yet
 * in the bill's assetdatas entry and marks every asset as generated. It then saves the bill, then
 * the assets, and notifies the view. querySourceByAssetDataId finds a bill that already holds
 * given assets.
 */
package kd.taxc.tdm.business.depreciation;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tdm.common.enums.TaxSourceEnum;

/**
 * 资产数据：查询资产、资产关联的税源，指定税源后回写资产
 */
public class AssetDataService {
    private static final String ASSET_DATA = "tdm_asset_data";

    /**
     * 按主键读取资产（指定税源用到的字段，改后可保存）
     */
    public DynamicObject[] queryAssetData(Object[] ids) {
        // Null or empty input returns no assets without a query.
        if (ids == null || ids.length == 0) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(ASSET_DATA,
                "id,assetcode,assetname,taxorg,sourcetype,sourcestatus,enable",
                new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 税源单据中引用了这些资产的第一张单据，没有时为空
     */
    public DynamicObject querySourceByAssetDataId(String sourceForm, List<Object> assetIds) {
        DynamicObject[] sources = BusinessDataServiceHelper.load(sourceForm, "id,assetdatas",
                new QFilter[]{new QFilter("assetdatas", "in", assetIds)});
        // When several bills match, the first one returned is used.
        return sources.length == 0 ? null : sources[0];
    }

    /**
     * 指定税源：把资产加入所选税源单据的资产，资产的税源状态置为已生成
     */
    public void updateAsset(Object[] assetIds, Long sourceId, IFormView view) {
        DynamicObject[] assets = queryAssetData(assetIds);
        if (assets.length == 0) {
            return;
        }
        // The bill's entity comes from the first asset's source type alone, so all assets passed
        // together are treated as one source type.
        String sourceForm = TaxSourceEnum.getMetadataNameBySourceName(assets[0].getString("sourcetype"));
        DynamicObject source = BusinessDataServiceHelper.loadSingle(sourceId, sourceForm);
        if (source == null) {
            view.showErrorNotification(ResManager.loadKDString("指定的税源不存在。", "AssetDataService_0", "taxc-tdm-formplugin"));
            return;
        }
        DynamicObjectCollection assetdatas = source.getDynamicObjectCollection("assetdatas");
        // Ids already in the bill, so an asset is added only once; sourcestatus is still set for
        // every asset, including those already linked.
        List<Long> linked = assetdatas.stream().map(a -> a.getLong("fbasedataid_id")).collect(Collectors.toList());
        for (DynamicObject asset : assets) {
            if (!linked.contains(asset.getLong("id"))) {
                assetdatas.addNew().set("fbasedataid", asset);
            }
            asset.set("sourcestatus", "1");
        }
        // The bill is saved first, then the assets, in two separate calls.
        SaveServiceHelper.save(new DynamicObject[]{source});
        SaveServiceHelper.save(assets);
        view.showSuccessNotification(String.format(ResManager.loadKDString("已指定税源，共%s条资产。", "AssetDataService_1", "taxc-tdm-formplugin"),
                assets.length));
    }
}
