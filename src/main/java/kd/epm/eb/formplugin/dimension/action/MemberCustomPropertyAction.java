/*
 * Opens the eb_setcustomproperty form as a modal dialog for the current model and dimension,
 * passing only their two ids. No member or permission check guards it.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * 自定义属性管理
 */
public class MemberCustomPropertyAction extends BaseOperationAction {

    public MemberCustomPropertyAction(@NotNull IFormView view,
                                      @NotNull IFormPlugin plugin,
                                      @NotNull IDataModel dataModel,
                                      @NotNull IPageCache pageCache,
                                      @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void beforeAction() {
        // Forces the flag to true without calling the superclass, so none of the base checks run
        // for this action.
        setBeforeAction(true);
    }

    @Override
    public void doAction() {
        super.doAction();

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_setcustomproperty");
        showParameter.setCustomParam("model", getDimInfo().getModel().getId());
        showParameter.setCustomParam("dimensionId", getDimInfo().getDimension().getId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }
}
