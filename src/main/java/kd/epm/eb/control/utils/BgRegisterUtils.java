package kd.epm.eb.control.utils;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

/**
 * Fields of the bills registered for budget control, found by their key path ("entry.field").
 */
public class BgRegisterUtils {
    private BgRegisterUtils() {
    }

    /**
     * The field at the key path, looked up from the bill header through its entries; a key
     * without an entry may name a field of any entry. The display names along the path are
     * added to names, joined by ".". Null when there is no such field.
     */
    public static IDataEntityProperty getField(MainEntityType entityType, String keyPath, StringBuilder names) {
        if (entityType == null || keyPath == null) {
            return null;
        }
        DynamicObjectType type = entityType;
        IDataEntityProperty found = null;
        for (String key : keyPath.split("\\.")) {
            found = type == null ? null : type.getProperty(key);
            if (found == null && type == entityType) {
                for (Map.Entry<String, EntityType> entry : entityType.getAllEntities().entrySet()) {
                    if (entry.getValue().getProperty(key) != null) {
                        found = entry.getValue().getProperty(key);
                        break;
                    }
                }
            }
            if (found == null) {
                return null;
            }
            if (names != null) {
                if (names.length() > 0) {
                    names.append('.');
                }
                String name = found instanceof DynamicProperty && ((DynamicProperty) found).getDisplayName() != null
                        ? ((DynamicProperty) found).getDisplayName().toString() : found.getName();
                names.append(name);
            }
            // an entry or a multi-reference goes on in its rows' type, a reference in the type of the records it refers to
            type = found instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) found).getItemType()
                    : found instanceof BasedataProp ? ((BasedataProp) found).getComplexType() : null;
        }
        return found;
    }

    /** The display name of the field at the key path; null when there is no such field. */
    public static String getFieldName(MainEntityType entityType, String keyPath) {
        StringBuilder names = new StringBuilder();
        return getField(entityType, keyPath, names) == null ? null : names.toString();
    }
}
