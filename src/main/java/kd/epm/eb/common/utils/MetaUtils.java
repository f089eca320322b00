package kd.epm.eb.common.utils;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.TextProp;

/** What the entities' metadata says of their fields. */
public class MetaUtils {

    /** The longest text the field of the entity takes; a field the metadata does not name as text takes a text field's default. */
    public static int getMetaLength(String entityName, String field) {
        DynamicProperty property = EntityMetadataCache.getDataEntityType(entityName).getProperty(field);
        if (property instanceof TextProp) {
            return ((TextProp) property).getMaxLenth();
        }
        return new TextProp().getMaxLenth();
    }
}
