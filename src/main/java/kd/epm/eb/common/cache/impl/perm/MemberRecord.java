package kd.epm.eb.common.cache.impl.perm;

/** One dimension's part of a permission row: a member (or a property value) in a view. */
public class MemberRecord {
    private final boolean member;
    private final Long id;
    private final Long viewId;

    public MemberRecord(boolean member, Long id, Long viewId) {
        this.member = member;
        this.id = id;
        this.viewId = viewId;
    }

    public boolean isMember() {
        return member;
    }

    public Long getId() {
        return id;
    }

    public Long getViewId() {
        return viewId;
    }
}
