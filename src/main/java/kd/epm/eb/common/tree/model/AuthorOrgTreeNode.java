package kd.epm.eb.common.tree.model;

import java.util.List;

public class AuthorOrgTreeNode {
    private Object parent;
    private List<Object> children;
    private Object isleaf;
    private String longNumber;
    private Long id;

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public List<Object> getChildren() {
        return children;
    }

    public void setChildren(List<Object> children) {
        this.children = children;
    }

    public Object getIsleaf() {
        return isleaf;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public Long getId() {
        return id;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }
}
