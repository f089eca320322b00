/*
 * One scope entry of a batch-plan formula: a dimension number paired with the members picked for
 * it. Under Java serialization the MemberPojo elements must themselves be serializable, or writing
 * the list throws NotSerializableException.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.common.pojo.MemberPojo;

public class RuleBatchPlanScopePojo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String dimensionNumberString;
    private List<MemberPojo> memberPojoList;

    public List<MemberPojo> getMemberPojoList() {
        return memberPojoList;
    }

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    public RuleBatchPlanScopePojo setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
        return this;
    }

    /**
     * Keeps the list by reference and returns this for chaining.
     */
    public RuleBatchPlanScopePojo setMemberPojoList(List<MemberPojo> memberPojoList) {
        this.memberPojoList = memberPojoList;
        return this;
    }
}
