/*
 * Plain serializable bean of numeric and text fields, each set and read on its own. No field is
 * derived from another, so parentId, level and isLeaf agree only if the caller sets them that way.
 */
package kd.epm.eb.formplugin.regularreport.helper.dto;

import java.io.Serializable;

/**
 * A dimension member (or view) as the reporting client lists it.
 */
public class JqMember implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive long, so an unset id or parentId reads 0 rather than null.
     */
    private long id;
    private String number;
    private String name;
    private String longNumber;
    private int level;
    /**
     * With the accessors named getIsLeaf and setIsLeaf, bean introspection names the property
     * isLeaf, the same as the field.
     */
    private boolean isLeaf;
    private long parentId;
    /**
     * Stored as given with no ordering rule, so duplicate or negative values are kept.
     */
    private int dseq;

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

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean getIsLeaf() {
        return isLeaf;
    }

    public void setIsLeaf(boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }
}
