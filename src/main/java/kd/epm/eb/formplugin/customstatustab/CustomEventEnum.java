package kd.epm.eb.formplugin.customstatustab;

/**
 * Events the status tab control sends to the form (CustomEventArgs.getEventName()).
 */
public enum CustomEventEnum {
    STATUS_TAB_SELECTED("statusTabSelected");

    private final String eventName;

    CustomEventEnum(String eventName) {
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }
}
