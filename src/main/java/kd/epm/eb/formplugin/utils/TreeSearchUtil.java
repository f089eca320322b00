/*
 * Searches a tree cached in the page cache for nodes whose text, or optionally whose "number",
 * contains the search text, and steps through the hits in a form's tree view. searchMember decodes
 * the cached tree, collects the hits, focuses the first one and expands its ancestors. It then
 * stores the hit list gzip-compressed and a focus index of "0" under keys taken from
 * TreeSearchParam. getLeftOrRight reads that list and index back, moves the index one step in the
 * param's direction and focuses that hit, so it depends on an earlier successful searchMember with
 * the same keys. An optional ITreeSearchVirtual replaces the default matching and node selection.
 */
package kd.epm.eb.formplugin.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.Predicate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.tree.Recorder;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.eb.common.utils.compress.object.node.Node2Array;

import org.jetbrains.annotations.NotNull;

/**
 * 左右查询工具类
 */
public class TreeSearchUtil {

    /**
     * Used by getCompressTreeNode to log its decode statistics.
     */
    public static final Log log = LogFactory.getLog(TreeSearchUtil.class);

    public static final String SEARCHCONTROL = "searchap";
    public static final String SEARCH_BEFORE ="searchbefore";
    public static final String SEARCH_NEXT = "searchnext";

    /**
     * Caps how many ancestors expand opens, so a chain deeper than 20 stays partly collapsed and a
     * cycle in parent ids cannot loop forever.
     */
    public static final int MAX_lEVEL = 20;
    public static final String TREE_KEY = "treeviewap";
    public static final String FOCUS = "focus";
    public static final String RESULT_LIST = "resultList";
    public static final String TREE_CACHE_NAME = "treeCacheName";
    public static final String OLD_NODE_CACHE_NAME = "oldNodeCacheName";

    public static boolean CONTROL_SET_ORG_FLAG=false;

    /**
     * Bundles the tree control key with the page cache keys that searchMember, getLeftOrRight and
     * clearSearchPageCache must share. The suffix constructors append the suffix to the result,
     * focus and old-node keys but not to the tree cache key. For example, suffix "2" gives
     * "resultList2", "focus2" and "oldNodeCacheName2", so two trees on one page keep separate
     * search state.
     */
    public static class TreeSearchParam {
        private String treeKey;
        private String treeCacheName;
        private String resultList;
        private String focus;
        private String oldNodeCacheName;
        /**
         * When true, searchMember drops the root from the hits, but only if the root is the first
         * hit.
         */
        private boolean skipRoot;
        /**
         * Direction used by getLeftOrRight; defaults to LEFT.
         */
        private SearchBtnStatus status = SearchBtnStatus.LEFT;

        public TreeSearchParam() {
            this(TREE_KEY, TREE_CACHE_NAME, RESULT_LIST, FOCUS, OLD_NODE_CACHE_NAME);
        }
        @Deprecated
        public TreeSearchParam(String treeKey) {
            this(treeKey, TREE_CACHE_NAME, RESULT_LIST, FOCUS, OLD_NODE_CACHE_NAME);
        }
        public TreeSearchParam(String treeKey, String treeCacheName) {
            this(treeKey, treeCacheName, RESULT_LIST, FOCUS, OLD_NODE_CACHE_NAME);
        }
        public TreeSearchParam(String treeKey, SearchBtnStatus status) {
            this(treeKey, TREE_CACHE_NAME, RESULT_LIST, FOCUS, OLD_NODE_CACHE_NAME, status);
        }
        public TreeSearchParam(String treeKey, String treeCacheName, String suffix) {
            this(treeKey, treeCacheName, RESULT_LIST+ suffix, FOCUS+ suffix, OLD_NODE_CACHE_NAME+ suffix);
        }
        public TreeSearchParam(String treeKey, String treeCacheName, String suffix,SearchBtnStatus status) {
            this(treeKey, treeCacheName, RESULT_LIST+ suffix, FOCUS+ suffix, OLD_NODE_CACHE_NAME+ suffix, status);
        }
        @Deprecated
        public TreeSearchParam(String treeKey, String treeCacheName, SearchBtnStatus status) {
            this(treeKey, treeCacheName, RESULT_LIST, FOCUS, OLD_NODE_CACHE_NAME, status);
        }
        @Deprecated
        public TreeSearchParam(String treeKey, String treeCacheName, String resultList, String focus, String oldNodeCacheName) {
            this.treeKey = treeKey;
            this.treeCacheName = treeCacheName;
            this.resultList = resultList;
            this.focus = focus;
            this.oldNodeCacheName = oldNodeCacheName;
        }
        @Deprecated
        public TreeSearchParam(String treeKey, String treeCacheName, String resultList,String focus, String oldNodeCacheName
                ,SearchBtnStatus status) {
            this(treeKey, treeCacheName, resultList, focus, oldNodeCacheName);
            this.status = status;
        }

