// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message);
    }
}
