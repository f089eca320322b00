/*
 * A mutable record with one getter and one setter per field and no validation. The strings and the
 * list start null, and row and column start at 0.
 */
package kd.epm.eb.business.rpa.model;

import java.util.List;

/**
 * One disclosure (DBF) record of the JQ export: which org, table, formula and cell it belongs to.
 */
public class DBFModel {

    private String orgNumber;
    private String tableNumber;
    private String formulaScheme;
    private String formulaNumber;
    /**
     * Row and column are primitive ints, so an unset position reads as 0 and cannot be told apart
     * from a real position 0.
     */
    private int row;
    private int column;
    /**
     * The float member list is stored by reference as passed and stays null until set, so callers
     * must check it before iterating.
     */
    private List<String> floatMembers;
    private String floatDbfFileName;
    /**
     * The setter stores the error hint unchanged, and nothing in this class sets it on its own.
     */
    private String errorHint;

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getTableNumber() {
        return tableNumber;
    }

    public void setTableNumber(String tableNumber) {
        this.tableNumber = tableNumber;
    }

    public String getFormulaScheme() {
        return formulaScheme;
    }

    public void setFormulaScheme(String formulaScheme) {
        this.formulaScheme = formulaScheme;
    }

    public String getFormulaNumber() {
        return formulaNumber;
    }

    public void setFormulaNumber(String formulaNumber) {
        this.formulaNumber = formulaNumber;
    }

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

    public List<String> getFloatMembers() {
        return floatMembers;
    }

    public void setFloatMembers(List<String> floatMembers) {
        this.floatMembers = floatMembers;
    }

    public String getFloatDbfFileName() {
        return floatDbfFileName;
    }

    public void setFloatDbfFileName(String floatDbfFileName) {
        this.floatDbfFileName = floatDbfFileName;
    }

    public String getErrorHint() {
        return errorHint;
    }

    public void setErrorHint(String errorHint) {
        this.errorHint = errorHint;
    }
}
