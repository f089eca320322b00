package kd.epm.eb.common.rule.edit;

public class FormulaMembPojo {
    private boolean yearOffsetVar;
    private String dimensionNameString;
    private String memberIdString;
    private String dimNumber;
    private String numberString;
    private String viewIdString;
    private String viewNumberString;
    private boolean variable;
    private String showNumberString;
    private String nameString;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public String getViewIdString() {
        return viewIdString;
    }

    public void setViewIdString(String viewIdString) {
        this.viewIdString = viewIdString;
    }

    public String getViewNumberString() {
        return viewNumberString;
    }

    public void setViewNumberString(String viewNumberString) {
        this.viewNumberString = viewNumberString;
    }

    public boolean isVariable() {
        return variable;
    }

    public void setVariable(boolean variable) {
        this.variable = variable;
    }

    public void setShowNumberString(String showNumberString) {
        this.showNumberString = showNumberString;
    }

    public String getNameString() {
        return nameString;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }

    public void setMemberIdString(String memberIdString) {
        this.memberIdString = memberIdString;
    }

    public void setDimensionNameString(String dimensionNameString) {
        this.dimensionNameString = dimensionNameString;
    }

    public void setYearOffsetVar(boolean yearOffsetVar) {
        this.yearOffsetVar = yearOffsetVar;
    }
}