        public String getTreeKey() {
            return treeKey;
        }
        public SearchBtnStatus getStatus() {
            return status;
        }
        public String getTreeCacheName() {
            return treeCacheName;
        }
        public String getResultList() {
            return resultList;
        }
        public String getFocus() {
            return focus;
        }
        public boolean isSkipRoot() {
            return skipRoot;
        }
        public void setSkipRoot(boolean skipRoot) {
            this.skipRoot = skipRoot;
        }
        public String getOldNodeCacheName() {
            return oldNodeCacheName;
        }

        /**
         * Chooses getCompressTreeNode over getTreeNode when searchMember and getLeftOrRight decode
         * the cached tree.
         */
        private boolean nodeCompress = false;
        public void setNodeCompress(boolean nodeCompress) {
            this.nodeCompress = nodeCompress;
        }
        protected boolean isNodeCompress(){
            return this.nodeCompress;
        }
    }

    public enum SearchBtnStatus {
        LEFT, RIGHT
    }

    /**
     * Opens the ancestor chain of a node so that it becomes visible, working from the node's
     * parent id upward. The loop stops when an id is not in the tree, when a parent id is empty or
     * when the next parent is the root. For a chain root→A→B→C with parentid B, it expands B, then
     * A, then stops, so the root is expanded only when parentid is the root's own id.
     */
    public static void expand(String parentid, TreeView treeView, TreeNode root) {
        if (root == null
                || treeView == null
                || StringUtils.isEmpty(parentid)) {
            return;
        }
        // The id-to-node map is rebuilt from the whole tree on every call.
        Map<String, TreeNode> outRefMap = new HashMap<>(16);
        getNode2Map(root, outRefMap);
        for (int i = 0; i < MAX_lEVEL; i++) {
            TreeNode treeNode = outRefMap.get(parentid);
            if (treeNode == null) {
                break;
            }
            treeView.expand(treeNode.getId());
            parentid = treeNode.getParentid();
            if (StringUtils.isEmpty(parentid)
                    || parentid.equals(root.getId())) {
                break;
            }
        }
    }

    public static void searchMember(String text, IFormView view, IPageCache pageCache, TreeSearchParam param) {
        searchMember( text,  view,  pageCache,  param, false) ;
    }

    public static void searchMember(String text, IFormView view, IPageCache pageCache, TreeSearchParam param,
                                    boolean isQueryNumber) {
        searchMember( text,  view,  pageCache,  param, isQueryNumber,null);
    }

