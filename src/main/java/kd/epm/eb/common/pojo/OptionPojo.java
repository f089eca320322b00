package kd.epm.eb.common.pojo;

public class OptionPojo {
    private String valueString;
    private String labelString;

    public void setLabelString(String labelString) {
        this.labelString = labelString;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }
}
