package kd.epm.eb.common.workbench;

/** States of a report on the workbench, with the colour shown for each. */
public enum ReportStateEnum {
    UNCOMMIT("A", "#999999"),
    COMMIT("B", "#276FF5"),
    APPROVING("C", "#FF991C"),
    APPROVED("D", "#1BA854"),
    REJECT("E", "#FB2323");

    private final String code;
    private final String name;

    ReportStateEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getNumber() {
        return code;
    }

    /** The colour that the report list shows for a report state number; grey for an unknown one. */
    public static String getColorByNumber(String number) {
        for (ReportStateEnum e : values()) {
            if (e.code.equals(number)) {
                return e.name;
            }
        }
        return UNCOMMIT.name;
    }
}
