package kd.epm.eb.common.cache.impl;

import kd.bos.dataentity.entity.DynamicObject;

/** A member as shown in a view: the dimension's member, with the id of its place in the view (eb_viewmember). */
public class ViewMember extends Member {
    private static final long serialVersionUID = 1L;

    private Long vid = 0L;
    private Long viewId = 0L;

    static ViewMember of(DynamicObject row) {
        ViewMember m = new ViewMember();
        fill(m, row);
        m.vid = row.getLong("id");
        m.viewId = row.getLong("view");
        return m;
    }

    /** The id of the member's place in the view. */
    public Long getVid() {
        return vid;
    }

    /** The view the member is shown in. */
    public Long getViewId() {
        return viewId;
    }
}
