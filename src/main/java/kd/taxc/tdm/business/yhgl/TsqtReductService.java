/*
 * Supports the special-group reduction bill and its person-picking dialog. It covers the
 * permission-based default organization, period checks, the duplicate-bill lookup, carry-over of
 * the fixed deduction standard, per-person totals from other bills, month counts and the dialog's
 * candidate list. Queries read tdm_tsqt_reduct bills and tdm_userbaseinfo person rows, and a
 * person is matched across bills by organization and ID card number, except in the editability
 * check, which matches by staff name. Only constants are kept, so the methods need no call order.
 */
package kd.taxc.tdm.business.yhgl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.tdm.common.util.DateUtils;
import kd.taxc.tdm.common.util.StringUtil;

/**
 * 特殊群体减免：减免单与特殊情况信息弹窗共用的取数与计算
 */
public class TsqtReductService {

    private static final String REDUCT = "tdm_tsqt_reduct";
    private static final String USERBASEINFO = "tdm_userbaseinfo";
    /** 查询权限项 */
    private static final String PERM_VIEW = "47150e89000000ac";
    /** 未维护时的定额扣除标准（元/人·年） */
    private static final BigDecimal DEFAULT_DEKCBZJE = new BigDecimal("6000");
    /**
     * 减免类型对应的人员特殊人群类型：1 自主就业退役士兵；2 重点群体（建档立卡贫困人口、登记失业半年以上人员）
     */
    private static final Map<String, List<String>> TYPE_GROUP_MAP = new HashMap<String, List<String>>() {
        {
            put("1", Collections.singletonList("1"));
            put("2", Arrays.asList("2", "3"));
        }
    };

    /**
     * 默认组织：当前组织有权限则取当前组织，否则取第一个有权限的纳税主体
     */
    public Long defualtOrg(Long orgId, long userId, String appId, String entityId) {
        // The fallback is the first ID in the order the permission service returns. With no
        // permitted organization the result is null.
        List<Long> orgIds = queryOrgIdsWithPermWithoutSubOrg(userId, appId, entityId);
        if (orgIds.contains(orgId)) {
            return orgId;
        }
        return orgIds.isEmpty() ? null : orgIds.get(0);
    }

    public List<Long> queryOrgIdsWithPermWithoutSubOrg(long userId, String appId, String entityId) {
        // A null data list is turned into an empty list, so callers can call contains or isEmpty
        // without a null check.
        List<Long> orgIds = TaxcCombineDataServiceHelper.queryOrgIdByViewWithPerm(userId, appId, entityId, PERM_VIEW).getData();
        return orgIds == null ? new ArrayList<>() : orgIds;
    }

    /**
     * 所属期校验，通过返回 null
     */
    public String checkData(DynamicObject bill) {
        Date startdate = bill.getDate("startdate");
        Date enddate = bill.getDate("enddate");
        if (startdate.after(enddate)) {
            return ResManager.loadKDString("所属期起不能晚于所属期止。", "TsqtReductService_0", "taxc-tdm-formplugin");
        }
        // This runs only after the order check has passed, so a period whose start is after its
        // end reports the order message, not the cross-year one.
        if (DateUtils.getYearOfDate(startdate) != DateUtils.getYearOfDate(enddate)) {
            return ResManager.loadKDString("所属期起止不能跨年。", "TsqtReductService_1", "taxc-tdm-formplugin");
        }
        return null;
    }

