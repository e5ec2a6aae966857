// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
    private final int startIndex;
    private final JSONObject data;

    public ImportBillData(int startIndex, JSONObject data) {
        this.startIndex = startIndex;
        this.data = data;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public JSONObject getData() {
        return data;
    }

    /** The sheet's columns: the row's keys. */
    public ImportEntityMapping getEntityMapping() {
        ImportEntityMapping mapping = new ImportEntityMapping();
        data.keySet().forEach(k -> mapping.getCols().put(k, new ImportEntityMapping.ColInfo(k)));
        return mapping;
    }
}
