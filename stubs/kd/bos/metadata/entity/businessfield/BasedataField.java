// Stand-in for the host platform: the metadata of a base data field: the entity it refers to.
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.BasedataProp;
import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field<BasedataProp> {
    private boolean viewDetail;
    private String baseEntityId;

    public void setViewDetail(boolean viewDetail) {
        this.viewDetail = viewDetail;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
