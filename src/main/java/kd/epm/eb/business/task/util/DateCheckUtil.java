package kd.epm.eb.business.task.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Checks that a text is a date written exactly in a pattern.
 */
public class DateCheckUtil {
    private DateCheckUtil() {
    }

    /**
     * Whether the text, of the given length, is a real date in the pattern (YYYY is read as the
     * calendar year); its length must be the pattern's.
     */
    public static boolean isLegalDate(int length, String text, String pattern) {
        if (text == null || pattern == null || length != pattern.length() || text.length() != length) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern.replace('Y', 'y').replace('D', 'd'));
        format.setLenient(false);
        try {
            return format.format(format.parse(text)).equals(text);
        } catch (ParseException e) {
            return false;
        }
    }
}
