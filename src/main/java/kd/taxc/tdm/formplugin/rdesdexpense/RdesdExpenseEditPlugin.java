/*
 * Handles the expense ledger form: it sets default values, limits lookups and dates while the user
 * edits a record, and prepares each imported row. When a new record is created, afterCreateNewData
 * fills the tax organization from the taxpayer organizations the user may access. The lookup lists
 * for tax organization, project and expense type are filtered in beforeF7Select. The start date
 * must be the first day of a month: the date picker only offers those days, and propertyChanged
 * sets the end date to the last day of that month. Imported rows get the same end date rule in
 * beforeImportData.
 */
package kd.taxc.tdm.formplugin.rdesdexpense;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.fileservice.utils.ExceptionUtil;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.DateClickListener;
import kd.bos.form.field.events.ResetDateFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 费用台账导入插件 - 单据插件
 */
public class RdesdExpenseEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, DateClickListener {
    private static Log logger = LogFactory.getLog(RdesdExpenseEditPlugin.class);
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // Accepts the start date either as non-empty text, which is parsed, or as a Date already
        // converted by the import. If the text cannot be parsed, the row is cancelled with a
        // format message.
        Map<String, Object>  sourceData = e.getSourceData();
        Object value = sourceData.get("startdate");
        Date startDate = null;
        if(value instanceof String && StringUtils.isNotEmpty((String) value)){
            try {
                startDate = DateUtils.stringToDate2((String) value);
            } catch (Exception ex) {
                e.addCancelMessage(0, 0, ResManager.loadKDString("日期格式错误，正确格式为：yyyy-MM-dd。", "RdesdExpenseEditPlugin_0", "taxc-tdm-formplugin"));
                e.setCancel(true);
                logger.error("date parse error", ex.getMessage());
            }
        }else if(value instanceof Date){
            startDate = (Date) sourceData.get("startdate");
        }
        // 结束日期取开始日期所在月的最后一天
        if(startDate != null){
            sourceData.put("enddate", DateUtils.getLastDateOfMonth(startDate));
        }
        // Every imported row is tagged with data source "B", including a row that was cancelled
        // above.
        sourceData.put("datasource", "B");
    }

    @Override
    public void registerListener(EventObject e) {
        // The three lookup fields share one beforeF7Select handler, which tells them apart by
        // property name. The start date listener is what makes the platform call resetDateFilter.
        BasedataEdit taxorgEdit = getView().getControl("taxorg");
        taxorgEdit.addBeforeF7SelectListener(this);
        BasedataEdit baseprojectEdit = this.getControl("baseproject");
        baseprojectEdit.addBeforeF7SelectListener(this);
        BasedataEdit type = this.getControl("type");
        type.addBeforeF7SelectListener(this);
        DateTimeEdit startdate = this.getControl("startdate");
        startdate.addDateClickListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Looks up the taxpayer organizations the current user has permission for. When there are
        // none, the field is left empty.
        TaxResult<List<Long>> curUserOrgIds = TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(Long.valueOf(RequestContext.get().getCurrUserId()));
        if (ObjectUtils.isEmpty(curUserOrgIds) || curUserOrgIds.getData().isEmpty()) {
            return;
        }
        List<Long> data = curUserOrgIds.getData();
        long orgId = RequestContext.get().getOrgId();
        long defaultOrgId;
        // The organization the user is working in wins if it is permitted; otherwise the first
        // permitted organization is used.
        if (data.contains(orgId)) {
            defaultOrgId = orgId;
        } else {
            defaultOrgId = curUserOrgIds.getData().get(0);
        }
        this.getModel().setValue("taxorg", defaultOrgId);
        // Resets the changed flag so that the defaulted organization alone does not mark the new
        // record as modified.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt){
        String name = evt.getProperty().getName();
        if(StringUtil.equalsIgnoreCase(name,"taxorg")) {
            //如需自定义F7列表的过滤条件，实现该方法
            TaxResult<List<Long>> curUserOrgIds = TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(Long.valueOf(RequestContext.get().getCurrUserId()));
            QFilter qFilter;
            // With no permitted organizations, the filter asks for id -1, so the list shows
            // nothing rather than every organization.
            if (ObjectUtils.isEmpty(curUserOrgIds) || curUserOrgIds.getData().isEmpty()) {
                 qFilter = new QFilter("id","=",-1L);
            } else {
                 qFilter =new QFilter("id","in",curUserOrgIds.getData());
            }
            evt.addCustomQFilter(qFilter);
        }else if ("type".equalsIgnoreCase(name)){
            // Only enabled expense types are offered.
            QFilter qFilter = new QFilter("enable","=","1");
            evt.addCustomQFilter(qFilter);
        }else if ("baseproject".equalsIgnoreCase(name)){
            // Projects depend on the organization, so the lookup is cancelled with a prompt until
            // a tax organization is chosen.
            Object taxOrg = this.getModel().getValue("taxorg");
            if (taxOrg == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织。", "RdesdExpenseEditPlugin_1", "taxc-tdm-formplugin"));
                evt.setCancel(true);
                return;
            }
            DynamicObject taxOrgDyo = (DynamicObject)taxOrg;
            // Starts from the organization's base-data visibility filter for projects, then keeps
            // only status C and enabled rows.
            QFilter projectFilter = BaseDataServiceHelper.getBaseDataFilter("bd_project", taxOrgDyo.getLong("id"));
            projectFilter.and("status", "=", "C").and("enable", "=", "1");
            evt.addCustomQFilter(projectFilter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Writing the end date below raises this event again for enddate, and the early return
        // stops that second pass.
        if("enddate".equalsIgnoreCase(name)){
            return;
        }
        if(!"startdate".equalsIgnoreCase(name)){
            return;
        }

        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        // Clearing the start date also clears the end date.
        if(newValue == null){
            this.getModel().setValue("enddate",null);
            return;
        }
        Date newStartDate = (Date)newValue;
        Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(newStartDate);
        // A date that is not the first of its month shows an error, but the chosen date stays and
        // the end date is not updated.
        if(firstDateOfMonth.compareTo(newStartDate) != 0){
            this.getView().showErrorNotification(ResManager.loadKDString("开始时间只能选择每个月1号。", "RdesdExpenseEditPlugin_2", "taxc-tdm-formplugin"));
            return;
        }
        // For a start date on the first day of a 30-day month, the end date becomes the 30th of
        // that month.
        Date newEndDay = DateUtils.getLastDateOfMonth(newStartDate);
        this.getModel().setValue("enddate",newEndDay);
    }

    @Override
    public void resetDateFilter(ResetDateFilterEvent event) {
        try {
            // Rebuilds the allowed days each time the picker shows a year: the first day of each
            // of the twelve months, so no other day can be clicked.
            int year = event.getFocusedYear();
            List<Date> list = new ArrayList<>(8);
            DateFormat df = new SimpleDateFormat("yyyy-M-d");
            for(int i = 1; i <= 12; ++i) {
                // If parsing throws, the error is logged and no date limit is applied.
                Date ym = df.parse(year + "-" + i + "-1");
                list.add(ym);
            }
            event.setIncludeDates(list);
        } catch (ParseException ex) {
            logger.error(ExceptionUtil.toString(ex));
        }
    }
}
