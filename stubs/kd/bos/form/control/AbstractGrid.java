// Stand-in for the host platform: a grid of rows (its columns are its items): it keeps its state and hears row clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class AbstractGrid extends Container {
    private final GridState entryState = new GridState();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public GridState getEntryState() {
        return entryState;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** What the host does when the user clicks a row: the row is focused, then each listener hears it. */
    public void entryRowClick(int row) {
        entryState.setFocusRow(row);
        RowClickEvent event = new RowClickEvent(this, row);
        new ArrayList<>(rowClickListeners).forEach(l -> l.entryRowClick(event));
    }

    /** What the client keeps of a grid, by name: "row" (the focus row), "fieldKey", "selRows", "pageIndex", ... */
    public static class GridState extends LinkedHashMap<String, Object> {
        private static final long serialVersionUID = 1L;

        public int getFocusRow() {
            Object row = get("row");
            return row == null ? -1 : ((Number) row).intValue();
        }

        void setFocusRow(int focusRow) {
            put("row", focusRow);
        }

        public int[] getFocusRows() {
            int row = getFocusRow();
            return row < 0 ? new int[0] : new int[] {row};
        }

        public String getFocusField() {
            return (String) get("fieldKey");
        }

        public void setFocusField(String focusField) {
            put("fieldKey", focusField);
        }

        public int[] getSelectedRows() {
            Object rows = get("selRows");
            return rows == null ? new int[0] : (int[]) rows;
        }

        public void setSelectedRows(int[] selectedRows) {
            put("selRows", selectedRows);
        }

        public void setSelectAllRows(boolean selectAllRows) {
            put("selectAll", selectAllRows);
        }

        public int getCurrentPageIndex() {
            Object index = get("pageIndex");
            return index == null ? 1 : ((Number) index).intValue();
        }

        public void setCurrentPageIndex(int currentPageIndex) {
            put("pageIndex", currentPageIndex);
        }

        /** The column header filters, serialized as the client keeps them, or null. */
        public String getColumnQFilter() {
            return (String) get("columnFilter");
        }
    }
}
