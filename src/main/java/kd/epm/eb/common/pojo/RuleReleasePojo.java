/*
 * Describes a rule release: model and business model ids, a type string, a parameter string and
 * the rows to release, each a RuleReleaseRowPojo. Setters return this.
 */
package kd.epm.eb.common.pojo;

import java.util.List;

public class RuleReleasePojo {
    private Long modelIdLong;
    private String typeString;
    /**
     * A Long wrapper; null when never set, like modelIdLong.
     */
    private Long businessModelIdLong;
    private String paramString;
    /**
     * Stored by reference; getRuleReleaseRowPojoList returns the same list, so edits through it
     * change this object.
     */
    private List<RuleReleaseRowPojo> ruleReleaseRowPojoList;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public RuleReleasePojo setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
        return this;
    }

    public String getTypeString() {
        return typeString;
    }

    public Long getBusinessModelIdLong() {
        return businessModelIdLong;
    }

    public String getParamString() {
        return paramString;
    }

    public List<RuleReleaseRowPojo> getRuleReleaseRowPojoList() {
        return ruleReleaseRowPojoList;
    }

    public RuleReleasePojo setBusinessModelIdLong(Long businessModelIdLong) {
        this.businessModelIdLong = businessModelIdLong;
        return this;
    }

    public RuleReleasePojo setTypeString(String typeString) {
        this.typeString = typeString;
        return this;
    }

    public RuleReleasePojo setRuleReleaseRowPojoList(List<RuleReleaseRowPojo> ruleReleaseRowPojoList) {
        this.ruleReleaseRowPojoList = ruleReleaseRowPojoList;
        return this;
    }
}
