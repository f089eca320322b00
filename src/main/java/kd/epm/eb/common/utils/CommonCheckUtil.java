package kd.epm.eb.common.utils;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

/** Checks before members are moved or deleted. */
public class CommonCheckUtil {
    /** Use of audit trail members that reports are filled with. */
    private static final String USE_REPORT = "1";
    /** Use of audit trail members that adjustments are decomposed to. */
    private static final String USE_ADJUST = "2";

    /**
     * Whether the audit trail member may be cut or deleted: where its level has members used for
     * adjustment decomposition, another member used for report filling must stay.
     */
    public static boolean checkCanCutOrDelete(IModelCacheHelper cache, String memberNumber) {
        Member member = cache.getMember(SysDimensionEnum.AuditTrail.getNumber(), 0L, memberNumber);
        if (member == null || member.getParent() == null || !USE_REPORT.equals(member.getUse())) {
            return true;
        }
        boolean hasAdjust = false;
        boolean hasOtherReport = false;
        for (Member sibling : member.getParent().getChildren()) {
            if (sibling == member) {
                continue;
            }
            hasAdjust |= USE_ADJUST.equals(sibling.getUse());
            hasOtherReport |= USE_REPORT.equals(sibling.getUse());
        }
        return !hasAdjust || hasOtherReport;
    }
}
