// Stand-in of the host platform's tax base module for running this project here, not that module's code.
package kd.taxc.bdtaxr.common.dto;

/** A base-module answer: the data, whether the call succeeded, and its message. */
public class TaxResult<T> {
    private T data;
    private boolean success = true;
    private String message;

    public TaxResult() {
    }

    public TaxResult(T data) {
        this.data = data;
    }

    public static <T> TaxResult<T> fail(String message) {
        TaxResult<T> result = new TaxResult<>();
        result.success = false;
        result.message = message;
        return result;
    }

    public T getData() {
        return data;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
