/*
 * The two template types have non-consecutive codes, so code and ordinal differ: EBFIX has ordinal
 * 0 but code "4".
 */
package kd.epm.eb.common.enums;

/**
 * 预算模板的类型（eb_templateentity.templatetype 的取值：动态表 1，固定表 4）
 */
public enum BgTemplateTypeEnum {
    EBFIX("4", "ebfix"),
    DYNAMIC("1", "dynamic");

    private final String code;
    private final String name;

    BgTemplateTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getNumber() {
        return code;
    }
}
