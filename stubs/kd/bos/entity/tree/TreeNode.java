// Stand-in for the host platform: TreeNode.
package kd.bos.entity.tree;

public class TreeNode {
}
