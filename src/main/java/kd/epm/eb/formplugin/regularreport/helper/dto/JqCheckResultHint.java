package kd.epm.eb.formplugin.regularreport.helper.dto;

import java.io.Serializable;

/**
 * One failed check of a report: where, which formula, and the hint.
 */
public class JqCheckResultHint implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer row;
    private Integer column;
    private String errorHint;
    private String floatMembers;
    private String formulaExpression;
    private String formulaNumber;

    public Integer getRow() {
        return row;
    }

    public void setRow(Integer row) {
        this.row = row;
    }

    public Integer getColumn() {
        return column;
    }

    public void setColumn(Integer column) {
        this.column = column;
    }

    public String getErrorHint() {
        return errorHint;
    }

    public void setErrorHint(String errorHint) {
        this.errorHint = errorHint;
    }

    public String getFloatMembers() {
        return floatMembers;
    }

    public void setFloatMembers(String floatMembers) {
        this.floatMembers = floatMembers;
    }

    public String getFormulaExpression() {
        return formulaExpression;
    }

    public void setFormulaExpression(String formulaExpression) {
        this.formulaExpression = formulaExpression;
    }

    public String getFormulaNumber() {
        return formulaNumber;
    }

    public void setFormulaNumber(String formulaNumber) {
        this.formulaNumber = formulaNumber;
    }
}
