// Stand-in for the host platform: a node of a tree control: id, parent id, text, data and children.
// A node without children has none (null), as on the host. JSON keeps all of its fields.
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE,
        setterVisibility = Visibility.NONE)
public class TreeNode implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String parentid;
    private String text;
    private Object data;
    private List<TreeNode> children;
    private String longNumber;
    private String longText;
    private String type;
    private String icon;
    private String color;
    private boolean isOpened;
    private boolean leaf;
    private boolean disabled;
    private boolean checkable = true;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, Object data) {
        this(parentid, id, text);
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addChild(int index, TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(Math.max(0, Math.min(index, children.size())), child);
    }

    public void addChildren(List<TreeNode> nodes) {
        if (nodes != null) {
            nodes.forEach(this::addChild);
        }
    }

    /** Removes the node of this id wherever it is below this one. */
    public void deleteChildNode(String nodeId) {
        if (children == null) {
            return;
        }
        children.removeIf(child -> nodeId != null && nodeId.equals(child.getId()));
        children.forEach(child -> child.deleteChildNode(nodeId));
    }

    /** This node or the one of this id below it, or null. */
    public TreeNode getTreeNode(String nodeId) {
        return getTreeNode(nodeId, Integer.MAX_VALUE);
    }

    /** This node or the one of this id at most depth levels below it, or null. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId != null && nodeId.equals(id)) {
            return this;
        }
        if (children != null && depth > 0) {
            for (TreeNode child : children) {
                TreeNode found = child.getTreeNode(nodeId, depth - 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Adds to the list the nodes, this one and those at most depth levels below, whose text has the text. */
    public void getTreeNodeListByText(List<TreeNode> found, String search, int depth) {
        if (text != null && search != null && text.contains(search)) {
            found.add(this);
        }
        if (children != null && depth > 0) {
            for (TreeNode child : children) {
                child.getTreeNodeListByText(found, search, depth - 1);
            }
        }
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getLongText() {
        return longText;
    }

    public void setLongText(String longText) {
        this.longText = longText;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public boolean isOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    @Override
    public String toString() {
        return text + "(" + id + (icon == null ? "" : ", " + icon) + (color == null ? "" : ", " + color)
                + (checkable ? "" : ", not checkable") + ")" + (children == null ? "" : children);
    }
}
