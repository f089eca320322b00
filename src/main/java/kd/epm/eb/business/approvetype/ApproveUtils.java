package kd.epm.eb.business.approvetype;

import kd.bos.form.IFormView;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormConfig;
import java.util.HashSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.epm.eb.business.utils.WorkFlowUtil;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.examine.request.CheckRange;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.examine.request.ReportRelation;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.approveBill.Entity.RejectOpinionRecord;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.RejectStatus;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.AuditTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.ObjectSerialUtil;

/**
 * Approval bills (eb_approvebill: billno, billstatus, handlers = the users who must approve it
 * now) and the reports (eb_reportprocess) they hold through the report's approvebill field; and
 * which reports of a bill each user has read (eb_approve_readrecord: approvebill, reportprocess,
 * user); the reject opinions written on a report of a bill (eb_approverejectopinion: reportprocess,
 * approvebill, hasmodify = the report was saved again since) and the rejections of reports waiting
 * to be dealt with (eb_rejectonreport: reportprocess, srcbill, status "0" while pending).
 */
public class ApproveUtils {
    static final String BILL = "eb_approvebill";
    static final String REPORT = "eb_reportprocess";
    static final String READ_RECORD = "eb_approve_readrecord";
    static final String REJECT_OPINION = "eb_approverejectopinion";
    static final String REJECT_ON_REPORT = "eb_rejectonreport";
    /** Status of a rejection of a report not yet dealt with (as RejectOnReportService keeps it). */
    static final String IN_REJECT = "0";

    private static final ApproveUtils INSTANCE = new ApproveUtils();

    public static ApproveUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Marks the reject opinions written on the report in the bill as answered by a change: the
     * report was saved after it was rejected.
     */
    public void updateRejectOpinionStatus(Long processId, Long billId) {
        if (processId == null || processId == 0L || billId == null || billId == 0L) {
            return;
        }
        DynamicObject[] opinions = BusinessDataServiceHelper.load(REJECT_OPINION, "id,hasmodify",
                new QFilter("reportprocess", "=", processId).and("approvebill", "=", billId).and("hasmodify", "=", Boolean.FALSE).toArray());
        if (opinions.length == 0) {
            return;
        }
        for (DynamicObject opinion : opinions) {
            opinion.set("hasmodify", Boolean.TRUE);
        }
        SaveServiceHelper.save(opinions);
    }

    /** Whether the report was rejected from the bill and the rejection still waits to be dealt with. */
    public boolean isNeedToDealReject(Long processId, Long billId) {
        if (processId == null || billId == null) {
            return false;
        }
        return QueryServiceHelper.exists(REJECT_ON_REPORT, new QFilter("reportprocess", "=", processId)
                .and("srcbill", "=", billId).and("status", "=", IN_REJECT).toArray());
    }

    /** The bill a report is in; 0 when none (BgTaskExecutePlugin unboxes it). */
    public Long getProcessRefMainApproveBillId(Long processId) {
        Long billId = getProcessRefMainApproveBillIds(Collections.singleton(processId)).get(processId);
        return billId == null ? 0L : billId;
    }

    /** Report id -> the bill it is in, for the reports in a bill. */
    public Map<Long, Long> getProcessRefMainApproveBillIds(Collection<Long> processIds) {
        Map<Long, Long> result = new HashMap<>(16);
        if (processIds == null || processIds.isEmpty()) {
            return result;
        }
        for (DynamicObject report : QueryServiceHelper.query(REPORT, "id,approvebill", new QFilter("id", "in", processIds).toArray())) {
            long billId = report.getLong("approvebill");
            if (billId != 0L) {
                result.put(report.getLong("id"), billId);
            }
        }
        return result;
    }

    /** The reports in the bills. */
    public Set<Long> getApproveRefReportProcessIds(Collection<Long> billIds) {
        Set<Long> ids = new LinkedHashSet<>();
        if (billIds == null || billIds.isEmpty()) {
            return ids;
        }
        for (DynamicObject report : QueryServiceHelper.query(REPORT, "id", new QFilter("approvebill", "in", billIds).toArray())) {
            ids.add(report.getLong("id"));
        }
        return ids;
    }

    /** The reports in the bills. */
    public Set<Long> getApproveReportProcessIds(Set<Long> billIds) {
        return getApproveRefReportProcessIds(billIds);
    }

