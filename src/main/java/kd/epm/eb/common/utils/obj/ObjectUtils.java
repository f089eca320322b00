package kd.epm.eb.common.utils.obj;

import java.math.BigDecimal;
import java.util.Objects;

/** Null-safe comparison of values. */
public class ObjectUtils {

    /** Whether two values are equal; numbers of any type compare by value. */
    public static boolean equals(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return Objects.equals(a, b);
    }
}
