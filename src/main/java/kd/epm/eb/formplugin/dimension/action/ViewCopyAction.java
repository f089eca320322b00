/*
 * Copies the view selected in the view tree, with all its rows, into the same group. beforeAction
 * loads the source view into a field and refuses when no view node is chosen or the "_copy" number
 * is already taken. doAction relies on that field: it saves the new view first to get its id, then
 * copies the rows parent-first, mapping old row ids to new ones. afterAction rebuilds the view
 * tree on a dimension manager page.
 */
package kd.epm.eb.formplugin.dimension.action;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.DimensionManagerList;

import org.jetbrains.annotations.NotNull;

/**
 * 复制视图: copies the view chosen in the view tree (currentNodeKey, a view node) into its group: a
 * new view numbered "<number>_copy" with the same name, usage and group, and a copy of each of its
 * members (eb_viewmember) under the copies of their parents. The view tree is rebuilt after.
 */
public class ViewCopyAction extends BaseOperationAction {
    private static final String VIEW = "eb_dimensionview";
    private static final String VIEW_MEMBER = "eb_viewmember";
    /**
     * These are the fields loaded for each view row. All but id are set on the copy, so a field
     * added to this list is copied too.
     */
    private static final String MEMBER_FIELDS = "id,model,dimension,view,number,name,memberid,parent,longnumber,level,dseq,isleaf,"
            + "membersource,refview,enable";

    /**
     * Set by beforeAction and read by doAction, so doAction may run only after a successful
     * beforeAction.
     */
    private DynamicObject source;

    public ViewCopyAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel,
            @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void beforeAction() {
        super.beforeAction();
        String currentNodeKey = getView().getPageCache().get("currentNodeKey");
        Long viewId = StringUtils.isEmpty(currentNodeKey) ? 0L : IDUtils.toLong(currentNodeKey);
        // The node must be tagged "view" in the page cache. Another tag, an empty key, or an id
        // without a record leaves source null and stops the action.
        source = IDUtils.isNull(viewId) || !"view".equals(getView().getPageCache().get("tag")) ? null
                : BusinessDataServiceHelper.loadSingle(viewId, VIEW);
        if (source == null) {
            setBeforeAction(false);
            getView().showTipNotification(ResManager.loadKDString("请先选择视图。", "ViewEditAction_1", "epm-eb-formplugin"));
            return;
        }
        String number = source.getString("number") + "_copy";
        // The copy's number must be unique within the model and dimension, so a second copy of the
        // same view is refused while the first keeps its "_copy" number.
        if (QueryServiceHelper.exists(VIEW, new QFilter[]{new QFilter("model", "=", getDimInfo().getModelId()),
                new QFilter("dimension", "=", getDimInfo().getDimensionId()), new QFilter("number", "=", number)})) {
            setBeforeAction(false);
            getView().showTipNotification(ResManager.loadResFormat("视图编码“%1”已存在。", "ViewCopyAction_1", "epm-eb-formplugin", number));
        }
    }

    @Override
    public void doAction() {
        super.doAction();
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(VIEW);
        for (String field : new String[]{"model", "dimension", "viewgroup", "name", "description", "usage"}) {
            copy.set(field, source.get(field));
        }
        copy.set("number", source.getString("number") + "_copy");
        // The copy is never the default view, whatever the source is.
        copy.set("isdefault", Boolean.FALSE);
        // The view is saved on its own first because every copied row needs its id.
        Long copyId = IDUtils.toLong(SaveServiceHelper.save(new DynamicObject[]{copy})[0].getPkValue());

        DynamicObject[] members = BusinessDataServiceHelper.load(VIEW_MEMBER, MEMBER_FIELDS,
                new QFilter("view", "=", source.getLong("id")).toArray(), "level");
        Map<Long, Long> copiedIds = new HashMap<>(members.length);
        for (DynamicObject member : members) {
            DynamicObject copied = BusinessDataServiceHelper.newDynamicObject(VIEW_MEMBER);
            for (String field : MEMBER_FIELDS.split(",")) {
                if (!"id".equals(field)) {
                    copied.set(field, member.get(field));
                }
            }
            copied.set("view", copyId);
            // For example, root row 10 (parent 0) is saved as 50, so copiedIds holds 10 to 50. Its
            // child row 11, whose parent is 10, is then stored with parent 50. A parent not in the
            // map, as for top rows, gives 0.
            Long parentId = copiedIds.get(member.getLong("parent"));
            copied.set("parent", parentId == null ? 0L : parentId);
            // Each row is saved alone so its new id can serve as the parent of later rows; a view
            // with n rows costs n saves.
            copiedIds.put(member.getLong("id"), IDUtils.toLong(SaveServiceHelper.save(new DynamicObject[]{copied})[0].getPkValue()));
        }
        getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "ViewCopyAction_0", "epm-eb-formplugin"));
        // The log entry names the source view's number, not the copy's.
        writeLog(source.getString("number"), "copy", new MultiLangEnumBridge("复制视图", "ViewCopyAction_2", "epm-eb-formplugin"),
                new MultiLangEnumBridge("复制视图：%1$s", "ViewCopyAction_3", "epm-eb-formplugin"), source.getString("number"));
    }

    @Override
    public void afterAction() {
        super.afterAction();
        // Only a dimension manager list has its view tree rebuilt; other pages are left as they
        // are.
        if (getPlugin() instanceof DimensionManagerList) {
            ((DimensionManagerList) getPlugin()).initViewTree();
        }
    }
}
