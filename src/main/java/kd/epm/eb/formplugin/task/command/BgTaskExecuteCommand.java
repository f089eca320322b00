package kd.epm.eb.formplugin.task.command;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * An action of a page that fills in reports (save, submit, check ...): run by execute with the
 * page, which it keeps with its view and page cache for the steps.
 */
public abstract class BgTaskExecuteCommand {

    protected IBgTaskExecutePlugin formPlugin;
    protected IFormView formView;
    protected IPageCache pageCache;

    public void execute(IBgTaskExecutePlugin formPlugin) {
        this.formPlugin = formPlugin;
        this.formView = formPlugin.getView();
        this.pageCache = formView == null ? null : formView.getPageCache();
        beforeExecute(formPlugin);
        doExecute(formPlugin);
        afterExecute(formPlugin);
    }

    /** Binds the command to a view (and its page cache) for steps run without execute. */
    public void init(IFormView view) {
        this.formView = view;
        this.pageCache = view == null ? null : view.getPageCache();
    }

    /** Binds the command to the page, as execute does: a page calls it alone before a step of its own (getRptTemps). */
    public void beforeExecute(IBgTaskExecutePlugin formPlugin) {
        this.formPlugin = formPlugin;
        init(formPlugin.getView());
    }

    public abstract void doExecute(IBgTaskExecutePlugin formPlugin);

    public void afterExecute(IBgTaskExecutePlugin formPlugin) {
    }
}
