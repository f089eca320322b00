package kd.epm.eb.common.enums;

/** How a rule formula's account aggregates. */
public enum AggType {
    SUM(0), FINANCE(1), YEARVALUE(2);

    private final int index;

    AggType(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
