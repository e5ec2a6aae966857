/*
 * Exposes an OpenAPI POST endpoint that splits one batch of pollution source records by their
 * templatefrom value and forwards each group to its own save API. save validates all items and
 * groups them, then calls dispatchBatch once per distinct template. dispatchBatch maps the
 * template digit to a fixed v2 save path and returns that call's OpenApiResult. A missing or empty
 * data array yields code 201, a failing downstream call code 500, and full success the list of
 * per-group results.
 */
package kd.taxc.tdm.formplugin.pollution;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenApiSdkUtil;

@ApiController(value = "tdm_pollution_air_water", desc = "环保税税源采集")
@ApiMapping("/tdm_pollution_air_water")
public class PollutionUnifiedController {

    private static final Log logger = LogFactory.getLog(PollutionUnifiedController.class.getName());

    @ApiPostMapping("/save")
    public CustomApiResult<Object> save(@ApiRequestBody(required = true, value = "data") Map<String, Object> req) throws Exception {
        // Serialising the request map and parsing it back gives a fastjson JSONObject, so data can
        // be read as a JSONArray of JSONObjects whatever map or list types the body was bound to.
        JSONObject object = JSONObject.parseObject(JSON.toJSONString(req));
        JSONArray dataArray = object.getJSONArray("data");

        // A missing key and an empty array are both refused with code 201 before any grouping.
        if (dataArray == null || dataArray.size() == 0) {
            return CustomApiResult.fail("201", ResManager.loadKDString("data不能为空", "pollution_save_001", "taxc-tdm-formplugin", new Object[0]));
        }

        Map<String, JSONArray> groupMap = new HashMap<>();
        // Every item is checked before any call is made. One blank templatefrom, or one outside 1
        // to 6, rejects the whole request and nothing is saved.
        for (int i = 0; i < dataArray.size(); i++) {
            JSONObject item = dataArray.getJSONObject(i);
            String template = item.getString("templatefrom");
            if (template == null || template.trim().isEmpty()) {
                return CustomApiResult.fail("201", ResManager.loadKDString("templatefrom不能为空", "pollution_save_002", "taxc-tdm-formplugin", new Object[0]));
            }
            // matches needs the whole string to be one digit from 1 to 6. "7", "01" and " 1" all
            // fail here, the last because trim is only used for the blank check.
            if (!template.matches("[1-6]")) {
                return CustomApiResult.fail("201", ResManager.loadKDString("templatefrom只能为1到6", "pollution_save_005", "taxc-tdm-formplugin", new Object[0]));
            }
            // Items keep input order within their group; e.g. templates 1, 3, 1 give "1" ->
            // [item0, item2] and "3" -> [item1].
            groupMap.computeIfAbsent(template, k -> new JSONArray()).add(item);
        }

        List<Object> results = new ArrayList<>();
        // Groups are sent one at a time. The first failure (an exception or a result marked as
        // failed) returns 500 at once. Groups already sent stay saved, and their results are not
        // returned.
        for (Map.Entry<String, JSONArray> entry : groupMap.entrySet()) {
            String template = entry.getKey();
            JSONArray items = entry.getValue();
            Map<String, Object> requestData = new HashMap<>();
            requestData.put("data", items);

            try {
                OpenApiResult result = dispatchBatch(template, requestData);
                if (!result.isStatus()) {
                    // The template key is passed as the format argument of the localized message.
                    return CustomApiResult.fail("500", ResManager.loadKDString("接口调用失败", "pollution_save_003", "taxc-tdm-formplugin", template));
                }
                results.add(result);
            } catch (Exception e) {
                return CustomApiResult.fail("500", ResManager.loadKDString("接口调用失败", "pollution_save_003", "taxc-tdm-formplugin", template));
            }
        }

        // On success the list holds one OpenApiResult per distinct template.
        return CustomApiResult.success(results);
    }

    private OpenApiResult dispatchBatch(String template, Map<String, Object> req) {
        // Only "1" to "6" are routed; save has already refused any other value before the first call.
        switch (template) {
            case "1":
                return OpenApiSdkUtil.invoke("/v2/tdm/tdm_pollution_air_water/tdm_pollution_air_water_t1_save", req);
            case "2":
                return OpenApiSdkUtil.invoke("/v2/tdm/tdm_pollution_air_water/tdm_pollution_air_water_t2_save", req);
            case "3":
                return OpenApiSdkUtil.invoke("/v2/tdm/tdm_pollution_air_water/tdm_pollution_air_water_t3_save", req);
            case "4":
                return OpenApiSdkUtil.invoke("/v2/tdm/tdm_pollution_air_water/tdm_pollution_air_water_t4_save", req);
            case "5":
                return OpenApiSdkUtil.invoke("/v2/tdm/tdm_pollution_air_water/tdm_pollution_air_water_t5_save", req);
            case "6":
                return OpenApiSdkUtil.invoke("/v2/tdm/tdm_pollution_air_water/tdm_pollution_air_water_t6_save", req);
            default:
                throw new RuntimeException(ResManager.loadKDString("异常错误", "pollution_save_004", "taxc-tdm-formplugin", template));
        }
    }
}
