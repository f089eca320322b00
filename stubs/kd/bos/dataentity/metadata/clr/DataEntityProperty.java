// Stand-in for the host platform: a property of a plain Java data entity class, from its bean descriptor.
package kd.bos.dataentity.metadata.clr;

import java.beans.PropertyDescriptor;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityProperty extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    private final int index;

    public DataEntityProperty(PropertyDescriptor descriptor, int ordinal) {
        super(descriptor.getName(), descriptor.getPropertyType());
        this.index = ordinal;
    }

    @Override
    public int getOrdinal() {
        return index;
    }
}
