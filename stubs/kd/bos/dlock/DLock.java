// Stand-in for the host platform: a named lock, held in this process.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {
    /**
     * These static maps live in one JVM, so a lock binds only threads of this process, unlike the
     * platform's DLock, which is a distributed lock shared across servers.
     */
    private static final Map<String, Semaphore> LOCKS = new ConcurrentHashMap<>();
    private static final Map<String, ReentrantLock> REENTRANT = new ConcurrentHashMap<>();

    private final String key;
    private final boolean reentrant;
    private int held;

    private DLock(String key, boolean reentrant) {
        this.key = key;
        this.reentrant = reentrant;
    }

    public static DLock create(String key) {
        return new DLock(key, false);
    }

    public static DLock createReentrant(String key) {
        return new DLock(key, true);
    }

    public DLock fastMode() {
        return this;
    }

    public boolean tryLock() {
        boolean got = reentrant ? REENTRANT.computeIfAbsent(key, k -> new ReentrantLock()).tryLock()
                : LOCKS.computeIfAbsent(key, k -> new Semaphore(1)).tryAcquire();
        if (got) {
            held++;
        }
        return got;
    }

    /** Waits up to the given milliseconds for the lock. */
    public boolean tryLock(long millis) {
        try {
            boolean got = reentrant ? REENTRANT.computeIfAbsent(key, k -> new ReentrantLock()).tryLock(millis, TimeUnit.MILLISECONDS)
                    : LOCKS.computeIfAbsent(key, k -> new Semaphore(1)).tryAcquire(millis, TimeUnit.MILLISECONDS);
            if (got) {
                held++;
            }
            return got;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void unlock() {
        if (held == 0) {
            return;
        }
        held--;
        if (reentrant) {
            REENTRANT.get(key).unlock();
        } else {
            LOCKS.get(key).release();
        }
    }

    @Override
    public void close() {
        while (held > 0) {
            unlock();
        }
    }
}
