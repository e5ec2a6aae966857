// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.host;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

/** A view's page cache: lives as long as the view. */
public class PageCache implements IPageCache {
    private final Map<String, String> values = new HashMap<>();

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }
}
