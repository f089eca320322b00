// Stand-in for the host platform: reads data entities from JSON: an object is a data entity, an
// array of objects the rows of an entry.
package kd.bos.dataentity.serialization;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DcJsonSerializer {
    private final DynamicObjectSerializationBinder binder;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    /** The data entity in the JSON text, of the type (or of the binder's type when it is null). */
    public Object deserializeFromString(String json, DynamicObjectType type) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        DynamicObjectType entityType = type != null ? type : binder.getType();
        return toDataEntity(JSON.parseObject(json), entityType != null ? entityType : new DynamicObjectType("dynamicobject"));
    }

    static DynamicObject toDataEntity(JSONObject json, DynamicObjectType type) {
        DynamicObject entity = new DynamicObject(type);
        entity.beginInit();
        for (Map.Entry<String, Object> field : json.entrySet()) {
            Object value = field.getValue();
            if (value instanceof JSONObject) {
                entity.set(field.getKey(), toDataEntity((JSONObject) value, new DynamicObjectType(field.getKey())));
            } else if (value instanceof JSONArray && !((JSONArray) value).isEmpty() && ((JSONArray) value).get(0) instanceof JSONObject) {
                DynamicObjectCollection rows = entity.getDynamicObjectCollection(field.getKey());
                for (Object row : (JSONArray) value) {
                    rows.add(toDataEntity((JSONObject) row, rows.getDynamicObjectType()));
                }
            } else {
                entity.set(field.getKey(), value);
            }
        }
        entity.endInit();
        return entity;
    }
}
