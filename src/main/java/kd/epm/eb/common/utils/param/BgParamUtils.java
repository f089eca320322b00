package kd.epm.eb.common.utils.param;

import kd.epm.eb.common.params.ParamServiceHelper;

/** Typed system parameters (eb_param). */
public class BgParamUtils {

    public static String loadStringParam(String number) {
        return ParamServiceHelper.queryParam(number, null);
    }

    /** The parameter as a whole number kept between min and max; the default when not set or not a number. */
    public static int loadIntParam(String number, int defaultValue, int min, int max) {
        String value = loadStringParam(number);
        int result = defaultValue;
        if (value != null) {
            try {
                result = Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                result = defaultValue;
            }
        }
        return Math.max(min, Math.min(max, result));
    }

    public static boolean loadBooleanParam(String number) {
        String value = loadStringParam(number);
        return value != null && ("1".equals(value.trim()) || "true".equalsIgnoreCase(value.trim()));
    }
}
