/*
 * Builds the rows of the task monitor trees. Rows are made with an id, extra id and name, linked
 * with addChild (which also sets the back-reference to the parent), tallied with count, and walked
 * with iterate. Each node's counters reflect only the count calls made on that node; nothing here
 * adds a child's numbers into its parent, so totals for a parent row exist only if count is also
 * called on it.
 */
package kd.epm.eb.formplugin.task.process.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import kd.epm.eb.common.enums.task.SubTaskStatusEnum;

/**
 * A row of the task monitor trees (task package, org, task): its row id (fid), the id of what it
 * stands for (extraId), its name, and the numbers of task processes in each state under it.
 */
public class TreeNodeObj implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long fid;
    private Long extraId;
    private String fname;
    /**
     * Set only by addChild; a root node keeps null here.
     */
    private TreeNodeObj parentNode;
    /**
     * Null until the first addChild, so getChildNodes returns null rather than an empty list for a
     * leaf.
     */
    private List<TreeNodeObj> childNodes;
    /**
     * Goes up on every count call, including a null or ALL state, so it can exceed the sum of the
     * other counters: count(NOSTART), count(null), count(ALL) leave allCount 3 and notStart 1.
     */
    private int allCount;
    private int notStart;
    private int starting;
    private int submitted;
    private int inComplete;
    private int audited;
    private int overdue;
    private int readOnly;
    private Date beginDate;
    private Date endDate;
    private SubTaskStatusEnum subTaskStatus;

    public TreeNodeObj(Long fid, Long extraId, String fname) {
        this.fid = fid;
        this.extraId = extraId;
        this.fname = fname;
    }

    public Long getFid() {
        return fid;
    }

    public Long getExtraId() {
        return extraId;
    }

    public String getFname() {
        return fname;
    }

    public TreeNodeObj getParentNode() {
        return parentNode;
    }

    public List<TreeNodeObj> getChildNodes() {
        return childNodes;
    }

    /** Hangs the child under this node. */
    public void addChild(TreeNodeObj child) {
        if (childNodes == null) {
            childNodes = new ArrayList<>(8);
        }
        childNodes.add(child);
        // A node added under two parents sits in both lists, but its parent reference points to
        // the last one.
        child.parentNode = this;
    }

    /** Counts one task process in this state here. */
    public void count(TaskStatus status) {
        allCount++;
        // A null state still counts toward allCount before leaving.
        if (status == null) {
            return;
        }
        switch (status) {
            case NOSTART:
                notStart++;
                break;
            case STARTTING:
                starting++;
                break;
            case COMMITED:
                submitted++;
                break;
            case INCOMPLETE:
                inComplete++;
                break;
            case AUDITED:
                audited++;
                break;
            case OVERDUE:
                overdue++;
                break;
            case READONLY:
                readOnly++;
                break;
            // ALL lands here, raising only allCount.
            default:
                break;
        }
    }

    /** Calls the action for this node and every node under it, parents first. */
    public void iterate(Consumer<TreeNodeObj> action) {
        // Pre-order walk: a parent is handed to the action before any of its children, and
        // recursion goes as deep as the tree.
        action.accept(this);
        if (childNodes != null) {
            for (TreeNodeObj child : childNodes) {
                child.iterate(action);
            }
        }
    }

    public int getAllCount() {
        return allCount;
    }

    public int getNotStart() {
        return notStart;
    }

    public int getStarting() {
        return starting;
    }

    public int getSubmitted() {
        return submitted;
    }

    public int getInComplete() {
        return inComplete;
    }

    public int getAudited() {
        return audited;
    }

    public int getOverdue() {
        return overdue;
    }

    public int getReadOnly() {
        return readOnly;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public SubTaskStatusEnum getSubTaskStatus() {
        return subTaskStatus;
    }

    public void setSubTaskStatus(SubTaskStatusEnum subTaskStatus) {
        this.subTaskStatus = subTaskStatus;
    }
}
