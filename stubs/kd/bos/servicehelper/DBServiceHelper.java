// Stand-in for the host platform: new ids, from the in-memory store's counter.
package kd.bos.servicehelper;

import kd.bos.launcher.DataStore;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return DataStore.nextId();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.nextId();
        }
        return ids;
    }

    public static String genStringId() {
        return Long.toString(DataStore.nextId(), 36);
    }
}
