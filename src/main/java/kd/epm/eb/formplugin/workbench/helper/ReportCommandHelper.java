/*
 * Builds the command parameter used by workbench report commands and turns it into approval-bill
 * submissions. On the main page the parameter comes from the page cache. On a report page it comes
 * from the form's show parameters, plus the cached report list narrowed to the current report.
 * getApproveBillSubMitInfoList groups the parameter's report entries by task package or scheme and
 * makes one submission per group. workbenchReportCommit serializes the whole parameter to Base64
 * and hands it to an asynchronous commit job whose close event returns to the calling plugin.
 */
package kd.epm.eb.formplugin.workbench.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskParam;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.approveBill.ApproveBillCommon;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

import org.apache.commons.lang3.StringUtils;

public class ReportCommandHelper {

    /**
     * On the main page every dimension id is read from page cache keys, and the org comes from the
     * selected tree node's cache key; no report entries are attached here.
     */
    public static CommandParam buildCommandInMain(IFormView formView) {

        CommandParam param = new CommandParam();
        param.setIsReportPage(false);

        param.setModelId(IDUtils.toLong(formView.getPageCache().get("model")));
        param.setBizModelId(IDUtils.toLong(formView.getPageCache().get("rangebizmodel")));

        param.setDatatypeId(IDUtils.toLong(formView.getPageCache().get("rangedatatype")));
        param.setVersionId(IDUtils.toLong(formView.getPageCache().get("rangeversion")));
        param.setPeriodId(IDUtils.toLong(formView.getPageCache().get("rangeperiod")));
        param.setOrgViewId(IDUtils.toLong(formView.getPageCache().get("rangeorgview")));
        param.setOrgId(IDUtils.toLong(formView.getPageCache().get("currentNodeIdCache")));

        return param;
    }


    /**
     * On a report page the dimension ids come from the form's custom show parameters, while the
     * org and the current report process id come from the page cache.
     */
    public static CommandParam buildCommandInReport(IFormView formView) {

        CommandParam param = new CommandParam();
        param.setIsReportPage(true);

        param.setModelId(IDUtils.toLong(getCustomFormParam(formView, "model")));
        param.setBizModelId(IDUtils.toLong(getCustomFormParam(formView, "rangebizmodel")));

        param.setDatatypeId(IDUtils.toLong(getCustomFormParam(formView, "rangedatatype")));
        param.setVersionId(IDUtils.toLong(getCustomFormParam(formView, "rangeversion")));
        param.setPeriodId(IDUtils.toLong(getCustomFormParam(formView, "rangeperiod")));
        param.setOrgViewId(IDUtils.toLong(getCustomFormParam(formView, "rangeorgview")));
        param.setOrgId(IDUtils.toLong(formView.getPageCache().get("current_org")));

        //报表流程Id
        Long reportProcessId = IDUtils.toLong(formView.getPageCache().get("current_report_id"));

        // Keeps only the first cached entry whose process id equals the current one, compared with
        // Objects.equals; when none matches, the entry list is left unset.
        List<ReportEntryDto> reportProcessCache = getReportProcessCache(formView);
        Optional<ReportEntryDto> optional = reportProcessCache.stream()
                .filter(reportProcess -> Objects.equals(reportProcess.getReportProcessId(), reportProcessId))
                .findFirst();
        if (optional.isPresent()) {
            ReportEntryDto dto = optional.get();
            param.setRptEntryDtoList(Collections.singletonList(dto));
        }
        return param;
    }

    /**
     * Unchecked cast whose return type is inferred from the caller; every caller here passes the
     * value straight to IDUtils.toLong.
     */
    private static <T> T getCustomFormParam(IFormView formView, String paramName) {
        return (T) formView.getFormShowParameter().getCustomParam(paramName);
    }

