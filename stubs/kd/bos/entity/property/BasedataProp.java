// Stand-in for the host platform: a field that refers to a record of a base data entity; its value
// is the referred record, its id is kept by the reference id property.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BasedataProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    private String baseEntityId;
    private DynamicProperty refIdProp;
    private String refIdPropName;
    private MainEntityType complexType;

    public BasedataProp() {
        super(null, DynamicObject.class);
    }

    /** The entity of the records the field refers to. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public void setRefIdProp(DynamicProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
    }

    /** The type of the records the field refers to. */
    public void setComplexType(MainEntityType complexType) {
        this.complexType = complexType;
    }

    /** The type of the records the field refers to: the one set, else its entity's. */
    public MainEntityType getComplexType() {
        return complexType != null || baseEntityId == null ? complexType : EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    /** Its id set ("model_id"): the field holds the record of its entity with that id, as the host loads it. */
    @Override
    public void refIdSet(DynamicObject dataEntity, Object id) {
        Object held = dataEntity.get(getName());
        Object heldId = held instanceof DynamicObject ? ((DynamicObject) held).getPkValue() : null;
        if (baseEntityId != null && !String.valueOf(heldId).equals(String.valueOf(id))) {
            dataEntity.set(getName(), id == null ? null : BusinessDataServiceHelper.loadSingle(id, baseEntityId));
        }
    }

    @Override
    public String toString() {
        return getName() + " -> " + (complexType != null ? complexType.getName() : baseEntityId) + (refIdProp == null ? "" : " (" + refIdPropName + ")");
    }
}
