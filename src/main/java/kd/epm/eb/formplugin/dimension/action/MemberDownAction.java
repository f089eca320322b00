/*
 * Moves the selected member one place down among its siblings by swapping its dseq with the next
 * sibling's. doAction wraps downMember in begin and end log markers written in finally. downMember
 * works on the dimension's member entity, or on eb_viewmember when a view id is set. It finds the
 * nearest sibling below under the same filters, refuses preset targets and reference targets under
 * an inner-reference parent, and saves both swapped rows. In view mode it then syncs the view
 * sequence and finally updates the in-memory member's seq.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.cube.dimension.entitys.DatasetInfo;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.olap.service.view.ViewMemberManager;

import org.jetbrains.annotations.NotNull;

public class MemberDownAction extends MemberMoveAction {

    public MemberDownAction(@NotNull IFormView view,
                            @NotNull IFormPlugin plugin,
                            @NotNull IDataModel dataModel,
                            @NotNull IPageCache pageCache,
                            @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void doAction() {
        super.doAction();
        if (!this.isDoAction()) {
            return;
        }
        LogStats stats = new LogStats("budget-log : ");
        stats.addInfo("begin-down-member.");
        try {
            this.downMember(stats);
        } finally {
            stats.addInfo("end-down-member.");
            log.info(stats.toString());
        }
    }

    @SuppressWarnings("rawtypes")
    private void downMember(LogStats stats) {
        String dimShortNumber = this.getDimInfo().getDimension().getShortNumber();
        String entityNumber = this.getDimInfo().getDimension().getMembermodel();
        // A non-null view id switches every load and query to view member rows rather than plain
        // dimension members.
        boolean hasView = IDUtils.isNotNull(this.getDimInfo().getViewId());
        if (hasView) {
            entityNumber = "eb_viewmember";
        }
        String fields = "id,number,dseq,membersource,parent.id";
        // 被下移的成员
        DynamicObject selectMember = BusinessDataServiceHelper.loadSingle(this.getDimInfo().getMember().getId(), entityNumber,
                fields);
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", this.getDimInfo().getModel().getId());
        if (IDUtils.isNotNull(this.getDimInfo().getViewId())) {
            builder.add("view", "=", this.getDimInfo().getViewId());
        }
        if (SysDimensionEnum.Account.getNumber().equals(this.getDimInfo().getDimension().getNumber())) {
            DatasetInfo dataset = this.getDimInfo().getDataset();
            // Account members are scoped to the dataset only when one with a positive id is set;
            // other dimensions ignore the dataset.
            if (dataset != null && dataset.getId() > 0) {
                builder.add("dataset", "=", dataset.getId());
            }
        }
        builder.add("dimension", "=", this.getDimInfo().getDimension().getId());
        builder.add("parent", "=", this.getDimInfo().getMember().getParentId());
        // Sorting by dseq ascending with a limit of 1 returns the nearest sibling below: with
        // sibling dseqs 1, 3, 5, 8 and the selected member at 3, the target is 5.
        builder.add("dseq", ">", selectMember.getInt("dseq"));
        DynamicObjectCollection dcs = QueryServiceHelper.query("queryMemBrother", entityNumber, "id", builder.toArray(),
                "dseq", 1);
        if (dcs != null && !dcs.isEmpty()) {
            DynamicObject targetMember = dcs.get(0);
            // The query returned only id, so the target is reloaded with all fields needed for the
            // checks and the save.
            targetMember = BusinessDataServiceHelper.loadSingle(targetMember.get("id"), entityNumber, fields);
            if (targetMember == null) {
                return;
            }
            // The target, not the selected member, is checked, because the target is moved up by
            // the swap.
            if (this.checkPresetSource(hasView, dimShortNumber, this.getDimInfo().getDimension().getMembermodel(),
                    targetMember.getString("number"), targetMember.getString("membersource"))) {
                this.getView().showTipNotification(ResManager.loadKDString("不允许移动预置成员。", "DimMemBaseAction_4", "epm-eb-cube"));
                return;
            } else if (this.checkRefSource(hasView, targetMember.getString("membersource"))) {
                DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(targetMember.getLong("parent.id"), "eb_viewmember", "id, membersource");
                if (this.checkInnerRefSource(true, parent.getString("membersource"))){
                    this.getView().showTipNotification(ResManager.loadKDString("组内引用成员不允许移动。", "DimMemBaseAction_5", "epm-eb-cube"));
                    return;
                }
            }
            // Swap example: selected 3 and target 5 become selected 5 and target 3; both rows are
            // written in one update call.
            int selectSeq = selectMember.getInt("dseq");
            int targetDeq = targetMember.getInt("dseq");
            targetMember.set("dseq", selectSeq);
            selectMember.set("dseq", targetDeq);
            SaveServiceHelper.update(new DynamicObject[]{selectMember, targetMember});
            stats.addInfo("selectMember:number=" + selectMember.getString("number") + ", seq=" + selectMember.getInt("dseq")
                    + ", beginSeq=" + selectSeq);
            stats.addInfo("targetMember:number=" + targetMember.getString("number") + ", seq=" + targetMember.getInt("dseq")
                    + ", beginSeq=" + targetDeq);
            // The parent is loaded as a view member, with its memberid, so the view's sequence can
            // be synchronised for that parent's children.
            if (hasView) {
                DynamicObject parent = BusinessDataServiceHelper.loadSingle(targetMember.get("parent.id"),
                        entityNumber, "id,memberid");
                ViewMemberManager.getInstance().syncViewMemberDeq(this.getDimInfo().getModel().getId(),
                        this.getDimInfo().getDimension().getNumber(), this.getDimInfo().getViewId(), parent);
            }
            // Keeps the page's member info in step with the new position for later actions.
            this.getDimInfo().getMember().setSeq(targetDeq);
        } else {
            // No sibling has a greater dseq, so the member is already last on its level.
            this.getView().showTipNotification(ResManager.loadKDString("当前行已经是该层次最后一行。", "DimensionManagerList_17", "epm-eb-formplugin"));
        }
    }

}
