// Stand-in for the host platform: a field that refers to a record of a base data entity; its value
// is the referred record, its id is kept by the reference id property.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    private String baseEntityId;
    private DynamicProperty refIdProp;

    public BasedataProp() {
        super(null, DynamicObject.class);
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public void setRefIdProp(DynamicProperty refIdProp) {
        this.refIdProp = refIdProp;
    }
}
