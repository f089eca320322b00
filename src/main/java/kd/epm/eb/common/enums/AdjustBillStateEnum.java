package kd.epm.eb.common.enums;

/**
 * The states of an adjustment bill as its billstatus holds them: A saved (暂存), B submitted, C passed,
 * D not passed (审核不通过), E in approval, F closed, H discarded (废弃).
 */
public enum AdjustBillStateEnum {
    DISCARD("H", "discard"),
    PASS("C", "pass"),
    SAVE("A", "save"),
    NOPASS("D", "nopass"),
    SUBMIT("B", "submit"),
    AUDITING("E", "auditing"),
    CLOSE("F", "close");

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
