/*
 * Handles the workbench command that batch-submits the unsubmitted budget reports of a selected
 * organization. beforeExecute stops a call that has no org id. doExecute then reads the period,
 * version and data type from the form model and collects the submittable reports from the page
 * cache. It builds a confirmation prompt from their names. It submits nothing itself: it only
 * opens either a "do not prompt again" confirmation listing the unprepared reports or a yes/no
 * box, each given a ReportCommandEnum command string for its callback.
 */
package kd.epm.eb.formplugin.workbench.event.main;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.business.workbench.WorkbenchEditDataService;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillUtil;
import kd.epm.eb.formplugin.approveBill.CommitCommandUtil;
import kd.epm.eb.formplugin.workbench.command.ReportCommandEnum;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.AbstractReportClickEvt;
import kd.epm.eb.formplugin.workbench.helper.WorkbenchListViewHelper;

public class CommitOrgClickEvt extends AbstractReportClickEvt {


    public CommitOrgClickEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    /**
     * Shows a message and returns false when no org is selected, so the base-class checks in
     * super.beforeExecute only run once an org id is present.
     */
    @Override
    public boolean beforeExecute(CommandParam param) {
        Long orgId = param.getOrgId();
        if (IDUtils.isNull(orgId)) {
            getFormView().showMessage(ResManager.loadKDString("请选择一个组织。", "ReportPreparationListPlugin_23", "epm-eb-formplugin"));
            return false;
        }
        return super.beforeExecute(param);
    }


    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        // The three range fields are checked in turn. The first missing one shows its own message
        // and returns null, so each click shows at most one of these messages.
        DynamicObject periodObj = (DynamicObject) getFormView().getModel().getValue("rangeperiod");
        if (periodObj == null) {
            getFormView().showMessage(ResManager.loadKDString("请选择一个预算期间。", "ReportPreparationListPlugin_22", "epm-eb-formplugin"));
            return null;
        }

        DynamicObject versionObj = (DynamicObject) getFormView().getModel().getValue("rangeversion");
        if (versionObj == null) {
            getFormView().showMessage(ResManager.loadKDString("请选择一个版本。", "ReportPreparationListPlugin_24", "epm-eb-formplugin"));
            return null;
        }

        DynamicObject datatypeObj = (DynamicObject) getFormView().getModel().getValue("rangedatatype");
        if (datatypeObj == null) {
            getFormView().showMessage(ResManager.loadKDString("请选择一个数据类型。", "ReportPreparationListPlugin_25", "epm-eb-formplugin"));
            return null;
        }
        // An empty result covers both an empty cached report list and a list whose reports are all
        // underway, completed or of a process type other than TASK or REPORT.
        List<ApproveBillRptTemp> rptTemps = getApproveBillRptTempList(param);
        if (CollectionUtils.isEmpty(rptTemps)) {
            getFormView().showMessage(ResManager.loadKDString("该组织下的报表均已提交或已审核，无需重复提交。", "CommitCommandCommon_3","epm-eb-formplugin"));
            return null;
        }

