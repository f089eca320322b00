// Stand-in for the host platform: a dynamic property that holds rows of an item type (an entry).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;

public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {
    private static final long serialVersionUID = 1L;

    /** The type of the rows. */
    public DynamicObjectType _collectionItemPropertyType;

    public DynamicCollectionProperty() {
    }

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, DynamicObjectCollection.class);
        this._collectionItemPropertyType = itemType;
    }

    /** The type of the rows. */
    public DynamicObjectType getItemType() {
        if (_collectionItemPropertyType == null) {
            _collectionItemPropertyType = new DynamicObjectType(getName());
        }
        return _collectionItemPropertyType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return getItemType();
    }
}
