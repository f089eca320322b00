/*
 * Keeps texts by key in one process-wide instance, with an optional deadline per key held in a
 * second map; an expired entry is removed only when get finds it, not by any timer.
 */
package kd.epm.eb.common.utils.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/** The shared cache of the process; values with a time to live are gone once it has passed. */
public class Cache implements ICache {
    private static final Cache INSTANCE = new Cache();

    private final Map<String, String> values = new ConcurrentHashMap<>();
    private final Map<String, Long> expiries = new ConcurrentHashMap<>();

    public static ICache get() {
        return INSTANCE;
    }

    @Override
    public String get(String key) {
        Long expiry = expiries.get(key);
        // A key with no deadline never expires; once the deadline has passed, both maps are
        // cleared and null is returned.
        if (expiry != null && expiry < System.currentTimeMillis()) {
            remove(key);
            return null;
        }
        return values.get(key);
    }

    @Override
    public void set(String key, String value) {
        // Clearing the deadline first makes a plain set permanent, so the timed set can call it
        // and then add its own deadline.
        expiries.remove(key);
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void set(String key, String value, long timeout, TimeUnit unit) {
        set(key, value);
        // A timeout of 5 SECONDS gives a deadline of the current time plus 5000 ms.
        expiries.put(key, System.currentTimeMillis() + unit.toMillis(timeout));
    }

    @Override
    public void remove(String key) {
        values.remove(key);
        expiries.remove(key);
    }
}
