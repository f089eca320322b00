package kd.epm.eb.common.utils.period;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Order of budget period numbers of one kind, e.g. "M_M02" before "M_M10". */
public class BgPeriodHelper {
    private static final Pattern TRAILING_NUMBER = Pattern.compile("^(.*?)(\\d+)$");

    /** Compares two period numbers by their trailing number when their prefixes agree, else as texts. */
    public static int compareTo(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        Matcher ma = TRAILING_NUMBER.matcher(a);
        Matcher mb = TRAILING_NUMBER.matcher(b);
        if (ma.matches() && mb.matches() && ma.group(1).equals(mb.group(1))) {
            return Long.compare(Long.parseLong(ma.group(2)), Long.parseLong(mb.group(2)));
        }
        return a.compareTo(b);
    }
}
