package kd.epm.eb.common.dimension.dimensionrelation;

import java.io.Serializable;

/** A dimension of a relation: the dimension, its view and, for a relation by property, the property. */
public class DimRelationEntry implements Serializable {
    private static final long serialVersionUID = 1L;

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

    public Long getViewId() {
        return viewId;
    }
}
