// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private boolean success = true;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** Validation and error messages, one a line. */
    public String getMessage() {
        return String.join("\n", messages);
    }

    public List<String> getMessages() {
        return messages;
    }
}
