// Stand-in for the host platform: a property of a dynamic data entity type; its values are kept in
// the data entity's map under the property's name.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String alias;
    private LocaleString displayName;
    private Class<?> propertyType = Object.class;
    private int ordinal = -1;
    private DynamicObjectType parent;
    private boolean dbIgnore;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType == null ? Object.class : propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias == null ? "f" + name : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    /** The host's hook: the data entity's "name_id" was set; a reference property then holds the record with that id. */
    public void refIdSet(DynamicObject dataEntity, Object id) {
    }

    @Override
    public Object getValue(Object dataEntity) {
        return dataEntity instanceof DynamicObject ? ((DynamicObject) dataEntity).get(name) : null;
    }

    @Override
    public Object getValueFast(Object dataEntity) {
        return getValue(dataEntity);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        if (dataEntity instanceof DynamicObject) {
            ((DynamicObject) dataEntity).set(name, value);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
