// Stand-in for the host platform: the locks that keep two users from editing the same data.
package kd.bos.form.operate;

public final class MutexHelper {

    private MutexHelper() {
    }

    /** Frees the lock of this entity's data for an operation; false when none was held (the stand-in's operations take none). */
    public static boolean release(String entity, String operation, String dataId) {
        return false;
    }
}
