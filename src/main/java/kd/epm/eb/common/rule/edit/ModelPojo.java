package kd.epm.eb.common.rule.edit;

import java.util.List;

public class ModelPojo {
    private SelectionPojo selectionPojo;
    private String nextNodeUuidString;
    private String lastComputeNodeUuidString;
    private FuzzyMatchingPojo fuzzyMatchingPojo;
    private List<RuleManageRowPojo> ruleManageRowPojoList;
    private String versionString;
    private String focusIdString;

    public List<RuleManageRowPojo> getRuleManageRowPojoList() {
        return ruleManageRowPojoList;
    }

    public void setRuleManageRowPojoList(List<RuleManageRowPojo> ruleManageRowPojoList) {
        this.ruleManageRowPojoList = ruleManageRowPojoList;
    }

    public String getVersionString() {
        return versionString;
    }

    public String getFocusIdString() {
        return focusIdString;
    }

    public void setFocusIdString(String focusIdString) {
        this.focusIdString = focusIdString;
    }

    public void setFuzzyMatchingPojo(FuzzyMatchingPojo fuzzyMatchingPojo) {
        this.fuzzyMatchingPojo = fuzzyMatchingPojo;
    }

    public String getLastComputeNodeUuidString() {
        return lastComputeNodeUuidString;
    }

    public String getNextNodeUuidString() {
        return nextNodeUuidString;
    }

    public void setVersionString(String versionString) {
        this.versionString = versionString;
    }

    public SelectionPojo getSelectionPojo() {
        return selectionPojo;
    }
}
