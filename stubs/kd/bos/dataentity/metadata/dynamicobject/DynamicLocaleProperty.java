// Stand-in for the host platform: a multi-language property; its texts by language are rows of an item type.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicCollectionProperty {
    private static final long serialVersionUID = 1L;

    public DynamicLocaleProperty(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
