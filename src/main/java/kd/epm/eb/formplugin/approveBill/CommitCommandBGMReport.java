package kd.epm.eb.formplugin.approveBill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.formplugin.reportscheme.constant.ReportPreparationListConstans;
import kd.epm.eb.spread.template.ITemplateModel;

/**
 * The submit of reports on the report preparation list (reports by scheme): the reports selected
 * in its list (billlist_entity) or the one open, with the scheme's year, version and data type
 * chosen on the page. Reports of a scheme belong to no task, so no task can be closed.
 */
public class CommitCommandBGMReport extends CommitCommandBGMTask {

    static final String REPORT_FIELDS = "id,template,template.name,template.number,template.templatetype,entity,status,approvebill";

    /** The batch button of this command: the list's own (btn_batchcommit), or the task page's (batch_commit) that the list re-enters with. */
    private final String batchKey;

    public CommitCommandBGMReport(String key) {
        super(key);
        batchKey = ReportPreparationListConstans.BTN_BATCHCOMMIT.equalsIgnoreCase(key) ? key : super.getCommitBTNName();
    }

    @Override
    protected int getProcessType() {
        return ProcessTypeEnum.REPORT.getIndex();
    }

    @Override
    protected ITemplateModel getTemplateModel() {
        return formPlugin.getReportProcessPlugin().getTemplateModel();
    }

    @Override
    protected boolean isClosed(Collection<ApproveBillRptTemp> rptTemps) {
        return false;
    }

    /** The page's year, version and data type, and the org of the reports chosen (the list keeps current_org only while a report is open). */
    @Override
    protected void getPeiodVersionDataTypeInfo(ApproveBillSubMitInfo bgmBill) {
        setPageDims(formView, bgmBill);
        bgmBill.getRptTemps().stream().map(ApproveBillRptTemp::getOrgId).findFirst().ifPresent(bgmBill.getSubmitDims()::setOrgId);
    }

    @Override
    protected String getCommitBTNName() {
        return batchKey;
    }

    @Override
    protected Collection<ApproveBillRptTemp> getBGMSelectedTempRPTFromViewBatch(IFormView formView) {
        EntryGrid reportList = formView.getControl("billlist_entity");
        int[] selectRows = reportList == null ? null : reportList.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            formView.showTipNotification(ResManager.loadKDString("请选择报表。", "CommitCommandCommon_1", "epm-eb-formplugin"));
            return null;
        }
        List<Object> reportIds = new ArrayList<>(selectRows.length);
        for (int row : selectRows) {
            reportIds.add(formView.getModel().getEntryRowEntity("billlist_entity", row).getLong("process.id"));
        }
        return reportTemps(new QFilter("id", "in", reportIds));
    }

    /** The year, version and data type chosen on the scheme page (fields year, version, datatype). */
    static void setPageDims(IFormView formView, ApproveBillSubMitInfo bgmBill) {
        DynamicObject year = (DynamicObject) formView.getModel().getValue("year");
        DynamicObject version = (DynamicObject) formView.getModel().getValue("version");
        DynamicObject dataType = (DynamicObject) formView.getModel().getValue("datatype");
        if (year != null) {
            bgmBill.getSubmitDims().setYearPeriodId(year.getLong("id"));
            bgmBill.getSubmitDims().setYearPeriodNumber(year.getString("number"));
        }
        if (version != null) {
            bgmBill.getSubmitDims().setVersionId(version.getLong("id"));
            bgmBill.getSubmitDims().setVersionNumber(version.getString("number"));
        }
        if (dataType != null) {
            bgmBill.getSubmitDims().setDataTypeId(dataType.getLong("id"));
            bgmBill.getSubmitDims().setDataTypeNumber(dataType.getString("number"));
        }
    }

    /** The reports (eb_reportprocess) that match the filter, as the submit takes them. */
    static Collection<ApproveBillRptTemp> reportTemps(QFilter filter) {
        Collection<ApproveBillRptTemp> temps = new ArrayList<>(16);
        for (DynamicObject report : QueryServiceHelper.query("eb_reportprocess", REPORT_FIELDS, filter.toArray())) {
            ApproveBillRptTemp temp = new ApproveBillRptTemp();
            temp.setRptId(report.getLong("id"));
            temp.setTempId(report.getLong("template"));
            temp.setTempName(report.getString("template.name"));
            temp.setTempNumber(report.getString("template.number"));
            temp.setRptType(report.getString("template.templatetype"));
            temp.setOrgId(report.getLong("entity"));
            String status = report.getString("status");
            temp.setStatus(status == null || status.isEmpty() ? BgTaskStateEnum.UNSTARTED.getNumber() : status);
            temp.setApproveBillId(report.getLong("approvebill"));
            temp.setSubTaskId(0L);
            temps.add(temp);
        }
        return temps;
    }
}
