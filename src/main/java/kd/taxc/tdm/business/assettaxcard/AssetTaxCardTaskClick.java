/*
 * Handles a click on an AssetTaxCardTask job. Once the job has ended, it rebuilds the
 * OperationResult the task stored as JSON and shows it on the given view.
 */
package kd.taxc.tdm.business.assettaxcard;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;

/**
 * 点击后台任务进度时：任务已结束则显示任务的操作结果
 */
public class AssetTaxCardTaskClick {

    public void click(TaskInfo taskInfo, IFormView view) {
        // A click on a missing or still-running task does nothing.
        if (taskInfo == null || !taskInfo.isTaskEnd()) {
            return;
        }
        Map<String, Object> customs = SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
        OperationResult result = SerializationUtils.fromJsonString((String) customs.get("operateResult"), OperationResult.class);
        // Full success shows only the summary message; otherwise the operation result view lists
        // each failure.
        if (result.isSuccess()) {
            view.showSuccessNotification(result.getMessage());
        } else {
            view.showOperationResult(result);
        }
    }
}
