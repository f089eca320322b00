// Stand-in for the host platform: an operation of a form; its type is its key unless set. On a list it
// works on the list's selected rows.
package kd.bos.form.operate;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class FormOperate extends AbstractOperate {
    private String type;
    private final ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();

    public FormOperate(String operateKey) {
        super(operateKey);
    }

    public String getType() {
        return type != null ? type : getOperateKey();
    }

    public void setType(String type) {
        this.type = type;
    }

    /** The rows of the list that the operation works on (the list view fills it). */
    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }
}