    /**
     * 组织、所属期、类型相同的已有单据
     */
    public Long queryTsqtReductId(Long orgId, Date startdate, Date enddate, String tsqttype) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("startdate", "=", startdate);
        filter.and("enddate", "=", enddate);
        filter.and("tsqttype", "=", tsqttype);
        // queryOne yields at most one row, so among several matches only one ID comes back.
        DynamicObject row = QueryServiceHelper.queryOne(REDUCT, "id", filter.toArray());
        return row == null ? null : row.getLong("id");
    }

    /**
     * 定额扣除标准：沿用本年度同组织同类型最近一期单据的标准，没有则取默认标准
     */
    public BigDecimal queryDekcbzje(Long orgId, Date startdate, String tsqttype) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("tsqttype", "=", tsqttype);
        filter.and("startdate", "<", startdate);
        // The window runs from the first day of the start date's year up to, but not including,
        // the start date, so the standard never carries over from a later period or an earlier
        // year.
        filter.and("startdate", ">=", DateUtils.getFirstDateOfYear(startdate));
        DynamicObjectCollection rows = QueryServiceHelper.query(REDUCT, "startdate, dekcbzje", filter.toArray());
        // Rows whose standard is zero or negative are skipped. Among the rest, the latest start
        // date wins, and with none left the result is 6000.
        return rows.stream()
                .filter(o -> o.getBigDecimal("dekcbzje").signum() > 0)
                .max(Comparator.comparing(o -> o.getDate("startdate")))
                .map(o -> o.getBigDecimal("dekcbzje"))
                .orElse(DEFAULT_DEKCBZJE);
    }

    /**
     * 所属期须为一个完整月份：月初至同月月末
     */
    public boolean validDate(Date startdate, Date enddate) {
        // The end date is compared with the last day of the start date's month, so an end date in
        // any other month fails. Comparing formatted yyyy-MM-dd strings ignores the time of day.
        return sameDay(startdate, DateUtils.getFirstDateOfMonth(startdate))
                && sameDay(enddate, DateUtils.getLastDateOfMonth2(startdate));
    }

    /**
     * 人员在其他减免单上本年度已采集的最大月份数
     */
    public String queryMaxBndycjyfs(Long specialId, String workyear, Long id) {
        // With no person found or no rows, max stays 0 and the result is "0".
        int max = 0;
        for (DynamicObject row : queryCollected(specialId, workyear, id, "entryentity.sjgzyfs as sjgzyfs")) {
            max = Math.max(max, row.getInt("sjgzyfs"));
        }
        return String.valueOf(max);
    }

    /**
     * 人员在其他减免单上本年度已抵扣的减免额
     */
    public BigDecimal queryYcjjmed(Long specialId, String workyear, long id) {
        BigDecimal sum = BigDecimal.ZERO;
        // The id parameter is a primitive long, so it boxes to non-null and queryCollected always
        // excludes that bill.
        for (DynamicObject row : queryCollected(specialId, workyear, id, "entryentity.bqkcjjmed as bqkcjjmed")) {
            sum = sum.add(row.getBigDecimal("bqkcjjmed"));
        }
        return sum;
    }

    private List<DynamicObject> queryCollected(Long specialId, String workyear, Long id, String field) {
        // The person row only supplies org and cardno; the bills are then searched by those
        // values, not by specialId.
        DynamicObject person = QueryServiceHelper.queryOne(USERBASEINFO, "org, cardno", new QFilter("id", "=", specialId).toArray());
        if (person == null) {
            return Collections.emptyList();
        }
        // 同一人员每月一条人员信息，按证件号码认人
        QFilter filter = new QFilter("org", "=", person.getLong("org"));
        filter.and("entryentity.idnumber", "=", person.getString("cardno"));
        filter.and("entryentity.workyear", "=", workyear);
        // A null id means there is no current bill to exclude, so every matching bill counts.
        if (id != null) {
            filter.and("id", "!=", id);
        }
        return QueryServiceHelper.query(REDUCT, field, filter.toArray());
    }

    /**
     * 实际工作月份不可修改：其他减免单已为该人员采集了不少于该月份数
     */
    public boolean sjgzyfsEditCheck(String staffname, String workyear, int sjgzyfs, long id) {
        QFilter filter = new QFilter("entryentity.staffname", "=", staffname);
        filter.and("entryentity.workyear", "=", workyear);
        filter.and("id", "!=", id);
        // Returns true, meaning the month count may not be changed, as soon as any other bill has
        // an entry with the same name and year at or above sjgzyfs. Unlike queryCollected, it
        // matches by staff name only, without organization.
        return QueryServiceHelper.query(REDUCT, "entryentity.sjgzyfs as sjgzyfs", filter.toArray()).stream()
                .anyMatch(o -> o.getInt("sjgzyfs") >= sjgzyfs);
    }

    /**
     * 本年可减扣月份数：社保起算月至离职月落在本年的月份数
     */
    public int getBndkcjyfs(int year, Date ssstartmonth, Date leavedate) {
        return months(year, 12, ssstartmonth, leavedate);
    }

    /**
     * 实际工作月份数：本年截至所属期月份的可减扣月份数
     */
    public int getSjgzyfs(Date startdate, Date ssstartmonth, Date leavedate) {
        return months(DateUtils.getYearOfDate(startdate), DateUtils.getMonthOfDate(startdate), ssstartmonth, leavedate);
    }

    private int months(int year, int lastMonth, Date ssstartmonth, Date leavedate) {
        if (ssstartmonth == null) {
            return 0;
        }
        // Months are numbered from year*12, so month m of the given year maps to m. A
        // social-security start in an earlier year gives from ≤ 0, which is then raised to 1.
        int from = monthIndex(ssstartmonth) - year * 12;
        int to = leavedate == null ? lastMonth : Math.min(lastMonth, monthIndex(leavedate) - year * 12);
        // Example: the start is March and the leave date is August of the same year, with
        // lastMonth 12. Then from=3, to=min(12,8)=8, and the result is 8-3+1=6. A leave date
        // before that year, or a start after lastMonth, makes the difference negative, which is
        // clamped to 0.
        return Math.max(0, to - Math.max(from, 1) + 1);
    }

    private int monthIndex(Date date) {
        return DateUtils.getYearOfDate(date) * 12 + DateUtils.getMonthOfDate(date);
    }

    public DynamicObject[] loadSpecialGroupData(List<Long> ids) {
        return BusinessDataServiceHelper.load(USERBASEINFO,
                "id, org, name, cardno, specialgrouptype, discardnumber, socialsecuritydate, terminationdate",
                new QFilter("id", "in", ids).toArray());
    }

    /**
     * 弹窗候选人员：组织下该减免类型的特殊人群，社保起算不晚于所属期末、未离职或离职日不早于本年初，每人取所属期末前最近一次更新的信息，已选的除外
     */
    public List<Long> queryTsqtxxDialogIds(String orgId, Date startDate, String selectIds, String tsqttype) {
        Date enddate = DateUtils.getLastDateOfMonth2(startDate);
        Date yearStart = DateUtils.getFirstDateOfYear(startDate);
        QFilter filter = new QFilter("org", "=", Long.valueOf(orgId));
        filter.and("isspecialgroup", "=", true);
        // A reduction type with no mapping gives an empty "in" list instead of a null.
        filter.and("specialgrouptype", "in", TYPE_GROUP_MAP.getOrDefault(tsqttype, Collections.emptyList()));
        filter.and("updatedate", "<=", enddate);
        filter.and("socialsecuritydate", "<=", enddate);
        DynamicObjectCollection rows = QueryServiceHelper.query(USERBASEINFO, "id, cardno, updatedate, terminationdate", filter.toArray());
        Map<String, DynamicObject> latest = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            Date leavedate = row.getDate("terminationdate");
            // People who left before the first day of the period's year are dropped. Null leave
            // dates count as still employed.
            if (leavedate != null && leavedate.before(yearStart)) {
                continue;
            }
            DynamicObject old = latest.get(row.getString("cardno"));
            // The LinkedHashMap keeps one row per card number in first-seen order. A later update
            // date replaces the kept row, and an equal update date keeps the row seen first.
            if (old == null || row.getDate("updatedate").after(old.getDate("updatedate"))) {
                latest.put(row.getString("cardno"), row);
            }
        }
        // selectIds is a comma-separated ID string such as "101,102". The parts are compared as
        // strings without trimming, so a space after a comma stops that ID from matching.
        List<String> selected = StringUtil.isBlank(selectIds) ? Collections.emptyList() : Arrays.asList(selectIds.split(","));
        return latest.values().stream()
                .map(o -> o.getLong("id"))
                .filter(o -> !selected.contains(String.valueOf(o)))
                .collect(Collectors.toList());
    }

    private boolean sameDay(Date a, Date b) {
        return Objects.equals(DateUtils.format(a, "yyyy-MM-dd"), DateUtils.format(b, "yyyy-MM-dd"));
    }
}
