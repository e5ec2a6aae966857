/*
 * Computes and confirms straight-line tax depreciation on tax asset cards. calcdepreciation and
 * confirmdepreciation each load the selected cards, check or calculate each card, save only the
 * cards that passed in one batch, and build an OperationResult through toResult, which other
 * services reuse along with label. A card must be calculated (status 1) before it can be confirmed
 * (status 2). A card is only calculated once the card for the previous month with the same org,
 * asset and book is confirmed, so periods have to be done in month order.
 */
package kd.taxc.tdm.business.assettaxcard;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 税务资产卡片：计算折旧、确认折旧
 * 折旧状态：0 未折旧，1 已计算，2 已确认
 */
public class AssetTaxCardService {
    public static final String ENTITY = "tdm_asset_taxc_card";
    private static final String STATUS_CALC = "1";
    private static final String STATUS_CONFIRM = "2";

    /**
     * 按年限平均法计算卡片所属期间的税务折旧：(税务原值 - 税务残值) / 税务摊销期间数，
     * 最后一期补足尾差；上期卡片存在时接着上期累计，否则从资产开始使用的次月起算
     */
    public OperationResult calcdepreciation(List<Object> pkIds) {
        OperationResult result = new OperationResult();
        List<String> errors = new ArrayList<>();
        List<DynamicObject> done = new ArrayList<>();
        // A card that fails is not saved, and its message starts with the asset label.
        for (DynamicObject card : load(pkIds)) {
            String error = calc(card);
            if (error == null) {
                done.add(card);
                result.getSuccessPkIds().add(card.getPkValue());
            } else {
                errors.add(label(card) + error);
            }
        }
        // One save covers all successful cards after the loop; with no successes, an empty array
        // is passed.
        SaveServiceHelper.save(done.toArray(new DynamicObject[0]));
        return toResult(result, errors, ResManager.loadKDString("计算折旧", "AssetTaxCardService_0", "taxc-tdm-formplugin"));
    }

    /**
     * 已计算的卡片确认折旧
     */
    public OperationResult confirmdepreciation(List<Object> pkIds) {
        OperationResult result = new OperationResult();
        List<String> errors = new ArrayList<>();
        List<DynamicObject> done = new ArrayList<>();
        for (DynamicObject card : load(pkIds)) {
            // Only a calculated card moves on. A confirmed card gets one message, and a card in
            // any other status, including blank, gets another.
            String status = card.getString("depreciationstatus");
            if (STATUS_CONFIRM.equals(status)) {
                errors.add(label(card) + ResManager.loadKDString("已确认折旧。", "AssetTaxCardService_1", "taxc-tdm-formplugin"));
            } else if (!STATUS_CALC.equals(status)) {
                errors.add(label(card) + ResManager.loadKDString("请先计算折旧。", "AssetTaxCardService_2", "taxc-tdm-formplugin"));
            } else {
                card.set("depreciationstatus", STATUS_CONFIRM);
                done.add(card);
                result.getSuccessPkIds().add(card.getPkValue());
            }
        }
        SaveServiceHelper.save(done.toArray(new DynamicObject[0]));
        return toResult(result, errors, ResManager.loadKDString("确认折旧", "AssetTaxCardService_3", "taxc-tdm-formplugin"));
    }

