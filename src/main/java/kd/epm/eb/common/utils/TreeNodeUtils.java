package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

/**
 * Trees of nodes held in memory (the host's TreeNode): a node's properties are kept in its data as
 * a map; trees are built from flat lists by parent id, walked, cloned, coloured and ticked; the
 * ticked node ids of a page are kept in its page cache.
 */
public class TreeNodeUtils {

    /** The node's property (from its data map), of the caller's type; null when it has none. */
    @SuppressWarnings("unchecked")
    public static <T> T getNodeProperties(String key, TreeNode node) {
        Object data = node == null ? null : node.getData();
        return data instanceof Map ? (T) ((Map<String, Object>) data).get(key) : null;
    }

    /** Sets the node's property in its data map. */
    @SuppressWarnings("unchecked")
    public static void writeProperties(String key, Object value, TreeNode node) {
        if (!(node.getData() instanceof Map)) {
            node.setData(new LinkedHashMap<String, Object>());
        }
        ((Map<String, Object>) node.getData()).put(key, value);
    }

    /** A node of a record: id and parent from the record, the text given, the fields as its data. */
    public static TreeNode createTreeNodeByObject(DynamicObject object, String text, String[] fields) {
        Map<String, Object> data = new LinkedHashMap<>();
        for (String field : fields) {
            Object value = object.get(field);
            data.put(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        Object parent = data.get("parent");
        return new TreeNode(parent == null ? null : String.valueOf(parent), object.getString("id"), text, data);
    }

    /**
     * Hangs each member under its parent (by the "parent" of its data, else its parent id), and the
     * shared members (by parent id) under theirs; returns the root.
     */
    public static TreeNode createTreeContainShare(Map<String, TreeNode> members, TreeNode root,
            Map<String, List<TreeNode>> shareMembers) {
        for (TreeNode node : members.values()) {
            if (node == root) {
                continue;
            }
            Object parent = getNodeProperties("parent", node);
            String parentId = parent != null ? String.valueOf(parent) : node.getParentid();
            TreeNode parentNode = members.get(parentId);
            if (parentNode != null) {
                node.setParentid(parentId);
                parentNode.addChild(node);
            }
        }
        if (shareMembers != null) {
            shareMembers.forEach((parentId, shares) -> {
                TreeNode parentNode = members.get(parentId);
                if (parentNode != null) {
                    shares.forEach(share -> {
                        share.setParentid(parentId);
                        parentNode.addChild(share);
                    });
                }
            });
        }
        return root;
    }

    /** Links the nodes by their parent ids; returns the nodes without a parent among them. */
    public static List<TreeNode> createTree(List<TreeNode> nodes) {
        Map<String, TreeNode> byId = new LinkedHashMap<>();
        for (TreeNode node : nodes) {
            byId.put(node.getId(), node);
        }
        List<TreeNode> roots = new ArrayList<>();
        for (TreeNode node : nodes) {
            TreeNode parent = node.getParentid() == null ? null : byId.get(node.getParentid());
            if (parent == null || parent == node) {
                roots.add(node);
            } else {
                parent.addChild(node);
            }
        }
        return roots;
    }

    /** A copy of the node without its children. */
    @SuppressWarnings("unchecked")
    public static TreeNode getBaseClone(TreeNode node) {
        if (node == null) {
            return null;
        }
        Object data = node.getData() instanceof Map ? new LinkedHashMap<>((Map<String, Object>) node.getData()) : node.getData();
        TreeNode clone = new TreeNode(node.getParentid(), node.getId(), node.getText(), data);
        clone.setLongNumber(node.getLongNumber());
        clone.setLongText(node.getLongText());
        clone.setType(node.getType());
        clone.setLeaf(node.isLeaf());
        clone.setDisabled(node.isDisabled());
        clone.setIsOpened(node.isOpened());
        return clone;
    }

    public static List<TreeNode> getBaseClone(List<TreeNode> nodes) {
        return cloneNode(nodes);
    }

    /** Copies of the nodes, each without children. */
    public static List<TreeNode> cloneNode(List<TreeNode> nodes) {
        List<TreeNode> clones = new ArrayList<>();
        if (nodes != null) {
            nodes.forEach(node -> clones.add(getBaseClone(node)));
        }
        return clones;
    }

    /** The nodes under the node, at every depth (parents first), with the node itself if asked. */
    public static List<TreeNode> getChildren(TreeNode node, boolean hasSelf) {
        List<TreeNode> all = new ArrayList<>();
        if (node == null) {
            return all;
        }
        if (hasSelf) {
            all.add(node);
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                all.addAll(getChildren(child, true));
            }
        }
        return all;
    }

    /** Adds the ids of the node and of every node under it. */
    public static void getChildrenNodeIds(TreeNode node, Set<String> ids) {
        getChildren(node, true).forEach(n -> ids.add(n.getId()));
    }

    /** Adds the ids of the ancestors of the node (root first); returns whether the node is in the tree. */
    public static boolean getParentIds(String nodeId, TreeNode root, List<String> parentIds) {
        if (root == null) {
            return false;
        }
        if (root.getId().equals(nodeId)) {
            return true;
        }
        if (root.getChildren() != null) {
            parentIds.add(root.getId());
            for (TreeNode child : root.getChildren()) {
                if (getParentIds(nodeId, child, parentIds)) {
                    return true;
                }
            }
            parentIds.remove(parentIds.size() - 1);
        }
        return false;
    }

    /** Applies the function to the node and every node under it. */
    public static <T> void getNodeProperty(TreeNode node, Set<T> properties, BiConsumer<Set<T>, TreeNode> function) {
        getChildren(node, true).forEach(n -> function.accept(properties, n));
    }

    /** Applies the function to the nodes and every node under them. */
    public static <T> void getNodeProperty(List<TreeNode> nodes, Set<T> properties, BiConsumer<Set<T>, TreeNode> function) {
        if (nodes != null) {
            nodes.forEach(node -> getNodeProperty(node, properties, function));
        }
    }

    /** Applies the function to the nodes themselves. */
    public static <T> void getNodePropertyByNodes(List<TreeNode> nodes, Set<T> properties, BiConsumer<Set<T>, TreeNode> function) {
        if (nodes != null) {
            nodes.forEach(node -> function.accept(properties, node));
        }
    }

    /** Colours the nodes (of the subtree) whose number is one of the numbers; whether any was coloured. */
    public static boolean setColorByNumber(TreeNode root, Set<String> numbers, String color, TreeView treeView) {
        boolean changed = false;
        for (TreeNode node : getChildren(root, true)) {
            Object number = getNodeProperties("number", node);
            if (number != null && numbers.contains(String.valueOf(number))) {
                node.setColor(color);
                changed = true;
            }
        }
        return changed;
    }

    /** Takes the colour off every node of the subtree. */
    public static boolean clearColor(TreeNode root, TreeView treeView) {
        getChildren(root, true).forEach(node -> node.setColor(null));
        return root != null;
    }

    /** Closes every node of the subtree. */
    public static void collapse(TreeNode root) {
        getChildren(root, true).forEach(node -> node.setIsOpened(false));
    }

    /** Unticks every node of the subtree on the view. */
    public static void clearSelected(TreeView treeView, TreeNode root) {
        List<String> ids = new ArrayList<>();
        getChildren(root, true).forEach(node -> ids.add(node.getId()));
        treeView.uncheckNodes(ids);
    }

    /** Ticks on the view the nodes of the subtree whose ids are given. */
    public static void selectedNodes(TreeView treeView, TreeNode root, Set<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        List<Map<String, Object>> checked = new ArrayList<>();
        for (TreeNode node : getChildren(root, true)) {
            if (ids.contains(node.getId())) {
                Map<String, Object> map = new HashMap<>();
                map.put("id", node.getId());
                map.put("parentid", node.getParentid());
                map.put("text", node.getText());
                checked.add(map);
            }
        }
        treeView.getTreeState().check(checked);
    }

    /** The nodes of the subtree that are ticked: on the view or in the ids kept. */
    public static List<TreeNode> getSelectedNodes(TreeNode root, TreeView treeView, Collection<String> ids) {
        Set<String> selected = new LinkedHashSet<>();
        if (ids != null) {
            selected.addAll(ids);
        }
        if (treeView != null) {
            selected.addAll(treeView.getTreeState().getCheckedNodeIds());
        }
        List<TreeNode> nodes = new ArrayList<>();
        for (TreeNode node : getChildren(root, true)) {
            if (selected.contains(node.getId())) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    /** Keeps in the page cache that the node is ticked, or not. */
    public static void cacheSelectedNodeId(IPageCache pageCache, String key, String nodeId, boolean selected) {
        Set<String> ids = getSelectedNodeId(pageCache, key);
        if (selected) {
            ids.add(nodeId);
        } else {
            ids.remove(nodeId);
        }
        pageCache.put(key, JSON.toJSONString(ids));
    }

    /** The ticked node ids kept in the page cache. */
    public static Set<String> getSelectedNodeId(IPageCache pageCache, String key) {
        String text = pageCache.get(key);
        Set<String> ids = new LinkedHashSet<>();
        if (text != null && !text.isEmpty()) {
            ids.addAll(JSON.parseArray(text, String.class));
        }
        return ids;
    }

    public static void cacheRemoveSelected(IPageCache pageCache, String key) {
        pageCache.remove(key);
    }
}
