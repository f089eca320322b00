/*
 * Re-parents organization members within one dimension view using two trees. The left tree, or a
 * property tree, supplies the members to move, and the right tree supplies the new parent.
 * checkCanMove validates each move, and moveNode applies it to both displayed trees and their
 * page-cached copies. moveNode also records it in a page-cache map of member id to
 * "oldParent@newParent". Nothing is persisted until a confirmed submit opens a background job
 * form, after which callBack_submit feeds member-to-new-parent pairs to MoveBatchMoveAction and
 * closes the page.
 */
package kd.epm.eb.formplugin.dimension;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskHelper;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskParam;
import kd.epm.eb.business.tree.EntityAdjustTreeBuilder;
import kd.epm.eb.business.tree.MemberTreeBuilder;
import kd.epm.eb.business.utils.BusinessTipUtils;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.tree.TreeNodeUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.dimension.action.BaseOperationAction;
import kd.epm.eb.formplugin.dimension.action.MoveBatchMoveAction;
import kd.epm.eb.formplugin.dimension.utils.CheckDecomposeUtils;
import kd.epm.eb.formplugin.dimension.utils.CheckOffsetUtils;
import kd.epm.eb.formplugin.dimension.utils.MemberCheckUtils;
import kd.epm.eb.formplugin.memberf7.newf7.base.SearchControlPojo;
import kd.epm.eb.formplugin.memberf7.newf7.face.ISearchTree;
import kd.epm.eb.formplugin.utils.FormPluginTipUtils;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * 组织调整，将组织成员移动到新的上级成员下
 *
 */
