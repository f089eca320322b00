// Stand-in for the host platform: the grid of an entry: selection, paging, row states, and its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;

public class EntryGrid extends AbstractGrid {
    private String entryKey;
    private int pageRow = 50;
    private boolean splitPage;
    private boolean initField = true;
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();
    private final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();

    /** The entry the grid shows: its own key unless set. */
    public String getEntryKey() {
        return entryKey != null ? entryKey : getKey();
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    /** The entry's rows, from the form's model. */
    public EntryData getEntryData() {
        DynamicObjectCollection rows = getModel() == null ? null : getModel().getEntryEntity(getEntryKey());
        return new EntryData(rows == null ? new DynamicObject[0] : rows.toArray(new DynamicObject[0]));
    }

    /** The grid's field columns: an editor for each field of its entry's rows, as the layout has them. */
    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> fields = new ArrayList<>();
        for (Control item : getItems()) {
            if (item instanceof FieldEdit) {
                fields.add((FieldEdit) item);
            }
        }
        for (String field : fields.isEmpty() && getModel() instanceof AbstractFormDataModel
                ? ((AbstractFormDataModel) getModel()).getEntryFields(getEntryKey()) : new ArrayList<String>()) {
            Control control = getView().getControl(field);
            FieldEdit edit = control instanceof FieldEdit ? (FieldEdit) control : new FieldEdit();
            edit.setKey(field);
            edit.setEntryKey(getEntryKey());
            edit.setView(getView());
            edit.setModel(getModel());
            fields.add(edit);
        }
        return fields;
    }

    public int[] getSelectRows() {
        return getEntryState().getSelectedRows();
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    public void selectRows(int[] rows, int focusRow) {
        List<Integer> oldRows = toList(getSelectRows());
        getEntryState().setSelectedRows(rows.clone());
        if (focusRow >= 0) {
            getEntryState().setFocusRow(focusRow);
        }
        SelectRowsEvent event = new SelectRowsEvent(this, oldRows, toList(rows));
        new ArrayList<>(selectRowsListeners).forEach(l -> l.selectRowsChange(event));
    }

    /** The selection changed on the client: the new rows are selected, and the listeners hear it. */
    public void selectRowsChanged(List<Integer> newRows, List<Integer> oldRows) {
        getEntryState().setSelectedRows(newRows.stream().mapToInt(Integer::intValue).toArray());
        SelectRowsEvent event = new SelectRowsEvent(this, oldRows, newRows);
        new ArrayList<>(selectRowsListeners).forEach(l -> l.selectRowsChange(event));
    }

    /** Forgets the focus, selection and page. */
    public void clearEntryState() {
        getEntryState().clear();
    }

    private static List<Integer> toList(int[] rows) {
        List<Integer> list = new ArrayList<>();
        Arrays.stream(rows).forEach(list::add);
        return list;
    }

    public void focusCell(int row, String fieldKey) {
        getEntryState().setFocusField(fieldKey);
        selectRows(row);
    }

    public int getPageRow() {
        return pageRow;
    }

    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
    }

    /** The most rows a page shows, as the layout gives it (text). */
    public String getMaxPageRow() {
        return "10000";
    }

    /** Whether the grid asks for its rows a page at a time (onFetchPageData). */
    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    /** The client's page size changed. */
    public void setPageRows(int rows) {
        pageRow = rows;
        if (splitPage) {
            onFetchPageData(getEntryState().getCurrentPageIndex(), rows);
        }
    }

    /** The client's page changed. */
    public void setPageIndex(int pageIndex) {
        getEntryState().setCurrentPageIndex(pageIndex);
        if (splitPage) {
            onFetchPageData(pageIndex, pageRow);
        }
    }

    /** Fills the rows of a page, for a grid that splits its rows in pages; true when it did. */
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        return false;
    }

    public void setRowLock(boolean lock, int[] rows) {
        for (int row : rows) {
            state(getEntryKey() + "[" + row + "].lock", lock);
        }
    }

    public void setRowBackcolor(String color, int[] rows) {
        for (int row : rows) {
            state(getEntryKey() + "[" + row + "].backcolor", color);
        }
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        state(getEntryKey() + "." + fieldKey + "." + property, value);
    }

    public void setRowSort(String fieldKey, int order) {
        state(getEntryKey() + ".sort", fieldKey + " " + order);
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectRowsListeners.add(listener);
    }

    /** What the host does when the user clicks a cell. */
    public void cellClick(int row, String fieldKey) {
        CellClickEvent event = new CellClickEvent(this, row, fieldKey);
        new ArrayList<>(cellClickListeners).forEach(l -> l.cellClick(event));
    }

    /** What the host does when the user clicks a link in a cell: the row becomes the selected and current one, then the listeners hear it. */
    public void hyperLinkClick(String fieldName, int row) {
        selectRows(row);
        if (getModel() instanceof AbstractFormDataModel) {
            ((AbstractFormDataModel) getModel()).setEntryCurrentRowIndex(getEntryKey(), row);
        }
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, row);
        new ArrayList<>(hyperLinkListeners).forEach(l -> l.hyperLinkClick(event));
    }

    public void setCellStyle(List<CellStyle> styles) {
        state(getKey() + ".cellStyle", styles);
    }

    /** Whether the grid sets up its fields' editors when it is created. */
    public boolean getInitField() {
        return initField;
    }

    public void setInitField(boolean initField) {
        this.initField = initField;
    }
}
