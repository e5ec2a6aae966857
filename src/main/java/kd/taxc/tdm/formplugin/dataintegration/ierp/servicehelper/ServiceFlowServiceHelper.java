/*
 * Starts the integration service flows that sync fixed-asset data. Both entry points build the
 * same base parameters from the chosen orgs and period, add their own keys, start the flow by
 * number and report the outcome on the view as a success or error notification. The EAS path
 * derives the flow number from the form id, while the typed path takes it from the sync type.
 */
package kd.taxc.tdm.formplugin.dataintegration.ierp.servicehelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.flow.ServiceFlowRunner;
import kd.taxc.tdm.formplugin.dataintegration.ierp.entity.DataSyncTypeEnum;

/**
 * 启动固定资产同步的集成服务流程：组织、期间与折旧用途作为流程参数
 */
public class ServiceFlowServiceHelper {
    private static final String EAS_FLOW_PREFIX = "eas_";

    /**
     * EAS 来源：按表单启动对应的 EAS 同步流程
     */
    public static void startServiceFlow(String formId, DynamicObjectCollection orgs, Date period, IFormView view) {
        // For form tdm_asset_data this starts the flow eas_tdm_asset_data.
        Map<String, Object> params = baseParams(orgs, period);
        params.put("formid", formId);
        start(EAS_FLOW_PREFIX + formId, params, view);
    }

    /**
     * 按同步类型启动流程；all 为 true 时是整体同步中的一步
     */
    public static void startServiceFlow(DynamicObjectCollection orgs, Date period, List<Long> dynamicParams, Long selectedDepreuse,
                                        List<Long> depreuseList, DataSyncTypeEnum type, IFormView view, boolean all) {
        Map<String, Object> params = baseParams(orgs, period);
        params.put("formid", type.getFormId());
        params.put("depreuse", selectedDepreuse);
        params.put("dynamicparams", dynamicParams);
        params.put("depreuselist", depreuseList);
        params.put("all", all);
        start(type.getFlowNumber(), params, view);
    }

    private static Map<String, Object> baseParams(DynamicObjectCollection orgs, Date period) {
        Map<String, Object> params = new HashMap<>(8);
        // Each org row holds its org id in fbasedataid_id. A null org collection or a null period
        // is passed to the flow as a null value rather than left out of the map.
        params.put("orgids", orgs == null ? null : orgs.stream().map(o -> o.getLong("fbasedataid_id")).collect(Collectors.toList()));
        // A period in March 2024 becomes "2024-03", so only the year and month reach the flow.
        params.put("period", period == null ? null : new SimpleDateFormat("yyyy-MM").format(period));
        return params;
    }

    private static void start(String flowNumber, Map<String, Object> params, IFormView view) {
        Map<String, Object> result = ServiceFlowRunner.start(flowNumber, params);
        // Only a success value of exactly TRUE counts; a missing key or the string "true" is shown
        // as a failure together with the flow's message.
        if (Boolean.TRUE.equals(result.get("success"))) {
            view.showSuccessNotification(String.format(ResManager.loadKDString("已启动同步流程%s。", "ServiceFlowServiceHelper_0", "taxc-tdm-formplugin"), flowNumber));
        } else {
            view.showErrorNotification(String.format(ResManager.loadKDString("同步流程%1$s启动失败：%2$s", "ServiceFlowServiceHelper_1", "taxc-tdm-formplugin"),
                    flowNumber, result.get("message")));
        }
    }
}
