/*
 * Runs reconciliation (勾稽) checks over the reports selected in the workbench, either from the
 * check button or as a pre-submit check. beforeExecute rejects empty selections and selections
 * over 1000. doExecute groups the entries by process type and then by task package or assignment
 * scheme, and passes each group to batchCheckExamine. batchCheckExamine keeps only templates that
 * have checks configured, and doCheckExamine builds a range request and runs the multi-check
 * service on it. handleCheckReport folds all results into one pass flag and sets the message, note
 * and dialog fields, which doExecute reads afterwards to notify, open the result dialog and return
 * the note.
 */
package kd.epm.eb.formplugin.workbench.command.click;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.examinev2.cache.ExamineCache;
import kd.epm.eb.business.examinev2.service.ExamineCheckServiceImpl;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.workbench.WorkbenchEditDataService;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.enums.ExamineExecTypeEnum;
import kd.epm.eb.common.examine.request.MultiExamineCheckRequest;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.examine.request.ReportCheckRangeRequest;
import kd.epm.eb.common.examine.request.SchemeOrTaskReqeust;
import kd.epm.eb.common.params.ParamServiceHelper;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.workbench.command.AbstractReportCommand;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 报表勾稽检查命令
 **/
public class ExamineCheckCommand extends AbstractReportCommand {

    /**
     * 提交前预校验的提示信息
     */
    private String tipMsg = "";

    /**
     * Shown as a success notification only when tipMsg is blank.
     */
    private String successMsg = "";

    /**
     * 批注信息
     */
    private String commitNote = "";

    /**
     * Set by handleCheckReport whenever the detailed result dialog must open after the check.
     */
    private boolean showExamineResult = false;

    /**
     * Tag at the start of each timing log line written in doCheckExamine.
     */
    private static final String LOG_PREFIX = "EB_FORM_EXAMINE";

