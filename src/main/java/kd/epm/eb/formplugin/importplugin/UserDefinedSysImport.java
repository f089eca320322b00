/*
 * Lets a user pick records from a base-data source chosen on the form and move them as members
 * into a dimension view tree. The left tree lists groups of the source's group entity one level at
 * a time. Clicking a group, or changing the org or source, points the bill list at the current
 * source entity and refreshes it, and setFilter narrows its rows by group, org and enabled flag.
 * The page cache carries state between requests: the serialized source, the previous source
 * number, the org id, the clicked group id and the view id. Selected rows, or all current rows,
 * become tree nodes under the focused right-tree node and are passed to TreeMoveUtils with the
 * view-member entity as target.
 */
package kd.epm.eb.formplugin.importplugin;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.enums.dimensionEnums.DefinedImpSourceEnum;
import kd.epm.eb.common.pojo.SystemImportPojo;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.tree.TreeMoveUtils;
import kd.epm.eb.formplugin.importplugin.sysimport.SysImportUtils;
import kd.epm.eb.formplugin.importplugin.sysimport.TreeNodeData;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;

public class UserDefinedSysImport  extends DimSysImportBasePlugin implements TreeNodeClickListener, PagerClickListener {
    private static final String billlistap = "billlistap";
    private static final String preSource = "preSource";
    private static final String orgunitStr = "orgunit";
    /**
     * Entity number restored from the preSource cache entry in initialize; pagerClick compares the
     * list's form id against it.
     */
    private String source = null;
    /**
     * Zero means no org is chosen. It is read from the cache in initialize and recomputed from the
     * "org" field in setFilter and propertyChanged.
     */
    private long orgUnitId = 0L;
    /**
     * Starts as the country source until the "source" field, or a serialized value in the page
     * cache, replaces it.
     */
    private DefinedImpSourceEnum sourceEntity = DefinedImpSourceEnum.country ;

