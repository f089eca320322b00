/*
 * A serializable condition that names a member, or a property value when prop is true. It carries
 * the number, name, long number, range and id, plus view details, a variable flag and a remove
 * flag. Both argument constructors fill the shared fields through the four-argument form, and all
 * later changes go through setters. viewIdLong has a setter but is set by neither constructor.
 */
package kd.epm.eb.common.f7;

import java.io.Serializable;

public class MemberCondition implements Serializable {
    /**
     * Fixed at 1, so changing it makes copies serialized earlier unreadable.
     */
    private static final long serialVersionUID = 1L;

    private Long viewIdLong;
    private String number;
    private String viewNumber;
    private boolean prop;
    private Long id;
    private String name;
    private String range;
    private String longnumber;
    /**
     * Has no setter, so it stays false after any of the constructors.
     */
    private boolean variable;


    /**
     * A Boolean with three states: null when never set, true and false.
     */
    private Boolean removeBoolean;
    /**
     * Leaves every field null or false; values are then filled through setters.
     */
    public MemberCondition() {
    }

    public MemberCondition(String number, String name, String longnumber, String range) {
        this.number = number;
        this.name = name;
        this.longnumber = longnumber;
        this.range = range;
    }

    /** A condition of a member or, when prop, of a property value (id). */
    public MemberCondition(String number, String name, String range, String longnumber, Long id, boolean prop) {
        // Passes longnumber and range on in the four-argument order, swapping them. For example,
        // the arguments ("A", "n", "r", "L", 1L, true) give range r and longnumber L.
        this(number, name, longnumber, range);
        this.id = id;
        this.prop = prop;
    }

    public Long getViewIdLong() {
        return viewIdLong;
    }

    public void setViewIdLong(Long viewIdLong) {
        this.viewIdLong = viewIdLong;
    }

    public String getNumber() {
        return number;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public boolean isProp() {
        return prop;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRange() {
        return range;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public boolean isVariable() {
        return variable;
    }

    public void setLongnumber(String longnumber) {
        this.longnumber = longnumber;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }

    public Boolean getRemoveBoolean() {
        return removeBoolean;
    }

    public void setRemoveBoolean(Boolean removeBoolean) {
        this.removeBoolean = removeBoolean;
    }

    public void setProp(boolean prop) {
        this.prop = prop;
    }
}
