package kd.epm.eb.common.workbench;

/** Orders period-like member numbers (e.g. "FY2023", "FY2023.Q1") by the years and numbers in them, newest first. */
public final class DateSortUtils {

    private DateSortUtils() {
    }

    /** Compares two numbers, newest first; numbers without digits come last, nulls after them. */
    public static int compareMembers(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        long na = digits(a);
        long nb = digits(b);
        if (na != nb) {
            return na < 0 ? 1 : (nb < 0 ? -1 : Long.compare(nb, na));
        }
        return b.compareTo(a);
    }

    private static long digits(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (Character.isDigit(c) && sb.length() < 18) {
                sb.append(c);
            }
        }
        return sb.length() == 0 ? -1 : Long.parseLong(sb.toString());
    }
}
