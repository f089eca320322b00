/*
 * Lists each parameter with the name of the ParamQueryServiceHelper reader meant for it and the
 * default text. The reader names are plain strings, so the compiler does not check them against
 * the helper. getString returns getDefaultValue when neither the model nor the global row holds a
 * value.
 */
package kd.epm.eb.common.params;

/**
 * 体系参数：编码即枚举名；method 为 ParamQueryServiceHelper 上读取它的方法（参数为 long 体系 id 与本枚举），
 * defaultValue 为体系未设置时的值（JSON 参数为 JSON 文本）
 */
public enum ParamEnum {
    BG007("getBoolean", "false"),
    BG008("getBoolean", "false"),
    BG010("getJSON", "{\"adjustcolor\":\"#FB2323\"}"),
    BG011("getJSON", "{}"),
    BG012("getJSON", "{\"reporttitle\":\"0\"}"),
    BG013("getBoolean", "false"),
    BG018("getBoolean", "false"),
    /**
     * When no value is stored, getLong(modelId, BG022) parses this "1" to 1L.
     */
    BG022("getLong", "1"),
    BG025("getBoolean", "false"),
    BG026("getInt", "0"),
    BG027("getBoolean", "false"),
    BG034("getBoolean", "false"),
    /**
     * With no stored value, getChildInt for any of these three keys reads 0 from this default.
     */
    BG039("getJSON", "{\"shrek_page_type\":0,\"custom_shrek_page\":0,\"custom_shrek_cart_page\":0}"),
    BG040("getInt", "0"),
    BG044("getInt", "0"),
    BG062("getBoolean", "false"),
    BG065("getJSON", "{\"defaultloadrow\":100}"),
    BG067("getBoolean", "false"),
    BG068("getBoolean", "false"),
    BG072("getBoolean", "false"),
    BG075("getInt", "0"),
    BG090("getJSON", "{}"),
    /** 隐藏的全局参数：维度成员映射一次显示的行数上限 */
    BGC_HIDE_001("getInt", "10000");

    private final String method;
    private final String defaultValue;

    ParamEnum(String method, String defaultValue) {
        this.method = method;
        this.defaultValue = defaultValue;
    }

    public String getMethod() {
        return method;
    }

    /** 体系未设置时的值 */
    String getDefaultValue() {
        // Package-private, so only code in this package reads the defaults directly; other callers
        // get them through the helper's readers.
        return defaultValue;
    }
}
