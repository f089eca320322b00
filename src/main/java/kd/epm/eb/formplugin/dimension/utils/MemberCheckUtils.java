package kd.epm.eb.formplugin.dimension.utils;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.olap.impl.store.OlapFactTable;

/**
 * Checks of members before they take children: a member may not become a parent while it is
 * disabled or while a leaf member holds data in a cube of its model (the data would stand at a
 * member that is no longer a detail).
 */
public class MemberCheckUtils {
    private static final MemberCheckUtils INSTANCE = new MemberCheckUtils();

    public static MemberCheckUtils get() {
        return INSTANCE;
    }

    /**
     * Of the members (the dimension's member ids), those that may not take children (disabled, or
     * leaves with cube data); with a view, as the view holds them (eb_viewmember of the view: its
     * memberid, disable and isleaf).
     */
    public Set<Long> getIsLeaf(Long modelId, Long dimensionId, Long viewId, Set<Long> memberIds) {
        Set<Long> refused = new LinkedHashSet<>();
        if (memberIds == null || memberIds.isEmpty()) {
            return refused;
        }
        DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "number,membermodel",
                new QFilter("id", "=", dimensionId).toArray());
        if (dimension == null) {
            return refused;
        }
        String dimNumber = dimension.getString("number");
        boolean byView = viewId != null && viewId != 0L;
        QFilter filter = byView ? new QFilter("view", "=", viewId).and("memberid", "in", memberIds) : new QFilter("id", "in", memberIds);
        for (DynamicObject member : QueryServiceHelper.query(byView ? "eb_viewmember" : dimension.getString("membermodel"),
                (byView ? "memberid as id" : "id") + ",number,isleaf,disable", filter.toArray())) {
            if (member.getBoolean("disable")) {
                refused.add(member.getLong("id"));
            } else if (member.getBoolean("isleaf") && hasData(modelId, dimNumber, member.getString("number"))) {
                refused.add(member.getLong("id"));
            }
        }
        return refused;
    }

    /** Whether all the members may take children. */
    public boolean checkIsLeaf(Long modelId, Long dimensionId, Long viewId, Set<Long> memberIds) {
        return getIsLeaf(modelId, dimensionId, viewId, memberIds).isEmpty();
    }

    private static boolean hasData(Long modelId, String dimNumber, String memberNumber) {
        for (Dataset dataset : DatasetServiceHelper.getAllDatasets(modelId)) {
            if (!OlapFactTable.query(modelId, dataset.getId(),
                    Collections.singletonMap(dimNumber, Collections.singleton(memberNumber))).isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
