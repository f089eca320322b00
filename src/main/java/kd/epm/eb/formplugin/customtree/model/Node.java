/*
 * Holds one node of the custom tree as a plain serializable bean. Nodes form the tree through
 * their children lists, and addChild leaves the child's parentId untouched, so the caller sets
 * both.
 */
package kd.epm.eb.formplugin.customtree.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of the custom tree control: id, parent, text, its tag (root, group, dir, leaf: what the
 * node offers) and its children.
 */
public class Node implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String parentId;
    private String text;
    private String tag;
    private boolean isLeaf;
    /**
     * Null until setChildren or the first addChild, so a node with no children has null here
     * rather than an empty list.
     */
    private List<Node> children;

    public Node() {
    }

    public Node(String id, String parentId, String text, String tag, boolean isLeaf) {
        this.id = id;
        this.parentId = parentId;
        this.text = text;
        this.tag = tag;
        this.isLeaf = isLeaf;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Under bean naming, getIsLeaf and setIsLeaf expose the property as isLeaf, whereas an
     * isLeaf() getter would expose it as leaf.
     */
    public boolean getIsLeaf() {
        return isLeaf;
    }

    public void setIsLeaf(boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    public List<Node> getChildren() {
        return children;
    }

    public void setChildren(List<Node> children) {
        this.children = children;
    }

    /**
     * Creates the list on first use and otherwise appends to whatever list setChildren stored;
     * duplicates are not checked.
     */
    public void addChild(Node child) {
        if (children == null) {
            children = new ArrayList<>(16);
        }
        children.add(child);
    }
}
