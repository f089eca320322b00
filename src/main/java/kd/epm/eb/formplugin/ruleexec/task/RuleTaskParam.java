/*
 * Carries the inputs of one rule calculation sub-task: model, business model, data set and rule
 * ids, the member range to calculate, row member relations, and three flags for follow-on rule
 * execution. RuleTaskSplitter encodes each instance as JSON and RuleTaskExecutor decodes it back.
 * Any field added here therefore has to be filled before splitting to reach the executor.
 */
package kd.epm.eb.formplugin.ruleexec.task;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RuleTaskParam implements Serializable {
    /**
     * Fixed serialization id, so serialized instances stay readable as long as the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = 8292141130370917591L;

    private Long modelId;
    /**
     * Selects both the local rule cache and the direct rule lookup in RuleTaskExecutor, while
     * modelId goes into the calculation request.
     */
    private Long bizModelId;
    /**
     * Used both for the calculation request and for pushing changed cells to downstream rules.
     */
    private Long dataSetId;
    private Long ruleId;

    /**
     * Maps a dimension key to the set of member strings to calculate. It is passed unchanged into
     * the calculation request, so an empty or missing map reaches that request as is.
     */
    Map<String, Set<String>> calcInfo;
    /**
     * 行维度关联
     */
    private List<String> rowMemberRelDims;
    /**
     * 行维度成员关联，
     */
    private List<String[]> rowMemberRelList;

    /**
     * 是否下发规则执行
     */
    private boolean pushRuleExecution = false;
    /**
     * 方案是否写入规则执行
     */
    private boolean caseToExecution = false;
    /**
     * 规则发布推下游规则执行
     */
    private boolean releaseRulePushExecution = false;


    /**
     * Leaves every field null or false for the JSON decoder to fill.
     */
    public RuleTaskParam() {
    }

    /**
     * Leaves the row relations null and all three flags false; callers that need them set them
     * through the setters before the task is split.
     */
    public RuleTaskParam(Long modelId, Long bizModelId, Long dataSetId, Long ruleId, Map<String, Set<String>> calcInfo) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.dataSetId = dataSetId;
        this.ruleId = ruleId;
        this.calcInfo = calcInfo;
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

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public Map<String, Set<String>> getCalcInfo() {
        return calcInfo;
    }

    public void setCalcInfo(Map<String, Set<String>> calcInfo) {
        this.calcInfo = calcInfo;
    }

    public List<String> getRowMemberRelDims() {
        return rowMemberRelDims;
    }

    public void setRowMemberRelDims(List<String> rowMemberRelDims) {
        this.rowMemberRelDims = rowMemberRelDims;
    }

    public List<String[]> getRowMemberRelList() {
        return rowMemberRelList;
    }

    public void setRowMemberRelList(List<String[]> rowMemberRelList) {
        this.rowMemberRelList = rowMemberRelList;
    }

    public boolean isPushRuleExecution() {
        return pushRuleExecution;
    }

    public void setPushRuleExecution(boolean pushRuleExecution) {
        this.pushRuleExecution = pushRuleExecution;
    }

    public boolean isCaseToExecution() {
        return caseToExecution;
    }

    public void setCaseToExecution(boolean caseToExecution) {
        this.caseToExecution = caseToExecution;
    }

    public boolean isReleaseRulePushExecution() {
        return releaseRulePushExecution;
    }

    public void setReleaseRulePushExecution(boolean releaseRulePushExecution) {
        this.releaseRulePushExecution = releaseRulePushExecution;
    }
}
