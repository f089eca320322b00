package kd.epm.eb.common.cache.impl.perm;

import java.util.List;

/** A permission row over several dimensions: one member record per dimension, and the permission bits. */
public class RowRecord {
    private final List<MemberRecord> memberRecords;
    private final byte permVal;

    public RowRecord(List<MemberRecord> memberRecords, byte permVal) {
        this.memberRecords = memberRecords;
        this.permVal = permVal;
    }

    public byte getPermVal() {
        return permVal;
    }

    public List<MemberRecord> getMemberRecords() {
        return memberRecords;
    }
}
