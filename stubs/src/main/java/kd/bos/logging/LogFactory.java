// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.logging;

/** Writes log lines to standard error, apart from the host's event lines. */
public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return getLog(cls.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            public void info(String message) {
                System.err.println("INFO " + name + ": " + message);
            }

            public void error(String message) {
                System.err.println("ERROR " + name + ": " + message);
            }

            public void error(String message, Throwable e) {
                System.err.println("ERROR " + name + ": " + message + " " + e);
            }

            public void error(String message, Object... args) {
                System.err.println("ERROR " + name + ": " + message + " " + java.util.Arrays.toString(args));
            }

            public void error(Throwable e) {
                System.err.println("ERROR " + name + ": " + e);
            }
        };
    }
}
