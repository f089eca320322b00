package kd.epm.eb.common.utils.tree;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.compress.CompressParams;
import kd.epm.eb.common.utils.compress.CompressUtils;
import kd.epm.eb.common.utils.compress.object.node.Node2Array;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;

/**
 * The search of the two trees of the system import pages: the members whose number or name holds
 * the text, found in the tree kept in the page cache (searchTree) or in the data store (the entity
 * with the filters, by long number), are stepped through one a search, down or up; a hit the tree
 * has not loaded yet is loaded first through the consumer (the page loads its ancestors and names
 * the node to focus). The hits, the text and the current hit are kept in the page cache.
 */
public class TreeSearchUtils {
    private static final TreeSearchUtils INSTANCE = new TreeSearchUtils();
    /**
     * The tree last kept under each key of a page, with its packed text: while the page still holds
     * that text, a read gives the tree itself, so the page and the tools that change its trees (the
     * search, the move) work on one tree.
     */
    private static final Map<IPageCache, Map<String, Object[]>> TREES = Collections.synchronizedMap(new WeakHashMap<>());

    public static TreeSearchUtils get() {
        return INSTANCE;
    }

    /** What a search works on and what it gives back to the page's consumer. */
    public static class TreeSearchData {
        public IFormView formView;
        public IPageCache pageCache;
        public TreeView treeView;
        public String searchText;
        public Long modelId;
        public Long dimensionId;
        public Long viewId;
        public String entityNumber;
        /** The org view type of an organisation source. */
        public String type;
        public QFilter[] filters;
        /** Search the tree in the page cache rather than the data store. */
        public boolean searchTree;
        /** Down (the next hit) or up (the one before). */
        public boolean down = true;

        public String CACHE_KEY_ALL_TREE;
        public String CACHE_KEY_RESULT;
        public String CACHE_KEY_SEARCH_TEXT;
        public String CACHE_KEY_CURRENT;
        public String CACHE_KEY_CURRENT_INDEX;

        public String SEARCH_ID_FIELD = "id";
        public String SEARCH_NUMBER_FIELD = "number";
        public String SEARCH_NAME_FIELD = "name";
        public String SEARCH_PARENT_FIELD = "parent";

        /** Loads the current hit's ancestors into the tree; may name the node to focus (forceNode). */
        public Consumer<TreeSearchData> consumer;
        /** The tree searched (the page's whole tree). */
        public TreeNode root;
        /** The hit of the data store being stepped to (id, number, name, parent, long number). */
        public DynamicObject current;
        /** Set false by the consumer when the hit's ancestors could not be loaded. */
        public boolean step = true;
        public TreeNode forceNode;
    }

    /** Forgets the hits, the text and the current hit of the search. */
    public TreeSearchUtils clearSearchCache(TreeSearchData data) {
        IPageCache pageCache = data.pageCache;
        if (data.CACHE_KEY_RESULT != null) {
            pageCache.removeBigObject(data.CACHE_KEY_RESULT);
        }
        if (data.CACHE_KEY_SEARCH_TEXT != null) {
            pageCache.remove(data.CACHE_KEY_SEARCH_TEXT);
        }
        if (data.CACHE_KEY_CURRENT != null) {
            pageCache.remove(data.CACHE_KEY_CURRENT);
        }
        if (data.CACHE_KEY_CURRENT_INDEX != null) {
            pageCache.remove(data.CACHE_KEY_CURRENT_INDEX);
        }
        return this;
    }

