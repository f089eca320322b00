package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.FormShowParameter;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * 调整组织单元: opens the adjustment of the organisation members (moves, renames, disables as one adjustment); the page reloads its members when the form closes.
 */
public class MemberAdjustAction extends BaseOperationAction {

    public MemberAdjustAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel,
            @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void doAction() {
        super.doAction();
        FormShowParameter showParameter = getDimFormParameter("eb_entityadjust", "refreshMemberCloseBack");
        showParameter.setCaption(ResManager.loadResFormat("调整组织单元 - %1", "MemberAdjustAction_0", "epm-eb-formplugin",
                getDimInfo().getDimension().getName()));
        getView().showForm(showParameter);
    }
}
