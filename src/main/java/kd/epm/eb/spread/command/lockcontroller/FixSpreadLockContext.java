/*
 * Adds the form view to the shared lock context. The constructor takes only the spread manager and
 * template, like its parent, so the view stays null until setFormView is called.
 */
package kd.epm.eb.spread.command.lockcontroller;

import kd.bos.form.IFormView;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/** The lock context of a fixed report; it also knows the form. */
public class FixSpreadLockContext extends SpreadLockContext {

    private IFormView formView;

    public FixSpreadLockContext(IEbSpreadManager ebSpreadManager, ITemplateModel templateModel) {
        super(ebSpreadManager, templateModel);
    }

    public IFormView getFormView() {
        return formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }
}
