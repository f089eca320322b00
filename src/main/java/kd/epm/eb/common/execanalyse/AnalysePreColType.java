package kd.epm.eb.common.execanalyse;

public enum AnalysePreColType {
    AMOUNT_TOTAL("amount_total", "合计"),
    BALANCE("balance", "余额"),
    BUD_ACT_RATE("bud_act_rate", "预算执行率");

    private final String code;
    private final String name;

    AnalysePreColType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getNumber() {
        return code;
    }

    /** Whether the column's value is calculated from the other columns (not read from the cube). */
    public boolean getCanCalculate() {
        return this != AMOUNT_TOTAL;
    }

    public static AnalysePreColType getColByNumber(String number) {
        for (AnalysePreColType e : values()) {
            if (e.code.equals(number)) {
                return e;
            }
        }
        return null;
    }
}
