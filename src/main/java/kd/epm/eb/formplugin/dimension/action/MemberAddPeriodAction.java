package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.FormShowParameter;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * 新增期间: opens the dialog that adds periods to the period dimension, offering the kinds of period
 * the model can still be given (ModelInfo.getPeriodStatus, as JSON); the dialog hands back those it
 * added (btn_addperiod), which the page takes off the list.
 */
public class MemberAddPeriodAction extends BaseOperationAction {

    public MemberAddPeriodAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel,
            @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void doAction() {
        super.doAction();
        FormShowParameter showParameter = getDimFormParameter("eb_addperiod", "btn_addperiod");
        showParameter.setCustomParam("periodStatus", SerializationUtils.toJsonString(getDimInfo().getModel().getPeriodStatus()));
        showParameter.setCaption(ResManager.loadKDString("新增期间", "MemberAddPeriodAction_0", "epm-eb-formplugin"));
        getView().showForm(showParameter);
    }
}
