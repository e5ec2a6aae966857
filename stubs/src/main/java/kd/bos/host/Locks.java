// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.host;

import java.util.HashMap;
import java.util.Map;

/** The run's data locks: entity and data id to the holder's lock record. */
public class Locks {
    private static final Map<String, Map<String, String>> LOCKS = new HashMap<>();

    public static synchronized Map<String, String> get(String entity, Object dataId) {
        return LOCKS.get(entity + "/" + dataId);
    }

    public static synchronized void put(String entity, Object dataId, Map<String, String> info) {
        LOCKS.put(entity + "/" + dataId, info);
    }

    public static synchronized void remove(String entity, Object dataId) {
        LOCKS.remove(entity + "/" + dataId);
    }

    public static synchronized void reset() {
        LOCKS.clear();
    }
}
