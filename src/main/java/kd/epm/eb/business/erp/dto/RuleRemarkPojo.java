package kd.epm.eb.business.erp.dto;

/**
 * Remarks collected while a received rule is rewritten: the rule name and the dimension numbers met.
 */
public class RuleRemarkPojo {

    private String nameString;
    private String dimensionNumberString;

    public String getNameString() {
        return nameString;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    public void setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
    }
}
