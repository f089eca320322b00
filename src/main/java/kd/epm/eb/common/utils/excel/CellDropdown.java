package kd.epm.eb.common.utils.excel;

import java.util.List;

/** The values offered in a drop-down list in the data cells of one column of a sheet. */
public class CellDropdown {
    private final int column;
    private final List<String> items;

    public CellDropdown(int column, List<String> items) {
        this.column = column;
        this.items = items;
    }

    public int getColumn() {
        return column;
    }

    public List<String> getItems() {
        return items;
    }
}
