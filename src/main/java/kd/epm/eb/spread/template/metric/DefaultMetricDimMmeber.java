/*
 * Member of a metric dimension that extends DefaultDimMember with a decimal number setting, a
 * sign, a leaf flag, and a dimension number that starts as "Metric". Its fields share names with
 * the parent's and hide them. The overridden accessors use this class's fields, while inherited
 * ones such as getShowNumber, setExclude, setType and getUse still use the parent's.
 */
package kd.epm.eb.spread.template.metric;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyValueEntry;

public class DefaultMetricDimMmeber extends DefaultDimMember implements IMetricDimMmeber {

    private Long id;
    private boolean isExclude;
    private String longNumber;
    private String name;
    private String number;
    private List<PropertyValueEntry> propertyValueEntries = new ArrayList<>();
    private int scope;
    private String type;
    private String decimalnum;
    private boolean leaf;
    private String showNumber;
    /**
     * Untyped; it is written through setSign, and this class has no getter for it.
     */
    private Object sign;

    public Long getId() {
        return id;
    }

    public boolean getIsExclude() {
        return isExclude;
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

    public String getType() {
        return type;
    }

    public void setDecimalnum(String decimalnum) {
        this.decimalnum = decimalnum;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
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

    public void setSign(Object sign) {
        this.sign = sign;
    }

    /**
     * Starts as "Metric" and can be replaced through setDimnumber.
     */
    private String dimnumber = "Metric";

    public String getDimnumber() {
        return dimnumber;
    }

    public void setDimnumber(String dimnumber) {
        this.dimnumber = dimnumber;
    }
}
