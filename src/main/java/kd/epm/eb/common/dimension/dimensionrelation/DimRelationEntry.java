package kd.epm.eb.common.dimension.dimensionrelation;

public class DimRelationEntry {
    private Long dimensionId;
    private Long propertyId;

    private Long viewId;

    public DimRelationEntry(Long dimensionId, Long viewId, Long propertyId) {
        this.dimensionId = dimensionId;
        this.viewId = viewId;
        this.propertyId = propertyId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public Long getPropertyId() {
        return propertyId;
    }
}
