// Stand-in for the host platform: a column of the common filter; it may take several values.
package kd.bos.filter;

public class CommonFilterColumn extends FilterColumn {
    private boolean multi;

    public CommonFilterColumn() {
    }

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }
}
