package kd.epm.eb.common.enums.dimensionEnums;

public enum ViewMemberSelectFieldsEnum {
;

    private final String code;
    private final String name;

    ViewMemberSelectFieldsEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }
}
