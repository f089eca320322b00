/*
 * Holds one row of the received-member preview as a serializable bean. The fields carry a member's
 * origin number and name, its target number and name, its dimension and the check tips. Nodes link
 * into a tree in two ways: pid holds the parent's id, and children holds the child nodes. Nothing
 * in this class keeps those two links in step.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;
import java.util.List;

/**
 * A node of the preview tree of received members: the origin member, the member it becomes, and the check tips.
 */
public class ReceiveMemberTreeNode implements Serializable {

    /**
     * A fixed serialVersionUID keeps stored or sent nodes readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    /**
     * The parent node's id; a caller building the tree has to match it with the id of some other
     * node.
     */
    private Long pid;
    private String dimension;
    private String originNumber;
    private String originName;
    private String targetNumber;
    private String targetName;
    private String checkTips;
    /**
     * Null until it is set, not an empty list, so code walking the tree must check for null.
     * Serializing a node also serializes its children.
     */
    private List<ReceiveMemberTreeNode> children;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getPid() {
        return pid;
    }

    public void setPid(Long pid) {
        this.pid = pid;
    }

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public String getOriginNumber() {
        return originNumber;
    }

    public void setOriginNumber(String originNumber) {
        this.originNumber = originNumber;
    }

    public String getOriginName() {
        return originName;
    }

    public void setOriginName(String originName) {
        this.originName = originName;
    }

    public String getTargetNumber() {
        return targetNumber;
    }

    public void setTargetNumber(String targetNumber) {
        this.targetNumber = targetNumber;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public String getCheckTips() {
        return checkTips;
    }

    public void setCheckTips(String checkTips) {
        this.checkTips = checkTips;
    }

    public List<ReceiveMemberTreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<ReceiveMemberTreeNode> children) {
        this.children = children;
    }
}
