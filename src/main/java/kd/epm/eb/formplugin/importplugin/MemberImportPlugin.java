/*
 * Builds the dialog that imports members into one view of a dimension, with a source tree on the
 * left and the target view's tree on the right. The form field "combofield" holds the source:
 * "01", "15" or "02" (offered only for the Entity dimension) pick a system organization or
 * cost-center tree, and any other value is the id of another view of the same dimension. The field
 * "target" holds the target view id. Each rebuild of one tree also refills the other dropdown, so
 * the two never list the same view. Buttons move nodes between the trees through TreeMoveUtils,
 * which uses getMoveParam. On confirm, saveData turns the new right-tree nodes into
 * DimensionViewMember records, inserts them, writes an operation log and closes the view.
 */
package kd.epm.eb.formplugin.importplugin;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.enums.EntitySystemInportTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimMembActionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.pojo.SystemImportPojo;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.tree.TreeMoveUtils;
import kd.epm.eb.common.utils.tree.TreeSearchUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.ActionFactory;
import kd.epm.eb.formplugin.dimension.action.IAction;
import kd.epm.eb.formplugin.importplugin.sysimport.SysImportUtils;
import kd.epm.eb.formplugin.importplugin.sysimport.TreeNodeData;
import kd.epm.eb.olap.service.view.ViewGroupManager;
import kd.epm.eb.olap.service.view.ViewMemberManager;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;

import org.apache.commons.collections4.MapUtils;
import org.jetbrains.annotations.NotNull;

/**
 * description: 成员导入界面，包含系统组织导入和现有维度视图导入
 *
 */
public class MemberImportPlugin extends DimSysImportBasePlugin {

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Runs once when the dialog opens. Any KDBizException passes through unchanged; every other
     * exception is logged and replaced by a generic message carrying the request trace id. The
     * same pattern recurs in most handlers below.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            // 缓存参数
            cacheParams();
            // cacheParams is called first, before this dimension lookup and the list setup that
            // depend on the model and dimension ids.
            Dimension dimension = getIModelCacheHelper().getDimension(getDimId());
            Label label = this.getControl("labelap1");
            // 成员导入-%1
            label.setText(ResManager.loadResFormat("成员导入-%1", "MemberImportPlugin_6", "epm-eb-formplugin", dimension.getName()));
            // The target list is filled before the source list because initSourceList reads the
            // chosen target to leave it out. At this point "combofield" is still empty, so the
            // target list excludes nothing and takes the "viewId" parameter or its first entry.
            initTargetList(dimension.getId(), true);
            initSourceList(dimension.getId(), true);
            // 执行超类方法
            super.afterCreateNewData(e);

