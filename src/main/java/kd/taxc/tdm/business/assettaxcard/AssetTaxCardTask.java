/*
 * Background job started by AssetTaxCardTaskUtils. It reads the card ids and the method from the
 * job parameters and runs the matching AssetTaxCardService operation. It then hands the serialized
 * OperationResult back through the task's custom data, where AssetTaxCardTaskClick reads it.
 */
package kd.taxc.tdm.business.assettaxcard;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 计算折旧（method calc）或确认折旧（method confirm）的后台任务，结果以 operateResult 放入任务的自定义数据
 */
public class AssetTaxCardTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        List<Object> pkIds = (List<Object>) params.get("pkIds");
        feedbackProgress(0, ResManager.loadKDString("开始执行任务", "AssetTaxCardTask_0", "taxc-tdm-formplugin"), null);
        AssetTaxCardService service = new AssetTaxCardService();
        // Any method other than "confirm", including a missing one, runs the calculation.
        OperationResult result = "confirm".equals(params.get("method")) ? service.confirmdepreciation(pkIds) : service.calcdepreciation(pkIds);
        Map<String, Object> customData = new HashMap<>(2);
        // Stored as JSON under operateResult, the key the click handler parses.
        customData.put("operateResult", SerializationUtils.toJsonString(result));
        feedbackProgress(100, ResManager.loadKDString("任务执行完成", "AssetTaxCardTask_1", "taxc-tdm-formplugin"), null);
        feedbackCustomdata(customData);
    }
}
