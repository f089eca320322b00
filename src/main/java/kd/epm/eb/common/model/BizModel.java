package kd.epm.eb.common.model;

import java.util.List;

public class BizModel {
    private Long controlBusModelId;
    private List<Dimension> dimension;
    private Long id;
    private boolean eBByModel;
    private Object controlDims;

    public void setControlBusModelId(Long controlBusModelId) {
        this.controlBusModelId = controlBusModelId;
    }

    public void setDimension(List<Dimension> dimension) {
        this.dimension = dimension;
    }

    public Long getId() {
        return id;
    }

    public boolean isEBByModel() {
        return eBByModel;
    }

    public Object getControlDims() {
        return controlDims;
    }
}
