/*
 * Pastes exactly as MemberPasteAction does. The only change is the key returned by
 * getPasteMemberKey, which selects the view member ids that were cut instead of the plain member
 * ids.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

/** 粘贴视图成员: pastes the view member that ViewMemberCutAction cut (cutViewMemberIds) as MemberPasteAction does. */
public class ViewMemberPasteAction extends MemberPasteAction {

    public ViewMemberPasteAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel,
            @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    protected String getPasteMemberKey() {
        // This string must stay equal to the key the cut side uses, or the paste reads a different
        // entry.
        return "cutViewMemberIds";
    }
}
