/*
 * Holds one cell of a member permission row: the granted member id and its flag, the permission
 * byte read through DimMembPermType, the view and seq, the row's position.
 */
package kd.epm.eb.common.permission.pojo;

public class DimMembPermDetailRecord {
    private Long id;
    private Long memberId;
    private boolean member;
    private byte permVal;
    private Long viewId;
    private int seq;

    public DimMembPermDetailRecord(Long id, Long memberId, boolean member, byte permVal, Long viewId, int seq) {
        this.id = id;
        this.memberId = memberId;
        this.member = member;
        this.permVal = permVal;
        this.viewId = viewId;
        this.seq = seq;
    }

    public Long getMemberId() {
        return memberId;
    }

    public boolean isMember() {
        return member;
    }

    public byte getPermVal() {
        return permVal;
    }

    public Long getViewId() {
        return viewId;
    }

    public int getSeq() {
        return seq;
    }

    public Long getId() {
        return id;
    }

    /**
     * seq is the only field that can change after construction, and it decides the row number in
     * LevelBreakCheck's message, which shows seq + 1.
     */
    public void setSeq(int seq) {
        this.seq = seq;
    }
}
