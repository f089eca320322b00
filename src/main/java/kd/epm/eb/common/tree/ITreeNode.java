package kd.epm.eb.common.tree;

import java.util.List;

/** A node of a tree held in memory: id, name, parent and children. */
public interface ITreeNode {

    Long getId();

    String getName();

    ITreeNode getParent();

    List<? extends ITreeNode> getChildren();
}
