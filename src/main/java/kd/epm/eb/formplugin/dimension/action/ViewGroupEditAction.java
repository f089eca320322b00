/*
 * Opens the view group selected in the view tree in the view group form, in edit status, once
 * beforeAction has found a group record with that id. The close-back key is editViewCloseBack, the
 * same key view editing uses.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * 编辑视图分组: opens the view group (or folder) chosen in the view tree (currentNodeKey) in the view group form; the page rebuilds its view tree when it closes.
 */
public class ViewGroupEditAction extends BaseOperationAction {

    public ViewGroupEditAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel,
            @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    /**
     * Reads the node id from the view's page cache on each call; an empty key gives 0.
     */
    private Long getNodeId() {
        String currentNodeKey = getView().getPageCache().get("currentNodeKey");
        return StringUtils.isEmpty(currentNodeKey) ? 0L : IDUtils.toLong(currentNodeKey);
    }

    @Override
    public void beforeAction() {
        super.beforeAction();
        Long id = getNodeId();
        // An id with no eb_dimensionview_group record, such as a view node's id, stops the action
        // with a tip.
        if (IDUtils.isNull(id) || !QueryServiceHelper.exists("eb_dimensionview_group", id)) {
            setBeforeAction(false);
            getView().showTipNotification(ResManager.loadKDString("请先选择视图分组。", "ViewGroupEditAction_1", "epm-eb-formplugin"));
        }
    }

    @Override
    public void doAction() {
        super.doAction();
        FormShowParameter showParameter = getDimFormParameter("eb_dimensionview_group", "editViewCloseBack");
        showParameter.setStatus(OperationStatus.EDIT);
        // The group id goes as text, the form's record key; no other parameter is passed.
        showParameter.setCustomParam("pkId", String.valueOf(getNodeId()));
        showParameter.setCaption(ResManager.loadKDString("编辑视图分组", "ViewGroupEditAction_0", "epm-eb-formplugin"));
        getView().showForm(showParameter);
    }
}
