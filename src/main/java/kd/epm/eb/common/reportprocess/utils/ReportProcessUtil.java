package kd.epm.eb.common.reportprocess.utils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 编制实例的检查
 */
public class ReportProcessUtil {

    /** 编制实例是否存在（在审批单中打开时，须属于该单） */
    public static boolean checkReportProcessStatus(Long reportProcessId, Long approveBillId) {
        if (reportProcessId == null || reportProcessId == 0L) {
            return false;
        }
        QFilter filter = new QFilter("id", "=", reportProcessId);
        if (approveBillId != null && approveBillId != 0L) {
            filter.and(new QFilter("approvebill", "=", approveBillId));
        }
        return QueryServiceHelper.exists("eb_reportprocess", filter.toArray());
    }
}