    @Override
    public void initialize() {
        super.initialize();
        // On first load preSource is seeded with the country entity number, so setBilllistFormId,
        // which acts only when preSource exists, will point the list at a source.
        if (getPageCache().get(preSource) != null) {
            source = getPageCache().get(preSource);
        }else{
            source = DefinedImpSourceEnum.country.getEntityNum();
            getPageCache().put(preSource,  DefinedImpSourceEnum.country.getEntityNum());
        }
        orgUnitId = getPageCache().get(orgunitStr) == null ? 0L : IDUtils.toLong(getPageCache().get(orgunitStr));
        BillList billList = (BillList) getView().getControl(billlistap);
        billList.addSetFilterListener(this::setFilter);
        if (StringUtils.isEmpty(billList.getBillFormId())){
            setBilllistFormId();
        }
        getView().setVisible(false,new String[]{"searchflex"});

        // Checked against whichever source is current here: the country default, or the cached
        // source if setBilllistFormId ran just above.
        if (sourceEntity != null && !DefinedImpSourceEnum.isOrgFilter(sourceEntity.getEntityNum())){
            getView().setVisible(false,new String[]{"org"});
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = (BillList) getView().getControl(billlistap);
        billList.addPagerClickListener(this::pagerClick);

        TreeView leftTree = (TreeView) this.getView().getControl("treeleft");
        leftTree.addTreeNodeClickListener(this);
    }
    @Override
    public void pagerClick(PagerClickEvent pagerClickEvent) {
        BillList billList = (BillList) getView().getControl(billlistap);
        // Resets the list to the cached source entity when its form id is empty or differs.
        // Clearing the entry DTOs drops columns that belonged to the previous entity before paging
        // queries run.
        if (StringUtils.isEmpty(billList.getBillFormId()) || !billList.getBillFormId().equals(source)){
            billList.setBillFormId(source);
            billList.getContext().getEntryEntityDtos().clear();
            billList.setEntityId(source);
        }
    }

    private void setFilter(SetFilterEvent e) {
        // The org is read from the model on each query, so the filter follows the field even
        // before propertyChanged has cached it.
        orgUnitId = getModel().getValue("org") != null  ?((DynamicObject)getModel().getValue("org")).getLong("id") :0L;
        String entityNum = sourceEntity.getEntitytNum();
        // A blank object of the source entity is built only to look up which properties it has.
        // Each early return below also skips every later filter, so a source with no "group"
        // property also gets no org or enable filter.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityNum);
        DynamicObjectType dynamicObjectType = dynamicObject.getDynamicObjectType();
        String clickNodeId = getPageCache().get("leftClickNodeId");
        if (!"0".equals(clickNodeId) && StringUtils.isNotEmpty(clickNodeId)){   //点击树节点时才进行过滤
            DynamicProperty property = dynamicObjectType.getProperty("group");
            if (property == null){
                return;
            }
            // Root id "0" is excluded above, so only a real group narrows the list. For example,
            // clicking group 1001 adds group.id = 1001.
            e.getQFilters().add(new QFilter("group.id", "=", Long.parseLong(clickNodeId.trim())));
        }

        if (orgUnitId != 0L && DefinedImpSourceEnum.isOrgFilter(entityNum) ) {
            // For the assistant source the org is matched on createorg; for every other
            // org-filtered source it is matched on org.
            if (DefinedImpSourceEnum.assistant.getEntityNum().equals(entityNum)){
                DynamicProperty property = dynamicObjectType.getProperty("createorg");
                if (property == null){
                    return;
                }
                e.getQFilters().add(new QFilter("createorg.id", "=", orgUnitId));
            }else{
                DynamicProperty property = dynamicObjectType.getProperty("org");
                if (property == null){
                    return;
                }
                e.getQFilters().add(new QFilter("org.id", "=", orgUnitId));
            }
        }

        DynamicProperty property = dynamicObjectType.getProperty("enable");
        if (property == null){
            return;
        }
        // Enabled rows are matched by the value "1" on the enable field.
        QFilter filter = new QFilter("enable", "=", "1");
        e.getQFilters().add(filter);
    }


    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Only the left tree is handled here; clicks on any other tree go to the base plugin.
        String key = ((Control) evt.getSource()).getKey();
        String clickNodeId = (String) evt.getNodeId();

        if ("treeleft".equals(key)) {
            BillList billList = (BillList) getView().getControl(billlistap);
            // The click id is kept per page and replaces the previous one.
            getPageCache().put("leftClickNodeId", clickNodeId);
            setBilllistFormId();
            // The refresh triggers setFilter, which reads the id just cached.
            billList.refresh();
        } else {
            super.treeNodeClick(evt);
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Every property change re-caches the org id and refreshes the list, whichever field
        // changed.
        getView().showLoading(new LocaleString("loading...."));
        BillList billList = (BillList) getView().getControl(billlistap);
        String propName = e.getProperty().getName();
        DynamicObject orgUnit = (DynamicObject) getModel().getValue("org");
        orgUnitId = orgUnit !=null ?orgUnit.getLong("id") :0L;
        getPageCache().put(orgunitStr, String.valueOf(orgUnitId));
        if ("org".equals(propName)){
            // Rebuilding the left tree also clears the clicked group, so the list is no longer
            // narrowed by a group picked under another org.
            initLeftTree();
            setBilllistFormId();
        }
        if ("source".equals(propName)){
            String source  = (String)getModel().getValue("source");
            sourceEntity = DefinedImpSourceEnum.getDefinedSourceEnum(source);
            // Must be cached before setBilllistFormId runs, because that method replaces
            // sourceEntity with the cached serialized value.
            getPageCache().put("source", SerializationUtils.serializeToBase64(sourceEntity));
            initLeftTree();
            setBilllistFormId();
            // The org field is shown only for sources that filter by org.
            getView().setVisible(DefinedImpSourceEnum.isOrgFilter(sourceEntity.getEntityNum()),new String[]{"org"});
        }
        billList.refresh();
        getView().hideLoading(true);
    }




    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    protected void cacheParams() {
        super.cacheParams();
        // The form must be opened with a "viewId" custom parameter; if it is absent, toString
        // throws.
        this.getPageCache().put("viewId", this.getView().getFormShowParameter().getCustomParam("viewId").toString());
    }

    @Override
    protected void initLeftTree() {
        TreeView leftTree = (TreeView) this.getView().getControl("treeleft");
        // Removes the old nodes and clicked-group id before loading, so the tree and the list
        // filter reflect only the current source.
        leftTree.deleteAllNodes();
        getPageCache().remove("leftClickNodeId");
        TreeNode leftRoot = this.getLeftRoot();
        if (leftRoot == null) {
            return;
        }
        this.expandLeftNextLevel(leftRoot);
        leftTree.addNode(leftRoot);
        leftTree.expand(leftRoot.getId());
        this.cacheLeftRoot(leftRoot);
        // Caches the dimension number and the source enum with the left root so they are available
        // on later requests.
        SystemImportPojo systemImportPojo = new SystemImportPojo();
        systemImportPojo.setDimensionNumberString(this.getDimNumber());
        String source  = (String)getModel().getValue("source");
        DefinedImpSourceEnum definedSourceEnum = DefinedImpSourceEnum.getDefinedSourceEnum(source);
        systemImportPojo.setDefinedImpSourceEnum(definedSourceEnum);
        CacheUtils.putBySerialize(this.getPageCache(), systemImportPojo);
    }
    protected TreeNode getLeftRoot() {
        TreeNode leftRoot = new TreeNode();
        //第一层固定的节点
        leftRoot.setId("0");
        leftRoot.setText(ResManager.loadKDString("全部", "UserDefinedSysImport_0", "epm-eb-formplugin"));
        Map<String, String> data = new HashMap<>();
        data.put("isNew", "1");
        data.put("name", ResManager.loadKDString("全部", "UserDefinedSysImport_0", "epm-eb-formplugin"));
        data.put("number", "all");
        data.put("id", "0");
        leftRoot.setData(data);

        return leftRoot;
    }

    @Override
    protected TreeNode getRightRoot() {
        // For the EB case the base plugin builds the tree; otherwise the target view's members are
        // queried directly.
        if (this.isEB()) {
            return super.getRightRoot();
        } else {
            TreeNodeData treeNodeData = SysImportUtils.VIEWMEMBER.queryViewMember(this.getModelId(), this.getDimId(), this.getTargetViewId(), false);
            TreeNode root = treeNodeData.getRoot();
            Map<String, TreeNode> allNode = treeNodeData.getAllNodeMap() != null ? treeNodeData.getAllNodeMap() : Maps.newHashMap();
            // Falls back to an empty "all" root when the view has no members, and an empty-string
            // parent id marks the top node.
            root = root == null ? new TreeNode("", "root", ResManager.loadKDString("全部", "EntitySysImport_0", "epm-eb-formplugin")) : root;
            this.buildTree(allNode);
            root.setParentid("");
            return root;
        }
    }


    @Override
    protected Long getTargetViewId() {
        return this.getViewId();
    }

    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        super.queryTreeNodeChildren(evt);
    }
    @Override
    protected List<TreeNode> stepLoadChildren(TreeNode expendNode, boolean target, boolean hasAll, boolean hasSelfByAll) {
        // Returns null for a null node. When target is true it loads base data of the source read
        // fresh from the model; otherwise it loads members of this view.
        if (expendNode == null) {
            return null;
        }
        List<TreeNode> children;
        if (target) {
            String source  = (String)getModel().getValue("source");
            sourceEntity = DefinedImpSourceEnum.getDefinedSourceEnum(source);
            children = SysImportUtils.USERDEFINED.queryBaseData(sourceEntity, expendNode, hasAll, hasSelfByAll, 0).getChildren();
        } else {
            children = SysImportUtils.VIEWMEMBER.queryViewMember(this.getModelId(), this.getDimId(), IDUtils.toString(this.getViewId()), false, expendNode, hasAll, hasSelfByAll, 0).getChildren();
        }
        return children;
    }
    private void expandLeftNextLevel(TreeNode parentNode) {
        String source  = (String)getModel().getValue("source");

        sourceEntity = DefinedImpSourceEnum.getDefinedSourceEnum(source);
        // Sources with no group entity leave the left tree with only its root.
        if (sourceEntity == null || StringUtils.isEmpty(sourceEntity.getGroupEntityNum())) {
            return;
        }
        QFBuilder builder = new QFBuilder();
        builder.add("parent.id", "=", Long.parseLong(parentNode.getId()));

        String selectFields = "id,name,number,parent.id";
        // Groups of the assistant source are queried without isleaf, so they never get an empty
        // child list and are not offered for expansion.
        boolean hasAssistant = DefinedImpSourceEnum.assistant.getEntityNum().equals(sourceEntity.getEntityNum());
        if (!hasAssistant){
            selectFields += ",isleaf";
        }
        DynamicObjectCollection dys = QueryServiceHelper.
                query(sourceEntity.getGroupEntityNum(),
                        selectFields
                        , builder.toArrays());
        for (DynamicObject dy : dys) {
            TreeNode orgLeft = new TreeNode();
            orgLeft.setId(dy.getString("id"));
            orgLeft.setText(dy.getString("number") + " " + dy.getString("name"));
            // A group with no parent id is hung under the root id "0"; otherwise it goes under the
            // node being expanded.
            orgLeft.setParentid(dy.getString("parent.id") == null ? "0" : parentNode.getId());
            Map<String, String> data = new HashMap<>();
            data.put("isNew", "1");
            data.put("name", dy.getString("name"));
            data.put("number", dy.getString("number"));
            data.put("id", dy.getString("id"));
            orgLeft.setData(data);
            // Non-leaf groups get an empty child list, which lets the tree show them as expandable
            // without loading their children yet.
            if (!hasAssistant && (!dy.getBoolean("isleaf") || "0".equals(dy.getString("isleaf")))) {
                orgLeft.setChildren(new ArrayList<>());
            }
            parentNode.addChild(orgLeft);
        }
    }

