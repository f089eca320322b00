// Stand-in for the host platform: a tree menu.
package kd.bos.form.control;

import java.util.List;

import kd.bos.entity.tree.TreeMenuNode;

public class TreeMenu extends Control {

    public void addNodes(List<TreeMenuNode> nodes) {
        state(getKey() + ".nodes", nodes);
    }
}
