// Stand-in for the host platform: the types of entities. An entity's type has a property for each field
// of its records in the store (a field with "field.x" values refers to another record); an entity whose
// records have a "billno" is a bill. The input's "fields" under the entity's name type its fields, as its
// metadata does; its table is "t_" and its name unless the input's "tables" names another.
package kd.bos.entity;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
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
        String table = Launcher.table(entityName);
        if (table != null) {
            type.setAlias(table);
        }
        Launcher.typeEntity(entityName, type);
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof MulBasedataProp) {
                // the rows of a multi-reference: the record and its id (column fbasedataid), in their own table
                DynamicObjectType rows = ((MulBasedataProp) property).getItemType();
                String rowsTable = Launcher.table(entityName + "." + property.getName());
                rows.setAlias(rowsTable != null ? rowsTable : type.getAlias() + "_" + property.getName());
                BasedataProp record = new BasedataProp();
                record.setName("fbasedataid");
                record.setBaseEntityId(((MulBasedataProp) property).getBaseEntityId());
                rows.registerProperty(record);
                LongProp id = new LongProp();
                id.setName("fbasedataid_id");
                id.setAlias("fbasedataid");
                rows.registerProperty(id);
            }
        }
        return type;
    }
}
