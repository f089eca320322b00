package kd.epm.eb.common.enums;

public enum AdjustBillStateEnum {
    DISCARD("DISCARD", "discard"),
    PASS("PASS", "pass"),
    SAVE("SAVE", "save"),
    NOPASS("NOPASS", "nopass"),
    SUBMIT("SUBMIT", "submit"),
    AUDITING("AUDITING", "auditing"),
    CLOSE("CLOSE", "close");

    private final String code;
    private final String name;

    AdjustBillStateEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getShortNumber() {
        return code;
    }
}
