/*
 * Serializable bean that other code fills through setters and reads through getters, with no
 * checks and no derived fields. Until they are set, row and column read 0 and the object fields
 * read null.
 */
package kd.epm.eb.formplugin.regularreport.helper.dto;

import java.io.Serializable;
import java.util.List;

/**
 * One failed check of a report: where, which formula, and the hint.
 */
public class JqCheckResultHint implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * No range is enforced, so negative or out-of-sheet positions are stored as given.
     */
    private int row;
    private int column;
    private String errorHint;
    /**
     * No rule ties this list to the formula fields, so any of them may be set while the others
     * stay null.
     */
    private List<String> floatMembers;
    private String formulaExpression;
    private String formulaNumber;

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public String getErrorHint() {
        return errorHint;
    }

    public void setErrorHint(String errorHint) {
        this.errorHint = errorHint;
    }

    public List<String> getFloatMembers() {
        return floatMembers;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show through
     * getFloatMembers; null is kept as null.
     */
    public void setFloatMembers(List<String> floatMembers) {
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
