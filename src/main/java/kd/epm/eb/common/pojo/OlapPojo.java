/*
 * Describes a cell query: a model id, a map from dimension to member number, a leaf flag and a
 * reference-function flag. It is built with chained setters.
 */
package kd.epm.eb.common.pojo;

import java.util.Map;

public class OlapPojo {
    private Long modelIdLong;
    private Map<String, String> dimensionAndMemberNumberMap;
    /**
     * Primitive, so it stays false unless setLeafMemberBoolean(true) is called, and
     * isLeafMemberBoolean then reads false.
     */
    private boolean leafMemberBoolean;
    private boolean refFuncFlag;

    public OlapPojo setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
        return this;
    }

    /**
     * Stores the caller's map itself; later changes to that map change what
     * getDimensionAndMemberNumberMap returns.
     */
    public OlapPojo setDimensionAndMemberNumberMap(Map<String, String> dimensionAndMemberNumberMap) {
        this.dimensionAndMemberNumberMap = dimensionAndMemberNumberMap;
        return this;
    }

    public OlapPojo setLeafMemberBoolean(boolean leafMemberBoolean) {
        this.leafMemberBoolean = leafMemberBoolean;
        return this;
    }

    public OlapPojo setRefFuncFlag(boolean refFuncFlag) {
        this.refFuncFlag = refFuncFlag;
        return this;
    }

    public Long getModelIdLong() {
        return modelIdLong;
    }

    /** The cell: dimension to member number. */
    public Map<String, String> getDimensionAndMemberNumberMap() {
        return dimensionAndMemberNumberMap;
    }

    /** Whether the cells below the cell's members (their leaves) are meant, rather than the cell. */
    public boolean isLeafMemberBoolean() {
        return leafMemberBoolean;
    }
}
