/*
 * Drives a page that maps received source members onto target members. It builds a dimension tree
 * and, for each dimension, a view or dataset tree from the batch's eb_receive_data rows. It pages
 * member rows into a tree entry grid, lets the user mark new, confirm, or pick a target member,
 * and writes the rows back. State shared between calls lives in the page cache: serialized trees,
 * the current dimension and view keys, the account dimension id and a changed flag. Calls run in a
 * fixed order: afterBindData builds the trees and simulates node clicks, and each click stores the
 * grid before queryMappings and fillData reload it.
 */
package kd.epm.eb.formplugin.erp.receive.dimension;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.erp.dto.MemberSnapshotDto;
import kd.epm.eb.business.erp.dto.ReceiveMemberTreeNode;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.ReceiveTypeEnum;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.business.erp.receive.EbReceiveDataService;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.business.erp.receive.end.ErpMemberReceiveServiceImpl;
import kd.epm.eb.business.job.viewplugintask.ViewPluginAsyncDefaultTask;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskHelper;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskParam;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.orm.erp.EbErpMappingrelation;
import kd.epm.eb.common.orm.erp.EbReceiveData;
import kd.epm.eb.common.utils.Counter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.eb.formplugin.erp.helper.ErpSearchTreeHelper;
import kd.epm.epbs.business.erp.bean.McToDoListBean;
import kd.epm.epbs.business.erp.service.ErpMcToDoListHepler;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * erp维度
 *
 *
 */
public class ErpReceiveMemberHelper {


    /**
     * Holds the eb_receive_data row id for a member row. A negative value marks a "click to see
     * more" paging row, and its magnitude is the id of the last real row of that page.
     */
    private static final String COL_receivedataid = "receivedataid";
    /**
     * These keys double as field names on the grid rows; fillData, getStoreData and the event
     * handlers read and write rows through them.
     */
    private static final String COL_disname = "disname";            //EB成员列
    private static final String COL_disnumber = "disnumber";        //eb成员编号
    private static final String COL_receivename = "receivename";    //接收列
    private static final String COL_receivenumber = "receivenumber";//接收列编号
    private static final String COL_receiveid = "receiveid";        //接收列id
    private static final String COL_operate = "operate";            //操作列
    private static final String COL_tips = "tips";                  //提示列
    private static final String COL_modifyer = "modifyer";          //修改人
    private static final String COL_modifytime = "modifytime";      //修改时间
    private static final String COL_creator = "creator";            //创建人
    private static final String COL_createtime = "createtime";      //创建时间
    private static final String COL_dimensionid = "dimensionid";    //维度列

    /**
     * Key of the tree entry grid: the model entry, the grid control and every row-level read and
     * write use it.
     */
    private static final String ENTRY_entryentity = "treeentryentity";
    /**
     * Row operation keys: packageData shows or hides them per row, afterDoOperation dispatches on
     * them, and selectMember hides both after a pick.
     */
    private static final String OPERATE_marknew = "marknew";
    private static final String OPERATE_markchecked = "markchecked";

    private static final String TREE_LEFT = "dimtree";

    /**
     * Control key of the preview button, also passed as the task name when the preview runs as an
     * asynchronous job.
     */
    public static final String previewtree = "previewtree";

    /**
     * Columns read by queryMappings for each member row; fillData maps them onto grid cells, and
     * originext carries the member's source dimension id.
     */
    private static final String selectfields = "id," +
            "modifier," +
            "modifytime," +
            "tips," +
            "origindatanumber," +
            "origindataname," +
            "entitynumber," +
            "originbizid," +
            "originseq," +
            "mappingrelation," +
            "targetbiznumber," +
            "originparentid," +
            "originleaf," +
            "originext";

    /**
     * bindData之后初始化
     *
     */
    public static void afterBindData(ErpReceiveMemberPlugin erpReceiveMemberPlugin) {
        // A read-only scheme disables the whole entry grid, but the trees are still built below so
        // the user can browse.
        if (!erpReceiveMemberPlugin.getSchemeContext().isEdit()){
            erpReceiveMemberPlugin.getView().setEnable(false, ENTRY_entryentity);
        }
        initLeftTree(erpReceiveMemberPlugin);
    }

