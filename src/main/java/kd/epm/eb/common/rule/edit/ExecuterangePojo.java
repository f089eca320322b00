/*
 * Carries an execution range as a string value plus a disabled flag, each set through a setter
 * that returns this.
 */
package kd.epm.eb.common.rule.edit;

public class ExecuterangePojo {
    /**
     * Boxed, so null (never set) is a third state besides true and false.
     */
    private Boolean disabledBoolean;
    private String valueString;

    public ExecuterangePojo setValueString(String valueString) {
        this.valueString = valueString;
        return this;
    }

    public String getValueString() {
        return valueString;
    }

    public ExecuterangePojo setDisabledBoolean(Boolean disabledBoolean) {
        this.disabledBoolean = disabledBoolean;
        return this;
    }

    public Boolean getDisabledBoolean() {
        return disabledBoolean;
    }
}
