/*
 * Identifies a cell combination by an entity view id plus a map from dimension to member, and
 * computes equality and hash over both so it can key a map or remove duplicates from a set.
 */
package kd.epm.eb.common.adjust;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

public class AdjustDimMem implements Serializable {
    private static final long serialVersionUID = 1L;

    private Map<String, String> dimMemMap;

    private Long viewId;

    public AdjustDimMem(Long viewId, Map<String, String> dimMemMap) {
        this.viewId = viewId;
        // The map is stored as given, not copied, so changing it after the object is used as a key
        // changes the hash and can lose the entry.
        this.dimMemMap = dimMemMap;
    }

    public Map<String, String> getDimMemMap() {
        return dimMemMap;
    }

    /** Cells of the same entity view and members are one combination. */
    @Override
    public boolean equals(Object o) {
        return o instanceof AdjustDimMem && Objects.equals(viewId, ((AdjustDimMem) o).viewId) && Objects.equals(dimMemMap, ((AdjustDimMem) o).dimMemMap);
    }

    @Override
    public int hashCode() {
        return Objects.hash(viewId, dimMemMap);
    }
}
