// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.entity.operate.interaction.InteractionContext;

public class OperationResult {
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private boolean success = true;
    private String message;
    private final InteractionContext interactionContext = new InteractionContext();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** The message set, else the validation and error messages, one a line. */
    public String getMessage() {
        return message != null ? message : String.join("\n", messages);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @JSONField(serialize = false)
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return messages.stream().map(m -> (IOperateInfo) () -> m).collect(Collectors.toList());
    }

    public List<String> getMessages() {
        return messages;
    }

    public InteractionContext getInteractionContext() {
        return interactionContext;
    }
}
