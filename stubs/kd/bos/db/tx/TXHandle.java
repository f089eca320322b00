// Stand-in for the host platform: an open transaction. The stand-in's stores keep no undo log, so a
// rollback is only recorded.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
    }
}
