package kd.epm.eb.common.lazytree;

/** Lookups in lazily loaded trees. */
public final class LazyTreeUtils {

    private LazyTreeUtils() {
    }

    /** The node with the id in the subtree of the node (the node itself included), or null. */
    public static ITreeNode getChildNodeByNodeId(Long nodeId, ITreeNode node) {
        if (node == null || nodeId == null) {
            return null;
        }
        if (nodeId.equals(node.getId())) {
            return node;
        }
        if (node.getChildren() != null) {
            for (ITreeNode child : node.getChildren()) {
                ITreeNode found = getChildNodeByNodeId(nodeId, child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
