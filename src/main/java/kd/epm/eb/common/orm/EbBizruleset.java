/*
 * Holds twenty values of a business rule. Every field has a getter, and ruleviewString is the only
 * one with a setter. The Long fields are boxed, and each field reads null when its value was never
 * filled.
 */
package kd.epm.eb.common.orm;

public class EbBizruleset {
    private String numberString;
    /**
     * Boxed Long: unboxing a null into a long throws NullPointerException, so check the id and
     * model fields before arithmetic or primitive comparison.
     */
    private Long modelLong;
    private Long idLong;
    private String periodoffsetString;
    private Long bizctrlrangeidLong;
    private String notLeafStoreDimString;
    private String formulastringString;
    private String ruleviewString;
    private String nameString;
    private String descriptionString;
    /**
     * Holds the stored status text. Compare it with EbBizrulesetStatusEnum.getDbStatusString()
     * using equals, not ==; "0" is NOT_ENABLE and "1" is ENABLE.
     */
    private String statusString;
    private Long maindimensionidLong;
    private String executerangeString;
    private String usescopeString;
    private Long rulebatchLong;
    private String definedConfigString;
    private String bizmodelsString;
    private String formulastringforparseString;
    private String ifHasNotParamString;
    private String formulashowString;

    public String getNumberString() {
        return numberString;
    }

    public Long getModelLong() {
        return modelLong;
    }

    public Long getIdLong() {
        return idLong;
    }

    public String getPeriodoffsetString() {
        return periodoffsetString;
    }

    public Long getBizctrlrangeidLong() {
        return bizctrlrangeidLong;
    }

    public String getNotLeafStoreDimString() {
        return notLeafStoreDimString;
    }

    public String getFormulastringString() {
        return formulastringString;
    }

    public String getRuleviewString() {
        return ruleviewString;
    }

    /**
     * The only mutator, so the rule view is the one value a caller can replace after the object is
     * built.
     */
    public void setRuleviewString(String ruleviewString) {
        this.ruleviewString = ruleviewString;
    }

    public String getNameString() {
        return nameString;
    }

    public String getDescriptionString() {
        return descriptionString;
    }

    public String getStatusString() {
        return statusString;
    }

    public Long getMaindimensionidLong() {
        return maindimensionidLong;
    }

    public String getExecuterangeString() {
        return executerangeString;
    }

    public String getUsescopeString() {
        return usescopeString;
    }

    public Long getRulebatchLong() {
        return rulebatchLong;
    }

    public String getDefinedConfigString() {
        return definedConfigString;
    }

    public String getBizmodelsString() {
        return bizmodelsString;
    }

    public String getFormulastringforparseString() {
        return formulastringforparseString;
    }

    public String getIfHasNotParamString() {
        return ifHasNotParamString;
    }

    public String getFormulashowString() {
        return formulashowString;
    }
}
