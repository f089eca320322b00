// Stand-in for the host platform: the properties of a data entity type, in order.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    /** The entries (and other collection properties) among the properties. */
    public List<ICollectionProperty> getCollectionProperties(boolean includeSubEntries) {
        List<ICollectionProperty> collections = new ArrayList<>();
        for (IDataEntityProperty property : this) {
            if (property instanceof ICollectionProperty) {
                collections.add((ICollectionProperty) property);
            }
        }
        return collections;
    }

    /** The property of this name, or null. */
    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty property : this) {
            if (property.getName().equalsIgnoreCase(name)) {
                return property;
            }
        }
        return null;
    }
}
