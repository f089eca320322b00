package kd.epm.eb.common.rule.edit;

public class ExecuterangePojo {
    private Boolean disabledBoolean;
    private String valueString;

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }

    public String getValueString() {
        return valueString;
    }

    public void setDisabledBoolean(Boolean disabledBoolean) {
        this.disabledBoolean = disabledBoolean;
    }
}
