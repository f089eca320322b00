package kd.epm.eb.common.execanalyse;

public enum AnalysePreColType {
    BUD_ACT_RATE("bud_act_rate"),
    BALANCE("balance"),
    AMOUNT_TOTAL("amount_total");

    private final String number;

    AnalysePreColType(String number) {
        this.number = number;
    }

    public Object getCanCalculate() {
        return null;
    }
}
