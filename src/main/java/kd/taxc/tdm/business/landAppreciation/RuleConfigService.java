/*
 * Picks the applicable rule for an organization and project, turns its entry rows into RulesDto
 * conditions, and matches a room's attributes against those conditions to list tax states. The
 * rule from queryOneFitRuleByProject feeds loadRuleConfig, and its list feeds
 * getSaleStateByRuleConfig.
 */
package kd.taxc.tdm.business.landAppreciation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tdm.common.util.DateUtils;
import kd.taxc.tdm.common.util.StringUtil;

/**
 * 税务业态判断规则
 */
public class RuleConfigService {
    public static final String RULE_CONFIG = "tdm_tdzzs_rule_config";

    /**
     * 税务组织下已审核、已启用的规则：优先取适用项目包含该项目的规则，其次取未指定适用项目的规则；没有时为空。
     */
    public DynamicObject queryOneFitRuleByProject(long orgId, long projectId) {
        // Only rules with status "C" and enable "1" are considered.
        QFilter filter = new QFilter("org", "=", orgId).and("status", "=", "C").and("enable", "=", "1");
        DynamicObject[] rules = BusinessDataServiceHelper.load(RULE_CONFIG, "id,number,org,taxproject,entryentity", new QFilter[]{filter});
        DynamicObject common = null;
        // Rules are read in load order. The first rule naming the project is returned at once, and
        // the first rule with no projects is kept as the fallback, so a project rule found later
        // still wins over an earlier general one.
        for (DynamicObject rule : rules) {
            List<DynamicObject> projects = rule.getDynamicObjectCollection("taxproject");
            if (projects == null || projects.isEmpty()) {
                if (common == null) {
                    common = rule;
                }
                continue;
            }
            for (DynamicObject project : projects) {
                // Compares the project's base data id stored in the multi-select row.
                if (projectId == project.getLong("fbasedataid_id")) {
                    return rule;
                }
            }
        }
        return common;
    }

    /**
     * 规则分录转为判断条件，未配置税务业态的行不参与判断。
     */
    public List<RulesDto> loadRuleConfig(DynamicObject rule) {
        List<RulesDto> rules = new ArrayList<>();
        // Rows without a tax state are skipped, so every returned condition has a tax state.
        for (DynamicObject row : rule.getDynamicObjectCollection("entryentity")) {
            String taxState = row.getString("taxstate");
            if (StringUtil.isBlank(taxState)) {
                continue;
            }
            RulesDto dto = new RulesDto();
            dto.setTaxState(taxState);
            DynamicObject saleState = row.getDynamicObject("salestate");
            // A missing sale state reference is stored as null, which getSaleStateByRuleConfig
            // treats as no condition.
            dto.setSaleState(saleState == null ? null : saleState.getLong("id"));
            dto.setHoldState(row.getString("holdstate"));
            dto.setSignDateFrom(row.getDate("signdatefrom"));
            dto.setSignDateTo(row.getDate("signdateto"));
            dto.setAreaFrom(row.getBigDecimal("areafrom"));
            dto.setAreaTo(row.getBigDecimal("areato"));
            dto.setTotalFrom(row.getBigDecimal("totalfrom"));
            dto.setTotalTo(row.getBigDecimal("totalto"));
            dto.setPriceFrom(row.getBigDecimal("pricefrom"));
            dto.setPriceTo(row.getBigDecimal("priceto"));
            rules.add(dto);
        }
        return rules;
    }

    /**
     * 房间满足其全部条件的规则行的税务业态（去重，按规则行顺序）。
     * plotRatio 为容积率，规则中不配置该条件，传入值不参与判断。
     */
    public List<String> getSaleStateByRuleConfig(Long saleStateId, String holdState, Date signDate, List<RulesDto> rules,
                                                 BigDecimal area, BigDecimal total, BigDecimal price, BigDecimal plotRatio) {
        List<String> taxStates = new ArrayList<>();
        if (rules == null) {
            return taxStates;
        }
        for (RulesDto rule : rules) {
            // A sale state of null or 0 places no limit; otherwise it must equal the room's id.
            if (rule.getSaleState() != null && rule.getSaleState() != 0L && !rule.getSaleState().equals(saleStateId)) {
                continue;
            }
            if (StringUtil.isNotEmpty(rule.getHoldState()) && !rule.getHoldState().equals(holdState)) {
                continue;
            }
            if (rule.getSignDateFrom() != null || rule.getSignDateTo() != null) {
                // When a rule has any sign date bound, a room without a sign date never matches
                // it.
                if (signDate == null) {
                    continue;
                }
                // With a lower bound, the room's date is checked by DateUtils.isEffectiveDate
                // against the day before signDateFrom and against signDateTo, which may be null.
                Date from = rule.getSignDateFrom() == null ? null : DateUtils.addDay(rule.getSignDateFrom(), -1);
                if (from != null && !DateUtils.isEffectiveDate(signDate, from, rule.getSignDateTo())) {
                    continue;
                }
                // With only an upper bound, a date after it fails and a date equal to it passes.
                if (from == null && signDate.after(rule.getSignDateTo())) {
                    continue;
                }
            }
            if (!inRange(area, rule.getAreaFrom(), rule.getAreaTo()) || !inRange(total, rule.getTotalFrom(), rule.getTotalTo())
                    || !inRange(price, rule.getPriceFrom(), rule.getPriceTo())) {
                continue;
            }
            // Duplicate tax states are dropped, and the first occurrence keeps its place.
            if (!taxStates.contains(rule.getTaxState())) {
                taxStates.add(rule.getTaxState());
            }
        }
        return taxStates;
    }

    /**
     * The lower bound is exclusive and the upper bound inclusive, and a zero bound means unset.
     * For example, with from 100 and to 0, a value of 100 fails and 100.01 passes. A null value
     * fails only when some bound is set.
     */
    private static boolean inRange(BigDecimal value, BigDecimal from, BigDecimal to) {
        boolean hasFrom = from != null && from.signum() != 0;
        boolean hasTo = to != null && to.signum() != 0;
        if (!hasFrom && !hasTo) {
            return true;
        }
        if (value == null) {
            return false;
        }
        return (!hasFrom || value.compareTo(from) > 0) && (!hasTo || value.compareTo(to) <= 0);
    }
}
