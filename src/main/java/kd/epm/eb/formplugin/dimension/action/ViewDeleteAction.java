/*
 * Deletes a hierarchy view and every view beneath it in the dimension manager's view tree, in two
 * phases. beforeAction runs a chain of guards: ERP control, a null id, system source, model root
 * permission, business-model default-view use, view-member and ERP distribution-scheme references,
 * and a generic quote check. Only when all of them pass does it ask for confirmation under the
 * callback key delViewConfirmBack. doAction repeats the quote check, then deleteView takes the
 * selected node and the cached view tree from the page cache. In one transaction it deletes the
 * node's whole subtree, resets group default views that pointed at those views and writes a log.
 * Cube view cache entries are evicted whether or not this succeeds, and afterAction rebuilds the
 * tree through the plugin.
 */
package kd.epm.eb.formplugin.dimension.action;

import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.erp.quote.ErpDisSchemeQuote;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.DimensionManagerList;
import kd.epm.eb.formplugin.utils.FormPluginTipUtils;
import kd.epm.eb.olap.service.view.ViewGroupManager;

import org.jetbrains.annotations.NotNull;

/**
 * 层次视图删除操作
 */
public class ViewDeleteAction extends BaseOperationAction {


    public ViewDeleteAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }


    /**
     * Always true, since beforeAction ends with a confirm dialog whose answer returns under
     * delViewConfirmBack.
     */
    @Override
    public boolean isCallBack() {
        return true;
    }

    @Override
    public void beforeAction() {
        // The flag starts true and each failing guard below clears it and returns, so only the
        // first failing check shows a message.
        setBeforeAction(true);

        // The same view id feeds every guard and the quote check.
        Long viewId = this.getDimInfo().getViewId();

        // ERP管控的视图不可删除
        if (ErpMappingRelationService.getInstance().checkSingleErpControl(viewId)){
            this.setBeforeAction(false);
            this.getView().showTipNotification(FormPluginTipUtils.erpControlViewDelete());
            return;
        } else if (IDUtils.isNull(viewId)) {
            // 系统预置视图不可删除
            this.setBeforeAction(false);
            this.getView().showTipNotification(ResManager.loadKDString("系统预置视图内容不可删除。", "DimensionManagerList_10", "epm-eb" +
                    "-formplugin", new Object[0]));
            return;
        }

        // 视图来源是系统  系统预置视图内容不可删除
        if ("1".equals(this.getDimInfo().getView().getSource())) {
            this.setBeforeAction(false);
            this.getView().showTipNotification(ResManager.loadKDString("系统预置视图内容不可删除。", "DimensionManagerList_10", "epm-eb" +
                    "-formplugin", new Object[0]));
            return;
        }
        if (!ModelServiceHelper.isUserHasRootPermByModel(UserUtils.getUserId(), this.getDimInfo().getModelId())) {
            this.setBeforeAction(false);
            this.getView().showTipNotification(ResManager.loadKDString("当前用户无体系管理员权限，不允许视图删除操作。", "DimensionManagerList_91", "epm-eb" +
                    "-formplugin", new Object[0]), 1500);
            return;
        }

        //业务模型引用则提示无法删除
        QFBuilder builder = new QFBuilder();
        // Blocks deletion when a business model of this model has a view entry whose group's
        // default view is this view.
        builder.add(new QFilter("model", "=", this.getDimInfo().getModelId()));
        builder.add(new QFilter("viewentry.viewgroup.defaultview.id", "=", viewId));
        if (QueryServiceHelper.exists("eb_businessmodel", builder.toArray())){
            this.setBeforeAction(false);
            this.getView().showMessage(ResManager.loadKDString( "视图已经被业务模型引用，不允许删除。", "MemberCutAction_3",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }

        // 预算模型引用后,视图不允许删除
        QFilter qFilter = new QFilter("dimension", "=", this.getDimInfo().getDimensionId())
                .and("model","=",this.getDimInfo().getModelId())
                .and("refview", "=", viewId);
        // Any eb_viewmember row in this model and dimension that points to this view through
        // refview counts as a reference.
        boolean exists = QueryServiceHelper.exists("eb_viewmember", qFilter.toArray());

        // 被ERP分配方案引用时不允许删除
        if (!exists) {
            // The ERP distribution-scheme query only runs when no view-member reference was found.
            exists = ErpDisSchemeQuote.queryViewQuote(this.getDimInfo().getModelId(), viewId);
        }
        if (exists) {
            this.setBeforeAction(false);
            this.getView().showMessage(ResManager.loadKDString("视图已被引用，不允许删除。", "ViewDeleteAction_0", "epm-eb" +
                    "-formplugin", new Object[0]));
            return;
        }
        // checkDimQuote shows its own message with details, so only the flag is cleared here.
        if(checkDimQuote()){
            this.setBeforeAction(false);
            return;
        }

        // Every failing branch has already returned, so reaching this line means all guards
        // passed.
        if (isBeforeAction()) {
            this.getView().showConfirm(ResManager.loadKDString("删除该视图将同时删除其包含的所有视图成员。是否继续？", "DimensionManagerList_11",
                            "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("delViewConfirmBack"));
        }

    }

    /**
     * 验证被引用的情况必须在体系的上下文中做
     */
    private boolean checkDimQuote() {
        // Builds a VIEW-type quote check in the model and dimension context; when a quote exists
        // it shows the generic message with check.getMsg() as detail, and returns the same flag.
        CheckQuote checkQuote = QuoteBuilder.build(this.getDimInfo().getModelId(), this.getDimInfo().getDimensionId(), this.getDimInfo().getViewId(),
                MemberTypeEnum.VIEW);
        QuoteCheckResult check = MemberQuote.get().checkQuoteResult(checkQuote);
        if (check.isHasQuote()) {
            this.getView().showMessage(ResManager.loadKDString("视图已被引用，不允许删除。", "ViewDeleteAction_0", "epm-eb" +
                    "-formplugin", new Object[0]), check.getMsg(), MessageTypes.Default);
        }
        return check.isHasQuote();
    }

    @Override
    public void doAction() {
        super.doAction();
        // Quotes are checked again at execution time, because references may have been added while
        // the confirm dialog was open.
        if(checkDimQuote()){
            this.setDoAction(false);
        }
        if (isDoAction()) {
            deleteView();
        }
    }

    private void deleteView() {
        Long modelId = this.getDimInfo().getModelId();
        Long dimensionId = this.getDimInfo().getDimensionId();
        String modelNumber = this.getDimInfo().getModel().getNumber();
        String dimensionNumber = this.getDimInfo().getDimension().getNumber();
        String viewNumber = this.getDimInfo().getView().getNumber();
        // currentNodeKey is the selected tree node; if it is empty the method stops with a tip
        // before touching any data.
        String focusNodeId = this.getView().getPageCache().get("currentNodeKey");
        if (StringUtils.isEmpty(focusNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择视图。", "DimensionManagerList_85",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }

        //获取缓存中的整个视图树
        TreeNode viewTreeNode = (TreeNode) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("viewTreeCache"));

        //传入要删除的视图节点id到该方法中获取该节点及其子节点
        TreeNode treeNode = viewTreeNode.getTreeNode(focusNodeId, 20);
        //遍历子子孙孙,拿到视图树id集合
        List<Long> viewIds = new LinkedList<>();
        // Ids are gathered in preorder, for example selected view 10 with children 11 and 12 gives
        // [10, 11, 12].
        getViewTreeId(treeNode, viewIds);

        // TX.required joins an active transaction or opens one named deleteView.
        try(TXHandle tx = TX.required("deleteView")) {
            try {
                // 删除视图
                ViewGroupManager.getInstance().deleteViews(modelId, this.getDimInfo().getDimension().getNumber(), viewIds);
                //将视图组中被删除的默认视图置空
                SqlBuilder sqlBuilder = new SqlBuilder();
                // With viewIds [10, 11], groups of this model whose fdefaultview is 10 or 11 get
                // fdefaultview 0, so no group is left pointing at a deleted view.
                sqlBuilder.append("update t_eb_dimensionview_group set fdefaultview = 0 where fmodelid = ? and", modelId);
                sqlBuilder.appendIn("fdefaultview", viewIds.toArray());
                DB.execute(DBRoute.of("epm"), sqlBuilder);
                // 删除视图 操作日志
                MultiLangEnumBridge opName = new MultiLangEnumBridge("删除视图",
                        "DimensionManagerList_31", "epm-eb-formplugin");
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("体系：%1$s, 维度：%2$s, 删除视图：%3$s",
                        "DimensionManagerList_30", "epm-eb-formplugin");
                // The log is keyed and described by the selected view's number only, although
                // descendants are removed too.
                writeLog(viewNumber, "delete", opName, opDesc, new String[]{modelNumber, dimensionNumber, viewNumber});
                // 删除视图成功
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DimensionManagerList_27",
                        "epm-eb-formplugin", new Object[0]));
            } catch (Exception e) {
                // Any failure marks the transaction for rollback and is rethrown as
                // KDBizException, so the success notification is skipped.
                log.error("deleteView-error:", e);
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            } finally {
                // Runs after success or failure alike, evicting the cached view for each collected
                // id.
                for (Long viewId : viewIds) {// 清除视图缓存
                    CubeUtils.get().deleteView(modelId, dimensionId, viewId);
                }
            }
        }
    }

    /**
     * 递归获取所有子子孙孙
     */
    private void getViewTreeId(TreeNode treeNode, List<Long> viewIds) {
        // Node ids are parsed as Long, so a non-numeric node id throws NumberFormatException.
        viewIds.add(Long.valueOf(treeNode.getId()));
        List<TreeNode> children = treeNode.getChildren();
        // Leaf nodes may have null children, which ends the recursion.
        if (children != null) {
            for (TreeNode child : children) {
                getViewTreeId(child, viewIds);
            }
        }
    }

    @Override
    public void afterAction() {
        // Refreshing requires the plugin to be a DimensionManagerList; any other plugin type fails
        // the cast.
        super.afterAction();
        // 刷新视图树
        ((DimensionManagerList) this.getPlugin()).initViewTree();
    }


}
