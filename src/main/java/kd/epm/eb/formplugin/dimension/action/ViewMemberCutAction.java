package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * 剪切视图成员: cuts a member of a view as a member is cut (MemberCutAction), kept under its own key
 * (cutViewMemberIds) for ViewMemberPasteAction; a member cut outside the view is let go.
 */
public class ViewMemberCutAction extends MemberCutAction {

    public ViewMemberCutAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel,
            @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    protected void clearCutData() {
        getPageCache().remove("cutMemberIds");
    }

    @Override
    protected void cacheCutMember() {
        getPageCache().put("cutViewMemberIds", SerializationUtils.serializeToBase64(getDimInfo()));
    }
}
