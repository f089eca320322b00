package kd.epm.eb.common.cache.impl.perm;

import kd.epm.eb.common.cache.impl.Member;

/** A member taking part in a combination of members checked against permission rows. */
public class PermMemberItem {
    private final boolean member;
    private final Member item;

    public PermMemberItem(boolean member, Member item) {
        this.member = member;
        this.item = item;
    }

    public boolean isMember() {
        return member;
    }

    public Member getMember() {
        return item;
    }
}
