// Stand-in for the host platform: the list asking its plug-ins for its columns before it makes them.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    private List<IListColumn> listColumns = new ArrayList<>();

    public BeforeCreateListColumnsArgs(Object source) {
        super(source);
    }

    /** The columns the list will show; plug-ins change them. */
    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    public void setListColumns(List<IListColumn> listColumns) {
        this.listColumns = listColumns;
    }

    public void addListColumn(IListColumn column) {
        listColumns.add(column);
    }
}
