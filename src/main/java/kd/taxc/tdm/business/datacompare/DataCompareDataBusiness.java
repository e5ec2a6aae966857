/*
 * Query helpers for data comparison: the result entity key and running status used when a run is
 * registered, plus lookups of running results per scheme, periods between two period numbers, and
 * single records.
 */
package kd.taxc.tdm.business.datacompare;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据比对数据查询
 */
public class DataCompareDataBusiness {

    public static final String RESULT_ENTITY = "tdm_dc_result";

    /** 执行中 */
    public static final String STATUS_RUNNING = "running";

    /**
     * 方案下执行中的比对结果
     */
    public static DynamicObjectCollection getOnTheWayResult(Long schemeId) {
        // Both conditions must hold; only id and the stored data-range JSON are returned.
        QFilter filter = new QFilter("scheme", "=", schemeId).and("status", "=", STATUS_RUNNING);
        return QueryServiceHelper.query(RESULT_ENTITY, "id,datarange_tag", filter.toArray());
    }

    /**
     * 起止期间（yyyyMM）之间的会计期间
     */
    public static DynamicObjectCollection getPeriods(String startPeriod, String endPeriod) {
        // Compares period numbers as text, which orders fixed-width yyyyMM values correctly;
        // 202401 to 202403 covers 202401, 202402 and 202403, sorted by number.
        QFilter filter = new QFilter("number", ">=", startPeriod).and("number", "<=", endPeriod);
        return QueryServiceHelper.query("bd_period", "id,number", filter.toArray(), "number");
    }

    public static DynamicObject loadSingle(Long pkId, String entity) {
        return BusinessDataServiceHelper.loadSingle(pkId, entity);
    }
}
