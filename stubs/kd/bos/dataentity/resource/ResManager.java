// Stand-in for the host platform: its resource manager. Texts come back in the language they are written in.
package kd.bos.dataentity.resource;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {
    private static final Pattern PLACE = Pattern.compile("%(\\d+)(?!\\$)");

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return loadResFormat(text, resourceId, project, args);
    }

    /** The text with its places filled from the arguments: %1, %2 ... and those of String.format (%s, %1$s). */
    public static String loadResFormat(String text, String resourceId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        Matcher place = PLACE.matcher(text);
        StringBuffer out = new StringBuffer();
        while (place.find()) {
            int index = Integer.parseInt(place.group(1)) - 1;
            String value = index >= 0 && index < args.length ? String.valueOf(args[index]) : place.group();
            place.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        place.appendTail(out);
        String filled = out.toString();
        return filled.matches("(?s).*%(\\d+\\$)?s.*") ? String.format(filled, args) : filled;
    }

    /** The text as a text of the current language. */
    public static LocaleString getLocaleString(String text, String resourceId, String project) {
        return new LocaleString(text);
    }

    public static String getLanguage() {
        return Locale.getDefault().toLanguageTag().replace('-', '_');
    }
}
