/*
 * Orders member numbers newest first: compareMembers puts nulls and digit-free numbers last, then
 * compares the digit groups numerically left to right, falling back to reverse text order.
 */
package kd.epm.eb.common.workbench;

/** Orders period-like member numbers (e.g. "FY2023", "FY2023.Q1") by the years and numbers in them, newest first. */
public final class DateSortUtils {

    private DateSortUtils() {
    }

    /** Compares two numbers, newest first; numbers without digits come last, nulls after them. */
    public static int compareMembers(String a, String b) {
        if (a == null || b == null) {
            // A null sorts after any non-null value; two nulls tie.
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        long na = digits(a);
        long nb = digits(b);
        // Digits on one side only: the digit-free side (-1) goes last.
        if (na != nb && (na < 0 || nb < 0)) {
            return na < 0 ? 1 : -1;
        }
        // Arguments swapped for newest first, so FY2023 precedes FY2022.
        int byGroups = compareGroups(b, a);
        if (byGroups != 0) {
            return byGroups;
        }
        return b.compareTo(a);
    }

    private static int compareGroups(String x, String y) {
        String[] gx = x.replaceAll("^\\D+", "").split("\\D+");
        String[] gy = y.replaceAll("^\\D+", "").split("\\D+");
        for (int i = 0; i < Math.min(gx.length, gy.length); i++) {
            // Stripping leading zeros but keeping one digit lets length decide first: "007" equals
            // "7", and "10" beats "9".
            String px = gx[i].replaceFirst("^0+(?=.)", "");
            String py = gy[i].replaceFirst("^0+(?=.)", "");
            int c = px.length() != py.length() ? Integer.compare(px.length(), py.length()) : px.compareTo(py);
            if (c != 0) {
                return c;
            }
        }
        // When the shared groups are equal, the swap puts the number with more groups first, so
        // FY2023.Q1 precedes FY2023.
        return Integer.compare(gx.length, gy.length);
    }

    private static long digits(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            // The 18-digit cap keeps Long.parseLong within range.
            if (Character.isDigit(c) && sb.length() < 18) {
                sb.append(c);
            }
        }
        return sb.length() == 0 ? -1 : Long.parseLong(sb.toString());
    }
}
