// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(String message) {
        super(message);
    }
}
