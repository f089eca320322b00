/*
 * Formula kinds of a template. getNumber returns the upper-case code, e.g. "ENTITY_PAGEVIEW", and
 * getDesc the lower-case form, e.g. "entity_pageview".
 */
package kd.epm.eb.common.enums.template;

public enum FormulaTypeEnum {
    ENTITY_PAGEVIEW("ENTITY_PAGEVIEW", "entity pageview", "entity_pageview"),
    DATATYPE("DATATYPE", "datatype", "datatype");

    private final String code;
    private final String name;
    private final String desc;

    FormulaTypeEnum(String code, String name, String desc) {
        this.code = code;
        this.name = name;
        this.desc = desc;
    }

    public String getNumber() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
