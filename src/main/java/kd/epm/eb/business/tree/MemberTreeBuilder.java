package kd.epm.eb.business.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;

/**
 * The member tree of a member F7: the members that the parameter's filters give (its entity,
 * permission and range limits), by parent, each node showing number and/or name as the show type
 * says (account members under their data set's node). The whole tree is kept in the page cache
 * (compressed, under {@link #getCacheTreeKey()}); the tree control gets it whole, or, loaded step
 * by step, the root and its children, and a node with more than {@link #LOAD_LIMIT} children
 * gets them in batches behind a "more" node (id: minus the parent's id).
 */
public class MemberTreeBuilder {
    public static final String CACHE_KEY = "CACHE_F7_TREE_MEMBER_NODE_DATA";
    /** The children a node shows at once when the parameter limits the load. */
    public static final int LOAD_LIMIT = 1000;
    private static final String CACHE_LIMIT_SHOWN = "f7_tree_limit_shown_";

    protected final MemberF7Parameter f7Param;
    protected final LogStats stats;
    private String treeKey;
    /** The members in the tree last created. */
    private int memberCount;
    /** Whether the tree's root is shown: as the control has it unless set. */
    private Boolean showRoot;
    /** Whether accounts hang under their data sets' nodes. */
    private boolean updateDataset = true;

    protected MemberTreeBuilder(MemberF7Parameter f7Param, LogStats stats) {
        this.f7Param = f7Param;
        this.stats = stats;
    }

    public static MemberTreeBuilder get(MemberF7Parameter f7Param) {
        return new MemberTreeBuilder(f7Param, null);
    }

    public static MemberTreeBuilder get(MemberF7Parameter f7Param, LogStats stats) {
        return new MemberTreeBuilder(f7Param, stats);
    }

    /** The tree's control key when a page has several member trees: their caches are kept apart. */
    public MemberTreeBuilder setTreeKey(String treeKey) {
        this.treeKey = treeKey;
        return this;
    }

    public MemberTreeBuilder setShowRoot(boolean showRoot) {
        this.showRoot = showRoot;
        return this;
    }

    /** False: the accounts form their own tree, not grouped under their data sets (one data set is shown). */
    public MemberTreeBuilder setUpdateDataset(boolean updateDataset) {
        this.updateDataset = updateDataset;
        return this;
    }

    public String getCacheTreeKey() {
        return treeKey == null || treeKey.isEmpty() ? CACHE_KEY : CACHE_KEY + "_" + treeKey;
    }

    public static void registerQueryListener(TreeView treeView, TreeNodeQueryListener listener) {
        treeView.addTreeNodeQueryListener(listener);
    }

    public static void registerNodeListener(TreeView treeView, TreeNodeClickListener listener) {
        treeView.addTreeNodeClickListener(listener);
    }

    public static void registerNodeCheckListener(TreeView treeView, TreeNodeCheckListener listener) {
        treeView.addTreeNodeCheckListener(listener);
    }

    public void buildTree(TreeView treeView, IPageCache pageCache) {
        buildTree(treeView, pageCache, null);
    }

    /** Builds the tree anew and ticks the selected members (else those the parameter selects). */
    public void buildTree(TreeView treeView, IPageCache pageCache, Collection<Long> selectIds) {
        if (treeView == null) {
            return;
        }
        TreeNode root = createTree();
        treeView.deleteAllNodes();
        if (root == null) {
            pageCache.removeBigObject(getCacheTreeKey());
        } else {
            F7TreeUtils.cacheTreeNodeData(pageCache, getCacheTreeKey(), root);
            if (memberTree()) {
                pageCache.put("CACHE_TREE_ALL", String.valueOf(memberCount));
            }
            treeView.addNode(shownCopy(root, pageCache));
            treeView.expand(root.getId());
        }
        if (showRoot != null) {
            treeView.setRootVisible(showRoot);
        }
        if (memberTree() && "true".equals(pageCache.get("member_need_var")) && f7Param.isShowVariable()) {
            TreeNode varRoot = VarTreeBuilder.get(f7Param, stats).createTree();
            if (varRoot != null) {
                F7TreeUtils.cacheTreeNodeData(pageCache, VarTreeBuilder.CACHE_KEY, varRoot);
                treeView.addNode(varRoot);
            }
        }
        checkNodes(treeView, root, selectIds);
        log("buildTree " + getCacheTreeKey());
    }

    /** Shows the next batch of a node's children when its "more" node (a negative id) is clicked. */
    public void loadLimit(TreeView treeView, String nodeId, IPageCache pageCache) {
        if (nodeId == null || !nodeId.startsWith("-")) {
            return;
        }
        String parentId = nodeId.substring(1);
        TreeNode root = F7TreeUtils.getCacheTreeNodeData(pageCache, getCacheTreeKey());
        TreeNode parent = root == null ? null : root.getTreeNode(parentId);
        if (parent == null || parent.getChildren() == null) {
            return;
        }
        String shownText = pageCache.get(CACHE_LIMIT_SHOWN + parentId);
        int shown = shownText == null ? LOAD_LIMIT : Integer.parseInt(shownText);
        treeView.deleteNode(nodeId);
        List<TreeNode> children = parent.getChildren();
        int end = Math.min(children.size(), shown + LOAD_LIMIT);
        List<TreeNode> batch = new ArrayList<>(end - shown);
        for (int i = shown; i < end; i++) {
            batch.add(levelCopy(children.get(i), f7Param.stepLoad() ? 0 : Integer.MAX_VALUE, pageCache));
        }
        treeView.addNodes(batch);
        if (end < children.size()) {
            treeView.addNode(moreNode(parentId));
        }
        pageCache.put(CACHE_LIMIT_SHOWN + parentId, String.valueOf(end));
    }

