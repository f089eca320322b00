package kd.epm.eb.common.utils.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.pojo.MutexPojo;

/**
 * In-process locks by key: one runner of a keyed block at a time; and mutexes on objects being
 * edited (who edits what, by key), kept in the process.
 */
public class LockUtils {
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
    private static final Map<String, MutexPojo> MUTEXES = new ConcurrentHashMap<>();

    /** The key of an object under a prefix. */
    public static String getPrefixKeyString(String prefix, String key) {
        return prefix + "_" + key;
    }

    public static List<String> getPrefixKeyStringList(String prefix, Collection<Long> ids) {
        List<String> keys = new ArrayList<>();
        if (ids != null) {
            ids.forEach(id -> keys.add(getPrefixKeyString(prefix, String.valueOf(id))));
        }
        return keys;
    }

    /** The mutexes held on the keys. */
    public static List<MutexPojo> getMutexList(Collection<String> keys) {
        List<MutexPojo> list = new ArrayList<>();
        for (String key : keys) {
            MutexPojo mutex = MUTEXES.get(key);
            if (mutex != null) {
                list.add(mutex);
            }
        }
        return list;
    }

    /**
     * Takes the mutexes that are free or already the same user's; returns the mutexes held on the
     * keys afterwards (others' mutexes stay theirs).
     */
    public static List<MutexPojo> setMutexList(List<MutexPojo> mutexes) {
        List<String> keys = new ArrayList<>();
        for (MutexPojo mutex : mutexes) {
            keys.add(mutex.getKeyString());
            MUTEXES.merge(mutex.getKeyString(), mutex,
                    (held, wanted) -> held.getUserIdLong() != null && !held.getUserIdLong().equals(wanted.getUserIdLong()) ? held : wanted);
        }
        return getMutexList(keys);
    }

    /** Releases the mutexes on the keys (of the group, e.g. a model). */
    public static void removeMutexPojoList(String group, Collection<String> keys) {
        keys.forEach(MUTEXES::remove);
    }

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
