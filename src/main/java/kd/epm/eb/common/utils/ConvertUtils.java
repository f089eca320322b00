package kd.epm.eb.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Conversions of values: to long, to decimal, dates from and to text, comparisons. */
public class ConvertUtils {
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd"};

    /** The value as a long; 0 for null, blank or what is not a number. */
    public static Long toLong(Object value) {
        return IDUtils.toLong(value);
    }

    /** The value as a decimal; 0 for null, blank or what is not a number. */
    public static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /** The number with the given count of decimals, rounded half up. */
    public static String formatDouble(Double value, int scale) {
        BigDecimal number = value == null ? BigDecimal.ZERO : BigDecimal.valueOf(value);
        return number.setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }

    /** The date of a text in one of the usual formats, or null. */
    public static Date from(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        for (String format : DATE_FORMATS) {
            try {
                SimpleDateFormat parser = new SimpleDateFormat(format);
                parser.setLenient(false);
                return parser.parse(text.trim());
            } catch (ParseException e) {
                // next format
            }
        }
        return null;
    }

    public static String toDateString(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public static int compareValue(int a, int b) {
        return Integer.compare(a, b);
    }

    /** Compares texts, as numbers when both are numbers; null first. */
    public static int compareValue(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        try {
            return new BigDecimal(a.trim()).compareTo(new BigDecimal(b.trim()));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }
}
