/*
 * Determines whether the selected members of a dimension view cover every non-offset direct child
 * of some merge-node parent. It reads the parents of the selected members and keeps only those
 * flagged fmergernode = '1'. It then loads those parents' children flagged fisoffsetentry = '0'
 * and removes the selected IDs. The result is true as soon as one parent has no child left. Null
 * IDs or an empty member set give false.
 */
package kd.epm.eb.formplugin.dimension.utils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.IDUtils;

public class CheckOffsetUtils {

    public static CheckOffsetUtils get() {
        return new CheckOffsetUtils();
    }

    /**
     * 检测合并节点下的非抵消子成员是否全部被选中
     *
     * @param modelId
     * @param dimensionId
     * @param viewId
     * @param memberIds
     * @return
     */
    public boolean checkParent(Long modelId, Long dimensionId, Long viewId, Set<Long> memberIds) {
        if (!IDUtils.isNull(modelId)
                && !IDUtils.isNull(dimensionId)
                && !IDUtils.isNull(viewId)
                && memberIds != null && !memberIds.isEmpty()) {
            // 查询父节点id
            SqlBuilder sql = new SqlBuilder();
            sql.append("select fparentid from t_eb_viewmember where fmodelid = ? and fdimensionid = ? and fviewid = ? and ", modelId, dimensionId, viewId)
                            .appendIn("fmemberid", memberIds.toArray());
            // A linked set removes a parent that several selected members share.
            Set<Long> parentIds = Sets.newLinkedHashSet();
            try (DataSet ds = DB.queryDataSet("queryParent", BgBaseConstant.epm, sql)) {
                if (ds != null) {
                    for (Row row : ds){
                        parentIds.add(row.getLong("fparentid") );
                    }
                }
            }
            // 过滤出合并节点父节点id
            if (parentIds.isEmpty()) {
                return false;
            }
            sql = new SqlBuilder();
            sql.append("select fid from t_eb_viewmember where fmodelid = ? and fdimensionid = ? and fviewid = ? and ", modelId, dimensionId, viewId);
            sql.appendIn("fid", parentIds.toArray());
            sql.append(" and fmergernode = '1'");
            // The set is reused: toArray has already copied the IDs for the query, so clearing it
            // here does not change the filter, and it is then refilled with merge-node parents
            // only.
            parentIds.clear();
            try (DataSet ds = DB.queryDataSet("queryParent", BgBaseConstant.epm, sql)) {
                if (ds != null) {
                    for (Row row : ds){
                        parentIds.add(row.getLong("fid") );
                    }
                }
            }
            // 查询合并父节点的非抵消子节点
            if (!parentIds.isEmpty()) {
                sql = new SqlBuilder();
                sql.append("select fmemberid, fparentid from t_eb_viewmember where fmodelid = ? and fdimensionid = ? and fviewid = ? and ", modelId, dimensionId, viewId);
                sql.appendIn("fparentid", parentIds.toArray());
                // Only non-offset children must be selected; offset children are ignored, and a
                // merge parent with only offset children never enters the map, so it cannot yield
                // true.
                sql.append(" and fisoffsetentry = '0'");
                Map<Long, Set<Long>> childrenMap = Maps.newLinkedHashMap();
                try (DataSet ds = DB.queryDataSet("queryChildren", BgBaseConstant.epm, sql)) {
                    if (ds != null) {
                        for (Row row : ds){
                            Set<Long> childrenIds = childrenMap.computeIfAbsent(row.getLong("fparentid"), f -> Sets.newLinkedHashSet());
                            childrenIds.add(row.getLong("fmemberid") );
                        }
                    }
                }
                // 是否有父节点下直接子成员全部被选中
                childrenMap.values().forEach(_children -> _children.removeAll(memberIds));
                for (Set<Long> _children : childrenMap.values()){
                    if (_children.isEmpty()){
                        return true;
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }
}
