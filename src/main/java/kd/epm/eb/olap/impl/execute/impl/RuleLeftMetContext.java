package kd.epm.eb.olap.impl.execute.impl;

public class RuleLeftMetContext {

    private boolean dateMet;
    private boolean enumMet;
    private boolean textMet;

    public boolean isDateMet() {
        return dateMet;
    }

    public boolean isEnumMet() {
        return enumMet;
    }

    public boolean isTextMet() {
        return textMet;
    }

    public void setDateMet(boolean arg0) {
        this.dateMet = arg0;
    }

    public void setEnumMet(boolean arg0) {
        this.enumMet = arg0;
    }

    public void setTextMet(boolean arg0) {
        this.textMet = arg0;
    }
}
