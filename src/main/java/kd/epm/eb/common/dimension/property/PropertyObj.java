/*
 * A serializable description of a property: its id, number, name, type and order dseq. It also
 * holds the property's values as PropertyMemObj entries and an addMustInput flag. An object is
 * built either empty or with the five scalar fields, and the value list and flag are set only
 * through setters afterwards.
 */
package kd.epm.eb.common.dimension.property;

import java.io.Serializable;
import java.util.List;

public class PropertyObj implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Null until setPropertyValueEntries is called; the getter returns the stored list itself
     * rather than a copy.
     */
    private List<PropertyMemObj> propertyValueEntries;
    /**
     * False unless set, whichever constructor was used.
     */
    private boolean addMustInput;
    private String name;
    private String type;
    private String number;
    private Long id;
    /**
     * Zero when the no-argument constructor is used.
     */
    private int dseq;

    /**
     * Leaves every reference field null, dseq 0 and addMustInput false. The id, number and dseq
     * have no setters, so they stay unset.
     */
    public PropertyObj() {
    }

    public PropertyObj(Long id, String number, String name, String type, int dseq) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.type = type;
        this.dseq = dseq;
    }

    public List<PropertyMemObj> getPropertyValueEntries() {
        return propertyValueEntries;
    }

    public void setPropertyValueEntries(List<PropertyMemObj> propertyValueEntries) {
        this.propertyValueEntries = propertyValueEntries;
    }

    public boolean isAddMustInput() {
        return addMustInput;
    }

    public void setAddMustInput(boolean addMustInput) {
        this.addMustInput = addMustInput;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getNumber() {
        return number;
    }

    public Long getId() {
        return id;
    }

    public int getDseq() {
        return dseq;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }
}
