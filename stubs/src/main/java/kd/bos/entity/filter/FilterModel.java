// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.entity.filter;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * Turns a filter panel's values into filters. Each value map holds "FieldName" and "Value" lists.
 * Common filter: field = value, or field in values. Fast filter: any of the fields contains the
 * value, or any of them is in the values.
 */
public class FilterModel {
    public FilterParameter getCommonFilterParameter(List<Map<String, List<Object>>> values) {
        FilterParameter p = new FilterParameter();
        if (values != null) {
            for (Map<String, List<Object>> v : values) {
                List<Object> vals = v.get("Value");
                p.getQFilters().add(new QFilter(String.valueOf(v.get("FieldName").get(0)), vals.size() == 1 ? "=" : "in", vals.size() == 1 ? vals.get(0) : vals));
            }
        }
        return p;
    }

    public FilterParameter getFastFilterParameter(List<Map<String, List<Object>>> values) {
        FilterParameter p = new FilterParameter();
        if (values != null) {
            for (Map<String, List<Object>> v : values) {
                List<Object> vals = v.get("Value");
                QFilter f = null;
                for (Object field : v.get("FieldName")) {
                    QFilter one = new QFilter(String.valueOf(field), vals.size() == 1 ? "ftlike" : "in", vals.size() == 1 ? vals.get(0) : vals);
                    f = f == null ? one : f.or(one);
                }
                p.getQFilters().add(f);
            }
        }
        return p;
    }
}
