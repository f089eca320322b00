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
        DynamicObjectType of = type != null ? type : binder.getType();
        return toDataEntity(JSON.parseObject(json), of != null ? of : new DynamicObjectType("dynamicobject"));
    }

    static DynamicObject toDataEntity(JSONObject json, DynamicObjectType type) {
        DynamicObject entity = new DynamicObject(type);
        entity.beginInit();
        for (Map.Entry<String, Object> value : json.entrySet()) {
            Object v = value.getValue();
            if (v instanceof JSONObject) {
                entity.set(value.getKey(), toDataEntity((JSONObject) v, new DynamicObjectType(value.getKey())));
            } else if (v instanceof JSONArray && !((JSONArray) v).isEmpty() && ((JSONArray) v).get(0) instanceof JSONObject) {
                DynamicObjectCollection rows = entity.getDynamicObjectCollection(value.getKey());
                for (Object row : (JSONArray) v) {
                    rows.add(toDataEntity((JSONObject) row, rows.getDynamicObjectType()));
                }
            } else {
                entity.set(value.getKey(), v);
            }
        }
        entity.endInit();
        return entity;
    }
}
