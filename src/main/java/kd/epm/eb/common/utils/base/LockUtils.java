package kd.epm.eb.common.utils.base;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.dataentity.resource.ResManager;

/** In-process locks by key: one runner of a keyed block at a time. */
public class LockUtils {
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    /** Runs the block holding the key's lock; refuses when another holds it. */
    public static void lock(String key, LambdaUtils.Block block) {
        ReentrantLock lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
        if (!lock.tryLock()) {
            throw new IllegalStateException(ResManager.loadKDString("其他用户正在操作，请稍后再试。", "LockUtils_0", "epm-eb-common"));
        }
        try {
            LambdaUtils.run(block);
        } finally {
            lock.unlock();
        }
    }

    /** Drops the key's lock, so that the next runner gets a fresh one. */
    public static void forceUnlock(String key) {
        LOCKS.remove(key);
    }
}
