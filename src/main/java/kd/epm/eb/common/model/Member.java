package kd.epm.eb.common.model;

public class Member {
    private Long viewId;
    private String longNumber;
    private Long id;
    private String number;
    private boolean leaf;
    private String name;
    private boolean exclude;
    private Dimension dimension;

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public String getName() {
        return name;
    }

    public boolean isExclude() {
        return exclude;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public Long getViewId() {
        return viewId;
    }
}
