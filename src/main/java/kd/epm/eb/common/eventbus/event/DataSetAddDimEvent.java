/*
 * Event data for dimensions added to a data set of a model. Unlike the immutable events, it is a
 * mutable bean whose fields stay null until their setters are called.
 */
package kd.epm.eb.common.eventbus.event;

import java.util.Map;

public class DataSetAddDimEvent {
    private Long dataSetId;
    private Long modelId;
    /**
     * The map is stored and returned as given, not copied, so later changes to it by either side
     * show through.
     */
    private Map<Long,String> dims;

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Map<Long,String> getDims() {
        return dims;
    }

    public void setDims(Map<Long,String> dims) {
        this.dims = dims;
    }
}
