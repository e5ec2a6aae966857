/*
 * Drives a modal form that asks the tax service to collect export customs declarations for one
 * organization. Opening goes through openCurFormFromListView, which picks a default organization
 * from the list's organization filter and the user's permitted organizations and passes both in
 * the form's custom parameters. afterCreateNewData reads those parameters back, falling back to
 * its own permission query when they are absent, and presets the previous calendar month as the
 * date range. The org lookup is limited to the same permitted ids. On the collection operation the
 * inputs are validated, then BgdHelper.downloadBgd starts the collection.
 */
package kd.taxc.tdm.formplugin.declaration;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tsate.BgdHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * @Description 报关单采集弹窗
 */
public class ExportDeclarationCollectPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Custom-parameter key for the preselected organization id; openCurFormFromListView writes it
     * and afterCreateNewData reads it.
     */
    private static final String CUSTOM_PARAM_MAP_DEFAULT_ORG_KEY = "defaultOrgId";
    /**
     * Custom-parameter key for the permitted organization id list, read back by getHasPermOrgIds
     * so the form need not query permissions again.
     */
    private static final String CUSTOM_PARAM_MAP_PERM_ORG_ID_KEY = "permOrgIds";

    @Override
    public void registerListener(EventObject e) {
        // Registering here makes beforeF7Select run for the org field's lookup.
        OrgEdit orgEdit = this.getControl("org");
        orgEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long orgId;
        // The stored value is parsed through toString, so it works whether it arrives as a Long or
        // as a string.
        if (customParams.containsKey(CUSTOM_PARAM_MAP_DEFAULT_ORG_KEY)) {
            orgId = Long.parseLong(customParams.get(CUSTOM_PARAM_MAP_DEFAULT_ORG_KEY).toString());
        } else {
            // An empty filter list makes getDefaultOrgId choose the current org if permitted,
            // otherwise the first permitted org, or 0 when none are permitted.
            orgId = getDefaultOrgId(new ArrayList<>(0), getHasPermOrgIds());
        }
        this.getModel().setValue("org", orgId);
        // The preset range is the whole previous calendar month, from its first to its last day.
        Date preMonthDate = DateUtils.addMonth(new Date(), -1);
        this.getModel().setValue("startdate", DateUtils.getFirstDateOfMonth(preMonthDate));
        this.getModel().setValue("enddate", DateUtils.getLastDateOfMonth(preMonthDate));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        if ("collection".equals(eventArgs.getOperateKey())) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            Date startDate = dataEntity.getDate("startdate");
            Date endDate = dataEntity.getDate("enddate");
            String dateType = dataEntity.getString("datetype");
            String exportDeclarationNo = dataEntity.getString("exportdeclarationno");
            // With no complete range, a declaration number is required and the date type must be
            // empty, so a date type never goes out without a range.
            if ((startDate == null || endDate == null)) {
                if (StringUtils.isBlank(exportDeclarationNo)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请输入“日期类型、日期范围”或者“出口报关单号”的其中一种。", "ExportDeclarationCollectPlugin_0", "taxc-tdm-formplugin", new Object[0]));
                    return;
                }
                if (StringUtils.isNotBlank(dateType)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("“日期范围”和“日期类型”必须同时录入，请输入“日期范围”或者清空“日期类型”。", "ExportDeclarationCollectPlugin_1", "taxc-tdm-formplugin", new Object[0]));
                    return;
                }
            }
            // Only a complete range is checked here. A range with just one bound set passes only
            // with a declaration number and no date type, and goes to the download call as it is.
            if (startDate != null && endDate != null) {
                if (StringUtils.isBlank(dateType)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择“日期类型”。", "ExportDeclarationCollectPlugin_2", "taxc-tdm-formplugin", new Object[0]));
                    return;
                }
                // The span is rejected when DateUtils.getDayDiff reports more than 31 between the
                // two dates.
                if (DateUtils.getDayDiff(startDate, endDate) > 31) {
                    this.getView().showErrorNotification(ResManager.loadKDString("日期范围需小于等于31天。", "ExportDeclarationCollectPlugin_3", "taxc-tdm-formplugin", new Object[0]));
                    return;
                }
            }
            // A clearance status of "0" is sent as "1"; any other status is sent as an empty
            // string.
            TaxResult taxResult = BgdHelper.downloadBgd(dataEntity.getLong("org.id"), dateType, startDate, endDate, exportDeclarationNo, dataEntity.getString("clearancestatus").equals("0")? "1" : "");
            if (!taxResult.isSuccess()) {
                this.getView().showErrorNotification(taxResult.getMessage());
                return;
            }
            // A successful result only means the request was accepted, so the message points the
            // user to refresh later or check the task monitor.
            this.getView().showSuccessNotification(ResManager.loadKDString("报关单数据采集中，请稍后刷新界面查看数据或前往采集任务监控查看进度。", "ExportDeclarationCollectPlugin_4", "taxc-tdm-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        List<Long> hasPremOrgIds = getHasPermOrgIds();
        if ("org".equals(fieldKey)) {
            // The lookup shows only organizations whose id is in the permitted list and whose
            // status is "C".
            QFilter filter = new QFilter("id", "in", hasPremOrgIds).and("status", "=", "C");
            evt.getCustomQFilters().add(filter);
        }
    }

    /**
     * Prefers the list handed over by the opener and queries the taxpayer organizations the user
     * may access only when that parameter is missing.
     */
    private List<Long> getHasPermOrgIds(){
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<Long> hasPremOrgIds;
        if (customParams.containsKey(CUSTOM_PARAM_MAP_PERM_ORG_ID_KEY)) {
            hasPremOrgIds = (List<Long>) customParams.get(CUSTOM_PARAM_MAP_PERM_ORG_ID_KEY);
        } else {
            hasPremOrgIds = TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(RequestContext.get().getCurrUserId(), "tdm", "tdm_export_declaration", "47156aff000000ac", TaxationSysEnum.CHAIN_MAINLAND.getId()).getData();
        }
        return hasPremOrgIds;
    }

    /**
     * 根据列表的组织过滤条件打开采集界面
     */
    public static void openCurFormFromListView(IListView listView, String orgFilterKey, List<Long> hasPermOrgIds) {
        // The list's current filter values for the given key may be null when no such filter
        // exists, which is treated as an empty filter.
        List<Object> filters = listView.getControlFilters().getFilter(orgFilterKey);
        if (filters == null) {
            filters = new ArrayList<>(0);
        }
        // Blank filter entries are dropped before the remaining values are parsed as organization
        // ids.
        List<Long> listViewOrgFilter = filters.stream().filter(p -> StringUtils.isNotBlank(p.toString())).map(p -> Long.parseLong(p.toString())).collect(Collectors.toList());
        Long defaultOrgId = getDefaultOrgId(listViewOrgFilter, hasPermOrgIds);
        Map<String, Object> customParams = new HashMap<>(2);
        customParams.put(CUSTOM_PARAM_MAP_DEFAULT_ORG_KEY, defaultOrgId);
        customParams.put(CUSTOM_PARAM_MAP_PERM_ORG_ID_KEY, hasPermOrgIds);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tdm_export_form_cms");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParams(customParams);
        listView.showForm(parameter);
    }

    /**
     * Returns 0 when nothing is permitted. Otherwise the choice order is: the current org if
     * permitted and, when a filter exists, also in the filter; then the first filtered org that is
     * permitted; then the first permitted org. Example: permitted [5, 7], filter [9, 7], current
     * org 5 gives 7, because 5 is not in the filter and 9 is not permitted.
     */
    protected static Long getDefaultOrgId(List<Long> listViewOrgFilter, List<Long> hasPermOrgIds) {
        if (CollectionUtils.isEmpty(hasPermOrgIds)) {
            return 0L;
        }
        long orgId = RequestContext.get().getOrgId();
        if (CollectionUtils.isEmpty(listViewOrgFilter)) {
            if (hasPermOrgIds.contains(orgId)) {
                return orgId;
            }
        } else {
            if (listViewOrgFilter.contains(orgId) && hasPermOrgIds.contains(orgId)) {
                return orgId;
            }
            for (Long orgFilterValue : listViewOrgFilter) {
                if (hasPermOrgIds.contains(orgFilterValue)) {
                    return orgFilterValue;
                }
            }
        }
        return hasPermOrgIds.get(0);
    }

}
