/*
 * Edit form for water resource tax data. It fills the org from the opening page and filters the
 * tax source and sub-item pickers. Before every operation it checks the tax period against the
 * "declaremonth" parameter. When the tax source or a period date changes, it snaps the period to a
 * month or season and fills last period's quantities from the earlier declaration in tcvat_nsrxx
 * and tcwat_declare_a_tax. For sysbb "A" it sets the header field sqljqsl. For "B" it rebuilds
 * entryentity with one row per sub-item of the tax source.
 */
package kd.taxc.tdm.formplugin.waterresource;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tdm.common.license.ExtendAbstractBillPlugin;
import kd.taxc.tdm.common.util.EmptyCheckUtils;

public class WaterResourceEdit extends ExtendAbstractBillPlugin implements BeforeF7SelectListener {


    private static final String JNQX_AYSB = "aysb";
    private static final String JNQX_AJSB = "ajsb";

    /**
     * Maps the tax source's jnqx code to the limit string passed to DateUtils.getPeriodByTaxLimit;
     * any other code maps to null, which skips snapping.
     */
    private final Map<String, String> JNQXMAP = new HashMap<String, String>() {
        {
            put(JNQX_AYSB, "month");
            put(JNQX_AJSB, "season");
        }
    };

    @Override
    public void registerListener(EventObject e) {
        // Both pickers call back into beforeF7Select, which tells them apart by property name.
        BasedataEdit taxsource = this.getControl("taxsource");
        BasedataEdit zszm = this.getControl("zszm");
        taxsource.addBeforeF7SelectListener(this);
        zszm.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 从父页面带入税务组织，并锁定
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // The org is set and locked only when the caller passes orgid; otherwise the user picks
        // it.
        if (params.get("orgid") != null) {
            this.getModel().setValue("org", params.get("orgid"));
            this.getView().setEnable(Boolean.FALSE, new String[]{"org"});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // This runs for every operation on the form, not just save, and a failed check cancels the
        // operation.
        if (this.isInValidInput()) {
            this.getView().showTipNotification(ResManager.loadKDString("选择的税款所属期起止不满足当前申报日期范围内，请修改。"
                    , "WaterResourceEdit_0", "taxc-tdm-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * Returns true when the period does not fit the declare month. A missing or unparsable
     * "declaremonth", a missing tax source or a missing period date skips the check.
     */
    private boolean isInValidInput() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Date declaremonth = DateUtils.stringToDate((String) params.get("declaremonth"));
        if (declaremonth == null) {
            return false;
        }
        int month = DateUtils.getMonthOfDate(declaremonth);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject taxsource = dataEntity.getDynamicObject("taxsource");
        String jnqx = taxsource == null ? null : taxsource.getString("jnqx");
        // A quarterly source is rejected on the month alone before the dates are read, so even an
        // empty period fails when month % 3 is not 1 (months 1, 4, 7 and 10 pass).
        if (month % 3 != 1 && JNQX_AJSB.equals(jnqx)) {
            return true;
        }
        Date skssqq = dataEntity.getDate("skssqq");
        Date skssqz = dataEntity.getDate("skssqz");
        if (skssqq == null || skssqz == null) {
            return false;
        }
        // The window is the month before the declare month. For a declare month in April,
        // lastmonth is in March, end is the last day of March and aysbStart is March 1, while
        // ajsbStart comes from DateUtils' season start for March.
        Date lastmonth = DateUtils.addMonth(declaremonth, -1);
        Date ajsbStart = DateUtils.getFirstDateOfSeason(lastmonth);
        Date aysbStart = DateUtils.getFirstDateOfMonth(lastmonth);
        Date end = DateUtils.getLastDateOfMonth(lastmonth);
        if (JNQX_AJSB.equals(jnqx)) {
            // A period is rejected only when it lies wholly outside the window, meaning it starts
            // after end or ends before the window start. For example, Feb 1–Feb 28 with an April
            // declare month fails the monthly test because Feb 28 is before March 1.
            if (skssqq.compareTo(end) > 0 || skssqz.compareTo(ajsbStart) < 0) {
                return true;
            }
        }
        if (JNQX_AYSB.equals(jnqx)) {
            if (skssqq.compareTo(end) > 0 || skssqz.compareTo(aysbStart) < 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        // The sub-item picker shows only the zszm ids listed on the chosen tax source's
        // entryentity1 rows; with no tax source chosen the list is left unfiltered.
        if ("zszm".equals(key)) {
            DynamicObject taxsource = (DynamicObject) this.getModel().getValue("taxsource");
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.setCustomParam("menu", "watersource");
            listShowParameter.setCaption(ResManager.loadKDString("征收子目", "WaterResourceEdit_1", "taxc-tdm-formplugin", new Object[0]));
            if (taxsource != null) {
                DynamicObjectCollection zszm = taxsource.getDynamicObjectCollection("entryentity1");
                List<Long> zszmIds = zszm.stream().map(m -> m.getDynamicObject("zszm").getLong("id")).collect(Collectors.toList());
                QFilter qFilter = new QFilter("id", "in", zszmIds);
                listShowParameter.getListFilterParameter().setFilter(qFilter);
            }
        } else {
            // The only other registered control is taxsource, which needs an org first; without
            // one the picker is cancelled.
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择税务组织。", "WaterResourceEdit_2", "taxc-tdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            QFilter qFilter = new QFilter("org", "=", org.get("id"));
            listShowParameter.getListFilterParameter().setFilter(qFilter);
            String taxauthority = (String) this.getView().getFormShowParameter().getCustomParams().get("taxauthority");
            // The page's taxauthority is parsed as a long, so it must be a numeric string, and the
            // filter becomes org AND taxauthority.
            if (taxauthority != null) {
                QFilter q1 = new QFilter("taxauthority", "=", Long.parseLong(taxauthority));
                listShowParameter.getListFilterParameter().setFilter(qFilter.and(q1));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change set entry's entity is used for reading the current tax source and
        // dates.
        DynamicObject dataEntity = e.getChangeSet()[0].getDataEntity();
        if ("org".equals(name)) {
            // A new org empties the tax source, since the taxsource picker filters on org.
            this.getModel().setValue("taxsource", null);
        } else if ("taxsource".equals(name) || "skssqq".equals(name) || "skssqz".equals(name)) {
            // Editing either date replaces both ends with the startDate and endDate computed from
            // the edited date and the source's jnqx. A date cleared to null, or a jnqx not in
            // JNQXMAP, leaves the dates as entered.
            if ("skssqq".equals(name) || "skssqz".equals(name)) {
                DynamicObject taxsource = dataEntity.getDynamicObject("taxsource");
                if (taxsource != null) {
                    String jnqx = taxsource.getString("jnqx");
                    String taxlimit = JNQXMAP.get(jnqx);
                    Date date = (Date) this.getModel().getValue(name);
                    if (date != null && StringUtil.isNotBlank(taxlimit)) {
                        Map<String, Date> period = DateUtils.getPeriodByTaxLimit(date, taxlimit);
                        this.getModel().setValue("skssqq", period.get("startDate"));
                        this.getModel().setValue("skssqz", period.get("endDate"));
                    }
                }
            }
            // The refresh reads dataEntity after any snapping above, and runs for changes to the
            // tax source and to both dates.
            refreshSqljqsl(dataEntity, name);
        }
    }

    /**
     * 根据上期申报数据带出上期累计量
     */
    private void refreshSqljqsl(DynamicObject dataEntity, String name) {
        long orgId = dataEntity.getLong("org_id");
        String number = null;
        Long taxauthority = null;
        String jnqx = null;
        String sysbb = null;
        DynamicObjectCollection subItemRows = null;
        DynamicObject taxsource = dataEntity.getDynamicObject("taxsource");
        if (EmptyCheckUtils.isNotEmpty(taxsource)) {
            number = taxsource.getString("number");
            taxauthority = taxsource.getLong("taxauthority_id");
            jnqx = taxsource.getString("jnqx");
            sysbb = taxsource.getString("sysbb");
            subItemRows = taxsource.getDynamicObjectCollection("entryentity1");
        }
        Date skssqq = dataEntity.getDate("skssqq");
        Date skssqz = dataEntity.getDate("skssqz");

        // Version A writes sqljqsl only when a prior value is found, so with no earlier
        // declaration the field keeps its current content.
        if (sysbb != null && sysbb.equals("A")) {
            BigDecimal sqljqsl = getSqljqsl(orgId, number, taxauthority, jnqx, skssqq, skssqz, "szys_a", null);
            if (sqljqsl != null) {
                this.getModel().setValue("sqljqsl", sqljqsl);
            }
        } else if (sysbb != null && sysbb.equals("B") && subItemRows.size() > 0) {
            // beginInit/endInit wrap the bulk rewrite. The grid is emptied and recreated with
            // exactly one row per sub-item, so rowIndex lines up with subItemRows.
            this.getModel().beginInit();
            this.getModel().deleteEntryData("entryentity");
            this.getModel().batchCreateNewEntryRow("entryentity", subItemRows.size());
            int rowIndex = 0;

            for (DynamicObject dynamicObject : subItemRows) {
                DynamicObject zszm = (DynamicObject) dynamicObject.get("zszm");
                this.getModel().setValue("zszm", zszm, rowIndex);
                // The sub-item's projectname is the value matched against the zszm column of the
                // earlier declaration.
                BigDecimal sqljqslb = getSqljqsl(orgId, number, taxauthority, jnqx, skssqq, skssqz, "szys_b", zszm.getString("projectname"));
                if (sqljqslb != null) {
                    this.getModel().setValue("sqljqslb", sqljqslb, rowIndex);
                }
                rowIndex++;
            }

            this.getModel().endInit();
            // The grid is refreshed explicitly because the values were written between beginInit
            // and endInit.
            this.getView().updateView("entryentity");
        }
    }

    private BigDecimal getSqljqsl(Long orgId, String number, Long taxauthority, String jnqx, Date skssqq, Date skssqz, String type, String zszm) {
        // A zero orgId, or an empty number or date, returns null without querying.
        if (orgId != 0
                && EmptyCheckUtils.isNotEmpty(number)
                && EmptyCheckUtils.isNotEmpty(skssqq)
                && EmptyCheckUtils.isNotEmpty(skssqz)) {
            // count moves the current period back one step: -1 month for monthly, -3 for
            // quarterly, and 0 for any other code, which looks up the same period. For Apr 1–Jun
            // 30 quarterly, startdate is Jan 1 and enddate is the month end that
            // getLastDateOfMonth2 gives for March.
            int count = 0;
            if (JNQX_AYSB.equals(jnqx)) {
                count = -1;
            } else if (JNQX_AJSB.equals(jnqx)) {
                count = -3;
            }
            Date startdate = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(skssqq, count));
            Date enddate = DateUtils.getLastDateOfMonth2(DateUtils.addMonth(skssqz, count));
            QFilter q1 = new QFilter("org", "=", orgId);
            QFilter q2 = new QFilter("skssqq", "=", startdate);
            QFilter q3 = new QFilter("skssqz", "=", enddate);
            QFilter q4 = new QFilter("type", "=", type);
            QFilter q5 = new QFilter("taxauthority", "=", taxauthority);
            QFilter q6 = new QFilter("businessno", "=", number);
            // The earlier declaration header must match the org, the exact shifted period, type,
            // tax authority, and businessno equal to the tax source number.
            DynamicObject nsrxx = QueryServiceHelper.queryOne("tcvat_nsrxx", "id", new QFilter[]{q1, q2, q3, q4, q5, q6});
            if (EmptyCheckUtils.isNotEmpty(nsrxx)) {
                QFilter q8 = new QFilter("sbbid", "=", nsrxx.getString("id"));
                QFilter q9 = new QFilter("ewblxh", "=", "resourcetax");
                // For "szys_b" the sub-item filter replaces the ewblxh filter, so the B lookup
                // does not constrain ewblxh.
                if (type.equals("szys_b")) {
                    q9 = new QFilter("zszm", "=", zszm);
                }
                DynamicObject taxRow = QueryServiceHelper.queryOne("tcwat_declare_a_tax", "bqljqsl,ljqsfdl,bqqsl", new QFilter[]{q8, q9});
                if (EmptyCheckUtils.isNotEmpty(taxRow)) {
                    if (type.equals("szys_a")) {
                        return taxRow.getBigDecimal("bqljqsl");
                    } else {
                        // B returns ljqsfdl plus bqqsl from that row; for example, 100 and 20 give
                        // 120.
                        return taxRow.getBigDecimal("ljqsfdl").add(taxRow.getBigDecimal("bqqsl"));
                    }

                }
            }
        }
        return null;
    }

}
