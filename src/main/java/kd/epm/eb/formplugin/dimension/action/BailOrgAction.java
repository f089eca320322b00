/*
 * Opens the eb_bailorg_modify form for the current model. After the base action runs, it builds a
 * show parameter that carries the model id as the custom parameter "model". It passes that
 * parameter, with the business app id, to XKMerge.setMainNewTabPage and then shows the form.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

public class BailOrgAction extends BaseOperationAction{
    public BailOrgAction(@NotNull IFormView view,
                         @NotNull IFormPlugin plugin,
                         @NotNull IDataModel dataModel,
                         @NotNull IPageCache pageCache,
                         @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void doAction() {
        super.doAction();

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_bailorg_modify");
        // 体系
        showParameter.setCustomParam("model", getDimInfo().getModel().getId());
        // This call comes before showForm, so whatever it sets on the parameter is already in
        // place when the form opens.
        XKMerge.setMainNewTabPage(getView(), showParameter, getBizAppId());
        getView().showForm(showParameter);

    }
}
