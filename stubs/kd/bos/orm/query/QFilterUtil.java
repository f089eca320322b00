// Stand-in for the host platform: helpers on filter values.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public final class QFilterUtil {
    private QFilterUtil() {
    }

    /** The values of an "in" filter's value (a collection, an array or one value), each once. */
    public static Object[] getWithoutDuplicateInValues(Object value) {
        if (value == null) {
            return null;
        }
        Set<Object> values = new LinkedHashSet<>();
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else if (value instanceof Object[]) {
            values.addAll(Arrays.asList((Object[]) value));
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else {
            values.add(value);
        }
        return values.toArray();
    }
}
