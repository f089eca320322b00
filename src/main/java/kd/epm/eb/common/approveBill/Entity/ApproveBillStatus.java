/*
 * Maps each approval bill state to the one-letter code stored for it. getNumber returns that
 * letter.
 */
package kd.epm.eb.common.approveBill.Entity;

/**
 * 审批单状态（billstatus 的取值）
 */
public enum ApproveBillStatus {
    SAVE("A"),
    SUBMIT("B"),
    AUDIT("C"),
    REJECT("D"),
    DISCARD("E");

    private final String number;

    ApproveBillStatus(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
