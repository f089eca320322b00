// Stand-in for the host platform: an operation of a form, named by its key, with its options.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public abstract class AbstractOperate {
    private final String operateKey;
    private IFormView view;
    private OperateOption option = OperateOption.create();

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

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option == null ? OperateOption.create() : option;
    }
}