    private void setBilllistFormId() {
        String cache = getPageCache().get("source");
        // The cached source wins over the field value, so the list follows the last source chosen
        // in propertyChanged.
        if (!StringUtils.isEmpty(cache)){
            sourceEntity = (DefinedImpSourceEnum) SerializationUtils.deSerializeFromBase64(cache);
        }
        if (getPageCache().get(preSource) != null) {
            BillList billList = (BillList) getView().getControl(billlistap);
            // Form id, entity id and entry entity are all set to the same source entity, and the
            // entry DTOs are cleared between them, so no columns remain from the previous entity.
            billList.setBillFormId(sourceEntity.getEntitytNum());
            billList.getContext().getEntryEntityDtos().clear();
            billList.setEntityId(sourceEntity.getEntitytNum());
            billList.setEntryEntity(sourceEntity.getEntitytNum());
            // Recording the entity number here is what pagerClick compares against on the next
            // page change.
            getPageCache().put(preSource,  sourceEntity.getEntitytNum());
        }
    }
    @Override
    protected TreeMoveUtils.MoveParam getMoveParam() {
        // Rows come from the bill list rather than a source tree, so the source-tree keys and root
        // are cleared and no child expansion is requested.
        TreeMoveUtils.MoveParam moveParam = super.getMoveParam();
        moveParam.includeAllChildren = false;
        moveParam.includeChildren = false;
        moveParam.sourceNodes = this.getSelectedRows(false);
        moveParam.SOURCE_TREE_KEY = null;
        moveParam.SOURCE_TREE_CACHE_KEY = null;
        moveParam.SOURCE_SELECTED_CACHE_KEY = null;
        moveParam.sourceRoot = null;
        moveParam.showMoveColor = false;
        moveParam.TARGET_ENTITY_NUMBER = "eb_viewmember";
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", this.getModelId());
        builder.and("view", "=", this.getTargetViewId());
        builder.and("dimension", "=", this.getDimId());
        // Target rows are limited to this model, view and dimension of eb_viewmember.
        moveParam.TARGET_FILTERS = builder.toArray();
        moveParam.TARGET_VIEW_ID = this.getTargetViewId();
        return moveParam;
    }

