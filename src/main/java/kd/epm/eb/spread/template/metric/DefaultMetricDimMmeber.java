package kd.epm.eb.spread.template.metric;

import kd.epm.eb.spread.template.dimension.DefaultDimMember;

public class DefaultMetricDimMmeber extends DefaultDimMember implements IMetricDimMmeber {

    private Long id;
    private boolean isExclude;
    private String longNumber;
    private String name;
    private String number;
    private Object propertyValueEntries;
    private int scope;
    private String type;
    private String decimalnum;
    private boolean leaf;
    private String showNumber;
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

    public Object getPropertyValueEntries() {
        return propertyValueEntries;
    }

    public int getScope() {
        return scope;
    }

    public String getType() {
        return type;
    }

    public void setDecimalnum(String arg0) {
        this.decimalnum = arg0;
    }

    public void setId(Long arg0) {
        this.id = arg0;
    }

    public void setLeaf(boolean arg0) {
        this.leaf = arg0;
    }

    public void setLongNumber(String arg0) {
        this.longNumber = arg0;
    }

    public void setName(String arg0) {
        this.name = arg0;
    }

    public void setNumber(String arg0) {
        this.number = arg0;
    }

    public void setScope(int arg0) {
        this.scope = arg0;
    }

    public void setShowNumber(String arg0) {
        this.showNumber = arg0;
    }

    public void setSign(Object arg0) {
        this.sign = arg0;
    }

    private String dimnumber = "Metric";

    public String getDimnumber() {
        return dimnumber;
    }

    public void setDimnumber(String dimnumber) {
        this.dimnumber = dimnumber;
    }
}
