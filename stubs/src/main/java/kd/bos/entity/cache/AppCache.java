// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;

/** The app caches of the run, with their timeouts; Host.reset clears them. */
public class AppCache implements IAppCache {
    private static final Map<String, AppCache> CACHES = new HashMap<>();
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, Long> expiries = new HashMap<>();

    public static synchronized IAppCache get(String app) {
        return CACHES.computeIfAbsent(app, k -> new AppCache());
    }

    public static synchronized void reset() {
        CACHES.clear();
    }

    public synchronized <T> T get(String key, Class<T> type) {
        Long expiry = expiries.get(key);
        if (expiry != null && expiry < System.currentTimeMillis()) {
            values.remove(key);
            expiries.remove(key);
        }
        return type.cast(values.get(key));
    }

    public synchronized void put(String key, Object value) {
        values.put(key, value);
        expiries.remove(key);
    }

    public synchronized void put(String key, Object value, int timeoutSeconds) {
        values.put(key, value);
        expiries.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
    }
}
