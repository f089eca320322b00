/*
 * Looks up dimension views in eb_dimensionview through one shared instance: the ids of the views
 * in given groups, and whether a single view is flagged as its dimension's default.
 */
package kd.epm.eb.common.utils.viewgroup;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Groups of dimension views (eb_dimensionview.group) and default views (eb_dimensionview.isdefault). */
public class ViewGroupServiceHelper {
    private static final ViewGroupServiceHelper INSTANCE = new ViewGroupServiceHelper();

    public static ViewGroupServiceHelper getInstance() {
        return INSTANCE;
    }

    /** The views of the groups. */
    public Set<Long> getAllViewByGroupId(Collection<Long> groupIds) {
        // A linked set keeps the query's row order while dropping repeated ids.
        Set<Long> views = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_dimensionview", "id", new QFilter("group", "in", groupIds).toArray())) {
            views.add(row.getLong("id"));
        }
        return views;
    }

    /** Whether the view is its dimension's default view. */
    public boolean isDefaultView(Long viewId) {
        DynamicObject row = QueryServiceHelper.queryOne("eb_dimensionview", "id,isdefault", new QFilter("id", "=", viewId).toArray());
        // An id with no matching row counts as not default rather than failing.
        return row != null && row.getBoolean("isdefault");
    }
}
