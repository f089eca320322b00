/*
 * Pairs a sheet cell with the formula text to put on it; both are set by the constructor and only
 * read after that, since there are no setters.
 */
package kd.epm.eb.spread.command.rangedefined;

import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
/** A formula to set on a cell. */
public class FormulaCell {

    private ECell cell;
    private String formula;

    public FormulaCell(ECell cell, String formula) {
        this.cell = cell;
        this.formula = formula;
    }

    public ECell getCell() {
        return cell;
    }

    public String getFormula() {
        return formula;
    }



}
