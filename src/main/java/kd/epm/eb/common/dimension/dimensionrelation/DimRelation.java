package kd.epm.eb.common.dimension.dimensionrelation;

import java.io.Serializable;
import java.util.Map;

/** A dimension relation (epm_dimensionrelation) with its dimensions by key; a page keeps it in its cache. */
public class DimRelation implements Serializable {
    private static final long serialVersionUID = 1L;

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

    public Long getId() {
        return id;
    }
}
