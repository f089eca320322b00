/*
 * Holds one member of a dimension as a plain serializable value: identifiers and flags set through
 * constructors and setters, plus a link to its Dimension object. Nothing is computed, and each
 * getter returns the field as last set, so unset fields read as null, false or 0.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;

/** A member of a dimension: id, number, name, long number, whether it is a leaf or excluded, and its dimension and view. */
public class Member implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String longNumber;
    private boolean leaf;
    private boolean exclude;
    private Dimension dimension;
    private Long viewId;

    private int range;
    private String type;
    public Member() {
    }

    public Member(Long id) {
        this.id = id;
    }

    /**
     * Takes the name before the number, unlike the field order, so swapping the arguments silently
     * stores the number as the name.
     */
    public Member(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public Long getId() {
        return id;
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

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public boolean isExclude() {
        return exclude;
    }

    public Dimension getDimension() {
        return dimension;
    }

    /**
     * Only stores the reference: it does not add this member to the dimension's own member list,
     * so callers keep both sides in step.
     */
    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public Long getViewId() {
        return viewId;
    }

    /**
     * Reads 0 until setRange is called.
     */
    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