    /**
     * Returns null when the text is empty or no tree is cached, and returns an empty list when
     * nothing matches; both cases show a tip. On an empty search text, the result key is also set
     * to null in plain cache storage.
     */
    public static List<TreeNode> searchMember(String text, IFormView view, IPageCache pageCache, TreeSearchParam param,
                                    boolean isQueryNumber,ITreeSearchVirtual searchUtils) {
        if (text == null || "".equals(text)) {
            pageCache.put(param.getResultList(), null);
            view.showTipNotification(ResManager.loadKDString("请搜索需要的内容。", "TreeSearchUtil_0", "epm-eb-formplugin", new Object[0]));
            return null;
        }
        String treeCache = pageCache.get(param.getTreeCacheName());
        if (treeCache == null) {
            view.showTipNotification(ResManager.loadKDString("暂无相关数据。", "TreeSearchUtil_1", "epm-eb-formplugin", new Object[0]));
            return null;
        }

        // The cached tree is decoded again on every search, so later edits to the returned nodes
        // do not change the cache.
        TreeNode root;
        if(param.isNodeCompress()){
            root = getCompressTreeNode(treeCache);
        }else
            root = getTreeNode(treeCache);

        // The default search walks the tree depth-first in pre-order and tests the root first, so
        // the root can only appear at index 0.
        List<TreeNode> nodes =searchUtils!=null? searchUtils.startSearch(root, text, isQueryNumber)
                :seekChildrenIf(root, p -> isMatch(p, text, isQueryNumber));
        if (!nodes.isEmpty() && param.isSkipRoot()) {
            if (nodes.get(0).equals(root)) {
                nodes.remove(0);
            }
        }
        if (!nodes.isEmpty()) {
            selectNode(nodes.get(0), getControl(view, param.getTreeKey()), root, pageCache, param.getOldNodeCacheName(),searchUtils);
            // The focus index is reset to "0" so that the first getLeftOrRight step moves from the
            // hit that was just focused.
            putCacheNodes(pageCache,param.getResultList(),nodes);
            pageCache.put(param.getFocus(), "0");
        } else {
            // With no hits, the node cached under the old-node key gets its colour cleared and is
            // pushed back to the tree before all search state is removed.
            TreeNode old = F7TreeUtils.getCacheTreeNodeData(pageCache, param.getOldNodeCacheName());
            if (old != null) {
                old.setColor("");
                getControl(view, param.getTreeKey()).updateNode(old);
            }
            clearSearchPageCache(pageCache, param);
            view.showTipNotification(ResManager.loadKDString("暂无相关数据。", "TreeSearchUtil_1", "epm-eb-formplugin", new Object[0]));
        }
        return nodes;
    }


    /**
     * 压缩后存入搜索结果节点
     */
    public static void putCacheNodes(@NotNull IPageCache pageCache, @NotNull String pageCacheKey, List<TreeNode> nodes) {
        if (nodes == null) {
            putSearchCache(pageCache,pageCacheKey,null);
        } else {
            putSearchCache(pageCache,pageCacheKey,NewGzipUtils.compress(TreeNodeUtils.getBaseClone(nodes)));
        }
    }


    /**
     * 从缓存读取并解压搜索结果节点
     */
    public static List<TreeNode> getNodesByCache(@NotNull IPageCache pageCache, @NotNull String pageCacheKey) {
        return getNodesByCache( pageCache,  pageCacheKey,null) ;
    }
    /**
     * Case-insensitive substring test on the node text. If that fails and isQueryNumber is set,
     * the same test runs on the "number" entry of the node's data map. An empty text matches every
     * node. For example, "cash" matches the text "Petty Cash", or, with isQueryNumber, a node
     * whose number is "CASH01".
     */
    public static boolean isMatch(TreeNode node, String text, boolean isQueryNumber) {
        if (node == null) {
            return false;
        }

        if (StringUtils.isEmpty(text)) {
            return true;
        }

        boolean isMatch = node.getText().toLowerCase().contains(text.toLowerCase());

        if (!isMatch && isQueryNumber) {
            String number = getNumber(node);
            isMatch = number != null && number.toLowerCase().contains(text.toLowerCase());
        }

        return isMatch;
    }

     /**
      * Reads from big-object storage, which is separate from the plain get/put entries used for
      * the focus index.
      */
     public static String getSearchCache(@NotNull IPageCache pageCache, @NotNull String pageCacheKey) {
        return pageCache.getBigObject(pageCacheKey);
     }
     public static void putSearchCache(@NotNull IPageCache pageCache, @NotNull String pageCacheKey,String cacheData) {
        pageCache.putBigObject(pageCacheKey,cacheData);
     }
    /**
     * Returns null when nothing is cached under the key, and shows a tip only if a view is given.
     * Otherwise it decompresses the list that putCacheNodes stored.
     */
    public static List<TreeNode> getNodesByCache(@NotNull IPageCache pageCache, @NotNull String pageCacheKey,IFormView formView){
        List<TreeNode> nodes = null;
        String cacheData = getSearchCache(pageCache, pageCacheKey);
        if (StringUtils.isNotEmpty(cacheData)) {
            nodes = (List<TreeNode>) NewGzipUtils.unCompress(cacheData);
        }else if(formView!=null){
            formView.showTipNotification(ResManager.loadKDString("未找到匹配项。"
                    , "TreeSearchUtil_4", "epm-eb-formplugin", new Object[0]));
        }
        return nodes;
    }
    /**
     * Returns null unless the node data is a Map whose "number" value is a String.
     */
    private static String getNumber(TreeNode node) {
        if (node.getData() instanceof Map) {

            Object obj = ((Map)node.getData()).get("number");

            if (obj instanceof String) {
                return (String) obj;
            }
        }

        return null;
    }

