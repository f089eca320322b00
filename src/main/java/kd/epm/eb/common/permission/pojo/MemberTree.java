package kd.epm.eb.common.permission.pojo;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;

/** The members of a dimension as one view shows them (view 0: the dimension's own tree). */
public class MemberTree {
    private final Dimension dimension;
    private final Long viewId;

    public MemberTree(Dimension dimension, Long viewId) {
        this.dimension = dimension;
        this.viewId = viewId;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public Long getViewId() {
        return viewId;
    }

    public String getDimNum() {
        return dimension.getNumber();
    }

    public Member getMember(Long memberId) {
        return dimension.getMember(viewId, memberId);
    }
}
