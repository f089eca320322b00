package kd.epm.eb.common.enums.dimensionEnums;

public enum MemberSelectFields {
;

    private final String code;
    private final String name;

    MemberSelectFields(String code, String name) {
        this.code = code;
        this.name = name;
    }
}
