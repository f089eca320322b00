package kd.epm.eb.common.enums;

/** A text of an enum kept with its resource id, loaded in the user's language when asked: the host's bridge. */
public class MultiLangEnumBridge extends kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge {
    private static final long serialVersionUID = 1L;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        super(description, resourceId, systemType);
    }
}
