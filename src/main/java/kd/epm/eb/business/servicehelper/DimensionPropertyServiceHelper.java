/*
 * Reads and deletes dimension custom properties and their values through QueryServiceHelper and
 * DeleteServiceHelper, using one stateless shared instance. Queries sort by dseq wherever order is
 * returned. Both queryMembersCustomProperties overloads build the same shape: for each member, the
 * properties it holds values of, each carrying only the held values, built by the private property
 * and value converters. Member-to-value links come from the
 * CustomPropertyUtils.queryAllPropertyValue rows, read by fid (member id) and fpropertyvalueid.
 */
package kd.epm.eb.business.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.dimension.property.PropertyMemObj;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.utils.QFBuilder;

/**
 * Custom properties of dimensions (eb_customproperty: model, dimension, number, name, dseq) and
 * their values (eb_custompropertyvalue: property, number, name, dseq).
 */
public class DimensionPropertyServiceHelper {
    /**
     * These entity names are used by every query and delete below and are package-private.
     */
    static final String PROPERTY = "eb_customproperty";
    static final String VALUE = "eb_custompropertyvalue";

    /**
     * The helper holds no fields besides this instance, so every caller shares it.
     */
    private static final DimensionPropertyServiceHelper INSTANCE = new DimensionPropertyServiceHelper();

    public static DimensionPropertyServiceHelper getInstance() {
        return INSTANCE;
    }

    /** The custom properties of a dimension, by position. */
    public DynamicObjectCollection queryDimensionPropertys(Long modelId, long dimensionId, String fields) {
        return QueryServiceHelper.query(PROPERTY, fields,
                new QFilter("model", "=", modelId).and("dimension", "=", dimensionId).toArray(), "dseq");
    }

    /** The values of a custom property, by position. */
    public DynamicObjectCollection queryDimensionPropertyValuie(Long propertyId, String fields) {
        return QueryServiceHelper.query(VALUE, fields, new QFilter("property", "=", propertyId).toArray(), "dseq");
    }