    /** Report id -> its template. */
    public Map<Long, Long> getProcessRefTemplateInfo(Set<Long> processIds) {
        Map<Long, Long> result = new HashMap<>(16);
        for (DynamicObject report : QueryServiceHelper.query(REPORT, "id,template", new QFilter("id", "in", processIds).toArray())) {
            result.put(report.getLong("id"), report.getLong("template"));
        }
        return result;
    }

    /** Report id -> the note it was submitted with, for the reports that have one. */
    public Map<Long, String> getApproveDescMap(Set<Long> processIds) {
        Map<Long, String> result = new HashMap<>(16);
        if (processIds == null || processIds.isEmpty()) {
            return result;
        }
        for (DynamicObject report : QueryServiceHelper.query(REPORT, "id,approvedesc", new QFilter("id", "in", processIds).toArray())) {
            String desc = report.getString("approvedesc");
            if (desc != null && !desc.isEmpty()) {
                result.put(report.getLong("id"), desc);
            }
        }
        return result;
    }

    /** Clears the submit notes of the reports. */
    public void deleteRefApproveDesc(Set<Long> processIds) {
        if (processIds == null || processIds.isEmpty()) {
            return;
        }
        DynamicObject[] reports = BusinessDataServiceHelper.load(REPORT, "id,approvedesc", new QFilter("id", "in", processIds).toArray());
        for (DynamicObject report : reports) {
            report.set("approvedesc", null);
        }
        SaveServiceHelper.save(reports);
    }

