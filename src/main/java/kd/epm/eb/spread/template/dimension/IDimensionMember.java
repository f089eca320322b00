/*
 * Contract for a chosen dimension member built on IBaseEntry: id, number, name, long number,
 * scope, type, exclude flag and custom property values. DefaultDimMember implements it.
 */
package kd.epm.eb.spread.template.dimension;

import java.util.List;

import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyValueEntry;

import kd.epm.eb.spread.template.IBaseEntry;

public interface IDimensionMember extends IBaseEntry {

    Long getId();

    boolean getIsExclude();

    String getLongNumber();

    String getName();

    String getNumber();

    List<PropertyValueEntry> getPropertyValueEntries();

    int getScope();

    String getType();

    void setId(Long id);

    void setLongNumber(String longNumber);

    void setName(String name);

    void setNumber(String number);

    void setScope(int scope);
}
