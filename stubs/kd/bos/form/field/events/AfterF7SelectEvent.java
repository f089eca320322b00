// Stand-in for the host platform: the event after a base data field's selection.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final ListSelectedRowCollection listSelectedRowCollection;

    public AfterF7SelectEvent(Object source, ListSelectedRowCollection listSelectedRowCollection) {
        super(source);
        this.listSelectedRowCollection = listSelectedRowCollection;
    }

    /** The rows the user chose. */
    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }
}
