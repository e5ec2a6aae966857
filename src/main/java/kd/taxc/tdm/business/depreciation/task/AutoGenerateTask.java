/*
 * Runs as a scheduled task that either identifies depreciation policies for asset keys that passed
 * earlier validation, or, when method is "auto", generates tax asset cards for each organization
 * and period. Both branches end the same way: an OperationResult is serialized into the task's
 * custom data under "operateResult" after progress reaches 100. The auto path takes organizations
 * in the outer loop and periods in the inner loop. For each pair it loads the usable assets,
 * groups the previous and current period's cards by asset, and builds new cards through newCard,
 * which reads the period's accounting depreciation row and the previous card of the same book.
 * Cards are saved month by month, so a later period in the list finds them as its previous-period
 * cards.
 */
package kd.taxc.tdm.business.depreciation.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tdm.business.depreciation.AutoGenerateAssetCardService;
import kd.taxc.tdm.common.util.DateUtils;

/**
 * 税务资产卡片任务：method 为 general / acceleration 时识别政策，为 auto 时按组织、期间自动生成卡片。
 * 结果以 operateResult（序列化的 OperationResult）放入任务的自定义数据
 */
public class AutoGenerateTask extends AbstractTask {
    /**
     * Entity name of the tax asset card, used both by the lookup in cards and by the construction
     * in newCard.
     */
    private static final String CARD = "tdm_asset_taxc_card";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // Any value other than "auto" takes the policy path, and inside it only "general" selects
        // the general policy, so every other value, null included, is handled as acceleration.
        String method = (String) params.get("method");
        feedbackProgress(0, ResManager.loadKDString("开始执行任务", "AutoGenerateTask_0", "taxc-tdm-formplugin"), null);
        OperationResult result;
        if ("auto".equals(method)) {
            // orgmap maps an organization id, written as decimal text, to a display name that is
            // used only in messages. daterange holds "yyyy-MM-dd" strings, and each one stands for
            // the month it falls in.
            result = generate((Map<String, String>) params.get("orgmap"), (List<String>) params.get("daterange"));
        } else {
            List<Object> successPkIds = (List<Object>) params.get("successPkIds");
            List<String> errorList = (List<String>) params.get("errorList");
            boolean general = "general".equals(method);
            Map<String, Object> validateMap = general ? AutoGenerateAssetCardService.identifyGeneralPolicy(successPkIds)
                    : AutoGenerateAssetCardService.identifyAccelerationPolicy(successPkIds);
            ((List<String>) validateMap.get("errorMsgList")).addAll(errorList);
            // Both passed and failed records count toward the total; for example, 8 keys and 2
            // errors give 10, which is handed to the result builder.
            int total = successPkIds.size() + errorList.size();
            result = general ? AutoGenerateAssetCardService.getGeneralOperationResult(total, validateMap)
                    : AutoGenerateAssetCardService.getAccelerationOperationResult(total, validateMap);
        }
        Map<String, Object> customData = new HashMap<>(2);
        customData.put("operateResult", SerializationUtils.toJsonString(result));
        feedbackProgress(100, ResManager.loadKDString("任务执行完成", "AutoGenerateTask_1", "taxc-tdm-formplugin"), null);
        // Custom data is sent after the 100 progress report, carrying the single operateResult
        // entry.
        feedbackCustomdata(customData);
    }

    /**
     * 每个组织、每个期间：为可用的资产生成卡片，账簿与税务信息沿用上期卡片；没有上期卡片也没有本期卡片时按一般折旧账簿生成；已有的卡片不重复生成
     */
    private OperationResult generate(Map<String, String> orgmap, List<String> daterange) {
        OperationResult result = new OperationResult();
        List<String> errors = new ArrayList<>();
        List<DynamicObject> cards = new ArrayList<>();
        // Counts the organizations finished so far, for the progress ratio.
        int done = 0;
        for (Map.Entry<String, String> org : orgmap.entrySet()) {
            // Keys must parse as a long; a non-numeric key throws NumberFormatException and ends
            // the task.
            long orgId = Long.parseLong(org.getKey());
            for (String date : daterange) {
                // Any day of a month maps to that month's first day. monthEnd is the first day of
                // the following month, so the month covers period up to, but not including,
                // monthEnd.
                Date period = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(date, "yyyy-MM-dd"));
                Date monthEnd = DateUtils.addMonth(period, 1);
                // Enabled assets of the organization whose start date falls before the next month
                // begins, that is, on or before the last day of this month.
                List<DynamicObject> assets = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load("tdm_asset_data", "",
                        new QFilter[]{new QFilter("taxorg", "=", orgId), new QFilter("enable", "=", "1"),
                                new QFilter("startdate", "<", monthEnd)})));
                // Drops assets cleaned before the month starts. An asset cleaned during the month
                // stays in and still gets a card.
                assets.removeIf(a -> a.getDate("cleaningdate") != null && a.getDate("cleaningdate").before(period));
                // No usable asset counts as one error for this organization and period, and the
                // card lookups and the save are skipped.
                if (assets.isEmpty()) {
                    errors.add(String.format(ResManager.loadKDString("组织“%1$s”期间%2$s：没有可用的资产数据。", "AutoGenerateTask_2", "taxc-tdm-formplugin"),
                            org.getValue(), date));
                    continue;
                }
                // The previous month's cards, read from storage. This includes cards saved by the
                // previous loop iteration when daterange lists consecutive months in order.
                Map<Long, List<DynamicObject>> lastCardMap = cards(orgId, DateUtils.addMonth(period, -1));
                Map<Long, List<DynamicObject>> existingMap = cards(orgId, period);
                List<DynamicObject> monthCards = new ArrayList<>();
                for (DynamicObject asset : assets) {
                    List<DynamicObject> lastCards = lastCardMap.getOrDefault(asset.getLong("id"), new ArrayList<>());
                    List<DynamicObject> existing = existingMap.getOrDefault(asset.getLong("id"), new ArrayList<>());
                    List<String> books = new ArrayList<>();
                    // Each previous card contributes its book, so an asset with cards in two books
                    // last month gets up to two cards now.
                    lastCards.forEach(c -> books.add(c.getString("taxaccountingbook")));
                    // An asset with neither previous nor current cards gets one card in the "ybzj"
                    // book. An asset that already has current cards but no previous ones gets
                    // nothing new.
                    if (books.isEmpty() && existing.isEmpty()) {
                        books.add("ybzj");
                    }
                    for (String book : books) {
                        // A book that already has a card this period is skipped, so running the
                        // task again for the same month adds no second card for that book.
                        if (existing.stream().anyMatch(c -> book.equals(c.getString("taxaccountingbook")))) {
                            continue;
                        }
                        // The previous card of the same book, which supplies the tax fields in
                        // newCard. It is null only for the "ybzj" default.
                        DynamicObject last = lastCards.stream().filter(c -> book.equals(c.getString("taxaccountingbook"))).findFirst().orElse(null);
                        monthCards.add(newCard(orgId, asset, period, book, last));
                    }
                }
                // 逐月保存，下一期间以本期生成的卡片为上期卡片
                SaveServiceHelper.save(monthCards.toArray(new DynamicObject[0]));
                cards.addAll(monthCards);
            }
            // Progress reaches 90 after the last organization, with integer division; for 3
            // organizations the reports are 30, 60 and 90.
            feedbackProgress(++done * 90 / orgmap.size(), String.format(ResManager.loadKDString("组织“%s”已处理", "AutoGenerateTask_3", "taxc-tdm-formplugin"), org.getValue()), null);
        }
        // Primary keys of every card generated in this run, read after the saves.
        cards.forEach(c -> result.getSuccessPkIds().add(c.getPkValue()));
        // Success means no organization and period lacked assets; the number of cards generated
        // does not affect it.
        result.setSuccess(errors.isEmpty());
        result.setMessage(String.format(ResManager.loadKDString("自动生成完成：生成%1$s张卡片，失败%2$s条。", "AutoGenerateTask_4", "taxc-tdm-formplugin"),
                cards.size(), errors.size()));
        result.getMessages().addAll(errors);
        return result;
    }

    /**
     * 组织该期间的卡片，按资产数据主键分组
     */
    private Map<Long, List<DynamicObject>> cards(long orgId, Date period) {
        DynamicObject[] found = BusinessDataServiceHelper.load(CARD, "", new QFilter[]{new QFilter("accountorg", "=", orgId),
                new QFilter("accountingperiod", "=", period)});
        Map<Long, List<DynamicObject>> byAsset = new HashMap<>(16);
        for (DynamicObject card : found) {
            // Grouped by the referenced asset's id, because one asset can have several cards in a
            // period, one per book.
            byAsset.computeIfAbsent(card.getLong("assetdata.id"), k -> new ArrayList<>()).add(card);
        }
        return byAsset;
    }

    /**
     * 会计信息取资产数据与本期折旧记录（折旧记录的值大于0时优先）；税务原值与残值按上期卡片的差异类型沿用或取会计值
     */
    private DynamicObject newCard(long orgId, DynamicObject asset, Date period, String book, DynamicObject last) {
        DynamicObject card = BusinessDataServiceHelper.newDynamicObject(CARD);
        card.set("accountorg", orgId);
        card.set("assetdata", asset);
        card.set("accountingperiod", period);
        card.set("taxaccountingbook", book);
        // New cards always start with depreciation status "0".
        card.set("depreciationstatus", "0");
        // At most one depreciation row is read, matched by organization, period and asset code; it
        // may be absent.
        DynamicObject depreciation = QueryServiceHelper.queryOne("tdm_account_depreciation",
                "assetorivalue,amortizationmethod,amortizationperiods,residualvalue",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("accountingperiod", "=", period),
                        new QFilter("assetcode", "=", asset.getString("assetcode"))});
        // A depreciation value is used only when it is above zero. For example, an assetorivalue
        // of 0 falls back to the asset's assetsvalue. positive also covers a missing row.
        BigDecimal assetsvalue = positive(depreciation, "assetorivalue").orElse(asset.getBigDecimal("assetsvalue"));
        BigDecimal accresidualvalue = positive(depreciation, "residualvalue").orElse(asset.getBigDecimal("accresidualvalue"));
        // A blank method, or no row at all, falls back to the asset's accounting method; periods
        // fall back in the same way when the row's value is not above zero.
        String method = depreciation != null && StringUtil.isNotBlank(depreciation.getString("amortizationmethod"))
                ? depreciation.getString("amortizationmethod") : asset.getString("accdepreciationmethod");
        int periods = depreciation != null && depreciation.getInt("amortizationperiods") > 0
                ? depreciation.getInt("amortizationperiods") : asset.getInt("accamortizationperiods");
        card.set("assetclass", asset.get("assetclass"));
        card.set("assetsvalue", assetsvalue);
        card.set("accresidualvalue", accresidualvalue);
        card.set("accdepreciationmethod", method);
        card.set("accamortizationperiods", periods);
        // Without a previous card, the tax base and the tax residual equal the accounting values,
        // and the tax organization comes from the default relation.
        if (last == null) {
            card.set("taxorg", defaultTaxOrg(orgId));
            card.set("taxbase", assetsvalue);
            card.set("taxresidualvalue", accresidualvalue);
            return card;
        }
        for (String field : new String[]{"taxorg", "taxationsys", "taxarea", "taxassetclass", "quicktaxassetclass", "zjtxsd",
                "taxdepreciation", "taxamortizationperiods", "booktaxdifferent", "booktaxdifferenttype"}) {
            card.set(field, last.get(field));
        }
        // inherit is true when the difference type text contains "0" anywhere; null is treated as
        // empty text, which gives false.
        boolean inherit = Optional.ofNullable(last.getString("booktaxdifferenttype")).orElse("").contains("0");
        // Keeps the previous tax base when inherit is true or the accounting value is zero. For
        // example, with a previous base of 1000 and an assetsvalue of 1200, type "1" gives 1200
        // and type "0" gives 1000. The residual on the next line follows the same rule.
        card.set("taxbase", inherit || assetsvalue.signum() == 0 ? last.getBigDecimal("taxbase") : assetsvalue);
        card.set("taxresidualvalue", inherit || accresidualvalue.signum() == 0 ? last.getBigDecimal("taxresidualvalue") : accresidualvalue);
        return card;
    }

    /**
     * Empty when the row is missing or the field is not above zero; otherwise holds the row's
     * value.
     */
    private static Optional<BigDecimal> positive(DynamicObject row, String field) {
        return row != null && row.getBigDecimal(field).signum() > 0 ? Optional.of(row.getBigDecimal(field)) : Optional.empty();
    }

    /**
     * 核算组织默认委托的税务组织：默认的关系优先，其次第一条，没有关系时为核算组织本身
     */
    private static Long defaultTaxOrg(long orgId) {
        // The relations sit in the "data" entry of the returned map.
        List<Map<String, Object>> relations = (List<Map<String, Object>>) OrgRelationDataServiceHelper.getOrgRelationAccountToTax(orgId, true).get("data");
        if (relations == null || relations.isEmpty()) {
            return orgId;
        }
        // A relation counts as default only when isDefault is exactly Boolean.TRUE; otherwise the
        // first relation's orgId is returned.
        return (Long) relations.stream().filter(r -> Boolean.TRUE.equals(r.get("isDefault"))).findFirst()
                .orElse(relations.get(0)).get("orgId");
    }

}
