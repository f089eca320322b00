/*
 * Carries the model, the dimension, the parents and the user and trace ids as final fields fixed
 * at construction. No setters exist, though the parent collection itself is held by reference.
 */
package kd.epm.eb.common.eventbus.event;

import java.util.Collection;

/** Members were added under parents of a dimension: the parents' cube data is to be recalculated. */
public class FactoryChangeEvent {
    private final Long modelId;
    private final Long dimensionId;
    private final Collection<Long> parentIds;
    private final Long userId;
    private final String traceId;

    public FactoryChangeEvent(Long modelId, Long dimensionId, Collection<Long> parentIds, Long userId, String traceId) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        // Keeps the caller's collection, not a copy; changing it after construction changes what
        // getParentIds returns.
        this.parentIds = parentIds;
        this.userId = userId;
        this.traceId = traceId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public Collection<Long> getParentIds() {
        return parentIds;
    }

    public Long getUserId() {
        return userId;
    }

    public String getTraceId() {
        return traceId;
    }
}
