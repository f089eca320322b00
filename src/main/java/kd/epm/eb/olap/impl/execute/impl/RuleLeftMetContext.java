/*
 * Three independent flags, all false until set, each with a plain getter and setter; nothing here
 * stops several of them from being true at once.
 */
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

    public void setDateMet(boolean dateMet) {
        this.dateMet = dateMet;
    }

    public void setEnumMet(boolean enumMet) {
        this.enumMet = enumMet;
    }

    public void setTextMet(boolean textMet) {
        this.textMet = textMet;
    }
}
