/*
 * Turns the rows of eb_schemerecorddelentity into a map from each record id to the organisation
 * ids removed from it, using a single query.
 */
package kd.epm.eb.common.reportprocess.helper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 编制方案分配记录上登记的、已从范围中删掉的组织（eb_schemerecorddelentity：分配记录 record、组织 entity）
 */
public class SchemeRecordDeleteEntityHelper {
    static final String ENTITY = "eb_schemerecorddelentity";

    /** 分配记录 -> 删掉的组织 */
    public static Map<Long, Set<Long>> queryDeleteEntityByRecordId(List<Object> recordIds) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        // Null or empty ids skip the query. Ids with no rows are absent from the map, so callers
        // get null from get.
        if (recordIds == null || recordIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "record,entity",
                new QFilter("record", "in", recordIds).toArray())) {
            result.computeIfAbsent(row.getLong("record"), k -> new LinkedHashSet<>()).add(row.getLong("entity"));
        }
        return result;
    }
}
