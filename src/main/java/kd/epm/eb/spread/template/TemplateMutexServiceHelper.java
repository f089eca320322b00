package kd.epm.eb.spread.template;

public class TemplateMutexServiceHelper {

    public static boolean checkIsLock(Long arg0, Long arg1) {
        throw new UnsupportedOperationException("checkIsLock");
    }

    public static boolean checkOtherIsLock(long arg0, long arg1) {
        throw new UnsupportedOperationException("checkOtherIsLock");
    }

    public static void lock(Long arg0, Long arg1) {
        throw new UnsupportedOperationException("lock");
    }

    public static void unlock(Long arg0, Long arg1) {
        throw new UnsupportedOperationException("unlock");
    }
}
