package kd.epm.eb.spread.template.dimension;

/** A member chosen in a template, with its range (scope) and whether it is excluded. */
public class DefaultDimMember implements IDimensionMember {

    public void setId(Long id) {
        this.id = id;
    }


    public DefaultDimMember() {
    }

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


    private Long id;
    private String longNumber;
    private String name;
    private String number;
    private Object propertyValueEntries;
    private int scope;
    private String showNumber;
    private String simpleName;
    private String type;
    private String use;
    private boolean exclude;

    public Long getId() {
        return id;
    }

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

    public Object getPropertyValueEntries() {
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

    public void setExclude(boolean arg0) {
        this.exclude = arg0;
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

    public void setSimpleName(String arg0) {
        this.simpleName = arg0;
    }

    public void setType(String arg0) {
        this.type = arg0;
    }

    public void setUse(String arg0) {
        this.use = arg0;
    }
}
