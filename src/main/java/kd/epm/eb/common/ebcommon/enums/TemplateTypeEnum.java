/*
 * Maps each template type to its int from 0 to 3, which equals its ordinal in declaration order.
 */
package kd.epm.eb.common.ebcommon.enums;

/**
 * 模板类型（eb_template.templatetype 的取值）
 */
public enum TemplateTypeEnum {
    FIX(0),
    DYNA(1),
    BUDGET(2),
    APPLY(3);

    private final int type;

    TemplateTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
