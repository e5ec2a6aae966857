// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.fileservice.utils;

import kd.bos.util.ExceptionUtils;

public class ExceptionUtil {
    public static String toString(Throwable e) {
        return ExceptionUtils.getExceptionStackTraceMessage(e);
    }
}
