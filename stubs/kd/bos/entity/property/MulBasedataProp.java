// Stand-in for the host platform: a field that refers to several records of a base data entity; its
// value has a row per record, the record in "fbasedataid" and its id in "fbasedataid_id".
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class MulBasedataProp extends DynamicCollectionProperty {
    private static final long serialVersionUID = 1L;

    private String baseEntityId;

    /** The entity of the records the field refers to. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