    /** Goes to the next (or the previous) hit of the text and focuses it in the tree. */
    public void searchTree(TreeSearchData data) {
        IPageCache pageCache = data.pageCache;
        String text = data.searchText == null ? "" : data.searchText.trim();
        if (text.isEmpty()) {
            return;
        }
        data.root = getCacheTreeNode(pageCache, data.CACHE_KEY_ALL_TREE);
        List<String> hits;
        String cached = pageCache.getBigObject(data.CACHE_KEY_RESULT);
        if (text.equals(pageCache.get(data.CACHE_KEY_SEARCH_TEXT)) && cached != null) {
            hits = JSON.parseArray(cached, String.class);
        } else {
            hits = data.searchTree ? treeHits(data.root, text) : storeHits(data, text);
            pageCache.putBigObject(data.CACHE_KEY_RESULT, JSON.toJSONString(hits));
            pageCache.put(data.CACHE_KEY_SEARCH_TEXT, text);
            pageCache.remove(data.CACHE_KEY_CURRENT_INDEX);
        }
        if (hits.isEmpty()) {
            data.formView.showTipNotification(ResManager.loadKDString("未找到匹配项。", "TreeSearchUtils_0", "epm-eb-common"));
            return;
        }
        String indexText = pageCache.get(data.CACHE_KEY_CURRENT_INDEX);
        int index;
        if (indexText == null) {
            index = data.down ? 0 : hits.size() - 1;
        } else {
            // past either end the search goes round
            index = Integer.parseInt(indexText) + (data.down ? 1 : -1);
            index = (index + hits.size()) % hits.size();
        }
        String hitId = hits.get(index);
        pageCache.put(data.CACHE_KEY_CURRENT_INDEX, String.valueOf(index));
        pageCache.put(data.CACHE_KEY_CURRENT, hitId);
        TreeNode node = data.root == null ? null : data.root.getTreeNode(hitId);
        if (node == null && !data.searchTree && data.consumer != null) {
            data.current = QueryServiceHelper.queryOne(data.entityNumber, data.SEARCH_ID_FIELD + "," + data.SEARCH_NUMBER_FIELD
                    + "," + data.SEARCH_NAME_FIELD + "," + data.SEARCH_PARENT_FIELD + ",longnumber",
                    new QFBuilder(data.SEARCH_ID_FIELD, "=", Long.valueOf(hitId)).toArray());
            data.consumer.accept(data);
            if (data.root != null) {
                cacheTreeNode(pageCache, data.CACHE_KEY_ALL_TREE, data.root, null);
                node = data.root.getTreeNode(hitId);
            }
            if (node == null) {
                node = data.forceNode;
            }
        }
        if (node != null && data.treeView != null) {
            if (node.getParentid() != null && !node.getParentid().isEmpty()) {
                data.treeView.expand(node.getParentid());
            }
            data.treeView.focusNode(node);
        }
    }

    /** The ids of the nodes of the tree whose text holds the text, in tree order. */
    private static List<String> treeHits(TreeNode root, String text) {
        List<TreeNode> found = new ArrayList<>();
        if (root != null) {
            root.getTreeNodeListByText(found, text, Integer.MAX_VALUE);
        }
        List<String> ids = new ArrayList<>(found.size());
        found.forEach(node -> ids.add(node.getId()));
        return ids;
    }

    /** The ids of the records of the entity (within the filters) whose number or name holds the text, by long number. */
    private static List<String> storeHits(TreeSearchData data, String text) {
        QFBuilder builder = new QFBuilder();
        if (data.filters != null) {
            for (QFilter filter : data.filters) {
                builder.add(filter);
            }
        }
        builder.add(new QFilter(data.SEARCH_NUMBER_FIELD, "like", "%" + text + "%")
                .or(data.SEARCH_NAME_FIELD, "like", "%" + text + "%"));
        List<String> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(data.entityNumber, data.SEARCH_ID_FIELD, builder.toArray(), "longnumber")) {
            ids.add(row.getString(data.SEARCH_ID_FIELD));
        }
        return ids;
    }

    /**
     * Keeps a tree in the page cache, compressed: flattened (Node2Array) to the properties the
     * parameters name, or whole (serialized) without parameters.
     */
    public static void cacheTreeNode(IPageCache pageCache, String cacheKey, TreeNode node, CompressParams params) {
        if (node == null) {
            pageCache.removeBigObject(cacheKey);
            return;
        }
        String packed;
        if (params == null) {
            packed = "S" + ObjectSerialUtil.toByteSerialized(node);
        } else {
            packed = "A" + JSON.toJSONString(Node2Array.get().toArray(node, params.getProperties(), params.getCompressProperties()));
        }
        String value = Base64.getEncoder().encodeToString(CompressUtils.get().compressByDeflater(packed));
        pageCache.putBigObject(cacheKey, value);
        TREES.computeIfAbsent(pageCache, page -> new HashMap<>()).put(cacheKey, new Object[]{value, node});
    }

    /** The tree kept under the key, or null. */
    public static TreeNode getCacheTreeNode(IPageCache pageCache, String cacheKey) {
        String cached = cacheKey == null ? null : pageCache.getBigObject(cacheKey);
        if (cached == null || cached.isEmpty()) {
            return null;
        }
        Map<String, Object[]> trees = TREES.computeIfAbsent(pageCache, page -> new HashMap<>());
        Object[] kept = trees.get(cacheKey);
        if (kept != null && cached.equals(kept[0])) {
            return (TreeNode) kept[1];
        }
        String packed = CompressUtils.get().unCompressByInflater(Base64.getDecoder().decode(cached));
        TreeNode node;
        if (packed.startsWith("S")) {
            node = ObjectSerialUtil.deSerializedBytes(packed.substring(1));
        } else {
            List<Object[]> rows = new ArrayList<>();
            for (Object row : JSON.parseArray(packed.substring(1))) {
                rows.add(((JSONArray) row).toArray());
            }
            node = Node2Array.get().fromArray(rows);
        }
        trees.put(cacheKey, new Object[]{cached, node});
        return node;
    }
}
