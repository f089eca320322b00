/*
 * Gives a cell position value semantics: equals and hashCode look only at the two coordinates, so
 * positions work as keys in hash maps and sets.
 */
package kd.epm.eb.spread.template.afix.multisetting;

/** The position (row r, column c) of a cell with a hyperlink. */
public class CellHyperLinkPOJO {

    public CellHyperLinkPOJO() {
    }

    public CellHyperLinkPOJO(int r, int c) {
        this.r = r;
        this.c = c;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CellHyperLinkPOJO && ((CellHyperLinkPOJO) o).r == r && ((CellHyperLinkPOJO) o).c == c;
    }

    @Override
    public int hashCode() {
        // Row 2, column 3 hashes to 2 * 31 + 3 = 65; different cells may share a hash, which
        // equals then tells apart.
        return r * 31 + c;
    }


    private int c;
    private int r;

    public int getC() {
        return c;
    }

    public int getR() {
        return r;
    }

    public void setC(int c) {
        this.c = c;
    }

    public void setR(int r) {
        this.r = r;
    }
}
