// Stand-in for the host platform: values cached for the current thread.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    private ThreadCache() {
    }

    /** The cached value of the key, computed by the supplier the first time. */
    public static Object get(String key, Supplier<?> supplier) {
        Map<String, Object> values = VALUES.get();
        if (!values.containsKey(key)) {
            values.put(key, supplier.get());
        }
        return values.get(key);
    }

    /** The launcher's hook: forgets the current thread's values. */
    public static void clear() {
        VALUES.get().clear();
    }
}