    private String calc(DynamicObject card) {
        // Confirmed figures are frozen; a card that is calculated but not yet confirmed can be
        // recalculated, which overwrites its earlier amounts.
        if (STATUS_CONFIRM.equals(card.getString("depreciationstatus"))) {
            return ResManager.loadKDString("已确认折旧，不能重新计算。", "AssetTaxCardService_4", "taxc-tdm-formplugin");
        }
        // The calculation needs booktaxdifferent; blank or null counts as missing.
        if (StringUtil.isBlank(card.getString("booktaxdifferent"))) {
            return ResManager.loadKDString("请先按政策确认。", "AssetTaxCardService_5", "taxc-tdm-formplugin");
        }
        int periods = card.getInt("taxamortizationperiods");
        // Guards the division below against zero and negative period counts.
        if (periods <= 0) {
            return ResManager.loadKDString("税务摊销期间数应大于0。", "AssetTaxCardService_6", "taxc-tdm-formplugin");
        }
        Date period = card.getDate("accountingperiod");
        DynamicObject last = lastCard(card);
        // Prevents amounts from building on previous-month figures that could still change. When
        // there is no previous card at all, the start date is used instead.
        if (last != null && !STATUS_CONFIRM.equals(last.getString("depreciationstatus"))) {
            return ResManager.loadKDString("上一期间的折旧未确认。", "AssetTaxCardService_7", "taxc-tdm-formplugin");
        }
        BigDecimal depreciable = card.getBigDecimal("taxbase").subtract(card.getBigDecimal("taxresidualvalue"));
        // The monthly amount is rounded half-up to 2 places. For example, a base of 1000 with
        // residual 0 over 3 periods gives 333.33.
        BigDecimal monthly = depreciable.divide(BigDecimal.valueOf(periods), 2, RoundingMode.HALF_UP);
        int lastDone;
        BigDecimal lastAccumulated;
        BigDecimal lastThisYear;
        if (last != null) {
            // With a previous card, its counters carry forward. This-year depreciation restarts at
            // zero when the previous card falls in an earlier calendar year.
            lastDone = last.getInt("taxdepreciatedperiods");
            lastAccumulated = last.getBigDecimal("taxaccumulateddepamount");
            lastThisYear = DateUtils.getYearOfDate(last.getDate("accountingperiod")) == DateUtils.getYearOfDate(period)
                    ? last.getBigDecimal("taxthisyeardepamount") : BigDecimal.ZERO;
        } else {
            // 没有上期卡片：开始使用的次月起按月折旧，算出本期之前已折旧的期间
            Date startdate = card.getDate("assetdata.startdate");
            // Months already depreciated before this period: the month difference minus one,
            // because depreciation starts the month after the asset is put into use, clamped to
            // 0..periods. For example, if getMonthDiff returns 3, then 2 months are done.
            lastDone = startdate == null ? 0 : Math.max(0, Math.min(periods, DateUtils.getMonthDiff(period, startdate) - 1));
            lastAccumulated = accumulated(monthly, depreciable, lastDone, periods);
            // Of those months, at most month-of-period minus one fall in this year. For example,
            // period June with 8 months done gives 5 this year, and the this-year amount is
            // accumulated(8) minus accumulated(3).
            int doneThisYear = Math.min(lastDone, DateUtils.getMonthOfDate(period) - 1);
            lastThisYear = lastAccumulated.subtract(accumulated(monthly, depreciable, lastDone - doneThisYear, periods));
        }
        // One more period is depreciated now, but never beyond periods, so a fully depreciated
        // card gets a current amount of 0.
        int doneNow = depreciatesNow(card, last) ? Math.min(periods, lastDone + 1) : lastDone;
        BigDecimal accumulated = accumulated(monthly, depreciable, doneNow, periods);
        // The current amount is a difference of accumulated totals, so the rounding remainder
        // lands in the final period. With 3 periods, done 2 is 666.66 and done 3 is 1000.00, so
        // the last current amount is 333.34.
        BigDecimal current = accumulated.subtract(lastAccumulated);
        card.set("taxcurrentdepamount", current);
        card.set("taxthisyeardepamount", lastThisYear.add(current));
        card.set("taxaccumulateddepamount", accumulated);
        card.set("taxdepreciatedperiods", doneNow);
        card.set("taxsurplusdepperiods", periods - doneNow);
        card.set("depreciationstatus", STATUS_CALC);
        return null;
    }

    /**
     * 本期是否计提：上期卡片存在时总是计提；否则资产须在本期之前开始使用
     */
    private boolean depreciatesNow(DynamicObject card, DynamicObject last) {
        if (last != null) {
            return true;
        }
        Date startdate = card.getDate("assetdata.startdate");
        // A missing start date counts as depreciating; otherwise the period must be at least one
        // month after the start, so nothing is charged in the month the asset starts.
        return startdate == null || DateUtils.getMonthDiff(card.getDate("accountingperiod"), startdate) >= 1;
    }

    private static BigDecimal accumulated(BigDecimal monthly, BigDecimal depreciable, int done, int periods) {
        // Once every period is done, the total is exactly the depreciable amount rather than
        // monthly times periods, which absorbs the rounding difference.
        return done >= periods ? depreciable : monthly.multiply(BigDecimal.valueOf(done));
    }

    /**
     * 同一核算组织、资产、账簿的上一期间卡片
     */
    private DynamicObject lastCard(DynamicObject card) {
        // The previous card must carry exactly the date one month before this card's period; when
        // several match, the first is used.
        Date lastPeriod = DateUtils.addMonth(card.getDate("accountingperiod"), -1);
        DynamicObject[] lasts = BusinessDataServiceHelper.load(ENTITY, "id,accountingperiod,depreciationstatus,taxdepreciatedperiods,"
                        + "taxaccumulateddepamount,taxthisyeardepamount",
                new QFilter[]{new QFilter("accountorg", "=", card.getLong("accountorg.id")),
                        new QFilter("assetdata", "=", card.getLong("assetdata.id")),
                        new QFilter("taxaccountingbook", "=", card.getString("taxaccountingbook")),
                        new QFilter("accountingperiod", "=", lastPeriod)});
        return lasts.length == 0 ? null : lasts[0];
    }

    private DynamicObject[] load(List<Object> pkIds) {
        return BusinessDataServiceHelper.load(ENTITY, "", new QFilter[]{new QFilter("id", "in", pkIds)});
    }

    /**
     * 卡片提示的前缀：资产“资产编码”：
     */
    public static String label(DynamicObject card) {
        // Falls back to the card's primary key when no asset is linked.
        DynamicObject asset = card.getDynamicObject("assetdata");
        return String.format(ResManager.loadKDString("资产“%s”：", "AssetTaxCardService_8", "taxc-tdm-formplugin"),
                asset == null ? card.getPkValue() : asset.getString("assetcode"));
    }

    /**
     * 成功、失败条数的结果；失败明细逐条放入结果
     */
    public static OperationResult toResult(OperationResult result, List<String> errors, String operateName) {
        // Success only when no card failed; a mixed batch is reported as not successful even
        // though its successes were saved.
        result.setSuccess(errors.isEmpty());
        result.setMessage(String.format(ResManager.loadKDString("%s完成：成功%s条，失败%s条。", "AssetTaxCardService_9", "taxc-tdm-formplugin"),
                operateName, result.getSuccessPkIds().size(), errors.size()));
        // Each failure message becomes a separate entry for the result display.
        result.getMessages().addAll(errors);
        return result;
    }
}