    protected List<TreeNode> getSelectedRows(boolean selectedAll) {
        String targetNodeId = this.getRightTree().getTreeState().getFocusNodeId();
        // A focused right-tree node is required as the parent; otherwise a business exception is
        // raised.
        if (kd.epm.eb.common.utils.StringUtils.isEmpty(targetNodeId)) {
            throw new KDBizException(ResManager.loadKDString("请选择右树节点。", "DimSysImportBasePlugin_1", "epm-eb-formplugin"));
        } else {
            TreeNode targetNode = this.getCacheRightRoot().getTreeNode(targetNodeId);
            // The start order is the child count (1 when the list is null), raised to the last
            // child's dseq if that is larger. Example: 3 children whose last dseq is 5 gives a
            // start of 5, and two rows then get dseq 6 and 7 in transTreeNode.
            int dseq = targetNode.getChildren() != null ? targetNode.getChildren().size() : 1;
            if (CollectionUtils.isNotEmpty(targetNode.getChildren())) {
                TreeNode lastNode = targetNode.getChildren().get(targetNode.getChildren().size() - 1);
                if (lastNode != null) {
                    int _lastDseq = (Integer) TreeNodeUtils.getNodeProperties("dseq", lastNode);
                    if (_lastDseq > dseq) {
                        dseq = _lastDseq;
                    }
                }
            }
            List<TreeNode> selectedNodes = new ArrayList<>();
            BillList billList = (BillList) this.getControl("billlistap");
            if (billList != null) {
                ListSelectedRowCollection rows;
                // With selectedAll set, every row of the list's current collection is used instead
                // of the checked rows.
                if (selectedAll) {
                    rows = billList.getCurrentListAllRowCollection();
                } else {
                    rows = billList.getSelectedRows();
                }

                if (rows != null) {
                    for (ListSelectedRow row : rows) {
                        selectedNodes.add(this.transTreeNode(row, targetNode, dseq++));
                    }
                }
            }
            return selectedNodes;
        }
    }

