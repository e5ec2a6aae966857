/*
 * Drives the cost report list. It hides the enable, number and name fields from every filter and
 * from the list columns, and defaults the organization filter to an organization the user has
 * permission for. A new report, or a click on a project name, opens the cost report page in a new
 * tab. Before a new report opens, the user's add permission is checked. Before an existing report
 * opens, its lock is checked, so a report another user is editing is not opened. When the page
 * closes, its callback refreshes the list.
 */
package kd.taxc.tdm.formplugin.realestateRevCost;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mutex.impl.DataMutexImpl;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.user.UserDataServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tdm.common.helper.OrgCheckServiceHelper;
import kd.taxc.tdm.common.util.PermissionUtils;
import kd.taxc.tdm.formplugin.utils.TreeUtils;

public class CostRptListPlugin extends AbstractListPlugin {

    public void initialize() {

    }

    /**
     * 注册事件监听
     */
    @Override
    public void registerListener(EventObject e) {
        // Without this registration, itemClick would not receive the toolbar's addnew button.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        //隐藏属性
        List<String> hideList = Arrays.asList("enable","number","name");
        //移除过滤中的字段
        args.getSchemeFilterColumns().removeIf(filterColumn -> hideList.contains(filterColumn.getFieldName()));
        //移除常用过滤条件中的字段
        args.getCommonFilterColumns().removeIf(filterColumn -> hideList.contains(filterColumn.getFieldName()));
        //移除快速过滤中的字段
        args.getFastFilterColumns().removeIf(filterColumn -> hideList.contains(filterColumn.getFieldName()));
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for(FilterColumn column : commonFilterColumns){
            // Any common filter on a createorg sub-field gets the same default organization id.
            if(column.getFieldName().startsWith("createorg.")){
                CommonFilterColumn orgColumn = (CommonFilterColumn) column;
                String defaultOrgId = getDefaultOrgId();
                orgColumn.setDefaultValue(defaultOrgId);
            }
        }
    }

    private String getDefaultOrgId() {
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(getView());
        DynamicObjectCollection permOrgs = TreeUtils.queryOrgListHasPermission(hasPermOrgs,true);
        // Chooses a default from the current organization and the permitted organizations. If no
        // organization can be chosen, "0" is returned, which leaves the filter set to id 0.
        Long orgId = OrgCheckServiceHelper.setDefaultOrg(getView(), RequestContext.get().getOrgId(), permOrgs);
        return orgId!=null ? String.valueOf(orgId) : "0" ;
    }

    /**
     * 隐藏列表头
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<String> hideList = Arrays.asList("number","name","enable");
        List<IListColumn> listColumns = args.getListColumns();
        listColumns.removeIf(column -> hideList.contains(column.getListFieldKey()));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String operationKey = evt.getItemKey();
        if("addnew".equals(operationKey)) {
            // A missing permission has already been reported to the user, so returning quietly
            // here is enough.
            if(!this.checkAddnewPermission()) {
                return;
            }
            // Null parameters make the page open without an id, which is the new-report case.
            openCostReportPage(null);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        //点击项目名称，跳转到详情页
        if("taxproject_name".equals(args.getFieldName())) {
            // Cancelling stops the platform's default hyperlink handling, so only the cost report
            // page is opened.
            args.setCancel(true);
            BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
            Long primaryKeyValue = (Long)currentRow.getPrimaryKeyValue();
            boolean isLocked = checkLock(String.valueOf(primaryKeyValue));
            if (isLocked) {
                return;
            }
            // The page receives the clicked row's primary key as id.
            Map<String, Object> customParams = new HashMap<String, Object>(16);
            customParams.put("id", currentRow.getPrimaryKeyValue());
            openCostReportPage(customParams);
        }
    }

    protected boolean checkLock(String reportId) {
        if(StringUtil.isEmpty(reportId)){
            return false;
        }
        DataMutexImpl dataMutex = new DataMutexImpl();
        // 查询表单主键的锁信息
        Map<String, String> lockInfo = dataMutex.getLockInfo(reportId,"default_netctrl","tdm_costrpt");
        // 如果查出来的加锁用户id字段和当前登录用户id不相同，则说明该单据已被加锁
        String username="";
        // A lock held by the current user does not block opening. Only a lock owned by someone
        // else makes this return true.
        if(lockInfo != null && !lockInfo.get("userid").equals(String.valueOf(RequestContext.get().getCurrUserId()))){
            // If the holder's name cannot be looked up, the message is shown with an empty name.
            TaxResult<String> result =UserDataServiceHelper.queryUserNameByIds(Long.valueOf(lockInfo.get("userid")));
            if (result != null && result.isSuccess()) {
                username=result.getData();
            }
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s正在编辑该记录，请稍后再试或联系管理员。","CostRptListPlugin_0","taxc-tdm-formplugin"),username));
            return true;
        }
        return false;
    }

    public void openCostReportPage(Map<String, Object> customParams) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("tdm_costreport_page");
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The callback id equals the form id, and closedCallBack matches on it to refresh the
        // list.
        CloseCallBack closeCallBack = new CloseCallBack(this, "tdm_costreport_page");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        if ("tdm_costreport_page".equals(event.getActionId())) {
        	 this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 增加“新增”权限校验
     * 判断是否有“成本报表”的“新增”权限，如果没有提示“无‘成本报表’的‘新增’权限，请联系管理员”，否则允许成本报表录入信息
     */
    private boolean checkAddnewPermission() {
        long userId = RequestContext.get().getCurrUserId();
        long currentOrgId = RequestContext.get().getOrgId();
        // Checks the add permission item of tdm_costrpt for the current user in the organization
        // the user is working in, not in the organization chosen in the filter.
        int hasSpecificPerm = PermissionServiceHelper.checkPermission(
            Long.valueOf(userId), Long.valueOf(currentOrgId),
            "tdm", "tdm_costrpt",
            "47156aff000000ac");
        if(hasSpecificPerm != 1) { // 1表示有权限
            this.getView().showErrorNotification(ResManager.loadKDString("无“成本报表”的“新增”权限，请联系管理员。","CostRptListPlugin_1","taxc-tdm-formplugin"));
            return false;
        }
        return true;
    }

}
