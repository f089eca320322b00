/*
 * Approval operation types keyed by a lower-case code, with a localized name and a lookup that
 * picks the types named in an operation key.
 */
package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;
import java.util.ArrayList;
import java.util.List;

public enum ApproveOpTypeEnum {
    SUBMIT("submit", "submit"),
    APPROVE("approve", "approve"),
    REJECT("reject", "reject"),
    WAIT("wait", "wait");

    private final String code;
    private final String name;

    ApproveOpTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * The resource id comes from the ordinal, so SUBMIT uses ApproveOpTypeEnum_0, and reordering
     * the constants would change every id.
     */
    public String getName() {
        return ResManager.loadKDString(name, "ApproveOpTypeEnum_" + ordinal(), "epm-eb-common");
    }

    /** The types of an operation key: a key names one type, or several joined by commas; empty gives all. */
    public static List<ApproveOpTypeEnum> getApproveTypesByOpType(String opType) {
        List<ApproveOpTypeEnum> list = new ArrayList<>();
        for (ApproveOpTypeEnum e : values()) {
            // A substring test on the lowercased key: "Submit,Reject" gives SUBMIT and REJECT, and
            // any key containing "approve" matches APPROVE; a null or empty key gives all four.
            if (opType == null || opType.isEmpty() || opType.toLowerCase().contains(e.code)) {
                list.add(e);
            }
        }
        return list;
    }
}