    /** Records that the current user read the report in the bill. */
    public void saveCurApproveBillReadRecord(Long billId, Long processId) {
        if (billId == null || billId == 0L || processId == null) {
            return;
        }
        long userId = RequestContext.get().getCurrUserId();
        QFilter filter = new QFilter("approvebill", "=", billId).and("reportprocess", "=", processId).and("user", "=", userId);
        if (QueryServiceHelper.exists(READ_RECORD, filter.toArray())) {
            return;
        }
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(READ_RECORD);
        record.set("approvebill", billId);
        record.set("reportprocess", processId);
        record.set("user", userId);
        record.set("readtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    /** Bill id -> the reports of it the user read. */
    public Map<Long, List<Long>> queryUserApproveBillReadRecords(Set<Long> billIds, Long userId) {
        Map<Long, List<Long>> result = new HashMap<>(16);
        for (DynamicObject record : QueryServiceHelper.query(READ_RECORD, "approvebill,reportprocess",
                new QFilter("approvebill", "in", billIds).and("user", "=", userId).toArray())) {
            result.computeIfAbsent(record.getLong("approvebill"), k -> new ArrayList<>()).add(record.getLong("reportprocess"));
        }
        return result;
    }

    /** Bill id -> the names of the users who must approve it now, joined by ";". */
    public Map<String, String> getNextAuditor(Set<String> billIds) {
        Map<String, String> result = new HashMap<>(16);
        if (billIds == null || billIds.isEmpty()) {
            return result;
        }
        List<Long> ids = new ArrayList<>(billIds.size());
        billIds.forEach(id -> ids.add(Long.valueOf(id)));
        for (DynamicObject bill : BusinessDataServiceHelper.load(BILL, "id,handlers", new QFilter("id", "in", ids).toArray())) {
            DynamicObjectCollection handlers = bill.getDynamicObjectCollection("handlers");
            List<Long> userIds = new ArrayList<>(handlers.size());
            for (DynamicObject handler : handlers) {
                Object user = handler.get("fbasedataid");
                userIds.add(user instanceof DynamicObject ? ((DynamicObject) user).getLong("id") : handler.getLong("fbasedataid_id"));
            }
            StringBuilder names = new StringBuilder();
            for (DynamicObject user : QueryServiceHelper.query("bos_user", "name", new QFilter("id", "in", userIds).toArray())) {
                names.append(names.length() == 0 ? "" : ";").append(user.getString("name"));
            }
            result.put(bill.getString("id"), names.toString());
        }
        return result;
    }

    /** The name a report of a template shows in a central bill: the template and the organization. */
    public String buildCentralBillRptName(String templateName, String orgName) {
        return orgName == null || orgName.isEmpty() ? templateName : templateName + "(" + orgName + ")";
    }

    /**
     * The bill (submitted or audited, of the same period, version and data type, holding one of the
     * templates) of an organization above the entity of dimMembers in the organization view, or null.
     */
    private DynamicObject findParentEntityBill(Map<String, Long> dimMembers, Collection<Long> templateIds, Long modelId, Long viewId) {
        Long entityId = dimMembers == null ? null : dimMembers.get(SysDimensionEnum.Entity.getNumber());
        if (entityId == null || modelId == null) {
            return null;
        }
        Member member = ModelCacheContext.getOrCreate(modelId).getMember(SysDimensionEnum.Entity.getNumber(), viewId, entityId);
        List<Long> parents = new ArrayList<>();
        for (Member parent = member == null ? null : member.getParent(); parent != null; parent = parent.getParent()) {
            parents.add(parent.getId());
        }
        if (parents.isEmpty()) {
            return null;
        }
        QFilter filter = new QFilter("modelid", "=", modelId).and("eborgid", "in", parents)
                .and("billstatus", "in", Arrays.asList(ApproveBillStatus.SUBMIT.getNumber(), ApproveBillStatus.AUDIT.getNumber()));
        putDimFilter(filter, "dim_period", dimMembers.get(SysDimensionEnum.BudgetPeriod.getNumber()));
        putDimFilter(filter, "dim_version", dimMembers.get(SysDimensionEnum.Version.getNumber()));
        putDimFilter(filter, "dim_datatype", dimMembers.get(SysDimensionEnum.DataType.getNumber()));
        if (templateIds != null && !templateIds.isEmpty()) {
            filter.and("entryentity.tempid", "in", templateIds);
        }
        return QueryServiceHelper.queryOne(BILL, "id,billno", filter.toArray());
    }

    private static void putDimFilter(QFilter filter, String field, Long memberId) {
        if (memberId != null && memberId != 0L) {
            filter.and(field, "=", memberId);
        }
    }

    /** The id of the bill in which an organization above the entity submitted the templates; null when none. */
    public Long isParentEntityInApprove(Map<String, Long> dimMembers, ArrayList<Long> templateIds, Long modelId, Long viewId) {
        DynamicObject bill = findParentEntityBill(dimMembers, templateIds, modelId, viewId);
        return bill == null ? null : bill.getLong("id");
    }

    /** The number of the bill in which an organization above the entity submitted the templates; null when none. */
    public String isParentEntityInApprove(Map<String, Long> dimMembers, List<Long> templateIds, Long modelId, Long viewId) {
        DynamicObject bill = findParentEntityBill(dimMembers, templateIds, modelId, viewId);
        return bill == null ? null : bill.getString("billno");
    }

    /** The number of the bill in which an organization above the bill's organization submitted its templates; null when none. */
    public String isParentEntityInApprove(Long billId) {
        DynamicObject bill = QueryServiceHelper.queryOne(BILL, "modelid,orgviewid,eborgid,dim_period,dim_version,dim_datatype",
                new QFilter("id", "=", billId).toArray());
        if (bill == null) {
            return null;
        }
        Map<String, Long> dimMembers = new HashMap<>(8);
        dimMembers.put(SysDimensionEnum.Entity.getNumber(), bill.getLong("eborgid"));
        dimMembers.put(SysDimensionEnum.BudgetPeriod.getNumber(), bill.getLong("dim_period"));
        dimMembers.put(SysDimensionEnum.Version.getNumber(), bill.getLong("dim_version"));
        dimMembers.put(SysDimensionEnum.DataType.getNumber(), bill.getLong("dim_datatype"));
        List<Long> templateIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(BILL, "entryentity.tempid", new QFilter("id", "=", billId).toArray())) {
            if (row.getLong("entryentity.tempid") != 0L) {
                templateIds.add(row.getLong("entryentity.tempid"));
            }
        }
        return isParentEntityInApprove(dimMembers, templateIds, bill.getLong("modelid"), bill.getLong("orgviewid"));
    }

    /** Fills bill id -> its audit type (AuditTypeEnum: "1" workflow, "2" local) for the bills. */
    public void queryRelBillInfo(Collection<Long> billIds, Map<Long, String> auditTypeMap) {
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        for (DynamicObject bill : QueryServiceHelper.query(BILL, "id,audittype", new QFilter("id", "in", billIds).toArray())) {
            auditTypeMap.put(bill.getLong("id"), bill.getString("audittype"));
        }
    }

    /**
     * Whether the bill is approved locally (not in a workflow): its audit type is local, or it is
     * not a workflow bill and the workflow holds no approval records of it; the records of a
     * workflow bill go into records by its id.
     */
    public boolean notInWorkFlow(long billId, String auditType, Map<String, List<IApprovalRecordGroup>> records) {
        if (AuditTypeEnum.LOCAL.getType().equals(auditType)) {
            return true;
        }
        String key = String.valueOf(billId);
        List<IApprovalRecordGroup> groups = WorkFlowUtil.getAllApprovalRecord(key);
        if (groups.isEmpty() && !AuditTypeEnum.WORKFLOW.getType().equals(auditType)) {
            return true;
        }
        if (records != null) {
            records.put(key, groups);
        }
        return false;
    }

    /** The reports and every other report of the bills they are in (the bill's reports of all its organizations). */
    public Set<Long> getProcessRefReportProcessInfoWithAllEntity(Set<Long> processIds) {
        Set<Long> result = new LinkedHashSet<>();
        if (processIds == null || processIds.isEmpty()) {
            return result;
        }
        result.addAll(processIds);
        result.addAll(getApproveRefReportProcessIds(new LinkedHashSet<>(getProcessRefMainApproveBillIds(processIds).values())));
        return result;
    }

    /** Whether the current user is one of those who must approve the bill now. */
    public boolean isCurWaitNode(long billId) {
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(BILL, "id,billstatus,handlers", new QFilter("id", "=", billId).toArray());
        if (bill == null || !ApproveBillStatus.SUBMIT.getNumber().equals(bill.getString("billstatus"))) {
            return false;
        }
        for (DynamicObject handler : bill.getDynamicObjectCollection("handlers")) {
            Object user = handler.get("fbasedataid");
            long id = user instanceof DynamicObject ? ((DynamicObject) user).getLong("id") : handler.getLong("fbasedataid_id");
            if (id == userId) {
                return true;
            }
        }
        return false;
    }

    /**
     * The rejected reports not yet dealt with ("template number name") of the bills the given
     * reports were rejected from (or of the given bills), that are not among the given reports:
     * the rejected reports of a bill are resubmitted together.
     */
    public Set<String> getNotAllDealProcesses(Set<Long> processIds, Collection<Long> billIds) {
        Set<Long> srcBills = new LinkedHashSet<>(billIds == null ? Collections.emptySet() : billIds);
        for (DynamicObject row : QueryServiceHelper.query(REJECT_ON_REPORT, "srcbill",
                new QFilter("reportprocess", "in", processIds).and("status", "=", IN_REJECT).toArray())) {
            srcBills.add(row.getLong("srcbill"));
        }
        Set<Long> others = new LinkedHashSet<>();
        if (!srcBills.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query(REJECT_ON_REPORT, "reportprocess",
                    new QFilter("srcbill", "in", srcBills).and("status", "=", IN_REJECT).toArray())) {
                if (!processIds.contains(row.getLong("reportprocess"))) {
                    others.add(row.getLong("reportprocess"));
                }
            }
        }
        return getTempNameNumberByProcessIds(others, true);
    }

