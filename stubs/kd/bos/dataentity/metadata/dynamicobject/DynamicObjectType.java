// Stand-in for the host platform: the type of a data entity, named after its entity. Its properties are
// those registered on it and those its data entities have been given values for.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

public class DynamicObjectType implements IDataEntityType, Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private String alias;
    private DynamicObjectType parent;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The table of the type. */
    public String getAlias() {
        return alias == null ? "t_" + name : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The property of this name, or null. */
    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    /** The primary key property ("id"). */
    public ISimpleProperty getPrimaryKey() {
        IDataEntityProperty id = properties.get("id");
        return id instanceof ISimpleProperty ? (ISimpleProperty) id : null;
    }

    public void addProperty(DynamicProperty property) {
        registerProperty(property);
    }

    /** Adds a property to the type (replacing one of the same name) and returns it. */
    public <T extends DynamicProperty> T registerProperty(T property) {
        DynamicProperty old = getProperty(property.getName());
        if (old != null) {
            properties.set(old.getOrdinal(), property);
            property.setOrdinal(old.getOrdinal());
        } else {
            property.setOrdinal(properties.size());
            properties.add(property);
        }
        property.setParent(this);
        return property;
    }

    /** The type that holds this one (the header type of an entry), or null. */
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** A new property for a name that is given this value on a data entity of the owner type. */
    public static DynamicProperty propertyFor(String name, Object value, DynamicObjectType owner) {
        DynamicProperty property;
        if (value instanceof DynamicObjectCollection) {
            return EntryProp.of(name, owner);
        } else if (value instanceof DynamicObject) {
            property = new BasedataProp();
        } else if (value instanceof ILocaleString) {
            property = new MuliLangTextProp();
        } else if (value instanceof String) {
            property = new TextProp();
        } else if (value instanceof Long) {
            property = new LongProp();
        } else if (value instanceof Integer) {
            property = new IntegerProp();
        } else if (value instanceof Date) {
            property = new DateProp();
        } else {
            property = new DynamicSimpleProperty(name, value == null ? Object.class : value.getClass());
        }
        property.setName(name);
        return property;
    }

    /** A copy of the type with its own list of the same properties. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DataEntityPropertyCollection();
        copy.properties.addAll(properties);
        return copy;
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
