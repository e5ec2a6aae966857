// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/** Variables handed along with an operation. */
public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }
}
