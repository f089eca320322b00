// Stand-in for the host platform: an open transaction on the in-memory store. The outermost one keeps
// a copy of the store and puts it back on close when any of them was marked for rollback, which the run shows. (SQL on the
// H2 database commits at once; an entity's table takes back its restored records.)
package kd.bos.db.tx;

import java.util.List;
import java.util.Map;

import kd.bos.launcher.DataStore;

public class TXHandle implements AutoCloseable {
    private static final ThreadLocal<TXHandle> OUTERMOST = new ThreadLocal<>();

    private final TXHandle outer;
    private final Map<String, List<Map<String, Object>>> snapshot;
    private boolean rollback;

    TXHandle() {
        outer = OUTERMOST.get();
        if (outer == null) {
            OUTERMOST.set(this);
            snapshot = DataStore.snapshot();
        } else {
            snapshot = null;
        }
    }

    public void markRollback() {
        rollback = true;
        if (outer != null) {
            outer.rollback = true;
        }
    }

    @Override
    public void close() {
        if (outer == null && OUTERMOST.get() == this) {
            OUTERMOST.remove();
            if (rollback) {
                DataStore.restore(snapshot);
                // the run shows it after the saves that it undid
                DataStore.done("rolled back: what the transaction saved and deleted above");
            }
        }
    }
}
