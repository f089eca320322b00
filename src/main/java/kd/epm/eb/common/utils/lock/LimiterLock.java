package kd.epm.eb.common.utils.lock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

/** A slot of a limited action (per key and action), held from acquire to release. */
public class LimiterLock {
    private static final Map<String, Semaphore> SLOTS = new ConcurrentHashMap<>();

    private final Semaphore semaphore;
    private boolean released;

    private LimiterLock(Semaphore semaphore) {
        this.semaphore = semaphore;
    }

    /** Takes a slot; throws LimiterLockException when all are taken. */
    public static LimiterLock acquire(String key, LimiterBizEnum biz) {
        Semaphore semaphore = SLOTS.computeIfAbsent(key + "#" + biz.name(), k -> new Semaphore(biz.getPermits()));
        if (!semaphore.tryAcquire()) {
            throw new LimiterLockException(ResManager.loadKDString("当前%1的人数过多，请稍后再试。",
                    "LimiterLock_0", "epm-eb-common", biz.getName()));
        }
        return new LimiterLock(semaphore);
    }

    /** Frees the slot; null (no slot was taken) does nothing. */
    public static void release(LimiterLock lock) {
        if (lock != null && !lock.released) {
            lock.released = true;
            lock.semaphore.release();
        }
    }

    /** Checks that a slot is free (takes and frees it); throws LimiterLockException when none is. */
    public static void acquireAndReleas(String key, LimiterBizEnum biz) {
        release(acquire(key, biz));
    }

    /** As acquireAndReleas, showing the refusal on the view; whether a slot was free. */
    public static boolean acquireAndReleas(IFormView view, String key, LimiterBizEnum biz) {
        try {
            acquireAndReleas(key, biz);
            return true;
        } catch (LimiterLockException e) {
            view.showTipNotification(e.getMessage());
            return false;
        }
    }
}
