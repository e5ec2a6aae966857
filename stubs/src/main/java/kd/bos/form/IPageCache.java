// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);
}
