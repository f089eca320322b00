package kd.epm.eb.common.lazytree;

import java.util.List;

/** A node of a tree whose children are loaded when it is expanded (a tree node of kd.epm.eb.common.tree). */
public interface ITreeNode extends kd.epm.eb.common.tree.ITreeNode {

    @Override
    Long getId();

    Object getParentId();

    String getName();

    String getNumber();

    boolean isLeaf();

    @Override
    ITreeNode getParent();

    @Override
    List<ITreeNode> getChildren();
}
