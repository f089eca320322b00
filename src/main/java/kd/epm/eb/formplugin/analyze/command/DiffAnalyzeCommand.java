package kd.epm.eb.formplugin.analyze.command;

import kd.bos.form.IFormView;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;

/** A command of the difference analysis page: execute prepares it on the page (beforeExecute), then does its work (doExecute). */
public abstract class DiffAnalyzeCommand {
    protected IDiffAnalyzePlugin formPlugin;
    protected IFormView formView;

    public void execute(IDiffAnalyzePlugin formPlugin) {
        beforeExecute(formPlugin);
        doExecute(formPlugin);
    }

    protected void beforeExecute(IDiffAnalyzePlugin formPlugin) {
        this.formPlugin = formPlugin;
        this.formView = formPlugin.getView();
    }

    protected abstract void doExecute(IDiffAnalyzePlugin formPlugin);
}
