/*
 * Lists template dimension config types; getValue returns each type's stored number.
 */
package kd.epm.eb.common.applyTemplate;

public enum TempDimConfigType {
    HIDEDIM("hidedim");

    private final String number;

    TempDimConfigType(String number) {
        this.number = number;
    }

    public String getValue() {
        return number;
    }
}
