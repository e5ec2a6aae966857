// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.service;

/** The platform's service registry: no service is configured here. */
public class ServiceFactory {
    public static <T> T getService(Class<T> type) {
        throw new IllegalStateException("service not configured: " + type.getName());
    }
}
