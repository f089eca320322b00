package kd.epm.eb.common.rule.edit;

import java.util.List;

import kd.epm.eb.common.pojo.MemberPojo;

public class RuleBatchPlanScopePojo {
    private String dimensionNumberString;
    private List<MemberPojo> memberPojoList;

    public List<MemberPojo> getMemberPojoList() {
        return memberPojoList;
    }

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }
}
