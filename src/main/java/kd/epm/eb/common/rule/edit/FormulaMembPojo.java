/*
 * Describes one member used in a rule formula: its dimension, number, display number, name, view,
 * member id and two flags. Every setter returns this, so a member is built in a single chain.
 */
package kd.epm.eb.common.rule.edit;

public class FormulaMembPojo {
    /**
     * Both boolean flags are primitives and read false until set.
     */
    private boolean yearOffsetVar;
    private String dimensionNameString;
    /**
     * Member and view ids are held as text rather than numbers, so comparing them with numeric ids
     * needs a conversion.
     */
    private String memberIdString;
    /**
     * dimNumber and dimensionNameString are two separate dimension fields, set and read
     * independently.
     */
    private String dimNumber;
    private String numberString;
    private String viewIdString;
    private String viewNumberString;
    private boolean variable;
    /**
     * Kept apart from numberString, so the number shown can differ from the member's number.
     */
    private String showNumberString;
    private String nameString;

    public String getDimNumber() {
        return dimNumber;
    }

    public FormulaMembPojo setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
        return this;
    }

    public String getNumberString() {
        return numberString;
    }

    public FormulaMembPojo setNumberString(String numberString) {
        this.numberString = numberString;
        return this;
    }

    public String getViewIdString() {
        return viewIdString;
    }

    public FormulaMembPojo setViewIdString(String viewIdString) {
        this.viewIdString = viewIdString;
        return this;
    }

    public String getViewNumberString() {
        return viewNumberString;
    }

    public FormulaMembPojo setViewNumberString(String viewNumberString) {
        this.viewNumberString = viewNumberString;
        return this;
    }

    public boolean isVariable() {
        return variable;
    }

    public FormulaMembPojo setVariable(boolean variable) {
        this.variable = variable;
        return this;
    }

    public FormulaMembPojo setShowNumberString(String showNumberString) {
        this.showNumberString = showNumberString;
        return this;
    }

    public String getNameString() {
        return nameString;
    }

    public FormulaMembPojo setNameString(String nameString) {
        this.nameString = nameString;
        return this;
    }

    public FormulaMembPojo setMemberIdString(String memberIdString) {
        this.memberIdString = memberIdString;
        return this;
    }

    public FormulaMembPojo setDimensionNameString(String dimensionNameString) {
        this.dimensionNameString = dimensionNameString;
        return this;
    }

    public FormulaMembPojo setYearOffsetVar(boolean yearOffsetVar) {
        this.yearOffsetVar = yearOffsetVar;
        return this;
    }

    public String getMemberIdString() {
        return memberIdString;
    }

    public boolean isYearOffsetVar() {
        return yearOffsetVar;
    }

    public String getDimensionNameString() {
        return dimensionNameString;
    }

    public String getShowNumberString() {
        return showNumberString;
    }
}