    /** The values of a custom property that match the builder's filters, as field maps. */
    public List<Map<String, Object>> queryDimensionPropertyValue(Long propertyId, String fields, QFBuilder builder) {
        // The property filter always comes first, and the builder's filters are appended after it
        // as further array entries; a null builder adds none.
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("property", "=", propertyId));
        if (builder != null) {
            for (QFilter filter : builder.toArray()) {
                filters.add(filter);
            }
        }
        List<Map<String, Object>> result = new ArrayList<>(16);
        for (DynamicObject value : QueryServiceHelper.query(VALUE, fields, filters.toArray(new QFilter[0]), "dseq")) {
            Map<String, Object> row = new HashMap<>(8);
            // Map keys are the requested field names with spaces trimmed, so "id, name" gives the
            // keys id and name.
            for (String field : fields.split(",")) {
                String key = field.trim();
                row.put(key, value.get(key));
            }
            result.add(row);
        }
        return result;
    }

    /** The highest position of the values of the property (0 when it has none). */
    public int getPropValueMaxSeq(Object propertyId) {
        int max = 0;
        // The query is unsorted because only the maximum is kept. Starting at 0 means no values,
        // or only negative positions, give 0.
        for (DynamicObject value : QueryServiceHelper.query(VALUE, "dseq", new QFilter("property", "=", propertyId).toArray())) {
            max = Math.max(max, value.getInt("dseq"));
        }
        return max;
    }

    /** The highest position of the dimension's properties (0 when it has none). */
    public int getMaxSeq(long modelId, long dimensionId) {
        int max = 0;
        // Reuses queryDimensionPropertys with only dseq loaded, and has the same floor of 0 as
        // getPropValueMaxSeq.
        for (DynamicObject property : queryDimensionPropertys(modelId, dimensionId, "dseq")) {
            max = Math.max(max, property.getInt("dseq"));
        }
        return max;
    }

    /** Deletes properties with their values. */
    public void deleteProperty(Object[] propertyIds) {
        List<Long> ids = new ArrayList<>(propertyIds.length);
        for (Object id : propertyIds) {
            // Ids pass through String.valueOf and Long.valueOf, so Long, Integer or numeric-string
            // ids all work, and a non-numeric one throws NumberFormatException.
            ids.add(Long.valueOf(String.valueOf(id)));
        }
        // The values are deleted first, then the properties themselves, both by the same id list.
        DeleteServiceHelper.delete(VALUE, new QFilter("property", "in", ids).toArray());
        DeleteServiceHelper.delete(PROPERTY, new QFilter("id", "in", ids).toArray());
    }

    /** Whether the property has values. */
    public boolean checkPropertyExistValue(long propertyId) {
        return QueryServiceHelper.exists(VALUE, new QFilter("property", "=", propertyId).toArray());
    }

    /** The custom properties of the dimensions (by number) of the model, each in position order. */
    public Map<String, List<PropertyObj>> queryDimensionPropertysByNum(Long modelId, List<String> dimensionNumbers) {
        Map<String, List<PropertyObj>> properties = new LinkedHashMap<>();
        // Null or empty numbers return an empty map without querying.
        if (dimensionNumbers == null || dimensionNumbers.isEmpty()) {
            return properties;
        }
        // A single query covers all the dimensions and is sorted by dseq, so each dimension's list
        // comes out in position order as rows are appended. A dimension with no properties gets no
        // key.
        for (DynamicObject row : QueryServiceHelper.query(PROPERTY, "id,number,name,dseq,dimension.number",
                new QFilter("model", "=", modelId).and("dimension.number", "in", dimensionNumbers).toArray(), "dseq")) {
            Map<String, Object> values = new LinkedHashMap<>();
            values.put("id", row.getLong("id"));
            values.put("number", row.getString("number"));
            values.put("name", row.getString("name"));
            values.put("dseq", row.getInt("dseq"));
            // Builds each PropertyObj by a JSON round trip of the four values.
            // SupportNonPublicField lets fastjson fill non-public fields whose names match the
            // keys.
            properties.computeIfAbsent(row.getString("dimension.number"), k -> new ArrayList<>())
                    .add(JSON.parseObject(JSON.toJSONString(values), PropertyObj.class, Feature.SupportNonPublicField));
        }
        return properties;
    }

    /**
     * The custom properties of the members of a dimension (by member number): each property the
     * member holds a value of, with that value; a member that holds none is left out.
     */
    public Map<String, List<PropertyObj>> queryMembersCustomProperties(List<String> memberNumbers, Long modelId, String dimNumber) {
        Map<String, List<PropertyObj>> result = new HashMap<>(16);
        // The dimension row supplies both the dimension id and the member entity to query.
        DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "id,membermodel",
                new QFilter("model", "=", modelId).and("number", "=", dimNumber).toArray());
        if (dimension == null || memberNumbers == null || memberNumbers.isEmpty()) {
            return result;
        }
        // Maps member id back to member number, because the link rows below are keyed by member
        // id.
        Map<Long, String> memberNumberById = new HashMap<>(16);
        for (DynamicObject member : QueryServiceHelper.query(dimension.getString("membermodel"), "id,number",
                new QFilter("model", "=", modelId).and("dimension", "=", dimension.getLong("id")).and("number", "in", memberNumbers).toArray())) {
            memberNumberById.put(member.getLong("id"), member.getString("number"));
        }
        // None of the numbers exist in the dimension, so there is nothing to look up.
        if (memberNumberById.isEmpty()) {
            return result;
        }
        Map<Long, DynamicObject> properties = new LinkedHashMap<>();
        for (DynamicObject row : queryDimensionPropertys(modelId, dimension.getLong("id"), "id,number,name,type,dseq")) {
            properties.put(row.getLong("id"), row);
        }
        // Only values of this dimension's properties are loaded, so links to any other value find
        // no entry and are skipped at the null check below.
        Map<Long, DynamicObject> values = new HashMap<>(16);
        if (!properties.isEmpty()) {
            for (DynamicObject value : QueryServiceHelper.query(VALUE, "id,number,name,dseq,property",
                    new QFilter("property", "in", properties.keySet()).toArray())) {
                values.put(value.getLong("id"), value);
            }
        }
        // Keyed by member number, then property id. The inner LinkedHashMap orders properties by
        // when their first held value arrives.
        Map<String, Map<Long, PropertyObj>> held = new HashMap<>(16);
        for (Map<String, Object> row : CustomPropertyUtils.queryAllPropertyValue(new ArrayList<>(memberNumberById.keySet()))) {
            DynamicObject value = values.get((Long) row.get("fpropertyvalueid"));
            if (value == null) {
                continue;
            }
            // Example: link rows (m1, v1) and (m1, v2), with v1 and v2 both values of property P,
            // give member m1 one PropertyObj P with entries v1 and v2.
            Map<Long, PropertyObj> memberProperties = held.computeIfAbsent(memberNumberById.get((Long) row.get("fid")), k -> new LinkedHashMap<>());
            PropertyObj property = memberProperties.computeIfAbsent(value.getLong("property"), id -> {
                PropertyObj obj = property(properties.get(id));
                obj.setPropertyValueEntries(new ArrayList<>());
                return obj;
            });
            property.getPropertyValueEntries().add(value(value));
        }
        // Copies each member's per-property map into a list, keeping insertion order.
        held.forEach((member, memberProperties) -> result.put(member, new ArrayList<>(memberProperties.values())));
        return result;
    }

    /**
     * The custom properties the members (by id, of the member entity) hold values of, each with
     * those values, by member id; a member that holds none is left out.
     */
    public Map<Long, List<PropertyObj>> queryMembersCustomProperties(List<Long> memberIds, String memberModel) {
        Map<Long, List<PropertyObj>> result = new HashMap<>(16);
        // Null or empty ids return an empty map without querying.
        if (memberIds == null || memberIds.isEmpty()) {
            return result;
        }
        Map<Long, Map<Long, PropertyObj>> held = new HashMap<>(16);
        // Value and property rows are cached by id and filled on first use, so a found id is
        // queried once even when many members share it. computeIfAbsent stores no null, so an id
        // with no row is queried again each time it appears.
        Map<Long, DynamicObject> values = new HashMap<>(16);
        Map<Long, DynamicObject> properties = new HashMap<>(16);
        for (Map<String, Object> row : CustomPropertyUtils.queryAllPropertyValue(new ArrayList<>(memberIds))) {
            // The value id must be a Long; a missing one throws NullPointerException when it is
            // unboxed.
            long valueId = (Long) row.get("fpropertyvalueid");
            DynamicObject value = values.computeIfAbsent(valueId, id -> QueryServiceHelper.queryOne(VALUE, "id,number,name,dseq,property",
                    new QFilter("id", "=", id).toArray()));
            // Links to a value that has no row, or whose property has no row, are skipped.
            if (value == null) {
                continue;
            }
            DynamicObject propertyRow = properties.computeIfAbsent(value.getLong("property"), id -> QueryServiceHelper.queryOne(PROPERTY,
                    "id,number,name,type,dseq", new QFilter("id", "=", id).toArray()));
            if (propertyRow == null) {
                continue;
            }
            // Example: members 1 and 2 both linked to value v of property P each get their own
            // PropertyObj P holding v.
            PropertyObj property = held.computeIfAbsent((Long) row.get("fid"), k -> new LinkedHashMap<>()).computeIfAbsent(
                    propertyRow.getLong("id"), id -> {
                        PropertyObj obj = property(propertyRow);
                        obj.setPropertyValueEntries(new ArrayList<>());
                        return obj;
                    });
            property.getPropertyValueEntries().add(value(value));
        }
        held.forEach((member, memberProperties) -> result.put(member, new ArrayList<>(memberProperties.values())));
        return result;
    }

    /**
     * The row must have been loaded with id, number, name, type and dseq.
     */
    private static PropertyObj property(DynamicObject row) {
        return new PropertyObj(row.getLong("id"), row.getString("number"), row.getString("name"), row.getString("type"), row.getInt("dseq"));
    }

    /**
     * The constructor takes name before number, the reverse of PropertyObj's order.
     */
    private static PropertyMemObj value(DynamicObject row) {
        return new PropertyMemObj(row.getLong("id"), row.getString("name"), row.getString("number"), row.getInt("dseq"));
    }
}
