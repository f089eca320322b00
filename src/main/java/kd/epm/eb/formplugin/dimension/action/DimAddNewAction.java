package kd.epm.eb.formplugin.dimension.action;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.FormShowParameter;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * 新增维度: opens the dimension form (epm_dimension) to add a dimension to the model; the page
 * refreshes its dimension tree when the form hands back the new dimension (addDimCloseBack).
 */
public class DimAddNewAction extends BaseOperationAction {

    public DimAddNewAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel,
            @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void doAction() {
        super.doAction();
        FormShowParameter showParameter = getDimFormParameter("epm_dimension", "addDimCloseBack");
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCaption(ResManager.loadKDString("维度—新增", "DimAddNewAction_0", "epm-eb-formplugin"));
        getView().showForm(showParameter);
    }
}
