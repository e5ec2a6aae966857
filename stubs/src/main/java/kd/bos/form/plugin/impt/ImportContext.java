// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form.plugin.impt;

import java.util.Map;

/** The running import: its option (importtype, KeyFields, ...). */
public class ImportContext {
    private final Map<String, Object> option;

    public ImportContext(Map<String, Object> option) {
        this.option = option;
    }

    public Map<String, Object> getOption() {
        return option;
    }
}
