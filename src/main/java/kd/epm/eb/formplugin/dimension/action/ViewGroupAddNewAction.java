package kd.epm.eb.formplugin.dimension.action;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.FormShowParameter;
import kd.epm.eb.common.enums.dimensionEnums.ViewGroupTypeEnum;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * 新增视图分组: opens the view group form (eb_dimensionview_group) to add a group of the dimension's
 * views; its kind comes from the page (groupType): a group of the dimension, or (DIM) a folder under
 * the node chosen in the view tree (currentNodeKey). The page rebuilds its view tree when it closes.
 */
public class ViewGroupAddNewAction extends BaseOperationAction {

    public ViewGroupAddNewAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel,
            @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void doAction() {
        super.doAction();
        String groupType = getPageCache().get("groupType");
        FormShowParameter showParameter = getDimFormParameter("eb_dimensionview_group", "addViewCloseBack");
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCustomParam("groupType", groupType);
        if (ViewGroupTypeEnum.DIM.getIndex().equals(groupType)) {
            showParameter.setCustomParam("parent", getView().getPageCache().get("currentNodeKey"));
        }
        showParameter.setCaption(ResManager.loadKDString("新增视图分组", "DimensionManagerList_41", "epm-eb-formplugin"));
        getView().showForm(showParameter);
    }
}
