package kd.epm.eb.common.pojo;

import java.util.List;

public class RuleReleasePojo {
    private Long modelIdLong;
    private String typeString;
    private Long businessModelIdLong;
    private String paramString;
    private List<RuleReleaseRowPojo> ruleReleaseRowPojoList;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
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

    public void setBusinessModelIdLong(Long businessModelIdLong) {
        this.businessModelIdLong = businessModelIdLong;
    }
}
