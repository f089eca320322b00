/*
 * Reads a parameter value of model 0, with a default supplied by the caller.
 */
package kd.epm.eb.common.params;

/**
 * 系统参数：eb_param 中体系 0 的参数（见 ParamQueryServiceHelper）
 */
public class ParamServiceHelper {

    /** 参数值；没有该参数时返回默认值 */
    public static String queryParam(String number, String defaultValue) {
        String value = ParamQueryServiceHelper.getRawValue(0L, number);
        // Only null falls back to the default; an empty stored value is returned as it is.
        return value == null ? defaultValue : value;
    }
}