        Long modelId = param.getModelId();

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Member orgMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), param.getOrgViewId(), param.getOrgId());
        // A member missing from the model cache leaves the org name empty in the prompt rather
        // than failing.
        String orgName = orgMember == null ? "" : orgMember.getName();
        String periodName = periodObj.getString("name");
        String versionName = versionObj.getString("name");
        String datatypeName = datatypeObj.getString("name");


        // The BG011 parameters only add the data-lock text to the prompt; without them the plain
        // prompt is shown.
        JSONObject paramMap = ParamQueryServiceHelper.getJSON(modelId, ParamEnum.BG011);
        // The placeholders %1 to %4 take the org, period, version and data type names in that
        // order. The data-lock variant below adds %5.
        String tip = ResManager.loadResFormat(
                "确定批量提交组织“%1”及下级组织所有未提交的预算表（其中期间为“%2”、版本为“%3”、数据类型为“%4”）？",
                "CommitOrgClickEvt_1","epm-eb-formplugin",orgName, periodName, versionName, datatypeName);

        if (Objects.nonNull(paramMap)) {
            boolean dataLockSwitch = paramMap.getBooleanValue("datalockswitch");
            if (dataLockSwitch) {
                Long auditTrailId = paramMap.getLong("audittrail");
                // The AuditTrail member is looked up with view id 0. If it is not found, auditName
                // is null and that null is passed as %5.
                Member auditTrailMember = modelCacheHelper.getMember("AuditTrail", 0L, auditTrailId);
                String auditName = auditTrailMember != null ? auditTrailMember.getName() : null;
                tip = ResManager.loadResFormat(
                        "确定批量提交组织“%1”及下级组织所有未提交的预算表（其中期间为“%2”、版本为“%3”、数据类型为“%4”，对应线索为“%5”的数据同步锁定）？",
                        "CommitOrgClickEvt_2","epm-eb-formplugin",orgName, periodName, versionName, datatypeName, auditName);
            }
        }

        if (CollectionUtils.isNotEmpty(rptTemps)) {

            // A report counts as unprepared when its status string equals
            // BgTaskStateEnum.UNPREPARED's number.
            boolean hasUnPrepared = rptTemps.stream().anyMatch(e -> BgTaskStateEnum.UNPREPARED.getNumber().equals(e.getStatus()));
            boolean noAgainPrompt = ApproveBillUtil.isNoAgainPrompt(param.getModelId(), UserUtils.getUserId());
            boolean isUnWeaveReportConfirm = ControlParamsSettingUtil.getUnWeaveReportConfirm(modelId);

            // The list dialog needs all three conditions: an unprepared report, a user who has not
            // opted out of the prompt for this model, and the model's unprepared-report
            // confirmation setting turned on. For example, with three reports, one unprepared, no
            // opt-out and the setting on, the dialog lists that one report. If the user has opted
            // out, the plain yes/no box is shown instead.
            if (hasUnPrepared && !noAgainPrompt && isUnWeaveReportConfirm) {
                List<ApproveBillRptTemp> unPreparedList = rptTemps.stream().filter(e -> BgTaskStateEnum.UNPREPARED.getNumber().equals(e.getStatus())).collect(Collectors.toList());
                CommitCommandUtil.showNotPromptConfirmWithCloseCallBack(unPreparedList, getFormView(),
                        "eb_notprompt_confirm", getParentPlugin(), tip, ReportCommandEnum.ORG_COMMIT_NOT_PROMPT_CONFIRM.getCmd(),
                        modelId, param.getOrgViewId());
            } else {
                getFormView().showConfirm(
                        tip, MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener(ReportCommandEnum.COMMIT_ORG_CONFIRM_CALLBACK.getCmd()));
            }

        }
        // The outcome is carried by the dialog callbacks, so the returned map is always null.
        return null;
    }


    /**
     * 从页面缓存的报表列表中取出未提交且未审核的报表，转换为审批单报表列表。
     */
    private List<ApproveBillRptTemp> getApproveBillRptTempList(CommandParam commandParam) {
        // The report rows come from the page cache, not from a fresh query, so they reflect the
        // list the user last loaded.
        List<ReportEntryDto> reportList = WorkbenchListViewHelper.getReportEntryList(getFormView().getPageCache());
        if (CollectionUtils.isEmpty(reportList)) {
            return Collections.emptyList();
        }

        // Called on the whole cached list before the loop, which then reads each entry's status,
        // ids and approval fields.
        WorkbenchEditDataService.getInstance().fillReportProcessQuote(commandParam.getModelId(), reportList);
        List<ApproveBillRptTemp> approveBillRptTempList = new ArrayList<>(16);
        for (ReportEntryDto reportEntryDto: reportList) {
            String reportStatus = reportEntryDto.getStatus();
            // Only reports that are underway or completed are dropped. Every other status,
            // including unprepared, is kept for submission.
            if (BgTaskStateEnum.UNDERWAY.getNumber().equals(reportStatus) || BgTaskStateEnum.COMPLETED.getNumber().equals(reportStatus)) {
                continue;
            }
            ApproveBillRptTemp approveBillRptTemp = new ApproveBillRptTemp();
            approveBillRptTemp.setRptId(reportEntryDto.getReportProcessId());
            approveBillRptTemp.setTempId(reportEntryDto.getTemplateId());
            approveBillRptTemp.setTempNumber(reportEntryDto.getTemplateNumber());
            approveBillRptTemp.setTempName(reportEntryDto.getTemplateName());
            approveBillRptTemp.setRptType(reportEntryDto.getTemplateType());
            ProcessTypeEnum processTypeEnum = reportEntryDto.getProcessType();
            // For TASK rows the task package id becomes the task list id and the task id the
            // sub-task id. For REPORT rows the scheme id becomes the task list id and no sub-task
            // is set. Any other process type, including null, skips the row before it is added.
            if (ProcessTypeEnum.TASK == processTypeEnum) {
                Long sourceId = reportEntryDto.getTaskPkgId();
                approveBillRptTemp.setTaskListId(sourceId);
                approveBillRptTemp.setSubTaskId(reportEntryDto.getTaskId());
            } else if (ProcessTypeEnum.REPORT == processTypeEnum) {
                Long sourceId = reportEntryDto.getSchemeId();
                approveBillRptTemp.setTaskListId(sourceId);
            } else {
                continue;
            }
            approveBillRptTemp.setOrgId(reportEntryDto.getEntityId());
            // The status is copied as it is, so doExecute can later pick out the unprepared rows
            // from the returned list.
            approveBillRptTemp.setStatus(reportEntryDto.getStatus());
            approveBillRptTemp.setApproveBillId(reportEntryDto.getApproveBillId());
            approveBillRptTemp.setApproveDesc(reportEntryDto.getApproveDesc());
            approveBillRptTempList.add(approveBillRptTemp);
        }

        return approveBillRptTempList;
    }
}
