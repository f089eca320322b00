/*
 * Carries what a task needs to build an execute case's rule list. Model, business model and
 * dataset are fixed at construction, while the case id and the member ranges are filled in
 * afterwards through setters.
 */
package kd.epm.eb.formplugin.ruleexec.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.dao.formula.MemberCondition;

/** The request to build the rule list of an execute case from its member ranges (sent to a task). */
public class RuleExecGenCaseRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Not set by the constructor, so it stays null until setCaseId is called.
     */
    private Long caseId;
    private final Long modelId;
    private final Long bizModelId;
    private final Long datasetId;
    /**
     * Keyed by string, with a list of member conditions per key; it is stored as given, not
     * copied, and is null until setRanges.
     */
    private Map<String, List<MemberCondition>> ranges;

    public RuleExecGenCaseRequest(Long modelId, Long bizModelId, Long datasetId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.datasetId = datasetId;
    }

    public Long getCaseId() {
        return caseId;
    }

    public void setCaseId(Long caseId) {
        this.caseId = caseId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Map<String, List<MemberCondition>> getRanges() {
        return ranges;
    }

    public void setRanges(Map<String, List<MemberCondition>> ranges) {
        this.ranges = ranges;
    }
}
