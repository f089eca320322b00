// Stand-in for the host platform: a click on a link in a list.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRow;

public class BillListHyperLinkClickEvent extends HyperLinkClickEvent {
    private static final long serialVersionUID = 1L;

    private final ListSelectedRow currentRow;

    public BillListHyperLinkClickEvent(Object source, String fieldName, int rowIndex, ListSelectedRow currentRow) {
        super(source, fieldName, rowIndex);
        this.currentRow = currentRow;
    }

    /** The list row whose link was clicked. */
    public ListSelectedRow getCurrentRow() {
        return currentRow;
    }
}
