// Stand-in for the host platform: answers a tree's request for a node's children.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    void queryTreeNodeChildren(TreeNodeEvent e);
}
