/*
 * Opens the dimension relation list for the current model in a new tab, or brings it to the front
 * if it is already open from this view. The page id is built from the form id and the calling
 * view's page id. That same id is then used to look for an existing child view, which decides
 * between activating it and showing a new form.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 打开维度关系列表
 */
public class MemberRelationAction extends BaseOperationAction {


    public MemberRelationAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void beforeAction() {
        setBeforeAction(true);
    }

    @Override
    public void doAction() {
        super.doAction();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epm_dimensionrelationlist");
        // Example: form id epm_dimensionrelationlist and calling page abc give
        // epm_dimensionrelationlist_abc, so repeated clicks from one view always resolve to the
        // same tab.
        formShowParameter.setPageId(StringUtils.join(new String[]{formShowParameter.getFormId(), "_", this.getView().getPageId()}));
        formShowParameter.setCustomParam("modelId", getDimInfo().getModel().getId());
        XKMerge.setMainNewTabPage(getView(),formShowParameter,getBizAppId());
        formShowParameter.setCloseCallBack(new CloseCallBack());
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            formShowParameter.setParentPageId(parentView.getPageId());
        }
        // The lookup uses the page id set above; activating the view and sending the form action
        // reuses the open tab instead of opening a duplicate.
        IFormView childFormView = this.getView().getView(formShowParameter.getPageId());
        if (childFormView != null) {
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        } else {
            this.getView().showForm(formShowParameter);
        }
    }
}
