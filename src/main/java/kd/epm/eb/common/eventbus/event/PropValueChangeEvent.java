package kd.epm.eb.common.eventbus.event;

/** The custom property values of a model changed. */
public class PropValueChangeEvent {
    private final Long modelId;

    public PropValueChangeEvent(Long modelId) {
        this.modelId = modelId;
    }

    public Long getModelId() {
        return modelId;
    }
}
