package kd.epm.eb.common.execanalyse;

import java.util.List;

public class ExportRow {
    private List<ExportRow> children;
    private int rowIndex;
    private Object rowData;
    private Object prefix;

    public List<ExportRow> getChildren() {
        return children;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getRowData() {
        return rowData;
    }

    public Object getPrefix() {
        return prefix;
    }
}
