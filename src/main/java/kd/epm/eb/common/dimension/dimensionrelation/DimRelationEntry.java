package kd.epm.eb.common.dimension.dimensionrelation;

public class DimRelationEntry {
    private Long dimensionId;
    private Long propertyId;

    public Long getDimensionId() {
        return dimensionId;
    }

    public Long getPropertyId() {
        return propertyId;
    }
}
