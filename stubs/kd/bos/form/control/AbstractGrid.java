// Stand-in for the host platform: a grid of rows: it keeps its state and hears row clicks.
package kd.bos.form.control;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class AbstractGrid extends Control {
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

    /** What the client keeps of a grid: focus, selection, page. */
    public static class GridState implements Serializable {
        private static final long serialVersionUID = 1L;

        private int focusRow = -1;
        private String focusField;
        private int[] selectedRows = new int[0];
        private boolean selectAllRows;
        private int currentPageIndex = 1;
        private String columnQFilter;

        public int getFocusRow() {
            return focusRow;
        }

        void setFocusRow(int focusRow) {
            this.focusRow = focusRow;
        }

        public int[] getFocusRows() {
            return focusRow < 0 ? new int[0] : new int[] {focusRow};
        }

        public String getFocusField() {
            return focusField;
        }

        public void setFocusField(String focusField) {
            this.focusField = focusField;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }

        public void setSelectedRows(int[] selectedRows) {
            this.selectedRows = selectedRows;
        }

        public boolean isSelectAllRows() {
            return selectAllRows;
        }

        public void setSelectAllRows(boolean selectAllRows) {
            this.selectAllRows = selectAllRows;
        }

        public int getCurrentPageIndex() {
            return currentPageIndex;
        }

        public void setCurrentPageIndex(int currentPageIndex) {
            this.currentPageIndex = currentPageIndex;
        }

        /** The column header filters, serialized as the client keeps them; none here. */
        public String getColumnQFilter() {
            return columnQFilter;
        }
    }
}
