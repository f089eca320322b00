// Stand-in for the host platform: the data model of a list form, on the entity it lists.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.AbstractFormDataModel;

public class ListModel extends AbstractFormDataModel {
    private final String entityId;

    public ListModel(String entityId) {
        super(entityId);
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }
}
