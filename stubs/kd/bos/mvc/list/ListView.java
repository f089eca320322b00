// Stand-in for the host platform: the view of a list form: records like a form's view, and keeps
// the primary keys of the rows the user selected (the launcher sets them).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;

public class ListView extends BaseView {
    private final List<Object> selectedPks = new ArrayList<>();

    /** Opens the list; it starts with the rows that the show parameter selects. */
    @Override
    public void initialize(FormShowParameter parameter) {
        super.initialize(parameter);
        if (parameter instanceof ListShowParameter) {
            setSelectedPks(((ListShowParameter) parameter).getSelectedRows());
        }
    }

    /** The bill form the list shows: the show parameter's, else the list's own form. */
    public String getBillFormId() {
        if (getFormShowParameter() instanceof ListShowParameter) {
            String billFormId = ((ListShowParameter) getFormShowParameter()).getBillFormId();
            if (billFormId != null) {
                return billFormId;
            }
        }
        return getFormShowParameter().getFormId();
    }

    /** The primary keys of the selected rows, in the order selected; the list itself. */
    public List<Object> getSelectedPks() {
        return selectedPks;
    }

    /** An operation of the list works on its selected rows. */
    @Override
    protected ListSelectedRowCollection listSelectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        selectedPks.forEach(pk -> rows.add(new ListSelectedRow(pk)));
        return rows;
    }

    /** Selects these rows; whole-number keys are kept as Long, as the store keeps ids. */
    public void setSelectedPks(List<Object> pks) {
        List<Object> keys = new ArrayList<>();
        for (Object pk : pks) {
            keys.add(pk instanceof Integer || pk instanceof Short ? Long.valueOf(((Number) pk).longValue()) : pk);
        }
        selectedPks.clear();
        selectedPks.addAll(keys);
    }
}
