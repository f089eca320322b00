/*
 * A serializable condition on one member inside a dimension filter. It holds the dimension number,
 * the member's id and number, a scope string, and a flag telling whether it names a property value
 * instead of a member. DataIntegrationQuery keeps lists of these, and DataIntegrationService
 * builds them when it parses the saved JSON into DataIntegrationQuery objects.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;

/**
 * A member condition of a data integration filter: the dimension, the member (or a property value) and its range.
 */
public class DataIntegrationMemberPojo implements Serializable {

    /**
     * Explicit version for Java serialization; keep it when fields change compatibly so earlier
     * serialized forms still load.
     */
    private static final long serialVersionUID = 1L;


    private String dimensionNumberString;
    private Long memberIdLong;
    private String memberNumberString;
    private String scopeString;
    private boolean property;

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    public void setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
    }

    public Long getMemberIdLong() {
        return memberIdLong;
    }

    public void setMemberIdLong(Long memberIdLong) {
        this.memberIdLong = memberIdLong;
    }

    public String getMemberNumberString() {
        return memberNumberString;
    }

    public void setMemberNumberString(String memberNumberString) {
        this.memberNumberString = memberNumberString;
    }

    public String getScopeString() {
        return scopeString;
    }

    public void setScopeString(String scopeString) {
        this.scopeString = scopeString;
    }

    public boolean isProperty() {
        return property;
    }

    public void setProperty(boolean property) {
        this.property = property;
    }
}
