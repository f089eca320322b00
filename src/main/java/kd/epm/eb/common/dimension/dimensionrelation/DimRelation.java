package kd.epm.eb.common.dimension.dimensionrelation;

import java.util.Map;

public class DimRelation {
    private Map<String,DimRelationEntry> dimMap;

    private Long id;

    public DimRelation(Long id) {
        this.id = id;
    }

    public Map<String,DimRelationEntry> getDimMap() {
        return dimMap;
    }

    public void setDimMap(Map<String,DimRelationEntry> dimMap) {
        this.dimMap = dimMap;
    }
}
