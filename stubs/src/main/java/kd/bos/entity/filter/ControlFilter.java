// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.entity.filter;

import java.util.List;

/** The values a list filter column holds. */
public class ControlFilter {
    private final List<Object> value;

    public ControlFilter(List<Object> value) {
        this.value = value;
    }

    public List<Object> getValue() {
        return value;
    }
}
