// Stand-in for the host platform: reads a data entity of a type from its JSON text.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataEntitySerializer {
    public static Object deSerializerFromString(String json, IDataEntityType type, DataEntityDeserializerOption option) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        DynamicObjectType entityType = type instanceof DynamicObjectType ? (DynamicObjectType) type : new DynamicObjectType(type == null ? "dynamicobject" : type.getName());
        return DcJsonSerializer.toDataEntity(JSON.parseObject(json), entityType);
    }
}
