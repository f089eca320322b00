package kd.epm.eb.common.lazytree;

import java.util.List;

/** A node of a tree whose children are loaded when it is expanded. */
public interface ITreeNode {

    Long getId();

    Object getParentId();

    String getName();

    boolean isLeaf();

    ITreeNode getParent();

    List<ITreeNode> getChildren();
}
