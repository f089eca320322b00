// Stand-in for the host platform: a condition on the properties of an entity's records.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();
    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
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

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        ors.add(filter);
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether a record (values by property name; "a.b" for a property of a referenced record) meets the condition. */
    public boolean test(Map<String, Object> record) {
        boolean result = compare(record.get(property));
        for (QFilter and : ands) {
            result = result && and.test(record);
        }
        for (QFilter or : ors) {
            result = result || or.test(record);
        }
        return result;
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
                return actual != null && actual.toString().matches(value.toString().replace("%", ".*").replace("_", "."));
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

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().collect(java.util.stream.Collectors.toList());
        }
        return value == null ? new ArrayList<>() : Arrays.asList(value);
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number || b instanceof Number || a instanceof Boolean || b instanceof Boolean) {
            return a.toString().equals(b.toString()) || order(a, b) == 0;
        }
        return a.toString().equals(b.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object a, Object b) {
        try {
            return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString()));
        } catch (NumberFormatException e) {
            return a instanceof Comparable && a.getClass().isInstance(b) ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
        }
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (ands.isEmpty() ? "" : " and " + ands) + (ors.isEmpty() ? "" : " or " + ors);
    }
}
