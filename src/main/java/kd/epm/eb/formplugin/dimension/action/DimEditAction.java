/*
 * Opens the dimension form in edit status on the dimension the page has selected, but only after
 * beforeAction confirms one is selected. The close-back key editDimCloseBack lets the page take
 * the saved dimension back.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.FormShowParameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * 修改维度: opens the dimension form (epm_dimension) on the selected dimension; the page refreshes
 * its dimension tree when the form hands back the saved dimension (editDimCloseBack).
 */
public class DimEditAction extends BaseOperationAction {

    public DimEditAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel,
            @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void beforeAction() {
        super.beforeAction();
        // The dimension object and its id must both be present. If either is missing, the flag set
        // here keeps doAction from running and the user sees only the tip.
        if (getDimInfo().getDimension() == null || IDUtils.isNull(getDimInfo().getDimensionId())) {
            setBeforeAction(false);
            getView().showTipNotification(ResManager.loadKDString("请先选择维度", "EbDimensionManagerList_32", "epm-eb-formplugin"));
        }
    }

    @Override
    public void doAction() {
        super.doAction();
        FormShowParameter showParameter = getDimFormParameter("epm_dimension", "editDimCloseBack");
        showParameter.setStatus(OperationStatus.EDIT);
        // The form takes its record key as text, so the dimension id is passed through
        // String.valueOf.
        showParameter.setCustomParam("pkId", String.valueOf(getDimInfo().getDimensionId()));
        showParameter.setCaption(ResManager.loadKDString("维度—编辑", "DimMemBaseAction_0", "epm-eb-formplugin"));
        getView().showForm(showParameter);
    }
}
