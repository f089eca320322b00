// Stand-in for the host platform: listens to clicks on a tree's nodes.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    default void treeNodeClick(TreeNodeEvent e) {
    }
}
