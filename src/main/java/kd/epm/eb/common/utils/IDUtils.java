package kd.epm.eb.common.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Ids: a null or 0 id is empty; ids come as numbers or strings and are turned into longs. */
public class IDUtils {

    public static boolean isNull(Long id) {
        return id == null || id == 0L;
    }

    public static boolean isNull(long id) {
        return id == 0L;
    }

    public static boolean isNotNull(Long id) {
        return !isNull(id);
    }

    public static boolean isNotNull(long id) {
        return id != 0L;
    }

    public static boolean isEmptyLong(Long id) {
        return isNull(id);
    }

    public static boolean isEmptyLong(long id) {
        return id == 0L;
    }

    public static boolean isNotEmptyLong(Long id) {
        return !isNull(id);
    }

    public static boolean isNotEmptyLong(long id) {
        return id != 0L;
    }

    /** Whether the value is null, blank or the id 0. */
    public static boolean isEmptyObj(Object value) {
        return toLong(value) == 0L;
    }

    /** The id as a long: 0 for null, blank or what is not a number. */
    public static Long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            try {
                return new BigDecimal(text).longValue();
            } catch (NumberFormatException e2) {
                return 0L;
            }
        }
    }

    public static List<Long> toLongs(List<?> values) {
        return toLongList(values);
    }

    public static Set<Long> toLongs(Set<?> values) {
        Set<Long> ids = new LinkedHashSet<>();
        if (values != null) {
            for (Object value : values) {
                ids.add(toLong(value));
            }
        }
        return ids;
    }

    public static List<Long> toLongs(Collection<?> values) {
        return toLongList(values);
    }

    public static List<Long> toLongs(String[] values) {
        List<Long> ids = new ArrayList<>();
        if (values != null) {
            for (String value : values) {
                ids.add(toLong(value));
            }
        }
        return ids;
    }

    private static List<Long> toLongList(Collection<?> values) {
        List<Long> ids = new ArrayList<>();
        if (values != null) {
            for (Object value : values) {
                ids.add(toLong(value));
            }
        }
        return ids;
    }

    /** The id as text: "" for null. */
    public static String toString(Object id) {
        return id == null ? "" : String.valueOf(id instanceof Number ? ((Number) id).longValue() : id).trim();
    }

    /** The ids as text, each once, in their order. */
    public static Set<String> toStringCollection(Collection<?> ids) {
        Set<String> list = new LinkedHashSet<>();
        if (ids != null) {
            for (Object id : ids) {
                list.add(toString(id));
            }
        }
        return list;
    }

    /** Whether two ids are the same id, whatever their types. */
    public static boolean equals(Object a, Object b) {
        return toLong(a).longValue() == toLong(b).longValue();
    }
}