            // The business date and default currency are set after the superclass setup, on the
            // model id of the opened dimension.
            Long modelId = getModelId();
            SysImportUtils.setDate(modelId, getView());
            SysImportUtils.setDefaultCurrency(modelId, getView());
        } catch (KDBizException kdbe) {
            throw kdbe;
        } catch (Exception e1) {
            log.error(e1);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。", "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }
    }

    /**
     * Only the "defaultcurrency" field gets extra F7 filtering, scoped by the model; other fields
     * keep the superclass behaviour.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        if ("defaultcurrency".equals(evt.getProperty().getName())) {
            SysImportUtils.beforeF7Select_currency(evt, getModelId());
        }
    }

    /**
     * Builds the left (source) tree from the value in "combofield" and records the import kind in
     * a SystemImportPojo. That pojo is serialized into the page cache for later steps.
     */
    @Override
    protected TreeNode getLeftRoot() {
        SystemImportPojo systemImportPojo = new SystemImportPojo();
        systemImportPojo.setDimensionNumberString(getDimNumber());
        // Refills the target dropdown without auto-selecting, so a source view that was just
        // chosen drops out of the target choices.
        initTargetList(this.getDimId(), false);
        String viewType = (String) getModel().getValue("combofield");
        TreeNodeData treeNodeData;
        // The three system sources show the panels "flexpanelap141" and "flexpanelap1411" and hide
        // "flexpanelap14111". A view source does the opposite and shows "flexpanelap14111" only
        // when source and target views are in different groups.
        if (StringUtils.equals(viewType, "01")) {
            treeNodeData = SysImportUtils.ADMIN.queryAdminOrOrgUnit(viewType);
            systemImportPojo.setEntitySystemInportTypeEnum(EntitySystemInportTypeEnum.ADMIN_ORG);
            getView().setVisible(true, "flexpanelap141", "flexpanelap1411");
            getView().setVisible(false, "flexpanelap14111");
        } else if (StringUtils.equals(viewType, "15")) {
            treeNodeData = SysImportUtils.ADMIN.queryAdminOrOrgUnit(viewType);
            systemImportPojo.setEntitySystemInportTypeEnum(EntitySystemInportTypeEnum.ORGUNIT_ORG);
            getView().setVisible(true, "flexpanelap141", "flexpanelap1411");
            getView().setVisible(false, "flexpanelap14111");
        } else if (StringUtils.equals(viewType, "02")) {
            treeNodeData = SysImportUtils.PURCHASE.queryPurchase();
            systemImportPojo.setEntitySystemInportTypeEnum(EntitySystemInportTypeEnum.PURCHASE_ORG);
            getView().setVisible(true, "flexpanelap141", "flexpanelap1411");
            getView().setVisible(false, "flexpanelap14111");
        } else {
            // Any value other than "01", "15" or "02" is passed on as a view id. The import type
            // is set to VIEWMEMBER only for the Entity dimension, so other dimensions leave it
            // unset in the pojo.
            treeNodeData = SysImportUtils.VIEWMEMBER.queryViewMember(getModelId(), getDimId(), viewType, true);
            if (SysDimensionEnum.Entity.getNumber().equals(getDimNumber())) {
                systemImportPojo.setEntitySystemInportTypeEnum(EntitySystemInportTypeEnum.VIEWMEMBER);
            }
            if (ViewGroupManager.getInstance().isCrossGroup(getSourceViewId(), getTargetViewId())) {
                getView().setVisible(true, "flexpanelap14111");
            } else {
                getView().setVisible(false, "flexpanelap14111");
            }
            getView().setVisible(false, "flexpanelap141", "flexpanelap1411");
        }
        // A missing result or missing node map falls back to an empty map and a placeholder root
        // with id "" labelled "全部", so the tree still renders when the source has no data.
        TreeNode root = treeNodeData != null ? treeNodeData.getRoot() : null;
        Map<String, TreeNode> allNode = treeNodeData != null && treeNodeData.getAllNodeMap() != null ? treeNodeData.getAllNodeMap() : Maps.newHashMap();
        root = root == null ? new TreeNode("", "root", ResManager.loadKDString("全部", "EntitySysImport_0", "epm-eb-formplugin")) : root;

        // The root's parent id is cleared after building, so the returned node is always treated
        // as top level.
        buildTree(allNode);
        root.setParentid("");
        // Colours the left nodes against the current right tree before the root is returned and
        // cached.
        initTreeColor(getLeftTree(), root, null, false);
        CacheUtils.putBySerialize(getPageCache(), systemImportPojo);

        return root;
    }

    /**
     * Fills the move settings used by TreeMoveUtils. The source entity follows the source value:
     * "01" and "15" use the admin-org structure, "02" uses the cost-center entity, and any view id
     * uses "eb_viewmember".
     */
    @Override
    protected TreeMoveUtils.MoveParam getMoveParam() {
        TreeMoveUtils.MoveParam moveParam = super.getMoveParam();
        moveParam.SOURCE_VIEW_TYPE = getSourceViewId();
        // 系统来源
        if (StringUtils.equals(moveParam.SOURCE_VIEW_TYPE, "01")
                || StringUtils.equals(moveParam.SOURCE_VIEW_TYPE, "15")) {
            // For system sources isSystemBase is set, which later decides whether the
            // "allchildren" checkbox is honoured.
            moveParam.isSystemBase = true;

            moveParam.SOURCE_ENTITY_NUMBER = "bos_adminorg_structure";
        }
        // 成本中心
        else if (StringUtils.equals(moveParam.SOURCE_VIEW_TYPE, "02")) {
            moveParam.isSystemBase = true;
            moveParam.SOURCE_ENTITY_NUMBER = "bos_costcenter";
        } else {
            // For a view source the root may not be moved, and the dropdown value is parsed into
            // SOURCE_VIEW_ID.
            moveParam.isCanMoveRoot = false;
            moveParam.SOURCE_VIEW_ID = IDUtils.toLong(moveParam.SOURCE_VIEW_TYPE);
            moveParam.SOURCE_ENTITY_NUMBER = "eb_viewmember";
        }
        moveParam.TARGET_ENTITY_NUMBER = "eb_viewmember";
        // "childlevel" is stored as a string and parsed with Integer.parseInt, so an empty or
        // non-numeric value throws here.
        moveParam.includeChildren = (Boolean) this.getModel().getValue("children");
        moveParam.includeLevel = Integer.parseInt((String) this.getModel().getValue("childlevel"));
        // Across view groups only the form's children and level options apply, and all-children is
        // off. Inside one group the children and level options are reset (false, 0), and
        // all-children comes from "allchildren" for system sources and is forced on for view
        // sources.
        if (ViewGroupManager.getInstance().isCrossGroup(getSourceViewId(), getTargetViewId())) {
            moveParam.includeAllChildren = false;
        } else {
            if (moveParam.isSystemBase) {
                moveParam.includeAllChildren = (Boolean) this.getModel().getValue("allchildren");
            } else {
                moveParam.includeAllChildren = true;
            }
            moveParam.includeChildren = false;
            moveParam.includeLevel = 0;
        }

        // The target filter limits moves to rows of this model, target view and dimension.
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", getModelId());
        builder.and("view", "=", getTargetViewId());
        builder.and("dimension", "=", getDimId());
        moveParam.TARGET_FILTERS = builder.toArray();
        moveParam.TARGET_VIEW_ID = this.getTargetViewId();
        return moveParam;
    }

    /**
     * Runs the ADDCHILD action's pre-check for the member in the node's "view" and returns whether
     * that check passed. A null node is refused outright.
     */
    @Override
    protected boolean checkManagePermission(TreeNode treeNode) {
        if (treeNode == null) return false;
        // The node's own id is used as the member id here, while checkCanAddNew reads the
        // "memberid" property instead.
        Long viewId = IDUtils.toLong(TreeNodeUtils.getNodeProperties("view", treeNode));
        Long memberId = IDUtils.toLong(treeNode.getId());
        DimManagerInfo dimInfo = ActionFactory.buildDim(this.getModelId(), this.getDimId(), memberId, viewId);
        IAction action = ActionFactory.getAction(DimMembActionEnum.ADDCHILD, this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
        action.beforeAction();
        return action.isBeforeAction();
    }

    /**
     * Asks the member-permission action for "btn_sysimport" / ADDCHILD whether a child may be
     * added under the node in the target view, and returns the action's result string.
     */
    @Override
    protected String checkCanAddNew(TreeNode treeNode) {
        Long viewId = getTargetViewId();
        Long memberId = IDUtils.toLong(TreeNodeUtils.getNodeProperties("memberid", treeNode));
        DimManagerInfo dimInfo = ActionFactory.buildDim(this.getModelId(), this.getDimId(), memberId, viewId);
        IAction action = ActionFactory.getMemberPermAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo, "btn_sysimport", DimMembActionEnum.ADDCHILD);
        action.beforeAction();
        return action.getResult();
    }

    /**
     * Loads source children for a move, dispatching on the entity number set in getMoveParam and
     * passing the move's current node and query level. A null result yields an empty list instead
     * of null.
     */
    @Override
    protected List<TreeNode> querySourceChildren(TreeMoveUtils.MoveParam moveParam) {
        TreeNodeData treeNodeData;
        if (StringUtils.equals(moveParam.SOURCE_ENTITY_NUMBER, "bos_adminorg_structure")) {
            treeNodeData = SysImportUtils.ADMIN.queryAdminOrOrgUnit(moveParam.SOURCE_VIEW_TYPE, moveParam.currentNode, true, true, moveParam.queryLevel);
        } else if (StringUtils.equals(moveParam.SOURCE_ENTITY_NUMBER, "bos_costcenter")) {
            treeNodeData = SysImportUtils.PURCHASE.queryPurchase(moveParam.currentNode, true, true, moveParam.queryLevel);
        } else {
            //查找其他视图的成员
            treeNodeData = SysImportUtils.VIEWMEMBER.queryViewMember(getModelId(), getDimId(),
                    moveParam.SOURCE_VIEW_TYPE, true, moveParam.currentNode, true, true, moveParam.queryLevel);
        }
        return treeNodeData != null ? treeNodeData.getChildren() : Collections.emptyList();
    }

    /**
     * Fills the source dropdown with every view of the dimension except the current target view.
     * For the Entity dimension it then appends the three system sources "01", "15" and "02". The
     * first item is selected only when select is true, which happens only at dialog creation.
     */
    private void initSourceList(Long dimensionId, boolean select) {
        DynamicObjectCollection views = ViewGroupManager.getInstance().getViewByDimensionId(getModelId(), dimensionId);
        List<ComboItem> comboItemList = new ArrayList<>(16);
        ComboItem comboItem;

        Dimension dimension = getIModelCacheHelper().getDimension(dimensionId);
        String viewType = getTargetView();

        for (DynamicObject view : views) {
            // 视图来源中排除目标视图
            if (StringUtils.isNotEmpty(viewType)) {
                long viewId = Long.parseLong(viewType);
                if (view.getLong("id") == viewId) {
                    continue;
                }
            }
            comboItem = new ComboItem(new LocaleString(view.getString("name")), view.getLong("id") + "");
            comboItemList.add(comboItem);
        }
        if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
            comboItemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("行政组织", "MemberImportPlugin_7", "epm-eb-formplugin")), "01"));
            comboItemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("业务单元", "MemberImportPlugin_8", "epm-eb-formplugin")), "15"));
            comboItemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("成本中心", "MemberImportPlugin_9", "epm-eb-formplugin")), "02"));
        }
        ComboEdit comboEdit = this.getControl("combofield");
        comboEdit.setComboItems(comboItemList);
        if (!comboItemList.isEmpty() && select) {
            this.getModel().setValue("combofield", comboItemList.get(0).getValue());
        }
    }

    /**
     * Fills the target dropdown with the dimension's views. Only when the current source is a view
     * id is that view left out, since the system codes "01", "15" and "02" are not view ids.
     */
    private void initTargetList(Long dimensionId, Boolean select) {
        DynamicObjectCollection views = ViewGroupManager.getInstance().getViewByDimensionId(getModelId(), dimensionId);
        List<ComboItem> comboItemList = new ArrayList<>(16);
        ComboItem comboItem;

        // The opener may pass a "viewId" custom parameter, used as the default target when nothing
        // is chosen yet. A value of 0 counts as absent.
        Long currentViewId = (Long) getView().getFormShowParameter().getCustomParam("viewId");
        for (DynamicObject view : views) {
            String viewType = (String) this.getModel().getValue("combofield");
            // 来源为视图时，目标视图中排除来源视图
            if (StringUtils.isNotEmpty(viewType) && StringUtils.notEquals(viewType, "01") && StringUtils.notEquals(viewType, "15") && StringUtils.notEquals(viewType, "02")) {
                long viewId = Long.parseLong(viewType);
                if (view.getLong("id") == viewId) {
                    continue;
                }
            }
            comboItem = new ComboItem(new LocaleString(view.getString("name")), view.getLong("id") + "");
            comboItemList.add(comboItem);

        }

        ComboEdit comboEdit = this.getControl("target");
        comboEdit.setComboItems(comboItemList);
        // An already-chosen target is written back after the items are replaced, so refreshing the
        // list keeps the selection. Without one, the order of preference is "viewId", then the
        // first item (only when select is true).
        Long targetViewId = getTargetViewId();
        if (targetViewId == null) {
            if (currentViewId != null && currentViewId != 0L) {
                this.getModel().setValue("target", currentViewId);
            } else if (!comboItemList.isEmpty() && select) {
                this.getModel().setValue("target", comboItemList.get(0).getValue());
            }
        } else {
            this.getModel().setValue("target", targetViewId);
        }

    }

    /**
     * Changing the source clears both search caches and rebuilds the right tree, then the left
     * tree. The right tree comes first so the left tree's colours can be computed against it.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        try {
            super.propertyChanged(e);
            String prop = e.getProperty().getName();
            if ("combofield".equals(prop)) {
                this.clearCache();
                this.initRightTree();
                this.initLeftTree();
            } else if ("target".equals(prop)) {
                // A target change toggles the cross-group panel, clears search caches and rebuilds
                // only the right tree. The cached left root is then recoloured and written back
                // only when initTreeColor reports a change.
                if (ViewGroupManager.getInstance().isCrossGroup(getSourceViewId(), getTargetViewId())) {
                    getView().setVisible(true, "flexpanelap14111");
                } else {
                    getView().setVisible(false, "flexpanelap14111");
                }
                this.clearCache();
                this.initRightTree();
                TreeNode leftRoot = this.getCacheLeftRoot();
                boolean updateColor = initTreeColor(getLeftTree(), leftRoot, null, false);
                if (updateColor) {
                    this.cacheLeftRoot(leftRoot);
                }
            }
        } catch (KDBizException kdbe) {
            throw kdbe;
        } catch (Exception e1) {
            log.error(e1);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。", "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }
    }

    /**
     * Clears the cached search state of both trees by building their search data with no search
     * text.
     */
    protected void clearCache() {
        TreeSearchUtils.get()
                .clearSearchCache(this.getSearchData(null, true))
                .clearSearchCache(this.getSearchData(null, false));
    }

    /**
     * Builds the right (target) tree from the target view's members. It first refills the source
     * dropdown without selecting, so the chosen target disappears from the source choices.
     */
    @Override
    protected TreeNode getRightRoot() {
        this.initSourceList(getDimId(), false);
        String viewType = getTargetView();
        // With no target chosen, a placeholder root with id "" is returned and no query runs.
        if (StringUtils.isEmpty(viewType)) {
            return new TreeNode("", "root", ResManager.loadKDString("全部", "EntitySysImport_0", "epm-eb-formplugin"));
        }
        // Unlike getLeftRoot, this branch does not guard against a null query result before
        // reading its root.
        TreeNodeData treeNodeData = SysImportUtils.VIEWMEMBER.queryViewMember(getModelId(), getDimId(), viewType, false);
        TreeNode root = treeNodeData.getRoot();
        Map<String, TreeNode> allNode = treeNodeData.getAllNodeMap() != null ? treeNodeData.getAllNodeMap() : Maps.newHashMap();
        root = root == null ? new TreeNode("", "root", ResManager.loadKDString("全部", "EntitySysImport_0", "epm-eb-formplugin")) : root;
        buildTree(allNode);
        root.setParentid("");
        return root;
    }

    /**
     * Dispatches by control key. Keys not listed do nothing.
     */
    @Override
    public void click(EventObject evt) {
        try {
            Control ctrl = (Control) evt.getSource();
            String key = ctrl.getKey();
            switch (key) {
                case "btngo":
                    click_selectToRight(evt);
                    break;
                case "btnback":
                    click_deleteRight(evt);
                    break;
                case "btnallgo":
                    click_allToRight(evt);
                    break;
                case "btnallback":
                    click_deleteAllRight(evt);
                    break;
                // Refreshes nodes in the target view, whose id is taken from the "target" field.
                case "btnupdate":
                    String target = getTargetView();
                    updateNode(IDUtils.toLong(target));
                    break;
                case "allchoose":
                    clickAllChoose();
                    break;
                case "allclear":
                    clickAllClear();
                    break;
                case "allclear1":
                    clickRightClear();
                    break;
                case "allexpand":
                    spreadAll();
                    break;
                case "allshrink":
                    collapseAll();
                    break;
                // Confirm saves from the cached right root through the superclass's asynchronous
                // save.
                case "baritemconfirm":
                    asyncExecuteSaveData(getCacheRightRoot());
                    break;
                case "baritemcancel":
                    getView().close();
                    break;
                // The "1" keys step through search hits in the left tree; the keys without a
                // suffix step through the right tree.
                case "searchbefore1":
                case "searchnext1":
                    searchUpAndDown(key);
                    break;
                case "searchbefore":
                case "searchnext":
                    searchUpAndDownRight(key);
                    break;
            }
        } catch (KDBizException kdbe) {
            throw kdbe;
        } catch (Exception e1) {
            log.error(e1);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。", "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }

    }

    /**
     * Removes the selected nodes from the right tree with the same move settings used for adding.
     */
    @Override
    protected void selectBack() {
        final TreeMoveUtils.MoveParam moveParam = this.getMoveParam();
        TreeMoveUtils.Move.get(this.getView(), this.getModel(), moveParam).remove();
    }

    /**
     * Clears every moved node from the right tree using the current move settings.
     */
    @Override
    protected void allBack() {
        final TreeMoveUtils.MoveParam moveParam = this.getMoveParam();
        TreeMoveUtils.Move.get(this.getView(), this.getModel(), moveParam).removeAll();
    }

    /**
     * Within one view group, and when the source is not an organization, a node whose data marks
     * "isNew" as "1" may not be moved. In that case a tip is shown and the move is skipped.
     */
    @Override
    protected void selectGoRight() {
        String sourceViewId = getSourceViewId();
        if (!ViewGroupManager.getInstance().isOrganization(sourceViewId)
                && !ViewGroupManager.getInstance().isCrossGroup(sourceViewId, getTargetViewId())) {
            TreeView rightTree = getRightTree();
            TreeNode rightRoot = getCacheRightRoot();
            List<String> selectedNodeIds = rightTree.getTreeState().getSelectedNodeId();
            if (rightRoot != null && CollectionUtils.isNotEmpty(selectedNodeIds)) {
                // Only the first selected right-tree node is checked. If it is not found in the
                // cached root, the move goes ahead.
                String selectedNodeId = selectedNodeIds.get(0);
                TreeNode selectedNode = rightRoot.getTreeNode(selectedNodeId);
                if (selectedNode != null) {
                    Map<String, Object> datas = (Map<String, Object>) selectedNode.getData();
                    if ("1".equals(datas.get("isNew"))) {
                        getView().showTipNotification(
                                ResManager.loadKDString("不允许改变引用成员的层级结构。",
                                        "MemberValidator_4",
                                        "epm-eb-olap"));
                        return;
                    }
                }
            }
        }
        super.selectGoRight();

    }

    /**
     * Returns null when no target is chosen, so callers can tell that apart from a real id.
     */
    @Override
    protected Long getTargetViewId() {
        String target = getTargetView();
        return StringUtils.isEmpty(target) ? null : IDUtils.toLong(target);
    }

    /**
     * Raw value of the "target" field: a view id as a string, or empty.
     */
    protected String getTargetView() {
        return (String) getModel().getValue("target");
    }

    /**
     * The source is either a system code or a view id string, taken from getOrgType.
     */
    protected String getSourceViewId() {
        return getOrgType();
    }

    /**
     * Each single member saved through this form gets aggoprt "1" and isinnerorg "0".
     */
    @Override
    protected void setMemberOtherInfo(DynamicObject member) {
        member.set("aggoprt", "1");
        member.set("isinnerorg", "0");
    }

    /**
     * Adds nothing to members saved in batches.
     */
    @Override
    protected void setBatchMemberOtherInfo(List<DynamicObject> members) {
    }

    /**
     * The tree model type is the dimension's member entity key. transDimensionViewMember uses it
     * to create a sample member and to check for a simple name.
     */
    @Override
    protected String getTreeModelType() {
        return getMemberKey();
    }

    /**
     * Marks the click event as cancelled before rethrowing, so a failure in the superclass check
     * stops the click from running.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        try {
            super.beforeClick(evt);
        } catch (KDBizException kdbe) {
            evt.setCancel(true);
            throw kdbe;
        } catch (Exception e) {
            evt.setCancel(true);
            log.error(e);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。", "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }
    }

    /**
     * Saves the right tree into the target view. An empty target returns without saving or closing
     * the dialog.
     */
    @Override
    protected void saveData(@NotNull TreeNode targetRoot) {
        try {
            String target = getTargetView();
            if (StringUtils.isEmpty(target)) {
                return;
            }
            long viewId = Long.parseLong(target);
            Set<String> parentIds = new LinkedHashSet<>();
            Map<String, TreeNode> rightNewNodes = new LinkedHashMap<>();
            Set<String> addNewNumbers = new LinkedHashSet<>();
            // Collects only the nodes newly placed in the right tree, keyed by id. Parent ids and
            // new numbers go into the other collections.
            getRightNewNodes(targetRoot, rightNewNodes, parentIds, addNewNumbers, false);

            String sourceView = getSourceViewId();
            boolean organizationBoolean = ViewGroupManager.getInstance().isOrganization(sourceView);
            // Organization sources first replace node names with localized names, before the nodes
            // are converted.
            if (organizationBoolean) {
                setTreeNodeNameLocalString(rightNewNodes);
            }
            List<DimensionViewMember> dimensionViewMembers = transDimensionViewMember(rightNewNodes, targetRoot, viewId);

            // 查询原视图的成员
            if (!organizationBoolean && !ViewGroupManager.getInstance().isCrossGroup(sourceView, viewId)) {
                // Reached only for a view source in the same group as the target. An empty source
                // id returns here without inserting anything.
                if (StringUtils.isEmpty(sourceView)) return;
                long sourceViewId = Long.parseLong(sourceView);
                // Invisible members of the source view, keyed by number, so that hidden members
                // below the moved ones can be copied along.
                Map<String, DimensionViewMember> invMaps = ViewMemberManager.getInstance().getAllInvViewMember(getModelId(), sourceViewId);

                // 获取根节点
                Set<Long> ids = dimensionViewMembers.stream().map(e -> e.getViewMemberId()).collect(Collectors.toSet());
                // A top is a new member whose parent id is not among the new members. For example,
                // if A and its child B are both new, only A is a top.
                List<DimensionViewMember> tops = dimensionViewMembers.stream().filter(e -> !ids.contains(e.getParentId())).collect(Collectors.toList());

                // 要新增的成员
                Map<String, DimensionViewMember> allAddMemberMap = dimensionViewMembers.stream().collect(Collectors.toMap(x -> x.getNumber(), x -> x));

                // For each top, the source view's members reached through its number with range
                // VALUE_40 are fetched. Only those whose source is COSMIC_INVISIBLE are kept.
                for (DimensionViewMember dimensionViewMember : tops) {
                    List<Member> memberIncludeCosmic = getIModelCacheHelper().getMemberIncludeCosmic(getDimNumber(), sourceViewId, dimensionViewMember.getNumber(), RangeEnum.VALUE_40.getValue());
                    // Every invisible member found must also exist in the source view's invisible
                    // map. Otherwise the whole save fails with a message naming the member number
                    // and target view id.
                    List<DimensionViewMember> addInvMembers = memberIncludeCosmic.stream().filter(x -> {
                        return MemberSourceEnum.COSMIC_INVISIBLE.getIndex().equals(x.getSource());
                    }).map(x -> {
                        DimensionViewMember invMember = invMaps.get(x.getNumber());
                        if (null == invMember) {
                            // 虚拟成员【%1】在视图【%2】不存在。
                            throw new KDBizException(ResManager.loadResFormat("虚拟成员【%1】在视图【%2】不存在。", "MemberImportPlugin_17", "epm-eb-formplugin", x.getNumber(), viewId));
                        }
                        invMember.setViewMembersource(ViewMemberSourceEnum.COSMIC_INVISIBLE.getIndex());
                        // An empty or zero refview falls back to the member's own view, so the
                        // copy still points at the view it came from.
                        Long refview = invMember.getRefview();
                        if (refview == null || refview == 0L) {
                            invMember.setRefview(invMember.getView());
                        } else {
                            invMember.setRefview(refview);
                        }
                        invMember.setMembersource(MemberSourceEnum.SYSTEM_IMPORT.getIndex());
                        // When the invisible member's parent number matches a new member, it is
                        // reattached under it with level plus one and long number parent + "!" +
                        // own number. For example, parent "Entity!A01" and number "X" give
                        // "Entity!A01!X".
                        DimensionViewMember parentMember = allAddMemberMap.get(invMember.getParentNumber());
                        if (parentMember != null) {
                            invMember.setLevel(parentMember.getLevel() + 1);
                            String currLongNumber = parentMember.getLongNumber() + "!" + invMember.getNumber();
                            invMember.setLongNumber(currLongNumber);
                            invMember.setParentId(parentMember.getViewMemberId());
                            invMember.setParent(parentMember);
                            invMember.setParentNumber(parentMember.getNumber());
                            invMember.setParentMemberId(parentMember.getMemberId());
                        }
                        // The id is cleared before replaceId so the copy is written as a new row
                        // rather than overwriting the source row.
                        invMember.setId(null);
                        return invMember;
                    }).collect(Collectors.toList());
                    // 重新生成id
                    replaceId(addInvMembers);
                    // The added invisible members are appended after the regular ones in the
                    // single list passed to the insert.
                    dimensionViewMembers.addAll(addInvMembers);
                }
            }

            // All members, regular and invisible, are inserted into the target view and dimension
            // in one call.
            ViewMemberManager.getInstance().insertViewAndDimMember(getModelId(), getDimNumber(), viewId, dimensionViewMembers);

            // The log text lists "number-name" pairs joined by commas. Because they are kept in a
            // set, duplicate pairs are listed once, while the count uses the full list size.
            Set<String> memberNames = Sets.newHashSetWithExpectedSize(dimensionViewMembers.size());
            for (DimensionViewMember _member : dimensionViewMembers) {
                memberNames.add(_member.getNumber() + '-' + _member.getName());
            }
            String opMember = StringUtils.join(memberNames, ',');
            MultiLangEnumBridge opName = new MultiLangEnumBridge("维度成员系统导入", "DimSysImportBasePlugin_21", "epm-eb-formplugin");
            MultiLangEnumBridge opDescription = new MultiLangEnumBridge("维度-%1$s，新增或修改更新维度成员(%2$s)总共%3$s条数据。", "DimSysImportBasePlugin_22", "epm-eb-formplugin");
            this.writeLog(null, "copy", opName, opDescription, getDimName(), opMember, String.valueOf(dimensionViewMembers.size()));

            // The dialog closes only after a successful insert and log entry.
            getView().close();
        } catch (KDBizException kdbe) {
            throw kdbe;
        } catch (Exception e1) {
            log.error(e1);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。", "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }
    }

    /**
     * Converts each new right-tree node into a DimensionViewMember. Names and numbers are cut to
     * the member entity's maximum field lengths, and long numbers are derived from the parent
     * chain.
     */
    @Override
    protected List<DimensionViewMember> transDimensionViewMember(Map<String, TreeNode> rightNewNodes, TreeNode rightRoot, Long viewId) {
        try {
            String treeModelType = getTreeModelType();
            long modelId = getModelId();
            Long dimId = getDimId();
            Dimension dimension = getIModelCacheHelper().getDimension(dimId);
            String dimensionNumber = dimension.getNumber();
            // Currency handling applies only when the dimension number is exactly "Entity".
            boolean hasEntity = "Entity".equals(dimensionNumber);
            boolean hasSimpleName = Dimension.hasSimpleName(treeModelType);

            List<DimensionViewMember> dimensionViewMembers = new ArrayList<>(rightNewNodes.size());

            // A bos_user object with the current user id is built here and not used further in
            // this method.
            DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
            user.set("id", UserUtils.getUserId());

            // Member ids and parent view-member ids are gathered first so the members and parent
            // rows can each be loaded in one query.
            Set<Long> memberIds = Sets.newLinkedHashSet();
            Set<Long> parentIds = Sets.newLinkedHashSet();
            for (TreeNode node : rightNewNodes.values()) {
                Map<String, Object> dataMap = (Map<String, Object>) node.getData();
                memberIds.add(IDUtils.toLong(dataMap.get("memberid")));
                parentIds.add(IDUtils.toLong(dataMap.get("parentid")));
            }

            // 批量取得所有维度成员
            DynamicObject[] load = BusinessDataServiceHelper.load(memberIds.toArray(), EntityMetadataCache.getDataEntityType(dimension.getMemberModel()));
            // Indexes the loaded member rows by id. Ids that load no row simply have no entry, and
            // such nodes skip the simple-name and currency copy.
            Map<Long, DynamicObject> idMap = Arrays.stream(load).collect(Collectors.toMap(x -> x.getLong("id"), x -> x));
            // All views in the target view's group. A node whose view is outside this set becomes
            // an outer reference, and one inside it an inner reference.
            Set<Long> targetViews = ViewGroupManager.getInstance().getViewsByViewId(viewId);
            // Maps existing parent view-member ids to their member ids. Below, each processed node
            // adds its own pair, so later children can resolve their parent's member id.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_viewmember",
                    "id,memberid", new QFilter("id", "in", parentIds).toArray());
            Map<Long, Long> parentIdToMember;
            if (org.apache.commons.collections4.CollectionUtils.isEmpty(dynamicObjects)) {
                parentIdToMember = Maps.newLinkedHashMap();
            } else {
                parentIdToMember = dynamicObjects.stream().collect(Collectors.toMap(x -> x.getLong("id"), x -> x.getLong("memberid")));
            }

            // A blank member of the tree model type is created only to read the maximum lengths of
            // its name and number properties.
            DynamicObject member = BusinessDataServiceHelper.newDynamicObject(treeModelType);
            TextProp textProp = (TextProp) member.getDynamicObjectType().getProperty("name");
            int iNameLen = textProp.getMaxLenth();
            textProp = (TextProp) member.getDynamicObjectType().getProperty("number");
            int iNumberLen = textProp.getMaxLenth();

            // For Entity, the form's "defaultcurrency" field must be filled, because its id is
            // read without a null check.
            Long defaultCurrencyId = null;
            if (hasEntity) {
                // 获取默认币别
                defaultCurrencyId = ((DynamicObject) getModel().getValue("defaultcurrency")).getLong("id");
            }
            String memberSource = MemberSourceEnum.SYSTEM_IMPORT.getIndex();
            String viewMemberSource = ViewMemberSourceEnum.ADD.getIndex();
            String outerRef = ViewMemberSourceEnum.OUTER_REF.getIndex();
            String innerRef = ViewMemberSourceEnum.INNER_REF.getIndex();

            // Maps node id to computed long number, so children handled after their parent build
            // on it instead of re-reading node data.
            Map<String, String> longNumberMap = Maps.newLinkedHashMap();
            for (TreeNode node : rightNewNodes.values()) {
                DimensionViewMember dimensionViewMember = new DimensionViewMember();
                // Every converted member starts with status "C" and enabled "1".
                dimensionViewMember.setStatus("C");
                dimensionViewMember.setEnable("1");

                // 名称，编码
                String number = (String) getNodeProperty("number", node);
                String name = (String) getNodeProperty("name", node);
                // Truncation keeps the leading characters. For example, with a number limit of 50,
                // a 60-character number keeps its first 50.
                String substringNumber = org.apache.commons.lang3.StringUtils.substring(number, 0, iNumberLen);
                String substringName = org.apache.commons.lang3.StringUtils.substring(name, 0, iNameLen);
                Map<String, Object> data = (Map<String, Object>) node.getData();

                // The right-tree node id must be numeric, since it becomes the view-member id
                // through Long.parseLong.
                dimensionViewMember.setViewMemberId(Long.parseLong(node.getId()));
                String isSystem = (String) data.get("isSystem");
                dimensionViewMember.setName(substringName);
                // A localized name, when one exists, replaces the plain truncated name set just
                // above.
                ILocaleString nameLocalString = getNameLocalString(node, iNameLen);
                if (nameLocalString != null) {
                    dimensionViewMember.setName(nameLocalString);
                }
                // System nodes (admin org, business unit, cost center) get a freshly generated
                // global member id and are marked as added by system import with aggoprt "1". For
                // Entity they also take the default currency.
                if ("true".equals(isSystem)) {
                    // 行政组织 / 业务单元 / 成本中心
                    dimensionViewMember.setNumber(substringNumber);
                    dimensionViewMember.setViewMembersource(viewMemberSource);
                    dimensionViewMember.setMembersource(memberSource);
                    dimensionViewMember.setAggoprt("1");
                    dimensionViewMember.setMemberId(GlobalIdUtil.genGlobalLongId());
                    dimensionViewMember.setShowNumber((String) data.getOrDefault("shownumber", dimensionViewMember.getNumber()));
                    if (hasEntity) {
                        dimensionViewMember.setCurrency(defaultCurrencyId);
                    }
                } else {
                    // Nodes from another view reuse their existing member id. Their view source
                    // depends on whether their view belongs to the target's group.
                    dimensionViewMember.setMemberId((Long) data.get("memberid"));
                    if (!targetViews.contains((Long) data.get("view"))) {
                        dimensionViewMember.setViewMembersource(outerRef);
                    } else {
                        dimensionViewMember.setViewMembersource(innerRef);
                        // 记录管理节点中的isoffsetentry字段
                        Boolean isoffsetentry = MapUtils.getBoolean(data, "isoffsetentry", false);
                        dimensionViewMember.setIsoffsetentry(isoffsetentry ? "1" : "0");
                    }
                    // A number ending in "offsetentry" always marks the member as an offset entry,
                    // overriding the value copied above.
                    if (number.endsWith("offsetentry")) {
                        dimensionViewMember.setIsoffsetentry("1");
                    }
                    Boolean disable = MapUtils.getBoolean(data, "disable", false);
                    dimensionViewMember.setDisable(disable ? "1" : "0");
                    dimensionViewMember.setNumber(substringNumber);
                    DynamicObject dynamicObject = idMap.get(dimensionViewMember.getMemberId());
                    if (dynamicObject != null) {
                        if (hasSimpleName) {
                            dimensionViewMember.setSimpleName(dynamicObject.getLocaleString("simplename"));
                        }
                        if (hasEntity) {
                            dimensionViewMember.setCurrency(dynamicObject.getLong("currency.id"));
                        }
                    }
                    dimensionViewMember.setAggoprt((String) data.get("aggoprt"));
                    Long refview = (Long) data.get("refview");
                    // An empty or zero refview falls back to the node's own view.
                    if (refview == null || refview == 0L) {
                        dimensionViewMember.setRefview((Long) data.get("view"));
                    } else {
                        dimensionViewMember.setRefview(refview);
                    }
                    // 显示编号
                    dimensionViewMember.setShowNumber((String) data.getOrDefault("shownumber", dimensionViewMember.getNumber()));
                    dimensionViewMember.setMembersource(memberSource);
                }

                // 层级
                dimensionViewMember.setLevel((Integer) getNodeProperty("level", node));
                // longNumber
                String parentLongNumber = longNumberMap.get(node.getParentid());
                // The parent is looked up in the right tree by the node's parent id. It is null
                // when the parent is not in the right tree.
                TreeNode parentNode = rightRoot.getTreeNode(node.getParentid());
                String currLongNumber;
                // With no long number computed yet for the parent, a node whose parent is outside
                // the right tree keeps its stored long number. Otherwise the parent's stored long
                // number is used, or the dimension number when that is empty. For example,
                // dimension "Entity" and number "A01" give "Entity!A01".
                if (StringUtils.isEmpty(parentLongNumber)) {
                    if (parentNode == null) {
                        currLongNumber = (String) data.get("longnumber");
                        dimensionViewMember.setLongNumber(currLongNumber);
                    } else {
                        Map<String, Object> parentMap = (Map<String, Object>) parentNode.getData();
                        parentLongNumber = (String) parentMap.get("longnumber");
                        currLongNumber = (StringUtils.isEmpty(parentLongNumber) ? dimensionNumber : parentLongNumber) + "!" + dimensionViewMember.getNumber();
                        dimensionViewMember.setLongNumber(currLongNumber);
                    }
                } else {
                    // When the parent was already converted in this loop, its computed long number
                    // is extended. For example, "Entity!A01" plus child "A0101" gives
                    // "Entity!A01!A0101".
                    currLongNumber = (StringUtils.isEmpty(parentLongNumber) ? dimensionNumber : parentLongNumber) + "!" + dimensionViewMember.getNumber();
                    dimensionViewMember.setLongNumber(currLongNumber);
                }
                longNumberMap.put(node.getId(), currLongNumber);

                // The node's own pair is recorded before its parent is resolved, so any child
                // processed later finds this member id.
                parentIdToMember.put(dimensionViewMember.getViewMemberId(), dimensionViewMember.getMemberId());
                dimensionViewMember.setParentId(parentNode == null ? IDUtils.toLong(node.getParentid()) : IDUtils.toLong(parentNode.getId()));
                Long memberParentId = parentIdToMember.get(dimensionViewMember.getParentId());
                // If the parent's member id cannot be resolved, the member's own id is used as its
                // parent member id.
                dimensionViewMember.setParentMemberId(memberParentId == null ? dimensionViewMember.getMemberId() : memberParentId);
                dimensionViewMember.setModel(modelId);
                dimensionViewMember.setDimension(dimId);
                dimensionViewMember.setDseq((Integer) getNodeProperty("dseq", node));
                // A node with a null or empty child list becomes a leaf.
                dimensionViewMember.setIsLeaf(node.getChildren() == null || node.getChildren().isEmpty());

                dimensionViewMembers.add(dimensionViewMember);
            }
            // Ids are reassigned after the whole list is built, since parent links above rely on
            // the right-tree node ids.
            replaceId(dimensionViewMembers);
            return dimensionViewMembers;
        } catch (KDBizException kdbe) {
            throw kdbe;
        } catch (Exception e1) {
            log.error(e1);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。", "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }
    }

    /**
     * Delegates to the superclass and wraps any unexpected failure in the generic traced error.
     */
    @Override
    protected void afterSave(List<DynamicObject> toSaveMembers, Set<String> parentIds) {
        try {
            super.afterSave(toSaveMembers, parentIds);
        } catch (KDBizException kdbe) {
            throw kdbe;
        } catch (Exception e1) {
            log.error(e1);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。", "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }
    }

    /**
     * When target is true, children are loaded from the source side (system data or source view)
     * and nodes already moved are coloured blue. When it is false, children come from the target
     * view. The query level is 0 in both cases.
     */
    @Override
    protected List<TreeNode> stepLoadChildren(TreeNode expendNode, boolean target, boolean hasAll, boolean hasSelfByAll) {
        // Returns null, not an empty list, when there is no node to expand.
        if (expendNode == null)
            return null;
        List<TreeNode> children = null;
        if (target) {
            String viewType = this.getSourceViewId();
            // A system source other than "01", "15" or "02" leaves children null.
            if (isFromSystem(viewType)) {
                // 行政组织和业务单元
                if (StringUtils.equals(viewType, "01") || StringUtils.equals(viewType, "15")) {
                    children = SysImportUtils.ADMIN.queryAdminOrOrgUnit(viewType, expendNode, hasAll, hasSelfByAll, 0).getChildren();
                } else if (StringUtils.equals(viewType, "02")) {
                    children = SysImportUtils.PURCHASE.queryPurchase(expendNode, hasAll, hasSelfByAll, 0).getChildren();
                }
            } else {
                children = SysImportUtils.VIEWMEMBER.queryViewMember(getModelId(), getDimId(),
                        viewType, true, expendNode, hasAll, hasSelfByAll, 0).getChildren();
            }

            // Ids of nodes already moved to the right are read from the cache so freshly loaded
            // source children can show as moved.
            Set<String> moveNodeIds = getCacheMoveNodeIds();
            if (children != null && moveNodeIds != null && !moveNodeIds.isEmpty()) {
                children.forEach((child) -> {
                    if (moveNodeIds.contains(child.getId())) {
                        child.setColor("blue");
                    }
                });
            }
        } else {
            children = SysImportUtils.VIEWMEMBER.queryViewMember(getModelId(), getDimId(),
                    getTargetView(), false, expendNode, hasAll, hasSelfByAll, 0).getChildren();
        }

        return children;
    }


    /**
     * Used as the search data's consumer so search results can load children lazily.
     */
    @Override
    protected void stepLoadChildren(TreeSearchUtils.TreeSearchData treeSearchData) {
        super.stepLoadChildren(treeSearchData);
    }

    /**
     * For the left tree, the entity and filters are filled only when the superclass left the
     * entity empty. The right tree always searches "eb_viewmember" filtered by model, dimension
     * and target view.
     */
    @Override
    protected TreeSearchUtils.TreeSearchData getSearchData(String searchText, boolean leftTree) {
        TreeSearchUtils.TreeSearchData treeSearchData = super.getSearchData(searchText, leftTree);
        if (leftTree) {
            if (StringUtils.isEmpty(treeSearchData.entityNumber)) {
                String viewType = this.getSourceViewId();
                // 行政组织和业务单元
                if (StringUtils.equals(viewType, "01") || StringUtils.equals(viewType, "15")) {
                    // Admin org and business unit share one search setup, passed the source code.
                    setSearchParamByAdminOrOrgUnit(treeSearchData, viewType);
                }
                // 成本中心
                else if (StringUtils.equals(viewType, "02")) {
                    setSearchParamByCostCenter(treeSearchData, viewType);
                } else {
                    setDefaultDimSearchData(treeSearchData);
                }
            }
        } else {
            treeSearchData.entityNumber = "eb_viewmember";
            treeSearchData.viewId = this.getTargetViewId();
            treeSearchData.filters = SysImportUtils.VIEWMEMBER.getViewMemberFilters(this.getModelId(), this.getDimId(), treeSearchData.viewId);
        }
        // Both trees route lazy child loading during search through stepLoadChildren.
        treeSearchData.consumer = this::stepLoadChildren;
        return treeSearchData;
    }

    /**
     * Searches the source view's rows in "eb_viewmember" when isEB() is false and the source
     * parses to a view id. In all other cases it searches the dimension's member entity filtered
     * by model, dimension and dataset.
     */
    protected void setDefaultDimSearchData(TreeSearchUtils.TreeSearchData treeSearchData) {
        String viewType = this.getSourceViewId();
        Long viewId = IDUtils.toLong(viewType);
        if (!isEB()) {
            if (!IDUtils.isNull(viewId)) {
                treeSearchData.entityNumber = "eb_viewmember";
                treeSearchData.viewId = viewId;
                treeSearchData.filters = SysImportUtils.VIEWMEMBER.getViewMemberFilters(this.getModelId(), this.getDimId(), treeSearchData.viewId);
                return;
            }
        }
        treeSearchData.entityNumber = getMemberKey();
        treeSearchData.filters = SysImportUtils.MEMBER.getMemberFilters(this.getModelId(), this.getDimId(), this.getDatasetId(), treeSearchData.entityNumber);
    }

    /**
     * Always true, so the target tree is checked.
     */
    @Override
    protected boolean hasTargetTreeCheck() {
        return true;
    }
}
