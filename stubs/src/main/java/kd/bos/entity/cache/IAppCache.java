// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.entity.cache;

/** An app's shared cache. */
public interface IAppCache {
    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void put(String key, Object value, int timeoutSeconds);
}
