/*
 * Runs the ICheckAccessFunction access check before the standard pre-open handling, and returns
 * early when that check cancels the opening, so the base handler is skipped.
 */
package kd.epm.eb.formplugin;

import kd.bos.form.events.PreOpenFormEventArgs;

public class CheckAccessFormPlugin extends kd.bos.form.plugin.AbstractFormPlugin implements ICheckAccessFunction {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // EB视图权限、页面接入拦截 START
        ICheckAccessFunction.super.preOpenFormCheckAccess(e);
        if(e.isCancel()) {
            return;
        }
        // EB视图权限、页面接入拦截 END
        super.preOpenForm(e);
    }
}
