/*
 * Holds one organisation for the lazily loaded org tree. AuthorOrgTreeNodeBuilder creates it from
 * a bos_org_structure row, sets the long number and leaf flag, gives it an empty child list, then
 * sets its parent and adds it to that parent's children, which are later sorted by long number.
 * The leaf flag comes from the stored row, not from the child list, so a node whose children are
 * not loaded yet can still report itself as not a leaf.
 */
package kd.epm.eb.common.tree.model;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.common.lazytree.ITreeNode;

/** An organisation of the authorised org tree: id, name, number, long number, whether it is a leaf, and its loaded children. */
public class AuthorOrgTreeNode implements ITreeNode, Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String name;
    private final String number;
    private String longNumber;
    private boolean isleaf;
    private AuthorOrgTreeNode parent;
    /**
     * Null until setChildren is called; the given list itself is kept, so the builder's later adds
     * and sorts act on it directly.
     */
    private List<ITreeNode> children;

    public AuthorOrgTreeNode(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public boolean getIsleaf() {
        return isleaf;
    }

    public void setIsleaf(boolean isleaf) {
        this.isleaf = isleaf;
    }

    @Override
    public boolean isLeaf() {
        return isleaf;
    }

    @Override
    public AuthorOrgTreeNode getParent() {
        return parent;
    }

    public void setParent(AuthorOrgTreeNode parent) {
        this.parent = parent;
    }

    @Override
    public Object getParentId() {
        return parent == null ? null : parent.getId();
    }

    @Override
    public List<ITreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<ITreeNode> children) {
        this.children = children;
    }
}
