package kd.epm.eb.common.cache.impl.perm;

import java.util.Map;

/** One combination of members (a member of each dimension, by dimension number) met while walking all combinations. */
public class MemberContext {
    private final Map<String, PermMemberItem> groupMembers;

    public MemberContext(Map<String, PermMemberItem> groupMembers) {
        this.groupMembers = groupMembers;
    }

    public Map<String, PermMemberItem> getGroupMembers() {
        return groupMembers;
    }
}
