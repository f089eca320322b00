// Stand-in for the host platform: a tree: its state on the client and its listeners.
package kd.bos.form.control;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    private final TreeState treeState = new TreeState();
    private final Map<String, Object> customProperties = new LinkedHashMap<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    /** The nodes sent to the client (roots, with their children). */
    private final List<TreeNode> nodes = new ArrayList<>();
    /** Whether a plug-in ticked nodes (the client then shows which are ticked). */
    private boolean ticked;

    public TreeState getTreeState() {
        return treeState;
    }

    public Map<String, Object> getCustomProperties() {
        return customProperties;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    /** What the host does when the user clicks a node: it gets the focus, then each listener hears it (with the node's parent, as the tree shows it). */
    public void treeNodeClick(Object parentId, String nodeId) {
        treeState.focusNodeId = nodeId;
        TreeNode shown = find(nodeId);
        treeState.focusNode = null;
        if (shown != null) {
            Map<String, Object> node = new LinkedHashMap<>();
            node.put("id", nodeId);
            node.put("parentid", shown.getParentid());
            node.put("text", shown.getText());
            boolean parent = shown.getChildren() != null && !shown.getChildren().isEmpty();
            node.put("isParent", parent);
            node.put("leaf", !parent);
            treeState.focusNode = node;
        }
        TreeNodeEvent event = new TreeNodeEvent(this, parentId == null && shown != null ? shown.getParentid() : parentId, nodeId);
        new ArrayList<>(clickListeners).forEach(l -> l.treeNodeClick(event));
    }

    /** What the host does when the user ticks or unticks a node. */
    public void treeNodeCheck(String parentId, String nodeId, boolean checked) {
        if (checked) {
            checkNodeId(nodeId);
        } else {
            uncheckNode(nodeId);
        }
        TreeNodeCheckEvent event = new TreeNodeCheckEvent(this, nodeId, checked);
        new ArrayList<>(checkListeners).forEach(l -> l.treeNodeCheck(event));
        if (event.isCancel()) {
            if (checked) {
                uncheckNode(nodeId);
            } else {
                checkNodeId(nodeId);
            }
        }
    }

    /** What the host does when the user expands a node whose children are not loaded. */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        TreeNodeEvent event = new TreeNodeEvent(this, parentId, nodeId);
        new ArrayList<>(queryListeners).forEach(l -> l.queryTreeNodeChildren(event));
    }

    private void checkNodeId(String nodeId) {
        if (!treeState.getCheckedNodeIds().contains(nodeId)) {
            Map<String, Object> node = new LinkedHashMap<>();
            node.put("id", nodeId);
            TreeNode shown = find(nodeId);
            if (shown != null) {
                // the client describes a ticked node as it shows it
                node.put("parentid", shown.getParentid() == null ? "" : shown.getParentid());
                node.put("text", shown.getText());
                node.put("isParent", shown.getChildren() != null && !shown.getChildren().isEmpty());
            }
            treeState.checkedNodes.add(node);
        }
    }

    /** Unticks the node; the client shows the ticked nodes left (when a plug-in had ticked some). */
    public void uncheckNode(String nodeId) {
        if (treeState.checkedNodes.removeIf(node -> nodeId.equals(String.valueOf(node.get("id")))) && ticked) {
            state(getKey() + ".checked", treeState.getCheckedNodeIds());
        }
    }

    public void uncheckNodes(List<String> nodeIds) {
        nodeIds.forEach(this::uncheckNode);
    }

    public void unCheckNodeWithoutChild(String nodeId) {
        uncheckNode(nodeId);
    }

    public void expand(String nodeId) {
        state(getKey() + ".expanded", nodeId);
    }

    public void collapse(String nodeId) {
        state(getKey() + ".collapsed", nodeId);
    }

    public void setMulti(boolean multi) {
        state(getKey() + ".multi", multi);
    }

    public void deleteNode(String nodeId) {
        uncheckNode(nodeId);
        nodes.removeIf(node -> nodeId.equals(node.getId()));
        nodes.forEach(node -> node.deleteChildNode(nodeId));
        if (nodeId.equals(treeState.focusNodeId)) {
            treeState.focusNodeId = null;
        }
    }

    public void deleteAllNodes() {
        nodes.clear();
        treeState.checkedNodes.clear();
        treeState.focusNodeId = null;
    }

    /**
     * Sends a node to the client: under its parent when the tree has it, else as a root; a node the
     * tree already shows is shown anew in its place.
     */
    public void addNode(TreeNode node) {
        if (replace(nodes, node)) {
            state(getKey() + ".nodes", nodes);
            return;
        }
        TreeNode parent = find(node.getParentid());
        if (parent != null) {
            parent.addChild(node);
        } else {
            nodes.add(node);
        }
        state(getKey() + ".nodes", nodes);
    }

    public void addNodes(List<TreeNode> added) {
        added.forEach(this::addNode);
    }

    /** Replaces the node of the same id (or adds it). */
    public void updateNode(TreeNode node) {
        if (!replace(nodes, node)) {
            addNode(node);
        }
        state(getKey() + ".nodes", nodes);
    }

    public void updateNodes(List<TreeNode> updated) {
        updated.forEach(this::updateNode);
    }

    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node.getId();
        state(getKey() + ".focus", node.getId());
    }

    /** Ticks the node; the client shows the ticked nodes. */
    public void checkNode(TreeNode node) {
        checkNodeId(node.getId());
        ticked = true;
        state(getKey() + ".checked", treeState.getCheckedNodeIds());
    }

    public void checkNodes(List<TreeNode> checked) {
        checked.forEach(this::checkNode);
    }

    private TreeNode find(String id) {
        for (TreeNode root : nodes) {
            TreeNode found = id == null ? null : root.getTreeNode(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean replace(List<TreeNode> list, TreeNode node) {
        for (int i = 0; list != null && i < list.size(); i++) {
            if (list.get(i).getId() != null && list.get(i).getId().equals(node.getId())) {
                list.set(i, node);
                return true;
            }
            if (replace(list.get(i).getChildren(), node)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the client tells the listeners when the user opens or folds a node. */
    public void setNotifyFoldingStatus(boolean notify) {
        state(getKey() + ".notifyFoldingStatus", notify);
    }

    public void setRootVisible(boolean visible) {
        state(getKey() + ".rootVisible", visible);
    }

    /** What the client keeps of a tree: the focused, selected and ticked nodes. */
    public static class TreeState implements Serializable {
        private static final long serialVersionUID = 1L;

        private String focusNodeId;
        /** The focused node as the client describes it (id, parentid, text, isParent, leaf), when the tree shows it. */
        private Map<String, Object> focusNode;
        private final List<Map<String, Object>> checkedNodes = new ArrayList<>();

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public Map<String, Object> getFocusNode() {
            if (focusNodeId == null) {
                return null;
            }
            if (focusNode != null && focusNodeId.equals(focusNode.get("id"))) {
                return new LinkedHashMap<>(focusNode);
            }
            Map<String, Object> node = new LinkedHashMap<>();
            node.put("id", focusNodeId);
            return node;
        }

        /** The ids of the selected nodes: the focused one. */
        public List<String> getSelectedNodeId() {
            List<String> ids = new ArrayList<>();
            if (focusNodeId != null) {
                ids.add(focusNodeId);
            }
            return ids;
        }

        public List<Map<String, Object>> getSelectedNodes() {
            List<Map<String, Object>> nodes = new ArrayList<>();
            if (focusNodeId != null) {
                nodes.add(getFocusNode());
            }
            return nodes;
        }

        public List<Map<String, Object>> getCheckedNodes() {
            return checkedNodes;
        }

        public List<String> getCheckedNodeIds() {
            List<String> ids = new ArrayList<>();
            checkedNodes.forEach(node -> ids.add(String.valueOf(node.get("id"))));
            return ids;
        }

        /** Ticks these nodes (maps with an "id"). */
        public void check(List<Map<String, Object>> nodes) {
            checkedNodes.addAll(nodes);
        }
    }
}
