/*
 * Identifies a dimension member by id and number, together with its DimensionPojo, a view id and
 * two flags. It is Serializable, so serializing an instance also serializes its DimensionPojo.
 * That object must then be Serializable too, or NotSerializableException is thrown.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

public class MemberPojo implements Serializable {
    /**
     * Kept fixed so that serialized instances stay readable while the field layout stays
     * compatible. Changing it makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private Long memberIdLong;
    private DimensionPojo dimensionPojo;
    private String memberNumberString;
    private Long viewIdLong;

    /**
     * Both flags are primitive and read false until assigned.
     */
    private boolean variableBoolean;
    private boolean propBoolean;
    public String getMemberNumberString() {
        return memberNumberString;
    }

    public MemberPojo setMemberNumberString(String memberNumberString) {
        this.memberNumberString = memberNumberString;
        return this;
    }

    public MemberPojo setViewIdLong(Long viewIdLong) {
        this.viewIdLong = viewIdLong;
        return this;
    }

    public MemberPojo setDimensionPojo(DimensionPojo dimensionPojo) {
        this.dimensionPojo = dimensionPojo;
        return this;
    }

    public MemberPojo setMemberIdLong(Long memberIdLong) {
        this.memberIdLong = memberIdLong;
        return this;
    }

    public boolean getVariableBoolean() {
        return variableBoolean;
    }

    public boolean getPropBoolean() {
        return propBoolean;
    }

    public DimensionPojo getDimensionPojo() {
        return dimensionPojo;
    }
}
