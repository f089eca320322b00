package kd.epm.eb.common.utils.action;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/** Part of a plug-in's work moved into a class of its own, working on the plug-in's view, model and cache. */
public class CommonAction {
    private final AbstractFormPlugin plugin;

    public CommonAction(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    public IFormView getView() {
        return plugin.getView();
    }

    public IDataModel getModel() {
        return plugin.getView().getModel();
    }

    public IPageCache getPageCache() {
        return plugin.getPageCache();
    }

    /** The control of the plug-in's view with this key. */
    public <T extends Control> T getControl(String key) {
        return getView().getControl(key);
    }
}