    /**
     * Sends the children of each node to expand (from the tree kept under the cache key), expands
     * them, focuses the node of focusId and ticks the selected members.
     */
    public void stepLoadTree(TreeView treeView, List<String> expandIds, String cacheKey, String focusId,
                             Collection<Long> selectIds, IPageCache pageCache) throws Exception {
        if (treeView == null || expandIds == null) {
            return;
        }
        TreeNode root = F7TreeUtils.getCacheTreeNodeData(pageCache, cacheKey, stats);
        if (root == null) {
            throw new IllegalStateException(ResManager.loadKDString("树的缓存已失效，请重新打开页面。",
                    "MemberTreeBuilder_0", "epm-eb-business"));
        }
        for (String expandId : expandIds) {
            TreeNode node = root.getTreeNode(expandId);
            if (node == null) {
                continue;
            }
            if (node.getChildren() != null && !node.getChildren().isEmpty()) {
                TreeNode shown = levelCopy(node, 1, pageCache);
                treeView.addNodes(shown.getChildren() == null ? new ArrayList<>() : shown.getChildren());
            }
            treeView.expand(expandId);
        }
        if (focusId != null) {
            TreeNode focus = root.getTreeNode(focusId);
            if (focus != null) {
                treeView.focusNode(focus);
            }
        }
        checkNodes(treeView, root, selectIds);
        log("stepLoadTree " + cacheKey + " " + expandIds);
    }

    /** The whole tree of the members, or null when there is none. */
    public TreeNode createTree() {
        boolean isView = f7Param.isView();
        String entity = f7Param.entityNumber();
        if (entity == null || entity.isEmpty()) {
            return null;
        }
        QFBuilder builder = f7Param.filters();
        String idField = isView ? "memberid" : "id";
        Set<Long> permissionIds = f7Param.isVerifyPermission() ? f7Param.getPermissionIds() : null;
        if (permissionIds != null) {
            builder.add(idField, "in", permissionIds.isEmpty() ? Collections.singleton(0L) : permissionIds);
        }
        if (f7Param.getSelectRangeIds() != null && !f7Param.getSelectRangeIds().isEmpty()) {
            builder.add(idField, "in", f7Param.getSelectRangeIds());
        }
        boolean isAccount = SysDimensionEnum.Account.getNumber().equals(f7Param.getDimensionNumber());
        String fields = "id,number,name,parent,longnumber,isleaf,disable" + (isView ? ",memberid" : "")
                + (isAccount ? ",dataset" : "") + extraFields();
        List<DynamicObject> rows = QueryServiceHelper.query(entity, fields, builder.toArray(), f7Param.orderBy());
        // a view's rows stand for the dimension's members: their nodes carry the members' ids
        Map<Long, Long> memberIdOfRow = new LinkedHashMap<>(rows.size());
        for (DynamicObject row : rows) {
            long memberId = isView ? row.getLong("memberid") : 0L;
            memberIdOfRow.put(row.getLong("id"), memberId == 0L ? row.getLong("id") : memberId);
        }
        ShowTypeEnum showType = f7Param.getShowType();
        Map<String, TreeNode> nodes = new LinkedHashMap<>(rows.size());
        for (DynamicObject row : rows) {
            if (!f7Param.isShowLeaf() && row.getBoolean("isleaf")) {
                continue;
            }
            String id = String.valueOf(memberIdOfRow.get(row.getLong("id")));
            Long parentRow = row.getLong("parent");
            Long parentMember = memberIdOfRow.get(parentRow);
            String parentId = parentMember == null ? null : String.valueOf(parentMember);
            TreeNode node = new TreeNode(parentId, id, text(showType, row.getString("number"), row.getString("name")));
            node.setLongNumber(row.getString("longnumber"));
            node.setLeaf(row.getBoolean("isleaf"));
            node.setDisabled(row.getBoolean("disable"));
            node.setData(isAccount ? row.getLong("dataset") : null);
            decorate(node, row);
            nodes.put(id, node);
        }
        memberCount = nodes.size();
        List<TreeNode> roots = new ArrayList<>(2);
        for (TreeNode node : nodes.values()) {
            TreeNode parent = node.getParentid() == null ? null : nodes.get(node.getParentid());
            if (parent == null) {
                roots.add(node);
            } else {
                parent.addChild(node);
            }
        }
        if (isAccount && updateDataset) {
            return accountTree(roots);
        }
        if (roots.isEmpty()) {
            return null;
        }
        if (roots.size() == 1) {
            TreeNode root = roots.get(0);
            root.setParentid("");
            root.setIsOpened(true);
            return root;
        }
        // several tops (a range or a permission cut the tree): under a node of the dimension
        TreeNode root = new TreeNode("", String.valueOf(f7Param.getDimensionId()), f7Param.getDimensionName());
        for (TreeNode top : roots) {
            top.setParentid(root.getId());
            root.addChild(top);
        }
        root.setIsOpened(true);
        return root;
    }