    /**
     * The cache holds a Base64-serialized list; a missing value and an empty list both yield an
     * immutable empty list, so callers must not add to the result.
     */
    private static List<ReportEntryDto> getReportProcessCache(IFormView formView) {
        String customFormParam = formView.getPageCache().get("reportListCache");
        if (StringUtils.isEmpty(customFormParam)) {
            return Collections.emptyList();
        }
        List<ReportEntryDto> reportProcessList = (List<ReportEntryDto>) SerializationUtils.deSerializeFromBase64(customFormParam);
        if (CollectionUtils.isEmpty(reportProcessList)) {
            return Collections.emptyList();
        }
        return reportProcessList;
    }


    /**
     * Produces one submission per distinct source, where the source is the task package for TASK
     * entries and the scheme otherwise; each submission carries all of that source's templates
     * from getApproveBillRptTempMap together with the command's dimension ids.
     */
    public static List<ApproveBillSubMitInfo> getApproveBillSubMitInfoList(CommandParam commandParam, String btnKey, boolean isCommitOrg) {
        List<ReportEntryDto> reportList = commandParam.getRptEntryDtoList();
        if (CollectionUtils.isEmpty(reportList)) {
            return Collections.emptyList();
        }
        // Built before the loop so each submission can take its source's complete template list,
        // already filtered by status when committing by org.
        Map<Long, List<ApproveBillRptTemp>> approveBillRptTempMap = getApproveBillRptTempMap(commandParam, isCommitOrg);
        List<ApproveBillSubMitInfo> approveBillSubMitInfoList = new ArrayList<>(16);

        Set<Long> sourceIds = new HashSet<>(16);
        for (ReportEntryDto reportEntryDto : reportList) {
            ProcessTypeEnum processTypeEnum = reportEntryDto.getProcessType();
            // Entries without a process type have no source and are skipped.
            if (processTypeEnum == null) {
                continue;
            }
            // 方案id
            Long schemeId = reportEntryDto.getSchemeId();
            // 任务清单id
            Long taskPkgId = reportEntryDto.getTaskPkgId();
            Long sourceId = ProcessTypeEnum.TASK == processTypeEnum ? taskPkgId : schemeId;
            // 避免把任务清单里面所有的模板全部都放到审批单和任务清单同一条记录中，一个任务清单只需要取一条记录进行操作就行
            if (!sourceIds.add(sourceId)) {
                continue;
            }
            // Null when the map holds nothing for this source, for example when every one of its
            // reports was skipped there for status.
            List<ApproveBillRptTemp> rptTemps = approveBillRptTempMap.get(sourceId);
            ApproveBillSubMitInfo approveBillSubMitInfo = new ApproveBillSubMitInfo();
            approveBillSubMitInfo.setBtnKey(btnKey);
            approveBillSubMitInfo.setRptProcessType(processTypeEnum.getIndex());
            approveBillSubMitInfo.setRptTemps(rptTemps);

            ApproveBillSubMitDim submitDims = new ApproveBillSubMitDim();
            submitDims.setTempIds(ApproveBillCommon.getTempIds(rptTemps));
            submitDims.setModelId(commandParam.getModelId());
            submitDims.setBizModelId(commandParam.getBizModelId());
            submitDims.setOrgId(commandParam.getOrgId());
            submitDims.setViewId(commandParam.getOrgViewId());
            submitDims.setDataTypeId(commandParam.getDatatypeId());
            submitDims.setDataTypeNumber("");
            submitDims.setVersionId(commandParam.getVersionId());
            submitDims.setVersionNumber("");
            submitDims.setYearPeriodId(commandParam.getPeriodId());
            submitDims.setYearPeriodNumber("");
            // Commit type is "2" for an org commit and "1" otherwise.
            if (isCommitOrg) {
                submitDims.setCommitType("2");
            } else {
                submitDims.setCommitType("1");
            }
            approveBillSubMitInfo.setSubmitDims(submitDims);
            approveBillSubMitInfoList.add(approveBillSubMitInfo);
        }
        return approveBillSubMitInfoList;
    }

