/*
 * Evaluates a QFilter against one item's values held in a map, without a query. run compares the
 * filter's own property, operator and value, then folds in each nested filter from left to right,
 * so "a and b or c" is "(a and b) or c" with no precedence of and over or. The evaluator keeps the
 * item's values between calls and is given each new item through setValues.
 */
package kd.epm.eb.common.utils.control;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.orm.query.QFilter;

/**
 * Checks conditions (filters with their nested "and" and "or" filters) against the values of an
 * item held in memory, as the lists that filter their rows themselves do. The operator "LiKe" is a
 * "like" that ignores case.
 */
public class ConditionUtils {

    private static final ConditionUtils INSTANCE = new ConditionUtils();

    public static ConditionUtils get() {
        return INSTANCE;
    }

    /** Whether the item of the evaluator meets the filter and its nested filters, in their order. */
    public boolean run(QFilter filter, QFilterEvaluator evaluator) {
        boolean result = evaluator.evaluate(filter.getProperty(), filter.getCP(), filter.getValue());
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            // Short-circuiting skips a nested filter whose result cannot change the outcome, such
            // as an "and" after a false result.
            result = nest.isAnd() ? result && run(nest.getFilter(), evaluator) : result || run(nest.getFilter(), evaluator);
        }
        return result;
    }

    /** The values of an item (by property) and the comparisons of one condition. */
    public static class QFilterEvaluator {

        private Map<String, Object> values = new HashMap<>(16);

        public void setValues(Map<String, Object> values) {
            // A null map becomes an empty one, so every property then reads as null.
            this.values = values == null ? new HashMap<>(16) : values;
        }

        /** Whether the item's value of the property compares with the value as the operator says. */
        public boolean evaluate(String property, String cp, Object value) {
            Object actual = values.get(property);
            // A missing operator means equality; matching is done in lower case, but the spelling
            // as given is kept to tell "LiKe" from "like".
            String op = cp == null ? "=" : cp.trim();
            switch (op.toLowerCase()) {
                case "=":
                    return same(actual, value);
                case "!=":
                case "<>":
                    return !same(actual, value);
                case "in":
                    // The value may be a collection, an object array or a single value; a null
                    // value matches nothing, so "in" is false and "not in" true.
                    return collection(value).stream().anyMatch(v -> same(actual, v));
                case "not in":
                    return collection(value).stream().noneMatch(v -> same(actual, v));
                case "like":
                    return like(actual, value, "LiKe".equals(op));
                case "not like":
                    // "not like" never ignores case; a null on either side makes like false, so
                    // "not like" is then true.
                    return !like(actual, value, false);
                case "is null":
                    // An empty text counts as null.
                    return actual == null || actual.toString().isEmpty();
                case "is not null":
                    return actual != null && !actual.toString().isEmpty();
                case ">":
                    // A null on either side makes every ordering comparison false.
                    return actual != null && value != null && order(actual, value) > 0;
                case ">=":
                    return actual != null && value != null && order(actual, value) >= 0;
                case "<":
                    return actual != null && value != null && order(actual, value) < 0;
                case "<=":
                    return actual != null && value != null && order(actual, value) <= 0;
                default:
                    throw new IllegalArgumentException("compare operator " + cp);
            }
        }

        private static boolean like(Object actual, Object pattern, boolean ignoreCase) {
            if (actual == null || pattern == null) {
                return false;
            }
            StringBuilder regex = new StringBuilder();
            for (char c : pattern.toString().toCharArray()) {
                // Only % and _ are wildcards and every other character is quoted, so regex symbols
                // match literally: "a%b_" becomes \Qa\E.*\Qb\E. and matches "axxbz"; DOTALL lets %
                // span line breaks.
                regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
            }
            return Pattern.compile(regex.toString(), ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.DOTALL : Pattern.DOTALL)
                    .matcher(actual.toString()).matches();
        }

        private static Collection<?> collection(Object value) {
            if (value instanceof Collection) {
                return (Collection<?>) value;
            }
            if (value instanceof Object[]) {
                return Arrays.asList((Object[]) value);
            }
            return value == null ? Collections.emptyList() : Collections.singletonList(value);
        }

        private static boolean same(Object a, Object b) {
            if (a == null || b == null) {
                return a == b;
            }
            // Values equal as texts, or as numbers when both are Numbers, count as the same: 1 and
            // 1.0 differ as texts but compare equal as BigDecimals, while a number and the text
            // "1" match only by text.
            return a.toString().equals(b.toString()) || (number(a) != null && number(b) != null && number(a).compareTo(number(b)) == 0);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static int order(Object a, Object b) {
            BigDecimal na = number(a);
            BigDecimal nb = number(b);
            if (na != null && nb != null) {
                return na.compareTo(nb);
            }
            // Without two numbers, a Comparable is compared with a value of its own class,
            // otherwise the texts are compared, so "10" sorts before "9".
            return a instanceof Comparable && a.getClass().isInstance(b) ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
        }

        private static BigDecimal number(Object v) {
            if (v instanceof Number) {
                // Building from toString keeps a double's decimal text, so 0.1 stays 0.1 rather
                // than its binary expansion; a NaN or infinite double throws NumberFormatException
                // here.
                return new BigDecimal(v.toString());
            }
            return null;
        }
    }
}
