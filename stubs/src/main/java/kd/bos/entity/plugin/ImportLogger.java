// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The import's log: messages by row, and the rows that failed. */
public class ImportLogger {
    private final Map<Integer, List<String>> messages = new LinkedHashMap<>();
    private final List<Integer> failed = new ArrayList<>();
    private int last;

    public ImportLogger log(Integer index, String message) {
        last = index;
        messages.computeIfAbsent(index, k -> new ArrayList<>()).add(message);
        return this;
    }

    public ImportLogger fail() {
        failed.add(last);
        return this;
    }

    public Map<Integer, List<String>> getMessages() {
        return messages;
    }

    public List<Integer> getFailed() {
        return failed;
    }

    public static class ImportLog {
        private final String message;

        public ImportLog(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
