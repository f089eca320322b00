// Stand-in for the host platform: an operation of a form, named by its key.
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public abstract class AbstractOperate {
    private final String operateKey;
    private IFormView view;

    protected AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
