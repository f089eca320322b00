/*
 * Base class for member move actions. beforeAction adds, to the inherited permission checks, a
 * refusal with a tip when the member is under single ERP control. afterAction bumps the dimension
 * version and then refreshes the hosting plugin. A BaseDimensionManager reloads all members or the
 * current view node, clears its cache and focuses the moved member. A DataSetListPlugin reloads
 * its members and focuses the moved member.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dataset.DataSetListPlugin;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;
import kd.epm.eb.formplugin.utils.FormPluginTipUtils;

import org.jetbrains.annotations.NotNull;

public abstract class MemberMoveAction extends MemberPermAction {

    public MemberMoveAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel,
                            @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void beforeAction() {
        super.beforeAction();
        if (!this.isBeforeAction()) {
            return;
        }
        // The ERP check runs only after the permission checks have passed, and it is done by
        // member id.
        if (ErpMappingRelationService.getInstance().checkSingleErpControlByMember(getDimInfo().getMember().getId())) {
            getView().showTipNotification(FormPluginTipUtils.erpControlMemberEdit());
            setBeforeAction(false);
            return;
        }
    }

    @Override
    public void doAction() {
        super.doAction();
    }

    @Override
    public void afterAction() {
        super.afterAction();
        long modelId = getDimInfo().getModel().getId();
        long dimensionId = getDimInfo().getDimension().getId();
        // The version is bumped for the model and dimension before any page refresh.
        CubeUtils.updateDimensionVersion(modelId, dimensionId);
        if(getPlugin() instanceof BaseDimensionManager){
            // Dimensions without views, and EB models, reload the whole member list; other
            // dimensions reload at the tree node recorded in the page cache.
            if (View.NoViewDimNums.contains(getDimInfo().getDimension().getNumber()) || getDimInfo().getModel().isEb()) {
                ((BaseDimensionManager) getPlugin()).refreshMember();
            } else {
                // The tag and the current node key are read from the page cache, so the list
                // reloads at the node the user had selected.
                String tag = getPageCache().get("tag");
                String currentNodeKey = getPageCache().get("currentNodeKey");
                ((BaseDimensionManager) getPlugin()).refreshListOrViewMember(currentNodeKey, tag);
            }

            ((BaseDimensionManager) getPlugin()).clearCache();
            ((BaseDimensionManager) getPlugin()).forceMember(getDimInfo());
        }
        // This is a separate check, not an else branch, so a plugin of both types would get both
        // refreshes.
        if(getPlugin() instanceof DataSetListPlugin){
            ((DataSetListPlugin) getPlugin()).refreshMembers();
            ((DataSetListPlugin) getPlugin()).forceMember(getDimInfo());
        }
    }

}
