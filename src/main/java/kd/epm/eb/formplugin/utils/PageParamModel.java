package kd.epm.eb.formplugin.utils;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

/**
 * What a menu page is opened with: the view that opens it, whether it opens as a tab of the app
 * page, the model, the app page the tab belongs to, the form and its show parameter.
 */
public class PageParamModel {

    private final IFormView thisView;
    private final boolean openInTab;
    private final String modelId;
    private final String appPageId;
    private final String entityId;
    private final FormShowParameter param;

    public PageParamModel(IFormView thisView, boolean openInTab, String modelId, String appPageId, String entityId,
            FormShowParameter param) {
        this.thisView = thisView;
        this.openInTab = openInTab;
        this.modelId = modelId;
        this.appPageId = appPageId;
        this.entityId = entityId;
        this.param = param;
    }

    /** Without a model: the form opens on the app page's own model. */
    public PageParamModel(IFormView thisView, boolean openInTab, String appPageId, String entityId,
            FormShowParameter param) {
        this(thisView, openInTab, null, appPageId, entityId, param);
    }

    public IFormView getThisView() {
        return thisView;
    }

    public boolean isOpenInTab() {
        return openInTab;
    }

    public String getModelId() {
        return modelId;
    }

    public String getAppPageId() {
        return appPageId;
    }

    public String getEntityId() {
        return entityId;
    }

    public FormShowParameter getParam() {
        return param;
    }
}
