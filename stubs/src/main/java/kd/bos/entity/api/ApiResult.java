// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.entity.api;

public class ApiResult {
    private boolean success = true;
    private String message;

    public boolean getSuccess() {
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
