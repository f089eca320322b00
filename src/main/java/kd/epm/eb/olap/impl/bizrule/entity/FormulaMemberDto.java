package kd.epm.eb.olap.impl.bizrule.entity;

public class FormulaMemberDto {

    private String dimNumber;
    private Long id;
    private String name;
    private String number;
    private String showNumber;
    private boolean variable;
    private Long viewId;
    private String viewNumber;
    private boolean yearOffsetVar;
    private String dimShortNumber;
    private String longNumber;

    public String getDimNumber() {
        return dimNumber;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getShowNumber() {
        return showNumber;
    }

    public boolean getVariable() {
        return variable;
    }

    public Long getViewId() {
        return viewId;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public boolean getYearOffsetVar() {
        return yearOffsetVar;
    }

    public void setDimNumber(String arg0) {
        this.dimNumber = arg0;
    }

    public void setDimShortNumber(String arg0) {
        this.dimShortNumber = arg0;
    }

    public void setId(Long arg0) {
        this.id = arg0;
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

    public void setVariable(boolean arg0) {
        this.variable = arg0;
    }

    public void setViewId(Long arg0) {
        this.viewId = arg0;
    }

    public void setViewNumber(String arg0) {
        this.viewNumber = arg0;
    }

    public void setYearOffsetVar(boolean yearOffsetVar) {
        this.yearOffsetVar = yearOffsetVar;
    }
}