    /**
     * Of the bills, those in a rejection: bills that reports were rejected from and not yet dealt
     * with, and the bills made to resubmit rejected reports; their rejected reports are added to
     * inRejectProcessIds.
     */
    public List<Long> getInRejectApproveBills(Collection<Long> billIds, Set<Long> inRejectProcessIds) {
        Set<Long> bills = new LinkedHashSet<>();
        if (billIds == null || billIds.isEmpty()) {
            return new ArrayList<>(bills);
        }
        QFilter filter = new QFilter("srcbill", "in", billIds).and("status", "=", IN_REJECT).or(new QFilter("newbill", "in", billIds));
        for (DynamicObject row : QueryServiceHelper.query(REJECT_ON_REPORT, "reportprocess,srcbill,newbill", filter.toArray())) {
            inRejectProcessIds.add(row.getLong("reportprocess"));
            bills.add(billIds.contains(row.getLong("newbill")) ? row.getLong("newbill") : row.getLong("srcbill"));
        }
        return new ArrayList<>(bills);
    }

    /**
     * Where the report stands in its bill's rejection: rejected and not dealt with, whether the
     * current user deals with it (the one who submitted it), whether the user must approve the
     * bill; a rejected report that the user deals with can be edited and adjusted.
     */
    public RejectStatus getProcessRejectStatus(Long processId, Long billId) {
        RejectStatus status = new RejectStatus();
        if (processId == null) {
            return status;
        }
        QFilter filter = new QFilter("reportprocess", "=", processId).and("status", "=", IN_REJECT);
        if (billId != null && billId != 0L) {
            filter.and("srcbill", "=", billId);
        }
        boolean rejected = QueryServiceHelper.exists(REJECT_ON_REPORT, filter.toArray());
        DynamicObject report = QueryServiceHelper.queryOne(REPORT, "submituser", new QFilter("id", "=", processId).toArray());
        boolean curDeal = report != null && report.getLong("submituser") == RequestContext.get().getCurrUserId();
        boolean auditor = billId != null && billId != 0L && isCurWaitNode(billId);
        status.setRejectOnReport(rejected);
        status.setReportCurDeal(rejected && curDeal);
        status.setCanEdit(rejected && curDeal);
        status.setCanAdjust(rejected && curDeal || auditor);
        status.setAuditor(auditor);
        return status;
    }