    public ExamineCheckCommand(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    /**
     * Stops the command before any check runs. On failure it also stores false under
     * "examineCheckResult", so callers read a failed result rather than a missing one. For
     * example, 1001 selected entries give the limit message with 1001 and return false, while
     * exactly 1000 pass.
     */
    @Override
    public boolean beforeExecute(CommandParam param) {
        if (CollectionUtils.isEmpty(param.getRptEntryDtoList())) {
            getFormView().showTipNotification(ResManager.loadKDString("请选择报表。", "CommitCommandCommon_1", "epm-eb-formplugin"));
            setCheckResult(false);
            return false;
        }
        if (param.getRptEntryDtoList().size() > 1000) {
            getFormView().showTipNotification(ResManager.loadResFormat("批量勾稽检查每批次不允许超过1000条记录，当前已选择%1条，请缩小范围。", "CommitCommand_13", "epm-eb-formplugin", param.getRptEntryDtoList().size()));
            setCheckResult(false);
            return false;
        }
        return true;
    }

    /**
     * Maps the command key to the execution type: the three submit keys give Commit and every
     * other key gives CheckInList. That type later decides whether an empty result is silent,
     * whether child reports are added, which dialog key is sent and whether the parameter is
     * cached.
     */
    private ExamineExecTypeEnum getExecType() {
        ExamineExecTypeEnum examineExecTypeEnum;
        switch (getCmd()) {
            case "btn_commit":
            case "orgcommit":
            case "btn_batchcommit":
                examineExecTypeEnum = ExamineExecTypeEnum.Commit;
                break;
            default:
                // 检查按钮
                examineExecTypeEnum = ExamineExecTypeEnum.CheckInList;
        }
        return examineExecTypeEnum;
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        List<ReportEntryDto> rptEntryDtoList = param.getRptEntryDtoList();
        // Process references are filled on the entries before they are grouped below; an entry
        // whose process type comes back null would make groupingBy throw NullPointerException.
        WorkbenchEditDataService.getInstance().fillReportProcessQuote(param.getModelId(), rptEntryDtoList);
        //根据体系进行分组后循环
        Map<ProcessTypeEnum, List<ReportEntryDto>> processTypeMap = rptEntryDtoList.stream().collect(Collectors.groupingBy(ReportEntryDto::getProcessType));

        ExamineExecTypeEnum examineExecTypeEnum = getExecType();
        List<ExamineCheckReport> examineCheckReports = new ArrayList<>(16);
        for (Map.Entry<ProcessTypeEnum, List<ReportEntryDto>> entry : processTypeMap.entrySet()) {
            ProcessTypeEnum processType = entry.getKey();
            List<ReportEntryDto> reportEntryDtoList = entry.getValue();
            Map<Long, List<ReportEntryDto>> taskMap;
            // Task-type entries are grouped by task package id and all other types by assignment
            // scheme id; that id becomes taskListId for the variable lookup and the range request.
            if (ProcessTypeEnum.TASK == processType) {
                taskMap = reportEntryDtoList.stream().collect(Collectors.groupingBy(ReportEntryDto::getTaskPkgId));
            } else {
                taskMap = reportEntryDtoList.stream().collect(Collectors.groupingBy(ReportEntryDto::getAssignSchemeId));
            }
            //任务/方案 分组之后循环
            if (MapUtils.isNotEmpty(taskMap)) {
                // Each group is checked separately and its reports are appended to one shared
                // list. For example, two entries in task package 10 and one in scheme 20 give two
                // batchCheckExamine calls.
                taskMap.forEach((taskListId, value) -> {
                    List<ExamineCheckReport> report = batchCheckExamine(param, examineExecTypeEnum, processType, value, taskListId);
                    if (CollectionUtils.isNotEmpty(report)) {
                        examineCheckReports.addAll(report);
                    }

                });
            }
        }

        // When no report comes back the result stays true; only the check button shows the "no
        // relation" tip, so a submit goes on silently.
        boolean checkResult = true;
        if (CollectionUtils.isNotEmpty(examineCheckReports)) {
            checkResult = handleCheckReport(examineCheckReports, examineExecTypeEnum);
        } else if (examineExecTypeEnum != ExamineExecTypeEnum.Commit) {
            getFormView().showTipNotification(ResManager.loadKDString("未检测关联的勾稽关系。", "BgExamineCheckCommand_8", "epm-eb-formplugin"));
        }

        // A failure tip takes precedence, so at most one of the two notifications appears.
        if (StringUtils.isNotBlank(tipMsg)) {
            //失败才显示
            getFormView().showTipNotification(tipMsg);
        } else if (StringUtils.isNotBlank(successMsg)) {
            getFormView().showSuccessNotification(successMsg);
        }

        // The dialog receives every collected report, including passing ones.
        if (showExamineResult) {
            //弹出勾稽检查结果页面
            showExamineResult(param, examineExecTypeEnum, examineCheckReports);
        }
        // 封装勾稽检查的提交批注信息
        if (StringUtils.isNotBlank(commitNote)) {
            //对返回存入cmdParam
            param.addReturnDta("examineCheckNote", commitNote);
        }

        // On submit the serialized parameter, which by now holds any examineCheckNote added just
        // above, is kept in the page cache under "CommandParamCacheStr".
        if (ExamineExecTypeEnum.Commit == examineExecTypeEnum) {
            //保存命令信息
            getFormView().getPageCache().put("CommandParamCacheStr", SerializationUtils.toJsonString(param));
        }
        return setCheckResult(checkResult);
    }

    /**
     * 当前命令执行是否通过
     *
     * @param checkResult
     */
    private Map<String, Object> setCheckResult(boolean checkResult) {
        // Writes into the command's shared result map and returns that same map, so both
        // beforeExecute failures and doExecute report through "examineCheckResult".
        Map<String, Object> resultMap = this.getResultMap();
        resultMap.put("examineCheckResult", checkResult);
        return resultMap;
    }

    /**
     * 基于报表范围构建检查关系字典，并执行检查
     *
     * @param param
     * @param execTypeEnum
     * @param processType
     * @param taskListId
     * @return 返回检查结果
     */
    private List<ExamineCheckReport> batchCheckExamine(CommandParam param, ExamineExecTypeEnum execTypeEnum, ProcessTypeEnum processType, List<ReportEntryDto> rptEntryDtoList, Long taskListId) {
        Long modelId = param.getModelId();

        // Entries sharing a template collapse to one id, so each template is loaded and checked
        // once per group.
        Set<Long> templateIds = rptEntryDtoList.stream().map(ReportEntryDto::getTemplateId).collect(Collectors.toSet());

        List<ITemplateModel> templateModels = new ArrayList<>(templateIds.size());
        DynamicObject[] temDyn = BusinessDataServiceHelper.load(templateIds.toArray(new Long[0]), (IDataEntityType) ORM.create().getDataEntityType("eb_templateentity"));

        //prepare the report by scope
        ExamineCache examineCache = ExamineServiceImpl.getInstance().listExamineFromLocalCache(modelId).getExamineCache();

        // A template is kept only when the model's check cache lists checks for it and its stored
        // JSON is non-empty; the others are skipped without error.
        for (DynamicObject temp : temDyn) {
            long templateId = temp.getLong("id");
            //获取当前模版是否有check
            Set<ExamineDto> examineDtos = examineCache.getExamineByTempId(templateId);
            if (CollectionUtils.isEmpty(examineDtos)) {
                continue; // 过滤掉未检查的
            }

            String data = (String) temp.get("data");
            if (StringUtils.isEmpty(data)) {
                continue; // 过滤掉不存在json
            }

            ITemplateModel templateModel;
            if (StringUtils.isNotEmpty(data)) {
                templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
            } else {
                templateModel = TemplateFactory.buildTemplateModel();
            }
            // Base info is set before the dimension views are initialised from the data set.
            templateModel.setTemplateBaseInfo(TemplateModelHelper.getTemplateBaseInfo(templateId, temp));
            templateModel.initDimensionViewsFromDataSet();
            templateModels.add(templateModel);
        }

        // When no template qualifies, the range and check services are not called at all.
        if (CollectionUtils.isEmpty(templateModels)) {
            return Collections.emptyList();
        }

        return doCheckExamine(param, execTypeEnum, templateModels, processType, rptEntryDtoList, taskListId);

    }


    /**
     * 执行报表被体系引用的检查
     *
     * @param param
     */
    private List<ExamineCheckReport> doCheckExamine(CommandParam param, ExamineExecTypeEnum execTypeEnum, List<ITemplateModel> templateModels,
                                                    ProcessTypeEnum processType, List<ReportEntryDto> rptEntryDtoList, Long taskListId) {
        // One stopwatch times three phases: building the request, fetching the ranges and running
        // the multi-check; it is reset and restarted between phases.
        Stopwatch stopwatch = Stopwatch.createStarted();
        Long modelId = param.getModelId();
        MultiExamineCheckRequest multiExamineCheckRequest = new MultiExamineCheckRequest();
        multiExamineCheckRequest.setExecutorId(UserUtils.getUserId());
        multiExamineCheckRequest.setModelId(modelId);
        // The trigger event and the REPORT process type are fixed here whatever the execution type
        // or the group's own process type.
        multiExamineCheckRequest.setTriggerEvent(TriggerEventEnum.BUDGET_TABLE_SUBMIT);

        List<ReportCheckRange> reportCheckRanges = new ArrayList<>(templateModels.size());
        // The list is attached while still empty and is filled later from the range service's
        // response.
        multiExamineCheckRequest.setReportCheckRangeList(reportCheckRanges);

        multiExamineCheckRequest.setProcessTypeEnum(ProcessTypeEnum.REPORT);

        //提交变量
        Map<String, Map<String, String>> varValues = ReportVarUtil.getVarValues(processType.getIndex(), modelId, taskListId);
        multiExamineCheckRequest.setVarValues(varValues);

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        //获取需要提交的报表ID
        Map<Long, List<ReportEntryDto>> reportProcessMap = rptEntryDtoList.stream().collect(Collectors.groupingBy(ReportEntryDto::getTemplateId));
        //准备勾稽查询范围
        ReportCheckRangeRequest reportCheckRangeRequest = new ReportCheckRangeRequest();
        List<SchemeOrTaskReqeust> reportList = new ArrayList<>(16);
        // The parameter is read once per group, not once per template.
        boolean checkAllChild = isCheckAllChild();
        for (ITemplateModel templateModel : templateModels) {
            //templateEntity
            List<Long> reportProcessIds = new ArrayList<>(16);
            List<ReportEntryDto> reportEntryDtos = reportProcessMap.get(templateModel.getTemplateBaseInfo().getId());
            if (CollectionUtils.isNotEmpty(reportEntryDtos)) {
                reportProcessIds.addAll(reportEntryDtos.stream().map(ReportEntryDto::getReportProcessId).collect(Collectors.toList()));
            }
            //提交时是否要勾稽子节点
            if (execTypeEnum == ExamineExecTypeEnum.Commit && checkAllChild) {
                Set<Long> entityIdSetByRange = MemberHelper.getEntityIdSetByView(modelCache, param.getOrgViewId(), param.getOrgId(), RangeEnum.ALL_EXCLUDE.getIndex());
                List<ReportProcess> notApproveBillProcessList = ApproveBillHelper.getNotApproveBillProcessList(modelId, param.getOrgViewId(), param.getPeriodId(), param.getDatatypeId(), param.getVersionId(),
                        Sets.newHashSet(templateModel.getTemplateBaseInfo().getId()), entityIdSetByRange, true);
                for (ReportProcess reportProcess : notApproveBillProcessList) {
                    if (reportProcessIds.contains(reportProcess.getId())) {
                        continue;
                    }
                    reportProcessIds.add(reportProcess.getId());
                }
            }

            // One request is built per template; it carries all that template's process ids, the
            // process type index and the group id.
            SchemeOrTaskReqeust schemeOrTaskReqeust = new SchemeOrTaskReqeust();
            schemeOrTaskReqeust.setReportProcessId(reportProcessIds);
            schemeOrTaskReqeust.setReportProcessType(processType.getIndex());
            schemeOrTaskReqeust.setTaskProcessId(taskListId);
            reportList.add(schemeOrTaskReqeust);

        }

        reportCheckRangeRequest.setModel(modelId);
        reportCheckRangeRequest.setReportList(reportList);
        log.info("{} createRequest cost:{}ms,params:{}", LOG_PREFIX, stopwatch.elapsed(TimeUnit.MILLISECONDS), JsonUtils.getJsonString(reportCheckRangeRequest));
        stopwatch.reset();
        stopwatch.start();
        List<ReportCheckRange> rangesFromService = ExamineCheckServiceImpl.getInstance().getReportCheckRange(reportCheckRangeRequest);

        log.info("{} getReportCheckRange cost:{}ms,response:{}", LOG_PREFIX, stopwatch.elapsed(TimeUnit.MILLISECONDS), JsonUtils.getJsonString(rangesFromService));
        stopwatch.reset();
        stopwatch.start();
        reportCheckRanges.addAll(rangesFromService);
        // An empty range list returns no reports and skips multiCheck.
        if (CollectionUtils.isEmpty(reportCheckRanges)) {
            return Collections.emptyList();
        }
        List<ExamineCheckReport> examineCheckReports = ExamineCheckServiceImpl.getInstance().multiCheck(multiExamineCheckRequest);
        log.info("{} multiCheck cost:{}ms", LOG_PREFIX, stopwatch.elapsed(TimeUnit.MILLISECONDS));
        stopwatch.reset();
        return examineCheckReports;
    }

    /**
     * 处理勾稽检查结果，填充需要的信息，并返回检查结果
     * 未通过：提示校验报错，返回false
     * 存在批注：记录提交批注信息，返回false
     * 全部通过：返回true
     * 检查未关联勾稽关系：返回true
     *
     * @param examineCheckReports 勾稽检查结果
     * @param execTypeEnum        执行源类型(检查、提交)
     * @return 是否通过
     */
    private boolean handleCheckReport(List<ExamineCheckReport> examineCheckReports, ExamineExecTypeEnum execTypeEnum) {
        // Any result that is not a pass fails the check. The tip then follows a fixed priority:
        // NoPass first, then NoPassCanAnnotation, otherwise the OverRange description. Every
        // failing path opens the dialog and returns false.
        boolean result = examineCheckReports.stream().anyMatch(e -> !e.getExamineCheckResultEnum().isPass());
        if (result) {
            boolean hasNoPass = examineCheckReports.stream().anyMatch(e -> e.getExamineCheckResultEnum() == ExamineCheckResultEnum.NoPass);
            boolean hasNoPassCanAnnotation = examineCheckReports.stream().anyMatch(e -> e.getExamineCheckResultEnum() == ExamineCheckResultEnum.NoPassCanAnnotation);
            if (hasNoPass) {
                tipMsg = ResManager.loadKDString("勾稽检查未通过。", "BgExamineCheckCommand_3", "epm-eb-formplugin");
            } else if (hasNoPassCanAnnotation) {
                tipMsg = ResManager.loadKDString("勾稽检查未通过，但可填写批注，请对未通过的报告填写批注说明。", "BgExamineCheckCommand_7", "epm-eb-formplugin");
            } else {
                tipMsg = ExamineCheckResultEnum.OverRange.getDescription().loadKDString();
            }
            //弹勾稽检查结果详情页面
            showExamineResult = true;
            // 返回false，校验失败
            return false;
        } else {
            //未通过(不影响提交)
            boolean hasNoPassIgnore = examineCheckReports.stream().anyMatch(e -> e.getExamineCheckResultEnum() == ExamineCheckResultEnum.NoPassIgnore);
            // allMatch is true only when every report is NoExamine. The list reaching here is
            // never empty, so this cannot be vacuously true.
            boolean allNoExamine = examineCheckReports.stream().allMatch(e -> ExamineCheckResultEnum.NoExamine == e.getExamineCheckResultEnum()); // 全部没有配置勾稽
            //检查待审批表中的勾稽是否通过、是否有提示、是否没有配置勾稽
            boolean hasAnnotation = examineCheckReports.stream().anyMatch(e -> ExamineCheckResultEnum.Annotation == e.getExamineCheckResultEnum());
            if (hasNoPassIgnore) {
                tipMsg = ResManager.loadKDString("勾稽检查未通过(不影响提交)。", "BgExamineCheckCommand_6", "epm-eb-formplugin");
                //弹勾稽检查结果详情页面
                showExamineResult = true;
                return false;
            } else if (allNoExamine) {
                // The tip is only set outside submit, so a submit with no configured checks passes
                // without a notification and returns true.
                if (execTypeEnum != ExamineExecTypeEnum.Commit) {
                    // 没有关联上勾稽关系
                    tipMsg = ResManager.loadKDString("没有关联上勾稽关系", "ExamineCheckResultEnum_1", "epm-eb-common");
                }

            } else if (hasAnnotation) {
                //检查通过，但有需要填写批注的报告需要处理。
                commitNote = ResManager.loadKDString("当前待审批表存在勾稽差异，已添加批注说明，请关注。", "CommitExaminCheck_0", "epm-eb-formplugin");
                // 返回false
                successMsg = ResManager.loadKDString("勾稽检查通过(批注通过)。", "BgExamineCheckCommand_11", "epm-eb-formplugin");
                //弹勾稽检查结果详情页面
                showExamineResult = true;
                return false;
            } else {
                // This is the only branch that returns true with a success message.
                successMsg = ResManager.loadKDString("勾稽检查已通过。", "BgExamineCheckCommand_2", "epm-eb-formplugin");
            }
        }
        return true;
    }

    /**
     * 弹出勾稽检查结果
     *
     * @param param               命令参数
     * @param execTypeEnum        执行提交源
     * @param examineCheckReports 检查结果
     */
    private void showExamineResult(CommandParam param, ExamineExecTypeEnum execTypeEnum, List<ExamineCheckReport> examineCheckReports) {
        // Opens eb_examine_result as a modal child of the current page and passes it the
        // serialized reports.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("examineCheckReport", SerializationUtils.toJsonString(examineCheckReports));

        // Only Commit and CheckInList set the key; getExecType produces no other type.
        if (ExamineExecTypeEnum.Commit == execTypeEnum) {
            formShowParameter.setCustomParam("key", "commit");
        } else if (ExamineExecTypeEnum.CheckInList == execTypeEnum) {
            formShowParameter.setCustomParam("key", "checkinlist");
        }
        formShowParameter.setCustomParam("model", param.getModelId());
        // The report-or-task context, when the page cache holds it, is forwarded to the dialog as
        // a JSON string.
        String reportOrTaskPojoJsonString = CacheUtils.get(getFormView().getPageCache(), ReportOrTaskPojo.class.getName());
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(reportOrTaskPojoJsonString)) {
            formShowParameter.setCustomParam(ReportOrTaskPojo.class.getName(), reportOrTaskPojoJsonString);
        }
        formShowParameter.setFormId("eb_examine_result");
        formShowParameter.setCaption(ResManager.loadKDString("勾稽检查结果", "EbExamineEditPlugin_61", "epm-eb-formplugin"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setParentPageId(getFormView().getPageId());
        // The dialog's page id is the parent page id suffixed with the form id.
        formShowParameter.setPageId(getFormView().getPageId() + "eb_examine_result");
        // Closing the dialog calls back the parent plugin with action "examineCheckResult".
        formShowParameter.setCloseCallBack(new CloseCallBack(getParentPlugin(), "examineCheckResult"));
        getFormView().showForm(formShowParameter);
    }

    /**
     * Returns true only when parameter EXAMINE_CHECK_ALL_CHILD reads exactly "1", with "1" as the
     * default; any exception is logged and gives false.
     */
    private boolean isCheckAllChild() {
        boolean verify = false;
        try {
            /*
             * 是否勾稽子节点的参数。成功提交时，判断是否需要勾稽父报表所有下级参数
             * 1是，0否
             */
            String param = ParamServiceHelper.queryParam("EXAMINE_CHECK_ALL_CHILD", "1");
            verify = StringUtils.equals("1", param);
        } catch (Exception ex) {
            log.error("queryParams-error:", ex);
        }
        return verify;
    }

}