    /** The accounts under their data set's node, the data sets under the dimension's node. */
    private TreeNode accountTree(List<TreeNode> roots) {
        TreeNode root = new TreeNode("", String.valueOf(f7Param.getDimensionId()), f7Param.getDimensionName());
        root.setIsOpened(true);
        Map<Long, TreeNode> datasetNodes = new LinkedHashMap<>(4);
        for (TreeNode top : roots) {
            Long datasetId = top.getData() instanceof Long ? (Long) top.getData() : 0L;
            TreeNode parent = root;
            if (datasetId != 0L) {
                parent = datasetNodes.computeIfAbsent(datasetId, id -> {
                    DynamicObject dataset = QueryServiceHelper.queryOne("eb_dataset", "id,number,name",
                            new QFBuilder("id", "=", id).toArray());
                    String text = dataset == null ? String.valueOf(id) : dataset.getString("name");
                    TreeNode node = new TreeNode(root.getId(), String.valueOf(id), text);
                    root.addChild(node);
                    return node;
                });
            }
            top.setParentid(parent.getId());
            parent.addChild(top);
        }
        return root.getChildren() == null ? null : root;
    }

    protected static String text(ShowTypeEnum showType, String number, String name) {
        if (showType == ShowTypeEnum.NUMBER) {
            return number;
        }
        if (showType == ShowTypeEnum.NUMNAME || showType == ShowTypeEnum.ALL) {
            return number + " " + name;
        }
        return name == null || name.isEmpty() ? number : name;
    }

    /** What the control gets of the whole tree: all of it, or its first level when loaded step by step. */
    private TreeNode shownCopy(TreeNode root, IPageCache pageCache) {
        return levelCopy(root, f7Param.stepLoad() ? 1 : Integer.MAX_VALUE, pageCache);
    }

    /** A copy of the node with its children down to depth levels (at most a batch of each's children). */
    private TreeNode levelCopy(TreeNode node, int depth, IPageCache pageCache) {
        TreeNode copy = new TreeNode(node.getParentid(), node.getId(), node.getText(), node.getData());
        copy.setLongNumber(node.getLongNumber());
        copy.setLongText(node.getLongText());
        copy.setLeaf(node.isLeaf());
        copy.setDisabled(node.isDisabled());
        copy.setIsOpened(node.isOpened());
        List<TreeNode> children = node.getChildren();
        if (children == null || children.isEmpty()) {
            return copy;
        }
        if (depth <= 0) {
            // not loaded yet: an empty list tells the control the node has children to ask for
            copy.setChildren(new ArrayList<>());
            return copy;
        }
        boolean limit = Boolean.TRUE.equals(f7Param.getLoadLimit()) && children.size() > LOAD_LIMIT;
        int end = limit ? LOAD_LIMIT : children.size();
        for (int i = 0; i < end; i++) {
            copy.addChild(levelCopy(children.get(i), depth - 1, pageCache));
        }
        if (limit) {
            copy.addChild(moreNode(node.getId()));
            pageCache.put(CACHE_LIMIT_SHOWN + node.getId(), String.valueOf(end));
        }
        return copy;
    }

    private static TreeNode moreNode(String parentId) {
        TreeNode more = new TreeNode(parentId, "-" + parentId,
                ResManager.loadKDString("更多...", "MemberTreeBuilder_1", "epm-eb-business"));
        more.setLeaf(true);
        more.setCheckable(false);
        return more;
    }

    private void checkNodes(TreeView treeView, TreeNode root, Collection<Long> selectIds) {
        Set<String> ids = new HashSet<>(16);
        if (selectIds != null) {
            selectIds.forEach(id -> ids.add(String.valueOf(id)));
        } else if (f7Param.getSelectIds() != null) {
            ids.addAll(f7Param.getSelectIds());
        }
        if (ids.isEmpty() || root == null) {
            return;
        }
        List<TreeNode> checked = new ArrayList<>(ids.size());
        for (String id : ids) {
            TreeNode node = root.getTreeNode(id);
            if (node != null) {
                checked.add(node);
            }
        }
        treeView.checkNodes(checked);
    }

    /** Further fields of the members that decorate reads. */
    protected String extraFields() {
        return "";
    }

    /** Gives a member's node what a page of its own needs of the member's row. */
    protected void decorate(TreeNode node, DynamicObject row) {
    }

    /** Whether this is the member tree: it counts its members for the page and shows the variables when the page asks. */
    protected boolean memberTree() {
        return true;
    }

    protected void log(String step) {
        if (stats != null) {
            stats.add(step);
        }
    }
}
