/*
 * Names two adjustment bill kinds, each carrying a lowercase number string.
 */
package kd.epm.eb.common.adjust;

public enum AdjustBillEnum {
    OVERALL("overall"),
    EXPENSE("expense");

    private final String number;

    AdjustBillEnum(String number) {
        this.number = number;
    }
}
