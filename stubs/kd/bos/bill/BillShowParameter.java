// Stand-in for the host platform: the parameters a bill form is opened with.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;

    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /** The bill opens adding new or editing: the status of the same number. */
    public void setBillStatus(BillOperationStatus status) {
        setStatus(status == BillOperationStatus.EDIT ? OperationStatus.EDIT : OperationStatus.ADDNEW);
    }

    @Override
    public String toString() {
        return super.toString() + (pkId == null ? "" : " bill " + pkId);
    }
}
