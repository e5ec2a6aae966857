/*
 * Sets the tax class, depreciation method and amortization period count on tax asset cards under
 * the general or accelerated policy. Both identify methods load the cards, check each one, save
 * those that passed in one batch, and return a map with successIds and errorMsgList. A
 * getOperationResult method turns that map into a result through AssetTaxCardService.toResult. The
 * period count set here is the divisor AssetTaxCardService uses when calculating.
 */
package kd.taxc.tdm.business.depreciation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tdm.business.assettaxcard.AssetTaxCardService;

/**
 * 税务资产卡片的政策识别：按资产类别找到税务资产类别，设置卡片的税务资产类别、税务折旧方法和税务摊销期间数
 * 一般政策（ybzj）：摊销期间数不低于类别的最低期间数；加速折旧（jszj）：按类别的期间数，税务原值不超过类别限额
 */
public class AutoGenerateAssetCardService {
    private static final String CARD = "tdm_asset_taxc_card";
    private static final String TAX_ASSET_CLASS = "tdm_tax_asset_class";
    /**
     * Policy codes; a card is processed only when its taxaccountingbook equals the code of the
     * policy being identified.
     */
    private static final String GENERAL = "ybzj";
    private static final String ACCELERATION = "jszj";

    public static Map<String, Object> identifyGeneralPolicy(List<Object> ids) {
        return identify(ids, GENERAL);
    }

    public static Map<String, Object> identifyAccelerationPolicy(List<Object> ids) {
        return identify(ids, ACCELERATION);
    }

    public static OperationResult getGeneralOperationResult(int total, Map<String, Object> validateMap) {
        return getOperationResult(validateMap, ResManager.loadKDString("一般政策识别", "AutoGenerateAssetCardService_0", "taxc-tdm-formplugin"));
    }

    public static OperationResult getAccelerationOperationResult(int total, Map<String, Object> validateMap) {
        return getOperationResult(validateMap, ResManager.loadKDString("加速折旧政策识别", "AutoGenerateAssetCardService_1", "taxc-tdm-formplugin"));
    }

    /**
     * 返回 successIds（识别成功的卡片）与 errorMsgList（每张失败卡片一条）
     */
    private static Map<String, Object> identify(List<Object> ids, String depreciationclass) {
        List<Object> successIds = new ArrayList<>();
        List<String> errorMsgList = new ArrayList<>();
        List<DynamicObject> updates = new ArrayList<>();
        // Unknown ids produce no card and appear in neither list.
        DynamicObject[] cards = BusinessDataServiceHelper.load(CARD, "", new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject card : cards) {
            String error = identify(card, depreciationclass);
            if (error == null) {
                updates.add(card);
                successIds.add(card.getPkValue());
            } else {
                errorMsgList.add(AssetTaxCardService.label(card) + error);
            }
        }
        // Only cards that passed are saved; every failing check returns before the card is
        // changed.
        SaveServiceHelper.save(updates.toArray(new DynamicObject[0]));
        Map<String, Object> validateMap = new HashMap<>(4);
        validateMap.put("successIds", successIds);
        validateMap.put("errorMsgList", errorMsgList);
        return validateMap;
    }

    private static String identify(DynamicObject card, String depreciationclass) {
        // Rejects a card whose book belongs to the other policy, for example a jszj card under
        // general identification.
        if (!depreciationclass.equals(card.getString("taxaccountingbook"))) {
            return GENERAL.equals(depreciationclass)
                    ? ResManager.loadKDString("税务账簿不是一般折旧账簿。", "AutoGenerateAssetCardService_3", "taxc-tdm-formplugin")
                    : ResManager.loadKDString("税务账簿不是加速折旧账簿。", "AutoGenerateAssetCardService_4", "taxc-tdm-formplugin");
        }
        // Confirmed cards are locked, the same rule the calculation service applies.
        if ("2".equals(card.getString("depreciationstatus"))) {
            return ResManager.loadKDString("已确认折旧，不能识别政策。", "AutoGenerateAssetCardService_5", "taxc-tdm-formplugin");
        }
        // Finds enabled tax classes for the policy and the card's asset class; when several match,
        // the first is used.
        DynamicObject[] classes = BusinessDataServiceHelper.load(TAX_ASSET_CLASS, "", new QFilter[]{
                new QFilter("depreciationclass", "=", depreciationclass),
                new QFilter("assetclass", "=", card.getString("assetclass")),
                new QFilter("enable", "=", "1")});
        if (classes.length == 0) {
            return ResManager.loadKDString("资产类别没有对应的税务资产类别。", "AutoGenerateAssetCardService_6", "taxc-tdm-formplugin");
        }
        DynamicObject taxClass = classes[0];
        int periods = taxClass.getInt("periods");
        if (GENERAL.equals(depreciationclass)) {
            card.set("taxassetclass", taxClass);
            card.set("zjtxsd", taxClass.getString("zjtxsd"));
            // The general policy takes the larger of the class period count and the card's
            // accounting period count. For example, class 36 and accounting 60 gives 60, and class
            // 36 and accounting 24 gives 36.
            periods = Math.max(periods, card.getInt("accamortizationperiods"));
        } else {
            BigDecimal maxvalue = taxClass.getBigDecimal("maxvalue");
            // A zero or negative limit means no limit; otherwise a tax base above the limit fails,
            // for example limit 5000 with base 5000.01.
            if (maxvalue.signum() > 0 && card.getBigDecimal("taxbase").compareTo(maxvalue) > 0) {
                return String.format(ResManager.loadKDString("税务原值超过加速折旧限额%s。", "AutoGenerateAssetCardService_7", "taxc-tdm-formplugin"),
                        maxvalue.toPlainString());
            }
            card.set("quicktaxassetclass", taxClass);
        }
        // Both policies take the method from the class, and accelerated cards keep the class
        // period count unchanged.
        card.set("taxdepreciation", taxClass.getDynamicObject("depreciationmethod"));
        card.set("taxamortizationperiods", periods);
        return null;
    }

    /**
     * 成功数为 successIds 的条数，失败数为 errorMsgList 的条数（含调用方追加的失败）；调用方给出的 total 不参与计数
     */
    private static OperationResult getOperationResult(Map<String, Object> validateMap, String operateName) {
        List<Object> successIds = (List<Object>) validateMap.get("successIds");
        List<String> errorMsgList = (List<String>) validateMap.get("errorMsgList");
        OperationResult result = new OperationResult();
        // The success count comes from successIds, and the failure count from the length of
        // errorMsgList.
        result.getSuccessPkIds().addAll(successIds);
        return AssetTaxCardService.toResult(result, errorMsgList, operateName);
    }
}
