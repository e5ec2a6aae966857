// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** All rows of an import before any is imported; a cancel message fails the whole import. */
public class InitImportDataEventArgs {
    private final List<Map<String, Object>> sourceDataList;
    private final Map<String, Object> option;
    private final List<String> cancelMessages = new ArrayList<>();

    public InitImportDataEventArgs(List<Map<String, Object>> sourceDataList, Map<String, Object> option) {
        this.sourceDataList = sourceDataList;
        this.option = option;
    }

    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public void addCancelMessage(int billIndex, int entryIndex, int subEntryIndex, String message) {
        cancelMessages.add(message);
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }
}
