package kd.epm.eb.spread.command.stylecontroller;

import kd.bos.form.IFormView;

public class FixSpreadStyleControlContext extends SpreadStyleControlContext {

    private IFormView formView;

    public void setFormView(IFormView arg0) {
        this.formView = arg0;
    }
}
