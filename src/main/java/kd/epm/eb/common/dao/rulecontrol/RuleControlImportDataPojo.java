/*
 * Holds the values of a rule-control import in one mutable object. It pairs the group dimensions
 * (GroupDimensionPojo) and the one-by-one member ranges (OboMemberRangePojo) from this package
 * with organisation members, account and organisation member lists, dates and text fields. Each
 * setter stores the reference as given, with no copy or check, and each getter returns that same
 * reference. A list handed out is therefore shared with the caller, and nulls or empty lists pass
 * through unchanged.
 */
package kd.epm.eb.common.dao.rulecontrol;

import kd.epm.eb.common.cache.impl.Member;
import java.util.Date;
import java.util.List;
import kd.epm.eb.common.central.OrgMemberDto;

public class RuleControlImportDataPojo {
    /**
     * This flag, the control type and the period classification are kept as strings; nothing here
     * parses or checks their values.
     */
    private String isBeyond;
    private String controlType;
    private String periodClassify;
    private String number;
    private String groupName;
    /**
     * Null until a caller sets it; the getter returns the stored list itself, so adding to it
     * changes this object.
     */
    private List<GroupDimensionPojo> groupDimensions;
    private List<OboMemberRangePojo> oboMemberRanges;
    /**
     * Kept as text; no numeric conversion happens in this class.
     */
    private String coefficient;
    private List<OrgMemberDto> orgMember;
    private String illustrate;
    /**
     * No check that the effective date comes before the invalid date; either may be null.
     */
    private Date effectiveDate;
    private Date invalidDate;
    /**
     * A list of lists of member ids; the class sets no rule on how long the inner lists are or how
     * they are ordered.
     */
    private List<List<Long>> curGroupMemberIds;

    /**
     * Both member lists are stored and returned as the same references, so they are shared with
     * whoever set them.
     */
    private List<Member> accountMemberList;
    private List<Member> orgRangeList;
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public List<GroupDimensionPojo> getGroupDimensions() {
        return groupDimensions;
    }

    public void setGroupDimensions(List<GroupDimensionPojo> groupDimensions) {
        this.groupDimensions = groupDimensions;
    }

    public List<OboMemberRangePojo> getOboMemberRanges() {
        return oboMemberRanges;
    }

    public void setOboMemberRanges(List<OboMemberRangePojo> oboMemberRanges) {
        this.oboMemberRanges = oboMemberRanges;
    }

    public String getCoefficient() {
        return coefficient;
    }

    public void setCoefficient(String coefficient) {
        this.coefficient = coefficient;
    }

    public List<OrgMemberDto> getOrgMember() {
        return orgMember;
    }

    public void setOrgMember(List<OrgMemberDto> orgMember) {
        this.orgMember = orgMember;
    }

    public String getIllustrate() {
        return illustrate;
    }

    public void setIllustrate(String illustrate) {
        this.illustrate = illustrate;
    }

    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public Date getInvalidDate() {
        return invalidDate;
    }

    public void setInvalidDate(Date invalidDate) {
        this.invalidDate = invalidDate;
    }

    public List<List<Long>> getCurGroupMemberIds() {
        return curGroupMemberIds;
    }

    public void setCurGroupMemberIds(List<List<Long>> curGroupMemberIds) {
        this.curGroupMemberIds = curGroupMemberIds;
    }

    public String getPeriodClassify() {
        return periodClassify;
    }

    public void setPeriodClassify(String periodClassify) {
        this.periodClassify = periodClassify;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getIsBeyond() {
        return isBeyond;
    }

    public void setIsBeyond(String isBeyond) {
        this.isBeyond = isBeyond;
    }

    public void setAccountMemberList(List<Member> accountMemberList) {
        this.accountMemberList = accountMemberList;
    }

    public List<Member> getAccountMemberList() {
        return accountMemberList;
    }

    public void setOrgRangeList(List<Member> orgRangeList) {
        this.orgRangeList = orgRangeList;
    }

    public List<Member> getOrgRangeList() {
        return orgRangeList;
    }
}
