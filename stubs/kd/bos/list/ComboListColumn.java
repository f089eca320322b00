// Stand-in for the host platform: a list column of a combo field.
package kd.bos.list;

public class ComboListColumn extends ListColumn {
    private Boolean columnFilter;

    public void setColumnFilter(Boolean columnFilter) {
        this.columnFilter = columnFilter;
    }
}
