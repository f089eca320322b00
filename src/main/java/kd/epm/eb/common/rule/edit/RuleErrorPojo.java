/*
 * Describes a rule error tied to a business control range: the range id and name, the rule number,
 * and lists of dimensions and members. Each setter returns this so callers build it in one chain;
 * lists are kept by reference, not copied.
 */
package kd.epm.eb.common.rule.edit;

import java.util.List;

import kd.epm.eb.common.pojo.DimensionPojo;
import kd.epm.eb.common.pojo.MemberPojo;

public class RuleErrorPojo {
    private String bizctrlrangeNameString;
    private List<DimensionPojo> dimensionPojoList;
    private List<MemberPojo> memberPojoList;
    private String ruleNumberString;
    /**
     * Boxed, so it reads null until set.
     */
    private Long bizctrlrangeIdLong;

    public RuleErrorPojo setBizctrlrangeIdLong(Long bizctrlrangeIdLong) {
        this.bizctrlrangeIdLong = bizctrlrangeIdLong;
        return this;
    }

    public Long getBizctrlrangeIdLong() {
        return bizctrlrangeIdLong;
    }

    public RuleErrorPojo setRuleNumberString(String ruleNumberString) {
        this.ruleNumberString = ruleNumberString;
        return this;
    }

    public String getRuleNumberString() {
        return ruleNumberString;
    }

    /**
     * The member and dimension lists are set separately; nothing here ties their sizes or order
     * together.
     */
    public RuleErrorPojo setMemberPojoList(List<MemberPojo> memberPojoList) {
        this.memberPojoList = memberPojoList;
        return this;
    }

    public List<MemberPojo> getMemberPojoList() {
        return memberPojoList;
    }

    public RuleErrorPojo setDimensionPojoList(List<DimensionPojo> dimensionPojoList) {
        this.dimensionPojoList = dimensionPojoList;
        return this;
    }

    public List<DimensionPojo> getDimensionPojoList() {
        return dimensionPojoList;
    }

    public RuleErrorPojo setBizctrlrangeNameString(String bizctrlrangeNameString) {
        this.bizctrlrangeNameString = bizctrlrangeNameString;
        return this;
    }

    public String getBizctrlrangeNameString() {
        return bizctrlrangeNameString;
    }
}
