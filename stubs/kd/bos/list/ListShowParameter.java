// Stand-in for the host platform: the parameters a list form is opened with: the bill form it lists,
// its filter, how it selects (look-up, multi-select, rows selected at the start).
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;

    private String billFormId;
    private boolean multiSelect = true;
    private boolean lookUp;
    private boolean showApproved;
    private boolean showUsed;
    private boolean mustInput;
    private boolean isolationOrg;
    private ListFilterParameter listFilterParameter = new ListFilterParameter(new ArrayList<>(), null);
    private final List<Object> selectedRows = new ArrayList<>();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isIsolationOrg() {
        return isolationOrg;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    /** The primary key of the row selected when the list opens. */
    public void setSelectedRow(Object pk) {
        selectedRows.clear();
        selectedRows.add(pk);
    }

    public void setSelectedRows(Object[] pks) {
        selectedRows.clear();
        selectedRows.addAll(Arrays.asList(pks));
    }

    /** The primary keys of the rows selected when the list opens; the list view starts with them. */
    public List<Object> getSelectedRows() {
        return selectedRows;
    }

    /** The rows selected when the list opens, each with its primary key. */
    public ListSelectedRowCollection getListSelectedRowCollection() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : selectedRows) {
            rows.add(new ListSelectedRow(pk));
        }
        return rows;
    }

    @Override
    public String toString() {
        return super.toString() + " list of " + billFormId + (lookUp ? " (look-up" + (multiSelect ? ", multi-select)" : ")") : "")
                + (listFilterParameter.getQFilters().isEmpty() ? "" : " filter " + listFilterParameter)
                + (selectedRows.isEmpty() ? "" : " selected " + selectedRows);
    }
}
