/*
 * Groups a selection, a fuzzy-matching result, a list of rule-management rows, a version string, a
 * focus id and the uuids of a next node and a last compute node. Its setters return this for
 * chaining.
 */
package kd.epm.eb.common.rule.edit;

import java.util.List;

public class ModelPojo {
    private SelectionPojo selectionPojo;
    /**
     * Nodes are referred to by uuid strings rather than by object references.
     */
    private String nextNodeUuidString;
    private String lastComputeNodeUuidString;
    private FuzzyMatchingPojo fuzzyMatchingPojo;
    /**
     * The setter stores the given list itself, so later changes by the caller show through
     * getRuleManageRowPojoList, and the field is null until set.
     */
    private List<RuleManageRowPojo> ruleManageRowPojoList;
    private String versionString;
    private String focusIdString;

    public List<RuleManageRowPojo> getRuleManageRowPojoList() {
        return ruleManageRowPojoList;
    }

    public ModelPojo setRuleManageRowPojoList(List<RuleManageRowPojo> ruleManageRowPojoList) {
        this.ruleManageRowPojoList = ruleManageRowPojoList;
        return this;
    }

    public String getVersionString() {
        return versionString;
    }

    public String getFocusIdString() {
        return focusIdString;
    }

    public ModelPojo setFocusIdString(String focusIdString) {
        this.focusIdString = focusIdString;
        return this;
    }

    public ModelPojo setFuzzyMatchingPojo(FuzzyMatchingPojo fuzzyMatchingPojo) {
        this.fuzzyMatchingPojo = fuzzyMatchingPojo;
        return this;
    }

    public String getLastComputeNodeUuidString() {
        return lastComputeNodeUuidString;
    }

    public String getNextNodeUuidString() {
        return nextNodeUuidString;
    }

    public ModelPojo setVersionString(String versionString) {
        this.versionString = versionString;
        return this;
    }

    public SelectionPojo getSelectionPojo() {
        return selectionPojo;
    }
}
