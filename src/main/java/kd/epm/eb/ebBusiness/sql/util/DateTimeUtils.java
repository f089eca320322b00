package kd.epm.eb.ebBusiness.sql.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats and parses dates with patterns.
 */
public class DateTimeUtils {
    static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String[] PATTERNS = {DATE_TIME, "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd",
            "EEE MMM dd HH:mm:ss zzz yyyy"};

    private DateTimeUtils() {
    }

    /** The date in the pattern; "" for no date. */
    public static String format(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    /** The date the text gives in the pattern; null when it is empty; text that does not match it throws. */
    public static Date parseDate(String text, String pattern) throws ParseException {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, PATTERNS[PATTERNS.length - 1].equals(pattern)
                ? Locale.ENGLISH : Locale.getDefault(Locale.Category.FORMAT));
        format.setLenient(false);
        return format.parse(text.trim());
    }

    /** A date from a Date, a time in milliseconds or a text in a usual pattern; null otherwise. */
    public static Date parseToDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value == null) {
            return null;
        }
        for (String pattern : PATTERNS) {
            try {
                return parseDate(value.toString(), pattern);
            } catch (ParseException e) {
                // not in this pattern: the next
            }
        }
        return null;
    }

    /** A date text in a usual pattern shown as yyyy-MM-dd HH:mm:ss; other text as it is. */
    public static String formatFromStr(String text) {
        Date date = parseToDate(text);
        return date == null ? (text == null ? "" : text) : format(date, DATE_TIME);
    }
}
