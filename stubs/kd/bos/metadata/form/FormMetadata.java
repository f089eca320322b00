// Stand-in for the host platform: a form's metadata: the entity it edits and its layout's controls.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

public class FormMetadata {
    private final String entityId;
    private final List<ControlAp<?>> items = new ArrayList<>();

    public FormMetadata(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
