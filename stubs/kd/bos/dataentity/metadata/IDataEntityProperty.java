// Stand-in for the host platform: a property of a data entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty extends IMetadata {
    /** The index of the property in its type's property list. */
    int getOrdinal();

    /** The table column of the property. */
    String getAlias();

    /** The Java type of the property's values. */
    Class<?> getPropertyType();

    /** The type that owns the property. */
    DynamicObjectType getParent();

    Object getValue(Object dataEntity);

    Object getValueFast(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
