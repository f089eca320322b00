package kd.epm.eb.common.entity.property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** Custom properties of dimension members. */
public final class CustomPropertyUtils {

    /** System dimensions whose members take no custom properties. */
    private static final Set<String> WITHOUT_PROPERTIES = new HashSet<>(Arrays.asList("Year", "Period", "BudgetPeriod", "Version",
            "DataType", "AuditTrail", "Currency", "ChangeType", "Metric"));

    private CustomPropertyUtils() {
    }

    /** Whether members of the dimension can have custom properties. */
    public static boolean hasCustomProperty(String dimensionNumber) {
        return dimensionNumber != null && !dimensionNumber.isEmpty() && !WITHOUT_PROPERTIES.contains(dimensionNumber);
    }

    /** A message naming the property values that members hold (t_eb_memberpropertyvalue), or null when none is held. */
    public static String checkRefCustomPropertyValue(Collection<Long> propValueIds) {
        if (propValueIds == null || propValueIds.isEmpty()) {
            return null;
        }
        Set<Long> held = new HashSet<>();
        for (Map<String, Object> row : queryPropertyValueHolders(propValueIds)) {
            held.add((Long) row.get("fpropertyvalueid"));
        }
        if (held.isEmpty()) {
            return null;
        }
        List<String> numbers = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_custompropertyvalue", "number", new QFilter("id", "in", held).toArray(), "number")) {
            numbers.add(row.getString("number"));
        }
        return ResManager.loadResFormat("属性值%1已被成员引用，无法删除。", "CustomPropertyUtils_0", "epm-eb-common", String.join(",", numbers));
    }

    /** The property values of the members (t_eb_memberpropertyvalue: fid the member, fpropertyvalueid, fseq), a map a row. */
    public static List<Map<String, Object>> queryAllPropertyValue(List<Object> memberIds) {
        List<Map<String, Object>> rows = new ArrayList<>();
        if (memberIds == null || memberIds.isEmpty()) {
            return rows;
        }
        return queryMemberPropertyValues("fid", memberIds);
    }

    /** The property values of each of the members (those holding none are left out). */
    public static Map<Long, Set<Long>> queryPropertyValue(Set<Long> memberIds) {
        Map<Long, Set<Long>> values = new HashMap<>(16);
        for (Map<String, Object> row : queryAllPropertyValue(new ArrayList<>(memberIds))) {
            values.computeIfAbsent((Long) row.get("fid"), member -> new LinkedHashSet<>()).add((Long) row.get("fpropertyvalueid"));
        }
        return values;
    }

    /** The members holding the property values (t_eb_memberpropertyvalue rows: fid the member, fpropertyvalueid, fseq). */
    public static List<Map<String, Object>> queryPropertyValueHolders(Collection<Long> propValueIds) {
        if (propValueIds == null || propValueIds.isEmpty()) {
            return new ArrayList<>();
        }
        return queryMemberPropertyValues("fpropertyvalueid", new ArrayList<>(propValueIds));
    }

    /**
     * The rows of the members' property values (t_eb_memberpropertyvalue: fid the member,
     * fpropertyvalueid the value, fseq its position, fentryid the row) whose field is one of the
     * values; the table is made when the database lacks it.
     */
    private static List<Map<String, Object>> queryMemberPropertyValues(String field, List<?> values) {
        DBRoute route = new DBRoute("epm");
        DB.execute(route, "CREATE TABLE IF NOT EXISTS t_eb_memberpropertyvalue (fid BIGINT, fpropertyvalueid BIGINT, fseq INT, fentryid BIGINT)");
        List<Map<String, Object>> rows = new ArrayList<>();
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fpropertyvalueid, fseq from t_eb_memberpropertyvalue where ");
        sql.appendIn(field, values.toArray());
        sql.append(" order by fid, fseq");
        try (DataSet dataSet = DB.queryDataSet("queryMemberPropertyValues", route, sql)) {
            for (Row row : dataSet) {
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("fid", row.getLong("fid"));
                map.put("fpropertyvalueid", row.getLong("fpropertyvalueid"));
                map.put("fseq", row.getInteger("fseq"));
                rows.add(map);
            }
        }
        return rows;
    }

    /** The property values (eb_custompropertyvalue) of the ids, by id; a filter, when given, limits them further. */
    public static Map<Object, DynamicObject> getCustomPropertyValue(Set<Long> propValueIds, QFilter filter) {
        if (propValueIds == null || propValueIds.isEmpty()) {
            return new LinkedHashMap<>();
        }
        QFilter idFilter = new QFilter("id", "in", new ArrayList<>(propValueIds));
        if (filter != null) {
            idFilter.and(filter);
        }
        return BusinessDataServiceHelper.loadFromCache("eb_custompropertyvalue", "id,number,name,property,dseq", idFilter.toArray());
    }
}
