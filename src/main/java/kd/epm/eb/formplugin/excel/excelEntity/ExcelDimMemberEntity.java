/*
 * Holds one dimension member for the Excel add-in as a plain bean of fields with getters and
 * setters. Nothing is checked or derived, so unset numbers stay 0, leaf stays false and text
 * fields stay null until a caller sets them.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

/** A member of a dimension as the Excel add-in lists it. */
public class ExcelDimMemberEntity {

    private long id;
    private String number;
    private String name;
    /**
     * Links the member to its parent by the parent's number rather than its id; it is null until
     * set.
     */
    private String parentNumber;
    private String dimNumber;
    /**
     * Defaults to false, so a member whose flag is never set reads as a non-leaf.
     */
    private boolean leaf;
    private int level;
    private int seq;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentNumber() {
        return parentNumber;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
