/*
 * Two entity kinds, each holding a string code, "1" or "2", that getCode returns, alongside a
 * display name.
 */
package kd.epm.eb.common.templateperm;

public enum EntityTypeEnum {
    ENTITY("1", "组织"),
    DEFINED_PROPERTY("2", "自定义属性");

    private final String code;
    private final String name;

    EntityTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }
}
