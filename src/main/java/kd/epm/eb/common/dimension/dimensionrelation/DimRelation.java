package kd.epm.eb.common.dimension.dimensionrelation;

import java.util.Map;

public class DimRelation {
    private Map<String,DimRelationEntry> dimMap;

    public Map<String,DimRelationEntry> getDimMap() {
        return dimMap;
    }

    public void setDimMap(Map<String,DimRelationEntry> dimMap) {
        this.dimMap = dimMap;
    }
}
