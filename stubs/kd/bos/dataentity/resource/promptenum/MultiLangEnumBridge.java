// Stand-in for the host platform: a text of an enum or a log with its resource id, loaded on demand.
package kd.bos.dataentity.resource.promptenum;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge implements Serializable {
    private static final long serialVersionUID = 1L;

    private String description;
    private String resourceID;
    private String systemType;

    public MultiLangEnumBridge() {
    }

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** The text in the current language. */
    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }

    @Override
    public String toString() {
        return loadKDString();
    }
}
