/*
 * Reads approve bills (eb_approvebill) and related report processes through QueryServiceHelper,
 * and writes nothing. A bill id is taken from the page's custom parameters by walking up the
 * parent views. That id feeds the central-bill check and queryBill, and the sub-bill lookups call
 * queryBill again for each child row. Id 0 and null both mean no bill, and most methods return an
 * empty result, null or false for empty input without querying.
 */
package kd.epm.eb.common.reportprocess.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;

/**
 * 审批单（eb_approvebill）的辅助方法
 */
public class ApproveBillHelper {
    /**
     * Key of the custom show parameter that holds the bill id; it is read on the page and on each
     * parent view.
     */
    private static final String PARAM_APPROVE_BILL = "approveBill";

    /** 页面（或其上级页面）的自定义参数 approveBill 所指的审批单 id；没有时为 0（调用方以 0 判断页面没有审批单）*/
    public static Long getAppBillIdFromPage(IFormView view) {
        // Climbs from the page through its parents until one carries a non-blank approveBill
        // value; for example, a dialog without the parameter that was opened from a bill page
        // returns the bill page's id.
        IFormView current = view;
        while (current != null) {
            Object value = current.getFormShowParameter() == null ? null
                    : current.getFormShowParameter().getCustomParam(PARAM_APPROVE_BILL);
            if (value != null && !value.toString().trim().isEmpty()) {
                // The trimmed text must parse as a long; any other text throws
                // NumberFormatException.
                return Long.valueOf(value.toString().trim());
            }
            IFormView parent = current.getParentView();
            // A view that returns itself as its parent ends the walk, so the loop does not repeat
            // on that view.
            current = parent == current ? null : parent;
        }
        return 0L;
    }

    /** 这些审批单中集中上报子单的数量 */
    public static int getCentralSubBillCounts(Set<Long> billIds) {
        if (billIds == null || billIds.isEmpty()) {
            return 0;
        }
        QFilter filter = new QFilter("id", "in", billIds)
                .and(new QFilter("centralbilltype", "=", CentralBillType.Child.getNumber()));
        // Only the header id is selected, so each matching child bill gives one row; ids that are
        // not child bills, or that do not exist, add nothing.
        return QueryServiceHelper.query("eb_approvebill", "id", filter.toArray()).size();
    }

