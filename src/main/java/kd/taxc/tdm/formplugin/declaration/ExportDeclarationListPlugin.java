/*
 * Handles the export customs declaration list's toolbar operations. Submit and audit get an extra
 * operation variable before they run. After an operation, the result and the configured collection
 * mode decide which form opens: a refresh, the southern electronic port window, the collection
 * form from ExportDeclarationCollectPlugin, or a download form filled by buildDownloadParams. The
 * monitor operation opens the declaration record list as a new tab.
 */
package kd.taxc.tdm.formplugin.declaration;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tsate.BgdHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tdm.business.integration.supplier.dzka.helper.DzkaHelper;
import kd.taxc.tdm.common.util.DateUtils;

/**
 * @Description 报关单列表插件
 */
public class ExportDeclarationListPlugin extends AbstractListPlugin {

    private static final String COLLECT = "collect";
    private static final String SUBMIT = "submit";
    private static final String AUDIT = "audit";

    private static final String BTN_COLLECTDATA = "collectdata";
    private static final String BTN_COLLECT_CONFIG = "collect_config";
    private static final String BTN_COLLECT_MONITOR = "collect_monitor";
    private static final String OP_COLLECT = "op_collectdata";
    private static final String OP_COLLECTMONITOR = "op_collectmonitor";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The base class runs first, then the submit and audit operations get the variable
        // extendParam set to "1".
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String key = source.getOperateKey();
        if (SUBMIT.equals(key) || AUDIT.equals(key)) {
            source.getOption().setVariableValue("extendParam", "1");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String key = args.getOperateKey();
        // This operation key is compared without case and only triggers a list refresh when it
        // succeeds.
        if (StringUtil.equalsIgnoreCase("calmylaj",key)) {
            if (args.getOperationResult().isSuccess()) {
                this.getView().invokeOperation("refresh");
            }
        } else if (COLLECT.equals(key)) {
            // Unlike op_collectdata, this operation has no fallback: without electronic port
            // configuration it only shows a tip.
            if (!DzkaHelper.supportDzka()) {
                this.getView().showTipNotification(ResManager.loadKDString("未配置南方电子口岸信息，暂不支持采集功能", "ExportDeclarationListPlugin_0", "taxc-tdm-formplugin", new Object[0]));
                return;
            }
            openDzka();
        } else if (OP_COLLECT.equals(key)) {
            if (args.getOperationResult().isSuccess()) {
                // Mode "3" opens the collection form through ExportDeclarationCollectPlugin. Other
                // modes open the download form when the electronic port is not configured, and the
                // electronic port window when it is.
                if ("3".equals(BgdHelper.getBgdMode())) {
                    // 协诺模式采集数据
                    openXuNuoCollectExportDeclarationForm();
                } else {
                    if (!DzkaHelper.supportDzka()) {
                        openDownload();
                    } else {
                        openDzka();
                    }
                }
            }
        } else if (OP_COLLECTMONITOR.equals(key)) {
            openMonitor();
        }
    }
    private void openDzka() {
        FormShowParameter params = new FormShowParameter();
        params.setCaption(ResManager.loadKDString("南方电子口岸", "ExportDeclarationListPlugin_1", "taxc-tdm-formplugin", new Object[0]));
        params.setFormId("tdm_dzka_window");
        params.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(params);
    }
    /**
     * 打开报关单数据下载采集界面
     */
    private void openDownload() {
        Map<String, Object> customParams = buildDownloadParams();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tsate_export_form_cms");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

    private void openXuNuoCollectExportDeclarationForm() {
        // The permitted taxpayer organizations are queried here and handed to the form, so the
        // form can reuse them for its default org and lookup filter.
        List<Long> hasPermOrgIds = TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(RequestContext.get().getCurrUserId(), "tdm", "tdm_export_declaration", "47156aff000000ac", TaxationSysEnum.CHAIN_MAINLAND.getId()).getData();
        ExportDeclarationCollectPlugin.openCurFormFromListView((IListView) this.getView(), "org.id", hasPermOrgIds);
    }

    /**
     * Builds the custom parameters for the download form: a date window, the permitted org list
     * under "hasPremOrgIds", and a default org under "defaultOrgId".
     */
    public Map<String, Object> buildDownloadParams(){
        Map<String, Object> customParams = new HashMap<>(8);
        Date nowDate = new Date();
        // Going back 6 days from now makes the window cover seven days counting today.
        Date oneWeekAgo = DateUtils.addDay(nowDate, -6);
        customParams.put("startUpdateDate", oneWeekAgo);
        customParams.put("endUpdateDate", nowDate);
        Long userId = RequestContext.get().getCurrUserId();
        Long currentOrgId = RequestContext.get().getOrgId();
        List<Long> hasPermOrgIds = PermDataServiceHelper.getAllPermOrgs(userId, "tdm", "tdm_export_declaration", "47156aff000000ac", "40").getData();
        customParams.put("hasPremOrgIds", hasPermOrgIds);
        // With no permitted organizations the map is returned without a defaultOrgId entry.
        if (hasPermOrgIds.isEmpty()) {
            return customParams;
        }
        Long defaultOrgId = currentOrgId;
        List<Object> orgFilter = ((IListView) (this.getView())).getControlFilters().getFilter("org.id");
        // A missing filter, an empty one, or a single blank value all count as no filter: the
        // current org is used if permitted, otherwise the first permitted org.
        if (orgFilter == null || orgFilter.isEmpty() || (orgFilter.size() == 1 && StringUtils.isEmpty((String) orgFilter.get(0)))) {
            if (hasPermOrgIds.contains(currentOrgId)) {
                defaultOrgId = currentOrgId;
            } else {
                defaultOrgId = hasPermOrgIds.get(0);
            }
        } else {
            defaultOrgId = null;
            List<Long> selectedOrgList = new ArrayList<>(orgFilter.size());
            for (Object selectOrgStr : orgFilter) {
                Long selectOrgId = Long.parseLong(String.valueOf(selectOrgStr));
                // The current org wins as soon as it appears in the filter and is permitted.
                // Filter values seen before it are kept for the fallback pass.
                if (currentOrgId.equals(selectOrgId) && hasPermOrgIds.contains(selectOrgId)) {
                    defaultOrgId = currentOrgId;
                    break;
                } else {
                    selectedOrgList.add(selectOrgId);
                }
            }
            // Fallback: the first collected filter value that is permitted. Example: filter [9,
            // 7], permitted [5, 7], current org 5 gives 7. If none is permitted, defaultOrgId is
            // stored as null.
            if (defaultOrgId == null) {
                for (Long selectedOrgId : selectedOrgList) {
                    if (hasPermOrgIds.contains(selectedOrgId)) {
                        defaultOrgId = selectedOrgId;
                        break;
                    }
                }
            }
        }
        customParams.put("defaultOrgId", defaultOrgId);
        return customParams;
    }

    private void openMonitor() {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId("tsate_declare_record");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String, Object> customeParams = new HashMap<>(4);
        // The record list is opened with tasktype.number set to CKBGDXZ as a custom parameter.
        customeParams.put("tasktype.number", "CKBGDXZ");
        param.setCustomParams(customeParams);
        this.getView().showForm(param);
    }
}
