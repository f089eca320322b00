package kd.epm.eb.common.lazytree.paramterControl;

import kd.epm.eb.common.lazytree.ITreeNode;

/** A page whose organisation tree loads its levels when they are asked for. */
public interface IParameterControlLazeLoadHandler {
    /** Loads the levels still missing on the path from the root to the node. */
    void loadTreeNodeChildren(Long currNodeId, ITreeNode rootNode);
}
