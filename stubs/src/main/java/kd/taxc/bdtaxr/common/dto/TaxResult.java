// Stand-in of the host platform's tax base module for running this project here, not that module's code.
package kd.taxc.bdtaxr.common.dto;

public class TaxResult<T> {
    private T data;

    public TaxResult(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
