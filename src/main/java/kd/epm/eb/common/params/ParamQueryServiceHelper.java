/*
 * Reads parameter values. getRawValue picks the model's own row over the global row. getString
 * adds the enum default when neither row exists. The typed readers parse that text. The child
 * readers look up a key in the JSON value and fall back to the same key in the default JSON.
 */
package kd.epm.eb.common.params;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 体系参数的读取：参数值存于 eb_param（体系 model、编码 number、值 value），体系 0 为全局参数；
 * 体系未设置时取参数的默认值。JSON 参数的子项按键读取。
 */
public class ParamQueryServiceHelper {
    static final String ENTITY = "eb_param";

    /** 参数的值（文本） */
    static String getString(long modelId, ParamEnum param) {
        // The enum name is the stored number, so BG022 looks up rows whose number is "BG022".
        String value = getRawValue(modelId, param.name());
        return value == null ? param.getDefaultValue() : value;
    }

    /**
     * The parameter's value: the model's, else the global one (model 0); null when neither is set.
     * The one store of parameters: the other readers of parameters go through here.
     */
    public static String getRawValue(Long modelId, String number) {
        String global = null;
        // One query fetches every model's row for this number, and the loop picks the right row in
        // memory.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "model,value", new QFilter("number", "=", number).toArray())) {
            long model = row.getLong("model");
            // A null or 0 modelId never matches here, so only the global value can be returned.
            // Returning at once gives the model's row priority even when the global row comes
            // first in the results.
            if (modelId != null && modelId != 0L && model == modelId) {
                return row.getString("value");
            }
            // If several global rows exist, the last one the loop sees wins.
            if (model == 0L) {
                global = row.getString("value");
            }
        }
        return global;
    }

    public static boolean getBoolean(long modelId, ParamEnum param) {
        String value = getString(modelId, param);
        // Only "true" in any letter case, or "1", counts as true; "yes", "0" or a blank value give
        // false.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    public static int getInt(long modelId, ParamEnum param) {
        String value = getString(modelId, param);
        // A blank value gives 0; text such as "1.5" or "abc" makes parseInt throw
        // NumberFormatException.
        return value == null || value.trim().isEmpty() ? 0 : Integer.parseInt(value.trim());
    }

    public static long getLong(long modelId, ParamEnum param) {
        String value = getString(modelId, param);
        return value == null || value.trim().isEmpty() ? 0L : Long.parseLong(value.trim());
    }

    public static JSONObject getJSON(long modelId, ParamEnum param) {
        String value = getString(modelId, param);
        // Blank text, or text that parses to null, yields an empty JSONObject, so callers never
        // receive null; malformed text makes the parser throw.
        JSONObject json = value == null || value.trim().isEmpty() ? null : JSON.parseObject(value);
        return json == null ? new JSONObject() : json;
    }

    /** JSON 参数的子项；体系的值没有该子项时取默认值的子项 */
    public static Object getChildValue(long modelId, ParamEnum param, String childKey) {
        JSONObject json = getJSON(modelId, param);
        // containsKey is true even when the key maps to null, so a stored null child is returned
        // as null without looking at the default. For example, BG012 stored as {} misses
        // "reporttitle" and falls back to the default's "0".
        if (json.containsKey(childKey)) {
            return json.get(childKey);
        }
        // The default text is parsed again on each call; for a parameter whose default is not JSON
        // this parse fails.
        return JSON.parseObject(param.getDefaultValue()).get(childKey);
    }

    public static String getChildString(long modelId, ParamEnum param, String childKey) {
        Object value = getChildValue(modelId, param, childKey);
        return value == null ? null : value.toString();
    }

    public static int getChildInt(long modelId, ParamEnum param, String childKey) {
        Object value = getChildValue(modelId, param, childKey);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        // A Number is truncated by intValue, so 2.9 gives 2; other values are parsed as text, so
        // "12" gives 12. With no stored row, BG065's "defaultloadrow" gives 100.
        return value == null || value.toString().trim().isEmpty() ? 0 : Integer.parseInt(value.toString().trim());
    }

}
