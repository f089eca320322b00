package kd.epm.eb.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Dates to text and back. */
public class DateTimeUtils {
    private static final String[] FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"};

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** The date of the text in the pattern, or null when it is not one. */
    public static Date parseDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /** The value as a date: a date, epoch milliseconds, or a text in one of the usual formats; null else. */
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
        for (String pattern : FORMATS) {
            Date date = parseDate(value.toString(), pattern);
            if (date != null) {
                return date;
            }
        }
        return null;
    }

    /** A date text (e.g. from a record) shown as "yyyy-MM-dd HH:mm:ss"; "" when it is no date. */
    public static String formatFromStr(String text) {
        Date date = parseToDate(text);
        return date == null ? "" : format(date, FORMATS[0]);
    }
}
