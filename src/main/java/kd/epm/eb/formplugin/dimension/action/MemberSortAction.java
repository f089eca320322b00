/*
 * Renumbers the display order of the selected member and its siblings. It loads the members that
 * share its model, dimension, parent and, where set, view and data set, then sorts them by number,
 * writes 1 to n into dseq and saves them. Afterwards it has the calling page reload its members in
 * the way that page supports.
 */
package kd.epm.eb.formplugin.dimension.action;

import java.util.Arrays;
import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.cube.dimension.entitys.DatasetInfo;
import kd.epm.eb.formplugin.dataset.DataSetListPlugin;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;

import org.jetbrains.annotations.NotNull;

/**
 * 成员排序: gives the selected member and its brothers (the children of its parent; of an account,
 * those of the data set worked on) their display order anew, by number: 1, 2, 3, ...
 */
public class MemberSortAction extends MemberPermAction {

    public MemberSortAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel,
            @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void doAction() {
        super.doAction();
        // The member entity comes from getMemberModel for this dimension info, so the same query
        // code serves whichever entity that returns.
        String entity = getMemberModel(getDimInfo());
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", getDimInfo().getModelId());
        builder.add("dimension", "=", getDimInfo().getDimensionId());
        // The view filter is added only when a view id is set.
        if (IDUtils.isNotNull(getDimInfo().getViewId())) {
            builder.add("view", "=", getDimInfo().getViewId());
        }
        DatasetInfo dataset = getDimInfo().getDataset();
        // Only the account dimension is narrowed by data set, and only when a data set with an id
        // is being worked on.
        if (SysDimensionEnum.Account.getNumber().equals(getDimInfo().getDimension().getNumber()) && dataset != null
                && IDUtils.isNotNull(dataset.getId())) {
            builder.add("dataset", "=", dataset.getId());
        }
        builder.add("parent", "=", getDimInfo().getMember().getParentId());
        DynamicObject[] brothers = BusinessDataServiceHelper.load(entity, "id,number,dseq", builder.toArray());
        // Sorting compares numbers as text: rows numbered "M10", "M2" and "M3" stay in that order
        // and get dseq 1, 2 and 3. The selected member is among them, since it shares the parent.
        Arrays.sort(brothers, Comparator.comparing(member -> member.getString("number")));
        for (int i = 0; i < brothers.length; i++) {
            brothers[i].set("dseq", i + 1);
        }
        // With no rows found nothing is saved, though the success tip below still shows.
        if (brothers.length > 0) {
            SaveServiceHelper.save(brothers);
        }
        getView().showSuccessNotification(ResManager.loadKDString("排序成功。", "MemberSortAction_0", "epm-eb-formplugin"));
    }

    @Override
    public void afterAction() {
        super.afterAction();
        // A data set list reloads its members and clears its cache. A dimension manager reloads
        // all members for dimensions without views or for an EB model, and otherwise only the list
        // or view under the tree node and tag held in the page cache.
        if (getPlugin() instanceof DataSetListPlugin) {
            ((DataSetListPlugin) getPlugin()).refreshMembers();
            ((DataSetListPlugin) getPlugin()).clearCache();
        } else if (getPlugin() instanceof BaseDimensionManager) {
            BaseDimensionManager manager = (BaseDimensionManager) getPlugin();
            if (View.NoViewDimNums.contains(getDimInfo().getDimension().getNumber()) || getDimInfo().getModel().isEb()) {
                manager.refreshMember();
            } else {
                manager.refreshListOrViewMember(getPageCache().get("currentNodeKey"), getPageCache().get("tag"));
            }
        }
    }
}