    public RejectStatus getProcessRejectStatus(Long processId, ApproveBillInfo billInfo) {
        return getProcessRejectStatus(processId, billInfo == null ? null : billInfo.getBillId());
    }

    /** "template number template name" (numbered) or the template name of each report. */
    public Set<String> getTempNameNumberByProcessIds(Set<Long> processIds, boolean numbered) {
        Set<String> names = new LinkedHashSet<>();
        if (processIds == null || processIds.isEmpty()) {
            return names;
        }
        for (DynamicObject row : QueryServiceHelper.query(REPORT, "template.number,template.name", new QFilter("id", "in", processIds).toArray())) {
            names.add(numbered ? row.getString("template.number") + " " + row.getString("template.name") : row.getString("template.name"));
        }
        return names;
    }

    /** The dimension range that the central bill covers (kept serialized in its dimrange); empty when none. */
    public List<Map<String, List<MemberCondition>>> getCentralDimRange(Long billId) {
        DynamicObject bill = billId == null ? null : QueryServiceHelper.queryOne(BILL, "dimrange", new QFilter("id", "=", billId).toArray());
        String range = bill == null ? null : bill.getString("dimrange");
        if (range == null || range.isEmpty()) {
            return new ArrayList<>();
        }
        return ObjectSerialUtil.deSerializedBytes(range);
    }

    /** The dimension range of the central approval bill of the info; empty for none. */
    public List<Map<String, List<MemberCondition>>> getCentralDimRange(ApproveBillInfo approveBillInfo) {
        return getCentralDimRange(approveBillInfo == null ? null : approveBillInfo.getBillId());
    }

