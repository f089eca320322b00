/*
 * Holds one member of a rule formula, as parsed from the JSON column fdimenstionjsonfix;
 * RuleService reads only its dimension number and member number to build references such as
 * "Dim.Member".
 */
package kd.epm.eb.olap.impl.bizrule.entity;

public class FormulaMemberDto {

    /**
     * Joined with number as "Dim.Member" when RuleService rebuilds a member key into its
     * reference.
     */
    private String dimNumber;
    /**
     * Boxed Long, so it stays null when the JSON leaves it out.
     */
    private Long id;
    private String name;
    private String number;
    private String showNumber;
    /**
     * A primitive, so it stays false when the JSON leaves it out.
     */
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

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public void setDimShortNumber(String dimShortNumber) {
        this.dimShortNumber = dimShortNumber;
    }

    public void setId(Long id) {
        this.id = id;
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

    public void setVariable(boolean variable) {
        this.variable = variable;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }

    public void setYearOffsetVar(boolean yearOffsetVar) {
        this.yearOffsetVar = yearOffsetVar;
    }
}
