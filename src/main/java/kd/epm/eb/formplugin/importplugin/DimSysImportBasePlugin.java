/*
 * Drives a two-tree import form: the left tree lists source records (org structures, cost centres,
 * members or view members) and the right tree shows the dimension's current members. The user
 * moves nodes from left to right and then saves the new right-hand nodes as dimension members or
 * view members. Both trees are held as TreeNode roots in the page cache and in two instance
 * fields, and children load lazily through stepLoadChildren, whose base versions, like getLeftRoot
 * and getTreeModelType, return empty, null or blank values. Moves, removals and the structural
 * update all go through TreeMoveUtils with a MoveParam built from this page's cache keys and
 * callbacks. Confirming serializes the right root into a background job, and saveData renumbers
 * ids level by level, saves in one transaction, writes an operation log and pushes new members to
 * the OLAP cube. Model, dimension and member-entity keys reach the page cache through cacheParams,
 * and every getter here depends on that step having run.
 */
package kd.epm.eb.formplugin.importplugin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.bailorg.BailOrgService;
import kd.epm.eb.business.bailorg.pojo.BailOrgRelation;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskHelper;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskParam;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.utils.ObjectCache;
import kd.epm.eb.common.enums.AccountSystemInportTypeEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.EntitySystemInportTypeEnum;
import kd.epm.eb.common.enums.StorageTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.DefinedImpSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimMembActionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.eventbus.EventBusUtil;
import kd.epm.eb.common.eventbus.event.FactoryChangeEvent;
import kd.epm.eb.common.pojo.IdNameFieldPojo;
import kd.epm.eb.common.pojo.SystemImportPojo;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DynamicObjectUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.compress.CompressParams;
import kd.epm.eb.common.utils.tree.TreeMoveUtils;
import kd.epm.eb.common.utils.tree.TreeSearchUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;
import kd.epm.eb.formplugin.dimension.action.ActionFactory;
import kd.epm.eb.formplugin.dimension.action.IAction;
import kd.epm.eb.formplugin.importplugin.sysimport.SysImportUtils;
import kd.epm.eb.formplugin.importplugin.sysimport.TreeNodeData;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.olap.service.view.ViewMemberManager;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

import org.apache.commons.collections4.MapUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Listens to both tree controls, the buttons and the two search boxes itself, so every page event
 * is routed through click, search, queryTreeNodeChildren and treeNodeCheck. Behaviour is adapted
 * by overriding the protected hooks, such as getLeftRoot, stepLoadChildren, getTreeModelType,
 * getTargetViewId and the empty set...Info methods.
 */
