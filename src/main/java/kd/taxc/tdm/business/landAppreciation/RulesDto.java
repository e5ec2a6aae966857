/*
 * Plain holder for one condition row: loadRuleConfig fills it and getSaleStateByRuleConfig reads
 * it, and it has no logic of its own.
 */
package kd.taxc.tdm.business.landAppreciation;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 税务业态判断规则的一行：满足全部已配置条件的房间判定为该税务业态。
 * 未配置（为空）的条件不限制；数值区间为"大于下限、小于等于上限"，下限或上限为0视为未配置。
 */
public class RulesDto {
    /**
     * Tax state returned when the row matches; never blank once loadRuleConfig has built the row.
     */
    private String taxState;
    /**
     * Id of the sale state base data; null or 0 places no limit.
     */
    private Long saleState;
    /**
     * Hold state; empty means any value matches.
     */
    private String holdState;
    /**
     * Lower sign date bound; if either date bound is set, rooms without a sign date fail.
     */
    private Date signDateFrom;
    /**
     * Upper sign date bound; when it is the only bound, a date equal to it matches.
     */
    private Date signDateTo;
    /**
     * Area bounds, checked as above the lower bound and at or below the upper bound.
     */
    private BigDecimal areaFrom;
    private BigDecimal areaTo;
    /**
     * Total amount bounds, under the same range rule as area.
     */
    private BigDecimal totalFrom;
    private BigDecimal totalTo;
    /**
     * Unit price bounds, under the same range rule as area.
     */
    private BigDecimal priceFrom;
    private BigDecimal priceTo;

    public String getTaxState() {
        return taxState;
    }

    public void setTaxState(String taxState) {
        this.taxState = taxState;
    }

    public Long getSaleState() {
        return saleState;
    }

    public void setSaleState(Long saleState) {
        this.saleState = saleState;
    }

    public String getHoldState() {
        return holdState;
    }

    public void setHoldState(String holdState) {
        this.holdState = holdState;
    }

    public Date getSignDateFrom() {
        return signDateFrom;
    }

    public void setSignDateFrom(Date signDateFrom) {
        this.signDateFrom = signDateFrom;
    }

    public Date getSignDateTo() {
        return signDateTo;
    }

    public void setSignDateTo(Date signDateTo) {
        this.signDateTo = signDateTo;
    }

    public BigDecimal getAreaFrom() {
        return areaFrom;
    }

    public void setAreaFrom(BigDecimal areaFrom) {
        this.areaFrom = areaFrom;
    }

    public BigDecimal getAreaTo() {
        return areaTo;
    }

    public void setAreaTo(BigDecimal areaTo) {
        this.areaTo = areaTo;
    }

    public BigDecimal getTotalFrom() {
        return totalFrom;
    }

    public void setTotalFrom(BigDecimal totalFrom) {
        this.totalFrom = totalFrom;
    }

    public BigDecimal getTotalTo() {
        return totalTo;
    }

    public void setTotalTo(BigDecimal totalTo) {
        this.totalTo = totalTo;
    }

    public BigDecimal getPriceFrom() {
        return priceFrom;
    }

    public void setPriceFrom(BigDecimal priceFrom) {
        this.priceFrom = priceFrom;
    }

    public BigDecimal getPriceTo() {
        return priceTo;
    }

    public void setPriceTo(BigDecimal priceTo) {
        this.priceTo = priceTo;
    }
}
