/*
 * Carries the inputs that every IMembPermSaveCheck receives along with the record being saved.
 */
package kd.epm.eb.common.permission.pojo;

import java.util.List;

/** A save of member permissions: who saves, in which model, business control range and dimensions. */
public class PermSaveArgs {
    private Long currentUserId;
    private Long modelId;
    private Long bizModelId;
    /**
     * Dimension numbers in the order of each row's cells: LevelBreakCheck pairs the i-th number
     * with the i-th cell, and PermDimCheck treats one number as a single dimension and any other
     * count as a combination.
     */
    private List<String> dimNums;

    public PermSaveArgs(Long currentUserId, Long modelId, Long bizModelId, List<String> dimNums) {
        this.currentUserId = currentUserId;
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.dimNums = dimNums;
    }

    public Long getCurrentUserId() {
        return currentUserId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public List<String> getDimNums() {
        return dimNums;
    }
}
