/*
 * Holds six values, each with its own getter and setter: idLong, numberString, nameString,
 * modelidLong, businessmodelidLong and ruleamountLong. Each field is a boxed type or a String, so
 * any field that is never set reads as null.
 */
package kd.epm.eb.common.orm;

public class EbExecutecase {
    /**
     * The value is boxed, so a null unboxed to long throws NullPointerException; check it before
     * counting or comparing.
     */
    private Long ruleamountLong;
    private Long businessmodelidLong;
    private Long modelidLong;
    private String nameString;
    private String numberString;
    private Long idLong;

    public void setIdLong(Long idLong) {
        this.idLong = idLong;
    }

    public Long getIdLong() {
        return idLong;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }

    public String getNameString() {
        return nameString;
    }

    public void setModelidLong(Long modelidLong) {
        this.modelidLong = modelidLong;
    }

    public Long getModelidLong() {
        return modelidLong;
    }

    public void setBusinessmodelidLong(Long businessmodelidLong) {
        this.businessmodelidLong = businessmodelidLong;
    }

    public Long getBusinessmodelidLong() {
        return businessmodelidLong;
    }

    public void setRuleamountLong(Long ruleamountLong) {
        this.ruleamountLong = ruleamountLong;
    }

    public Long getRuleamountLong() {
        return ruleamountLong;
    }
}
