package kd.epm.eb.olap.service.view.bean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public class DimensionView {

    private Long dimensionId;
    private Long id;
    private Long modelId;
    private String number;
    private ILocaleString description;
    private ILocaleString name;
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

    public void setDescription(ILocaleString arg0) {
        this.description = arg0;
    }

    public void setDimensionId(Long arg0) {
        this.dimensionId = arg0;
    }

    public void setModelId(Long arg0) {
        this.modelId = arg0;
    }

    public void setName(ILocaleString arg0) {
        this.name = arg0;
    }

    public void setNumber(String arg0) {
        this.number = arg0;
    }

    public void setViewGroupId(Long arg0) {
        this.viewGroupId = arg0;
    }
}
