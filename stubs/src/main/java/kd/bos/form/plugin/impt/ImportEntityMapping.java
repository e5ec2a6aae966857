// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form.plugin.impt;

import java.util.LinkedHashMap;
import java.util.Map;

/** The columns of the import sheet, by field key. */
public class ImportEntityMapping {
    private final Map<String, ColInfo> cols = new LinkedHashMap<>();

    public Map<String, ColInfo> getCols() {
        return cols;
    }

    public static class ColInfo {
        private final String displayName;

        public ColInfo(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }
}