    /**
     * 初始化左侧树 维度、视图(层级)
     *
     */
     private static void initLeftTree(ErpReceiveMemberPlugin erpReceiveMemberPlugin) {
         // Builds the dimension tree and, per dimension, a separate subtree of views (plus
         // datasets for the account dimension), caches them, then simulates a click on the first
         // dimension.
         ReceiveSchemeContext schemeContext = erpReceiveMemberPlugin.getSchemeContext();
         // Every query here is scoped to the batch id of the scheme's notice bean.
         QFBuilder builder = new QFBuilder("batchid", "=", schemeContext.getMcSchemeNoticeBean().getBatchId());
         builder.and("entitynumber", "=", BizEntityLoadProperty.EB_DIMENSION.getEntityNumber());
         // Ordered by originseq so the tree keeps the source order.
         DynamicObjectCollection dimensions = QueryServiceHelper.query("eb_receive_data", "id,origindatanumber,origindataname,originbizid", builder.toArray(), "originseq");
         // With no dimension rows nothing is built or cached, and the grid stays empty.
         if (dimensions == null || dimensions.isEmpty()) {
             //noData info
             return;
         }

         // Dimension nodes use "0" as their parent id, matching this root's id.
         TreeNode root = new TreeNode("", "0", "root");
         TreeNode accountNode = null;
         // Maps each dimension's originbizid to its own root for the view/dataset tree; these
         // roots are separate from the dimension nodes in the main tree.
         Map<String, TreeNode> treeNodeMap = Maps.newHashMapWithExpectedSize(dimensions.size());

         //start add dimension nodes
         for (DynamicObject dimension : dimensions) {
             // The budget period dimension is left out before its subtree root is created, so its
             // views are dropped too.
             if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getString("origindatanumber")))
                 continue;
             TreeNode node = new TreeNode("0", dimension.getString("originbizid"), dimension.getString("origindataname"));
             // Kept so datasets can be attached under the account dimension after the views.
             if (SysDimensionEnum.Account.getNumber().equals(dimension.getString("origindatanumber")))
                 accountNode = node;
             root.addChild(node);
             // computeIfAbsent keeps a single subtree root when two rows share an originbizid.
             treeNodeMap.computeIfAbsent(dimension.getString("originbizid"), m -> new TreeNode("", "0", "root"));
         }
         //dimension node end

         //start add dimension view
         builder = new QFBuilder("batchid", "=", schemeContext.getMcSchemeNoticeBean().getBatchId());
         // Second pass: dimension views.
         builder.and("entitynumber", "=", BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber());
         DynamicObjectCollection views = QueryServiceHelper.query("eb_receive_data", "id,origindatanumber,origindataname,originbizid,origindimensionnid", builder.toArray(), "originseq");
         if (CollectionUtils.isNotEmpty(views)) {
             for (DynamicObject view : views) {
                 // A view is linked to its dimension by origindimensionnid; views of a dimension
                 // that has no subtree root, such as the budget period, are skipped.
                 String dimid = view.getString("origindimensionnid");
                 TreeNode dimNode = treeNodeMap.get(dimid);
                 if (dimNode == null)
                     continue;
                 // The view node's parent id is the dimension id, although it hangs under that
                 // dimension's subtree root.
                 dimNode.addChild(new TreeNode(view.getString("origindimensionnid"), view.getString("originbizid"),
                         view.getString("origindataname")));
             }
         }
         //view end

         //start append account -> datasets
         if (accountNode != null) {
             // The account dimension's source id is cached for later lookups by other code on the
             // page.
             cacheOriginAccountDimensionId(erpReceiveMemberPlugin, accountNode.getId());
             builder = new QFBuilder("batchid", "=", schemeContext.getMcSchemeNoticeBean().getBatchId());
             builder.and("entitynumber", "=", BizEntityLoadProperty.EB_DATASET.getEntityNumber());
             // Datasets are added after the views, so in the account subtree views come first,
             // then datasets.
             DynamicObjectCollection datasets = QueryServiceHelper.query("eb_receive_data", "id,origindatanumber,origindataname,originbizid,origindimensionnid", builder.toArray(), "originseq");
             if (CollectionUtils.isNotEmpty(datasets)) {
                 // This lookup finds the root created at the computeIfAbsent step for the account
                 // node, since the account node was set in the same iteration.
                 TreeNode accountRootTreeNode = treeNodeMap.get(accountNode.getId());
                 for (DynamicObject dataset : datasets) {
                     accountRootTreeNode.addChild(new TreeNode(accountNode.getId(), dataset.getString("originbizid"), dataset.getString("origindataname")));
                 }
             }
         }
         //end append account -> datasets


         //cache tree nodes
         for (Map.Entry<String, TreeNode> entry : treeNodeMap.entrySet()) {
             // A subtree with no children is not cached. Clicking that dimension then finds no
             // cache entry and loads its members directly with view id 0.
             if (CollectionUtils.isEmpty(entry.getValue().getChildren()))
                 continue;
             cacheDimensionViewOrDatasetTreeNode(erpReceiveMemberPlugin, entry.getKey(), entry.getValue());
         }

         //init dimension tree
         TreeNode selectNode = root.getChildren() != null && !root.getChildren().isEmpty() ? root.getChildren().get(0) : root;
         // The full tree is cached so searchDimension can search it without querying again.
         cacheDimensionTree(erpReceiveMemberPlugin, root);
         TreeView treeView = getDimensionTreeView(erpReceiveMemberPlugin);
         ErpSearchTreeHelper.setTree(erpReceiveMemberPlugin, root, Sets.newHashSet(selectNode.getId()), treeView, selectNode.getId());
         treeView.focusNode(selectNode);
         // A synthetic click on the first dimension fills the view tree and the grid the same way
         // a user click does.
         treeNodeClick(erpReceiveMemberPlugin, new TreeNodeEvent(treeView, selectNode.getParentid(), selectNode.getId()));
    }

    /**
     * Each dimension's subtree is stored under its own "viewTreeCache_" key. This is separate from
     * the "viewTreeCache" key, which holds the subtree currently shown.
     */
    public static void cacheDimensionViewOrDatasetTreeNode(ErpReceiveMemberPlugin erpReceiveMemberPlugin, String originDimensionIdString, TreeNode treeNode) {
        erpReceiveMemberPlugin.getPageCache().put("viewTreeCache_" + originDimensionIdString, SerializationUtils.serializeToBase64(treeNode));
    }

    /**
     * Stores the account dimension's source id as a string under "account_originid".
     */
    public static void cacheOriginAccountDimensionId(ErpReceiveMemberPlugin erpReceiveMemberPlugin, String originAccountString) {
        erpReceiveMemberPlugin.getPageCache().put("account_originid", originAccountString);
    }

    public static String getCacheOriginAccountDimensionId(ErpReceiveMemberPlugin erpReceiveMemberPlugin) {
        return erpReceiveMemberPlugin.getPageCache().get("account_originid");
    }

    /**
     * Returns null when the dimension has no cached subtree; dimTreeNodeClick and storeData both
     * take that to mean the dimension has no views.
     */
    public static TreeNode getDimensionViewOrDatasetTreeNodeCache(ErpReceiveMemberPlugin erpReceiveMemberPlugin, String originDimensionIdString) {
        String string = erpReceiveMemberPlugin.getPageCache().get("viewTreeCache_" + originDimensionIdString);
        if (StringUtils.isBlank(string)) return null;
        return (TreeNode)SerializationUtils.deSerializeFromBase64(string);
    }

    /**
     * Only the third argument decides the result: blank or "0" gives 0L, meaning no view, and
     * anything else is parsed as a long. Example: "" gives 0, "1203" gives 1203.
     */
    public static Long getViewIdLong(ErpReceiveMemberPlugin erpReceiveMemberPlugin, String dimensionIdString, String viewOrDatasetIdString) {
        if (StringUtils.isBlank(viewOrDatasetIdString) || "0".equals(viewOrDatasetIdString)) return  0L;
        return ObjUtils.getLong(viewOrDatasetIdString);
    }

    /**
     * 初始化树-维度视图
     *
     */
    private static void initViewOrDatasetTree(ErpReceiveMemberPlugin erpReceiveMemberPlugin, TreeNode root) {
        // Rebuilds the right-hand tree for the dimension just clicked. A null root clears its
        // cache and triggers no click, so the grid keeps what dimTreeNodeClick already loaded.
        TreeView treeView = getDimensionViewOrDatasetTreeView(erpReceiveMemberPlugin);
        treeView.deleteAllNodes();

        if (root == null) {
            //noData info
            removeCacheDimensionViewOrDatasetTree(erpReceiveMemberPlugin);
            return;
        }
        // Cached so searchDimensionViewOrDataset searches the subtree currently shown.
        cacheDimensionViewOrDatasetTree(erpReceiveMemberPlugin, root);
        // A cached subtree has at least one child, because initLeftTree skips empty ones, so
        // taking the first child is safe here.
        TreeNode selectNode = root.getChildren().get(0);
        ErpSearchTreeHelper.setTree(erpReceiveMemberPlugin, root, Sets.newHashSet(selectNode.getId()), treeView, selectNode.getId());
        treeView.focusNode(selectNode);
        // The synthetic click routes to dimViewOrDatasetTreeNodeClick, which loads the members of
        // that view.
        treeNodeClick(erpReceiveMemberPlugin, new TreeNodeEvent(treeView, selectNode.getParentid(), selectNode.getId()));
    }

    /**
     * 获取左侧维度树
     *
     */
     public static TreeView getDimensionTreeView(ErpReceiveMemberPlugin erpReceiveMemberPlugin) {
         // Control key of the left dimension tree.
         return erpReceiveMemberPlugin.getControl("dimtree");
    }

    public static TreeView getDimensionViewOrDatasetTreeView(ErpReceiveMemberPlugin erpReceiveMemberPlugin) {
         // Control key of the right view/dataset tree.
         return erpReceiveMemberPlugin.getControl("viewtree");
    }

    public static void cacheDimensionTree(ErpReceiveMemberPlugin erpReceiveMemberPlugin, TreeNode root) {
         // Serialized with Base64 into the page cache so the tree survives across requests on the
         // same page.
         erpReceiveMemberPlugin.getPageCache().put("dimTreeCache", SerializationUtils.serializeToBase64(root));
    }

    /**
     * 缓存维度视图树
     *
     */
    public static void cacheDimensionViewOrDatasetTree(ErpReceiveMemberPlugin erpReceiveMemberPlugin, TreeNode root) {
        erpReceiveMemberPlugin.getPageCache().put("viewTreeCache", SerializationUtils.serializeToBase64(root));
    }

    public static void removeCacheDimensionViewOrDatasetTree(ErpReceiveMemberPlugin erpReceiveMemberPlugin) {
        erpReceiveMemberPlugin.getPageCache().remove("viewTreeCache");
    }

    /**
     * 获取树(当前维度)
     *
     */
    public static TreeNode getDimensionTree(ErpReceiveMemberPlugin erpReceiveMemberPlugin) {
        // Falls back to an empty node with id "root" when nothing is cached, so callers never
        // receive null.
        TreeNode root = (TreeNode)SerializationUtils.deSerializeFromBase64(erpReceiveMemberPlugin.getPageCache().get("dimTreeCache"));
        if (root == null) {
            root = new TreeNode();
            root.setId("root");
        }
        return root;
    }

    /**
     * 获取维度视图树
     *
     */
    public static TreeNode getDimensionViewOrDatasetTree(ErpReceiveMemberPlugin erpReceiveMemberPlugin) {
        // Same fallback as getDimensionTree, but for the subtree currently shown.
        TreeNode root = (TreeNode)SerializationUtils.deSerializeFromBase64(erpReceiveMemberPlugin.getPageCache().get("viewTreeCache"));
        if (root == null) {
            root = new TreeNode();
            root.setId("root");
        }
        return root;
    }


    /**
     * 设置已接收或已映射不可操作
     *
     */
    public static void setLock(ErpReceiveMemberPlugin erpReceiveMemberPlugin) {
        // Locks the receive name and number and the tips column; tips is passed both as the column
        // to test and as a column to grey out.
        setLock(getEntryGrid(erpReceiveMemberPlugin), COL_tips, COL_receivename, COL_receivenumber,COL_tips);
    }

    /**
     * 设置已接收或已映射不可操作
     *
     * @param entryGrid
     * @param tipsCol
     * @param cols
     */
    public static void setLock(EntryGrid entryGrid, String tipsCol, String... cols) {
        // Returns without doing anything on a missing grid, an empty tips column name, or no
        // columns to style.
        if (entryGrid == null || kd.epm.eb.common.utils.StringUtils.isEmpty(tipsCol) || cols == null || cols.length == 0) {
            return;
        }
        List<CellStyle> styles = new ArrayList<>(16);
        List<Integer> lockRows = new ArrayList<>(16);
        // Array index i is the grid row index used for both styling and locking.
        DynamicObject[] entryDatas = entryGrid.getEntryData().getDataEntitys();
        for (int i = 0; i < entryDatas.length; i++) {
            DynamicObject entry = entryDatas[i];
            //已接收、引用或受限行不可操作
            if (ReceiveTypeEnum.RECEIVED.getValue().equals(entry.get(tipsCol)) || ReceiveTypeEnum.REFERENCE.getValue().equals(entry.get(tipsCol)) ||
                    entry.getLong(COL_receivedataid) < 0) {
                // A row is locked when its tips value is RECEIVED or REFERENCE, or when it is a
                // negative-id paging row.
                lockRows.add(i);
            }
        }
        // With no row to lock the method stops here; rows locked by an earlier call are not
        // unlocked.
        if (lockRows.isEmpty()) {
            return;
        }

        // One style per locked row and column. Example: 2 locked rows with the 4 columns above
        // give 8 CellStyle entries.
        for (Integer row : lockRows) {
            for (String col : cols) {
                CellStyle style = new CellStyle();
                style.setFieldKey(col);
                style.setForeColor("#999999");
                style.setRow(row);
                styles.add(style);
            }
        }
        entryGrid.setCellStyle(styles);
        // setRowLock takes a primitive array, so the list is copied into one.
        int[] rows = new int[lockRows.size()];
        for (int i = 0; i < lockRows.size(); i++) {
            rows[i] = lockRows.get(i);
        }
        entryGrid.setRowLock(true, rows);
    }

    /**
     * @param nodeId   当前维度节点（未使用，以缓存的当前维度为准）
     * @param parentId 筛选父节点
     * @param limitId  筛选起始ID
     * @return 当前维度、父ID下面的受限成员
     */
    public static DynamicObjectCollection queryMappings(ErpReceiveMemberPlugin erpReceiveMemberPlugin, String nodeId, Long parentId, Long limitId) {
        // The dimension comes from the cached current node, set by dimTreeNodeClick before it
        // calls this method. With nothing cached, an empty collection is returned.
        String dimensionTreeCurrentNode = getDimensionTreeCurrentNode(erpReceiveMemberPlugin);
        Long dimensionIdLong = ObjUtils.getLong(dimensionTreeCurrentNode);
        if (ObjUtils.nullOrZero(dimensionIdLong))
            return new DynamicObjectCollection();

        // The view comes from the cached view node; it is blank after a dimension switch, which
        // turns into view id 0.
        String dimensionViewOrDatasetTreeCurrentNode = getDimensionViewOrDatasetTreeCurrentNode(erpReceiveMemberPlugin);
        Long viewIdLong = getViewIdLong(erpReceiveMemberPlugin, dimensionTreeCurrentNode, dimensionViewOrDatasetTreeCurrentNode);
        ReceiveSchemeContext schemeContext = erpReceiveMemberPlugin.getSchemeContext();

        QFBuilder builder = QFBuilder.newQFilter();
        builder.and("batchid", "=", schemeContext.getMcSchemeNoticeBean().getBatchId());
        builder.and("origindimensionnid", "=", dimensionIdLong);
        builder.and("originviewid", "=", viewIdLong);
        // Only member-view-member rows of the current batch, dimension and view are read.
        builder.and("entitynumber", "=", BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber());
        // The tree-click handlers pass 0 to read the top level; queryTreeNodeChildren passes the
        // expanded row's id to read its children.
        builder.and("originparentid", "=", parentId);
        // Keyset paging: the next page starts after the (originseq, origindatanumber) of the limit
        // record. Example: a limit record with seq 5 and number "A02" gives seq > 5, or seq = 5
        // and number > "A02".
        if (IDUtils.isNotNull(limitId)) {
            // 先查询起始记录的序号、编码，作为分页查询起点：seq>? 或 (seq=? 且 number>?)
            DynamicObject limitObj = QueryServiceHelper.queryOne("eb_receive_data",
                    "originseq," +
                    "origindatanumber",
                    new QFilter("id", "=", limitId).toArray());
            // If the limit record no longer exists, no start filter is added and the first page
            // comes back.
            if (limitObj != null) {
                int dseq = limitObj.getInt("originseq");
                String number = limitObj.getString("origindatanumber");
                QFilter filter = new QFilter("originseq", ">", dseq);
                QFilter filter1 = new QFilter("originseq", "=", dseq);
                filter1 = filter1.and("origindatanumber", ">", number);
                filter = filter.or(filter1);
                builder.add(filter);
            }
        }
        //加载受限数量
        int limitCount = erpReceiveMemberPlugin.getLimitCount();
        // Asks for one row more than the page size; the extra row only signals that more data
        // exists.
        DynamicObjectCollection collection = QueryServiceHelper.query("eb_receive_data",
                selectfields,
                builder.toArrays(),
                "originseq" + "," + "origindatanumber", limitCount + 1);
        // When the extra row arrives it becomes the paging marker, with its id set to the negated
        // id of the last real row. Example: page size 100 and 101 rows returned: row 101 gets id
        // -(id of row 100), and the next page then starts after row 100, so row 101 is read again.
        if (collection != null && collection.size() > limitCount) {
            DynamicObject last = collection.get(collection.size() - 2);
            DynamicObject limit = collection.get(collection.size() - 1);
            // 把实际最后一条记录的id取负后保存到受限数据的id 中
            limit.set("id", 0L - last.getLong("id"));
        }
        return collection;
    }

    /**
     * 填充分录
     *
     * @param mappings 映射关系
     * @param isClear 是否清空分录
     */
    private static void fillData(ErpReceiveMemberPlugin erpReceiveMemberPlugin, DynamicObjectCollection mappings, boolean isClear, int row) {
        // Model events are suppressed until endInit below, so filling rows does not fire property
        // change handling.
        erpReceiveMemberPlugin.getModel().beginInit();
        // With isClear the grid is replaced; otherwise the new rows are inserted after the anchor
        // row "row".
        if (isClear) {
            erpReceiveMemberPlugin.getModel().deleteEntryData(ENTRY_entryentity);
        }
        boolean isgroupnode = false;
        //当前维度
        Long orgindimensionid = IDUtils.toLong(getDimensionTreeView(erpReceiveMemberPlugin).getTreeState().getFocusNodeId());
        //目标维度
        Long targetdimensionid = erpReceiveMemberPlugin.getSchemeContext().getMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), orgindimensionid);

        if (mappings != null && !mappings.isEmpty()) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getReceiveModelId(erpReceiveMemberPlugin));
            Long bizModelId = getReceiveBizModelId(erpReceiveMemberPlugin);
            // A negative row appends rows to the grid. Otherwise the anchor row's group flag is
            // read before the insert and written back at the end.
            if (row < 0) {
                erpReceiveMemberPlugin.getModel().batchCreateNewEntryRow(ENTRY_entryentity, mappings.size());
            } else {
                isgroupnode = erpReceiveMemberPlugin.getModel().getEntryRowEntity(ENTRY_entryentity, row).getBoolean("isgroupnode");
                erpReceiveMemberPlugin.getModel().batchInsertEntryRow(ENTRY_entryentity, row, mappings.size());
            }
            ResManager.loadKDString("新增", "ErpReceiveDimensionHelper_1", "epm-eb-formplugin");
            // rowIndex starts one before the first row to write, -1 or the anchor, because the
            // loop pre-increments it.
            int rowIndex = row;
            if (rowIndex < 0) {
                rowIndex = -1;
            }
            String limitTips = ResManager.loadKDString("点击查看更多", "TreeEntryEntityUtils_0", "epm-eb-business");
            for (int i = 0; i < mappings.size(); i++) {
                DynamicObject entry = erpReceiveMemberPlugin.getModel().getEntryRowEntity(ENTRY_entryentity, ++rowIndex);
                DynamicObject mapping = mappings.get(i);
                Long dimensionId = IDUtils.toLong(mapping.get("originext"));
                if (IDUtils.isNull(targetdimensionid)) {
                    targetdimensionid = dimensionId;
                }
                // Grid row ids are the source business ids, and pid is the source parent id, so
                // the tree grid nests rows by source hierarchy.
                entry.set("id", mapping.get("originbizid"));
                entry.set(COL_receivedataid, mapping.get("id"));

                // A negative id marks the paging row: it shows only the "click to see more" text
                // and is never a group.
                if (mapping.getLong("id")<0) {
                    entry.set(COL_disname, limitTips);
                    entry.set("isgroupnode", false);
                } else {
                    entry.set(COL_disname, mapping.get("origindataname"));
                    entry.set(COL_disnumber, mapping.get("origindatanumber"));
                    entry.set(COL_dimensionid, IDUtils.toLong(mapping.get("originext")));
                    entry.set("pid", mapping.get("originparentid"));
                    // mappingrelation holds the target member id; it is resolved in any view of
                    // the target dimension within the business model to show its name and number.
                    Long mapid = mapping.getLong("mappingrelation");
                    Member dimObj = null;
                    if (IDUtils.isNotNull(mapid)) {
                        dimObj = modelCacheHelper.getMemberByAnyView(bizModelId, modelCacheHelper.getDimension(targetdimensionid).getNumber(), mapid);
                        if (dimObj != null) {
                            entry.set(COL_receivename, new LocaleString(dimObj.getName()));
                            entry.set(COL_receivenumber, dimObj.getNumber());
                            entry.set(COL_receiveid, dimObj.getId());
                        }
                    }
                    // An unknown or empty tips value is treated as NEEDNEW.
                    ReceiveTypeEnum type = ReceiveTypeEnum.getByValue(mapping.getString("tips"));
                    if (type == null) {
                        type = ReceiveTypeEnum.NEEDNEW;
                    }
                    if (ReceiveTypeEnum.NEEDNEW == type) {

                    } else if (ReceiveTypeEnum.MARKEDNEW == type || ReceiveTypeEnum.REFERENCE == type) {
                        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(mapping.getString("targetbiznumber"))) {
                            entry.set(COL_receivename, mapping.get("origindataname"));
                            entry.set(COL_receivenumber, mapping.get("targetbiznumber"));
                        }
                    }

                    entry.set(COL_tips, type.getValue());
                    entry.set(COL_modifyer, mapping.get("modifier"));
                    entry.set(COL_modifytime, mapping.get("modifytime"));
                    // The group flag is the inverse of originleaf, so non-leaf members can be
                    // expanded to load children.
                    entry.set("isgroupnode", !mapping.getBoolean("originleaf"));
                }
            }
        }
        if (row >= 0) {
            erpReceiveMemberPlugin.getModel().getEntryRowEntity(ENTRY_entryentity, row).set("isgroupnode", isgroupnode);
        }
        erpReceiveMemberPlugin.getModel().endInit();
        // After the model is refreshed and the view redrawn, the lock styles are applied again and
        // the changed flag is cleared, because loaded rows count as unchanged.
        erpReceiveMemberPlugin.getModel().updateCache();
        erpReceiveMemberPlugin.getView().updateView(ENTRY_entryentity);
        setLock(erpReceiveMemberPlugin);
        setChanged(erpReceiveMemberPlugin,false);

        //折叠
        if (isClear && mappings!=null && !mappings.isEmpty()) {
            int[] rows = new int[mappings.size()];
            for (int i = 0; i < mappings.size(); i++) {
                rows[i] = i;
            }
            getEntryGrid(erpReceiveMemberPlugin).collapse(rows);
        }
    }

    public static Long getReceiveModelId(ErpReceiveMemberPlugin erpReceiveMemberPlugin) {
        // Target model id of the scheme's notice bean; used for the model cache and the F7.
        return erpReceiveMemberPlugin.getSchemeContext().getMcSchemeNoticeBean().getTarModelId();
    }

    public static Long getReceiveBizModelId(ErpReceiveMemberPlugin erpReceiveMemberPlugin) {
        return erpReceiveMemberPlugin.getSchemeContext().getMcSchemeNoticeBean().getTarBizModelId();
    }

    /**
     * Binds all page events to the plugin. Hyperlink clicks reach hyperLinkClick, the receive
     * number button reaches openF7 through click, and node clicks reach treeNodeClick.
     */
    public static void registerListener(ErpReceiveMemberPlugin erpReceiveMemberPlugin) {
        TreeEntryGrid entryGrid = getEntryGrid(erpReceiveMemberPlugin);
        entryGrid.addHyperClickListener(erpReceiveMemberPlugin);
        entryGrid.addCellClickListener(erpReceiveMemberPlugin);
        erpReceiveMemberPlugin.addClickListeners(COL_receivenumber);

        //左侧维度搜索
        Search search = getDimensionSearch(erpReceiveMemberPlugin);
        // Enter in the dimension search box searches the cached full dimension tree.
        search.addEnterListener(evt -> searchDimension(erpReceiveMemberPlugin, evt));

        TreeView dimtree = getDimensionTreeView(erpReceiveMemberPlugin);
        dimtree.addTreeNodeClickListener(erpReceiveMemberPlugin);

        Search dimensionViewOrDatasetSearch = getDimensionViewOrDatasetSearch(erpReceiveMemberPlugin);
        dimensionViewOrDatasetSearch.addEnterListener(evt -> searchDimensionViewOrDataset(erpReceiveMemberPlugin, evt));

        TreeView dimViewOrDatasettree = getDimensionViewOrDatasetTreeView(erpReceiveMemberPlugin);
        dimViewOrDatasettree.addTreeNodeClickListener(erpReceiveMemberPlugin);

        // The preview button is dispatched in click to asyncPreviewTree.
        erpReceiveMemberPlugin.addClickListeners(previewtree);


    }

    /**
     * 搜索维度
     *
     */
    public static void searchDimension(ErpReceiveMemberPlugin erpReceiveMemberPlugin, SearchEnterEvent evt) {
        // Searches the cached tree rather than the control, using a "no match found" text when
        // nothing matches.
        TreeNode dimTree = getDimensionTree(erpReceiveMemberPlugin);
        TreeView treeView = getDimensionTreeView(erpReceiveMemberPlugin);

        ErpSearchTreeHelper.doSearch(erpReceiveMemberPlugin, evt, dimTree, treeView, ResManager.loadKDString("未找到匹配项", "MemberSingleTreeF7_2", "epm-eb-formplugin"));
    }

    public static void searchDimensionViewOrDataset(ErpReceiveMemberPlugin erpReceiveMemberPlugin, SearchEnterEvent evt) {
        // Searches the subtree currently shown, cached under "viewTreeCache".
        TreeNode dimTree = getDimensionViewOrDatasetTree(erpReceiveMemberPlugin);
        TreeView treeView = getDimensionViewOrDatasetTreeView(erpReceiveMemberPlugin);
        ErpSearchTreeHelper.doSearch(erpReceiveMemberPlugin, evt, dimTree, treeView, ResManager.loadKDString("未找到匹配项", "MemberSingleTreeF7_2", "epm-eb-formplugin"));
    }

    public static Search getDimensionSearch(ErpReceiveMemberPlugin erpReceiveMemberPlugin) {
        // Search control keys for the dimension tree and the view/dataset tree.
        return erpReceiveMemberPlugin.getControl("searchdim");
    }

    public static Search getDimensionViewOrDatasetSearch(ErpReceiveMemberPlugin erpReceiveMemberPlugin) {
        return erpReceiveMemberPlugin.getControl("searchview");
    }

    /**
     * 获取分录表
     *
     * @return
     */
    public static TreeEntryGrid getEntryGrid(ErpReceiveMemberPlugin erpReceiveMemberPlugin) {
        // The grid control is looked up with the same key as the model entry.
        return (TreeEntryGrid) erpReceiveMemberPlugin.getView().getControl(ENTRY_entryentity);
    }


    /**
     * 超链接点击事件
     *
     * @param hyperLinkClickEvent
     */
    public static void hyperLinkClick(ErpReceiveMemberPlugin erpReceiveMemberPlugin, HyperLinkClickEvent hyperLinkClickEvent) {
        if (hyperLinkClickEvent == null || erpReceiveMemberPlugin == null) {
            return;
        }
        // The operate column marks the row as new. The name column is a link only on paging rows,
        // as set in packageData, so clicking it loads the next page.
        if (COL_operate.equals(hyperLinkClickEvent.getFieldName())) {
            addnew(erpReceiveMemberPlugin, hyperLinkClickEvent);
        } else if (COL_disname.equals(hyperLinkClickEvent.getFieldName())) {
            loadLimit(erpReceiveMemberPlugin, hyperLinkClickEvent);
        }
    }

    /**
     * 加载受限数据
     *
     */
    private static void loadLimit(ErpReceiveMemberPlugin erpReceiveMemberPlugin, HyperLinkClickEvent hyperLinkClickEvent) {
        // Loads the next page of siblings for a paging row and inserts it after the last real
        // sibling.
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        if (rowIndex < 0) {
            return;
        }
        //获取当前数据
        erpReceiveMemberPlugin.getModel().getDataEntity(true);

        //当前分录
        DynamicObject limitEntry = erpReceiveMemberPlugin.getModel().getEntryRowEntity(ENTRY_entryentity, rowIndex);
        //当前成员序号id
        Long limitId = 0 - limitEntry.getLong(COL_receivedataid);
        if (limitEntry == null) {
            return;
        }
        //父分录
        DynamicObject baseEntry = null;
        // Walks upward to the row holding that id, which is the insert anchor. If none matches,
        // the loop ends with baseRow -1 and baseEntry holding row 0.
        int baseRow = rowIndex - 1;
        while (baseRow >= 0) {
            baseEntry = erpReceiveMemberPlugin.getModel().getEntryRowEntity(ENTRY_entryentity, baseRow);
            if (IDUtils.equals(limitId, baseEntry.getLong(COL_receivedataid))) {
                break;
            }
            baseRow--;
        }

        boolean isgroupnode = limitEntry == null ? false : limitEntry.getBoolean("isgroupnode");
        //加载数据
        Long parentId = baseEntry == null ? 0L : IDUtils.toLong(baseEntry.getString("pid"));
        String currNode = getDimensionTreeView(erpReceiveMemberPlugin).getTreeState().getFocusNodeId();
        DynamicObjectCollection collection = queryMappings(erpReceiveMemberPlugin, currNode, parentId, limitId);
        if (collection == null || collection.isEmpty()) {
            return;
        }
        //判断是否还有更多数据
        DynamicObject last = collection.get(collection.size() - 1);
        // A negative last id means yet more rows exist: the paging row takes the new marker id and
        // the marker row is not inserted. Otherwise the paging row is removed.
        if (last.getLong("id") < 0) {
            // 更新受限行的分页起点
            limitEntry.set(COL_receivedataid, last.getLong("id"));
            collection.remove(collection.size() - 1);
        } else {
            //删除受限
            erpReceiveMemberPlugin.getModel().deleteEntryRow(ENTRY_entryentity, rowIndex);
        }
        // Rows go in right after the anchor. Example: siblings in rows 3 to 102 with the paging
        // row at 103 give anchor 102, so the new rows start at 103 and push the paging row down.
        fillData(erpReceiveMemberPlugin, collection, false, baseRow);
    }

    /**
     * 接收列操作-新增
     *
     */
    private static void addnew(ErpReceiveMemberPlugin erpReceiveMemberPlugin, HyperLinkClickEvent hyperLinkClickEvent) {
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        if (rowIndex < 0) {
            return;
        }
        // Marks the row as new and copies the source name and number into the receive columns,
        // which getStoreData then saves as the target number.
        DynamicObject entry = erpReceiveMemberPlugin.getModel().getEntryRowEntity(ENTRY_entryentity, rowIndex);
        entry.set(COL_tips, ReceiveTypeEnum.MARKEDNEW.getValue());
        entry.set(COL_receivename, entry.get(COL_disname));
        entry.set(COL_receivenumber, entry.get(COL_disnumber));

        // Only this row is redrawn, then the lock styles are reapplied to the whole grid.
        erpReceiveMemberPlugin.getView().updateView(ENTRY_entryentity, rowIndex);
        setLock(erpReceiveMemberPlugin);
        erpReceiveMemberPlugin.getView().showSuccessNotification(
                ResManager.loadResFormat("已标记新增维度成员“%1(%2)”。",
                        "ErpReceiveMemberHelper_2",
                        "epm-eb-formplugin",
                        entry.get(COL_receivename),
                        entry.get(COL_receivenumber)));
    }


    /**
     * 值改变事件
     *
     */
    public static void propertyChanged(ErpReceiveMemberPlugin erpReceiveMemberPlugin, PropertyChangedArgs e) {
        // Reacts only to the receive number being emptied, and only the first change in the change
        // set is used.
        if (erpReceiveMemberPlugin == null || e == null || e.getProperty() == null
                || e.getChangeSet() == null || e.getChangeSet().length == 0) {
            return;
        }
        String prop = e.getProperty().getName();
        if (COL_receivenumber.equals(prop)) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue == null || kd.epm.eb.common.utils.StringUtils.isEmpty((String) newValue)) {
                DynamicObject entry = erpReceiveMemberPlugin.getModel().getEntryRowEntity(ENTRY_entryentity, rowIndex);
                // With no target member id, only the status is reset. Otherwise the id and name
                // are cleared as well, so the row goes back to NEEDNEW.
                if (IDUtils.isNull(IDUtils.toLong(entry.get(COL_receiveid)))) {
                    entry.set(COL_tips, ReceiveTypeEnum.NEEDNEW.getValue());
                } else {
                    entry.set(COL_receiveid, 0L);
                    entry.set(COL_receivename, null);
                    entry.set(COL_tips, ReceiveTypeEnum.NEEDNEW.getValue());
                }
                erpReceiveMemberPlugin.getView().updateView(ENTRY_entryentity, rowIndex);
                setLock(erpReceiveMemberPlugin);
            }
        }
    }

    /**
     * 按钮点击事件
     *
     * @param evt
     */
    public static void click(ErpReceiveMemberPlugin erpReceiveDimensionPlugin, EventObject evt) {
        if (erpReceiveDimensionPlugin==null || evt == null) {
            return;
        }
        // Dispatches on the clicked control's key: the receive number button opens the member F7,
        // and the preview button starts the preview job.
        String key = ((Control) evt.getSource()).getKey();
        if (COL_receivenumber.equals(key)) {
            openF7(erpReceiveDimensionPlugin, evt);
        } else if (previewtree.equals(key)) {
            asyncPreviewTree(erpReceiveDimensionPlugin);
        }
    }

    public static void asyncPreviewTree(ErpReceiveMemberPlugin erpReceiveDimensionPlugin) {
        // Runs the preview as a real-time job that cannot be stopped or sent to the background.
        // The task gets the page id, the plugin class and "previewtree" to call the page back, and
        // its result returns through DEFAULT_ASYNC_CLOSE_CALLBACK.
        new RealTimeJobBuilder()
                .setCanStop(false)
                .setShowClose(true)
                .setCanBackground(false)
                .setJobTitle(ResManager.loadKDString("解析数据中，请勿关闭页面。", "ErpSchemeReceiveMainHelper_1", "epm-eb-formplugin"))
                .setTaskClassName(ViewPluginAsyncDefaultTask.class.getName())
                .addCustomParams("viewPluginTaskParam", SerializationUtils.serializeToBase64(new ViewPluginTaskParam(erpReceiveDimensionPlugin.getView().getPageId(), erpReceiveDimensionPlugin.getClass().getName(), true, "previewtree")))
                .showForm(erpReceiveDimensionPlugin, new CloseCallBack(erpReceiveDimensionPlugin, "DEFAULT_ASYNC_CLOSE_CALLBACK"));
    }

    /**
     * 弹出映射成员F7
     *
     */
    private static void openF7(ErpReceiveMemberPlugin erpReceiveDimensionPlugin, EventObject evt) {
        if (evt == null || erpReceiveDimensionPlugin==null) {
            return;
        }
        //当前维度
        String currNodeId = getDimensionTreeView(erpReceiveDimensionPlugin).getTreeState().getFocusNodeId();
        if (StringUtils.isBlank(currNodeId)) {
            return;
        }

        //当前分录
        int rowIndex = getEntryFocusRow(erpReceiveDimensionPlugin);
        if (rowIndex < 0) {
            return;
        }
        ReceiveSchemeContext schemeContext = erpReceiveDimensionPlugin.getSchemeContext();

        Long modelId = getReceiveModelId(erpReceiveDimensionPlugin);
        Long businessModelId = getReceiveBizModelId(erpReceiveDimensionPlugin);
        //目标维度
        Long dimensionId = schemeContext.getMappings().computeIfAbsent(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), f->new HashMap<>(1)).get(ObjUtils.getLong(currNodeId));
        // Without a target dimension the dimension itself is new, so its members can only be
        // marked new, and the user is told so.
        if(IDUtils.isNull(dimensionId)) {
            erpReceiveDimensionPlugin.getView().showTipNotification(ResManager.loadKDString("新增维度只需确认新增维度成员。","ErpReceiveMemberHelper_3","epm-eb-formplugin"));
            return;
        }
        DynamicObject dimension = NewF7Utils.getDimension(dimensionId);
        String currViewOrDatasetNodeId = getDimensionViewOrDatasetTreeView(erpReceiveDimensionPlugin).getTreeState().getFocusNodeId();
        Long viewIdLong = 0L;
        // Nodes "Account", blank and "0" count as no view and give key 0; the view mapping below
        // may then give no view id.
        if (!"Account".equals(currViewOrDatasetNodeId) && StringUtils.isNotBlank(currViewOrDatasetNodeId) && !"0".equals(currViewOrDatasetNodeId)) {
            viewIdLong = ObjUtils.getLong(currViewOrDatasetNodeId);
        }
        Long viewId = schemeContext.getMappings().computeIfAbsent(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(),
                f-> new HashMap<>(1)).get(viewIdLong);
        String dimKey = dimension.getString("number");

        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, dimension);
        f7Param.setShowVariable(false); // 不展示变量
        f7Param.setHideDecompose(true);
        if (IDUtils.isNotNull(businessModelId)) {
            f7Param.setBusModelId(businessModelId);
        }
        //科目维度按目标数据集过滤
        if ("Account".equals(dimKey)) {
            f7Param.setCanSelectRoot(false);
            QFilter filter = new QFilter("originbizid", "=", IDUtils.toLong(currViewOrDatasetNodeId));
            List<EbErpMappingrelation> mappings = ErpMappingRelationService.getInstance().getEbErpMappingrelationList(modelId,BizEntityLoadProperty.EB_DATASET.getEntityNumber(),"targetbizid",filter);
            Long targetDatasetId = 0L;
            if(mappings!=null && !mappings.isEmpty()) {
                targetDatasetId = mappings.get(0).getTargetbizidLong();
            }
            f7Param.setDatasetIds(Lists.newArrayList(targetDatasetId));
        }

        //已选择的成员
        Set<Long> selectIds = new HashSet<>(1);
        DynamicObject entry = erpReceiveDimensionPlugin.getModel().getEntryRowEntity(ENTRY_entryentity, rowIndex);
        if (entry != null) {
            Long id = entry.getLong(COL_receiveid);
            if (IDUtils.isNotNull(id)) {
                selectIds.add(id);
            }
        }
        //预置成员编号
        Set<String> presetNumbers = ErpCommonHelper.getPersetNumbers(dimKey);
        if(presetNumbers!=null && !presetNumbers.isEmpty()) {
            f7Param.setHideNumbers(presetNumbers);
            //父成员
            MemberSnapshotDto dto = queryMemberSnapshot(entry);
            if(dto!=null && kd.epm.eb.common.utils.StringUtils.isNotEmpty(dto.getMember())) {
                Map<String, Object> memberJson = JSONUtils.parse(dto.getMember(), HashMap.class);
                String parentNumber = (String)ErpCommonHelper.getObject(memberJson, "parent.number");
                if(parentNumber!=null && presetNumbers.contains(parentNumber)) {
                    f7Param.setParentNumber(parentNumber);
                }
            }
        }

        // The F7 skips permission checks and returns full member data as a
        // DynamicObjectCollection; selectMember relies on that type.
        f7Param.setVerifyPermission(false);
        f7Param.setSelectIds(selectIds);
        f7Param.setReturnClassName(DynamicObjectCollection.class.getName());
        f7Param.setReturnAllData(true);
        f7Param.setCutTree(false);
        if (IDUtils.isNotNull(viewId)) {
            f7Param.setViewId(viewId);
        }
        f7Param.setEnableView(true);
        // The action id routes the closed F7 back through closedCallBack to selectMember.
        CloseCallBack closeCallBack = new CloseCallBack(erpReceiveDimensionPlugin, "receiveMemberF7Callback");
        NewF7Utils.openF7(erpReceiveDimensionPlugin.getView(), f7Param, closeCallBack);
    }


    /**
     * 查询MC成员快照数据，查询父成员名称
     * 
     * @param entry 分录数据
     * @return
     */
    public static MemberSnapshotDto queryMemberSnapshot(DynamicObject entry) {
        // Follows the row's receive data id to its to-do id, then to the MC to-do entry, and
        // parses the first entry's data as a member snapshot. It returns null when any step finds
        // nothing.
        if(entry==null) {
            return null;
        }
        EbReceiveData receiveData = EbReceiveDataService.getInstance().queryEbReceiveData(entry.getLong("receivedataid"), "todoid");
        if(receiveData==null) {
            return null;
        }
        List<McToDoListBean> beans = ErpMcToDoListHepler.queryMcToDoList(Collections.singleton(receiveData.getTodoidLong()));
        if(beans==null || beans.isEmpty()) {
            return null;
        }
        return JSONUtils.parse(beans.get(0).getData(),MemberSnapshotDto.class);
    }
    
    /**
     * 保存选择的数据
     *  @param iContext
     *
     */
    public static ReceiveSchemeContext storeData(ErpReceiveMemberPlugin erpReceiveDimensionPlugin, IContext iContext) {
        // Saves the grid rows, then copies each edited mapping onto the REFERENCE rows of the same
        // batch, dimension and source number, so other views of the same member follow it.
        ReceiveSchemeContext receiveSchemeContext = erpReceiveDimensionPlugin.getSchemeContext();
        List<DynamicObject> dynamicObjects = getStoreData(erpReceiveDimensionPlugin,iContext);
        // The rows built by getStoreData carry existing ids, so they are written as updates.
        SaveServiceHelper.update(dynamicObjects.toArray(new DynamicObject[0]));
        String dimensionTreeCurrentNode = getDimensionTreeCurrentNode(erpReceiveDimensionPlugin);
        TreeNode treeNode = getDimensionTree(erpReceiveDimensionPlugin);
        // The copy to REFERENCE rows is skipped when there is no current dimension or it is not in
        // the cached tree.
        if (kd.epm.eb.common.utils.StringUtils.isEmpty(dimensionTreeCurrentNode) || treeNode == null || treeNode.getTreeNode(dimensionTreeCurrentNode) == null) {
            return receiveSchemeContext;
        }

        // It is also skipped when the dimension has no view or dataset subtree.
        TreeNode dimensionViewOrDatasetTreeNodeCache = getDimensionViewOrDatasetTreeNodeCache(erpReceiveDimensionPlugin, dimensionTreeCurrentNode);
        if (dimensionViewOrDatasetTreeNodeCache == null) return receiveSchemeContext;

        List<Object[]> paramList = new ArrayList<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long receiveId = dynamicObject.getLong("mappingrelation");
            String tips = dynamicObject.getString("tips");
            // 引用成员不需要更新
            if (ReceiveTypeEnum.REFERENCE.getValue().equals(tips)) {
                continue;
            }

            // An empty target number is written as a single space, the same blank value
            // getStoreData uses.
            paramList.add(new Object[]{receiveId,
                    kd.epm.eb.common.utils.StringUtils.isEmpty(dynamicObject.getString("targetbiznumber")) ? " " : dynamicObject.getString("targetbiznumber"),
                    receiveSchemeContext.getMcSchemeNoticeBean().getBatchId(),
                    BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber(),
                    ObjUtils.getLong(dimensionTreeCurrentNode),
                    dynamicObject.getString("origindatanumber"),
                    ReceiveTypeEnum.REFERENCE.getValue()});
        }

        if (!paramList.isEmpty()) {
            DB.executeBatch(BgBaseConstant.epm, "update t_eb_receive_data set fmappingrelation = ?, ftargetbiznumber = ? where fbatchid = ? and fentitynumber = ? and forigindimensionnid = ? and forigindatanumber = ? and ftips = ?", paramList);
        }
        // A successful store clears the changed flag.
        setChanged(erpReceiveDimensionPlugin,false);
        return receiveSchemeContext;
    }

    private static boolean isChanged(ErpReceiveMemberPlugin erpReceiveDimensionPlugin){
        // Any non-empty value under "isChanged" counts as changed; setChanged removes the key
        // instead of storing false.
        return kd.epm.eb.common.utils.StringUtils.isNotEmpty(erpReceiveDimensionPlugin.getPageCache().get("isChanged"));
    }
    private static void setChanged(ErpReceiveMemberPlugin erpReceiveDimensionPlugin,boolean isChanged) {
        if (isChanged) {
            erpReceiveDimensionPlugin.getPageCache().put("isChanged","true");
        } else {
            erpReceiveDimensionPlugin.getPageCache().remove("isChanged");
        }
    }


    /**
     * 生成待保存数据
     *  @param iContext
     *
     */
    public static List<DynamicObject> getStoreData(ErpReceiveMemberPlugin erpReceiveDimensionPlugin, IContext iContext) {
        erpReceiveDimensionPlugin.getSchemeContext();

        //选择的数据
        List<DynamicObject> storeData = new ArrayList<>(16);
        DynamicObjectCollection entryEntity = erpReceiveDimensionPlugin.getModel().getEntryEntity(ENTRY_entryentity);
        getReceiveModelId(erpReceiveDimensionPlugin);
        getReceiveBizModelId(erpReceiveDimensionPlugin);

        // Builds one eb_receive_data object per real grid row, carrying the id, status, mapping,
        // target number and modifier. The grid itself is not changed.
        for (DynamicObject entry : entryEntity) {
            //"查看更多"行无需存储
            if (entry.getLong(COL_receivedataid)<0) {
                continue;
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_receive_data");
            dynamicObject.set("mappingrelation", -1);
            dynamicObject.endInit();
            // The object is added to the list before it is filled; later sets change the same
            // object.
            storeData.add(dynamicObject);

            dynamicObject.set("id", entry.get(COL_receivedataid));
            dynamicObject.set("originext", String.valueOf(entry.get(COL_dimensionid)));
            dynamicObject.set("origindatanumber", entry.get(COL_disnumber));
            dynamicObject.set("tips", entry.get(COL_tips));

            // A row marked new saves its receive number as the target number with mapping 0. Any
            // other row saves its selected target id with a blank target number.
            if (ReceiveTypeEnum.MARKEDNEW.getValue().equals(entry.get(COL_tips))) {
                dynamicObject.set("targetbiznumber", entry.get(COL_receivenumber));
                dynamicObject.set("mappingrelation", 0L);
            } else {
                dynamicObject.set("mappingrelation", entry.get(COL_receiveid));
                dynamicObject.set("targetbiznumber", " ");
            }

            dynamicObject.set("modifier", entry.get(COL_modifyer));
            dynamicObject.set("modifytime", entry.get(COL_modifytime));
        }
        return storeData;
    }

    public static void closedCallBack(ErpReceiveMemberPlugin erpReceiveDimensionPlugin, ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent == null || erpReceiveDimensionPlugin==null) {
            return;
        }
        // Dispatches the closed form by action id: the member F7 result or the asynchronous
        // preview job.
        String actionId = closedCallBackEvent.getActionId();
        if ("receiveMemberF7Callback".equals(actionId)) {
            selectMember(erpReceiveDimensionPlugin,closedCallBackEvent);
        } else if ("DEFAULT_ASYNC_CLOSE_CALLBACK".equals(actionId)) {
            ViewPluginTaskHelper.callBack(closedCallBackEvent.getReturnData(), erpReceiveDimensionPlugin.getView());
        }
    }

    /**
     * 选择接收成员
     *
     */
    private static void selectMember(ErpReceiveMemberPlugin erpReceiveDimensionPlugin,ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent==null || erpReceiveDimensionPlugin==null) {
            return;
        }
        // Only a DynamicObjectCollection result is handled, and only its first member is used.
        Object returnData = closedCallBackEvent.getReturnData();
        if (!(returnData instanceof DynamicObjectCollection)) {
            return;
        }
        DynamicObjectCollection list = (DynamicObjectCollection) returnData;
        if (list.isEmpty()) {
            return;
        }
        DynamicObject obj = list.get(0);
        if (obj == null) {
            return;
        }
        //当前分录
        int row = getEntryFocusRow(erpReceiveDimensionPlugin);
        if (row < 0) {
            return;
        }
        DynamicObject entry = erpReceiveDimensionPlugin.getModel().getEntryRowEntity(ENTRY_entryentity, row);
        Long receiveid = entry.getLong(COL_receiveid);
        // Picking the member already mapped changes nothing, and the changed flag stays unset.
        if (IDUtils.equals(receiveid, obj.getLong("id"))) {
            return;
        }
        entry.set(COL_receiveid, obj.getLong("id"));
        entry.set(COL_receivename, obj.get("name"));
        entry.set(COL_receivenumber, obj.get("number"));
        // The row becomes SETEDMAPPING and the page is marked changed.
        entry.set(COL_tips, ReceiveTypeEnum.SETEDMAPPING.getValue());
        setChanged(erpReceiveDimensionPlugin,true);
        erpReceiveDimensionPlugin.getView().updateView(ENTRY_entryentity, row);
        setLock(erpReceiveDimensionPlugin);
        // Hides both row operations at the view level after a pick.
        erpReceiveDimensionPlugin.getView().setVisible(false, OPERATE_marknew,OPERATE_markchecked);
    }

    private static int getEntryFocusRow(ErpReceiveMemberPlugin erpReceiveDimensionPlugin) {
        EntryGrid entry = getEntryGrid(erpReceiveDimensionPlugin);
        // Returns the first selected row, or 0 when nothing is selected.
        int[] rows = entry.getSelectRows();
        if (rows == null || rows.length == 0) {
            return 0;
        }
        return rows[0];
    }


    /**
     * 提交、暂存时校验成员关系是否有问题
     *
     * @return
     */
    public static boolean validate(ErpReceiveMemberPlugin erpReceiveDimensionPlugin, IContext iContext) {
        return true;
    }

    /**
     * Current node keys live in the page cache; queryMappings reads them, so they must be set
     * before it runs.
     */
    private static void setDimensionTreeCurrentNode(ErpReceiveMemberPlugin erpReceiveDimensionPlugin, String currentNode) {
        erpReceiveDimensionPlugin.getPageCache().put("dimensionTreeCurrentNode", currentNode);
    }
    private static String getDimensionTreeCurrentNode(ErpReceiveMemberPlugin erpReceiveDimensionPlugin) {
        return erpReceiveDimensionPlugin.getPageCache().get("dimensionTreeCurrentNode");
    }

    private static void setDimensionViewOrDatasetTreeCurrentNode(ErpReceiveMemberPlugin erpReceiveDimensionPlugin, String currentNode) {
        erpReceiveDimensionPlugin.getPageCache().put("dimensionViewOrDatasetTreeCurrentNode", currentNode);
    }

    private static String getDimensionViewOrDatasetTreeCurrentNode(ErpReceiveMemberPlugin erpReceiveDimensionPlugin) {
        return erpReceiveDimensionPlugin.getPageCache().get("dimensionViewOrDatasetTreeCurrentNode");
    }

    /**
     * 节点点击事件
     *
     */
    public static void treeNodeClick(ErpReceiveMemberPlugin erpReceiveMemberPlugin, TreeNodeEvent evt) {
        // Dispatches by tree control key; clicks from any other tree are ignored.
        TreeView treeView = (TreeView) evt.getSource();
        String keyString = treeView.getKey();
        switch (keyString) {
            case "dimtree":
                dimTreeNodeClick(erpReceiveMemberPlugin, evt);
                break;
            case "viewtree":
                dimViewOrDatasetTreeNodeClick(erpReceiveMemberPlugin, evt);
                break;
            default:
        }
    }

    public static void dimTreeNodeClick(ErpReceiveMemberPlugin erpReceiveMemberPlugin, TreeNodeEvent evt) {
        String currentNode = getDimensionTreeCurrentNode(erpReceiveMemberPlugin);
        // Clicking the dimension already shown does nothing, so its unsaved rows are not reloaded.
        if (kd.epm.eb.common.utils.StringUtils.equals(currentNode, (String) evt.getNodeId())) {
            return;
        }

        // The rows of the previous dimension are saved before the grid is replaced.
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(currentNode)) {
            //先暂存之前数据
            storeData(erpReceiveMemberPlugin, null);
        }
        //当前节点
        TreeNode treeNode = getDimensionViewOrDatasetTreeNodeCache(erpReceiveMemberPlugin, ObjUtils.getString(evt.getNodeId()));
        // Recorded before queryMappings runs, because queryMappings reads the dimension from this
        // cache key.
        setDimensionTreeCurrentNode(erpReceiveMemberPlugin, (String) evt.getNodeId());
        // The previous dimension's view is forgotten, so the new view tree's first click does not
        // store the rows shown (already stored above) again under the new dimension.
        setDimensionViewOrDatasetTreeCurrentNode(erpReceiveMemberPlugin, "");
        //无视图时直接加载维度成员
        if (treeNode == null) {
            DynamicObjectCollection mappings = queryMappings(erpReceiveMemberPlugin, (String) evt.getNodeId(), 0L, 0L);
            fillData(erpReceiveMemberPlugin, mappings, true, -1);
        }

        // With a subtree, the synthetic click on its first node loads the grid instead.
        initViewOrDatasetTree(erpReceiveMemberPlugin, treeNode);
        SplitContainer split = (SplitContainer)erpReceiveMemberPlugin.getControl("splitcontainerap1");
        // The split container's left panel is hidden when the dimension has no views or datasets.
        split.hidePanel(SplitDirection.left, treeNode == null);
    }

    public static void dimViewOrDatasetTreeNodeClick(ErpReceiveMemberPlugin erpReceiveMemberPlugin, TreeNodeEvent evt) {
        String currentNode = getDimensionViewOrDatasetTreeCurrentNode(erpReceiveMemberPlugin);
        // Same guard and store-first order as dimTreeNodeClick, one level down.
        if (kd.epm.eb.common.utils.StringUtils.equals(currentNode, (String) evt.getNodeId())) {
            return;
        }

        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(currentNode)) {
            //先暂存之前数据
            storeData(erpReceiveMemberPlugin, null);
        }

        // Recorded before loading so queryMappings reads the new view id; top-level members use
        // parent 0.
        setDimensionViewOrDatasetTreeCurrentNode(erpReceiveMemberPlugin, (String) evt.getNodeId());
        DynamicObjectCollection mappings = queryMappings(erpReceiveMemberPlugin, (String) evt.getNodeId(), 0L, 0L);
        fillData(erpReceiveMemberPlugin, mappings, true, -1);
    }

    /**
     * 加载下一级
     *
     * @param treeNodeEvent
     */
    public static void queryTreeNodeChildren(ErpReceiveMemberPlugin erpReceiveMemberPlugin, TreeNodeEvent treeNodeEvent) {
        // Loads the children of an expanded group row. The node id is the row's source business
        // id, used as parent id, and the rows are inserted after the expanded row.
        if (erpReceiveMemberPlugin == null || treeNodeEvent == null) {
            return;
        }
        //当前维度
        String currNode = getDimensionTreeView(erpReceiveMemberPlugin).getTreeState().getFocusNodeId();
        DynamicObjectCollection mappings = queryMappings(erpReceiveMemberPlugin, currNode, IDUtils.toLong(treeNodeEvent.getNodeId()), 0L);
        fillData(erpReceiveMemberPlugin, mappings, false, treeNodeEvent.getRowKey());
    }

    /**
     * 操作后事件
     *
     * @param afterDoOperationEventArgs
     */
    public static void afterDoOperation(ErpReceiveMemberPlugin erpReceiveMemberPlugin, AfterDoOperationEventArgs afterDoOperationEventArgs) {
        if (erpReceiveMemberPlugin == null || afterDoOperationEventArgs == null) {
            return;
        }
        // Toolbar operations act on the grid's focused row through a synthetic hyperlink event on
        // the operate column.
        if (OPERATE_markchecked.equals(afterDoOperationEventArgs.getOperateKey())) {
            //获取当前选择的分录行
            TreeEntryGrid treeEntryGrid = getEntryGrid(erpReceiveMemberPlugin);
            int row = treeEntryGrid.getEntryState().getFocusRow();
            if (row >= 0) {
                HyperLinkClickEvent evt = new HyperLinkClickEvent(treeEntryGrid, COL_operate, row);
                markchecked(erpReceiveMemberPlugin,evt);
            }
        } else if (OPERATE_marknew.equals(afterDoOperationEventArgs.getOperateKey())) {
            TreeEntryGrid treeEntryGrid = getEntryGrid(erpReceiveMemberPlugin);
            int row = treeEntryGrid.getEntryState().getFocusRow();
            if (row >= 0) {
                HyperLinkClickEvent evt = new HyperLinkClickEvent(treeEntryGrid, COL_operate, row);
                addnew(erpReceiveMemberPlugin,evt);
            }
        }
    }

    private static void markchecked(ErpReceiveMemberPlugin erpReceiveMemberPlugin, HyperLinkClickEvent hyperLinkClickEvent) {
        // Confirms the row's existing mapping by setting it to SETEDMAPPING, then refreshes the
        // row and the lock styles.
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        if (rowIndex < 0) {
            return;
        }
        DynamicObject entry = erpReceiveMemberPlugin.getModel().getEntryRowEntity(ENTRY_entryentity, rowIndex);
        entry.set(COL_tips, ReceiveTypeEnum.SETEDMAPPING.getValue());
        erpReceiveMemberPlugin.getView().updateView(ENTRY_entryentity, rowIndex);
        setLock(erpReceiveMemberPlugin);
        erpReceiveMemberPlugin.getView().showSuccessNotification(
                ResManager.loadResFormat("已确认映射关系“%1(%2)”。",
                        "ErpReceiveMemberHelper_5",
                        "epm-eb-formplugin",
                        entry.get(COL_receivename),
                        entry.get(COL_receivenumber)));
    }


    /**
     * package数据
     *
     * @param e
     */
    public static void packageData(ErpReceiveMemberPlugin erpReceiveMemberPlugin, PackageDataEvent e) {
        if (erpReceiveMemberPlugin == null || e == null || e.getRowData() == null) {
            return;
        }
        DynamicObject obj = e.getRowData();
        // The name column stays a link only on paging rows, whose ids are negative, so only those
        // rows reach loadLimit.
        if (obj.getLong(COL_receivedataid) >= 0) {
            e.getNoLinkKey().add(COL_disname);
        }
        String tips = obj.getString(COL_tips);
        TreeEntryGrid entryGrid = getEntryGrid(erpReceiveMemberPlugin);
        List<String> hideOperator = new ArrayList<>(1);
        List<String> showOperator = new ArrayList<>(1);
        hideOperator.add(OPERATE_markchecked);
        hideOperator.add(OPERATE_marknew);
        // A CHECK row shows only "confirm", a NEEDNEW row shows only "mark new", and any other
        // status hides both.
        if (ReceiveTypeEnum.CHECK.getValue().equals(tips)) {
            hideOperator.remove(OPERATE_markchecked);
            showOperator.add(OPERATE_markchecked);
        } else if (ReceiveTypeEnum.NEEDNEW.getValue().equals(tips)) {
            hideOperator.remove(OPERATE_marknew);
            showOperator.add(OPERATE_marknew);
        }
        entryGrid.showOperateItems(COL_operate, e.getRowIndex(), showOperator);
        entryGrid.hideOperateItems(COL_operate, e.getRowIndex(), hideOperator);
    }


    /**
     * 预览树
     *
     */
    public static void taskAsyncPreviewTree(ErpReceiveMemberPlugin erpReceiveDimensionPlugin) {
        // The dimension comes from the tree focus, but the view comes from the cached current view
        // node.
        Long origindimensionid = IDUtils.toLong(getDimensionTreeView(erpReceiveDimensionPlugin).getTreeState().getFocusNodeId());
        Long originviewid = IDUtils.toLong(getDimensionViewOrDatasetTreeCurrentNode(erpReceiveDimensionPlugin));
        //需要解析的数据
        List<DynamicObject> storeDatas = getStoreData(erpReceiveDimensionPlugin, null);
        //业务上下文
        ReceiveSchemeContext schemeContext = erpReceiveDimensionPlugin.getSchemeContext();
        //加载现有成员映射关系
        ErpCommonHelper.initOldMapping(schemeContext);
        // The preview uses the grid's current rows, not the stored ones, with existing member
        // mappings loaded into the scheme context first. previewTree fills resultDatas keyed by
        // member id.
        ErpMemberReceiveServiceImpl receiveService = new ErpMemberReceiveServiceImpl();
        Map<Long, ReceiveMemberTreeNode> resultDatas = new LinkedHashMap<>(16);
        receiveService.previewTree(schemeContext,storeDatas,origindimensionid,originviewid,resultDatas);

        //校验结果
        List<ReceiveMemberTreeNode> errorNodes = new ArrayList<>(16);
        // Any node whose check tips is not "0" is reported.
        resultDatas.values().forEach(f->{
            if(!"0".equals(f.getCheckTips())) {
                errorNodes.add(f);
            }
        });

        // When errors exist, only the check form opens, with the error nodes gzip-compressed as
        // Base64; the preview form is not shown.
        if(!errorNodes.isEmpty()) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("eb_erp_reccheckmember");
            parameter.setCustomParam("errorNodes", NewGzipUtils.compressToBase64(errorNodes));
            parameter.getOpenStyle().setShowType(ShowType.Modal);

            erpReceiveDimensionPlugin.getView().showForm(parameter);
            return;
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_receive_preview");
        erpReceiveDimensionPlugin.getSchemeContext();
        // The result map goes to the modal preview form in the same compressed form;
        // afterBindData_preview decodes it.
        parameter.setCustomParam("resultDatas", NewGzipUtils.compressToBase64(resultDatas));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        erpReceiveDimensionPlugin.getView().showForm(parameter);
    }

    /**
     * 预览树
     *
     */
    @SuppressWarnings("unchecked")
    public static void afterBindData_preview(ErpReceivePreviewPlugin erpReceivePreviewPlugin) {
        if(erpReceivePreviewPlugin==null) {
            return;
        }
        //需要解析的数据
        String storedatastring = (String)erpReceivePreviewPlugin.getView().getFormShowParameter().getCustomParam("resultDatas");
        if(kd.epm.eb.common.utils.StringUtils.isEmpty(storedatastring)){
            return;
        }
        // Decodes the result map written by taskAsyncPreviewTree.
        Map<Long, ReceiveMemberTreeNode> resultDatas = (Map<Long, ReceiveMemberTreeNode>) NewGzipUtils.unCompressFormBase64(storedatastring);

        erpReceivePreviewPlugin.getModel().beginInit();
        // One grid row is created for each map entry. Filling is depth-first from the roots, so
        // this count assumes every node is reachable from a root.
        if(!resultDatas.isEmpty()) {
            erpReceivePreviewPlugin.getModel().batchCreateNewEntryRow(ENTRY_entryentity,resultDatas.size());
        }
        Counter counter = new Counter();
        List<Integer> rows = new ArrayList<>(16);
        for (ReceiveMemberTreeNode node : resultDatas.values()) {
            // Nodes with a parent id are skipped here and are reached through their root's
            // children instead.
            if(IDUtils.isNotNull(node.getPid())) {
                continue;
            }
            rows.add(fillPreviewTreeNode(erpReceivePreviewPlugin,node,counter));
        }
        erpReceivePreviewPlugin.getModel().endInit();
        if(!rows.isEmpty()) {
            TreeEntryGrid grid = (TreeEntryGrid)erpReceivePreviewPlugin.getControl(ENTRY_entryentity);
            int[] rowindexes = new int[rows.size()];
            for (int i = 0; i < rows.size(); i++) {
                rowindexes[i] = rows.get(i);
            }
            // Only the root rows are expanded; deeper levels start collapsed.
            grid.expand(rowindexes);
        }
        erpReceivePreviewPlugin.getView().updateView(ENTRY_entryentity);
    }

    /**
     * Writes a node and its descendants in pre-order. The counter's size is the next free row and
     * is raised before the children. Example: root A with children B and C fills rows 0, 1 and 2,
     * and returns 0 for A.
     */
    public static int fillPreviewTreeNode(ErpReceivePreviewPlugin erpReceivePreviewPlugin, ReceiveMemberTreeNode node, Counter counter) {
        if(node==null || erpReceivePreviewPlugin==null || counter ==null) {
            return -1;
        }
        int row = counter.getSize();
        DynamicObject entry = erpReceivePreviewPlugin.getModel().getEntryRowEntity(ENTRY_entryentity,row);
        counter.addOne();
        entry.set("id",node.getId());
        entry.set("pid",node.getPid());
        entry.set(COL_receivename,node.getTargetName());
        entry.set(COL_receivenumber,node.getTargetNumber());
        entry.set("originname",node.getOriginName());
        entry.set("originNumber",node.getOriginNumber());
        // Any non-null child list, even an empty one, makes the row a group.
        entry.set("isgroupnode",node.getChildren() != null);

        if(node.getChildren() != null) {
            for (ReceiveMemberTreeNode child : node.getChildren()) {
                fillPreviewTreeNode(erpReceivePreviewPlugin,child,counter);
            }
        }

        return row;
    }
}