    /**
     * Removes the result key from both plain and big-object storage, because the empty-text path
     * of searchMember writes it to plain storage while putCacheNodes writes big objects.
     */
    public static void clearSearchPageCache(IPageCache cache, TreeSearchParam param) {
        cache.remove(param.getResultList());
        cache.removeBigObject(param.getResultList());
        cache.remove(param.getFocus());
        cache.remove(param.getOldNodeCacheName());
    }

    private static void selectNode(TreeNode fnode, TreeView tree, TreeNode root, IPageCache pageCache, String oldNodeCacheName) {
        selectNode( fnode, tree, root, pageCache, oldNodeCacheName,null) ;
    }
    /**
     * Does nothing for a null node or tree. Without a custom handler, it focuses a base clone of
     * the node and expands its parent chain against the given root.
     */
    private static void selectNode(TreeNode fnode, TreeView tree, TreeNode root, IPageCache pageCache, String oldNodeCacheName
            ,ITreeSearchVirtual searchUtils) {
        if (fnode == null || tree == null) {
            return;
        }
        if(searchUtils==null){
            tree.focusNode(TreeNodeUtils.getBaseClone(fnode));
            expand(fnode.getParentid(), tree, root);
        }else{
            searchUtils.selectNode( fnode, tree, root);
        }
    }

    /**
     * 左右查询
     * isNodeCompress参数为true时，treeNodeCache从缓存中获取的数据需要使用压缩的获取树数据方法
     */
    public static void getLeftOrRight(IPageCache pageCache,IFormView view,TreeSearchParam param) {
        getLeftOrRight( pageCache, view, param,null);
    }
    /**
     * Returns the full hit list after moving the focus, or null when there are no cached hits, at
     * either end of the list, or when the status is neither LEFT nor RIGHT. The focus entry must
     * hold an integer written by searchMember; a missing entry makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static List<TreeNode>  getLeftOrRight(IPageCache pageCache,IFormView view,TreeSearchParam param
            ,ITreeSearchVirtual searchUtils) {
        List<TreeNode> rowList=getNodesByCache(pageCache, param.getResultList(), view);
        if(rowList==null){
            view.showTipNotification(ResManager.loadKDString("未找到匹配项。", "TreeSearchUtil_4", "epm-eb-formplugin", new Object[0]));
            return null;
        }
        int rowCount=Integer.parseInt(pageCache.get(param.getFocus()));
        // For example, with three hits and focus "1", LEFT moves to 0, while RIGHT from 2 only
        // shows the last-record tip and leaves the index as it is.
        if(SearchBtnStatus.LEFT==param.getStatus()) {
            if(0 == rowCount) {
                view.showTipNotification(ResManager.loadKDString("当前选中的是第一条记录。", "TreeSearchUtil_2", "epm-eb-formplugin", new Object[0]));
                return null;
            }
            rowCount--;
        }else if(SearchBtnStatus.RIGHT==param.getStatus()) {
            if(rowList.size()-1 == rowCount) {
                view.showTipNotification(ResManager.loadKDString("当前选中的是最后一条记录。", "TreeSearchUtil_3", "epm-eb-formplugin", new Object[0]));
                return null;
            }
            rowCount++;
        }else {
            return null;
        }
        // The new index is stored before the node is selected, so the next step continues from
        // here.
        pageCache.put(param.getFocus(), String.valueOf(rowCount));
        TreeNode focusNode=rowList.get(rowCount);
        TreeNode root;
        if(param.isNodeCompress()){
            // The tree is decoded from the cache again on each step, and its root is used only to
            // expand ancestors.
            root = getCompressTreeNode(pageCache.get(param.getTreeCacheName()));
        }else
            root = getTreeNode(pageCache.get(param.getTreeCacheName()));
        selectNode(focusNode, getControl(view, param.getTreeKey()), root, pageCache, param.getOldNodeCacheName(),searchUtils);
        return rowList;
    }

    private static TreeNode getTreeNode(String treeNodeCache) {
        return F7TreeUtils.getCacheTreeNodeData(treeNodeCache);
    }
    /**
     * Reads the cached string through F7TreeUtils into JSON holding one Object[] per node, which
     * Node2Array turns back into a tree. The statistics are logged in the finally block, so they
     * are written even when decoding fails.
     */
    private static TreeNode getCompressTreeNode(String treeNodeCache) {
        LogStats stats = new LogStats("budget-tree-log : ");
        try {
            String cacheJson = F7TreeUtils.getCacheData(treeNodeCache,stats);
            List<Object[]> nodes = SerializationUtils.fromJsonStringToList(cacheJson,  Object[].class);
            return Node2Array.get().fromArray(nodes);
        } finally {
            log.info(stats.toString());
        }
    }
    private static TreeView getControl(IFormView view, String treeKey) {
        return (TreeView) view.getControl(treeKey);
    }

