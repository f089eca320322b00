// Stand-in for the host platform: helpers of the portal's menu tree.
package kd.bos.portal.util;

import java.util.List;

import kd.bos.entity.tree.TreeMenuNode;

public final class DevportalUtil {
    private DevportalUtil() {
    }

    /** Adds to the parent the nodes whose parent id is its id. */
    public static void buildNode(TreeMenuNode parent, List<TreeMenuNode> nodes) {
        for (TreeMenuNode node : nodes) {
            if (parent.getId() != null && parent.getId().equals(node.getParentid())) {
                parent.addChild(node);
            }
        }
    }
}
