/*
 * Serializable dimension descriptor: id, number, name, short number, ordering sequence, member
 * model, a mapped field name and custom property entries. The id and sequence are primitive
 * fields, so their boxed getters never return null.
 */
package kd.epm.eb.spread.template.dimension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyEntry;

/** A dimension used by a template. */
public class DefaultDimension implements IDimension, Serializable {

    private String fieldMapped;

    public void setMemberModel(String memberModel) {
        this.memberModel = memberModel;
    }

    public String getFieldMapped() {
        return fieldMapped;
    }

    public void setFieldMapped(String fieldMapped) {
        this.fieldMapped = fieldMapped;
    }


    public DefaultDimension() {
    }

    /**
     * A null id becomes 0L and a null dSeq becomes 0, so new DefaultDimension(null, "n", "x",
     * null) reports getId() as 0 and getDSeq() as 0.
     */
    public DefaultDimension(Long id, String name, String number, Integer dSeq) {
        this.id = id == null ? 0L : id;
        this.name = name;
        this.number = number;
        this.dSeq = dSeq == null ? 0 : dSeq;
    }


    private int dSeq;
    private long id;
    private String memberModel;
    private String name;
    private String number;
    /**
     * Starts empty; setPropertyEntries swaps in the caller's list by reference, including null.
     */
    private List<PropertyEntry> propertyEntries = new ArrayList<>();
    private String shortNumber;

    public Integer getDSeq() {
        return dSeq;
    }

    public Long getId() {
        return id;
    }

    public String getMemberModel() {
        return memberModel;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public List<PropertyEntry> getPropertyEntries() {
        return propertyEntries;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public void setDSeq(int dSeq) {
        this.dSeq = dSeq;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPropertyEntries(List<PropertyEntry> propertyEntries) {
        this.propertyEntries = propertyEntries;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }
}
