/*
 * Names two scheme types, each tied to a lowercase code that getVal returns.
 */
package kd.epm.eb.common.dataintegration;

public enum IntegrationSchemeType {
    BCM("bcm"),
    GL("gl");

    private final String number;

    IntegrationSchemeType(String number) {
        this.number = number;
    }

    public String getVal() {
        return number;
    }
}
