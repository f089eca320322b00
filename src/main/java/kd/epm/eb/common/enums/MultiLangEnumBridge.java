package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

/** A text of an enum kept with its resource id, loaded in the user's language when asked. */
public class MultiLangEnumBridge {
    private final String description;
    private final String resourceId;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceId, systemType);
    }
}
