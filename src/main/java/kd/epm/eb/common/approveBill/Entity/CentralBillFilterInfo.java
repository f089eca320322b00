package kd.epm.eb.common.approveBill.Entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.dao.formula.MemberCondition;

/** What a submit from a central bill is limited to: the bill and the dimension range it covers. */
public class CentralBillFilterInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ApproveBillInfo approveBillInfo;
    private final List<Map<String, List<MemberCondition>>> centralDimRange;

    public CentralBillFilterInfo(ApproveBillInfo approveBillInfo, List<Map<String, List<MemberCondition>>> centralDimRange) {
        this.approveBillInfo = approveBillInfo;
        this.centralDimRange = centralDimRange;
    }
}