    /**
     * Pre-order depth-first collection of every node that passes the predicate, root included,
     * with children visited in list order. A null root yields an empty list. The Recorder holds
     * the list so that the recursive lambdas can add to it.
     */
    public static List<TreeNode> seekChildrenIf(TreeNode root, Predicate<TreeNode> p) {
        if (root == null) {
            return new ArrayList<>(1);
        }

        Recorder<List<TreeNode>> r = new Recorder<>(new ArrayList<>(16));

        if (p.test(root)) {
            r.getRecord().add(root);
        }

        if (root.getChildren() != null) {
            cycleSeekNodes(root, p, r);
        }

        return r.getRecord();
    }

    private static void cycleSeekNodes(TreeNode node, Predicate<TreeNode> p, Recorder<List<TreeNode>> r) {
        node.getChildren().forEach(t -> {
            if (p.test(t)) {
                r.getRecord().add(t);
            }

            if (t.getChildren() != null) {
                cycleSeekNodes(t, p, r);
            }
        });
    }

    /**
     * Fills the map with every node keyed by id in pre-order, so if two nodes share an id the
     * later one replaces the earlier.
     */
    public static void getNode2Map(TreeNode root, Map<String, TreeNode> outRefMap) {
        outRefMap.put(root.getId(), root);

        if (root.getChildren() == null) {
            return;
        }

        for (TreeNode treeNode : root.getChildren()) {
            getNode2Map(treeNode, outRefMap);
        }
    }

    /**
     * Flattens the tree in pre-order with the root first. For root→(A→C, B), the result is root,
     * A, C, B.
     */
    public static List<TreeNode> getNodeList(TreeNode root) {
        Recorder<List<TreeNode>> r = new Recorder<>(new ArrayList<>(16));
        r.getRecord().add(root);

        if (root.getChildren() != null) {
            addChildren2List(root, r);
        }

        return r.getRecord();
    }

    /**
     * Each child is added before its own children, whether it is a leaf or not.
     */
    private static void addChildren2List(TreeNode node, Recorder<List<TreeNode>> r) {
        node.getChildren().forEach(t -> {
            if (t.getChildren() != null) {
                r.getRecord().add(t);
                addChildren2List(t, r);
            } else {
                if (t != null) {
                    r.getRecord().add(t);
                }
            }
        });
    }
    /**
     * Flattens the tree level by level, breadth-first. For root→(A→C, B), the result is root, A,
     * B, C, unlike the depth-first order of getNodeList.
     */
    public static Queue<TreeNode> getQueue(TreeNode root) {
        Queue<TreeNode> queue = new LinkedList<>();
        Queue<TreeNode> result = new LinkedList<>();
        queue.add(root);
        while (!queue.isEmpty()){
            TreeNode node=queue.poll();
            result.add(node);
            List<TreeNode> children=node.getChildren();
            if(children!=null){
                for (TreeNode child:children){
                    queue.add(child);
                }
            }
        }
        return result;
    }
	
}
