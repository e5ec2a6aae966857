// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.host.Host;

/** A shared cache region: kept in memory for the run. */
public class DistributeSessionlessCache {
    private final String region;
    private final Map<String, String> values = new HashMap<>();

    public DistributeSessionlessCache(String region) {
        this.region = region;
    }

    public void put(String key, String value) {
        values.put(key, value);
        Host.log("cache: " + region + " " + key + " = " + value);
    }

    public String get(String key) {
        return values.get(key);
    }
}
