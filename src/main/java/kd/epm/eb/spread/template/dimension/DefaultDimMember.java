package kd.epm.eb.spread.template.dimension;

public class DefaultDimMember implements IDimensionMember {

    private Long id;
    private boolean isExclude;
    private boolean longNumber;
    private String name;
    private boolean number;
    private Object propertyValueEntries;
    private Object scope;
    private String showNumber;
    private String simpleName;
    private boolean type;
    private String use;
    private boolean exclude;

    public Long getId() {
        return id;
    }

    public boolean getIsExclude() {
        return isExclude;
    }

    public boolean getLongNumber() {
        return longNumber;
    }

    public String getName() {
        return name;
    }

    public boolean getNumber() {
        return number;
    }

    public Object getPropertyValueEntries() {
        return propertyValueEntries;
    }

    public Object getScope() {
        return scope;
    }

    public String getShowNumber() {
        return showNumber;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public boolean getType() {
        return type;
    }

    public String getUse() {
        return use;
    }

    public void setExclude(boolean arg0) {
        this.exclude = arg0;
    }

    public void setLongNumber(String arg0) {
        this.longNumber = (boolean) arg0;
    }

    public void setName(String arg0) {
        this.name = arg0;
    }

    public void setNumber(String arg0) {
        this.number = (boolean) arg0;
    }

    public void setScope(int arg0) {
        this.scope = arg0;
    }

    public void setShowNumber(String arg0) {
        this.showNumber = arg0;
    }

    public void setSimpleName(String arg0) {
        this.simpleName = arg0;
    }

    public void setType(String arg0) {
        this.type = (boolean) arg0;
    }

    public void setUse(String arg0) {
        this.use = arg0;
    }
}
