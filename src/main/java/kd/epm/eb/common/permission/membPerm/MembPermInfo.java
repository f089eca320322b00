package kd.epm.eb.common.permission.membPerm;

import java.util.Map;

/** One granted row met while reading a user's member permissions: its member (or property value) of each dimension. */
public class MembPermInfo {
    private final Map<String, MemberItem> memberGroup;
    private final byte permVal;

    public MembPermInfo(Map<String, MemberItem> memberGroup, byte permVal) {
        this.memberGroup = memberGroup;
        this.permVal = permVal;
    }

    public Map<String, MemberItem> getMemberGroup() {
        return memberGroup;
    }

    public byte getPermVal() {
        return permVal;
    }
}
