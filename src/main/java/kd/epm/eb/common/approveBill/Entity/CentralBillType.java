/*
 * Gives each bill kind the one-character code stored for it; getNumber returns that code, "0" to
 * "2".
 */
package kd.epm.eb.common.approveBill.Entity;

/**
 * 审批单类型：普通单、集中上报的主单、集中上报的子单
 */
public enum CentralBillType {
    Normal("0"),
    Main("1"),
    Child("2");

    private final String number;

    CentralBillType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
