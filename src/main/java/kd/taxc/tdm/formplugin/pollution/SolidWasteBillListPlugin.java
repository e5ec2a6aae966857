/*
 * Drives the solid-waste list page: filter defaults taken from the caller, toolbar actions with
 * permission checks, dialogs opened from rows, and a data provider that fills an attachment count.
 * beforeItemClick checks the current user's permission on the current org for edittemporary and
 * batchnew. edittemporary then opens a list picker itself and always cancels the click. batchnew's
 * add page is opened in itemClick with the org taken from the list's current filter. Every dialog
 * given a close callback here uses ADD_DIALOG_CLOSE, so closing it refreshes billlistap.
 */
package kd.taxc.tdm.formplugin.pollution;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.tdm.common.util.StringUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 固废列表插件
 */
public class SolidWasteBillListPlugin extends AbstractListPlugin {
    /**
     * Action id shared by every close callback registered in this class; closedCallBack refreshes
     * the list when it comes back.
     */
    private static final String ADD_DIALOG_CLOSE = "add_dialog_close";
    private static final String TDM_SOILD_WASTE_INFO = "tdm_solid_waste_info";
    private static final String SOLID_WASTE_ADD = "tcret_solid_waste_add";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("edittemporary");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Defaults apply only when the page was opened with an orgid parameter; without it neither
        // the org nor the month filter gets a default.
        Object org = customParams.get("orgid");
        if (org != null) {
            List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
            for (FilterColumn filterColumn : filterColumnList) {
                // The CommonFilterColumn check guards only the org branch; the month branch
                // accepts any column type.
                if (filterColumn.getFieldName().equals("org.id") && filterColumn instanceof CommonFilterColumn) {
                    filterColumn.setDefaultValue(org.toString());
                } else if (filterColumn.getFieldName().equals("month")) {
                    // Two values give the month range, start from skssqq and end from skssqz,
                    // taken as they are from the caller's parameters.
                    filterColumn.setDefaultValues(new Object[]{customParams.get("skssqq"), customParams.get("skssqz")});
                }
            }
        }
    }

    public void itemClick(ItemClickEvent evt) {
        if ("batchnew".equals(evt.getItemKey())) {
            FormShowParameter param = new FormShowParameter();
            Map<String, Object> customParams = new HashMap<>();
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setFormId(SOLID_WASTE_ADD);
            customParams.put("status", "batchnew");

            //设置默认组织
            ControlFilter controlFilter = this.getControlFilters().getFilters().get("org.id");
            if (controlFilter != null) {
                // Takes the first value whose string form is not empty. If there is none, or no
                // org filter at all, no orgid is passed and the add page gets only status.
                Optional<Object> first = controlFilter.getValue().stream().filter(s -> StringUtil.isNotEmpty(s.toString())).findFirst();
                if (first.isPresent()) {
                    customParams.put("orgid", first.get());
                }
            }

            // Closing the add page refreshes this list through closedCallBack.
            CloseCallBack closeCallBack = new CloseCallBack(this, ADD_DIALOG_CLOSE);
            param.setCloseCallBack(closeCallBack);
            param.setCustomParams(customParams);
            getView().showForm(param);
        }
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        if ("edittemporary".equals(evt.getItemKey())) {
            long currUserId = RequestContext.get().getCurrUserId();
            long orgId = RequestContext.get().getOrgId();

            // Access is denied only when a result exists, it does not grant all orgs, and its org
            // list lacks the current request org; a null result lets the action go ahead.
            HasPermOrgResult allPermOrgsByUserId = PermissionUtils.getAllPermOrgsByUserId("tcret", TDM_SOILD_WASTE_INFO, "0AQ3YJ2LET+U", currUserId);
            if (allPermOrgsByUserId != null && !allPermOrgsByUserId.hasAllOrgPerm() && !allPermOrgsByUserId.getHasPermOrgs().contains(orgId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“固体废物信息采集表”的编辑权限。", "SolidWasteBillListPlugin_0", "taxc-tdm-formplugin", new Object[0]));
                evt.setCancel(true);
                // Returning here keeps the picker from opening and the operation from being
                // logged.
                return;
            }
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("bos_listf7");
            showParameter.setBillFormId("tdm_solidwaste_tp");
            StyleCss styleCss = new StyleCss();
            styleCss.setHeight("600");
            styleCss.setWidth("1000");
            showParameter.getOpenStyle().setInlineStyleCss(styleCss);
            // Opens the list picker bos_listf7 over tdm_solidwaste_tp in a 1000 by 600 modal. No
            // close callback is set, so closing it does not refresh this list.
            this.getView().showForm(showParameter);
            String operateName = ResManager.loadKDString("编辑暂存信息", "SolidWasteBillListPlugin_3", "taxc-tdm-formplugin", new Object[0]);
            String operateDescription = ResManager.loadKDString("打开固体废物采集暂存信息页面成功。", "SolidWasteBillListPlugin_4", "taxc-tdm-formplugin", new Object[0]);
            // Records the operation through OperatorDialogUtils with the localized name and
            // description built just above.
            OperatorDialogUtils.operateDialog("ccxws", TDM_SOILD_WASTE_INFO, operateName, operateDescription);
            // Cancelled even on success, since this code has already shown the picker.
            evt.setCancel(true);
        } else if ("batchnew".equals(evt.getItemKey())) {
            long currUserId = RequestContext.get().getCurrUserId();
            long orgId = RequestContext.get().getOrgId();

            HasPermOrgResult allPermOrgsByUserId = PermissionUtils.getAllPermOrgsByUserId("tcret", TDM_SOILD_WASTE_INFO, "47156aff000000ac", currUserId);
            // Same check as for edittemporary with a different permission item, plus a null guard
            // on the org list. On denial the click is cancelled and an error notification is
            // shown.
            if (allPermOrgsByUserId != null && !allPermOrgsByUserId.hasAllOrgPerm() && allPermOrgsByUserId.getHasPermOrgs() != null && !allPermOrgsByUserId.getHasPermOrgs().contains(orgId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“固体废物信息采集表”的“新增”权限，请联系管理员。", "SolidWasteBillListPlugin_2", "taxc-tdm-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Every hyperlink click is cancelled up front, so only billno opens anything, and it opens
        // this custom modal in place of the default link action.
        args.setCancel(true);
        String fieldName = args.getFieldName();
        if ("billno".equals(fieldName)) {
            BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
            ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
            Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
            // The full bill is loaded just to read sbbbillstatus, which is handed to the edit form
            // as a custom parameter.
            DynamicObject object = BusinessDataServiceHelper.loadSingle(primaryKeyValue, TDM_SOILD_WASTE_INFO);
            Map<String, Object> customParams = new HashMap<>(32);
            customParams.put("sbbbillstatus", object.getString("sbbbillstatus"));//申报表状态
            BillShowParameter billParam = new BillShowParameter();
            billParam.setFormId(TDM_SOILD_WASTE_INFO);
            billParam.setPkId(primaryKeyValue);
            billParam.setStatus(OperationStatus.EDIT);
            billParam.getOpenStyle().setShowType(ShowType.Modal);
            billParam.setCustomParams(customParams);
            billParam.setCaption(ResManager.loadKDString("固体废物税源", "SolidWasteBillListPlugin_1", "taxc-tdm-formplugin", new Object[0]));
            CloseCallBack closeCallBack = new CloseCallBack(this, ADD_DIALOG_CLOSE);
            billParam.setCloseCallBack(closeCallBack);
            getView().showForm(billParam);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("attach".equals(args.getOperateKey())) {
            String operateKey = args.getOperateKey();
            if (StringUtils.equals("attach", operateKey)) {
                // Uses the row currently selected in billlistap; its primary key is passed as pkid
                // together with type solidwaste to tdm_airwater_attach.
                BillList list = (BillList) this.getControl("billlistap");
                ListSelectedRow listSelectedRow = list.getCurrentSelectedRowInfo();
                Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
                FormShowParameter param = new FormShowParameter();
                Map<String, Object> customParams = new HashMap<>();
                param.getOpenStyle().setShowType(ShowType.Modal);
                param.setFormId("tdm_airwater_attach");
                customParams.put("pkid", primaryKeyValue);
                customParams.put("type", "solidwaste");
                param.setCustomParams(customParams);
                // Sharing the close action id means the list reloads after the attachment dialog
                // closes, so the count in maindataid is refreshed.
                CloseCallBack closeCallBack = new CloseCallBack(this, ADD_DIALOG_CLOSE);
                param.setCloseCallBack(closeCallBack);
                this.getView().showForm(param);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        if (ADD_DIALOG_CLOSE.equals(evt.getActionId())) {
            BillList billList = (BillList) this.getView().getControl("billlistap");
            billList.refresh();
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection data = super.getData(start, limit);
                for (DynamicObject taxItem : data) {
                    DynamicObjectCollection attachmentFields = taxItem.getDynamicObjectCollection("attachmentfield");
                    // Both branches store the collection size, e.g. 3 attachments give 3 and none
                    // gives 0, so maindataid holds the attachment count rather than an id.
                    if (attachmentFields.size() > 0) {
                        taxItem.set("maindataid", attachmentFields.size());
                    } else {
                        taxItem.set("maindataid", 0);
                    }
                }
                return data;
            }
        });
    }
}