    /**
     * Of the reports in the bills (their entries' reportprocess), those already submitted: in
     * progress or completed, or in another bill; null when none, else their names ("template
     * name") joined and their ids.
     */
    public Pair<String, Set<Long>> validateApproveBillCanSubmit(Set<Long> billIds) {
        Set<Long> submitted = new LinkedHashSet<>();
        Set<String> names = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(BILL, "id,entryentity.reportprocess as report", new QFilter("id", "in", billIds).toArray())) {
            DynamicObject report = QueryServiceHelper.queryOne(REPORT, "id,status,approvebill,template.name",
                    new QFilter("id", "=", row.getLong("report")).toArray());
            if (report == null) {
                continue;
            }
            String status = report.getString("status");
            long billId = report.getLong("approvebill");
            if (BgTaskStateEnum.UNDERWAY.getNumber().equals(status) || BgTaskStateEnum.COMPLETED.getNumber().equals(status)
                    || billId != 0L && billId != row.getLong("id")) {
                submitted.add(report.getLong("id"));
                names.add(report.getString("template.name"));
            }
        }
        return submitted.isEmpty() ? null : Pair.onePair(String.join("、", names), submitted);
    }

    /** Whether a report is in more than one of the bills. */
    public boolean validateApproveBillReportRepeat(DynamicObject[] bills) {
        Set<Long> seen = new LinkedHashSet<>();
        for (DynamicObject bill : bills) {
            Set<Long> ofBill = new LinkedHashSet<>();
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                Object report = row.get("reportprocess");
                long reportId = report instanceof DynamicObject ? ((DynamicObject) report).getLong("id") : row.getLong("reportprocess");
                if (reportId != 0L) {
                    ofBill.add(reportId);
                }
            }
            for (Long reportId : ofBill) {
                if (!seen.add(reportId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Takes the reports out of the bills (their entry rows). */
    public void deleteHasSubmitReport(Set<Long> reportIds, Set<Object> billIds) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(BILL, "id,entryentity.reportprocess", new QFilter("id", "in", billIds).toArray());
        for (DynamicObject bill : bills) {
            bill.getDynamicObjectCollection("entryentity").removeIf(row -> {
                Object report = row.get("reportprocess");
                long reportId = report instanceof DynamicObject ? ((DynamicObject) report).getLong("id") : row.getLong("reportprocess");
                return reportIds.contains(reportId);
            });
        }
        SaveServiceHelper.save(bills);
    }

    /** Keeps who submitted the bills and when, on the bills and their reports. */
    public void saveSubmitInfos(Set<Long> billIds) {
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        DynamicObject[] bills = BusinessDataServiceHelper.load(BILL, "id,submitter,submittime", new QFilter("id", "in", billIds).toArray());
        for (DynamicObject bill : bills) {
            bill.set("submitter", userId);
            bill.set("submittime", now);
        }
        SaveServiceHelper.save(bills);
        DynamicObject[] reports = BusinessDataServiceHelper.load(REPORT, "id,submituser,submitdate", new QFilter("approvebill", "in", billIds).toArray());
        for (DynamicObject report : reports) {
            report.set("submituser", userId);
            report.set("submitdate", now);
        }
        SaveServiceHelper.save(reports);
    }

    /** Keeps how each bill is approved: in the workflow when one holds it, else locally. */
    public void saveApproveBillAuditType(Set<Long> billIds) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(BILL, "id,audittype", new QFilter("id", "in", billIds).toArray());
        for (DynamicObject bill : bills) {
            boolean workflow = WorkflowServiceHelper.inProcess(String.valueOf(bill.getLong("id")));
            bill.set("audittype", workflow ? AuditTypeEnum.WORKFLOW.getType() : AuditTypeEnum.LOCAL.getType());
        }
        SaveServiceHelper.save(bills);
    }

    /** On a resubmit: the rejections of the reports from (or for) the bills are dealt with. */
    public void updateRejectBillStatus(Set<Long> billIds, Set<Long> reportIds) {
        if (billIds.isEmpty() || reportIds.isEmpty()) {
            return;
        }
        QFilter bills = new QFilter("srcbill", "in", billIds).or(new QFilter("newbill", "in", billIds));
        DynamicObject[] rejections = BusinessDataServiceHelper.load(REJECT_ON_REPORT, "id,status",
                new QFilter("reportprocess", "in", reportIds).and("status", "=", IN_REJECT).and(bills).toArray());
        for (DynamicObject rejection : rejections) {
            rejection.set("status", "1");
        }
        SaveServiceHelper.save(rejections);
    }

    /** Report id -> the reject opinions on it in the bills, those answered by a change included when withModified. */
    public Map<Long, List<RejectOpinionRecord>> getApproveRejectOpinions(Set<Long> processIds, Set<Long> billIds, boolean withModified) {
        Map<Long, List<RejectOpinionRecord>> result = new HashMap<>(16);
        QFilter filter = new QFilter("reportprocess", "in", processIds).and("approvebill", "in", billIds);
        if (!withModified) {
            filter.and("hasmodify", "=", Boolean.FALSE);
        }
        for (DynamicObject row : QueryServiceHelper.query(REJECT_OPINION, "reportprocess,user,opinion,time,nodeid,rejectonreport", filter.toArray(), "time")) {
            RejectOpinionRecord record = new RejectOpinionRecord();
            record.setTime(row.getDate("time"));
            record.setUserId(row.getLong("user"));
            record.setOpinion(row.getString("opinion"));
            record.setNodeId(row.getString("nodeid"));
            record.setRejectOnReport(row.getBoolean("rejectonreport"));
            result.computeIfAbsent(row.getLong("reportprocess"), k -> new ArrayList<>()).add(record);
        }
        return result;
    }

    /** The same, of the bills' central sub bills when ofSubBills (else of the bills themselves). */
    public Map<Long, List<RejectOpinionRecord>> getApproveRejectOpinions(Set<Long> processIds, Set<Long> billIds, boolean withModified, boolean ofSubBills) {
        if (!ofSubBills) {
            return getApproveRejectOpinions(processIds, billIds, withModified);
        }
        Set<Long> subBills = new LinkedHashSet<>();
        for (List<ApproveBillInfo> bills : ApproveBillHelper.getSubApproveBillLists(billIds, false).values()) {
            bills.forEach(bill -> subBills.add(bill.getBillId()));
        }
        return subBills.isEmpty() ? new HashMap<>(4) : getApproveRejectOpinions(processIds, subBills, withModified);
    }

    /** Of the bills, those that hold the template. */
    public List<ApproveBillInfo> getFilterBills(List<ApproveBillInfo> bills, Long templateId) {
        List<ApproveBillInfo> result = new ArrayList<>();
        for (ApproveBillInfo bill : bills) {
            if (bill.getTemplates() != null && bill.getTemplates().contains(templateId)) {
                result.add(bill);
            }
        }
        return result;
    }

    /** Report id -> the report (template, organization, period, version, data type, status) of the reports in the bills. */
    public Map<Long, ReportProcess> getApproveRefReportProcessInfo(List<Long> billIds) {
        Map<Long, ReportProcess> result = new LinkedHashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(REPORT, "id,template,entity,period,version,datatype,status,approvebill",
                new QFilter("approvebill", "in", billIds).toArray())) {
            ReportProcess process = new ReportProcess();
            process.setId(row.getLong("id"));
            process.setTemplateId(row.getLong("template"));
            process.setEntityId(row.getLong("entity"));
            process.setPeriodId(row.getLong("period"));
            process.setVersionId(row.getLong("version"));
            process.setDataTypeId(row.getLong("datatype"));
            process.setStatus(row.getString("status"));
            process.setApproveBillId(row.getLong("approvebill"));
            result.put(process.getId(), process);
        }
        return result;
    }

    /**
     * Keeps in the examine range only the member combinations within the central bill's
     * dimension range (when the page shows such a bill).
     */
    public void filterExamineRangeByCentralBill(ReportCheckRange range, Long billId, IModelCacheHelper modelCache) {
        List<Map<String, List<MemberCondition>>> dimRange = billId == null ? null : getCentralDimRange(billId);
        if (range == null || dimRange == null || dimRange.isEmpty() || range.getCheckRangeList() == null) {
            return;
        }
        Map<String, Set<String>> allowed = new HashMap<>(8);
        for (Map<String, List<MemberCondition>> area : dimRange) {
            for (Map.Entry<String, List<MemberCondition>> dim : area.entrySet()) {
                Set<String> numbers = allowed.computeIfAbsent(dim.getKey(), k -> new LinkedHashSet<>());
                for (MemberCondition condition : dim.getValue()) {
                    int scope = condition.getRange() == null || condition.getRange().isEmpty() ? 10 : Integer.parseInt(condition.getRange());
                    List<Member> members = modelCache.getMember(dim.getKey(), null, condition.getNumber(), scope);
                    if (members == null || members.isEmpty()) {
                        numbers.add(condition.getNumber());
                    } else {
                        members.forEach(member -> numbers.add(member.getNumber()));
                    }
                }
            }
        }
        for (CheckRange checkRange : range.getCheckRangeList()) {
            for (ReportRelation relation : checkRange.getRelationList()) {
                String[] dims = relation.getDimNumbers();
                relation.getMemberRelationList().removeIf(members -> {
                    for (int d = 0; d < dims.length && d < members.length; d++) {
                        Set<String> numbers = allowed.get(dims[d]);
                        if (numbers != null && !numbers.contains(members[d])) {
                            return true;
                        }
                    }
                    return false;
                });
            }
        }
    }

    /** The forms of the workflow's audit page, on which an approval bill's reports open. */
    private static final Set<String> AUDIT_PAGES = new HashSet<>(Arrays.asList("wf_approvalpage_bac", "wf_pcprocesspagetpl_epm"));
    /** The workflow's application, whose pages open reports from their tasks. */
    private static final String WF_APP = "wf";

    /** Whether the approval bill's form (eb_approvebill) has extension plug-ins besides the product's own. */
    public boolean isExtClassExist() {
        FormConfig config = FormMetadataCache.getFormConfig(BILL);
        if (config == null || config.getPlugins() == null) {
            return false;
        }
        return config.getPlugins().stream().anyMatch(p -> p.isEnabled() && p.getClassName() != null && !p.getClassName().startsWith("kd.epm.eb."));
    }

    /** Whether the page was opened in the workflow's application. */
    public boolean isFromWfApp(IFormView view) {
        return view != null && WF_APP.equals(view.getFormShowParameter().getAppId());
    }

    /** Whether the page was opened on the workflow's audit page (its parent). */
    public boolean isFromAuditPage(IFormView view) {
        IFormView parentView = view == null ? null : view.getParentView();
        return parentView != null && AUDIT_PAGES.contains(parentView.getFormShowParameter().getFormId());
    }

    /** Whether the page was opened on the audit page of a bill whose current node the user has already dealt with. */
    public boolean isFromHasDealPage(IFormView view) {
        if (!isFromAuditPage(view)) {
            return false;
        }
        Long billId = ApproveBillHelper.getAppBillIdFromPage(view);
        return billId != null && billId != 0L && !isCurWaitNode(billId);
    }

    /** The rejection of the report from the bill has been dealt with. */
    public void updateRejectStatusByProcessId(Long processId, Long billId) {
        if (processId == null || billId == null) {
            return;
        }
        updateRejectBillStatus(Collections.singleton(billId), Collections.singleton(processId));
    }

    /** The reject status of the report in the bill it is in (none when it is in no bill). */
    public RejectStatus getProcessRejectStatus(Long processId) {
        return getProcessRejectStatus(processId, getProcessRefMainApproveBillId(processId));
    }

    /**
     * Fills the approval columns of the report rows (a report list's rows: id, approvebill): the
     * submit note, the bill's audit type and current auditors, the reject opinions not answered
     * by a change, whether all were answered, and the sub bills a central bill was split into.
     */
    public void updateProcessDynamics(List<DynamicObject> processDynamics, Map<Long, Long> processTemplateMap, Set<Long> approveBillIds) {
        if (processDynamics == null || processDynamics.isEmpty()) {
            return;
        }
        Set<Long> processIds = new HashSet<>(processTemplateMap.keySet());
        processDynamics.forEach(row -> processIds.add(row.getLong("id")));
        Map<Long, String> descMap = getApproveDescMap(processIds);
        Map<Long, String> auditTypeMap = new HashMap<>(16);
        queryRelBillInfo(approveBillIds, auditTypeMap);
        Set<String> billIdTexts = new HashSet<>(16);
        approveBillIds.forEach(id -> billIdTexts.add(String.valueOf(id)));
        Map<String, String> auditors = getNextAuditor(billIdTexts);
        Map<Long, List<RejectOpinionRecord>> allOpinions = approveBillIds.isEmpty() ? new HashMap<>(4) : getApproveRejectOpinions(processIds, approveBillIds, true);
        Map<Long, List<RejectOpinionRecord>> openOpinions = approveBillIds.isEmpty() ? new HashMap<>(4) : getApproveRejectOpinions(processIds, approveBillIds, false);
        Map<Long, List<ApproveBillInfo>> subBills = approveBillIds.isEmpty() ? new HashMap<>(4) : ApproveBillHelper.getSubApproveBillLists(approveBillIds, false);
        for (DynamicObject row : processDynamics) {
            long processId = row.getLong("id");
            long billId = row.getLong("approvebill");
            row.set("approvedesc", descMap.getOrDefault(processId, ""));
            row.set("audittype", auditTypeMap.getOrDefault(billId, ""));
            row.set("auditor", auditors.getOrDefault(String.valueOf(billId), ""));
            List<RejectOpinionRecord> opinions = allOpinions.getOrDefault(processId, new ArrayList<>());
            StringBuilder opinionText = new StringBuilder();
            for (RejectOpinionRecord opinion : openOpinions.getOrDefault(processId, new ArrayList<>())) {
                opinionText.append(opinionText.length() == 0 ? "" : ";").append(opinion.getOpinion());
            }
            row.set("rejectopinion", opinionText.toString());
            boolean answered = !opinions.isEmpty() && !getApproveRejectOpinions(Collections.singleton(processId), Collections.singleton(billId), false).containsKey(processId);
            row.set("rejecthasmodify", answered ? "1" : "0");
            StringBuilder splitBills = new StringBuilder();
            for (ApproveBillInfo subBill : subBills.getOrDefault(billId, new ArrayList<>())) {
                splitBills.append(splitBills.length() == 0 ? "" : ";").append(subBill.getBillNo());
            }
            row.set("splitbills", splitBills.toString());
        }
    }
}
