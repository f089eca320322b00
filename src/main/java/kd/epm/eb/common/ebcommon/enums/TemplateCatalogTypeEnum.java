/*
 * Has the single constant TEMPLATECATALOG, whose type string is "1".
 */
package kd.epm.eb.common.ebcommon.enums;

/**
 * 模板目录的类型
 */
public enum TemplateCatalogTypeEnum {
    TEMPLATECATALOG("1");

    private final String type;

    TemplateCatalogTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
