package kd.epm.eb.spread.template.dimension;

import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyEntry;

/** A dimension used by a template. */
public class DefaultDimension implements IDimension {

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
    private List<PropertyEntry> propertyEntries = new ArrayList<>();
    private String shortNumber;

    public int getDSeq() {
        return dSeq;
    }

    public long getId() {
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

    public void setDSeq(int arg0) {
        this.dSeq = arg0;
    }

    public void setId(long arg0) {
        this.id = arg0;
    }

    public void setName(String arg0) {
        this.name = arg0;
    }

    public void setNumber(String arg0) {
        this.number = arg0;
    }

    public void setPropertyEntries(List<PropertyEntry> arg0) {
        this.propertyEntries = arg0;
    }

    public void setShortNumber(String arg0) {
        this.shortNumber = arg0;
    }
}
