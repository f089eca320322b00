package kd.epm.eb.common.rule.edit;

import java.util.List;

public class ModelPojo {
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
}
