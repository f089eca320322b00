// Stand-in for the host platform: the data model of a list form, on the entity it lists.
package kd.bos.mvc.list;

import kd.bos.mvc.form.FormDataModel;

public class ListModel extends FormDataModel {
    private final String entityId;

    public ListModel(String entityId) {
        super(entityId);
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }
}
