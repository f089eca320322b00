// Stand-in for the host platform: listens to the ticks of a tree's nodes.
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {
    void treeNodeCheck(TreeNodeCheckEvent e);
}
