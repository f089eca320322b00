/*
 * A plain holder of the settings for one integration run: action, model and business model ids,
 * the target scheme ids, the per-dimension filters, whether old data is deleted first, and the
 * direction flag. It has no logic. The getters return the stored set and list themselves, so a
 * caller sees later changes to the collections it passed in.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.util.List;
import java.util.Set;

/**
 * What one run of data integration does: the target schemes, the model and business model, the dimension filters, whether old data is deleted, the direction and the action id.
 */
public class ExecuteCondition {

    private Long actionId;
    private Long modelId;
    private Long bizModelId;
    /**
     * A set, so each scheme id appears at most once. DataIntegrationQueryService returns an empty
     * list when the ids it receives are null or empty.
     */
    private Set<Long> targetSchemeIds;
    private List<DataIntegrationQuery> filters;
    private boolean delOldData;
    private boolean out;

    public Long getActionId() {
        return actionId;
    }

    public void setActionId(Long actionId) {
        this.actionId = actionId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Set<Long> getTargetSchemeIds() {
        return targetSchemeIds;
    }

    public void setTargetSchemeIds(Set<Long> targetSchemeIds) {
        this.targetSchemeIds = targetSchemeIds;
    }

    public List<DataIntegrationQuery> getFilters() {
        return filters;
    }

    public void setFilters(List<DataIntegrationQuery> filters) {
        this.filters = filters;
    }

    public boolean isDelOldData() {
        return delOldData;
    }

    public void setDelOldData(boolean delOldData) {
        this.delOldData = delOldData;
    }

    public boolean isOut() {
        return out;
    }

    public void setOut(boolean out) {
        this.out = out;
    }
}
