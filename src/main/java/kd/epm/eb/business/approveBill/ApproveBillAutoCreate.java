/*
 * Builds one approve bill in saved status from a submission's dimensions and report list, saves
 * it, then loads each listed report, points its approvebill field at the saved bill's key and
 * saves those reports too. Fields of the submission objects that have no getter are read by
 * reflection through ApproveBeans.field, which yields null when the field is absent. Subclasses
 * change only the source() value written on the bill.
 */
package kd.epm.eb.business.approveBill;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;

/**
 * Creates the approve bill (eb_approvebill, saved, not yet submitted) for the reports a user
 * submits: one bill for the org, period, version and data type, with one entry row per report.
 */
public class ApproveBillAutoCreate {

    static final String BILL = "eb_approvebill";

    /** The bills created (saved). */
    public Object[] createApproveBillAuto(ApproveBillSubMitInfo info) {
        ApproveBillSubMitDim dims = info.getSubmitDims();
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
        // The bill number is "AB" plus the current time in milliseconds, e.g. 1700000000000 gives
        // "AB1700000000000".
        bill.set("billno", "AB" + System.currentTimeMillis());
        bill.set("billstatus", ApproveBillStatus.SAVE.getNumber());
        bill.set("modelid", dims.getModelId());
        // Read by reflection because the dimension object has no getter for it; null if no such
        // field exists.
        bill.set("bizmodelid", ApproveBeans.field(dims, "bizModelId"));
        bill.set("eborgid", dims.getOrgId());
        bill.set("orgviewid", dims.getViewId());
        bill.set("dim_period", dims.getYearPeriodId());
        bill.set("dim_version", dims.getVersionId());
        bill.set("dim_datatype", dims.getDataTypeId());
        bill.set("centraltype", CentralBillType.Normal.getNumber());
        bill.set("source", source());
        bill.set("rptprocesstype", ApproveBeans.field(info, "rptProcessType"));
        bill.set("approvenote", info.getApproveNote());
        Long creater = ApproveBeans.field(info, "createrId");
        // When the submission carries no creator id, the current request's user becomes the
        // creator.
        bill.set("creater", creater == null ? RequestContext.get().getCurrUserId() : creater);
        bill.set("createorg", ApproveBeans.field(info, "createOrgId"));
        bill.set("createtime", new Date());
        Set<Long> bailOrgs = ApproveBeans.field(info, "bailOrgIds");
        // The org id set is copied into a list; a missing set stays null on the bill.
        bill.set("bailorgs", bailOrgs == null ? null : new ArrayList<>(bailOrgs));
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        List<Long> reportIds = new ArrayList<>();
        // One entry row per report, in the submission's order; the report ids are kept so the
        // reports can be linked to the bill once it is saved.
        for (ApproveBillRptTemp rpt : info.getRptTemps()) {
            DynamicObject row = entries.addNew();
            row.set("reportprocess", rpt.getRptId());
            row.set("tempid", rpt.getTempId());
            row.set("taskprocessid", rpt.getSubTaskId());
            row.set("approvedesc", rpt.getApproveDesc());
            reportIds.add(rpt.getRptId());
        }
        // The bill is saved before the reports are touched, so the key written into each report
        // comes from the saved bill.
        SaveServiceHelper.save(new DynamicObject[]{bill});
        Object billId = bill.getPkValue();
        List<DynamicObject> reports = new ArrayList<>(reportIds.size());
        for (Long reportId : reportIds) {
            DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "eb_reportprocess");
            // A report id that no longer loads is skipped rather than failing the whole
            // submission.
            if (report != null) {
                report.set("approvebill", billId);
                reports.add(report);
            }
        }
        if (!reports.isEmpty()) {
            SaveServiceHelper.save(reports.toArray(new DynamicObject[0]));
        }
        // Only the one bill is returned, wrapped in an array.
        return new Object[]{bill};
    }

    /** Which application made the bill. */
    protected String source() {
        // Default source mark; ApproveBillAutoCreateEB returns "eb" instead.
        return "bgm";
    }
}
