/*
 * Serializable member value used across template dimensions. It holds identity data (id, number,
 * name, long number and show number), a scope, an exclude flag, a type and use, and custom
 * property values. RowColDimMember and DefaultMetricDimMmeber extend it; the latter hides these
 * fields with its own.
 */
package kd.epm.eb.spread.template.dimension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyValueEntry;

/** A member chosen in a template, with its range (scope) and whether it is excluded. */
public class DefaultDimMember implements IDimensionMember, Serializable {

    public void setId(Long id) {
        this.id = id;
    }


    public DefaultDimMember() {
    }

    /**
     * A null scope is stored as 0, while the id is not defaulted and can stay null.
     */
    public DefaultDimMember(Long id, String name, String number, Integer scope) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.scope = scope == null ? 0 : scope;
    }

    public DefaultDimMember(Long id, String name, String number, Integer scope, String showNumber) {
        this(id, name, number, scope);
        this.showNumber = showNumber;
    }

    /** A member with whether it is a leaf, whether it is excluded and its type. */
    public DefaultDimMember(Long id, String name, String number, int scope, boolean leaf, boolean exclude, String type) {
        this(id, name, number, scope);
        this.leaf = leaf;
        this.exclude = exclude;
        this.type = type;
    }


    private Long id;
    private String longNumber;
    private String name;
    private String number;
    /**
     * Starts empty and has no setter; callers add to the list that the getter returns.
     */
    private List<PropertyValueEntry> propertyValueEntries = new ArrayList<>();
    private int scope;
    private String showNumber;
    private String simpleName;
    private String type;
    private String use;
    private boolean exclude;
    private boolean leaf;

    public Long getId() {
        return id;
    }

    /**
     * Reads the exclude field, which stays false unless the seven-argument constructor or
     * setExclude sets it.
     */
    public boolean getIsExclude() {
        return exclude;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public List<PropertyValueEntry> getPropertyValueEntries() {
        return propertyValueEntries;
    }

    public int getScope() {
        return scope;
    }

    public String getShowNumber() {
        return showNumber;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public String getType() {
        return type;
    }

    public String getUse() {
        return use;
    }

    public void setExclude(boolean exclude) {
        this.exclude = exclude;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public void setShowNumber(String showNumber) {
        this.showNumber = showNumber;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUse(String use) {
        this.use = use;
    }
}