public class DimSysImportBasePlugin extends MainSubAbstractFormPlugin implements ClickListener, TreeNodeQueryListener,
        TreeNodeClickListener, TreeNodeCheckListener, SearchEnterListener {

    public static final Log log = LogFactory.getLog(DimSysImportBasePlugin.class);
    protected static final String treeLeft = "treeleft";
    protected static final String treeRight = "treeright";

    /**
     * Page-cache keys under which the whole left and right roots are stored by cacheNode.
     * TreeSearchUtils and TreeMoveUtils receive these same keys through TreeSearchData and
     * MoveParam, so changing them changes where those helpers read the trees.
     */
    public static final String wholeLeftTree = "wholeLeftTree";
    public static final String wholeRightTree = "wholeRightTree";


    /**
     * Page-cache key for the JSON set of moved source node ids. getCacheMoveNodeIds parses it, and
     * getMoveParam hands the key to TreeMoveUtils.
     */
    public static final String CACHE_MOVE_NODE_IDS = "CACHE_MOVE_NODE_IDS";

    /**
     * Page-cache key for source numbers that already exist on the target side. initTreeColor adds
     * to or replaces this set, and matching nodes are drawn blue.
     */
    public static final String CACHE_MOVE_NODE_NUMBER = "CACHE_MOVE_NODE_NUMBER";

    /**
     * Set to "1" by clickAllChoose once every left node has been checked.
     */
    protected static final String sign_allChoose = "sign_allChoose";

    /**
     * Per-tree search state: the result list, the last search text, and the focused hit with its
     * index. clearSearchCacheByLeft drops the left set when the source type changes.
     */
    protected static final String CACHE_SEARCH_RESULT_LEFT = "cache_search_result_left";
    protected static final String CACHE_SEARCH_TEXT_LEFT = "cache_search_text_left";
    protected static final String CACHE_CURRENT_FOCUS_ID_LEFT = "cache_current_focusId_left";
    protected static final String CACHE_CURRENT_FOCUS_INDEX_LEFT = "cache_current_focusId_index_left";

    protected static final String CACHE_SEARCH_RESULT_RIGHT = "cache_search_result_right";
    protected static final String CACHE_SEARCH_TEXT_RIGHT = "cache_search_text_right";
    protected static final String CACHE_CURRENT_FOCUS_ID_RIGHT = "cache_current_focusId_right";
    protected static final String CACHE_CURRENT_FOCUS_INDEX_RIGHT = "cache_current_focusId_index_right";

    /**
     * Checked node ids per tree, written by treeNodeCheck and read back by getMoveParam and
     * collapseAll.
     */
    protected static final String CACHE_SELECTED_NODE_IDS_LEFT = "cache_selected_node_ids_left";
    protected static final String CACHE_SELECTED_NODE_IDS_RIGHT = "cache_selected_node_ids_right";

    /**
     * Keys shared by the form's custom parameters and the page cache; cacheParams copies each one
     * across.
     */
    protected static final String MEMBERKEY = "memberKey";
    protected static final String DIMENSIONID = "dimensionId";
    protected static final String DIMENSIONNUMBER = "dimensionNumber";
    protected static final String MODEL = "model";


    /**
     * Button keys handled in click. MOVE_LEFT is the button that sends the checked left nodes to
     * the right tree.
     */
    public static final String MOVE_LEFT = "btngo";
    public static final String MOVE_ALL_LEAF = "btnallgo";
    public static final String DELETE_RIGHT = "btnback";
    public static final String DELETE_ALL_RIGHT = "btnallback";

    public static final String SEARCH_LEFT = "searchapleft";
    public static final String SEARCH_RIGHT = "searchapright";

    public static final String ADMIN_ORG = "01";//行政组织
    public static final String PURCHASE_ORG = "02";//采购组织
    public static final String ORGUNIT_ORG = "15";//业务组织

    @Override
    public void initialize() {
        // The left tree gets a lazy-load listener only when initLeftTreeQuery allows it, while the
        // right tree always loads lazily. Both trees report checks so that treeNodeCheck can
        // record selections.
        super.initialize();
        TreeView leftTree = this.getView().getControl(treeLeft);
        leftTree.addTreeNodeCheckListener(this);
        if (initLeftTreeQuery()) {
            leftTree.addTreeNodeQueryListener(this);
        }
        TreeView rightTree = this.getView().getControl(treeRight);
        rightTree.addTreeNodeQueryListener(this);
        rightTree.addTreeNodeCheckListener(this);
    }

    /**
     * 是否初始化左树查询
     */
    protected boolean initLeftTreeQuery() {
        return true;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //确定、取消
        this.addClickListeners("baritemconfirm", "baritemcancel");

        // Previous/next buttons of the two search boxes; in click, the keys ending in 1 belong to
        // the left tree.
        this.addClickListeners("searchbefore", "searchnext", "searchbefore1", "searchnext1");
        this.addItemClickListeners("toolbarap");

        //移到右边的按钮事件
        this.addClickListeners(MOVE_LEFT, MOVE_ALL_LEAF, DELETE_RIGHT, DELETE_ALL_RIGHT, "btnupdate");

        //全选，全清
        this.addClickListeners("allchoose", "allclear", "allexpand", "allshrink", "allclear1");

        //搜索框
        Search sl = (Search) this.getControl(SEARCH_LEFT);
        sl.addEnterListener(this);
        Search sr = (Search) this.getControl(SEARCH_RIGHT);
        sr.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Parameters must be in the page cache before either tree is built, because getModelId,
        // getDimId and getMemberKey read them from there.
        cacheParams();

        // The right tree is built before the left one, and each init caches its root so that later
        // events work on the cached copy.
        initRightTree();
        initLeftTree();
    }

    protected void cacheParams() {
        // Reads model, dimension and member-entity keys from the form's custom parameters and
        // stores them as strings. The later getters parse them back with IDUtils.toLong.
        String memberModel = (String) PluginUtils.getCustomParams(this.getView(), MEMBERKEY);
        Long modelId =
                IDUtils.toLong(PluginUtils.getCustomParams(this.getView(), MODEL));
        Long dimensionId =
                IDUtils.toLong(PluginUtils.getCustomParams(this.getView(), DIMENSIONID));
        String dimensionNum = (String) PluginUtils.getCustomParams(this.getView(), DIMENSIONNUMBER);
        String dimensionName = (String) PluginUtils.getCustomParams(this.getView(), "dimensionName");
        this.getPageCache().put(DIMENSIONID, dimensionId.toString());

        this.getPageCache().put(MEMBERKEY, memberModel);
        this.getPageCache().put(MODEL, modelId.toString());
        this.getPageCache().put(DIMENSIONNUMBER, dimensionNum);
        this.getPageCache().put("dimensionName", dimensionName);
    }

    protected void initLeftTree() {
        TreeView leftTree = this.getView().getControl("treeleft");
        TreeNode root = getLeftRoot();
        // 虚拟根节点不显示
        if ("-1".equals(root.getId())) {
            leftTree.setRootVisible(false);
        } else {
            leftTree.setRootVisible(true);
        }

        // Clearing the control first lets initLeftTree rebuild from scratch. The root is then
        // focused and expanded so that its first level shows.
        leftTree.deleteAllNodes();
        leftTree.addNode(root);
        leftTree.focusNode(root);
        leftTree.expand(root.getId());

        // Caching stores the root both in the leftRoot field and, compressed, in the page cache,
        // which queryTreeNodeChildren and the move helpers read later.
        cacheLeftRoot(root);
    }

    protected void initRightTree() {
        TreeView rightTree = this.getView().getControl(treeRight);
        TreeNode root = getRightRoot();

        rightTree.deleteAllNodes();
        rightTree.addNode(root);
        rightTree.focusNode(root);
        rightTree.expand(root.getId());

        cacheRightRoot(root);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propKey = e.getProperty().getName();

        // Only the source-type combo is handled. A new source invalidates the left search hits and
        // every node already moved to the right, and cantMoveBackFunction is detached before
        // removeAll so that cantMoveBack is not passed into this bulk clear.
        if ("combofield".equals(propKey)) {
            //源变化，清搜索缓存相关
            clearSearchCacheByLeft();

            //清已选择数据
            TreeMoveUtils.MoveParam moveParam = getMoveParam();
            moveParam.cantMoveBackFunction = null;
            TreeMoveUtils.Move.get(this.getView(), getModel(), moveParam).removeAll();
        }
    }

    protected void clearSearchCacheByLeft() {

        this.getPageCache().removeBigObject(CACHE_SEARCH_RESULT_LEFT);
        this.getPageCache().remove(CACHE_SEARCH_TEXT_LEFT);
        this.getPageCache().remove(CACHE_CURRENT_FOCUS_ID_LEFT);
        this.getPageCache().remove(CACHE_CURRENT_FOCUS_INDEX_LEFT);
    }


    @Override
    public void search(SearchEnterEvent evt) {
        // Both search boxes share this listener, and the control key decides which tree is
        // searched.
        String sKey = ((Control) evt.getSource()).getKey();

        if (SEARCH_LEFT.equals(sKey)) {
            searchLeftTree(evt);
        } else if (SEARCH_RIGHT.equals(sKey)) {
            searchRightTree(evt);
        }
    }

    protected String getOrgType() {
        // The combo value is the source type. "01", "02" and "15" select system sources in
        // getSearchData, and setOtherFilter parses any other value as a view id.
        String orgType = (String) this.getModel().getValue("combofield");
        return orgType;
    }

    /**
     * 搜索参数
     */
    protected TreeSearchUtils.TreeSearchData getSearchData(String searchText, boolean leftTree) {
        // Builds the TreeSearchUtils input for one tree. On the left side, the entity, filters and
        // fields depend on the source type. On the right side, the current member entity is
        // searched as a tree. Each side gets its own cache keys, so left and right searches keep
        // separate results and positions. stepLoadChildren is attached as the consumer that loads
        // the ancestor path of a hit.
        TreeSearchUtils.TreeSearchData treeSearchData = new TreeSearchUtils.TreeSearchData();
        treeSearchData.formView = this.getView();
        treeSearchData.pageCache = this.getPageCache();

        treeSearchData.searchText = searchText;
        treeSearchData.modelId = this.getModelId();
        treeSearchData.dimensionId = getDimId();

        if (leftTree) {
            String viewType = getOrgType();

            if (StringUtils.equals(viewType, ADMIN_ORG) || StringUtils.equals(viewType, ORGUNIT_ORG)) {
                setSearchParamByAdminOrOrgUnit(treeSearchData, viewType);
            } else if (StringUtils.equals(viewType, PURCHASE_ORG)) {
                setSearchParamByCostCenter(treeSearchData, viewType);
            } else {
                setOtherFilter(treeSearchData, viewType);
            }

            treeSearchData.treeView = (TreeView) this.getView().getControl(treeLeft);

            treeSearchData.CACHE_KEY_ALL_TREE = wholeLeftTree;
            treeSearchData.CACHE_KEY_RESULT = CACHE_SEARCH_RESULT_LEFT;
            treeSearchData.CACHE_KEY_SEARCH_TEXT = CACHE_SEARCH_TEXT_LEFT;
            treeSearchData.CACHE_KEY_CURRENT = CACHE_CURRENT_FOCUS_ID_LEFT;
            treeSearchData.CACHE_KEY_CURRENT_INDEX = CACHE_CURRENT_FOCUS_INDEX_LEFT;
        } else {

            treeSearchData.entityNumber = this.getMemberKey();
            treeSearchData.treeView = (TreeView) this.getView().getControl(treeRight);

            treeSearchData.CACHE_KEY_ALL_TREE = wholeRightTree;
            treeSearchData.CACHE_KEY_RESULT = CACHE_SEARCH_RESULT_RIGHT;
            treeSearchData.CACHE_KEY_SEARCH_TEXT = CACHE_SEARCH_TEXT_RIGHT;
            treeSearchData.CACHE_KEY_CURRENT = CACHE_CURRENT_FOCUS_ID_RIGHT;
            treeSearchData.CACHE_KEY_CURRENT_INDEX = CACHE_CURRENT_FOCUS_INDEX_RIGHT;
            treeSearchData.searchTree = true;

            // Outside EB with a view open, the right tree holds view members, so the search
            // queries eb_viewmember with that view's filter instead of the member entity.
            if (!isEB() && !IDUtils.isNull(this.getViewId())) {
                treeSearchData.filters = SysImportUtils.VIEWMEMBER.getViewMemberFilters(treeSearchData.modelId,
                        treeSearchData.dimensionId, this.getViewId());
                treeSearchData.entityNumber = "eb_viewmember";
                treeSearchData.viewId = this.getViewId();
            } else {
                treeSearchData.filters = SysImportUtils.MEMBER.getMemberFilters(treeSearchData.modelId,
                        treeSearchData.dimensionId, this.getDatasetId(), treeSearchData.entityNumber);
            }
        }

        treeSearchData.consumer = this::stepLoadChildren;
        return treeSearchData;
    }

    protected void setSearchParamByAdminOrOrgUnit(TreeSearchUtils.TreeSearchData treeSearchData, String viewType) {
        // Org structure rows carry the org under an "org" reference, so id, number and name are
        // searched through org.id, org.number and org.name. The view type is kept so that
        // stepLoadChildren can rebuild the same filter.
        treeSearchData.entityNumber = "bos_adminorg_structure";
        treeSearchData.type = viewType;
        treeSearchData.SEARCH_ID_FIELD = "org.id";
        treeSearchData.SEARCH_NUMBER_FIELD = "org.number";
        treeSearchData.SEARCH_NAME_FIELD = "org.name";
        treeSearchData.filters = SysImportUtils.ADMIN.getAdminOrOrgUnitFilters(viewType);
    }

    protected void setSearchParamByCostCenter(TreeSearchUtils.TreeSearchData treeSearchData, String viewType) {
        // Cost centres keep the default search field names; only the entity and filters change.
        treeSearchData.entityNumber = "bos_costcenter";
        treeSearchData.type = viewType;
        treeSearchData.filters = SysImportUtils.PURCHASE.getPurchaseFilters();
    }

    protected void setOtherFilter(TreeSearchUtils.TreeSearchData treeSearchData, String viewType) {

        // Here the combo value is parsed as a view id. With a non-null id outside EB, the left
        // tree searches view members of that view; otherwise it searches the plain member entity
        // of this dimension and dataset.
        Long viewId = IDUtils.toLong(viewType);
        if (!isEB() && !IDUtils.isNull(viewId)) {

            treeSearchData.filters = SysImportUtils.VIEWMEMBER.getViewMemberFilters(treeSearchData.modelId,
                    treeSearchData.dimensionId, IDUtils.toLong(viewType));
            treeSearchData.entityNumber = "eb_viewmember";
            treeSearchData.viewId = viewId;
        } else {

            treeSearchData.filters = SysImportUtils.MEMBER.getMemberFilters(treeSearchData.modelId,
                    treeSearchData.dimensionId, this.getDatasetId(), this.getMemberKey());
            treeSearchData.entityNumber = this.getMemberKey();
        }
    }

    protected void stepLoadChildren(TreeSearchUtils.TreeSearchData treeSearchData) {

        // Makes a search hit reachable by loading every collapsed ancestor on its path; without a
        // current hit there is nothing to expand.
        if (treeSearchData == null || treeSearchData.current == null) {
            return;
        }

        String longNumber = treeSearchData.current.getString("longnumber");
        boolean isAdminOrOrgUnit = StringUtils.equals(treeSearchData.entityNumber, "bos_adminorg_structure");

        // The path comes from longnumber split on "!", so "A!B!C" gives A, B, C. Cost centres are
        // the exception: SysImportUtils.PURCHASE.getAllParents rebuilds their parent chain.
        if (StringUtils.isNotEmpty(longNumber)) {
            String[] numbers;
            if (org.apache.commons.lang3.StringUtils.equals(treeSearchData.entityNumber, "bos_costcenter")) {
                numbers = SysImportUtils.PURCHASE.getAllParents(treeSearchData.current, true);
            } else {
                numbers = longNumber.split("!");
            }

            // The same source filter used by the search is reapplied and narrowed to the path
            // numbers, so all ancestors are fetched in one query.
            QFBuilder builder = new QFBuilder();
            if (isAdminOrOrgUnit) {
                builder.add(SysImportUtils.ADMIN.getAdminOrOrgUnitFilters(treeSearchData.type));
            } else if (StringUtils.equals(treeSearchData.entityNumber, "bos_costcenter")) {
                builder.add(SysImportUtils.PURCHASE.getPurchaseFilters());
            } else if (!isEB() && !IDUtils.isNull(treeSearchData.viewId)) {

                builder.add(SysImportUtils.VIEWMEMBER.getViewMemberFilters(treeSearchData.modelId, treeSearchData.dimensionId, treeSearchData.viewId));
            } else {
                builder.add(SysImportUtils.MEMBER.getMemberFilters(treeSearchData.modelId, treeSearchData.dimensionId, this.getDatasetId(), treeSearchData.entityNumber));
            }

            builder.add(treeSearchData.SEARCH_NUMBER_FIELD, "in", numbers);

            String fields = treeSearchData.SEARCH_ID_FIELD + ',' + treeSearchData.SEARCH_NUMBER_FIELD + ','
                    + treeSearchData.SEARCH_NAME_FIELD + ',' + treeSearchData.SEARCH_PARENT_FIELD;
            Map<Object, DynamicObject> parents = BusinessDataServiceHelper
                    .loadFromCache(treeSearchData.entityNumber, fields, builder.toArray());
            // Every number on the path must come back. A result of a different size marks step
            // false and stops the expansion, logging the filter used.
            if (parents == null || parents.size() != numbers.length) {
                log.info("stepLoadChildren-error:" + builder);
                treeSearchData.step = false;
                return;
            }

            // Indexes the loaded ancestors by number; Collectors.toMap throws
            // IllegalStateException if two rows share a number.
            Map<String, DynamicObject> objects = parents.values().stream()
                    .collect(Collectors.toMap(o -> o.getString(treeSearchData.SEARCH_NUMBER_FIELD), o -> o));

            DynamicObject currentObj;
            // Only the entries before the last one are expanded, because the last entry is the hit
            // itself. For A, B, C, the children of A and B are loaded.
            int in = numbers.length - 1;
            //最后一个节点不用查下级
            String currentId;
            TreeNode currentNode;
            for (int i = 0; i < in; i++) {

                currentObj = objects.get(numbers[i]);
                if (currentObj == null) {
                    treeSearchData.step = false;
                    break;
                }

                currentId = currentObj.getString(treeSearchData.SEARCH_ID_FIELD);
                currentNode = treeSearchData.root.getTreeNode(currentId);
                // Ancestors not present in the cached tree are skipped, and so are ancestors whose
                // children are already loaded, so a repeated search does not add children twice.
                if (currentNode == null ||
                        !(currentNode.getChildren() == null || currentNode.getChildren().isEmpty())) {
                    continue;
                }

                // The tree is identified by its control key, and the loaded children go into both
                // the cached node and the control.
                List<TreeNode> children =
                        stepLoadChildren(currentNode, StringUtils.equals(treeSearchData.treeView.getKey(), treeLeft));
                if (children != null && !children.isEmpty()) {
                    currentNode.addChildren(children);
                    treeSearchData.treeView.addNodes(children);
                }
            }

            //最后一个节点
            if (treeSearchData.step) {

                currentObj = objects.get(numbers[numbers.length - 1]);
                if (currentObj != null) {
                    treeSearchData.forceNode = new TreeNode(
                            currentObj.getString(treeSearchData.SEARCH_PARENT_FIELD),
                            currentObj.getString(treeSearchData.SEARCH_ID_FIELD),
                            currentObj.getString(treeSearchData.SEARCH_NAME_FIELD)
                    );
                }
            }
        }
    }


    protected void searchLeftTree(SearchEnterEvent evt) {

        // Each new search clears the earlier results before searching, so stale hits from a
        // previous text are not reused.
        if (!checkSearchText(evt.getText())) {
            return;
        }

        TreeSearchUtils.TreeSearchData treeSearchData = getSearchData(evt.getText(), true);
        TreeSearchUtils.get().clearSearchCache(treeSearchData).searchTree(treeSearchData);
    }


    protected void searchRightTree(SearchEnterEvent evt) {
        if (org.apache.commons.lang3.StringUtils.isEmpty(evt.getText())) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请输入要搜索的内容。", "DimSysImportBasePlugin_11",
                            "epm-eb-formplugin", new Object[0]));
            return;
        }

        if (!checkSearchText(evt.getText())) {
            return;
        }


        TreeSearchUtils.TreeSearchData treeSearchData = getSearchData(evt.getText(), false);
        TreeSearchUtils.get().clearSearchCache(treeSearchData).searchTree(treeSearchData);
    }

    protected boolean checkSearchText(String searchText) {

        // Empty or null text shows a tip and returns false. Whitespace-only text passes, because
        // isEmpty only tests length.
        if (org.apache.commons.lang3.StringUtils.isEmpty(searchText)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请输入要搜索的内容。","DimSysImportBasePlugin_11",
                            "epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // Routes every registered button. Keys that are not listed fall to default and are
        // ignored, so a new button needs its own case here.
        String key = ((Control) evt.getSource()).getKey();

        switch (key) {
            case MOVE_LEFT:
                click_selectToRight(evt);
                break;
            case MOVE_ALL_LEAF:
                click_allToRight(evt);
                break;
            case DELETE_RIGHT:
                click_deleteRight(evt);
                break;
            case DELETE_ALL_RIGHT:
                click_deleteAllRight(evt);
                break;
            case "btnupdate":
                this.updateNode(0L);
                break;
            case "allchoose":
                clickAllChoose();
                break;
            case "allclear":
                clickAllClear();
                break;
            case "allexpand":
                spreadAll();
                break;
            case "allshrink":
                collapseAll();
                break;
            case "baritemconfirm":
                // Confirm hands the cached right root, including every moved node, to the
                // background import job.
                asyncExecuteSaveData(getCacheRightRoot());
                break;
            case "baritemcancel":
                this.getView().close();
                break;
            case "searchbefore1":
            case "searchnext1":
                // The keys ending in 1 step through the left tree's hits, and the plain keys step
                // through the right tree's.
                searchUpAndDown(key);
                break;
            case "searchbefore":
            case "searchnext":
                searchUpAndDownRight(key);
                break;
            default:
                break;
        }
    }

    protected void click_selectToRight(EventObject evt) {
        this.selectGoRight();
    }

    protected void click_allToRight(EventObject evt) {
        this.allGoRight();
    }

    protected void click_deleteRight(EventObject evt) {
        this.selectBack();
    }

    protected void click_deleteAllRight(EventObject evt) {
        this.allBack();
    }

    protected TreeMoveUtils.MoveParam getMoveParam() {
        // Collects everything TreeMoveUtils needs for one move or removal: ids, app flags, the
        // selected source nodes, the optional target node, cache keys and callbacks. Source nodes
        // come from the cached left root and cached checked ids only when the left tree supports
        // checking. A target node is taken only when the right tree supports checking, and then
        // only the first checked node is used; with none checked the target is null.
        TreeMoveUtils.MoveParam moveParam = new TreeMoveUtils.MoveParam();
        moveParam.modelId = getModelId();
        moveParam.dimensionId = getDimId();
        moveParam.isEb = isEB();
        moveParam.isNewEB = isNewEB();

        moveParam.isSourceChecked = hasSourceTreeCheck();
        if (moveParam.isSourceChecked) {
            moveParam.sourceRoot = getCacheLeftRoot();
            moveParam.sourceNodes = TreeNodeUtils.getSelectedNodes(moveParam.sourceRoot, getLeftTree(),
                    getSelectedNodeId(CACHE_SELECTED_NODE_IDS_LEFT));
        }

        moveParam.isTargetChecked = hasTargetTreeCheck();
        if (moveParam.isTargetChecked) {
            moveParam.targetRoot = getCacheRightRoot();
            List<TreeNode> rightSelectedNodes = TreeNodeUtils.getSelectedNodes(moveParam.targetRoot, getRightTree(),
                    getSelectedNodeId(CACHE_SELECTED_NODE_IDS_RIGHT));
            moveParam.targetNode = rightSelectedNodes.isEmpty() ? null : rightSelectedNodes.get(0);
        }

        moveParam.SOURCE_TREE_KEY = treeLeft;
        moveParam.SOURCE_TREE_CACHE_KEY = wholeLeftTree;
        moveParam.SOURCE_SELECTED_CACHE_KEY = CACHE_SELECTED_NODE_IDS_LEFT;
        moveParam.SOURCE_TREE_MOVE_NODE_ID = CACHE_MOVE_NODE_IDS;
        moveParam.SOURCE_TREE_MOVE_NODE_NUM = CACHE_MOVE_NODE_NUMBER;
        // includeAllChildren follows the form's allchildren checkbox; the cast expects that field
        // to hold a Boolean.
        moveParam.includeAllChildren = (Boolean) this.getModel().getValue("allchildren");
        moveParam.showMoveColor = true;

        moveParam.TARGET_TREE_KEY = treeRight;
        moveParam.TARGET_TREE_CACHE_KEY = wholeRightTree;

        // The callbacks supply source children, lazy step loading, the permission to add under a
        // node, the business check before adding, and the notice for nodes that cannot be moved
        // back.
        moveParam.childFunction = this::querySourceChildren;
        moveParam.stepFunction = this::stepChildren;
        moveParam.manageFunction = this::checkManagePermission;
        moveParam.checkBizFunction = this::checkCanAddNew;
        moveParam.cantMoveBackFunction = this::cantMoveBack;

        return moveParam;
    }

    /**
     * 查询源树的下级
     */
    protected List<TreeNode> querySourceChildren(TreeMoveUtils.MoveParam moveParam) {
        // The base version yields an empty list, so TreeMoveUtils gets no extra source children
        // unless this is overridden.
        return Collections.emptyList();
    }

    protected List<TreeNode> stepChildren(TreeMoveUtils.MoveParam moveParam) {
        // Adapts the MoveParam callback to the tree step loader, passing the param's currentNode
        // and its currentTarget flag.
        return this.stepLoadChildren(moveParam.currentNode, moveParam.currentTarget);
    }

    protected Set<String> getCacheMoveNodeIds() {
        // Returns an ordered set of moved node ids parsed from the JSON page-cache entry. When the
        // entry is missing or empty, a new empty set is returned.
        Set<String> moveNodeIds = Sets.newLinkedHashSet();
        String moveNodeData = this.getPageCache().get(CACHE_MOVE_NODE_IDS);
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(moveNodeData)) {
            moveNodeIds = JSONUtils.parse(moveNodeData, LinkedHashSet.class);
        }
        return moveNodeIds;
    }

    protected boolean checkManagePermission(TreeNode treeNode) {
        // A null node is refused. Otherwise the node id is used as a member id, and the ADDCHILD
        // action's pre-check, with the view from getTargetViewId, decides whether members may be
        // added under it.
        if (treeNode == null) {
            return false;
        }

        Long memberId = IDUtils.toLong(treeNode.getId());

        DimManagerInfo dimInfo = ActionFactory.buildDim(getModelId(), getDimId(), memberId, getTargetViewId());
        IAction action = ActionFactory.getAction(DimMembActionEnum.ADDCHILD,
                this.getView(), this, getModel(), this.getPageCache(), dimInfo);

        action.beforeAction();
        return action.isBeforeAction();
    }

    protected String checkCanAddNew(TreeNode treeNode) {

        Long viewId = null;
        Long memberId;
        // For EB, or for dimensions listed in View.NoViewDimNums, the node id is itself the member
        // id and no view applies. Otherwise the right node is a view member whose data carries the
        // real member id under "memberid". The member-permission ADDCHILD action then returns its
        // result text to TreeMoveUtils.
        if (isEB() || View.NoViewDimNums.contains(this.getDimNumber())) {
            memberId = IDUtils.toLong(treeNode.getId());
        } else {
            memberId = IDUtils.toLong(TreeNodeUtils.getNodeProperties("memberid", treeNode));
            viewId = getTargetViewId();
        }

        DimManagerInfo dimInfo = ActionFactory.buildDim(getModelId(), getDimId(), memberId, viewId);

        IAction action = ActionFactory.getMemberPermAction(this.getView(), this, getModel(), this.getPageCache(), dimInfo,
                "btn_sysimport", DimMembActionEnum.ADDCHILD);
        action.beforeAction();
        return action.getResult();
    }

    protected Long getTargetViewId() {
        // The base version has no target view. syncDataCheck turns null into 0, and the EB/view
        // branches test it with IDUtils.isNull.
        return null;
    }

    /**
     * 选中左侧同级、同编码的节点后点击更新按钮
     */
    protected void updateNode(Long viewId) {

        TreeView leftTreeView = this.getView().getControl(treeLeft);
        List<Map<String, Object>> leftSelNodes = leftTreeView.getTreeState().getSelectedNodes();
        TreeView rightTreeView = this.getView().getControl(treeRight);
        List<Map<String, Object>> rightSelNodes = rightTreeView.getTreeState().getSelectedNodes();
        // Exactly one node must be selected on each side. The selection comes from the controls'
        // tree state, not from the cached checked ids.
        if (!(leftSelNodes.size() == 1 && rightSelNodes.size() == 1)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请左右选择一个相同编码节点后点击更新。",
                            "DimSysImportBasePlugin_24", "epm-eb-formplugin", new Object[0]));
            return;
        }

        Map<String, Object> leftDataMap = leftSelNodes.get(0);
        Map<String, Object> rightDataMap = rightSelNodes.get(0);

        TreeNode leftRoot = this.getCacheLeftRoot();
        TreeNode rightRoot = this.getCacheRightRoot();
        // Selected ids are resolved against the cached roots, because only those carry the node
        // data used below. An id that is not found there ends the update without a message.
        TreeNode leftSelNode = leftRoot.getTreeNode(String.valueOf(leftDataMap.get("id")));
        TreeNode rightSelNode = rightRoot.getTreeNode(String.valueOf(rightDataMap.get("id")));
        if (leftSelNode == null || rightSelNode == null) {
            return;
        }

        // Equal display text counts as a match. When the texts differ, both nodes need data and
        // their numbers must agree; for example, "1001 Sales" and "1001 Sales dept" still match on
        // 1001.
        if (!org.apache.commons.lang3.StringUtils.equals(String.valueOf(leftDataMap.get("text")),
                String.valueOf(rightDataMap.get("text")))) {
            if (leftSelNode.getData() == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("所选源成员节点无数据。",
                                "DimSysImportBasePlugin_35", "epm-eb-formplugin", new Object[0]));
                return;
            }
            if (rightSelNode.getData() == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("所选目标成员节点无数据，请检查。",
                                "DimSysImportBasePlugin_36", "epm-eb-formplugin", new Object[0]));
                return;
            }

            String leftSelNumber = TreeNodeUtils.getNodeProperties("number", leftSelNode);
            String rightSelNumber = TreeNodeUtils.getNodeProperties("number", rightSelNode);
            if (!org.apache.commons.lang3.StringUtils.equals(leftSelNumber, rightSelNumber)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请左右选择一个相同编码节点后点击更新。",
                                "DimSysImportBasePlugin_24", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }

        // Loads the whole left subtree, including the node itself, and rebuilds it into a forest.
        // If several roots come back, only the one with the selected id is kept, and an empty
        // result is reported as a structure mismatch.
        List<TreeNode> leftAll = stepLoadChildren(leftSelNode, true, true, true);
        leftAll = TreeNodeUtils.createTree(leftAll);
        if (leftAll.size() > 1) {
            leftAll = leftAll.stream().filter(n -> org.apache.commons.lang3.StringUtils.equals(leftSelNode.getId(), n.getId())).collect(Collectors.toList());
        }
        if (leftAll.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("左右两侧选择节点的下级层级结构不一致，不能更新。",
                            "DimSysImportBasePlugin_28", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // The right subtree is loaded the same way. If nothing comes back, the selected right node
        // itself becomes the target and the reference check is skipped.
        List<TreeNode> rightAll = stepLoadChildren(rightSelNode, false, true, true);
        rightAll = TreeNodeUtils.createTree(rightAll);
        TreeNode _rightNode;
        TreeNode _leftSelNode = leftAll.get(0);
        if (rightAll.isEmpty()) {
            _rightNode = rightSelNode;
        } else {
            _rightNode = rightAll.get(0);

            // A referenced target shows a warning and stops the update.
            String msg = this.syncDataCheck(getModelId(), getDimId(), getTargetViewId(), CollectionUtils.asList(_rightNode));
            if (StringUtils.isNotEmpty(msg)) {
                this.getView().showTipNotification(ResManager.loadResFormat("维度成员已被引用“%1”，不允许新增下级。", "DimSysImportBasePlugin_38",
                        "epm-eb-formplugin", msg));
                return;
            }
        }

        // Records each descendant number with its depth below the selected node, where direct
        // children are level 2. If a number appears on both sides at different depths, say right X
        // at 2 and left X at 3, the update is refused. Numbers present on only one side are
        // ignored.
        Map<String, Integer> rightChildNodeLevelMap = Maps.newLinkedHashMap();
        getChildNodeLevelMap(_rightNode, rightChildNodeLevelMap, 1);

        if (!rightChildNodeLevelMap.isEmpty()) {
            Map<String, Integer> leftChildNodeLevelMap = Maps.newLinkedHashMap();
            getChildNodeLevelMap(_leftSelNode, leftChildNodeLevelMap, 1);
            for (Map.Entry<String, Integer> entry : rightChildNodeLevelMap.entrySet()) {
                String number = entry.getKey();
                int level = entry.getValue();
                if (leftChildNodeLevelMap.containsKey(number) && leftChildNodeLevelMap.get(number) != level) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("左右两侧选择节点的下级层级结构不一致，不能更新。",
                                    "DimSysImportBasePlugin_28", "epm-eb-formplugin", new Object[0]));
                    return;
                }
            }
        }

        // The update runs as a move-all of the left node's children under the right node, with all
        // descendants and ignOffSpecification on. setMoveSyncParams can adjust the param before
        // the move.
        TreeMoveUtils.MoveParam moveParam = getMoveParam();
        TreeMoveUtils.Move move = TreeMoveUtils.Move.get(this.getView(), getModel(), moveParam);
        TreeNode root = move.getSourceRoot();
        if (root != null) {
            moveParam.sourceNodes = _leftSelNode.getChildren();
            moveParam.targetNode = _rightNode;
            moveParam.includeAllChildren = true;
            moveParam.ignOffSpecification = true;
            setMoveSyncParams(moveParam);

            move.moveAll();

            // Any rejected id, existing number or existing name triggers one summary message that
            // lists the possible reasons, not the individual nodes.
            if (!move.getIllegalSelectIds().isEmpty() || !move.getExistNumbers().isEmpty() || !move.getExistNames().isEmpty()) {
                String title = ResManager.loadKDString("以下情况的左侧内容将不会被选择到右侧：", "DimSysImportBasePlugin_2",
                        "epm-eb-formplugin", new Object[0]);
                this.getView().showMessage(title, getNoticeMessage(moveParam.hasVerifyName()), MessageTypes.Default);
            }
        }
    }

    /**
     * Hook for the update move; the base version leaves the param unchanged.
     */
    protected void setMoveSyncParams(TreeMoveUtils.MoveParam moveParam) {

    }

    protected String syncDataCheck(Long modelId, Long dimensionId, Long viewId, List<TreeNode> treeNodes) {


        // Returns the reference message for the leaf nodes of the given trees. It returns an empty
        // string when there are no nodes, no leaves or no references.
        if (treeNodes == null || treeNodes.isEmpty()) {
            return "";
        }

        Set<Long> nodeIds = Sets.newLinkedHashSet();
        // Adds the id of each visited node that has no children, so parents are not part of the
        // quote check.
        BiConsumer<Set<Long>, TreeNode> function = (properties, node) -> {
            if (node.getChildren() == null || node.getChildren().isEmpty()) {
                properties.add(IDUtils.toLong(node.getId()));
            }
        };
        TreeNodeUtils.getNodeProperty(treeNodes, nodeIds, function);

        if (nodeIds.isEmpty()) {
            return "";
        }

        if (viewId == null) {
            viewId = 0L;
        }
        CheckQuote checkQuote = QuoteBuilder.build(modelId, dimensionId, viewId, nodeIds, MemberTypeEnum.MEMBER);
        QuoteCheckResult quote = MemberQuote.get().checkQuoteDataResult(checkQuote);

        if (quote.isHasQuote()) {
            return quote.getMsg();
        }

        return "";
    }

    /**
     * Source types backed by system org or cost-centre data rather than members; isFromSystem
     * tests against this set.
     */
    private static final Set<String> SYSTEM_TYPE = new HashSet<>();

    static {
        SYSTEM_TYPE.add(ADMIN_ORG);
        SYSTEM_TYPE.add(ORGUNIT_ORG);
        SYSTEM_TYPE.add(PURCHASE_ORG);
    }

    protected boolean isFromSystem(String viewType) {
        return SYSTEM_TYPE.contains(viewType);
    }

    private void getChildNodeLevelMap(@NotNull TreeNode selNode, Map<String, Integer> nodeLevelMap, int level) {
        // Walks the subtree depth-first. level is raised once before the loop, so all children of
        // one node share a level. Children without a number are not recorded but are still
        // descended into, and a number met twice keeps the last level seen.
        List<TreeNode> children = selNode.getChildren();
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(children)) {
            level += 1;
            for (TreeNode child : children) {
                String number = TreeNodeUtils.getNodeProperties("number", child);
                if (StringUtils.isNotEmpty(number)) {
                    nodeLevelMap.put(number, level);
                }
                getChildNodeLevelMap(child, nodeLevelMap, level);
            }
        }
    }

    /**
     * 全选
     */
    protected void clickAllChoose() {

        // Checks every node of the cached left tree, including nodes collapsed in the control, and
        // then sets the all-choose flag. Nothing happens while no left root is cached.
        TreeNode leftRoot = getCacheLeftRoot();
        if (leftRoot == null) {
            return;
        }

        TreeView leftTree = this.getView().getControl(treeLeft);
        leftTree.checkNodes(getAllNode(leftRoot, new ArrayList<TreeNode>()));

        this.getPageCache().put(sign_allChoose, "1");
    }


    /**
     * 左侧全清
     */
    protected void clickAllClear() {

        TreeNode leftRoot = getCacheLeftRoot();
        if (leftRoot == null) {
            return;
        }

        TreeView leftTree = this.getView().getControl(treeLeft);
        allClear(leftRoot, leftTree);

        // Also drops the cached checked ids, so the next move does not pick up the nodes that were
        // just unchecked.
        cacheRemoveSelected(CACHE_SELECTED_NODE_IDS_LEFT);
    }

    /**
     * 右侧全清
     */
    protected void clickRightClear() {

        // Right-side counterpart of clickAllClear, working on the cached right root and the right
        // checked-id cache.
        TreeNode rightRoot = getCacheRightRoot();
        if (rightRoot == null) {
            return;
        }

        TreeView rightTree = this.getView().getControl(treeRight);
        allClear(rightRoot, rightTree);

        cacheRemoveSelected(CACHE_SELECTED_NODE_IDS_RIGHT);
    }


    private void allClear(TreeNode treeNode, TreeView treeView) {
        TreeNodeUtils.clearSelected(treeView, treeNode);
    }


    private IModelCacheHelper modelCacheHelper = null;

    @Override
    public IModelCacheHelper getIModelCacheHelper() {
        // Keeps the parent's helper after the first call, so later lookups on this plugin object
        // reuse the same instance.
        if (modelCacheHelper == null) {
            modelCacheHelper = super.getIModelCacheHelper();
        }
        return modelCacheHelper;
    }

    public void asyncExecuteSaveData(@NotNull TreeNode targetRoot) {
        // Starts a real-time job that cannot be stopped or sent to the background but whose dialog
        // can be closed. The target tree and a task param naming this page and plugin class are
        // passed as Base64-serialized custom params, so the TreeNode and its data must be
        // serializable. When the dialog closes, closedCallBack receives the result under the
        // memberSysImport action id.
        RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
        realTimeJobBuilder.setCanStop(false).setShowClose(true).setCanBackground(false)
                .setJobTitle(ResManager.loadKDString("系统引入", "DimSysImportBasePlugin_44",
                        "epm-eb-formplugin", new Object[0]))
                .setTaskClassName("kd.epm.eb.formplugin.dimension.action.asynctask.DimMemberSysImportTask")
                .addCustomParams("viewPluginTaskParam",
                        SerializationUtils.serializeToBase64(
                                new ViewPluginTaskParam(this.getView().getPageId(), this.getClass().getName())))
                .addCustomParams("targetRoot", SerializationUtils.serializeToBase64(targetRoot))
                .showForm(this.getView(), new CloseCallBack(this, "memberSysImport"));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

        // Only the import job's callback is handled; its return data goes to ViewPluginTaskHelper
        // together with this view.
        if ("memberSysImport".equals(event.getActionId())) {
            ViewPluginTaskHelper.callBack(event.getReturnData(), this.getView());
        }
    }

    public void taskSaveData(@NotNull TreeNode targetRoot) {
        // Public entry point that only delegates to the protected saveData.
        saveData(targetRoot);
    }

    protected void saveData(@NotNull TreeNode targetRoot) {
        // Throws a KDBizException when the model's multidimensional database is offline, before
        // anything is read or written.
        this.checkOlapConnect();

        Set<String> parentIds = new LinkedHashSet<>();
        Map<String, TreeNode> treeNodeMap = new LinkedHashMap<>();
        Set<String> addNewNumbers = new LinkedHashSet<>();
        // Collects the new right-hand nodes in pre-order, keyed by id, together with their
        // parents' ids and a set of upper-cased numbers used to reject duplicates.
        this.getRightNewNodes(targetRoot, treeNodeMap, parentIds, addNewNumbers, false);

        // Localized names are attached to the node data before conversion, so that transformNodes
        // and transDimensionViewMember can pick them up.
        this.setTreeNodeNameLocalString(treeNodeMap);

        List<DynamicObject> toSaveMembers = this.transformNodes(treeNodeMap);
        Long modelId = this.getModelId();

        BailOrgService bailOrgService = null;
        Map<String, BailOrgRelation> bailOrgRelationMap = null;
        // For the Entity dimension, bail-org relations are worked out from the new members before
        // the transaction and then saved inside it.
        boolean hasEntity = StringUtils.equals(this.getDimNumber(), SysDimensionEnum.Entity.getNumber());
        if (hasEntity) {
            bailOrgService = BailOrgService.getInstance();
            bailOrgRelationMap = bailOrgService.allocateBailOrgRelation(modelId, toSaveMembers);
        }

        if (!toSaveMembers.isEmpty()) {

            boolean saved = false;
            try {
                Map<String, Object> otherParams = new HashMap<>(16);
                otherParams.put("toSaveMembers", toSaveMembers);
                // canDoOperation receives the members under "toSaveMembers" before any write. If
                // it throws, saved stays false, so neither the log nor the OLAP sync runs.
                canDoOperation("save", otherParams);

                // A new transaction isolates the save. On any exception, the transaction is marked
                // for rollback, the error is logged and a KDBizException carrying the original
                // message is rethrown.
                try (TXHandle tx = TX.requiresNew("saveData")) {
                    try {
                        // Outside EB, dimensions that have views are written as view members
                        // through ViewMemberManager, using the view id cached under "viewId".
                        // Otherwise the converted DynamicObjects are saved directly.
                        if (!isEB() && !View.NoViewDimNums.contains(this.getDimNumber())) {
                            List<DimensionViewMember> dimensionViewMembers = transDimensionViewMember(treeNodeMap, targetRoot, getTargetViewId());
                            Long viewId = Long.valueOf(this.getPageCache().get("viewId"));
                            ViewMemberManager.getInstance().insertViewAndDimMember(getModelId(), getDimNumber(), viewId, dimensionViewMembers);
                        } else {
                            DynamicObjectUtils.save(toSaveMembers);
                        }

                        if (hasEntity) {
                            bailOrgService.saveBailOrgRelation(modelId, bailOrgRelationMap);
                        }

                        // Parents that are themselves new are dropped, so only existing parents
                        // get their isleaf flag cleared. afterSave and the OLAP sync receive this
                        // reduced set.
                        parentIds.removeAll(treeNodeMap.keySet());
                        handleParentProperties(IDUtils.toLongs(parentIds));
                        this.afterSave(toSaveMembers, parentIds);
                        saved = true;
                    } catch (Exception ex) {
                        tx.markRollback();
                        log.error("sysImport-error:", ex);
                        throw new KDBizException(ex.getMessage());
                    }
                } finally {
                    // The try-with-resources closes the transaction handle before this finally
                    // runs, so the dimension check and the operation log come after the handle is
                    // closed, and only when saving succeeded.
                    if (saved) {
                    String _modelId = this.getPageCache().get(MODEL);
                    String _dimensionId = this.getView().getFormShowParameter().getCustomParam(DIMENSIONID).toString();
                    CubeUtils.get().checkDimension(Long.valueOf(_modelId), Long.valueOf(_dimensionId));

                    DynamicObject _dimension = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(_dimensionId), "epm_dimension",
                            "id, name, number");
                    // The log lists each saved member as "number-name", joined with commas,
                    // together with the dimension name and the count.
                    Set<String> memberNames = new HashSet<>(toSaveMembers.size());
                    for (DynamicObject _member : toSaveMembers) {
                        memberNames.add(_member.getString("number") + '-' + _member.getString("name"));
                    }
                    String opMember = StringUtils.join(memberNames, ',');

                    MultiLangEnumBridge opName = new MultiLangEnumBridge("维度成员系统导入",
                            "DimSysImportBasePlugin_21", "epm-eb-formplugin");
                    MultiLangEnumBridge opDescription = new MultiLangEnumBridge(
                            "维度-%1$s，新增或修改更新维度成员(%2$s)总共%3$s条数据。",
                            "DimSysImportBasePlugin_22", "epm-eb-formplugin");
                    this.writeLog(null, "import", opName, opDescription,
                            new String[]{_dimension.getString("name"), opMember, String.valueOf(toSaveMembers.size())});
                    }
                }
            } finally {
                // The OLAP sync runs last, after the log, and is skipped when saving failed.
                if (saved) {
                    this.syncOlapData(toSaveMembers, parentIds);
                }
            }
        }

        // The form closes after saving, and also when there was nothing new to save; an exception
        // skips the close.
        this.getView().close();
    }

    public void setTreeNodeNameLocalString(Map<String, TreeNode> treeNodeMap) {

        // Adds each new node's multi-language name to its data under NAME_LOCALSTRING. This
        // happens only when a SystemImportPojo is cached for the page, its dimension number equals
        // the current dimension and a source entity can be determined. Nodes with no localized
        // name keep their plain name.
        if (MapUtils.isEmpty(treeNodeMap)) {
            return;
        }

        SystemImportPojo systemImportPojo = CacheUtils.getBySerialize(this.getPageCache(), SystemImportPojo.class);
        if (systemImportPojo == null) {
            return;
        }
        String dimensionNumberString = systemImportPojo.getDimensionNumberString();
        String dimNumber = getDimNumber();
        if (org.apache.commons.lang3.StringUtils.isBlank(dimensionNumberString)
                || org.apache.commons.lang3.StringUtils.isBlank(dimNumber)) {
            return;
        }

        //当前导入的系统维度和被导入的系统维度不同也不走后面的逻辑
        if (!dimensionNumberString.equals(dimNumber)) {
            return;
        }

        IdNameFieldPojo idNameFieldPojo = getIdNameFieldPojo(systemImportPojo);
        if (idNameFieldPojo == null) {
            return;
        }

        // Node ids are the source record ids, so they serve as primary keys for loading the
        // localized names.
        Long[] pkArray = treeNodeMap.values()
                .stream()
                .map(item -> ObjUtils.getLong(item.getId()))
                .toArray(Long[]::new);
        Map<String, ILocaleString> nameLocaleStringMap = SysImportUtils.getNameLocaleStringMap(pkArray, idNameFieldPojo);
        if (MapUtils.isEmpty(nameLocaleStringMap)) {
            return;
        }

        for (TreeNode treeNode : treeNodeMap.values()) {
            ILocaleString nameLocalString = nameLocaleStringMap.get(treeNode.getId());
            if (nameLocalString == null) {
                continue;
            }
            Object dataObject = treeNode.getData();
            // Only Map data can take the name; createTreeNode always builds Map data, so nodes
            // made there qualify.
            if (dataObject instanceof Map) {
                Map<String,Object> data = (Map) dataObject ;
                data.put("NAME_LOCALSTRING", nameLocalString);
            }
        }
    }

    public static IdNameFieldPojo getIdNameFieldPojo(SystemImportPojo systemImportPojo) {
        // Chooses how to read localized names. Entity and Account use their import-type enum's
        // base data entity, and any other dimension uses the entity of its defined import source.
        // Null is returned when the needed enum or entity number is missing.
        if (SysDimensionEnum.Entity.getNumber().equals(systemImportPojo.getDimensionNumberString())) {
            return getEntityNameFieldPojo(systemImportPojo);
        }
        if (SysDimensionEnum.Account.getNumber().equals(systemImportPojo.getDimensionNumberString())) {
            return getAccountNameFieldPojo(systemImportPojo);
        }
        return getDefinedNameFieldPojo(systemImportPojo.getDefinedImpSourceEnum());
    }

    private static IdNameFieldPojo getDefinedNameFieldPojo(DefinedImpSourceEnum definedImpSourceEnum) {
        if (definedImpSourceEnum == null) {
            return null;
        }

        String entityNum = definedImpSourceEnum.getEntityNum();
        if (org.apache.commons.lang3.StringUtils.isBlank(entityNum)) {
            return null;
        }

        IdNameFieldPojo idNameFieldPojo = new IdNameFieldPojo();
        idNameFieldPojo.setEntityNumberString(entityNum);
        return idNameFieldPojo;
    }

    private static IdNameFieldPojo getAccountNameFieldPojo(SystemImportPojo systemImportPojo) {
        AccountSystemInportTypeEnum accountSystemInportTypeEnum = systemImportPojo.getAccountSystemInportTypeEnum();
        if (accountSystemInportTypeEnum == null) {
            return null;
        }
        // 基础资料类型的编码
        String baseDataKey = accountSystemInportTypeEnum.getBaseDataKey();
        if (org.apache.commons.lang3.StringUtils.isBlank(baseDataKey)) {
            return null;
        }
        IdNameFieldPojo idNameFieldPojo = new IdNameFieldPojo();
        idNameFieldPojo.setEntityNumberString(baseDataKey);
        return idNameFieldPojo;
    }

    private static IdNameFieldPojo getEntityNameFieldPojo(SystemImportPojo systemImportPojo) {
        EntitySystemInportTypeEnum entitySystemInportTypeEnum = systemImportPojo.getEntitySystemInportTypeEnum();
        if (entitySystemInportTypeEnum == null) {
            return null;
        }
        // 基础资料类型的编码
        String baseDataKey = entitySystemInportTypeEnum.getBaseDataKey();
        if (org.apache.commons.lang3.StringUtils.isBlank(baseDataKey)) {
            return null;
        }
        IdNameFieldPojo idNameFieldPojo = new IdNameFieldPojo();
        idNameFieldPojo.setEntityNumberString(baseDataKey);

        // Admin and business org structures keep the org under an "org" reference, so id and name
        // come from org.id and org.name. Rows are filtered to the tree type and to enabled orgs,
        // and frozen rows are excluded (isfreeze 0 or null).
        if (EntitySystemInportTypeEnum.ADMIN_ORG == entitySystemInportTypeEnum || EntitySystemInportTypeEnum.ORGUNIT_ORG == entitySystemInportTypeEnum) {
            idNameFieldPojo.setIdFieldString("org.id");
            idNameFieldPojo.setNameFieldString("org.name");
            QFBuilder builder = new QFBuilder();
            builder.add("view.treetype", "=", entitySystemInportTypeEnum.getIndex());
            builder.add("org.enable", "=", "1");
            builder.add(new QFilter("isfreeze", "=", "0").or("isfreeze", "is null", null));
            idNameFieldPojo.setQFilter(builder.toFilter());
        }
        return idNameFieldPojo;
    }

    protected Long getViewId() {

        // Reads the view id from the page cache, falling back to the form's viewId custom param
        // and caching it when present. When neither has a value, 0 is returned.
        String viewIdString = this.getPageCache().get("viewId");
        if (StringUtils.isEmpty(viewIdString)) {
            viewIdString = IDUtils.toString(this.getView().getFormShowParameter().getCustomParam("viewId"));
            if (StringUtils.isNotEmpty(viewIdString)) {
                this.getPageCache().put("viewId", viewIdString);
            }
        }

        if (StringUtils.isNotEmpty(viewIdString)) {
            return Long.parseLong(viewIdString);
        }
        return 0L;
    }

    protected List<DimensionViewMember> transDimensionViewMember(Map<String, TreeNode> rightNewNodes, TreeNode rightRoot, Long viewId) {
        // Turns the new right nodes into DimensionViewMember records, in map order. Each record
        // gets its node id as a temporary view-member id and a fresh global member id. Number and
        // name are cut to the member entity's field lengths, and a long number and parent member
        // id are taken from the parent. replaceId then swaps the temporary view-member ids for
        // generated ones.
        String treeModelType = getTreeModelType();
        long modelId = getModelId();
        Long dimId = getDimId();
        List<DimensionViewMember> dimensionViewMembers = new ArrayList<>(rightNewNodes.size());
        Dimension dimension = this.getIModelCacheHelper().getDimension(dimId);
        String dimensionNumber = dimension.getNumber();
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", UserUtils.getUserId());


        // Existing parents are looked up once in eb_viewmember to map their view-member id to
        // their member id. New nodes are added to the same map as the loop reaches them.
        Set<Long> parentIds = rightNewNodes.values().stream().map(x -> IDUtils.toLong(((Map<String, Object>) x.getData()).get("parentid"))).collect(Collectors.toSet());
        DynamicObjectCollection parentViewDatas = QueryServiceHelper.query("eb_viewmember", "id,memberid",
                new QFilter("id", "in", parentIds).toArray());
        Map<Long, Long> parentIdToMember;
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(parentViewDatas)) {
            parentIdToMember = new HashMap<>(16);
        } else {
            parentIdToMember = parentViewDatas.stream().collect(Collectors.toMap(x -> x.getLong("id"), x -> x.getLong("memberid")));
        }

        // A blank instance of the member entity is created only to read the maximum lengths of its
        // Name and number text properties.
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject(treeModelType);
        TextProp tpNameProp = (TextProp) member.getDynamicObjectType().getProperty("Name");
        int iNameLen = tpNameProp.getMaxLenth();
        TextProp tpNumberProp = (TextProp) member.getDynamicObjectType().getProperty("number");
        int iNumberLen = tpNumberProp.getMaxLenth();
        String memberSource = MemberSourceEnum.SYSTEM_IMPORT.getIndex();
        String viewMemberSource = ViewMemberSourceEnum.ADD.getIndex();

        Map<String, String> longNumberMap = Maps.newLinkedHashMap();

        for (TreeNode node : rightNewNodes.values()) {
            DimensionViewMember dimensionViewMember = new DimensionViewMember();
            dimensionViewMember.setStatus("C");
            dimensionViewMember.setEnable("1");
            String number = getNodeProperty("number", node);
            String name = getNodeProperty("name", node);
            // substring caps the length and keeps null as null; a 60-character name with a maximum
            // of 50 keeps its first 50 characters.
            String substringNumber = org.apache.commons.lang3.StringUtils.substring(number, 0, iNumberLen);
            String substringName = org.apache.commons.lang3.StringUtils.substring(name, 0, iNameLen);
            Map<String, Object> data = (Map) node.getData();

            dimensionViewMember.setViewMemberId(Long.parseLong(node.getId()));
            dimensionViewMember.setName(substringName);
            // 多语言
            ILocaleString nameLocalString = getNameLocalString(node, iNameLen);
            if (nameLocalString != null) {
                dimensionViewMember.setName(nameLocalString);
            }
            dimensionViewMember.setNumber(substringNumber);
            dimensionViewMember.setViewMembersource(viewMemberSource);
            dimensionViewMember.setMembersource(memberSource);
            dimensionViewMember.setMemberId(GlobalIdUtil.genGlobalLongId());
            // Registering this node's member id lets later children, which follow their parent in
            // the pre-order map, resolve their parent member id.
            parentIdToMember.put(dimensionViewMember.getViewMemberId(), dimensionViewMember.getMemberId());
            // The show number falls back to the truncated number when the node data has no
            // shownumber.
            dimensionViewMember.setShowNumber((String) data.getOrDefault("shownumber", dimensionViewMember.getNumber()));
            dimensionViewMember.setAggoprt("1");

            setMemberSpecialInfo(dimensionViewMember);
            if (SysDimensionEnum.Entity.getNumber().equals(dimensionNumber)) {
                dimensionViewMember.setCurrency((Long) data.get("defaultCurrency"));
            }

            dimensionViewMember.setLevel((Integer) getNodeProperty("level", node));
            // If the parent was built earlier in this loop, its long number is reused. Otherwise
            // the parent's cached data supplies the long number, and with no parent node at all
            // the node keeps its own longnumber. An empty parent long number falls back to the
            // dimension number, so a parent without a long number, dimension Entity and number E01
            // give Entity!E01.
            String parentLongNumber = longNumberMap.get(node.getParentid());
            TreeNode parentNode = rightRoot.getTreeNode(node.getParentid());

            String currLongNumber;
            if (StringUtils.isEmpty(parentLongNumber)) {
                if (parentNode == null) {
                    currLongNumber = (String) data.get("longnumber");
                    dimensionViewMember.setLongNumber(currLongNumber);

                } else {
                    Map<String, Object> parentMap = (Map) parentNode.getData();
                    parentLongNumber = (String) parentMap.get("longnumber");

                    currLongNumber = (StringUtils.isEmpty(parentLongNumber) ? dimensionNumber : parentLongNumber) + "!" + dimensionViewMember.getNumber();
                    dimensionViewMember.setLongNumber(currLongNumber);
                }
            } else {
                currLongNumber = (StringUtils.isEmpty(parentLongNumber) ? dimensionNumber : parentLongNumber) + "!" + dimensionViewMember.getNumber();
                dimensionViewMember.setLongNumber(currLongNumber);
            }
            longNumberMap.put(node.getId(), currLongNumber);

            // The parent id is the cached parent node's id, or the node's own parentid when the
            // parent is not in the right tree.
            dimensionViewMember.setParentId(parentNode == null ? Long.parseLong(node.getParentid()) : Long.parseLong(parentNode.getId()));
            Long memberParentId = parentIdToMember.get(dimensionViewMember.getParentId());
            // When the parent's member id is unknown, the node's own member id is used as its
            // parent member id.
            dimensionViewMember.setParentMemberId(memberParentId == null ? dimensionViewMember.getMemberId() : memberParentId);
            dimensionViewMember.setModel(modelId);
            dimensionViewMember.setDimension(dimId);
            dimensionViewMember.setDseq((Integer) getNodeProperty("dseq", node));
            // A node counts as a leaf when it has no children in the right tree at save time.
            dimensionViewMember.setIsLeaf(node.getChildren() == null || node.getChildren().isEmpty());

            dimensionViewMembers.add(dimensionViewMember);
        }

        replaceId(dimensionViewMembers);
        return dimensionViewMembers;
    }

    /**
     * Per-member hook for view members, called before currency, level and long number are set;
     * empty here.
     */
    protected void setMemberSpecialInfo(DimensionViewMember dimensionViewMember) {

    }

    protected List<DynamicObject> transformNodes(Map<String, TreeNode> treeNodeMap) {
        // Builds one new member object per new node. Audit fields come from the current user and
        // time, the number is used as the show number too, the source is marked as system import,
        // the storage type is STORAGE, and isleaf follows the right tree. Node ids become
        // temporary ids that changeId replaces.
        String treeModelType = this.getTreeModelType();
        Long modelId = this.getModelId();
        Long dimId = this.getDimId();

        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", UserUtils.getUserId());
        Date createTime = TimeServiceHelper.now();

        List<DynamicObject> toSaveMembers = Lists.newArrayListWithExpectedSize(treeNodeMap.size());
        String storageType = StorageTypeEnum.STORAGE.getIndex();
        String memberSource = MemberSourceEnum.SYSTEM_IMPORT.getIndex();

        ObjectCache cache = ObjectCache.get();

        for (TreeNode node : treeNodeMap.values()) {
            DynamicObject member = BusinessDataServiceHelper.newDynamicObject(treeModelType);
            DimensionServiceHelper.initDimensionDyObject(member, user, createTime);

            Long memberId = (cache.valueOf(Long.valueOf(node.getId())));
            String number = getNodeProperty("number", node);
            String name = getNodeProperty("name", node);

            member.set("id", memberId);
            member.set("number", number);
            member.set("shownumber", number);
            member.set("name", name);
            // 多语言
            ILocaleString nameLocalString = getNameLocalString(node, null);
            if (nameLocalString != null) {
                member.set("name", nameLocalString);
            }
            member.set("membersource", memberSource);

            member.set("longnumber", getNodeProperty("longnumber", node));
            member.set("level", getNodeProperty("level", node));
            // The parent comes from treeNodeMap when the parentid key is found there; otherwise
            // the node's own parent id is used. changeId later remaps parent ids that point to new
            // members.
            TreeNode parentNode = treeNodeMap.get(getNodeProperty("parentid", node));
            member.set("parent", parentNode == null ? cache.valueOf(IDUtils.toLong(node.getParentid())) : cache.valueOf(IDUtils.toLong(parentNode.getId())));
            member.set("model", modelId);
            member.set("dimension", dimId);
            member.set("dseq", getNodeProperty("dseq", node));
            member.set("storagetype", storageType);
            member.set("isleaf", node.getChildren() == null || node.getChildren().isEmpty());

            setMemberOtherInfo(member);
            toSaveMembers.add(member);
        }
        // The batch hook runs before ids are replaced, so overrides still see the temporary ids.
        setBatchMemberOtherInfo(toSaveMembers);
        changeId(toSaveMembers);
        return toSaveMembers;
    }

    public ILocaleString getNameLocalString(TreeNode node, Integer nameLengthInteger) {
        // Returns the NAME_LOCALSTRING value stored by setTreeNodeNameLocalString, or null when it
        // is absent or not an ILocaleString. With a non-negative length, a new LocaleString is
        // built with every language's text cut to that length. A null length returns the stored
        // object itself.
        Object nameLocalObject = getNodeProperty("NAME_LOCALSTRING", node);
        if(!(nameLocalObject instanceof ILocaleString)) {
            return null;
        }
        ILocaleString nameLocalString = (ILocaleString) nameLocalObject;

        if (nameLengthInteger != null && nameLengthInteger >= 0) {
            ILocaleString newNameLocaleString = new LocaleString();
            for (Map.Entry<String, String> entry : nameLocalString.entrySet()) {
                newNameLocaleString.put(entry.getKey(), org.apache.commons.lang3.StringUtils.substring(entry.getValue(), 0, nameLengthInteger));
            }
            return newNameLocaleString;
        }

        return nameLocalString;
    }


    /**
     * Per-member hook applied to each new member object; empty in the base version.
     */
    protected void setMemberOtherInfo(DynamicObject member) {

    }

    protected void setBatchMemberOtherInfo(List<DynamicObject> members) {

    }

    protected void changeId(List<DynamicObject> saveMembers) {
        // Replaces temporary ids with generated ones, one batch per level in ascending order, so a
        // parent gets its new id before its children look it up. For example, parent 100 at level
        // 2 becomes 9001, and child 101 at level 3 with parent 100 then gets parent 9001. masterid
        // gets the new id too, and parents outside the batch keep their id.
        if (saveMembers == null || saveMembers.isEmpty()) {
            return;
        }

        Map<Integer, List<DynamicObject>> levelDynamicObjectMap = new LinkedHashMap<>();
        for (DynamicObject toSaveObj : saveMembers) {
            List<DynamicObject> objs = levelDynamicObjectMap.computeIfAbsent(toSaveObj.getInt("level"), k -> new LinkedList<>());
            objs.add(toSaveObj);
        }

        Map<Long, Long> idsMap = new LinkedHashMap<>();
        List<Integer> levels = levelDynamicObjectMap.keySet().stream().sorted(Comparator.naturalOrder()).collect(Collectors.toList());
        for (Integer level : levels) {
            List<DynamicObject> objects = levelDynamicObjectMap.get(level);
            int index = 0;
            long[] newIds = DBServiceHelper.genLongIds(null, objects.size());
            for (DynamicObject object : objects) {
                Long memberId = newIds[index++];
                // putIfAbsent keeps the first mapping when the same temporary id appears twice.
                idsMap.putIfAbsent(object.getLong("id"), memberId);

                object.set("id", memberId);
                object.set("masterid", memberId);

                Long parentId = idsMap.get(object.getLong("parent"));
                if (parentId != null) {
                    object.set("parent", parentId);
                }
            }
        }
    }

    protected void replaceId(List<DimensionViewMember> dimensionViewMembers) {
        // Uses the same level-ordered scheme as changeId, but for view members. Only viewMemberId
        // and parentId change, and the global member ids set earlier are kept.
        if (dimensionViewMembers == null || dimensionViewMembers.isEmpty()) {
            return;
        }

        Map<Integer, List<DimensionViewMember>> levelDynamicObjectMap = new LinkedHashMap<>();
        for (DimensionViewMember toSaveObj : dimensionViewMembers) {
            List<DimensionViewMember> objs = levelDynamicObjectMap.computeIfAbsent(toSaveObj.getLevel(), k -> new LinkedList<>());
            objs.add(toSaveObj);
        }

        Map<Long, Long> idsMap = Maps.newLinkedHashMap();
        List<Integer> levels = levelDynamicObjectMap.keySet()
                .stream()
                .sorted(Comparator.naturalOrder())
                .collect(Collectors.toList());
        for (Integer level : levels) {
            List<DimensionViewMember> viewMembers = levelDynamicObjectMap.get(level);
            int index = 0;
            long[] newIds = DBServiceHelper.genLongIds(null, viewMembers.size());
            for (DimensionViewMember viewMember : viewMembers) {
                Long memberId = newIds[index++];
                idsMap.putIfAbsent(viewMember.getViewMemberId(), memberId);

                viewMember.setViewMemberId(memberId);

                Long parentId = idsMap.get(viewMember.getParentId());
                if (parentId != null) {
                    viewMember.setParentId(parentId);
                }
            }
        }
    }

    private void getAllChildren(TreeNode parentNode, List<TreeNode> actSelectNodes) {

        // Appends all descendants depth-first, each parent before its own children, excluding
        // parentNode itself; a null node adds nothing.
        if (parentNode == null) {
            return;
        }

        List<TreeNode> children = parentNode.getChildren();
        if (children != null) {
            int size = children.size();
            for (int i = 0; i < size; i++) {
                TreeNode child = children.get(i);
                actSelectNodes.add(child);
                this.getAllChildren(child, actSelectNodes);
            }
        }
    }

    protected void getRightNewNodes(TreeNode parentNode, Map<String, TreeNode> treeNodeMap, Set<String> parentIds, Set<String> addNewNumbers, boolean hasAddnew) {
        // Walks the right tree in pre-order and fills in dseq, long number, level and parentid for
        // every node flagged new, taking the values from its parent. Under an existing parent, new
        // children are numbered after the highest existing dseq, so existing 1 and 3 give two new
        // children 4 and 5. Under a new parent, numbering starts again at 1. A number seen twice,
        // ignoring case, raises a KDBizException.
        if (parentNode == null || parentNode.getChildren() == null) {
            return;
        }

        int lastSeq = 0;
        if (!hasAddnew) {//父级已经新加，则顺序不用处理
            for (TreeNode child : parentNode.getChildren()) {
                // Each child's data is expected to hold an integer dseq here.
                int seq = getNodeProperty("dseq", child);
                if (seq > lastSeq) {
                    lastSeq = seq;
                }
            }
        }

        Long parentId = IDUtils.toLong(getNodeProperty("id", parentNode));
        String pLongNumber = getNodeProperty("longnumber", parentNode);
        int pLevel = (Integer) getNodeProperty("level", parentNode);

        for (TreeNode child : parentNode.getChildren()) {
            boolean isAddnew = isNewNode(child);
            if (isAddnew) {
                Map<String, Object> data = (Map) child.getData();
                lastSeq++;
                data.put("dseq", lastSeq);
                String number = getNodeProperty("number", child);
                data.put("longnumber", pLongNumber + "!" + number);
                data.put("level", pLevel + 1);
                data.put("parentid", parentId);

                treeNodeMap.put(getNodeProperty("id", child), child);
                // The parent id is recorded for every new child, even when the parent is new as
                // well; saveData removes those ids later.
                parentIds.add(parentNode.getId());

                if (!addNewNumbers.add(number.toUpperCase())) {
                    throw new KDBizException(
                            ResManager.loadResFormat("存在重复编码%1。", "DimSysImportBasePlugin_19", "epm-eb-formplugin", number)
                    );
                }
            }

            // The recursion passes on whether this child is new, which decides how its own
            // children are sequenced.
            if (child.getChildren() != null && !child.getChildren().isEmpty()) {
                getRightNewNodes(child, treeNodeMap, parentIds, addNewNumbers, isAddnew);
            }
        }
    }


    private void checkOlapConnect() {

        if (!OlapServiceHelper.checkIsOnlineByCube(this.getModelId())) {
            throw new KDBizException(
                    ResManager.loadKDString("数据源链接不可用，请检查多维数据库连接是否正常。", "DimSysImportBasePlugin_15",
                            "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 同步单实体维度，将数据插入到OLAP，并重新计算父级的数据
     *
     * @param toInsertMembers 新增的成员
     * @param parentIds       更新的父
     */
    protected void syncOlapData(List<DynamicObject> toInsertMembers, Set<String> parentIds) {
        // There is nothing to sync when no member was saved, or when the model has no dataset for
        // this dimension.
        if (toInsertMembers.isEmpty()) {
            return;
        }

        Long modelId = getModelId();
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model");
        String dimensionNumber = this.getDimNumber();
        List<Dataset> datasets = getDataSets(model, dimensionNumber);
        if (datasets.isEmpty()) {
            return;
        }

        ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(model);

        Model modelObj = Model.of(model);
        // New members are added to the cube of each dataset using the default Shrek config, and
        // Member.of is told whether the dimension is Account.
        ShrekOlapServiceHelper.addCubeMembers(modelObj, datasets, dimensionNumber, Member.of(toInsertMembers, "Account".equals(dimensionNumber)), config);

        Long userId = UserUtils.getUserId();
        String traceId = RequestContext.get().getTraceId();
        // A FactoryChangeEvent with the updated parent ids, the user and the trace id is posted
        // asynchronously, so its handling runs outside this call.
        EventBusUtil.asyncPost(new FactoryChangeEvent(modelId, this.getDimId(), IDUtils.toLongs(parentIds), userId, traceId));
    }

    protected List<Dataset> getDataSets(DynamicObject modelObj, String dimensionNumber) {
        // The single dataset whose id is cached under "dataset" is used only for BGMD or new EB
        // models that need DML OLAP and import into Account. Every other case returns all datasets
        // that hold the dimension.
        if (!(ModelServiceHelper.isBGMDModel(modelObj.getLong("id")) || NewEbAppUtil.isNewEbModel(modelObj.getLong("id")))) {
            return DatasetServiceHelper.getDatasets(modelObj, dimensionNumber);
        }

        if (!ShrekOlapServiceHelper.needDMLOlap(modelObj)) {
            return DatasetServiceHelper.getDatasets(modelObj, dimensionNumber);
        }

        if (!SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
            return DatasetServiceHelper.getDatasets(modelObj, dimensionNumber);
        }

        String datasetId = this.getPageCache().get("dataset");
        DynamicObject datasetDoj = BusinessDataServiceHelper.loadSingle(datasetId, "eb_dataset");
        Dataset dataset = new Dataset(datasetDoj.getLong("id"), datasetDoj.getString("number"));
        return Collections.singletonList(dataset);
    }


    protected void allGoRight() {
        // Moves the whole source tree. includeAllChildren and ignOffSpecification are forced on
        // after getMoveParam, setMoveAllParams may then adjust them, and a summary notice follows
        // when anything was rejected. Nothing moves when TreeMoveUtils finds no source root.
        TreeMoveUtils.MoveParam moveParam = getMoveParam();
        TreeMoveUtils.Move move = TreeMoveUtils.Move.get(this.getView(), getModel(), moveParam);
        TreeNode root = move.getSourceRoot();
        if (root != null) {
            moveParam.includeAllChildren = true;
            moveParam.ignOffSpecification = true;
            setMoveAllParams(moveParam);

            move.moveAll();

            if (!move.getIllegalSelectIds().isEmpty() || !move.getExistNumbers().isEmpty() || !move.getExistNames().isEmpty()) {
                String title = ResManager.loadKDString("以下情况的左侧内容将不会被选择到右侧：", "DimSysImportBasePlugin_2",
                        "epm-eb-formplugin", new Object[0]);
                this.getView().showMessage(title, getNoticeMessage(moveParam.hasVerifyName()), MessageTypes.Default);
            }
        }
    }

    protected List<TreeNode> getAllGoRightBySelectNodes(TreeNode root) {
        // The base version treats the root itself as the only selection.
        return CollectionUtils.asList(root);
    }

    /**
     * Hook for the move-all param; empty in the base version.
     */
    protected void setMoveAllParams(TreeMoveUtils.MoveParam moveParam) {

    }

    /**
     * 选中 -> 右侧
     */
    protected void selectGoRight() {
        // Moves the checked left nodes, with or without descendants as the allchildren checkbox
        // says, under the checked right node when the right tree allows checking.
        TreeMoveUtils.MoveParam moveParam = getMoveParam();
        TreeMoveUtils.Move.get(this.getView(), getModel(), moveParam).move();
    }

    protected String getNoticeMessage(boolean verifyName) {

        // Reasons 1 to 5 are always listed. With name checking on, item 6 ends with a semicolon
        // and item 7 about existing names is added; otherwise item 6 ends the list.
        StringBuilder str = new StringBuilder();
        str.append(ResManager.loadKDString("1、右侧编码已存在；",
                "DimSysImportBasePlugin_3", "epm-eb-formplugin", new Object[0])).append("\n")
                .append(ResManager.loadKDString("2、左侧编码不是半角字符或存在非法字符，如惊叹号等；",
                        "DimSysImportBasePlugin_4", "epm-eb-formplugin", new Object[0])).append("\n")
                .append(ResManager.loadKDString("3、左侧编码以半角小数点、下划线、减号开头；",
                        "DimSysImportBasePlugin_5", "epm-eb-formplugin", new Object[0])).append("\n")
                .append(ResManager.loadKDString("4、左侧编码中两个小数点之间不存在其他字符；",
                        "DimSysImportBasePlugin_6", "epm-eb-formplugin", new Object[0])).append("\n")
                .append(ResManager.loadKDString("5、左侧编码以._inv结尾；",
                        "AccountSysImport_16", "epm-eb-formplugin", new Object[0])).append("\n");

        if (verifyName) {
            str.append(ResManager.loadKDString("6、左侧编码为保留字：'all', 'none', 'null', 'other'；",
                            "DimSysImportBasePlugin_39", "epm-eb-formplugin", new Object[0]))
                    .append("\n")
                    .append(ResManager.loadKDString("7、右侧名称已存在。",
                            "DimSysImportBasePlugin_40", "epm-eb-formplugin", new Object[0]));
        } else {
            str.append(ResManager.loadKDString("6、左侧编码为保留字：'all', 'none', 'null', 'other'。",
                    "DimSysImportBasePlugin_20", "epm-eb-formplugin", new Object[0]));
        }

        return str.toString();
    }

    protected void selectBack() {
        // Removes the checked right-hand moved nodes through TreeMoveUtils, with cantMoveBack
        // wired as the notice callback.
        TreeMoveUtils.MoveParam moveParam = getMoveParam();
        TreeMoveUtils.Move.get(this.getView(), getModel(), moveParam).remove();
    }

    private void handleParentProperties(Set<Long> parentIds) {

        // Marks the existing parents of new members as non-leaf and saves them. Parents that were
        // leaves until now are also collected by number and passed to updateSubSign under
        // updateData_entity; parents that already had children are only saved again.
        if (parentIds == null || parentIds.isEmpty()) {
            return;
        }

        DynamicObject[] load = BusinessDataServiceHelper.load(this.getMemberKey(), "id, number,isleaf",
                new QFilter[]{new QFilter("id", "in", parentIds)});
        if (load != null) {

            Set<String> needUpdateSignParentNumbers = Sets.newHashSetWithExpectedSize(parentIds.size());

            for (DynamicObject object : load) {
                if (object.getBoolean("isleaf")) {
                    needUpdateSignParentNumbers.add(object.getString("number"));
                }
                object.set("isleaf", false);
            }

            SaveServiceHelper.save(load);

            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(needUpdateSignParentNumbers)) {

                //更新下级是否叶子
                updateSubSign("updateData_entity", needUpdateSignParentNumbers, null);
            }
        }

    }


    protected void allBack() {
        // Removes every moved node from the right tree, with cantMoveBack attached as the notice
        // callback.
        TreeMoveUtils.MoveParam moveParam = getMoveParam();
        TreeMoveUtils.Move.get(this.getView(), getModel(), moveParam).removeAll();
    }


    protected void collapseAll() {
        // Collapses the cached left tree and redraws it from the root. It then reapplies the
        // cached checked ids and expands the root so that its first level stays visible.
        TreeNode leftRoot = getCacheLeftRoot();
        TreeNodeUtils.collapse(leftRoot);
        TreeView leftTree = getLeftTree();
        leftTree.updateNode(leftRoot);

        TreeNodeUtils.selectedNodes(leftTree, leftRoot, getSelectedNodeId(CACHE_SELECTED_NODE_IDS_LEFT));
        leftTree.expand(leftRoot.getId());
    }

    protected void getAllChilden(TreeNode root, List<TreeNode> nodes, boolean hasSelf) {

        // Within each branch, a node's children are all added before any grandchildren. For root R
        // with children A and B, and A with child A1, hasSelf true gives R, A, B, A1.
        if (hasSelf) {
            nodes.add(root);
        }

        List<TreeNode> children = root.getChildren();
        if (children == null || children.size() <= 0) {
            return;
        }

        nodes.addAll(children);
        for (TreeNode child : children) {
            getAllChilden(child, nodes, false);
        }
    }


    protected void collapseChild(TreeNode leftRoot, TreeView treeleft) {

        // Clears isOpened on every node that has children; leaves are untouched, and the control
        // is not updated here.
        List<TreeNode> children = leftRoot.getChildren();
        if (children == null || children.size() <= 0) {
            return;
        }

        leftRoot.setIsOpened(false);
        for (TreeNode child : children) {
            collapseChild(child, treeleft);
        }
    }


    protected void spreadAll() {

        // Opens every branch node of the cached left tree, then rebuilds the control from the root
        // so that it shows the new open flags. Nothing happens while no left root is cached.
        TreeNode leftRoot = getCacheLeftRoot();
        if (leftRoot == null) {
            return;
        }

        TreeView treeleft = this.getView().getControl(treeLeft);

        spreadChild(leftRoot, treeleft);

        treeleft.deleteAllNodes();
        treeleft.addNode(leftRoot);
    }


    protected void spreadChild(TreeNode leftRoot, TreeView treeleft) {

        List<TreeNode> children = leftRoot.getChildren();
        if (children == null || children.size() <= 0) {
            return;
        }

        leftRoot.setIsOpened(true);
        for (TreeNode child : children) {
            spreadChild(child, treeleft);
        }
    }


    protected TreeNode getLeftRoot() {
        // The base version has no source tree; initLeftTree reads its root from here.
        return null;
    }

    protected TreeNode getRightRoot() {
        // Loads the dimension's current members and links them into a tree. Without a root, a
        // placeholder node with id "root" is returned. The root's parent id is reset to an empty
        // string.
        TreeNodeData treeNodeData = SysImportUtils.MEMBER.queryMember(getModelId(), getDimId(),
                this.getDatasetId(), getMemberKey(), false);

        TreeNode root = treeNodeData.getRoot();
        Map<String, TreeNode> allNode = treeNodeData.getAllNodeMap() != null ? treeNodeData.getAllNodeMap() : Maps.newHashMap();
        root = root == null ? new TreeNode("", "root", ResManager.loadKDString("全部", "EntitySysImport_0", "epm-eb-formplugin", new Object[0])) : root;
        buildTree(allNode);
        root.setParentid("");

        return root;
    }

    /**
     * 构造树结构
     */
    protected void buildTree(Map<String, TreeNode> allNodeMap, Set<String> cacheMoveIds, Set<String> cacheMoveNumbers, boolean checkHasChild) {
        // Links every node in the map to its parent from the same map, in map order. Any node
        // whose id was moved, or whose number is in the given number set, is painted blue. With
        // checkHasChild, nodes left with an empty child list get null children.
        if (allNodeMap == null || allNodeMap.isEmpty()) {
            return;
        }

        TreeNode node, parent;
        for (Map.Entry<String, TreeNode> entry : allNodeMap.entrySet()) {
            node = entry.getValue();

            if (cacheMoveIds != null && cacheMoveIds.contains(node.getId())) {
                node.setColor("blue");
            } else if (cacheMoveNumbers != null && cacheMoveNumbers.contains(TreeNodeUtils.getNodeProperties("number", node))) {
                node.setColor("blue");
            }

            if (org.apache.commons.lang3.StringUtils.isNotEmpty(node.getParentid())) {
                parent = allNodeMap.get(node.getParentid());
                if (parent != null) {
                    parent.addChild(node);
                }
            }
        }

        if (checkHasChild) {
            allNodeMap.values().forEach(n -> {
                if (n.getChildren() != null && n.getChildren().isEmpty()) {
                    n.setChildren(null);
                }
            });
        }
    }

    protected void buildTree(Map<String, TreeNode> allNodeMap) {
        buildTree(allNodeMap, null, null, false);
    }

    protected Set<String> queryDimViewMembers() {
        // Returns the upper-cased numbers of this dimension's members whose source is
        // ANALYZE_VIEW, in query order, so callers can compare numbers regardless of case.
        Set<String> viewMembers = new LinkedHashSet<>();

        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", this.getModelId());
        builder.add("dimension", "=", getDimId());
        builder.add("membersource", "=", MemberSourceEnum.ANALYZE_VIEW.getIndex());
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryDimViewMembers", this.getMemberKey(), "number", builder.toArray(), null)) {
            if (ds != null) {
                for (Row row : ds) {
                    viewMembers.add(row.getString("number").toUpperCase());
                }
            }
        }

        return viewMembers;
    }

    protected TreeNode createTreeNode(Row row, boolean target, @NotNull ObjectCache cache) {
        // Maps one query row to a node that shows "number name". Non-leaf rows get an empty child
        // list, so the node can be expanded and its children loaded on demand. The data map
        // mirrors the row and sets isNew to "1" when target is true, which isNewNode and
        // getRightNewNodes use to pick the nodes to save.
        TreeNode node = new TreeNode();
        node.setId(cache.valueOf(row.getString("id")));
        node.setText(row.getString("number") + " " + row.getString("name"));
        node.setParentid(cache.valueOf(row.getString("parentid")));
        node.setLongNumber(row.getString("longnumber"));
        node.setLeaf(row.getBoolean("isleaf"));
        if (!node.isLeaf()) {
            node.setChildren(new ArrayList<>());
        }

        Map<String, Object> data = new HashMap<>(16);
        data.put("id", node.getId());
        data.put("name", row.getString("name"));
        data.put("number", row.getString("number"));
        data.put("parentid", node.getParentid());
        data.put("isleaf", row.getBoolean("isleaf"));
        data.put("longnumber", node.getLongNumber());
        data.put("dseq", row.getInteger("dseq"));
        data.put("level", row.getInteger("level"));
        data.put("isNew", target ? "1" : "0");
        node.setData(data);
        return node;
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        // Loads children when a node is expanded. Here target is true for the left tree, so it
        // picks the cached left root and turns on colouring; the flag also goes to
        // stepLoadChildren.
        TreeView treeView = (TreeView) evt.getSource();
        boolean target =
                treeLeft.equals(treeView.getKey());

        TreeNode wholeTree;
        if (target) {
            wholeTree = getCacheLeftRoot();
        } else {
            wholeTree = getCacheRightRoot();
        }

        //查找当前节点
        String expendNodeId = evt.getNodeId().toString();
        TreeNode expendNode = wholeTree.getTreeNode(expendNodeId);
        List<TreeNode> children = expendNode.getChildren();

        // Children that are already loaded are left alone, so expanding again does not query
        // twice.
        if (children != null && !children.isEmpty()) {
            return;
        }

        //二次加载
        children = this.stepLoadChildren(expendNode, target);

        if (children != null && !children.isEmpty()) {

            expendNode.addChildren(children);
            treeView.addNodes(children);//添加下层节点

            if (target) {
                initTreeColor(treeView, expendNode, null, true);
            }
        } else {
            // With no children, the node becomes a leaf in both the cache and the control.
            expendNode.setChildren(null);
            treeView.updateNode(expendNode);
        }

        // The whole tree is written back to the page cache after each expansion, so later events
        // see the loaded children.
        if (target) {
            cacheLeftRoot(wholeTree);
        } else {
            cacheRightRoot(wholeTree);
        }
        treeView.expand(expendNodeId);
    }


    protected List<TreeNode> stepLoadChildren(TreeNode expendNode, boolean target) {
        // Shortcut that loads direct children only, without the whole subtree or the node itself.
        return this.stepLoadChildren(expendNode, target, false, false);
    }

    protected List<TreeNode> stepLoadChildren(TreeNode expendNode, boolean target, boolean hasAll, boolean hasSelfByAll) {
        // The base loader returns nothing. hasAll asks for the whole subtree and hasSelfByAll for
        // the node itself to be included, as updateNode requests.
        return Collections.emptyList();
    }


    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
    }


    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        // Records each check or uncheck in the matching side's cached id set, but only for a tree
        // that supports checking. By default the left tree does and the right tree does not.
        TreeView treeView = (TreeView) evt.getSource();

        if (StringUtils.equals(treeView.getKey(), treeLeft)) {
            if (hasSourceTreeCheck()) {
                cacheSelectedNodeId(CACHE_SELECTED_NODE_IDS_LEFT, (String) evt.getNodeId(), evt.getChecked());
            }
        } else {
            if (hasTargetTreeCheck()) {
                cacheSelectedNodeId(CACHE_SELECTED_NODE_IDS_RIGHT, (String) evt.getNodeId(), evt.getChecked());
            }
        }
    }

    protected TreeView getLeftTree() {
        return this.getView().getControl(treeLeft);
    }

    protected TreeView getRightTree() {
        return this.getView().getControl(treeRight);
    }


    protected void cacheLeftRoot(TreeNode root) {
        // Updates both the instance field and the compressed page-cache copy; getCacheLeftRoot
        // reads the page cache only while the field is null.
        leftRoot = root;
        cacheNode(wholeLeftTree, root);
    }

    private TreeNode leftRoot = null;

    /**
     * 取缓存
     */
    protected TreeNode getCacheLeftRoot() {
        if (leftRoot == null) {
            leftRoot = getCacheNode(wholeLeftTree);
        }
        return leftRoot;
    }


    protected void cacheRightRoot(TreeNode root) {
        // Right-side counterpart of cacheLeftRoot, feeding getCacheRightRoot.
        rightRoot = root;
        cacheNode(wholeRightTree, root);
    }

    private TreeNode rightRoot = null;

    /**
     * 取缓存
     */
    protected TreeNode getCacheRightRoot() {
        if (rightRoot == null) {
            rightRoot = getCacheNode(wholeRightTree);
        }
        return rightRoot;
    }

    protected void cacheNode(@NotNull String cacheKey, @NotNull TreeNode node) {
        // Compression settings depend on the dimension number, through getCompressParams.
        TreeSearchUtils.cacheTreeNode(getPageCache(), cacheKey, node, getCompressParams());
    }

    protected CompressParams getCompressParams() {
        return SysImportUtils.MEMBER.getCompressParams(this.getDimNumber());
    }

    protected TreeNode getCacheNode(@NotNull String cacheKey) {
        return TreeSearchUtils.getCacheTreeNode(getPageCache(), cacheKey);
    }

    protected void afterSave(List<DynamicObject> toSaveMembers, Set<String> parentIds) {

    }

    protected boolean hasSourceTreeCheck() {
        return true;
    }

    protected boolean hasTargetTreeCheck() {
        return false;
    }

    protected void cacheSelectedNodeId(String cacheSelectedKey, String nodeId, boolean selected) {
        TreeNodeUtils.cacheSelectedNodeId(this.getPageCache(), cacheSelectedKey, nodeId, selected);
    }


    protected Set<String> getSelectedNodeId(String cacheSelectedKey) {
        return TreeNodeUtils.getSelectedNodeId(this.getPageCache(), cacheSelectedKey);
    }

    protected void cacheRemoveSelected(String cacheSelectedKey) {
        TreeNodeUtils.cacheRemoveSelected(this.getPageCache(), cacheSelectedKey);
    }

    protected boolean initTreeColor(TreeView treeView, TreeNode treeNode, TreeNode targetRoot, boolean stepLoad) {

        // Paints blue the nodes whose numbers already exist on the target side, found either in
        // targetRoot when one is given or among stored members or view members. With stepLoad,
        // only the node and its just-loaded children are checked, their hits are added to the
        // cached number set, and existing colours stay. Otherwise the whole subtree is checked,
        // the cached set is replaced, and colours are cleared when nothing matches. The returned
        // flag comes from TreeNodeUtils.
        if (treeView == null || treeNode == null) {
            return false;
        }

        Set<String> nodeNumbers = Sets.newLinkedHashSet();
        BiConsumer<Set<String>, TreeNode> numFunction = (collection, node) -> collection.add(TreeNodeUtils.getNodeProperties("number", node));
        if (stepLoad) {
            numFunction.accept(nodeNumbers, treeNode);
            TreeNodeUtils.getNodePropertyByNodes(treeNode.getChildren(), nodeNumbers, numFunction);
        } else {
            TreeNodeUtils.getNodeProperty(treeNode, nodeNumbers, numFunction);
        }

        boolean updateColor = false;
        if (!nodeNumbers.isEmpty()) {
            Set<String> colorNumbers = Sets.newLinkedHashSet();
            if (targetRoot != null) {
                Set<String> targetNumbers = Sets.newLinkedHashSet();
                TreeNodeUtils.getNodeProperty(targetRoot, targetNumbers, numFunction);
                targetNumbers.retainAll(nodeNumbers);
                colorNumbers.addAll(targetNumbers);
            }


            // Outside EB with a target view, existence is checked against that view's view
            // members; otherwise it is checked against the member entity of this dimension and
            // dataset.
            if (!isEB() && !IDUtils.isNull(getTargetViewId())) {
                colorNumbers.addAll(SysImportUtils.VIEWMEMBER.queryExistNumber(getModelId(), getDimId(),
                        getTargetViewId(), "eb_viewmember", nodeNumbers));
            } else {
                colorNumbers.addAll(SysImportUtils.MEMBER.queryExistNumber(getModelId(), getDimId(),
                        this.getDatasetId(), this.getMemberKey(), nodeNumbers));
            }


            if (stepLoad) {
                SysImportUtils.addCacheMoveNodeData(CACHE_MOVE_NODE_NUMBER, colorNumbers, this.getView());
                updateColor = TreeNodeUtils.setColorByNumber(treeNode, colorNumbers, "blue", treeView);
            } else {
                SysImportUtils.setCacheMoveNodeData(CACHE_MOVE_NODE_NUMBER, colorNumbers, this.getView());
                if (colorNumbers.isEmpty()) {
                    updateColor = TreeNodeUtils.clearColor(treeNode, treeView);
                } else {
                    updateColor = TreeNodeUtils.setColorByNumber(treeNode, colorNumbers, "blue", treeView);
                }
            }
        }
        return updateColor;
    }

    protected String getTreeModelType() {
        // Entity number for new member objects and their field lengths; blank in the base version.
        return "";
    }


    protected void cantMoveBack(TreeNode treeNode) {
        // Wired as cantMoveBackFunction in getMoveParam; shows one tip with getBackSlipMsg per
        // call.
        getView().showTipNotification(getBackSlipMsg());
    }


    protected String getBackSlipMsg() {
        return ResManager.loadKDString("已经跳过已保存的成员。如需清除已保存的成员，请在成员列表中删除。",
                "DimSysImportBasePlugin_10", "epm-eb-formplugin", new Object[0]);
    }

    protected <T> T getNodeProperty(String key, TreeNode rightNode) {
        // Reads a key from the node's Map data and, when the value is null, falls back to the
        // upper-cased key, so "name" also finds "NAME". The result is cast unchecked to the
        // caller's type, and non-Map data gives null.
        Object data = rightNode.getData();
        if (data instanceof Map) {
            Map<String, Object> nodeData = (Map) data;
            Object value = nodeData.get(key);
            return (T) (value != null ? value : nodeData.get(key.toUpperCase()));
        }
        return null;
    }

    protected boolean isNewNode(TreeNode node) {
        // A node is new only when isNew is the string "1", as createTreeNode sets for target rows;
        // any other value or missing data counts as not new.
        return "1".equals(getNodeProperty("isNew", node));
    }

    private List<TreeNode> getAllNode(TreeNode treeNode, List<TreeNode> treeNodes) {
        // Builds a pre-order list of the node and all its descendants; clickAllChoose uses it to
        // check the whole left tree.
        treeNodes.add(treeNode);
        List<TreeNode> children = treeNode.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                getAllNode(child, treeNodes);
            }
        }
        return treeNodes;
    }


    /**
     * 左树上一条、下一条
     */
    protected void searchUpAndDown(String key) {

        // Reuses the text still in the left search box without clearing the results, so it steps
        // through the earlier hits. searchbefore1 searches upwards, and any other key searches
        // downwards.
        Search search = (Search) this.getControl(SEARCH_LEFT);
        if (search == null) {
            return;
        }
        if (!checkSearchText(search.getSearchKey())) {
            return;
        }
        TreeSearchUtils.TreeSearchData treeSearchData = getSearchData(search.getSearchKey(), true);

        if ("searchbefore1".equals(key)) {//上一条，向上查找
            treeSearchData.down = false;
        }

        TreeSearchUtils.get().searchTree(treeSearchData);
    }

    /**
     * 目标树上一条、下一条
     */
    protected void searchUpAndDownRight(String key) {
        // Right-tree counterpart of searchUpAndDown: searchbefore goes up, and searchnext goes
        // down.
        Search search = (Search) this.getControl(SEARCH_RIGHT);
        if (search == null) {
            return;
        }
        if (!checkSearchText(search.getSearchKey())) {
            return;
        }
        TreeSearchUtils.TreeSearchData treeSearchData = getSearchData(search.getSearchKey(), false);

        if ("searchbefore".equals(key)) {//上一条，向上查找
            treeSearchData.down = false;
        }

        TreeSearchUtils.get().searchTree(treeSearchData);
    }

    @Override
    public Long getModelId() {
        // Model, dimension id, dimension number, dimension name and member key all come from the
        // values cacheParams stored.
        return IDUtils.toLong(this.getPageCache().get(MODEL));
    }

    protected Long getDimId() {
        return IDUtils.toLong(this.getPageCache().get(DIMENSIONID));
    }

    protected String getDimNumber() {
        return this.getPageCache().get(DIMENSIONNUMBER);
    }

    protected String getDimName() {
        return this.getPageCache().get("dimensionName");
    }

    protected Long getDatasetId() {
        // The base version has no dataset, so member filters and lookups receive 0.
        return 0L;
    }

    protected String getMemberKey() {
        return this.getPageCache().get(MEMBERKEY);
    }

    protected boolean isBgmd() {
        return ApplicationTypeEnum.BGMD.getAppnum().equals(this.getAppNum());
    }

    protected boolean isEB() {
        // EB mode means the EB app on a model that is not a new EB model; a new EB model opened
        // from the BG app counts as isNewEB instead.
        return ApplicationTypeEnum.EB.getAppnum().equals(this.getAppNum()) && !NewEbAppUtil.isNewEbModel(getModelId());
    }

    protected boolean isNewEB() {
        return ApplicationTypeEnum.BG.getAppnum().equals(this.getAppNum()) && NewEbAppUtil.isNewEbModel(getModelId());
    }

    protected String getAppNum() {
        // The app id comes from the form's show parameter and is compared against the application
        // type enums above.
        return this.getView().getFormShowParameter().getAppId();
    }
}
