// Stand-in for the host platform: the event before a form operation runs; its source is the operation, a plug-in may cancel it.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.FormOperate;

public class BeforeDoOperationEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public boolean cancel;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** The list rows that the operation works on (none outside a list). */
    public ListSelectedRowCollection getListSelectedData() {
        return getSource() instanceof FormOperate ? ((FormOperate) getSource()).getListSelectedData() : new ListSelectedRowCollection();
    }
}
