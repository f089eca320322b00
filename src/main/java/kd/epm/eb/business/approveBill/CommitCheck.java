package kd.epm.eb.business.approveBill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;

/**
 * Checks before reports are submitted, withdrawn or unaudited.
 */
public class CommitCheck {

    private static final String[] HANDLED = {ApproveBillStatus.SUBMIT.getNumber(), ApproveBillStatus.AUDIT.getNumber()};

    /** The parent of an org in the org tree (epm_entitymembertree), or 0. */
    static long parentOrg(Long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("epm_entitymembertree", "id,parent",
                new QFilter[]{new QFilter("id", "=", orgId)});
        return org == null ? 0L : org.getLong("parent");
    }

    /**
     * Whether the reports of an org in a scheme assignment or task may be withdrawn or unaudited:
     * not when the parent org's reports of the same assignment or task are in a submitted or
     * audited bill (with includeSaved, a saved bill counts too).
     */
    public boolean checkCurrentSchemeOrTaskEntityReeportCanOperationByTaskOrSchemeAssign(Long schemeAssignOrTaskId, Collection<Long> reportIds,
                                                                                         boolean includeSaved, Long orgId) {
        long parent = parentOrg(orgId);
        if (parent == 0L) {
            return true;
        }
        QFilter filter = new QFilter("entity", "=", parent)
                .and(new QFilter("schemeassign", "=", schemeAssignOrTaskId).or("tasklist", "=", schemeAssignOrTaskId));
        List<Long> billIds = new ArrayList<>();
        for (DynamicObject report : QueryServiceHelper.query("eb_reportprocess", "id,approvebill", new QFilter[]{filter})) {
            if (report.getLong("approvebill") != 0L) {
                billIds.add(report.getLong("approvebill"));
            }
        }
        return billIds.isEmpty() || !QueryServiceHelper.exists("eb_approvebill",
                new QFilter[]{new QFilter("id", "in", billIds).and("billstatus", "in", statuses(includeSaved))});
    }

    /**
     * Whether the reports of an approve bill may be withdrawn or unaudited: not when the parent
     * org has a submitted or audited bill of the same model, period, version and data type.
     */
    public boolean checkCurrentSchemeOrTaskEntityReportCanOperation(Long approveBillId, Collection<Long> reportIds, boolean includeSaved) {
        DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", "id,modelid,eborgid,dim_period,dim_version,dim_datatype",
                new QFilter[]{new QFilter("id", "=", approveBillId)});
        if (bill == null) {
            return true;
        }
        long parent = parentOrg(bill.getLong("eborgid"));
        if (parent == 0L) {
            return true;
        }
        QFilter filter = new QFilter("modelid", "=", bill.getLong("modelid")).and("eborgid", "=", parent)
                .and("dim_period", "=", bill.getLong("dim_period")).and("dim_version", "=", bill.getLong("dim_version"))
                .and("dim_datatype", "=", bill.getLong("dim_datatype")).and("billstatus", "in", statuses(includeSaved));
        return !QueryServiceHelper.exists("eb_approvebill", new QFilter[]{filter});
    }

    private static List<String> statuses(boolean includeSaved) {
        List<String> statuses = new ArrayList<>(3);
        Collections.addAll(statuses, HANDLED);
        if (includeSaved) {
            statuses.add(ApproveBillStatus.SAVE.getNumber());
        }
        return statuses;
    }

    /**
     * Whether any report of the submission cannot be submitted: its template no longer exists, or
     * it is already in a submitted or audited bill (other than the given bill). Each such report is
     * added to the result as an error; returns true when there is one.
     */
    public boolean checkCommitRptTempNotValiad(ApproveBillSubMitInfo info, ApproveBillInfo billInfo, OperationResult result) {
        List<ApproveBillRptTemp> rpts = info.getRptTemps();
        if (rpts == null || rpts.isEmpty()) {
            return false;
        }
        List<Long> tempIds = new ArrayList<>(rpts.size());
        List<Long> rptIds = new ArrayList<>(rpts.size());
        for (ApproveBillRptTemp rpt : rpts) {
            tempIds.add(rpt.getTempId());
            rptIds.add(rpt.getRptId());
        }
        Map<Long, DynamicObject> templates = new HashMap<>(16);
        for (DynamicObject template : QueryServiceHelper.query("eb_templateentity", "id,name", new QFilter[]{new QFilter("id", "in", tempIds)})) {
            templates.put(template.getLong("id"), template);
        }
        Map<Long, Long> billOfReport = new HashMap<>(16);
        for (DynamicObject report : QueryServiceHelper.query("eb_reportprocess", "id,approvebill", new QFilter[]{new QFilter("id", "in", rptIds)})) {
            billOfReport.put(report.getLong("id"), report.getLong("approvebill"));
        }
        Long ownBill = billInfo == null ? null : billInfo.getBillId();
        boolean failed = false;
        for (ApproveBillRptTemp rpt : rpts) {
            String message = null;
            if (!templates.containsKey(rpt.getTempId())) {
                message = ResManager.loadResFormat("报表模板%1已不存在，不能提交。", "CommitCheck_0", "epm-eb-business", rpt.getTempName());
            } else {
                Long billId = billOfReport.get(rpt.getRptId());
                if (billId != null && billId != 0L && !billId.equals(ownBill) && QueryServiceHelper.exists("eb_approvebill",
                        new QFilter[]{new QFilter("id", "=", billId).and("billstatus", "in", statuses(false))})) {
                    message = ResManager.loadResFormat("报表%1已在审批中，不能重复提交。", "CommitCheck_1", "epm-eb-business", rpt.getTempName());
                }
            }
            if (message != null) {
                OperateErrorInfo error = new OperateErrorInfo();
                error.setMessage(message);
                error.setPkValue(rpt.getRptId());
                error.setErrorLevel("Error");
                result.getAllErrorInfo().add(error);
                result.setSuccess(false);
                failed = true;
            }
        }
        return failed;
    }
}
