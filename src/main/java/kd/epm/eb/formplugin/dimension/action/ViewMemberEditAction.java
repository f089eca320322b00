/*
 * Opens the view member edit form for the member currently selected on the dimension page. Every
 * value it passes to that form comes from the DimManagerInfo given to the constructor: the model,
 * the dimension, the view, the member and the member's parent. $doAction builds the show
 * parameters, attaches the close callback and shows the form, in that order.
 */
package kd.epm.eb.formplugin.dimension.action;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * 编辑视图成员: with the checks of MemberEditAction, opens the selected member of the view (its
 * eb_viewmember record) in the view member form; the page reloads its members when it closes.
 */
public class ViewMemberEditAction extends MemberEditAction {

    public ViewMemberEditAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel,
            @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    protected void $doAction() {
        Map<String, Object> openParameter = new HashMap<>();
        openParameter.put("formId", "eb_viewmember");
        // The member id goes in twice: here as a string, as the key of the eb_viewmember record to
        // load, and again at viewMemberId as the raw value.
        openParameter.put("pkId", String.valueOf(getDimInfo().getMemberId()));
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The %1 placeholder is filled with the dimension's name, so the caption reads as that
        // dimension's name followed by 成员.
        showParameter.setCaption(ResManager.loadResFormat("%1成员", "ViewMemberEditAction_0", "epm-eb-formplugin",
                getDimInfo().getDimension().getName()));
        showParameter.setCustomParam("viewMemberId", getDimInfo().getMemberId());
        // getMember() must return the selected member here; a null member fails before the form is
        // shown.
        showParameter.setCustomParam("parentId", getDimInfo().getMember().getParentId());
        showParameter.setCustomParam("model", getDimInfo().getModelId());
        showParameter.setCustomParam("dimensionId", getDimInfo().getDimensionId());
        showParameter.setCustomParam("dimensionNumber", getDimInfo().getDimension().getNumber());
        showParameter.setCustomParam("viewId", getDimInfo().getViewId());
        // The callback is set before showForm so that it is already in the parameter when the form
        // opens.
        showParameter.setCloseCallBack(getCloseBack());
        getView().showForm(showParameter);
    }
}
