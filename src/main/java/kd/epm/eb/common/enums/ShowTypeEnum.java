package kd.epm.eb.common.enums;

public enum ShowTypeEnum {
    NUMBER("1", "number"),
    NAME("2", "name"),
    NUMNAME("3", "numname"),
    ALL("4", "all");

    private final String code;
    private final String name;

    ShowTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getValue() {
        return code;
    }

    static ShowTypeEnum of(String code) {
        for (ShowTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    public static ShowTypeEnum getShowTypeByValue(String value) {
        return of(value);
    }
}
