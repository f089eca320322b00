/*
 * Tracks which reports of a central bill are submitted, using the centralsubmit flag on
 * eb_reportprocess. markRptSubmit sets the flag, and getNotSubmitRptProcessIds lists the reports
 * whose flag is still unset. Once a report is marked, an empty result means it was the last one in
 * the bill.
 */
package kd.epm.eb.common.approveBill;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 集中处理的审批单中报表的逐张提交：单中的编制实例（eb_reportprocess.approvebill）以 centralsubmit 记已提交，
 * 最后一张提交时整单提交
 */
public class CentralBillRptSubmitHelper {

    private CentralBillRptSubmitHelper() {
    }

    /** 审批单中还未提交的编制实例 */
    public static Set<Long> getNotSubmitRptProcessIds(Long billId) {
        // Keeps the rows in query order and drops duplicate ids.
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject report : QueryServiceHelper.query("eb_reportprocess", "id,centralsubmit",
                new QFilter("approvebill", "=", billId).toArray())) {
            if (!report.getBoolean("centralsubmit")) {
                ids.add(report.getLong("id"));
            }
        }
        return ids;
    }

    /** 记审批单中这张报表已提交 */
    public static void markRptSubmit(Long billId, Long reportId) {
        // The approvebill condition makes the call do nothing when the report is not in this bill.
        // loadSingle gives an object that can be saved, unlike the read-only rows from query.
        DynamicObject report = BusinessDataServiceHelper.loadSingle("eb_reportprocess", "id,centralsubmit",
                new QFilter("id", "=", reportId).and("approvebill", "=", billId).toArray());
        if (report != null) {
            report.set("centralsubmit", Boolean.TRUE);
            SaveServiceHelper.save(new DynamicObject[] {report});
        }
    }
}
