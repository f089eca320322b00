// Stand-in for the host platform: a condition on the properties of an entity's records.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import kd.bos.launcher.DataStore;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String property;
    private String cp;
    private Object value;
    /** The filters joined to this one, in order, each with its "AND" or "OR". */
    private final List<QFilterNest> nests = new ArrayList<>();

    /** A filter joined to another by "AND" or "OR". */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public boolean isAnd() {
            return "AND".equals(op);
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** How the filter compares beyond its operator (a like's kind); none unless the host sets one. */
    public QFilterHint getQFilterHint() {
        return null;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** A filter from a plain expression; the stand-in knows the constant ones ("1=1", "1!=1"). */
    public static QFilter of(String expression) {
        return new QFilter(expression, null, null);
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** The joined filters (the stand-in keeps them in one level). */
    public List<QFilterNest> getNests(boolean includeChildren) {
        return new ArrayList<>(nests);
    }

    public String toSerializedString() {
        return com.alibaba.fastjson.JSON.toJSONString(toMap());
    }

    /** A filter as its JSON gives it back (property, cp, value and the joined filters under "nests"). */
    @JsonCreator
    @SuppressWarnings("unchecked")
    public static QFilter fromMap(Map<String, Object> map) {
        QFilter filter = new QFilter((String) map.get("property"), (String) map.get("cp"), map.get("value"));
        Object joined = map.get("nests");
        if (joined instanceof List) {
            for (Object item : (List<Object>) joined) {
                Map<String, Object> nest = (Map<String, Object>) item;
                QFilter other = fromMap((Map<String, Object>) nest.get("filter"));
                if ("OR".equals(nest.get("op"))) {
                    filter.or(other);
                } else {
                    filter.and(other);
                }
            }
        }
        return filter;
    }

    /** The filter as JSON writes it: property, cp, value and the joined filters. */
    @JsonValue
    Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("property", property);
        map.put("cp", cp);
        map.put("value", value);
        List<Object> joined = new ArrayList<>();
        for (QFilterNest nest : nests) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("op", nest.op);
            item.put("filter", nest.filter.toMap());
            joined.add(item);
        }
        map.put("nests", joined);
        return map;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("AND", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("OR", filter));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /**
     * Whether a record (values by property name; "a.b" for a property of a referenced record) meets the
     * condition; a property that is a whole number (as in "1 != 1") stands for itself.
     */
    public boolean test(Map<String, Object> record) {
        boolean result = cp == null ? constant() : compare(property.matches("-?\\d+") ? Long.valueOf(property) : DataStore.value(record, property));
        for (QFilterNest nest : nests) {
            result = nest.isAnd() ? result && nest.filter.test(record) : result || nest.filter.test(record);
        }
        return result;
    }

    private boolean constant() {
        String expression = property.replace(" ", "");
        if (expression.equals("1=1")) {
            return true;
        }
        if (expression.equals("1!=1") || expression.equals("1<>1") || expression.equals("1=0")) {
            return false;
        }
        throw new UnsupportedOperationException("filter expression " + property);
    }

    private boolean compare(Object actual) {
        String op = cp.trim().toLowerCase();
        switch (op) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return values().stream().anyMatch(v -> same(actual, v));
            case "not in":
                return values().stream().noneMatch(v -> same(actual, v));
            case "like":
                return like(actual);
            case "not like":
                return !like(actual);
            case "is null":
                return actual == null;
            case "is not null":
                return actual != null;
            case ">":
            case ">=":
            case "<":
            case "<=":
                if (actual == null || value == null) {
                    return false;
                }
                int order = order(actual, value);
                return op.equals(">") ? order > 0 : op.equals(">=") ? order >= 0 : op.equals("<") ? order < 0 : order <= 0;
            default:
                throw new IllegalArgumentException("compare operator " + cp);
        }
    }

    private boolean like(Object actual) {
        if (actual == null || value == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : value.toString().toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return actual.toString().matches("(?s)" + regex);
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().collect(Collectors.toList());
        }
        return value == null ? new ArrayList<>() : Arrays.asList(value);
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (isTime(a) || isTime(b)) {
            Long ta = time(a);
            Long tb = time(b);
            return ta != null && ta.equals(tb);
        }
        if (a instanceof Number || b instanceof Number || a instanceof Boolean || b instanceof Boolean) {
            return a.toString().equals(b.toString()) || order(a, b) == 0;
        }
        return a.toString().equals(b.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object a, Object b) {
        if ((isTime(a) || isTime(b)) && time(a) != null && time(b) != null) {
            return time(a).compareTo(time(b));
        }
        try {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        } catch (NumberFormatException e) {
            return a instanceof Comparable && a.getClass().isInstance(b) ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
        }
    }

    private static boolean isTime(Object v) {
        return v instanceof Date || v instanceof LocalDateTime || v instanceof LocalDate;
    }

    /** A time as milliseconds: a Date, a LocalDateTime or LocalDate (this zone), or "yyyy-MM-dd[ HH:mm:ss]"; null when it is none. */
    private static Long time(Object v) {
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        ZoneId zone = ZoneId.systemDefault();
        if (v instanceof LocalDateTime) {
            return ((LocalDateTime) v).atZone(zone).toInstant().toEpochMilli();
        }
        if (v instanceof LocalDate) {
            return ((LocalDate) v).atStartOfDay(zone).toInstant().toEpochMilli();
        }
        String text = v.toString().trim();
        try {
            return text.length() == 10 ? LocalDate.parse(text).atStartOfDay(zone).toInstant().toEpochMilli()
                    : LocalDateTime.parse(text.replace(' ', 'T')).atZone(zone).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(cp == null ? property : property + " " + cp + " " + value);
        for (QFilterNest nest : nests) {
            text.append(' ').append(nest.op.toLowerCase()).append(" (").append(nest.filter).append(')');
        }
        return text.toString();
    }
}
