package kd.epm.eb.common.rule.edit;

import java.util.List;

import kd.epm.eb.common.pojo.DimensionPojo;
import kd.epm.eb.common.pojo.MemberPojo;

public class RuleErrorPojo {
    private String bizctrlrangeNameString;
    private List<DimensionPojo> dimensionPojoList;
    private List<MemberPojo> memberPojoList;
    private String ruleNumberString;
    private Long bizctrlrangeIdLong;

    public void setBizctrlrangeIdLong(Long bizctrlrangeIdLong) {
        this.bizctrlrangeIdLong = bizctrlrangeIdLong;
    }

    public Long getBizctrlrangeIdLong() {
        return bizctrlrangeIdLong;
    }

    public void setRuleNumberString(String ruleNumberString) {
        this.ruleNumberString = ruleNumberString;
    }

    public String getRuleNumberString() {
        return ruleNumberString;
    }

    public void setMemberPojoList(List<MemberPojo> memberPojoList) {
        this.memberPojoList = memberPojoList;
    }

    public List<MemberPojo> getMemberPojoList() {
        return memberPojoList;
    }

    public void setDimensionPojoList(List<DimensionPojo> dimensionPojoList) {
        this.dimensionPojoList = dimensionPojoList;
    }

    public List<DimensionPojo> getDimensionPojoList() {
        return dimensionPojoList;
    }

    public void setBizctrlrangeNameString(String bizctrlrangeNameString) {
        this.bizctrlrangeNameString = bizctrlrangeNameString;
    }

    public String getBizctrlrangeNameString() {
        return bizctrlrangeNameString;
    }
}
