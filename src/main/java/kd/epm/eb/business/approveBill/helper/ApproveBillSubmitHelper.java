/*
 * Submits approval bills and does the work around a submit: it sets the organizations each bill
 * collects, runs examine checks on each report of a bill, and moves saved or rejected bills to
 * submitted. reportIds finds a bill's reports through their approvebill field and feeds
 * batCheckExamine. The submit path loads the bills of one model, stamps and saves them, then puts
 * their reports in progress and reports failures by bill number. getInstance hands out one shared
 * instance, and no state is kept between calls.
 */
package kd.epm.eb.business.approveBill.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineCheckServiceImpl;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.examine.request.ReportCheckRangeRequest;
import kd.epm.eb.common.examine.request.SchemeOrTaskReqeust;
import kd.epm.eb.common.examine.request.SingleExamineCheckRequest;

/**
 * Submitting approve bills (eb_approvebill) and what goes with it: the orgs the bill collects,
 * and the examine checks of its reports.
 */
public class ApproveBillSubmitHelper {

    static final String BILL = "eb_approvebill";

    private static final ApproveBillSubmitHelper INSTANCE = new ApproveBillSubmitHelper();

    public static ApproveBillSubmitHelper getInstance() {
        return INSTANCE;
    }

    /** The reports of a bill (its entry rows). */
    static Set<Long> reportIds(Object billId) {
        // Reports are found by their approvebill field; the LinkedHashSet keeps query order and
        // drops repeated ids.
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_reportprocess", "id",
                new QFilter[]{new QFilter("approvebill", "=", billId)})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** Sets the orgs each bill collects: its own org and the orgs of its reports. */
    public void autoAddBailOrg(Set<Long> approveIds, Long modelId) {
        // Only bills of the given model are loaded, so ids from another model are skipped without
        // notice.
        DynamicObject[] bills = BusinessDataServiceHelper.load(BILL, "id,eborgid,bailorgs",
                new QFilter[]{new QFilter("id", "in", approveIds).and("modelid", "=", modelId)});
        for (DynamicObject bill : bills) {
            Set<Long> orgs = new LinkedHashSet<>();
            // The bill's own organization is added first, so it leads the list, and a report in
            // the same organization adds nothing.
            orgs.add(bill.getLong("eborgid"));
            for (DynamicObject report : QueryServiceHelper.query("eb_reportprocess", "entity",
                    new QFilter[]{new QFilter("approvebill", "=", bill.getPkValue())})) {
                orgs.add(report.getLong("entity"));
            }
            // Removing 0L drops the zero id, so a bill with no organization and reports in
            // organizations 5, 5 and 7 gets [5, 7].
            orgs.remove(0L);
            bill.set("bailorgs", new ArrayList<>(orgs));
        }
        if (bills.length > 0) {
            SaveServiceHelper.save(bills);
        }
    }

    /** The examine result of the reports of each bill (one per report that an examine relates to). */
    public List<ExamineCheckReport> batCheckExamine(List<DynamicObject> bills, Set<String> examineNumbers) {
        List<ExamineCheckReport> results = new ArrayList<>();
        for (DynamicObject bill : bills) {
            Long modelId = bill.getLong("modelid");
            // Each report gets its own range request, so each check covers a single report.
            for (Long reportId : reportIds(bill.getPkValue())) {
                ReportCheckRangeRequest request = new ReportCheckRangeRequest();
                request.setModel(modelId);
                SchemeOrTaskReqeust report = new SchemeOrTaskReqeust();
                report.setReportProcessId(Collections.singletonList(reportId));
                request.setReportList(Collections.singletonList(report));
                // Every check range returned for the report runs a separate singleCheck as the
                // current user; a null result is dropped, so there can be fewer results than
                // ranges.
                for (ReportCheckRange range : ExamineCheckServiceImpl.getInstance().getReportCheckRange(request)) {
                    SingleExamineCheckRequest check = new SingleExamineCheckRequest();
                    check.setModelId(modelId);
                    check.setReportCheckRange(range);
                    check.setExecutorId(RequestContext.get().getCurrUserId());
                    ExamineCheckReport result = ExamineCheckServiceImpl.getInstance().singleCheck(check);
                    if (result != null) {
                        results.add(result);
                    }
                }
            }
        }
        return results;
    }

    /**
     * Submits the saved or rejected bills of the model (their reports go in progress) and shows
     * the outcome; bills in another state are reported as failed.
     */
    public OperationResult submitApproveBillWithShowMessage(IFormView view, String appId, String formId, Long modelId,
                                                           Set<Long> billIds, OperateOption option) {
        OperationResult result = new OperationResult();
        // Bills of another model are not loaded, so they count neither as submitted nor as failed.
        DynamicObject[] bills = BusinessDataServiceHelper.load(BILL, "id,billno,billstatus,modelid,submitter,submittime",
                new QFilter[]{new QFilter("id", "in", billIds).and("modelid", "=", modelId)});
        List<DynamicObject> submitted = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        for (DynamicObject bill : bills) {
            String status = bill.getString("billstatus");
            // Only saved or rejected bills move to submitted. An already submitted or audited bill
            // goes to the failed list by its billno, and it is left unchanged.
            if (ApproveBillStatus.SAVE.getNumber().equals(status) || ApproveBillStatus.REJECT.getNumber().equals(status)) {
                bill.set("billstatus", ApproveBillStatus.SUBMIT.getNumber());
                bill.set("submitter", RequestContext.get().getCurrUserId());
                bill.set("submittime", new Date());
                submitted.add(bill);
                result.getSuccessPkIds().add(bill.getPkValue());
            } else {
                failed.add(bill.getString("billno"));
            }
        }
        if (!submitted.isEmpty()) {
            // The bills are saved before their reports are loaded and changed, so the reports
            // follow only bills whose new status has already been saved.
            SaveServiceHelper.save(submitted.toArray(new DynamicObject[0]));
            // The success ids set just above also drive the report update: every report whose
            // approvebill is one of these bills goes in progress with the same submitter.
            List<Object> submittedIds = new ArrayList<>(result.getSuccessPkIds());
            DynamicObject[] reports = BusinessDataServiceHelper.load("eb_reportprocess", "id,status,submituser,submitdate",
                    new QFilter[]{new QFilter("approvebill", "in", submittedIds)});
            for (DynamicObject report : reports) {
                report.set("status", BgTaskStateEnum.UNDERWAY.getNumber());
                report.set("submituser", RequestContext.get().getCurrUserId());
                report.set("submitdate", new Date());
            }
            if (reports.length > 0) {
                SaveServiceHelper.save(reports);
            }
        }
        // Success means no loaded bill failed, yet the good bills stay saved when others fail.
        // Example: for bills A (saved) and B (audited), A is submitted and the result is
        // unsuccessful with the message naming B. When no bill loads at all, the call counts as
        // successful.
        result.setSuccess(failed.isEmpty());
        String message = failed.isEmpty()
                ? ResManager.loadKDString("提交成功。", "ApproveBillSubmitHelper_0", "epm-eb-business")
                : ResManager.loadResFormat("单据%1不是暂存或驳回状态，不能提交。", "ApproveBillSubmitHelper_1", "epm-eb-business", String.join(",", failed));
        result.setMessage(message);
        // Without a view only the returned result carries the message; a view shows a success or
        // tip notice.
        if (view != null) {
            if (failed.isEmpty()) {
                view.showSuccessNotification(message);
            } else {
                view.showTipNotification(message);
            }
        }
        return result;
    }
}
