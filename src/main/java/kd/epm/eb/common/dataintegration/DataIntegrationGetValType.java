/*
 * Has one constant, CONDITION, tied to the text code "condition".
 */
package kd.epm.eb.common.dataintegration;

public enum DataIntegrationGetValType {
    CONDITION("condition");

    private final String number;

    DataIntegrationGetValType(String number) {
        this.number = number;
    }
}
