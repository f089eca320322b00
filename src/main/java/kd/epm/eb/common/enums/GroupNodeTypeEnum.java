package kd.epm.eb.common.enums;

public enum GroupNodeTypeEnum {
    COLLAPSE("1", "collapse"),
    EXPEND("2", "expend"),
    NONE("3", "none");

    private final String code;
    private final String name;

    GroupNodeTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getIndex() {
        return code;
    }
}
