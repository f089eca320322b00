/*
 * Runs the system-import page for the entity (organization) dimension: a left tree is built from
 * the source picked in "combofield", and its nodes are moved into a tree of the model's entity
 * members, which is then saved. The codes are administrative org "01", org unit "15" and cost
 * center "02"; any other code gives an empty placeholder root. getMoveParam turns the current code
 * into source and target entity numbers, and querySourceChildren branches on those.
 * stepLoadChildren picks its query from the code directly. Changing "combofield" rebuilds the left
 * tree. Saving stops until a default currency is chosen and, when any target node is flagged new,
 * until the effective date passes the model-date check.
 */
package kd.epm.eb.formplugin.importplugin;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.enums.EntitySystemInportTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.SystemImportPojo;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.tree.TreeMoveUtils;
import kd.epm.eb.formplugin.importplugin.sysimport.SysImportUtils;
import kd.epm.eb.formplugin.importplugin.sysimport.TreeNodeData;
import kd.epm.eb.model.utils.EntityVersioningUtil;

import org.jetbrains.annotations.NotNull;

/**
 * @description: 系统导入-组织维
 */
public class EntitySysImport extends DimSysImportBasePlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Sets the date and default-currency fields first, then caches internal-company lookups;
        // queryOne results are used without a null check, so the model is expected to have both
        // the InternalCompany dimension and the ICEntity node.
        Long modelId = this.getModelId();
        SysImportUtils.setDate(modelId, this.getView());
        SysImportUtils.setDefaultCurrency(modelId, this.getView());
        //查询icentity
        QFilter qfModel = new QFilter("model", "=", modelId);
        QFilter qfNumber = new QFilter("number", "=", "InternalCompany");
        DynamicObject icDimension = QueryServiceHelper.queryOne("epm_dimension", "id", new QFilter[]{qfModel, qfNumber});
        this.getPageCache().put("icDimension", icDimension.getString("id"));

        qfNumber = new QFilter("number", "=", "ICEntity");
        // Caches the ICEntity node id in epm_icmembertree and its leaf flag, encoded as "1"/"0"
        // because the page cache holds strings.
        DynamicObject icParent = QueryServiceHelper.queryOne("epm_icmembertree", "id,isleaf", new QFilter[]{qfModel, qfNumber});
        String parentId = icParent.getString("id");
        this.getPageCache().put("icParent", parentId);
        this.getPageCache().put("icParentIsLeaf", icParent.getBoolean("isleaf") ? "1" : "0");

        // The sequence value under the ICEntity parent is stored as text under "icMaxSeq".
        int icMaxSeq = DimensionServiceHelper.getDSeq(icParent.getLong("id"), "epm_icmembertree");
        this.getPageCache().put("icMaxSeq", String.valueOf(icMaxSeq));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String fieldName = evt.getProperty().getName();
        // Only the default currency field gets a currency-specific F7 filter; every other field
        // keeps the base behaviour.
        if (StringUtils.equals("defaultcurrency", fieldName)) {
            SysImportUtils.beforeF7Select_currency(evt, getModelId());
        }
    }

    private String getSourceViewId() {
        // Returns the selected source code ("01", "15", "02" or another value) that getLeftRoot,
        // getMoveParam and stepLoadChildren branch on.
        return (String) this.getModel().getValue("combofield");
    }

    @Override
    protected TreeNode getLeftRoot() {
        //查询展现方式
        TreeNodeData treeNodeData = null;
        String SOURCE_VIEW_TYPE = getSourceViewId();
        EntitySystemInportTypeEnum entitySystemInportTypeEnum = null;
        // "01" and "15" use the same admin query, told apart only by the code passed in, while the
        // import type enum differs; an unmatched code leaves both treeNodeData and the enum null.
        if (StringUtils.equals(SOURCE_VIEW_TYPE, "01")) {
            treeNodeData = SysImportUtils.ADMIN.queryAdminOrOrgUnit(SOURCE_VIEW_TYPE);
            entitySystemInportTypeEnum = EntitySystemInportTypeEnum.ADMIN_ORG;
        }else if (StringUtils.equals(SOURCE_VIEW_TYPE, "15")){
            treeNodeData = SysImportUtils.ADMIN.queryAdminOrOrgUnit(SOURCE_VIEW_TYPE);
            entitySystemInportTypeEnum = EntitySystemInportTypeEnum.ORGUNIT_ORG;
        }
        else if (StringUtils.equals(SOURCE_VIEW_TYPE, "02")) {
            treeNodeData = SysImportUtils.PURCHASE.queryPurchase();
            entitySystemInportTypeEnum = EntitySystemInportTypeEnum.PURCHASE_ORG;
        }
        TreeNode root = treeNodeData != null ? treeNodeData.getRoot() : null;
        Map<String, TreeNode> allNode = treeNodeData != null ? treeNodeData.getAllNodeMap() : Maps.newLinkedHashMap();

        //若空，给默认根节点，目的是为了返回的对象不为null
        root = root == null ? new TreeNode("", "root", ResManager.loadKDString("全部", "EntitySysImport_0", "epm-eb-formplugin")) : root;

        //为了left的移动，需要用到2个参数，如果你的left需要禁用，你需要使用这2个参数的id和number，进而匹配，进行禁用(或者移动更新)
        Set<String> cacheMoveIds = SysImportUtils.getCacheMoveNodeData("CACHE_MOVE_NODE_IDS", this.getView());
        // Ids and numbers of nodes already moved, read from the view cache, let buildTree mark or
        // disable matching left-tree nodes.
        Set<String> cacheMoveNumbers = SysImportUtils.getCacheMoveNodeData("CACHE_MOVE_NODE_NUMBER", this.getView());
        buildTree(allNode, cacheMoveIds, cacheMoveNumbers, false);

        // An empty parent id makes the root show expanded by default.
        root.setParentid("");//为了左树的默认展开展示根节点

        //给左树上颜色
        initTreeColor(this.getLeftTree(), root, null, false);

        //将导入类型缓存起来
        SystemImportPojo systemImportPojo = new SystemImportPojo();
        systemImportPojo.setDimensionNumberString(SysDimensionEnum.Entity.getNumber());
        systemImportPojo.setEntitySystemInportTypeEnum(entitySystemInportTypeEnum);
        CacheUtils.putBySerialize(this.getPageCache(), systemImportPojo);

        return root;
    }

    @Override
    protected TreeMoveUtils.MoveParam getMoveParam() {
        TreeMoveUtils.MoveParam moveParam = super.getMoveParam();
        moveParam.SOURCE_VIEW_TYPE = getSourceViewId();
        // Both admin codes share bos_adminorg_structure as source entity, so querySourceChildren
        // must still pass SOURCE_VIEW_TYPE to tell them apart.
        if (StringUtils.equals(moveParam.SOURCE_VIEW_TYPE, "01")
                || StringUtils.equals(moveParam.SOURCE_VIEW_TYPE, "15")){
            moveParam.isSystemBase = true;
            moveParam.SOURCE_ENTITY_NUMBER = "bos_adminorg_structure";
        } else if (StringUtils.equals(moveParam.SOURCE_VIEW_TYPE, "02")) {
            moveParam.isSystemBase = true;
            moveParam.SOURCE_ENTITY_NUMBER = "bos_costcenter";
        } else {
            moveParam.SOURCE_ENTITY_NUMBER = SysDimensionEnum.Entity.getMemberTreemodel();
        }
        moveParam.TARGET_ENTITY_NUMBER = SysDimensionEnum.Entity.getMemberTreemodel();

        // Target members are limited to the current model and dimension.
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", this.getModelId());
        builder.and("dimension", "=", this.getDimId());

        moveParam.TARGET_FILTERS = builder.toArray();
        return moveParam;
    }

    @Override
    protected List<TreeNode> querySourceChildren(TreeMoveUtils.MoveParam moveParam) {
        TreeNodeData treeNodeData;
        // This branch keys on SOURCE_ENTITY_NUMBER as set by getMoveParam, so the two methods must
        // change together; the requested queryLevel is passed through.
        if (StringUtils.equals(moveParam.SOURCE_ENTITY_NUMBER, "bos_adminorg_structure")) {
            treeNodeData = SysImportUtils.ADMIN.queryAdminOrOrgUnit(moveParam.SOURCE_VIEW_TYPE, moveParam.currentNode, true, true, moveParam.queryLevel);
        } else if (StringUtils.equals(moveParam.SOURCE_ENTITY_NUMBER, "bos_costcenter")) {
            treeNodeData = SysImportUtils.PURCHASE.queryPurchase(moveParam.currentNode, true, true, moveParam.queryLevel);
        } else {
            treeNodeData = SysImportUtils.MEMBER.queryMember(getModelId(), getDimId(), getDatasetId(), getMemberKey(), true, moveParam.currentNode, true, true, moveParam.queryLevel);
        }
        return treeNodeData != null ? treeNodeData.getChildren() : Collections.emptyList();
    }

    @Override
    protected List<TreeNode> stepLoadChildren(TreeNode expendNode, boolean target, boolean hasAll, boolean hasSelfByAll) {
        // A null node yields null rather than an empty list.
        if (expendNode == null) {
            return null;
        }
        List<TreeNode> children = null;
        // With target set, children come from the source chosen in "combofield"; otherwise they
        // come from the model's members, queried with the flag false.
        if (target) {
            String viewType = getSourceViewId();
            if (isFromSystem(viewType)) {
                if (StringUtils.equals(viewType, "01") || StringUtils.equals(viewType, "15")) {
                    children = SysImportUtils.ADMIN.queryAdminOrOrgUnit(viewType, expendNode, hasAll, hasSelfByAll, 0).getChildren();
                } else if (StringUtils.equals(viewType, "02")) {
                    children = SysImportUtils.PURCHASE.queryPurchase(expendNode, hasAll, hasSelfByAll, 0).getChildren();
                }
            } else {
                children = SysImportUtils.MEMBER.queryMember(getModelId(), getDimId(), getDatasetId(), getMemberKey(), true, expendNode, hasAll, hasSelfByAll, 0).getChildren();
            }
            //children上颜色标识
            Set<String> moveNodeIds = getCacheMoveNodeIds();
            // Children whose ids are in the cached moved-node set are coloured blue so they match
            // the left-tree marking.
            if (children != null && moveNodeIds != null && !moveNodeIds.isEmpty()) {
                children.forEach(child -> {
                    if (moveNodeIds.contains(child.getId())) {
                        child.setColor("blue");
                    }
                });
            }
        } else {
            children = SysImportUtils.MEMBER.queryMember(getModelId(), getDimId(), getDatasetId(), getMemberKey(), false, expendNode, hasAll, hasSelfByAll, 0).getChildren();
        }
        return children;
    }

    @Override
    protected void selectBack() {
        // The move parameters are rebuilt on each call so they follow the current "combofield"
        // value.
        TreeMoveUtils.MoveParam moveParam = getMoveParam();
        TreeMoveUtils.Move.get(getView(), this.getModel(), moveParam).remove();
    }

    @Override
    protected void allBack() {
        TreeMoveUtils.MoveParam moveParam = getMoveParam();
        TreeMoveUtils.Move.get(getView(), this.getModel(), moveParam).removeAll();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String prop = e.getProperty().getName();

        if ("combofield".equals(prop)) {
            initLeftTree();
        }
    }

    @Override
    protected void setMemberOtherInfo(DynamicObject member) {
        // Every member saved through this hook gets these fixed string values for aggoprt,
        // isinnerorg and offsetsource.
        member.set("aggoprt", "1");
        member.set("isinnerorg", "0");
        member.set("offsetsource", "0");
    }

    @Override
    protected void setBatchMemberOtherInfo(List<DynamicObject> members) {
        if (members == null || members.isEmpty()) {
            return;
        }
        // The same default currency id goes on every member; the cast and getLong need
        // "defaultcurrency" to be non-null at this point.
        Long defaultCurrencyId = ((DynamicObject) this.getModel().getValue("defaultcurrency")).getLong("id");
        members.forEach(m -> {
            m.set("currency", defaultCurrencyId);
        });
    }

    @Override
    protected String getTreeModelType() {
        return SysDimensionEnum.Entity.getMemberTreemodel();
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
    }

    @Override
    protected void saveData(@NotNull TreeNode targetRoot) {
        // beforeSave returns true to cancel, so the base save runs only when every check passes.
        if (beforeSave(targetRoot)) {
            return;
        }
        super.saveData(targetRoot);
    }

    private boolean beforeSave(@NotNull TreeNode targetRoot) {
        if (getModel().getValue("defaultcurrency") == null) {
            getView().showErrorNotification(ResManager.loadKDString("请选择默认币种。", "EntitySysImport_2", "epm-eb-formplugin"));
            return true;
        }
        boolean isAddNew = false;
        // Only top-level children are looped; each is searched in depth, and the loop stops at the
        // first subtree that contains a new node.
        if (targetRoot.getChildren() != null) {
            for (TreeNode child : targetRoot.getChildren()) {
                isAddNew = isAddNew(child);
                if (isAddNew) {
                    break;
                }
            }
        }
        // The date check runs only when something new is being added; a non-empty message blocks
        // saving and clears the "isNew" cache entry.
        if (isAddNew) {
            Date effDate = (Date) getModel().getValue("datefield");
            String message = EntityVersioningUtil.checkModelDate(getModelId(), effDate);
            if (!StringUtils.isEmpty(message)) {
                getView().showErrorNotification(message);
                getPageCache().put("isNew", null);
                return true;
            }
        }
        return false;
    }

    private boolean isAddNew(TreeNode treeNode) {
        // Depth-first search for an "isNew" property equal to "1"; for root→A→B with only B
        // flagged, A's recursion reaches B and returns true.
        String isNew = (String) TreeNodeUtils.getNodeProperties("isNew", treeNode);
        if (StringUtils.equals("1", isNew)) {
            return true;
        }
        if (treeNode.getChildren() != null) {
            for (TreeNode child : treeNode.getChildren()) {
                if (isAddNew(child)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void afterSave(List<DynamicObject> toSaveMembers, Set<String> parentIds) {
        super.afterSave(toSaveMembers, parentIds);
    }

}
