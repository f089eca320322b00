// Stand-in for the host platform: an operation of a form; its type is its key unless set.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
    private String type;

    public FormOperate(String operateKey) {
        super(operateKey);
    }

    public String getType() {
        return type != null ? type : getOperateKey();
    }

    public void setType(String type) {
        this.type = type;
    }
}
