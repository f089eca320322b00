package kd.epm.eb.common.enums;

public enum BgTemplateTypeEnum {
    EBFIX("EBFIX", "ebfix"),
    DYNAMIC("DYNAMIC", "dynamic");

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
