package kd.epm.eb.common.utils.base;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.TreeMap;
import java.util.Map;
import java.util.UUID;

/** Texts: ids, "{}" templates and the positions of tokens. */
public class StrUtils {

    /** A uuid without dashes. */
    public static String getSimpleUuidIdString() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** A uuid without dashes after the current time (yyyyMMddHHmmssSSS). */
    public static String getUuidIdWithDataString() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + getSimpleUuidIdString();
    }

    /** Fills each "{}" of the template with the next argument. */
    public static String format(String template, Object... args) {
        if (template == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        int from = 0;
        int arg = 0;
        int at;
        while ((at = template.indexOf("{}", from)) >= 0) {
            out.append(template, from, at);
            out.append(args != null && arg < args.length ? String.valueOf(args[arg++]) : "{}");
            from = at + 2;
        }
        out.append(template.substring(from));
        return out.toString();
    }

    /** The text, the number and the suffix one after the other. */
    public static String append(String prefix, double value, String suffix) {
        return (prefix == null ? "" : prefix) + value + (suffix == null ? "" : suffix);
    }

    /** Where each token occurs in the text: start index to token, in order; longer tokens win. */
    public static Map<Integer, String> getIndexStringMap(String text, Set<String> tokens) {
        Map<Integer, String> map = new TreeMap<>();
        if (text == null || tokens == null) {
            return map;
        }
        for (String token : tokens) {
            if (token == null || token.isEmpty()) {
                continue;
            }
            int at = text.indexOf(token);
            while (at >= 0) {
                String old = map.get(at);
                if (old == null || old.length() < token.length()) {
                    map.put(at, token);
                }
                at = text.indexOf(token, at + token.length());
            }
        }
        return map;
    }

    /** Full-width characters turned into their half-width forms. */
    public static String getDbcString(String text) {
        if (text == null) {
            return null;
        }
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '\u3000') {
                chars[i] = ' ';
            } else if (chars[i] > '\uFF00' && chars[i] < '\uFF5F') {
                chars[i] = (char) (chars[i] - 65248);
            }
        }
        return new String(chars);
    }

    /** The values as texts joined by the separator; "" for none. */
    public static String join(String separator, Collection<?> values) {
        if (values == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (Object value : values) {
            if (out.length() > 0) {
                out.append(separator);
            }
            out.append(value);
        }
        return out.toString();
    }
}
