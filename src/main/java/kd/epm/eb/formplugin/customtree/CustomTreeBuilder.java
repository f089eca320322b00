package kd.epm.eb.formplugin.customtree;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.formplugin.customtree.model.Node;
import kd.epm.eb.formplugin.customtree.model.NodeTag;

/**
 * Builds the nodes and tags of the custom tree control: a root, groups, folders (dirs) and leaves.
 */
public final class CustomTreeBuilder {

    public static final String TAG_ROOT = "root";
    public static final String TAG_GROUP = "group";
    public static final String TAG_DIR = "dir";
    public static final String TAG_LEAF = "view";

    private CustomTreeBuilder() {
    }

    public static NodeTag createRootNodeTag() {
        return new NodeTag(TAG_ROOT, "kdfont-zuzhi");
    }

    public static NodeTag createGroupNodeTag() {
        return new NodeTag(TAG_GROUP, "kdfont-wenjianjia");
    }

    public static NodeTag createLeafNodeTag() {
        return new NodeTag(TAG_LEAF, "kdfont-wenjian");
    }

    /** A menu operation that adds a group; the control sends the event key back. */
    public static Map<String, String> groupAddOp(String name, String eventKey) {
        return NodeTag.op(name, eventKey, TAG_GROUP);
    }

    /** A menu operation that adds a leaf; the control sends the event key back. */
    public static Map<String, String> leafAddOp(String name, String eventKey) {
        return NodeTag.op(name, eventKey, TAG_LEAF);
    }

    /** The tags by name: root, group, leaf and dir. */
    public static Map<String, NodeTag> buildDefaultTagMap(NodeTag rootTag, NodeTag groupTag, NodeTag leafTag,
            NodeTag dirTag) {
        Map<String, NodeTag> tags = new HashMap<>(4);
        tags.put(TAG_ROOT, rootTag);
        tags.put(TAG_GROUP, groupTag);
        tags.put(TAG_LEAF, leafTag);
        tags.put(TAG_DIR, dirTag);
        return tags;
    }

    public static Node createRootNode(String id, String parentId, String text) {
        return new Node(id, parentId, text, TAG_ROOT, false);
    }

    public static Node createGroupNode(String id, String parentId, String text, boolean isLeaf) {
        return new Node(id, parentId, text, TAG_GROUP, isLeaf);
    }

    public static Node createDirNode(String id, String parentId, String text, boolean isLeaf) {
        return new Node(id, parentId, text, TAG_DIR, isLeaf);
    }

    public static Node createLeafNode(String id, String parentId, String text) {
        return new Node(id, parentId, text, TAG_LEAF, true);
    }
}
