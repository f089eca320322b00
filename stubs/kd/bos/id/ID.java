// Stand-in for the host platform: new ids, from the in-memory store's counter.
package kd.bos.id;

import kd.bos.launcher.DataStore;

public final class ID {
    private ID() {
    }

    public static long genLongId() {
        return DataStore.nextId();
    }
}
