package kd.epm.eb.formplugin.reportscheme.command;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * An action of the report preparation list: run by execute with the page, which it keeps with its
 * view and page cache for the steps.
 */
public abstract class ReportBySchemeCommand {

    protected IReportBySchemePlugin formPlugin;
    protected IFormView formView;
    protected IPageCache pageCache;

    public void execute(IReportBySchemePlugin formPlugin) {
        this.formPlugin = formPlugin;
        this.formView = formPlugin.getView();
        this.pageCache = formView == null ? null : formView.getPageCache();
        beforeExecute(formPlugin);
        doExecute(formPlugin);
        afterExecute(formPlugin);
    }

    public void beforeExecute(IReportBySchemePlugin formPlugin) {
    }

    public abstract void doExecute(IReportBySchemePlugin formPlugin);

    public void afterExecute(IReportBySchemePlugin formPlugin) {
    }
}
