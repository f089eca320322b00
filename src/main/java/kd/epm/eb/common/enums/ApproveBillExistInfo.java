package kd.epm.eb.common.enums;

/**
 * The state of the approval bill of a report: none, rejected, in approval or completed. Its value
 * is 0 where the report may still be edited (no bill, or the bill was rejected).
 */
public enum ApproveBillExistInfo {
    EMPTY(0), REJECT(0), SUBMIT(1), COMPLETED(2);

    private final int value;

    ApproveBillExistInfo(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
