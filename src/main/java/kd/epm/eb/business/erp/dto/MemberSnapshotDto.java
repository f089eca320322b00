package kd.epm.eb.business.erp.dto;

/**
 * The snapshot of a distributed member: the member as JSON text.
 */
public class MemberSnapshotDto {

    private String member;

    public String getMember() {
        return member;
    }

    public void setMember(String member) {
        this.member = member;
    }
}
