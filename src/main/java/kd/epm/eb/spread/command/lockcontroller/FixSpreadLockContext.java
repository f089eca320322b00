package kd.epm.eb.spread.command.lockcontroller;

import kd.bos.form.IFormView;

public class FixSpreadLockContext extends SpreadLockContext {

    private Object ebSpreadManager;
    private IFormView formView;

    public Object getEbSpreadManager() {
        return ebSpreadManager;
    }

    public void setFormView(IFormView arg0) {
        this.formView = arg0;
    }
}