public class EntityAdjustPlugin extends AbstractFormPlugin implements
        BeforeF7SelectListener,
        ISearchTree,
        TreeNodeQueryListener {

    private static final Log log = LogFactory.getLog(EntityAdjustPlugin.class);

    /**
     * Control keys of the two member trees; the left and right cache keys below are built from
     * them.
     */
    private static final String LEFT_TREE = "lefttree";
    private static final String RIGHT_TREE = "righttree";

    /**
     * Page-cache keys holding the previous and the newly chosen view id, as strings, while a view
     * switch waits for the user's answer.
     */
    private static final String VIEW_OLD_VALUE = "view_old_value";
    private static final String VIEW_NEW_VALUE = "view_new_value";

    /**
     * Keys of the move, submit and cancel buttons, registered as click listeners in initialize.
     */
    private static final String BTN_MOVE = "btnmove";
    private static final String BTN_SUBMIT = "btnsubmit";
    private static final String BTN_CANCEL = "btncancel";
    /**
     * Callback ids that route confirmCallBack answers to submit, page close or view switch.
     */
    private static final String CALLBACK_SUBMIT = "callBack_submit";
    private static final String CALLBACK_CANCEL = "callBack_cancel";
    private static final String CALLBACK_SWITCH_F7 = "callBack_switchF7";

    /**
     * Page-cache key of the left member tree's node data; checkCanMove and moveNode read and write
     * the cached tree under it, and getMemberTreePojo hands it to the search support.
     */
    private static final String LEAF_CACHE_KEY = "CACHE_F7_TREE_MEMBER_NODE_DATA_" + LEFT_TREE;

    /**
     * Page-cache key for the property tree node data, removed together with the other tree caches
     * in clearCache.
     */
    private static final String LEAF_PROPERTY_CACHE_KEY = "CACHE_F7_TREE_MEMBER_NODE_DATA_treeproperty";

    /**
     * Page-cache key of the right tree's node data, the source of the target node.
     */
    private static final String RIGHT_CACHE_KEY = "CACHE_F7_TREE_MEMBER_NODE_DATA_" + RIGHT_TREE;

    /**
     * 暂存组织调整历史记录。
     * key = 被调整的节点id；
     * value = 原上级节点id@新上级节点id
     */
    private static final String ENTITY_MOVE_NODE_IDS = "entityMoveNodeIds";

    @Override
    public void initialize() {
        super.initialize();
        // Keeps the model id from the page's custom parameters in the page cache as a string.
        this.getPageCache().put("model", IDUtils.toString(PluginUtils.getCustomParams(this.getView(), "model")));
        BasedataEdit f7View = (BasedataEdit) this.getView().getControl("view");
        if (f7View != null) {
            // Lets beforeF7Select_view restrict the view picker to this model and dimension.
            f7View.addBeforeF7SelectListener(this);
        }
        this.addClickListeners(BTN_MOVE, BTN_SUBMIT, BTN_CANCEL);
        this.innerInitialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The view id passed in by the caller is set on the form first, so both trees are built
        // for that view.
        Long initViewId = this.initView();
        this.initTree(initViewId);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Fills the show-scope combo from the F7 parameter's range items; getF7Param offers ALL,
        // ALL_EXCLUDE and ALL_DETAIL, with ALL as the default.
        MemberF7Parameter f7Param = this.getF7Parameter();
        if (f7Param == null) {
            return;
        }
        ComboEdit showScope = (ComboEdit) this.getControl("showscope");
        showScope.setComboItems(f7Param.getRangeItems());
        setDefaultValue(f7Param, "showscope");
    }

    /**
     * Writes the default range index as a string into the given field, falling back to ONLY when
     * the parameter has no default.
     */
    protected void setDefaultValue(MemberF7Parameter f7Param, String controlKey) {
        if (f7Param.getDefRangeValue() != null) {
            this.getModel().setValue(controlKey, String.valueOf(f7Param.getDefRangeValue().getIndex()));
        } else {
            this.getModel().setValue(controlKey, String.valueOf(RangeEnum.ONLY.getIndex()));
        }
    }

    /**
     * 初始化左右侧树
     *
     * @param viewId 视图id
     */
    private void initTree(Long viewId) {
        // Search texts and all caches, including the move history, are reset before rebuilding, so
        // unsubmitted moves made under the previous view are discarded.
        this.removeLeftSearchText();
        this.removeRightSearchText();
        this.clearCache();
        this.initLeftTree(viewId);
        this.initRightTree(viewId);
    }

    /**
     * 清理左右侧树缓存
     */
    private void clearCache() {
        // 清理操作数据
        this.putMoveNodeIds(null);
        // 清理树缓存
        this.putLeftTreeCache(null);
        this.putLeftPropertyTreeCache(null);
        this.putRightTreeCache(null);
    }

    /**
     * 从页面参数载入默认视图id
     *
     * @return 视图id
     */
    private Long initView() {
        Long viewId = IDUtils.toLong(PluginUtils.getCustomParams(this.getView(), "viewId"));
        // Writing the id into the view field makes later reads through getViewId and the model see
        // the same view.
        this.getModel().setValue("view", viewId);
        return viewId;
    }

    protected Long getViewId() {
        // Null when no view is chosen; otherwise the id of the selected view record.
        DynamicObject view = (DynamicObject) this.getModel().getValue("view");
        if (view != null) {
            return view.getLong("id");
        }
        return null;
    }

    private void initLeftTree(Long viewId) {
        // The left tree is loaded in full rather than step by step, its root cannot be checked,
        // and members whose number ends in offsetentry are left out; later lookups walk the cached
        // copy of this tree.
        MemberF7Parameter f7Param = this.getF7Param(viewId);
        f7Param.setStepLoad(false);
        f7Param.setFunctionType(1);
        f7Param.setCanSelectRoot(false);
        f7Param.addCustomCommFilter(new QFilter("number", "not like", "%offsetentry"));

        // The builder gets the page cache along with the control; the left cache key is made from
        // the same tree key.
        EntityAdjustTreeBuilder.get(f7Param)
                .setTreeKey(LEFT_TREE)
                .buildTree(this.getControl(LEFT_TREE), this.getPageCache());

        this.initPropertyTree();
    }

    private void initRightTree(Long viewId) {
        MemberF7Parameter f7Param = this.getF7Param(viewId);
        // Only members whose isoffsetentry flag is '0' can appear as targets; otherwise the right
        // tree keeps the settings from getF7Param.
        f7Param.addCustomCommFilter(new QFilter("isoffsetentry", "=", '0'));
        EntityAdjustTreeBuilder.get(f7Param)
                .setTreeKey(RIGHT_TREE)
                .buildTree(this.getControl(RIGHT_TREE), this.getPageCache());
    }

    /**
     * Builds a new parameter on each call from the page's custom parameters: model, dimension id,
     * number and name. The view is set only for a non-null id, so getF7Parameter yields a
     * parameter without a view. Permission checks and tree cutting are off and leaves are shown.
     * The scope choices are limited to ALL, ALL_EXCLUDE and ALL_DETAIL, with ALL as default.
     */
    protected MemberF7Parameter getF7Param(Long viewId) {
        Long modelId = IDUtils.toLong(PluginUtils.getCustomParams(this.getView(), "model"));
        Long dimensionId = IDUtils.toLong(PluginUtils.getCustomParams(this.getView(), "dimensionId"));
        String dimensionNumber = (String) PluginUtils.getCustomParams(this.getView(), "dimensionNumber");
        String dimensionName = (String) PluginUtils.getCustomParams(this.getView(), "dimensionName");
        MemberF7Parameter f7Param = new MemberF7Parameter();
        f7Param.setFields("id,name,number,parent.id,isleaf,memberid,membersource");
        f7Param.setModelId(modelId);
        f7Param.setDimensionId(dimensionId);
        f7Param.setDimensionNumber(dimensionNumber);
        f7Param.setDimensionName(dimensionName);
        if (IDUtils.isNotNull(viewId)) {
            f7Param.setViewId(viewId);
        }
        f7Param.setEntityNumber(SysDimensionEnum.Entity.getMemberTreemodel());
        f7Param.setVerifyPermission(false);
        f7Param.setCutTree(false);
        f7Param.setShowLeaf(true);
        f7Param.setRangeType(F7RangeTypeEnum.CUSTOMIZE);
        f7Param.setCusRange(Lists.newArrayList(RangeEnum.ALL.getIndStr(),RangeEnum.ALL_EXCLUDE.getIndStr(),RangeEnum.ALL_DETAIL.getIndStr()));
        f7Param.setDefRangeValue(RangeEnum.ALL);
        f7Param.setShowCustomProperty(true);
        return f7Param;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the view picker is customised; other F7 fields are left as they are.
        if ("view".equals(evt.getProperty().getName())) {
            this.beforeF7Select_view(evt);
        }
    }

    protected void beforeF7Select_view(BeforeF7SelectEvent evt) {
        Long modelId = IDUtils.toLong(PluginUtils.getCustomParams(this.getView(), "model"));
        Long dimensionId = IDUtils.toLong(PluginUtils.getCustomParams(this.getView(), "dimensionId"));
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        // The control's existing filters are extended; a null list is replaced so the model and
        // dimension filters can still be added.
        List<QFilter> filters = ((BasedataEdit) evt.getSource()).getQFilters();
        if (filters == null) {
            filters = new ArrayList<>();
        }
        filters.add(new QFilter("model", "=", modelId));
        filters.add(new QFilter("dimension", "=", dimensionId));
        showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        if ("view".equals(evt.getProperty().getName())) {
            this.propertyChanged_view(evt);
        }
    }

    protected void propertyChanged_view(PropertyChangedArgs evt) {
        if (evt.getChangeSet() == null || evt.getChangeSet().length == 0) {
            return;
        }
        // Old view id saved by the previous change event, read before this event overwrites it.
        String cacheOldView = this.getPageCache().get(VIEW_OLD_VALUE);
        ChangeData changeData = evt.getChangeSet()[0];
        // Ids are stored as strings; a cleared value is stored as an empty string.
        String oldView = changeData.getOldValue() != null
                ? String.valueOf(((DynamicObject) changeData.getOldValue()).getLong("id"))
                : "";
        this.getPageCache().put(VIEW_OLD_VALUE, oldView);
        String newView = changeData.getNewValue() != null
                ? String.valueOf(((DynamicObject) changeData.getNewValue()).getLong("id"))
                : "";
        this.getPageCache().put(VIEW_NEW_VALUE, newView);
        // When a switch is declined, confirmCallBack sets the view back to the cached old id. The
        // resulting change has a new value equal to that cached id, so it is taken as the
        // rollback: only the pending switch state is cleared and no prompt is shown.
        if (newView.equals(cacheOldView)) {
            this.clearViewChange();
            return;
        }
        // Recorded moves belong to the trees of the old view, so the user must agree to drop them
        // before switching; with none, the switch happens at once.
        Map<String, String> moveNodeIds = this.getMoveNodeIds();
        if (moveNodeIds != null && !moveNodeIds.isEmpty()) {
            String title = ResManager.loadKDString("当前视图有成员移动记录，是否放弃当前的移动记录并且切换视图？",
                    "EntityAdjustPlugin_12", "epm-eb-formplugin");
            this.getView().showConfirm(title,
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(CALLBACK_SWITCH_F7, this));
        } else {
            this.changeView();
        }
    }

    private void clearViewChange() {
        this.getPageCache().remove(VIEW_OLD_VALUE);
        this.getPageCache().remove(VIEW_NEW_VALUE);
    }

    private void changeView() {
        // Both stored ids are read before clearViewChange removes them. If the field was cleared,
        // the old view is put back; for example old "100" and new "" sets view 100 again.
        // Otherwise the trees are rebuilt for the new view.
        String oldView = this.getPageCache().get(VIEW_OLD_VALUE);
        String newView = this.getPageCache().get(VIEW_NEW_VALUE);
        this.clearCache();
        this.clearViewChange();
        if (StringUtils.isEmpty(newView) && StringUtils.isNotEmpty(oldView)) {
            this.getModel().setValue("view", Long.parseLong(oldView));
            this.getView().updateView("view");
        } else if (StringUtils.isNotEmpty(newView)) {
            this.initTree(Long.parseLong(newView));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // Dispatches on the clicked control's key to the matching button handler.
        switch (source.getKey()) {
            case BTN_MOVE:
                this.click_move();
                break;
            case BTN_SUBMIT:
                this.click_submit();
                break;
            case BTN_CANCEL:
                this.click_cancel();
            default:
                break;
        }
    }

    protected void click_move() {
        // Both validation and the move run inside the try, so an exception from a lookup or tree
        // update is logged and shown as an error notification.
        try {
            TreeInfo info = this.checkCanMove();
            // checkCanMove shows its own tip and leaves canMove false when a rule fails, so
            // nothing more happens here.
            if (info.canMove) {
                this.moveNode(info);
            }
        } catch (Exception ex) {
            log.error("move-error", ex);
            this.getView().showErrorNotification(
                    ResManager.loadResFormat("组织批量调整错误（%1）",
                            "MoveBatchMoveAction_0",
                            "epm-eb-formplugin",
                            ex.getMessage())
            );
        }
    }

    protected void click_submit() {
        // Submit needs at least one recorded move; an empty history only shows a two-second tip.
        Map<String, String> moveNodeIds = this.getMoveNodeIds();
        if (moveNodeIds == null || moveNodeIds.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("没有需要移动的组织，请检查。",
                            "EntityAdjustPlugin_11",
                            "epm-eb-formplugin"), 2000);
            return;
        }
        String title = ResManager.loadKDString("提交后当前组织视图会按调整后的组织树进行更新，该调整不可撤销，是否进行调整操作？",
                "EntityAdjustPlugin_5", "epm-eb-formplugin");
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("请检查审视组织调整对以下方面的影响：", "EntityAdjustPlugin_10", "epm-eb-formplugin")).append("\\r\\n")
                .append(ResManager.loadKDString("1、与调整组织相关的编制视图或统计分析视图；", "EntityAdjustPlugin_18", "epm-eb-formplugin")).append("\\r\\n")
                .append(ResManager.loadKDString("2、与调整组织相关的业务规则、勾稽关系；", "EntityAdjustPlugin_19", "epm-eb-formplugin")).append("\\r\\n")
                .append(ResManager.loadKDString("3、与调整组织相关的预算控制维度成员映射；", "EntityAdjustPlugin_20", "epm-eb-formplugin")).append("\\r\\n")
                .append(ResManager.loadKDString("4、与调整组织相关的维度成员关系。", "EntityAdjustPlugin_21", "epm-eb-formplugin"))
        ;
        // Only a Yes answer reaches openEntityAdjustTask through confirmCallBack; the batch move
        // is not run here.
        this.getView().showConfirm(title,
                sb.toString(),
                MessageBoxOptions.OKCancel, ConfirmTypes.Default
                , new ConfirmCallBackListener(CALLBACK_SUBMIT, this));
    }

    protected void click_cancel() {
        // Pending moves are detected through the same map submit would use; with none, the page
        // closes at once without refreshing the parent.
        Map<Long, Long> memberParentMap = this.getMemberParentMap();
        if (memberParentMap.isEmpty()) {
            this.closeAndReleaseMutex(false);
        } else {
            String title = ResManager.loadKDString("还有未提交的移动操作，是否继续退出？",
                    "EntityAdjustPlugin_13", "epm-eb-formplugin");
            this.getView().showConfirm(title, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener(CALLBACK_CANCEL, this));
        }
    }

    protected void closeAndReleaseMutex(boolean refreshParent) {
        // The lock is released in try/finally, so the parent refresh and the close still happen if
        // releasing throws. The lock is identified by the epm_dimension entity, the modify
        // operation and the dimension id from the page parameters.
        try {
            String dimensionId = IDUtils.toString(PluginUtils.getCustomParams(this.getView(), "dimensionId"));
            MutexHelper.release("epm_dimension", "modify", dimensionId);
        } finally {
            // Only the submit path passes true, returning refreshMemberCloseBack to the parent.
            if (refreshParent) {
                this.getView().returnDataToParent("refreshMemberCloseBack");
            }
            this.getView().close();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The entityAdjust action id comes from the job form opened by openEntityAdjustTask; its
        // return data goes to ViewPluginTaskHelper together with this view.
        if ("entityAdjust".equals(closedCallBackEvent.getActionId())) {
            ViewPluginTaskHelper.callBack(closedCallBackEvent.getReturnData(), this.getView());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);

        // Any answer but Yes ends here. Declining a view switch puts the cached old view back into
        // the field and refreshes it; declining submit or cancel leaves the page as it is.
        if (MessageBoxResult.Yes != event.getResult()) {
            if (CALLBACK_SWITCH_F7.equals(event.getCallBackId())) {
                String oldView = this.getPageCache().get(VIEW_OLD_VALUE);
                this.getModel().setValue("view", Long.parseLong(oldView));
                this.getView().updateView("view");
            }
            return;
        }
        // Yes answers are dispatched by callback id.
        switch (event.getCallBackId()) {
            case CALLBACK_SUBMIT:
                // 启动组织调整后台任务
                this.openEntityAdjustTask();
                break;
            case CALLBACK_SWITCH_F7:
                this.changeView();
                break;
            case CALLBACK_CANCEL:
                this.callBack_cancel();
            default:
                break;
        }
    }

    /**
     * 激活组织调整后台任务表单
     */
    protected void openEntityAdjustTask() {
        // The job can neither be stopped nor sent to the background, and its closed event returns
        // as entityAdjust. The task parameter carries this page's id and this plugin's class name,
        // serialized to Base64.
        RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
        realTimeJobBuilder.setCanStop(false)
                .setShowClose(true)
                .setCanBackground(false)
                .setJobTitle(ResManager.loadKDString("组织调整", "EntityAdjustPlugin_24", "epm-eb-formplugin"))
                .setTaskClassName("kd.epm.eb.formplugin.dimension.task.EntityAdjustTask")
                .addCustomParams("viewPluginTaskParam", SerializationUtils.serializeToBase64(new ViewPluginTaskParam(this.getView().getPageId(), this.getClass().getName())))
                .showForm(this.getView(), new CloseCallBack(this, "entityAdjust"));
    }


    protected void callBack_cancel() {
        // The user confirmed leaving with unsubmitted moves; they are discarded and the parent is
        // not refreshed.
        this.closeAndReleaseMutex(false);
    }

    /**
     * 提交组织更改信息，完成成员上级重新设定并关闭页面
     */
    public void callBack_submit() {
        // Model and dimension come from the page parameters and the view from the form field; a
        // null view becomes id 0 in DimManagerInfo.
        Long modelId = IDUtils.toLong(PluginUtils.getCustomParams(this.getView(), "model"));
        Long dimensionId = IDUtils.toLong(PluginUtils.getCustomParams(this.getView(), "dimensionId"));
        DynamicObject view = (DynamicObject) this.getModel().getValue("view");
        try {
            Map<Long, Long> memberParentMap = this.getMemberParentMap();
            // With no recorded moves nothing runs and the page stays open.
            if (!memberParentMap.isEmpty()) {
                DimManagerInfo dimInfo = new DimManagerInfo();
                dimInfo.setModel(modelId);
                dimInfo.setDimension(dimensionId);
                dimInfo.setView(view != null ? view.getLong("id") : 0L);

                MoveBatchMoveAction batchMove = new MoveBatchMoveAction(this.getView(),
                        this, this.getModel(), this.getPageCache(), dimInfo);
                // The action receives member id to new parent id pairs built from the move
                // history.
                batchMove.setMemberParentMap(memberParentMap);
                LogStats stats = new LogStats("member-log:");
                stats.addInfo("begin-batchMove-entity.");
                batchMove.setStats(stats);
                // doAction runs only when isBeforeAction reports success after beforeAction. The
                // finally block runs afterAction, closes the page with a parent refresh, releases
                // the lock and logs the stats, whether or not the move threw.
                try {
                    batchMove.beforeAction();
                    if (batchMove.isBeforeAction()) {
                        batchMove.doAction();
                    }
                } finally {
                    batchMove.afterAction();
                    this.closeAndReleaseMutex(true);
                    log.info(stats.toString());
                }
            }
        } catch (Exception ex) {
            // If the failure came from the batch move, the finally above has already closed this
            // page, so the error is shown on the parent view and sendFormAction pushes it there.
            log.error("move-submit-error:", ex);
            this.getView().getParentView().showErrorNotification(
                    ResManager.loadResFormat("组织批量调整错误（%1）",
                            "MoveBatchMoveAction_0",
                            "epm-eb-formplugin",
                            ex.getMessage())
            );
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    /**
     * 根据操作的移动组织生成字典，key=需要调整的成员id，value=调整后的上级组织id
     */
    protected Map<Long, Long> getMemberParentMap() {
        // Turns each history entry "old@new" into member id to new parent id, keeping insertion
        // order. For example, entry 5 -> "1@3" becomes 5 -> 3. Returns an immutable empty map when
        // nothing was moved.
        Map<String, String> moveNodeIds = this.getMoveNodeIds();
        if (moveNodeIds == null || moveNodeIds.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, Long> memberParentMap = Maps.newLinkedHashMapWithExpectedSize(moveNodeIds.size());
        String[] parents;
        for (Map.Entry<String, String> entry : moveNodeIds.entrySet()) {
            parents = entry.getValue().split("@");
            memberParentMap.put(IDUtils.toLong(entry.getKey()),
                    IDUtils.toLong(parents[1]));
        }
        return memberParentMap;
    }

    /**
     * 移动专用类，包含左右侧树信息
     */
    public static class TreeInfo {
        /**
         * 原始的节点
         */
        public List<String> srcNodeIds = null;

        /**
         * Ids gathered from the subtrees of the members to move; checkCanMove refuses a target
         * found in this set.
         */
        public Set<String> srcAllNodeIds = null;

        /**
         * 左侧树缓存
         */
        public TreeNode leftTree = null;

        /**
         * 目标节点（父节点）
         */
        public String destNodeId = null;

        /**
         * 右侧树缓存
         */
        public TreeNode rightTree = null;

        /**
         * true = 可以移动，false = 不能移动
         */
        public boolean canMove = false;
    }

    /**
     * 检查是否可以移动，如果可以移动，则返回包含移动信息的实体
     *
     * @return 左右侧树信息，包含canMove，如果为true，则表示可以移动
     */
    protected TreeInfo checkCanMove() {
        // Runs the move rules in order and stops at the first failure with a tip, returning the
        // TreeInfo with canMove still false. canMove is set only when every rule passes.
        // ERP-controlled members are removed from the list rather than failing the move.
        Long modelId = IDUtils.toLong(PluginUtils.getCustomParams(this.getView(), "model"));
        Long dimensionId = IDUtils.toLong(PluginUtils.getCustomParams(this.getView(), "dimensionId"));
        DynamicObject view = (DynamicObject) this.getModel().getValue("view");
        Long viewId = view.getLong("id");
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("view", "=", viewId);
        builder.add("dimension", "=", dimensionId);
        // Root member number of the view: plain Entity when the view source is "1", otherwise
        // Entity_ plus the view number, e.g. Entity_V01 for a view numbered V01.
        String memberNumber = "Entity";
        if (!"1".equals(view.getString("source"))) {
            memberNumber += "_" + view.getString("number");
        }
        builder.add("number", "=", memberNumber);

        // memberid is aliased as id so it can be compared with tree node ids below.
        DynamicObject root = QueryServiceHelper.queryOne("eb_viewmember", "memberid as id", builder.toArray());
        TreeInfo treeInfo = this.getTreeInfo();
        // 左侧树
        treeInfo.leftTree = this.getLeftTreeCache();
        // 左侧树待调整成员ID集合（包含子成员ID）
        treeInfo.srcAllNodeIds = Sets.newLinkedHashSet();
        // 左侧树待调整成员ID集合
        treeInfo.srcNodeIds = this.getLeftCheckedNodeIds(treeInfo.leftTree);
        // 右侧树目标成员ID
        treeInfo.destNodeId = this.getRightSelectedNodeId();
        // 如果存在过滤逻辑，则进行过滤
        this.filterTreeInfo(treeInfo);
        // 待调整成员的原上级成员ID集合
        Set<String> srcParentIds = Sets.newLinkedHashSet();

        // Tips for members dropped because of ERP control; shown only after every later check
        // passes.
        List<String> controlmsg = new ArrayList<>(16);

        // Ids sent to the ERP control lookup: the members to move plus the target.
        Set<Long> memberIds = new HashSet<>(16);
        // 待调整成员和目标成员
        if (treeInfo.srcNodeIds != null) {
            memberIds.addAll(IDUtils.toLongs(treeInfo.srcNodeIds));
        }
        if (treeInfo.destNodeId != null) {
            memberIds.add(IDUtils.toLong(treeInfo.destNodeId));
        }
        // With nothing left to move, the tip depends on the active left tab. The property tab
        // found no members with values for the chosen property; the member tab had nothing
        // checked.
        if (CollectionUtils.isEmpty(treeInfo.srcNodeIds)) {
            if (this.isSelectProperty()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("所选属性没有含有属性值的成员，不能进行组织调整。",
                                "EntityAdjustPlugin_22", "epm-eb-formplugin"), 2000);
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择左树上需要移动的组织成员。",
                                "EntityAdjustPlugin_0", "epm-eb-formplugin"), 2000);
            }
            return treeInfo;
        }
        // 受ERP管控的成员不参与移动，记录提示信息
        Set<Long> controlIds = ErpMappingRelationService.getInstance()
                .getControlledIds(modelId, BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber() + "_" + viewId, memberIds);
        int index = 0;
        TreeNode node;
        // Removal goes through the iterator so the list can shrink while it is walked; index
        // numbers the tip lines in order.
        for (Iterator<String> it = treeInfo.srcNodeIds.iterator(); it.hasNext(); ) {
            String srcNodeId = it.next();
            if (controlIds != null && controlIds.contains(IDUtils.toLong(srcNodeId))) {
                node = treeInfo.leftTree.getTreeNode(srcNodeId);
                controlmsg.add(FormPluginTipUtils.erpControlDetail(index++, node.getText()));
                it.remove();
            }
        }

        // Each remaining member is checked: the view root cannot move. A member whose source
        // passes checkInnerRefSource cannot move when its parent passes it too.
        for (String srcNodeId : treeInfo.srcNodeIds) {
            node = treeInfo.leftTree.getTreeNode(srcNodeId);
            if (StringUtils.equals(node.getId(), root.getString("id"))) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("根成员不可移动。",
                                "EntityAdjustPlugin_6", "epm-eb-formplugin"), 2000);
                return treeInfo;
            }
            if (BaseOperationAction.checkInnerRefSource(true, (String) this.getMemberSource(node))) {
                TreeNode parent = treeInfo.leftTree.getTreeNode(node.getParentid());
                if (BaseOperationAction.checkInnerRefSource(true, (String) this.getMemberSource(parent))) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("组内引用成员不能移动。",
                                    "EntityAdjustPlugin_7", "epm-eb-formplugin"), 2000);
                    return treeInfo;
                }
            }
            // Old parents and subtree ids are gathered for the target checks further down.
            srcParentIds.add(node.getParentid());
            TreeNodeUtils.getChildrenNodeIds(node, treeInfo.srcAllNodeIds);
        }

        // 右侧树
        treeInfo.rightTree = this.getRightTreeCache();
        // The filter hook runs a second time, now that the right tree is loaded.
        this.filterTreeInfo(treeInfo);
        // 如果目标节点id为空或者没有找到对应的成员，则不进行操作
        TreeNode desNode = treeInfo.rightTree.getTreeNode(treeInfo.destNodeId);
        if (StringUtils.isEmpty(treeInfo.destNodeId)
                || desNode == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择右树上目标组织成员。",
                            "EntityAdjustPlugin_1", "epm-eb-formplugin"), 2000);
            return treeInfo;
        }
        MemberCheckUtils utils = MemberCheckUtils.get();
        // Failures in this block, including exceptions thrown by the lookups, end the check with a
        // tip showing the exception message.
        try {
            // 组内引用成员下面不能移动
            if (BaseOperationAction.checkInnerRefSource(true, (String) this.getMemberSource(desNode))) {
                //目标选择组内引用成员下面不能移动，应提示
                this.getView().showTipNotification(
                        ResManager.loadKDString("不能移动到组内引用成员下面。",
                                "EntityAdjustPlugin_8", "epm-eb-formplugin"), 2000);
                return treeInfo;
            }
            // The parent checks cover the members moving now plus every member already in the move
            // history, whose keys are parsed to Long with unparsable ones dropped.
            Set<Long> srcNodeIdSet = new HashSet<>(IDUtils.toLongs(treeInfo.srcNodeIds));
            srcNodeIdSet.addAll(this.getMoveNodeIds().keySet()
                    .stream()
                    .map(item -> ObjUtils.getLong(item))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet()));

            // 检查调整成员的父成员是否为合并节点、分解节点
            if (CheckOffsetUtils.get().checkParent(modelId, dimensionId, viewId, srcNodeIdSet)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("移动成员的父成员下只有当前组织且父成员是合并节点，不允许移动。",
                                "EntityAdjustPlugin_15", "epm-eb-formplugin"), 2000);
                return treeInfo;
            }
            // A true result from the decomposition check blocks the move just like the merge-node
            // check above.
            if (CheckDecomposeUtils.get().checkParent(modelId, dimensionId, viewId, srcNodeIdSet)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("移动成员是分解成员或者移动成员的父成员下只有当前组织且父成员是分解节点，不允许移动。",
                                "EntityAdjustPlugin_16", "epm-eb-formplugin"), 2000);
                return treeInfo;
            }

            // 目标成员是否能够调整为非明细成员
            if (!utils.checkIsLeaf(modelId, dimensionId, viewId,
                    CollectionUtils.asSet(IDUtils.toLong(treeInfo.destNodeId)))) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("目标成员已经有数据或者控制记录、控制映射、调整记录、申报数据，不能调整成非明细成员。",
                                "EntityAdjustPlugin_2", "epm-eb-formplugin"), 2000);

                return treeInfo;
            }
            // The target's view-member record id is looked up so ERP control can decide whether
            // children may be added under it.
            QFBuilder builder1 = QFBuilder.newQFilter().and("view.id", "=", viewId).and("model.id", "=", modelId)
                    .and("dimension.id", "=", dimensionId).and("memberid", "=", IDUtils.toLong(treeInfo.destNodeId));
            DynamicObject destViewMember = QueryServiceHelper.queryOne(BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber(), "id", builder1.toArray());
            Long destViewMemberId = destViewMember.getLong("id");
            boolean isAllow = ErpMappingRelationService.getInstance().isAllowAddSub(modelId, destViewMemberId, IDUtils.toLong(treeInfo.destNodeId), "eb_viewmember", viewId);
            if (!isAllow) {
                this.getView().showTipNotification(FormPluginTipUtils.erpControlMemberAddSub());
                return treeInfo;
            }
        } catch (Exception ex) {
            this.getView().showTipNotification(ex.getMessage());
            return treeInfo;
        }

        // 需要移动的成员不能移动到自己或者自己的下级成员下面
        if (treeInfo.srcAllNodeIds.contains(treeInfo.destNodeId)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("需要移动的成员不能移动到自己或者自己的下级成员下面。",
                            "EntityAdjustPlugin_3", "epm-eb-formplugin"), 2000);
            return treeInfo;
        }
        // 现有成员不能移动到当前成员的父成员的下级
        if (srcParentIds.contains(treeInfo.destNodeId)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("移动的成员不能移动到当前成员的父成员的下级。",
                            "EntityAdjustPlugin_4", "epm-eb-formplugin"), 2000);
            return treeInfo;
        }

        // ERP tips appear only now, once the remaining members are known to be movable.
        if (!controlmsg.isEmpty()) {
            this.getView().showMessage(BusinessTipUtils.erpControlMemberAdjust(), StringUtils.join(controlmsg, "\n"), MessageTypes.Default);
        }
        treeInfo.canMove = true;
        return treeInfo;
    }

    /**
     * 复杂对象，生成固定的实体
     *
     * @return 移动时需要用到对象
     */
    protected TreeInfo getTreeInfo() {
        // Subclasses can supply their own TreeInfo; the base returns a new empty one.
        return new TreeInfo();
    }

    /**
     * 如果有过滤逻辑，则在返回结果前进行数据过滤处理
     *
     * @param treeInfo 待处理的数据
     */
    protected void filterTreeInfo(TreeInfo treeInfo) {
    }

    /**
     * 移动节点
     *
     * @param treeInfo 左右侧树数据
     */
    protected void moveNode(TreeInfo treeInfo) {
        // Old parent of each member, recorded before re-parenting and used below to build the
        // history entries.
        Map<String, String> oldParentMap = Maps.newLinkedHashMap();
        TreeView leftTree = this.getControl(LEFT_TREE);
        TreeView rightTree = this.getControl(RIGHT_TREE);
        TreeNode srcNode;
        for (String srcNodeId : treeInfo.srcNodeIds) {
            srcNode = treeInfo.leftTree.getTreeNode(srcNodeId);
            oldParentMap.put(srcNode.getId(), srcNode.getParentid());
            // Each member is removed from both displayed trees and both cached trees, then added
            // back under the target.
            leftTree.deleteNode(srcNodeId);
            rightTree.deleteNode(srcNodeId);
            treeInfo.leftTree.deleteChildNode(srcNodeId);
            treeInfo.rightTree.deleteChildNode(srcNodeId);

            // Old parents left without children get their child list nulled and are redrawn, so
            // they show as leaves. destParent is the old parent's node in the right tree.
            TreeNode srcParent = treeInfo.leftTree.getTreeNode(srcNode.getParentid());
            TreeNode destParent = treeInfo.rightTree.getTreeNode(srcNode.getParentid());
            if (srcParent != null && CollectionUtils.isEmpty(srcParent.getChildren())) {
                srcParent.setChildren(null);
                leftTree.updateNode(srcParent);
            }
            if (destParent != null && CollectionUtils.isEmpty(destParent.getChildren())) {
                destParent.setChildren(null);
                rightTree.updateNode(destParent);
            }

            // The same node object from the left cache is re-parented and added as a child of the
            // target in each cached tree where the target exists.
            srcNode.setParentid(treeInfo.destNodeId);
            leftTree.addNode(srcNode);
            rightTree.addNode(srcNode);

            TreeNode find = treeInfo.leftTree.getTreeNode(treeInfo.destNodeId);
            if (find != null) {
                find.addChild(srcNode);
            }

            find = treeInfo.rightTree.getTreeNode(treeInfo.destNodeId);
            if (find != null) {
                find.addChild(srcNode);
            }
        }

        // A member moved for the first time gets "old@dest". One already recorded keeps its
        // original parent and takes the new target. If it returns to its original parent from the
        // recorded one, its entry is dropped. Example: 5 under 1 moved to 2 gives "1@2", then to 3
        // gives "1@3". Moving back to 1 compares "1@3" with "1@3" and removes the entry.
        Map<String, String> moveNodeIds = this.getMoveNodeIds();
        String parentId;
        for (String srcNodeId : treeInfo.srcNodeIds) {
            parentId = moveNodeIds.get(srcNodeId);
            if (parentId == null) {
                moveNodeIds.put(srcNodeId,
                        oldParentMap.get(srcNodeId) + '@' + treeInfo.destNodeId);
            } else {
                //根据原父成员id（第一段）和新的父成员id（第二段）来判断是否要维护数据
                //如果是原来移动过，最终回到原位置，则此成员不需要调整上级；否则需要调整
                if (StringUtils.equals(parentId,treeInfo.destNodeId + '@' + oldParentMap.get(srcNodeId))){
                    moveNodeIds.remove(srcNodeId);
                } else {
                    String[] parentParts = parentId.split("@");
                    moveNodeIds.put(srcNodeId, parentParts[0] + '@' + treeInfo.destNodeId);
                }
            }
        }
        // The history and both updated trees are written back to the page cache, so the next
        // request sees the moved state.
        this.putMoveNodeIds(moveNodeIds);

        this.putLeftTreeCache(treeInfo.leftTree);
        this.putRightTreeCache(treeInfo.rightTree);
    }

    /**
     * 获取左侧树中checked的节点id
     *
     * @param treeRoot 缓存的树根节点
     * @return checked的节点id集合
     */
    protected List<String> getLeftCheckedNodeIds(TreeNode treeRoot) {
        // The result always passes through filterSelectedNodeIds, which turns null or empty into
        // an empty list.
        List<String> selectedNodes = null;

        // On the property tab, checked property values are mapped to members through
        // queryOrgIdByProperty for the current view. Members not found in the cached left tree are
        // dropped.
        if (this.isSelectProperty()) {
            // 属性树
            TreeView leftTree = this.getControl("treeproperty");
            if (leftTree != null) {
                selectedNodes = leftTree.getTreeState().getCheckedNodeIds();
            }
            selectedNodes = this.queryOrgIdByProperty(selectedNodes, this.getViewId());
            if (selectedNodes != null) {
                for (Iterator<String> it = selectedNodes.iterator(); it.hasNext(); ) {
                    String nodeId = it.next();
                    if (treeRoot == null || (treeRoot.getTreeNode(nodeId)) == null) {
                        it.remove();
                    }
                }
            }
        } else {
            // 成员树
            TreeView leftTree = this.getControl("lefttree");
            if (leftTree != null) {
                selectedNodes = leftTree.getTreeState().getCheckedNodeIds();
            }
            // 按显示范围查询最终节点
            String range = (String) this.getModel().getValue("showscope");
            if (selectedNodes != null && !StringUtils.isEmpty(range) && !RangeEnum.ALL.getIndStr().equals(range)) {
                selectedNodes = querySelectNodeByRange(treeRoot, selectedNodes, range);
            }
        }
        return this.filterSelectedNodeIds(selectedNodes, treeRoot);
    }

    /**
     * 按范围查询所选节点
     */
    private List<String> querySelectNodeByRange(TreeNode treeRoot, List<String> selectedNodes, String range) {
        // Returns null when any input is missing, which later becomes an empty selection.
        if (treeRoot == null || selectedNodes == null || selectedNodes.isEmpty() || StringUtils.isEmpty(range)) {
            return null;
        }
        List<String> nodeIds = new ArrayList<>(selectedNodes.size());
        TreeNode node;
        for (String nodeId : selectedNodes) {
            node = treeRoot.getTreeNode(nodeId);
            if (node != null) {
                // ALL_EXCLUDE takes the direct children of each checked node instead of the node;
                // any other range takes its leaf descendants. For A with leaf child B and child C
                // whose only child is leaf D, ALL_EXCLUDE gives [B, C] and the detail range gives
                // [B, D].
                if (RangeEnum.ALL_EXCLUDE.getIndStr().equals(range)) {
                    if (node.getChildren() != null) {
                        node.getChildren().forEach(f -> nodeIds.add(f.getId()));
                    }
                } else {
                    this.addDetail(nodeIds, node);
                }
            }
        }
        return nodeIds;
    }

    /**
     * Depth-first walk that adds only leaves, in tree order; a node with a null or empty child
     * list counts as a leaf and adds itself.
     */
    private void addDetail(List<String> nodeIds, TreeNode node) {
        if (nodeIds == null || node == null) {
            return;
        }
        if (node.getChildren() == null || node.getChildren().isEmpty()) {
            nodeIds.add(node.getId());
        } else {
            for (TreeNode child : node.getChildren()) {
                addDetail(nodeIds, child);
            }
        }
    }

    protected boolean isSelectProperty() {
        // The property tab is active when the left tab container reports tabproperty as its
        // current tab.
        Tab tab = this.getControl("tabapleft");
        return "tabproperty".equals(tab.getCurrentTab());
    }

    /**
     * 选中的节点中，会出现上级成员和下级成员同时移动的情况
     * 如果上级成员已经被移动，则下级成员不需要移动，所以移除
     *
     * @param selectedNodes 选中的节点id
     * @param treeNode      左侧缓存树
     */
    protected List<String> filterSelectedNodeIds(List<String> selectedNodes, TreeNode treeNode) {
        // A descendant is dropped whenever one of its ancestors is also selected, whatever the order.
        if (selectedNodes == null || selectedNodes.isEmpty()) {
            // Null or empty input yields an immutable empty list.
            return Collections.emptyList();
        }
        // 查找上级的临时集合
        List<String> parentIds = Lists.newArrayListWithExpectedSize(32);
        // Ancestors are tested against the full selection, not only the kept ids. Example:
        // selected [C, A], where A is C's parent, gives [A].
        Set<String> allSelectedIds = new HashSet<>(selectedNodes);
        // The linked set keeps the original order and drops duplicate ids.
        Set<String> selectedNodeIds = Sets.newLinkedHashSetWithExpectedSize(selectedNodes.size());
        for (String nodeId : selectedNodes) {
            parentIds.clear();
            TreeNodeUtils.getParentIds(nodeId, treeNode, parentIds);
            // The node's own id is removed from the lookup result so a node never excludes itself.
            parentIds.remove(nodeId);
            if (!CollectionUtils.include(allSelectedIds, parentIds)) {
                // 父成员没有在集合中，将自己加进去
                selectedNodeIds.add(nodeId);
            }
        }
        return new ArrayList<>(selectedNodeIds);
    }

    protected TreeNode getLeftTreeCache() {
        return this.getTreeCache(LEAF_CACHE_KEY);
    }

    /**
     * @return 获取右侧树缓存
     */
    protected TreeNode getRightTreeCache() {
        return this.getTreeCache(RIGHT_CACHE_KEY);
    }

    /**
     * Reads cached tree node data from the page cache through F7TreeUtils under the given key.
     */
    private TreeNode getTreeCache(@NotNull String cacheKey) {
        return F7TreeUtils.getCacheTreeNodeData(this.getPageCache(), cacheKey);
    }

    /**
     * A null tree removes the entry instead of storing it; clearCache relies on this.
     */
    protected void putLeftTreeCache(TreeNode treeNode) {
        if (treeNode == null) {
            this.getPageCache().remove(LEAF_CACHE_KEY);
        } else {
            this.putTreeCache(LEAF_CACHE_KEY, treeNode);
        }
    }

    protected void putLeftPropertyTreeCache(TreeNode treeNode) {
        if (treeNode == null) {
            this.getPageCache().remove(LEAF_PROPERTY_CACHE_KEY);
        } else {
            this.putTreeCache(LEAF_PROPERTY_CACHE_KEY, treeNode);
        }
    }

    /**
     * 记录右侧树
     *
     * @param treeNode 右侧树的根节点
     */
    protected void putRightTreeCache(TreeNode treeNode) {
        if (treeNode == null) {
            this.getPageCache().remove(RIGHT_CACHE_KEY);
        } else {
            this.putTreeCache(RIGHT_CACHE_KEY, treeNode);
        }
    }

    private void putTreeCache(@NotNull String cacheKey, @NotNull TreeNode treeNode) {
        F7TreeUtils.cacheTreeNodeData(this.getPageCache(), cacheKey, treeNode);
    }

    /**
     * @return 获取右侧树当前focus的节点id
     */
    protected String getRightSelectedNodeId() {
        // The target is the right tree's focused node, not a checked one; null when the control is
        // missing.
        TreeView leftTree = this.getControl(RIGHT_TREE);
        if (leftTree != null) {
            return leftTree.getTreeState().getFocusNodeId();
        }
        return null;
    }

    /**
     * 记录移动了的成员信息
     */
    protected void putMoveNodeIds(Map<String, String> moveNodeIds) {
        // The history is kept as a JSON string; null removes it.
        if (moveNodeIds == null) {
            this.getPageCache().remove(ENTITY_MOVE_NODE_IDS);
        } else {
            this.getPageCache().put(ENTITY_MOVE_NODE_IDS,
                    JSON.toJSONString(moveNodeIds));
        }
    }

    protected Map<String, String> getMoveNodeIds() {
        String cacheStr = this.getPageCache().get(ENTITY_MOVE_NODE_IDS);
        // Returns a new empty LinkedHashMap when nothing is cached, so callers can add entries and
        // write the map back with putMoveNodeIds.
        if (StringUtils.isNotEmpty(cacheStr)) {
            return JSON.parseObject(cacheStr, LinkedHashMap.class);
        }
        return new LinkedHashMap<>();
    }

    /**
     * 创建F7参数
     *
     * @return F7参数
     */
    @Override
    public MemberF7Parameter getF7Parameter() {
        // The search support gets a parameter without a view id.
        return this.getF7Param(null);
    }

    @Override
    public SearchControlPojo getMemberTreePojo() {
        SearchControlPojo pojo = ISearchTree.super.getMemberTreePojo();
        // Points the member-tree search at the cache key the left tree uses.
        pojo.setTreeCacheKey(LEAF_CACHE_KEY);
        return pojo;
    }

    @Override
    public SearchControlPojo getPropertyTreePojo() {
        SearchControlPojo pojo = ISearchTree.super.getPropertyTreePojo();
        pojo.setTreeCacheKey("CACHE_TREE_PROPERTY_NODE_DATA");
        return pojo;
    }

    @Override
    public SearchControlPojo getRightTreePojo() {
        SearchControlPojo pojo = ISearchTree.super.getRightTreePojo();
        // The right-tree cache key comes from a MemberTreeBuilder built with the view-less F7
        // parameter and the right tree key.
        pojo.setTreeCacheKey(MemberTreeBuilder.get(this.getF7Parameter()).setTreeKey(RIGHT_TREE).getCacheTreeKey());
        return pojo;
    }

    /**
     * Returns the node's long text, which checkCanMove passes to checkInnerRefSource as the member
     * source; null for a null node.
     */
    public Object getMemberSource(TreeNode node) {
        if (node == null) {
            return null;
        }
        return node.getLongText();
    }

}
