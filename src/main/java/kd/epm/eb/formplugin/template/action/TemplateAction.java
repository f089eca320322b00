/*
 * Gives action classes on the dynamic template page access to its view, data model, page cache,
 * template model and model cache. Every getter forwards to the held DynamicTemplateProcess2, so
 * actions share that plugin's state. The no-argument constructor leaves plugin null, so the
 * forwarding methods need a plugin to be present.
 */
package kd.epm.eb.formplugin.template.action;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.constant.DynamicTemplateConstant;
import kd.epm.eb.common.helper.template.TemplateProcessHelper;
import kd.epm.eb.formplugin.template.templateview.DynamicTemplateProcess2;
import kd.epm.eb.spread.template.ITemplateModel;

/**
 * 动态表页面act
 */
public class TemplateAction extends TemplateProcessHelper implements DynamicTemplateConstant {

    /**
     * The page plugin that owns every object these getters return.
     */
    private DynamicTemplateProcess2 plugin;

    public TemplateAction(DynamicTemplateProcess2 plugin) {
        this.plugin = plugin;
    }

    public TemplateAction() {
    }

    public DynamicTemplateProcess2 getPlugin() {
        return plugin;
    }

    public IFormView getView() {
        return plugin.getView();
    }

    public IDataModel getModel() {
        return plugin.getDataModel();
    }

    public IPageCache getPageCache() {
        return plugin.getPageCache();
    }

    public ITemplateModel getTemplateModel() {
        return plugin.getTemplateModel();
    }

    /**
     * Template model caching is handled by the plugin, so all actions see the same cached state.
     */
    public void cacheTemplateModel() {
        plugin.cacheTemplateModel();
    }

    /**
     * The key must name a custom control; the generic result is assigned to CustomControl, and a
     * control of another type fails the cast at runtime.
     */
    public CustomControl getCustomControl(String customControlKey) {
        return getView().getControl(customControlKey);
    }

    public IModelCacheHelper getModelCacheHelper() {
        return plugin.getModelCacheHelper();
    }
}
