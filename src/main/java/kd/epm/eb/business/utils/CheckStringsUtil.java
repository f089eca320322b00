package kd.epm.eb.business.utils;

import java.util.regex.Pattern;

/**
 * Checks of the numbers (codes) users type.
 */
public class CheckStringsUtil {

    private static final Pattern LETTER_FIRST = Pattern.compile("^[A-Za-z][A-Za-z0-9]*$");
    private static final Pattern LETTERS_AND_DIGITS = Pattern.compile("^[A-Za-z0-9]+$");

    private CheckStringsUtil() {
    }

    /** Half-width letters and digits only, not starting with a digit. */
    public static boolean check(String number) {
        return number != null && LETTER_FIRST.matcher(number).matches();
    }

    /** Half-width letters and digits only; a digit may come first. */
    public static boolean checkAllowNumStart(String number) {
        return number != null && LETTERS_AND_DIGITS.matcher(number).matches();
    }

    /** The number of a custom property value: half-width letters and digits only. */
    public static boolean checkAllowNumStartForCustonProperty(String number) {
        return checkAllowNumStart(number);
    }
}
