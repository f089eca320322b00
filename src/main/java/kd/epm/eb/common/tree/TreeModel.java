package kd.epm.eb.common.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTree;

/** A tree of catalogue nodes: search by id, the ids of a subtree, and a copy kept in the page cache. */
public class TreeModel {

    private static final String CACHE_KEY = "treemodel";

    private final ITreeNode root;

    public TreeModel(ITreeNode root) {
        this.root = root;
    }

    public ITreeNode getRoot() {
        return root;
    }

    /** The node with the id, or null. */
    public ITreeNode searchByNodeId(Long id) {
        return id == null ? null : search(root, id);
    }

    private static ITreeNode search(ITreeNode node, Long id) {
        if (node == null) {
            return null;
        }
        if (id.equals(node.getId())) {
            return node;
        }
        for (ITreeNode child : node.getChildren()) {
            ITreeNode found = search(child, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The ids of the node's subtree, the node's own id first when included. */
    public List<Long> seekChildrenByGivenNodeIds(long nodeId, boolean includeSelf) {
        List<Long> ids = new ArrayList<>();
        ITreeNode node = searchByNodeId(nodeId);
        if (node != null) {
            if (includeSelf) {
                ids.add(node.getId());
            }
            collect(node, ids);
        }
        return ids;
    }

    private static void collect(ITreeNode node, List<Long> ids) {
        for (ITreeNode child : node.getChildren()) {
            ids.add(child.getId());
            collect(child, ids);
        }
    }

    /** Keeps the tree in the page cache, as a list of nodes with their parents' ids. */
    public void cache2page(IPageCache pageCache) {
        JSONArray nodes = new JSONArray();
        if (root != null) {
            flatten(root, null, nodes);
        }
        pageCache.put(CACHE_KEY, nodes.toJSONString());
    }

    private static void flatten(ITreeNode node, Long parentId, JSONArray nodes) {
        JSONObject obj = new JSONObject();
        obj.put("id", node.getId());
        obj.put("parentId", parentId);
        obj.put("name", node.getName());
        if (node instanceof TemplateCataLogTree) {
            TemplateCataLogTree t = (TemplateCataLogTree) node;
            obj.put("number", t.getNumber());
            obj.put("seq", t.getSeq());
            obj.put("data", t.getData());
        }
        nodes.add(obj);
        for (ITreeNode child : node.getChildren()) {
            flatten(child, node.getId(), nodes);
        }
    }

    /** The tree kept in the page cache by cache2page; an empty tree when there is none. */
    public static TreeModel toTreeModel(IPageCache pageCache) {
        String json = pageCache.get(CACHE_KEY);
        if (json == null || json.isEmpty()) {
            return new TreeModel(null);
        }
        JSONArray nodes = JSON.parseArray(json);
        Map<Long, TemplateCataLogTree> byId = new HashMap<>(nodes.size());
        TemplateCataLogTree root = null;
        for (int i = 0; i < nodes.size(); i++) {
            JSONObject obj = nodes.getJSONObject(i);
            TemplateCataLogTree node = new TemplateCataLogTree(obj.getLong("id"), obj.getString("name"), obj.getString("number"));
            node.setSeq(obj.getIntValue("seq"));
            node.setData(obj.getBooleanValue("data"));
            byId.put(node.getId(), node);
            TemplateCataLogTree parent = byId.get(obj.getLong("parentId"));
            if (parent == null) {
                if (root == null) {
                    root = node;
                }
            } else {
                node.setParent(parent);
                parent.getChildren().add(node);
            }
        }
        return new TreeModel(root);
    }

    /** Shows the tree in the tree control (its root expanded) and gives its root node; null for no tree. */
    public TreeNode buildEntryTree(TreeView treeView) {
        if (root == null) {
            return null;
        }
        TreeNode rootNode = toNode(root, "");
        treeView.deleteAllNodes();
        treeView.addNode(rootNode);
        treeView.expand(rootNode.getId());
        return rootNode;
    }

    private static TreeNode toNode(ITreeNode node, String parentId) {
        TreeNode treeNode = new TreeNode(parentId, String.valueOf(node.getId()), node.getName());
        if (!node.getChildren().isEmpty()) {
            List<TreeNode> children = new ArrayList<>();
            for (ITreeNode child : node.getChildren()) {
                children.add(toNode(child, treeNode.getId()));
            }
            treeNode.setChildren(children);
        }
        return treeNode;
    }
}
