package kd.epm.eb.common.execanalyse;

import java.util.ArrayList;
import java.util.List;

public class ExportRow {
    private final List<ExportRow> children = new ArrayList<>();
    private boolean total;
    private int rowIndex;
    private Object[] rowData;
    private String prefix;


    /** A row of the export at the given sheet row, with its cells and the prefix shown before the first cell. */
    public ExportRow(int rowIndex, Object[] rowData, String prefix, boolean total) {
        this.rowIndex = rowIndex;
        this.rowData = rowData;
        this.prefix = prefix;
        this.total = total;
    }

    public boolean isTotal() {
        return total;
    }

    public List<ExportRow> getChildren() {
        return children;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object[] getRowData() {
        return rowData;
    }

    public String getPrefix() {
        return prefix;
    }

    public void addChild(ExportRow child) {
        children.add(child);
    }
}
