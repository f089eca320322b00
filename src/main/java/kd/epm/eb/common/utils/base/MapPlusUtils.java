/*
 * Pairs the arguments in order into an insertion-ordered map: ("a","1","b") gives {a=1}, because a
 * trailing key without a value is dropped; a repeated key takes its later value.
 */
package kd.epm.eb.common.utils.base;

import java.util.LinkedHashMap;
import java.util.Map;

/** Maps made from key, value, key, value... */
public class MapPlusUtils {

    public static Map<String, String> getStringMap(String... keysAndValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
