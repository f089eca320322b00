// Stand-in for the host platform: the locks that keep two users from editing the same data.
package kd.bos.form.operate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MutexHelper {
    private static final Map<String, Boolean> LOCKS = new ConcurrentHashMap<>();

    private MutexHelper() {
    }

    /** Takes the lock of this entity's data for an operation; false when it is held. */
    public static boolean require(String entity, String operation, String dataId) {
        return LOCKS.putIfAbsent(entity + "/" + operation + "/" + dataId, Boolean.TRUE) == null;
    }

    public static boolean release(String entity, String operation, String dataId) {
        return LOCKS.remove(entity + "/" + operation + "/" + dataId) != null;
    }
}
