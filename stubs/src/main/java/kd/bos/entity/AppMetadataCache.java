// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.entity;

/** Apps are known here by their number, which is also their id. */
public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }
}
