// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.entity.operate.interaction;

import java.util.HashMap;
import java.util.Map;

/** What an operation hands back to the form that invoked it, such as the url of an exported file. */
public class InteractionContext {
    private final Map<String, Object> custShowParameter = new HashMap<>();

    public Map<String, Object> getCustShowParameter() {
        return custShowParameter;
    }
}