    /**
     * Groups report entries into approval-bill template rows keyed by source id, using the
     * caller's choice of source: task package for TASK and scheme for REPORT.
     */
    private static Map<Long, List<ApproveBillRptTemp>> getApproveBillRptTempMap(CommandParam commandParam, boolean isCommitOrg) {
        List<ReportEntryDto> reportList = commandParam.getRptEntryDtoList();
        if (CollectionUtils.isEmpty(reportList)) {
            return Collections.emptyMap();
        }
        Map<Long, List<ApproveBillRptTemp>> approveBillRptTempMap = new HashMap<>(16);
        for (ReportEntryDto reportEntryDto : reportList) {
            String reportStatus = reportEntryDto.getStatus();
            // 组织提交时，只有未收到提交数据才能提交
            if (isCommitOrg && (BgTaskStateEnum.UNDERWAY.getNumber().equals(reportStatus)
                    || BgTaskStateEnum.COMPLETED.getNumber().equals(reportStatus))) {
                continue;
            }
            ApproveBillRptTemp approveBillRptTemp = new ApproveBillRptTemp();
            approveBillRptTemp.setRptId(reportEntryDto.getReportProcessId());
            approveBillRptTemp.setTempId(reportEntryDto.getTemplateId());
            approveBillRptTemp.setTempName(reportEntryDto.getTemplateName());
            approveBillRptTemp.setRptType(reportEntryDto.getTemplateType());
            Long sourceId;
            ProcessTypeEnum processTypeEnum = reportEntryDto.getProcessType();
            // TASK rows also record the subtask, REPORT rows store the scheme id in the task-list
            // field, and any other process type is skipped and never gets a key.
            if (ProcessTypeEnum.TASK == processTypeEnum) {
                sourceId = reportEntryDto.getTaskPkgId();
                approveBillRptTemp.setTaskListId(sourceId);
                approveBillRptTemp.setSubTaskId(reportEntryDto.getTaskId());
            } else if (ProcessTypeEnum.REPORT == processTypeEnum) {
                sourceId = reportEntryDto.getSchemeId();
                approveBillRptTemp.setTaskListId(sourceId);
            } else {
                continue;
            }
            approveBillRptTemp.setOrgId(reportEntryDto.getEntityId());
            approveBillRptTemp.setStatus(reportEntryDto.getStatus());
            approveBillRptTemp.setApproveBillId(reportEntryDto.getApproveBillId());
            approveBillRptTemp.setApproveDesc(reportEntryDto.getApproveDesc());
            // Rows for one source keep the order of the input list.
            List<ApproveBillRptTemp> approveBillRptTempList = approveBillRptTempMap.computeIfAbsent(sourceId, v -> new ArrayList<>(16));
            approveBillRptTempList.add(approveBillRptTemp);
        }
        return approveBillRptTempMap;
    }


    /**
     * Starts a real-time job that runs WorkbenchReportCommitTask with the command, the org-commit
     * flag and the Base64-serialized parameter. The job can be neither stopped nor sent to the
     * background, and its close event is delivered to the plugin by name under
     * ReportCommitTaskCallBack.
     */
    public static void workbenchReportCommit(IFormView formView,
                                             IFormPlugin formPlugin, CommandParam param, String cmd,
                                             boolean isCommitOrg) {
        // Records this page's id and the plugin's name; it is serialized and passed to the job as
        // viewPluginTaskParam.
        ViewPluginTaskParam taskParam = new ViewPluginTaskParam(formView.getPageId(), formPlugin.getPluginName(), true);
        RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
        realTimeJobBuilder.setCanStop(false).setCanBackground(false)
                .setShowClose(true)
                .setJobTitle(ResManager.loadKDString("报表提交", "BgDimRangeSelect_4", "epm-eb-budget", new Object[0]))
                .setTaskClassName("kd.epm.eb.formplugin.asynctask.workbench.WorkbenchReportCommitTask")
                .addCustomParams("viewPluginTaskParam", SerializationUtils.serializeToBase64(taskParam))
                .addCustomParams("cmd", cmd)
                .addCustomParams("isCommitOrg", isCommitOrg)
                .addCustomParams("param",SerializationUtils.serializeToBase64(param))
                .showForm(formView, new CloseCallBack(formPlugin.getPluginName(), "ReportCommitTaskCallBack"));
    }
}
