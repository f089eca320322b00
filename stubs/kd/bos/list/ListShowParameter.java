// Stand-in for the host platform: the parameters a list form is opened with.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;

    private String billFormId;
    private boolean multiSelect = true;
    private boolean lookUp;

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

    @Override
    public String toString() {
        return super.toString() + " list of " + billFormId + (lookUp ? " (look-up" + (multiSelect ? ", multi-select)" : ")") : "");
    }
}
