/*
 * Extends the shared style context for fixed reports by adding a form view; the spread manager and
 * the template still go to the base constructor.
 */
package kd.epm.eb.spread.command.stylecontroller;

import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.bos.form.IFormView;

/** The style context of a fixed report. */
public class FixSpreadStyleControlContext extends SpreadStyleControlContext {

    public FixSpreadStyleControlContext(IEbSpreadManager ebSpreadManager, ITemplateModel templateModel) {
        super(ebSpreadManager, templateModel);
    }


    /**
     * Stays null unless setFormView is called after construction.
     */
    private IFormView formView;

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }
}
