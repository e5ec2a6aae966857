// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void error(String message);

    void error(String message, Throwable e);

    void error(String message, Object... args);

    void error(Throwable e);
}
