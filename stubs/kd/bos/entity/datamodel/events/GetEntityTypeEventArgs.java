// Stand-in for the host platform: the event in which a form's plug-ins may replace the entity type of its data.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.MainEntityType;

public class GetEntityTypeEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    private final MainEntityType originalEntityType;
    private MainEntityType newEntityType;

    public GetEntityTypeEventArgs(MainEntityType originalEntityType) {
        super(originalEntityType);
        this.originalEntityType = originalEntityType;
    }

    public MainEntityType getOriginalEntityType() {
        return originalEntityType;
    }

    public MainEntityType getNewEntityType() {
        return newEntityType;
    }

    public void setNewEntityType(MainEntityType newEntityType) {
        this.newEntityType = newEntityType;
    }
}
