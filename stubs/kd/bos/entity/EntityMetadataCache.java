// Stand-in for the host platform: the types of entities. An entity's type has a property for each field
// of its records in the store (a field with "field.x" values refers to another record); an entity whose
// records have a "billno" is a bill. The input's "fields" under the entity's name type its fields, as its
// metadata does.
package kd.bos.entity;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.launcher.DataStore;
import kd.bos.launcher.Launcher;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        List<Map<String, Object>> records = DataStore.records(entityName);
        boolean bill = records.stream().anyMatch(record -> record.containsKey("billno"));
        MainEntityType type = bill ? new BillEntityType(entityName) : new MainEntityType(entityName);
        for (Map<String, Object> record : records) {
            for (Map.Entry<String, Object> field : record.entrySet()) {
                String name = field.getKey();
                int dot = name.indexOf('.');
                if (dot > 0) {
                    DynamicProperty head = type.getProperty(name.substring(0, dot));
                    if (head != null && !(head instanceof BasedataProp)) {
                        BasedataProp reference = new BasedataProp();
                        reference.setName(head.getName());
                        type.registerProperty(reference);
                    }
                } else if (type.getProperty(name) == null) {
                    Object value = field.getValue() instanceof List ? new DynamicObjectCollection() : field.getValue();
                    type.registerProperty(DynamicObjectType.propertyFor(name, value, type));
                }
            }
        }
        Launcher.typeEntity(entityName, type);
        return type;
    }
}
