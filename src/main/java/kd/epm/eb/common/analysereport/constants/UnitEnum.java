package kd.epm.eb.common.analysereport.constants;

/** Amount units of an analysis export: the unit is the power of ten the amounts are divided by. */
public enum UnitEnum {
    YUAN(0),
    THOUSAND(3),
    TEN_THOUSAND(4),
    MILLION(6),
    HUNDRED_MILLION(8);

    private final int unit;

    UnitEnum(int unit) {
        this.unit = unit;
    }

    public int getUnit() {
        return unit;
    }
}
