package kd.epm.eb.business.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;

/**
 * Custom properties of dimensions (eb_customproperty: model, dimension, number, name, dseq) and
 * their values (eb_custompropertyvalue: property, number, name, dseq).
 */
public class DimensionPropertyServiceHelper {
    static final String PROPERTY = "eb_customproperty";
    static final String VALUE = "eb_custompropertyvalue";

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
        for (DynamicObject value : QueryServiceHelper.query(VALUE, "dseq", new QFilter("property", "=", propertyId).toArray())) {
            max = Math.max(max, value.getInt("dseq"));
        }
        return max;
    }

    /** The highest position of the dimension's properties (0 when it has none). */
    public int getMaxSeq(long modelId, long dimensionId) {
        int max = 0;
        for (DynamicObject property : queryDimensionPropertys(modelId, dimensionId, "dseq")) {
            max = Math.max(max, property.getInt("dseq"));
        }
        return max;
    }

    /** Deletes properties with their values. */
    public void deleteProperty(Object[] propertyIds) {
        List<Long> ids = new ArrayList<>(propertyIds.length);
        for (Object id : propertyIds) {
            ids.add(Long.valueOf(String.valueOf(id)));
        }
        DeleteServiceHelper.delete(VALUE, new QFilter("property", "in", ids).toArray());
        DeleteServiceHelper.delete(PROPERTY, new QFilter("id", "in", ids).toArray());
    }

    /** Whether the property has values. */
    public boolean checkPropertyExistValue(long propertyId) {
        return QueryServiceHelper.exists(VALUE, new QFilter("property", "=", propertyId).toArray());
    }
}
