package kd.epm.eb.common.member.f7;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Look-ups of the member F7 pages.
 */
public class MemberF7Utils {

    /**
     * The rows (eb_viewmember ids) of the views that the members of an analysis view refer to
     * (refview): an analysis view shows them besides its own rows.
     */
    public static Set<Long> queryViewMemberId(Long modelId, Long viewId) {
        Set<Long> refViewIds = new HashSet<>(4);
        QFilter filter = new QFilter("model", "=", modelId).and("view", "=", viewId);
        for (DynamicObject row : QueryServiceHelper.query("eb_viewmember", "refview", filter.toArray())) {
            long refViewId = row.getLong("refview");
            if (refViewId != 0L && refViewId != viewId) {
                refViewIds.add(refViewId);
            }
        }
        Set<Long> ids = new HashSet<>(16);
        if (refViewIds.isEmpty()) {
            return ids;
        }
        QFilter refFilter = new QFilter("model", "=", modelId).and("view", "in", refViewIds);
        for (DynamicObject row : QueryServiceHelper.query("eb_viewmember", "id", refFilter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
