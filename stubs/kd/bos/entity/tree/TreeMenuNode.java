// Stand-in for the host platform: TreeMenuNode.
package kd.bos.entity.tree;

public class TreeMenuNode extends TreeNode {
}
