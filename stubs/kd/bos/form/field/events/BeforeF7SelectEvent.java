// Stand-in for the host platform: the event before a base data field opens its selection list.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final int row;
    private final List<?> selectedIds;
    private final List<QFilter> customQFilters = new ArrayList<>();
    private FormShowParameter formShowParameter;
    private String sourceMethod;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, int row, List<?> selectedIds) {
        super(source);
        this.row = row;
        this.selectedIds = selectedIds;
    }

    public int getRow() {
        return row;
    }

    public List<?> getSelectedIds() {
        return selectedIds;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void setFormShowParameter(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    public String getSourceMethod() {
        return sourceMethod;
    }

    public void setSourceMethod(String sourceMethod) {
        this.sourceMethod = sourceMethod;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** The property of the field whose selection list opens. */
    public IDataEntityProperty getProperty() {
        return getSource() instanceof FieldEdit ? ((FieldEdit) getSource()).getProperty() : null;
    }
}
