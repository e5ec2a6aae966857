// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() {
        return new TXHandle();
    }
}
