package kd.epm.eb.olap.service.view.bean;

import kd.bos.dataentity.entity.DynamicObject;

public class DimensionView {

    private Long dimensionId;
    private Long id;
    private Long modelId;
    private String number;
    private Long viewGroupId;

    public Long getDimensionId() {
        return dimensionId;
    }

    public Long getId() {
        return id;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getNumber() {
        return number;
    }

    public static DimensionView of(DynamicObject arg0) {
        throw new UnsupportedOperationException("of");
    }

    public void setDimensionId(Long arg0) {
        this.dimensionId = arg0;
    }

    public void setModelId(Long arg0) {
        this.modelId = arg0;
    }

    public void setNumber(String arg0) {
        this.number = arg0;
    }

    public void setViewGroupId(Long arg0) {
        this.viewGroupId = arg0;
    }
}
