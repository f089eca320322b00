/*
 * Moves the selected dimension member up one place among its siblings by swapping its dseq with
 * that of the nearest earlier sibling under the same parent. doAction wraps the move with begin
 * and end log entries. upMember finds the sibling, refuses preset and in-group referenced members,
 * and saves both records together. It then resyncs view ordering when a view is in use and updates
 * the in-memory member sequence.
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

/**
 * 维度成员上移
 */
public class MemberUpAction extends MemberMoveAction {


    public MemberUpAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel,
                          @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void doAction() {
        super.doAction();
        // The move runs only when isDoAction reports true after the inherited doAction has run.
        if (this.isDoAction()) {
            LogStats stats = new LogStats("budget-log : ");
            stats.addInfo("begin-up-member.");
            try {
                this.upMember(stats);
            } finally {
                stats.addInfo("end-up-member.");
                log.info(stats.toString());
            }
        }
    }

    private void upMember(LogStats stats) {
        String dimShortNumber = getDimInfo().getDimension().getShortNumber();
        String entityNumber = getDimInfo().getDimension().getMembermodel();
        //是否是视图
        boolean hasView = IDUtils.isNotNull(getDimInfo().getViewId());
        // With a view selected, members are read from and saved to eb_viewmember instead of the
        // dimension's member entity.
        if (hasView) {
            entityNumber = "eb_viewmember";
        }
        String fields = "id,number,dseq,membersource,parent.id";
        DynamicObject selectMember = BusinessDataServiceHelper.loadSingle(getDimInfo().getMember().getId(), entityNumber, fields);
        int begin_sel_seq = selectMember.getInt("dseq");
        // A dseq of 1 or less counts as already first at its level, so nothing is queried or
        // saved.
        if (begin_sel_seq <= 1) {
            getView().showTipNotification(ResManager.loadKDString("当前行已经是该层次第一行。", "DimensionManagerList_15", "epm-eb-formplugin", new Object[0]));
        } else {
            // 查找同级中序号在当前成员之前的最近成员
            QFBuilder builder = new QFBuilder();
            builder.add("model", "=", getDimInfo().getModel().getId());
            if (IDUtils.isNotNull(getDimInfo().getViewId())) {
                builder.add("view", "=", getDimInfo().getViewId());
            }
            // For the Account dimension, the sibling search is also limited to the current dataset
            // when one with a positive id is set.
            if (SysDimensionEnum.Account.getNumber().equals(getDimInfo().getDimension().getNumber())) {
                DatasetInfo dataset = getDimInfo().getDataset();
                if (dataset != null && dataset.getId() > 0) {
                    builder.add("dataset", "=", dataset.getId());
                }
            }
            builder.add("dimension", "=", getDimInfo().getDimension().getId());
            builder.add("parent", "=", getDimInfo().getMember().getParentId());
            builder.add("dseq", "<", begin_sel_seq);
            // Sorting by dseq descending and taking one row yields the closest earlier sibling.
            // For example, siblings at dseq 1, 3 and 5 with the selected member at 5 give the one
            // at 3.
            DynamicObjectCollection dcs = QueryServiceHelper.query("queryMemBrother",
                    entityNumber, "id", builder.toArray(), "dseq desc", 1);
            if (dcs != null && !dcs.isEmpty()) {
                DynamicObject targetMember = dcs.get(0);
                // The query returned only the id, so the full record is loaded before the checks
                // and the save.
                targetMember = BusinessDataServiceHelper.loadSingle(targetMember.get("id"), entityNumber, fields);
                if (targetMember == null) {
                    return;
                }
                if (this.checkPresetSource(hasView, dimShortNumber, getDimInfo().getDimension().getMembermodel(), targetMember.getString("number"), targetMember.getString("membersource"))) {
                    getView().showTipNotification(ResManager.loadKDString("不允许移动预置成员。", "DimMemBaseAction_4", "epm-eb-cube", new Object[0]));
                    return;
                }
                // A referenced member is blocked only when its parent, read from eb_viewmember, is
                // an in-group reference source.
                if (this.checkRefSource(hasView, targetMember.getString("membersource"))) {
                    DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(targetMember.getLong("parent.id"), "eb_viewmember", "id, membersource");
                    if (this.checkInnerRefSource(true, parent.getString("membersource"))) {
                        getView().showTipNotification(ResManager.loadKDString("组内引用成员不允许移动。", "DimMemBaseAction_5", "epm-eb-cube", new Object[0]));
                        return;
                    }
                }
                stats.addInfo("targetMember-begin:number = " + targetMember.getString("number") + ", seq=" + targetMember.getInt("dseq"));

                // Swap example: with the selected member at 5 and the target at 3, the target
                // becomes 5 and the selected member 3, so no other sibling's dseq changes.
                int target_sel_Seq = targetMember.getInt("dseq");
                targetMember.set("dseq", begin_sel_seq);
                selectMember.set("dseq", target_sel_Seq);
                // Both records go in one update call so the two swapped values are saved together.
                SaveServiceHelper.update(new DynamicObject[]{selectMember, targetMember});

                stats.addInfo("selectMember:number=" + selectMember.getString("number") + ", seq=" + selectMember.getInt("dseq") + ", beginSeq=" + begin_sel_seq);
                stats.addInfo("targetMember:number=" + targetMember.getString("number") + ", seq=" + targetMember.getInt("dseq") + ", beginSeq=" + target_sel_Seq);

                if (hasView) {
                    // The parent view member is loaded with its memberid so the new order can be
                    // copied to the matching relation.
                    DynamicObject parent = BusinessDataServiceHelper.loadSingle(targetMember.get("parent.id"), entityNumber, "id,memberid");
                    // 同步视图成员的序号到父级对应的关系
                    ViewMemberManager.getInstance().syncViewMemberDeq(getDimInfo().getModel().getId(), getDimInfo().getDimension().getNumber(), getDimInfo().getViewId(), parent);
                }
                // Keeps the cached member info in step with the saved dseq for later actions on
                // this page.
                getDimInfo().getMember().setSeq(target_sel_Seq);
            } else {
                // Reached when dseq is above 1 but no earlier sibling matches the filters; the
                // user gets the same first-row tip.
                getView().showTipNotification(ResManager.loadKDString("当前行已经是该层次第一行。", "DimensionManagerList_15", "epm-eb-formplugin", new Object[0]));
            }

        }
    }
}
