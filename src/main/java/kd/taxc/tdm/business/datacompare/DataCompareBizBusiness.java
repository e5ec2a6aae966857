/*
 * Registers a data comparison run. submitDataCompareJob turns the range lists in the request map
 * into string lists and stores them as JSON on a new result record with status running. It saves
 * and returns that record and runs no comparison itself. DataCompareDataBusiness.getOnTheWayResult
 * finds such running records by scheme.
 */
package kd.taxc.tdm.business.datacompare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 数据比对任务
 */
public class DataCompareBizBusiness {

    /**
     * Range keys copied from the request; the stored JSON uses the same keys.
     */
    private static final String[] RANGE_KEYS = {"orgIds", "bookTypeIds", "periodIds", "rootAccountNumbers"};

    /**
     * 生成执行中的比对结果，记录其数据范围（ID 以文本保存）；这里只登记，不执行比对
     */
    public static DynamicObject submitDataCompareJob(Map<String, Object> params) {
        Map<String, Object> dataRange = new HashMap<>();
        for (String key : RANGE_KEYS) {
            List<String> values = new ArrayList<>();
            Object value = params.get(key);
            // A missing or non-list value is stored as an empty list, so every key is present in
            // the JSON.
            if (value instanceof List) {
                ((List<?>) value).forEach(v -> values.add(String.valueOf(v)));
            }
            dataRange.put(key, values);
        }
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject(DataCompareDataBusiness.RESULT_ENTITY);
        result.set("scheme", params.get("schemeid"));
        result.set("startperiod", params.get("startPeriod"));
        result.set("endperiod", params.get("endPeriod"));
        result.set("status", DataCompareDataBusiness.STATUS_RUNNING);
        // Ids are stored as text, for example [101, 102] becomes ["101","102"].
        result.set("datarange_tag", SerializationUtils.toJsonString(dataRange));
        SaveServiceHelper.save(new DynamicObject[]{result});
        return result;
    }
}
