// Stand-in for the host platform: the type of a business entity (the header of a bill or base data).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private static final long serialVersionUID = 1L;

    private LocaleString displayName;

    public MainEntityType(String name) {
        super(name);
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(getName()) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The entries of the entity (and their sub-entries) by key. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        collect(this, entities);
        return entities;
    }

    private static void collect(EntityType type, Map<String, EntityType> entities) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                EntityType item = (EntityType) ((EntryProp) property).getItemType();
                entities.put(property.getName(), item);
                collect(item, entities);
            }
        }
    }
}
