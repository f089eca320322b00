package kd.epm.eb.common.enums;

public enum DataTypeEnum {
    DATETP("1", "datetp"),
    ENUMTP("2", "enumtp");

    private final String code;
    private final String name;

    DataTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getOIndex() {
        return code;
    }
}
