// Stand-in for the host platform: the event of a list cell being filled: the column (source), the
// row's data and index, the shown value, and the keys not to merge or link.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final DynamicObject rowData;
    private final int rowIndex;
    private Object formatValue;
    private final List<String> noMergeKey = new ArrayList<>();
    private final List<String> noLinkKey = new ArrayList<>();

    public PackageDataEvent(Object column, DynamicObject rowData, int rowIndex, Object formatValue) {
        super(column);
        this.rowData = rowData;
        this.rowIndex = rowIndex;
        this.formatValue = formatValue;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }

    public List<String> getNoMergeKey() {
        return noMergeKey;
    }

    public List<String> getNoLinkKey() {
        return noLinkKey;
    }
}
