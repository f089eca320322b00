package kd.epm.eb.business.target.entity;

import java.io.Serializable;
import java.util.Objects;

/**
 * A member of a target scheme's dimension that a target issue could not map: its dimension, the
 * source member, and what went wrong. Equal when all four are.
 */
public class TargetSchemeDimMapper implements Serializable {
    private static final long serialVersionUID = 1L;

    private String dimName;
    private String memberNumber;
    private String memberName;
    private String desc;

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    /** What is wrong with the member. */
    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TargetSchemeDimMapper)) {
            return false;
        }
        TargetSchemeDimMapper other = (TargetSchemeDimMapper) o;
        return Objects.equals(dimName, other.dimName) && Objects.equals(memberNumber, other.memberNumber)
                && Objects.equals(memberName, other.memberName) && Objects.equals(desc, other.desc);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimName, memberNumber, memberName, desc);
    }
}
