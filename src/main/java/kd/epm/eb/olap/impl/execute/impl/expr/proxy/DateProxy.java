/*
 * Turns formula date texts into a day count: parse tries each pattern strictly, and
 * parse2StringExpr counts whole days from a fixed base day to the parsed calendar day.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.proxy;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import kd.epm.eb.olap.impl.execute.impl.expr.expr.DateExpr;

/** Reads dates of rule formulas ("yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd"). */
public class DateProxy {

    /**
     * Tried in order, and the first whose strict parse formats back to the same text wins; a text
     * with a time fails the date-only patterns, is read by the last, and its time is later
     * dropped.
     */
    private static final String[] PATTERNS = {"yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd", "yyyy-MM-dd HH:mm:ss"};

    /** The date of a text as a DateExpr; its OA date is null when the text is no date. */
    public static DateExpr parse2StringExpr(String text) {
        Date date = parse(text);
        if (date == null) {
            return new DateExpr(text, null);
        }
        Calendar base = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        base.clear();
        base.set(1899, Calendar.DECEMBER, 30);
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.clear();
        // Year, month and day are read in the default zone, where SimpleDateFormat parsed them,
        // then set at midnight UTC like the base, so the difference is whole days free of clock
        // shifts.
        Calendar local = Calendar.getInstance();
        local.setTime(date);
        day.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
        double days = (day.getTimeInMillis() - base.getTimeInMillis()) / 86400000d;
        return new DateExpr(text, days);
    }

    private static Date parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            try {
                Date d = format.parse(text.trim());
                if (format.format(d).equals(text.trim())) {
                    return d;
                }
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }
}
