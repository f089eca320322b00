/*
 * One choice with a value and a label, both strings, set through chained setters.
 */
package kd.epm.eb.common.pojo;

public class OptionPojo {
    private String valueString;
    private String labelString;

    public OptionPojo setLabelString(String labelString) {
        this.labelString = labelString;
        return this;
    }

    public OptionPojo setValueString(String valueString) {
        this.valueString = valueString;
        return this;
    }
}
