/*
 * Carries a model, data set, scope and rule list into CalcBizTemplate.doService; RuleRetryService
 * builds one per logged rule detail from the scope that detail recorded. The first four values are
 * fixed at construction, while the row member relation lists and the rule execution flag are set
 * afterwards through setters.
 */
package kd.epm.eb.olap.service.request;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import java.util.Set;
import java.util.Map;
import java.util.ArrayList;
import java.util.List;

/** A request to run rules on a scope of the dataset of a model and save the results. */
public class AlgoCalcRequest {

    private Long modelId;
    private Long datasetId;
    /**
     * May be null; CalcBizTemplate then treats it as empty.
     */
    private Map<String, Set<String>> scope;
    private List<RuleDto> rules;

    public AlgoCalcRequest(Long modelId, Long datasetId, Map<String, Set<String>> scope, List<RuleDto> rules) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.scope = scope;
        // A null rule list becomes an empty one, so doService runs no rule rather than failing.
        this.rules = rules == null ? new ArrayList<>() : rules;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    /** The members (per dimension) the rules are run on. */
    public Map<String, Set<String>> getScope() {
        return scope;
    }

    public List<RuleDto> getRules() {
        return rules;
    }

    public List<String> getRowMemberRelDims() {
        return rowMemberRelDims;
    }

    public List<String[]> getRowMemberRelList() {
        return rowMemberRelList;
    }

    public boolean isRuleExecCommand() {
        return ruleExecCommand;
    }


    /**
     * Start as empty lists; the setters replace them with whatever is passed, null included.
     */
    private List<String> rowMemberRelDims = new ArrayList<>();
    private List<String[]> rowMemberRelList = new ArrayList<>();
    private boolean ruleExecCommand;

    public void setRowMemberRelDims(List<String> rowMemberRelDims) {
        this.rowMemberRelDims = rowMemberRelDims;
    }

    public void setRowMemberRelList(List<String[]> rowMemberRelList) {
        this.rowMemberRelList = rowMemberRelList;
    }

    public void setRuleExecCommand(boolean ruleExecCommand) {
        this.ruleExecCommand = ruleExecCommand;
    }
}