    private TreeNode transTreeNode(ListSelectedRow row, TreeNode targetNode, int dseq) {

        TreeNode node = new TreeNode();
        // The list row's primary key becomes the node id, and the text is "number name".
        node.setId(row.getPrimaryKeyValue().toString());
        node.setText(row.getNumber() + " " + row.getName());
        node.setParentid(targetNode.getId());
        int level = (Integer) TreeNodeUtils.getNodeProperties("level", targetNode);
        String longNumber = (String) TreeNodeUtils.getNodeProperties("longnumber", targetNode);
        Map<String, Object> data = new HashMap<>(16);
        data.put("id", node.getId());
        data.put("name", row.getName());
        data.put("number", row.getNumber());
        data.put("parentid", node.getParentid());
        data.put("isleaf", true);
        // Derived from the parent: with parent longnumber "A!B" at level 2, row number "C" yields
        // longnumber "A!B!C" and level 3. The node is marked as a new leaf.
        data.put("longnumber", longNumber + "!" + row.getNumber());
        data.put("dseq", dseq + 1);
        data.put("level", level + 1);
        data.put("isNew", "1");
        node.setData(data);
        return node;
    }

    @Override
    protected void selectGoRight() {
        super.selectGoRight();
    }
    @Override
    protected void allGoRight() {
        // Same move settings as a normal move, but with every row in the current list as the
        // source nodes.
        TreeMoveUtils.MoveParam moveParam = this.getMoveParam();
        moveParam.sourceNodes = this.getSelectedRows(true);
        TreeMoveUtils.Move move = TreeMoveUtils.Move.get(this.getView(), this.getModel(), moveParam);
        move.moveAll();
        // After the move, rows rejected as illegal selections or as duplicate numbers or names are
        // reported in one message; rows that moved need no notice.
        if (!move.getIllegalSelectIds().isEmpty() || !move.getExistNumbers().isEmpty() || !move.getExistNames().isEmpty()) {
            String title = ResManager.loadKDString("以下情况的左侧内容将不会被选择到右侧：", "DimSysImportBasePlugin_2", "epm-eb-formplugin");
            this.getView().showMessage(title, this.getNoticeMessage(moveParam.hasVerifyName()), MessageTypes.Default);
        }
    }
    @Override
    protected void selectBack() {
        super.selectBack();
    }

    @Override
    protected String getTreeModelType() {
        return "epm_userdefinedmembertree";
    }

    @Override
    protected void setMemberOtherInfo(DynamicObject treeMem) {
        // Each imported member gets the value "1" for both aggoprt and datatype.
        treeMem.set("aggoprt","1");
        treeMem.set("datatype", "1");
    }

    @Override
    protected void setMemberSpecialInfo(DimensionViewMember dimensionViewMember) {
        // Uses the same aggoprt code as setMemberOtherInfo.
        dimensionViewMember.setAggoprt("1");
    }
}
