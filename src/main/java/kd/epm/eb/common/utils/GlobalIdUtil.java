/*
 * Hands out increasing long ids from one shared atomic counter: each id is the current millisecond
 * shifted left by 12 bits, or one more than the last id given when that is not larger. The batch
 * and text methods call the single-id method once per id.
 */
package kd.epm.eb.common.utils;

import java.util.concurrent.atomic.AtomicLong;

/** New ids, unique in the process: the time in milliseconds shifted left, plus a sequence. */
public class GlobalIdUtil {
    private static final AtomicLong LAST = new AtomicLong();

    public static long genGlobalLongId() {
        long candidate = System.currentTimeMillis() << 12;
        while (true) {
            long last = LAST.get();
            // With last = 4096000 in the same millisecond, the candidate is 4096000 and next
            // becomes 4096001; more than 4096 ids in one millisecond run ahead of the clock.
            long next = Math.max(candidate, last + 1);
            // A failed swap means another thread moved LAST, so the loop rereads it and tries
            // again.
            if (LAST.compareAndSet(last, next)) {
                return next;
            }
        }
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genGlobalLongId();
        }
        return ids;
    }

    public static String genStringId() {
        return String.valueOf(genGlobalLongId());
    }

    public static String[] genStringIds(int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genStringId();
        }
        return ids;
    }
}