    /** 页面打开的审批单是否为集中处理的主单 */
    public static boolean hasCentralBill(IFormView view) {
        Long billId = getAppBillIdFromPage(view);
        if (billId == null || billId == 0L) {
            return false;
        }
        DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", "centralbilltype",
                new QFilter("id", "=", billId).toArray());
        // A missing bill, or a centralbilltype other than the main number, gives false.
        return bill != null && CentralBillType.Main.getNumber().equals(bill.getString("centralbilltype"));
    }

    /**
     * 审批单的信息（单号、状态、预算组织、组织视图、期间/版本/数据类型、是否集中处理主单、所含模板）；
     * 单据不存在时为 null
     */
    public static ApproveBillInfo queryBill(Long billId) {
        if (billId == null || billId == 0L) {
            return null;
        }
        QFilter filter = new QFilter("id", "=", billId);
        DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill",
                "id,billno,billstatus,eborgid,orgviewid,dim_period,dim_version,dim_datatype,centralbilltype",
                filter.toArray());
        if (bill == null) {
            return null;
        }
        ApproveBillInfo info = new ApproveBillInfo();
        info.setBillId(bill.getLong("id"));
        info.setFid(bill.getLong("id"));
        info.setBillNo(bill.getString("billno"));
        info.setBillStatus(bill.getString("billstatus"));
        info.setBudgetOrgId(bill.getLong("eborgid"));
        info.setOrgViewId(bill.getLong("orgviewid"));
        info.setPeriodId(bill.getLong("dim_period"));
        info.setVersionId(bill.getLong("dim_version"));
        info.setDataTypeId(bill.getLong("dim_datatype"));
        info.setCentralBill(CentralBillType.Main.getNumber().equals(bill.getString("centralbilltype")));
        // A second query with the same filter reads the entry rows, one tempid per row. Entries
        // whose tempid is 0 are skipped, and the LinkedHashSet drops repeats while keeping the
        // entry order.
        Set<Long> templates = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_approvebill", "entryentity.tempid", filter.toArray())) {
            long templateId = row.getLong("entryentity.tempid");
            if (templateId != 0L) {
                templates.add(templateId);
            }
        }
        info.setTemplates(templates);
        return info;
    }

    /**
     * 这些模板、组织在该期间/版本/数据类型下不在审批单中的编制实例；onlyNotSubmit 时只取未提交（非进行中、非已完成）的
     */
    public static List<ReportProcess> getNotApproveBillProcessList(Long modelId, Long orgViewId, Long periodId, Long dataTypeId,
            Long versionId, Set<Long> templateIds, Set<Long> entityIds, boolean onlyNotSubmit) {
        List<ReportProcess> result = new ArrayList<>();
        // With no templates or no organisations, the query is skipped and an empty list is
        // returned.
        if (templateIds == null || templateIds.isEmpty() || entityIds == null || entityIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("model", "=", modelId).and("template", "in", templateIds).and("entity", "in", entityIds)
                .and("period", "=", periodId).and("datatype", "=", dataTypeId).and("version", "=", versionId);
        for (DynamicObject row : QueryServiceHelper.query("eb_reportprocess", "id,template,entity,status,approvebill", filter.toArray())) {
            String status = row.getString("status");
            // A process already bound to a bill (approvebill not 0) is always dropped. With
            // onlyNotSubmit, underway and completed processes are dropped as well, because &&
            // binds tighter than ||.
            if (row.getLong("approvebill") != 0L || onlyNotSubmit && (BgTaskStateEnum.UNDERWAY.getNumber().equals(status)
                    || BgTaskStateEnum.COMPLETED.getNumber().equals(status))) {
                continue;
            }
            ReportProcess process = new ReportProcess();
            process.setId(row.getLong("id"));
            process.setTemplateId(row.getLong("template"));
            process.setEntityId(row.getLong("entity"));
            process.setStatus(status);
            // Period, version and data type are copied from the arguments, since the filter fixed
            // them to these values.
            process.setPeriodId(periodId);
            process.setVersionId(versionId);
            process.setDataTypeId(dataTypeId);
            result.add(process);
        }
        return result;
    }

    /**
     * 集中处理主单分出的子单（eb_approvebill：parentbill 为主单，centralbilltype 为子单，nodeid 为分单的流程节点，
     * centralorg 为归口组织）；onlyValid 时不含已废弃的
     */
    public static List<ApproveBillInfo> getSubApproveBillList(Long billId, boolean onlyValid) {
        // Delegates with a one-element set; a bill with no children yields a new empty list.
        return getSubApproveBillLists(Collections.singleton(billId), onlyValid).getOrDefault(billId, new ArrayList<>());
    }

    /** 各主单的子单（见 getSubApproveBillList） */
    public static Map<Long, List<ApproveBillInfo>> getSubApproveBillLists(Set<Long> billIds, boolean onlyValid) {
        Map<Long, List<ApproveBillInfo>> result = new HashMap<>(16);
        if (billIds == null || billIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("parentbill", "in", billIds).and("centralbilltype", "=", CentralBillType.Child.getNumber());
        for (DynamicObject row : QueryServiceHelper.query("eb_approvebill", "id,parentbill,billstatus,nodeid,centralorg", filter.toArray())) {
            // With onlyValid, discarded children are left out; otherwise every child row is kept.
            if (onlyValid && ApproveBillStatus.DISCARD.getNumber().equals(row.getString("billstatus"))) {
                continue;
            }
            // queryBill fills in each child's header and templates; the node and central
            // organisation are added here because queryBill does not select them.
            ApproveBillInfo info = queryBill(row.getLong("id"));
            info.setNodeId(row.getString("nodeid"));
            info.setCentralOrgId(row.getLong("centralorg"));
            // Children are grouped under their parent bill id in query order; a parent with no
            // children gets no key.
            result.computeIfAbsent(row.getLong("parentbill"), k -> new ArrayList<>()).add(info);
        }
        return result;
    }
}
