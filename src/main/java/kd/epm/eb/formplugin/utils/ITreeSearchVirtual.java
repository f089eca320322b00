package kd.epm.eb.formplugin.utils;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

/**
 * A tree whose nodes are loaded as they open (so not all of them are in the cached tree): the
 * page searches it and focuses a found node its own way.
 */
public interface ITreeSearchVirtual {

    /** The nodes under node whose name (or number, with isQueryNumber) contains the text. */
    List<TreeNode> startSearch(TreeNode node, String text, boolean isQueryNumber);

    /** Focuses the found node in the tree, loading what it needs. */
    void selectNode(TreeNode fnode, TreeView tree, TreeNode root);
}
