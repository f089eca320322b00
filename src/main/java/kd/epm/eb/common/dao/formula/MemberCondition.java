/*
 * Carries one member condition of a range: ids kept as strings, numbers, a name, a range code, and
 * the prop, removal and variable flags. The constructors chain: the view one calls the id one with
 * no long number, which calls the base one, and each turns its Long into text while keeping null
 * as null. toString shows number_name and adds a range name only for an all-digit range code.
 */
package kd.epm.eb.common.dao.formula;

import java.io.Serializable;

import kd.epm.eb.common.enums.RangeEnum;

/** A member condition of a range; pages keep a chosen range in their cache (serialized). */
public class MemberCondition implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A boxed Boolean, so isProp returns null when it was never set; unboxing that result throws.
     */
    private Boolean prop;
    private String viewId;
    private String id;
    private String longnumber;
    private String viewNumber;
    private String number;
    private String name;
    private String range;
    private boolean removeBoolean;
    private boolean variable;


    public MemberCondition() {
    }

    public MemberCondition(String number, String name, String longnumber, String range) {
        this.number = number;
        this.name = name;
        this.longnumber = longnumber;
        this.range = range;
    }

    public MemberCondition(Long id, String number, String name, String longnumber, String range) {
        this(number, name, longnumber, range);
        this.id = id == null ? null : String.valueOf(id);
    }

    public MemberCondition(Long viewId, Long id, String number, String name, String range) {
        // Passes null as the long number, so a condition built from a view has none until
        // setLongnumber is called.
        this(id, number, name, null, range);
        this.viewId = viewId == null ? null : String.valueOf(viewId);
    }

    public Boolean isProp() {
        return prop;
    }

    public void setProp(Boolean prop) {
        this.prop = prop;
    }

    public String getViewId() {
        return viewId;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public void setLongnumber(String longnumber) {
        this.longnumber = longnumber;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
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

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public boolean getRemoveBoolean() {
        return removeBoolean;
    }

    public void setRemoveBoolean(boolean removeBoolean) {
        this.removeBoolean = removeBoolean;
    }

    public boolean isVariable() {
        return variable;
    }

    public void setVariable(boolean variable) {
        this.variable = variable;
    }

    /** As a page shows the condition in a range's text: number_name(the range's name), as the rule execution ranges list does. */
    @Override
    public String toString() {
        // Only a range made of digits, with spaces around them allowed, is looked up; a null,
        // empty or non-digit range shows no suffix, and so does one for which getRangeByVal
        // returns null.
        RangeEnum rangeEnum = range == null || !range.trim().matches("\\d+") ? null : RangeEnum.getRangeByVal(range);
        // Example: number "1001" and name "Cash" with no range give "1001_Cash"; a null number or
        // name prints as the text "null".
        return number + '_' + name + (rangeEnum == null ? "" : "(" + rangeEnum.getName() + ')');
    }
}
