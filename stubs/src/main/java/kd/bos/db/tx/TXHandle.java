// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.db.tx;

/** A transaction handle. The stand-in's store writes at once; a rollback mark is logged. */
public class TXHandle implements AutoCloseable {
    public void markRollback() {
        kd.bos.host.Host.log("transaction: marked for rollback");
    }

    @Override
    public void close() {
    }
}
