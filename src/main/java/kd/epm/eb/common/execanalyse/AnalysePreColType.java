/*
 * Lists the preset analysis columns, each with a code used for lookup and a Chinese display name.
 * getColByNumber maps a code back to its constant, and getNumber returns the code.
 */
package kd.epm.eb.common.execanalyse;

public enum AnalysePreColType {
    AMOUNT_TOTAL("amount_total", "合计"),
    BALANCE("balance", "余额"),
    BUD_ACT_RATE("bud_act_rate", "预算执行率"),
    BUDGET("budget", "预算数"),
    OCCUPY("occupy", "预算占用数"),
    EXECUTE("execute", "预算执行数"),
    INIT_ACTUAL("init_actual", "预算初始实际数"),
    BUD_OCCUPY("bud_occupy", "在途预算数");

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
        // True only for BALANCE and BUD_ACT_RATE; every other constant returns false.
        return this == BALANCE || this == BUD_ACT_RATE;
    }

    public static AnalysePreColType getColByNumber(String number) {
        for (AnalysePreColType e : values()) {
            // An exact, case-sensitive match; an unknown or null number falls through to return
            // null.
            if (e.code.equals(number)) {
                return e;
            }
        }
        return null;
    }
}
