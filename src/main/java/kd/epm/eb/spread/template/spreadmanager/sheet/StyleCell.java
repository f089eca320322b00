/*
 * Adds two style fields to the sheet cell; ECell.cloneECell builds a StyleCell for a StyleCell
 * source and calls copyStyle, so a cloned cell keeps its formatter and indent.
 */
package kd.epm.eb.spread.template.spreadmanager.sheet;

/** A cell that also carries its display style: number format and text indent. */
public class StyleCell extends ECell {

    private String formatter;
    private int textIndent;

    public StyleCell() {
    }

    public StyleCell(int row, int col) {
        super(row, col);
    }

    public String getFormatter() {
        return formatter;
    }

    public void setFormatter(String formatter) {
        this.formatter = formatter;
    }

    public int getTextIndent() {
        return textIndent;
    }

    public void setTextIndent(int textIndent) {
        this.textIndent = textIndent;
    }

    /**
     * Package-private, so only sheet-package code such as cloneECell calls it; both fields are
     * overwritten, including with null or 0.
     */
    void copyStyle(StyleCell from) {
        this.formatter = from.formatter;
        this.textIndent = from.textIndent;
    }
}
