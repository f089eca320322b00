// Stand-in for the host platform: a spreadsheet cell's request for the values to choose from.
package kd.bos.form.spread;

public class LookUpDataArgs {
    private int r;
    private int c;
    private String value;
    private int countStart;
    private int countEnd;
    private String left = "%";
    private String right = "%";

    public int getR() {
        return r;
    }

    public void setR(int r) {
        this.r = r;
    }

    public int getC() {
        return c;
    }

    public void setC(int c) {
        this.c = c;
    }

    /** What the user typed in the cell. */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getCountStart() {
        return countStart;
    }

    /** How many values to answer; 0 for the default. */
    public int getCountEnd() {
        return countEnd;
    }

    /** What goes before the typed value in a like pattern. */
    public String getLeft() {
        return left;
    }

    /** What goes after the typed value in a like pattern. */
    public String getRight() {
        return right;
    }
}
