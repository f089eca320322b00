/*
 * Decides whether the selected members of a dimension view touch pass-through nodes, which are
 * members whose number ends in "._inv". It returns true at once if any selected member itself has
 * such a number. Otherwise it loads the selected members' parents and all direct children of those
 * parents, then drops the selected children. It returns true when a parent that had a "._inv"
 * child has no other child left unselected. Null IDs or an empty member set give false.
 */
package kd.epm.eb.formplugin.dimension.utils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;

public class CheckDecomposeUtils {

    public static CheckDecomposeUtils get() {
        return new CheckDecomposeUtils();
    }

    /**
     * 检测成员是否为穿透节点，或其父节点下的非穿透子节点是否全部被选中
     *
     * @param modelId
     * @param dimensionId
     * @param viewId
     * @param memberIds
     * @return
     */
    public boolean checkParent(Long modelId, Long dimensionId, Long viewId, Set<Long> memberIds) {
        if (IDUtils.isNull(modelId) || IDUtils.isNull(dimensionId) || IDUtils.isNull(viewId) || CollectionUtils.isEmpty(memberIds)) {
            return false;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fsource from t_eb_dimensionview where fid = ?", viewId);
        // The same array feeds the IN filters of both steps.
        Object[] memberArray = memberIds.toArray();
        //1. 校验是否存在直接引用（源结构）
        {
            //非展开查询
            sql = new SqlBuilder();
            sql.append("select fmemberid, fnumber from t_eb_viewmember")
               .append(" where fmodelid = ? and fdimensionid = ? and fviewid = ? and ", modelId, dimensionId, viewId)
               .appendIn("fmemberid", memberArray);
            try (DataSet ds = DB.queryDataSet("queryMember", BgBaseConstant.epm, sql)) {
                if (ds != null) {
                    for (Row row : ds) {
                        String number = row.getString("fnumber");
                        // Step 1 ends on the first selected pass-through member; later steps
                        // therefore never see a selected "._inv" member.
                        if (number != null && number.endsWith("._inv")) {
                            //存在穿透节点
                            return true;
                        }
                    }
                }
            }
        }

        //2. 检查目标父节点的直接子节点
        {
            //检查父节点是否存在
            sql = new SqlBuilder();
            sql.append("select fparentid from t_eb_viewmember where fmodelid = ? and fdimensionid = ? and fviewid = ? and ", modelId, dimensionId, viewId);
            sql.appendIn("fmemberid", memberArray);
            Set<Long> parentIds = Sets.newHashSetWithExpectedSize(memberArray.length);
            try (DataSet ds = DB.queryDataSet("queryParent", BgBaseConstant.epm, sql)) {
                for (Row row : ds) {
                    parentIds.add(row.getLong("fparentid"));
                }
            }
            // An empty set means none of the selected members exists in this view, so there is
            // nothing to compare.
            if (parentIds.isEmpty()) {
                return false;
            }
            //检查直接子节点是否被选
            {
                sql = new SqlBuilder();
                sql.append("select fmemberid, fnumber, fparentid from t_eb_viewmember where fmodelid = ? and fdimensionid = ? and fviewid = ? and ", modelId, dimensionId, viewId);
                sql.appendIn("fparentid", parentIds.toArray());
                //判断目标父节点下 有子节点没有被选中
                Map<Long, Map<Long, String>> childrenMap = Maps.newLinkedHashMap();
                try (DataSet ds = DB.queryDataSet("queryMember", BgBaseConstant.epm, sql)) {
                    if (ds != null) {
                        for (Row row : ds) {
                            // Children are grouped by parent; columns 0 and 1 are fmemberid and
                            // fnumber, in the order of the select list.
                            Map<Long, String> children = childrenMap.computeIfAbsent(row.getLong("fparentid"), f -> Maps.newLinkedHashMap());
                            children.put(row.getLong(0), row.getString(1));
                        }
                    }
                }
                //是否有父节点下直接子成员没有全部选中
                if (!childrenMap.isEmpty()) {
                    // Removing the selected IDs changes only these local maps; the caller's
                    // memberIds set is left untouched.
                    childrenMap.values().forEach(_children -> {
                        //从子成员中删除所有被选中的节点
                        memberIds.forEach(_children::remove);
                    });
                    Set<Long> hasCosmic = Sets.newHashSetWithExpectedSize(childrenMap.size());
                    //内存中删除穿透节点
                    for (Map.Entry<Long, Map<Long, String>> entry : childrenMap.entrySet()){
                        // IDs are collected first and removed after the loop, because removing
                        // entries while iterating the same map would fail.
                        Set<Long> removes = new HashSet<>(entry.getValue().size());
                        for (Map.Entry<Long, String> child : entry.getValue().entrySet()){
                            if (child.getValue() != null && child.getValue().endsWith("._inv")){
                                removes.add(child.getKey());
                                // hasCosmic marks each parent that has at least one pass-through
                                // child, as opposed to parents with only ordinary children.
                                hasCosmic.add(entry.getKey());
                            }
                        }
                        if (!removes.isEmpty()){
                            removes.forEach(_id -> entry.getValue().remove(_id));
                        }
                    }
                    // Example: parent P has children A, B and X._inv. With {A, B} selected, only
                    // X._inv remains; it is removed and P is marked, so the map is empty and the
                    // result is true. With only {A} selected, B remains and the result is false.
                    for (Map.Entry<Long, Map<Long, String>> entry : childrenMap.entrySet()){
                        //是否存在含穿透节点的父节点下，其余子节点都已被选中
                        if (hasCosmic.contains(entry.getKey())){
                            if (entry.getValue().isEmpty()){
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
}
