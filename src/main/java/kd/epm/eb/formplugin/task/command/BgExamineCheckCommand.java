/*
 * Runs a cross-check (勾稽检查) on the report open in a budget task page and tells the user the
 * result. doExecute passes the plugin's model id, view and report plugin to checkCurReportExamine.
 * That method builds a SingleExamineCheckRequest from the model, the trigger event, the process
 * type and the report variable values, and gets the check range from getReportCheckRange. It then
 * calls ExamineCheckServiceImpl.singleCheck and maps the returned result to a notification and to
 * the view's return data. The page cache key "reportExamineCheck_hasCheckReport" is cleared before
 * each run and written again only when a check report comes back.
 */
package kd.epm.eb.formplugin.task.command;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.business.examinev2.service.ExamineCheckServiceImpl;
import kd.epm.eb.business.utils.ReportRangeUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.domain.report.ExamineReportUnique;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.examine.request.ReportCheckRangeRequest;
import kd.epm.eb.common.examine.request.SchemeOrTaskReqeust;
import kd.epm.eb.common.examine.request.SingleExamineCheckRequest;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.param.BgParamUtils;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * description: command 勾稽检查
 */
public class BgExamineCheckCommand extends BgTaskExecuteCommand implements MainPage {

    private static final Log log = LogFactory.getLog(BgExamineCheckCommand.class);

    private static final Set<String> replaceDimSets = Sets.newHashSet("Entity", "BudgetPeriod", "DataType", "Version");

    /**
     * Command key given by the caller; when the check returns no report, the "no related
     * cross-check" tips are shown only if this key is "examine_check" or "examine_remark",
     * ignoring case.
     */
    private String key;

    public BgExamineCheckCommand(String key){
        this.key = key;
    }

    /**
     * Entry point called by the task execute plugin; all of the work is done in
     * checkCurReportExamine.
     */
    @Override
    public void doExecute(IBgTaskExecutePlugin formPlugin) {
        // 勾稽检查
        checkCurReportExamine(formPlugin);
    }

    private void checkCurReportExamine(IBgTaskExecutePlugin formPlugin) {
        Long modelId = formPlugin.getModelId();
        IFormView formView = formPlugin.getView();
        AbstractReportPlugin reportProcessPlugin = formPlugin.getReportProcessPlugin();
        // 针对当前报表进行勾稽检查
        checkCurReportExamine(modelId, reportProcessPlugin, formView);
    }

    /**
     * description: 按照当前报表进行勾稽检查
     * @param modelId
     * @param reportProcessPlugin
     * @param formView
     */
    public void checkCurReportExamine(Long modelId, AbstractReportPlugin reportProcessPlugin, IFormView formView) {
        // A blank current report id means the report has not been saved yet, so the check stops
        // with a tip before any request is built.
        String curReportId = this.pageCache.get("current_report_id");
        // 勾稽检查
        if (StringUtils.isBlank(curReportId)) {
            formView.showTipNotification(ResManager.loadKDString("请先保存报表后，再进行勾稽检查。",
                    "BgExamineCheckCommand_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Clearing the flag first means a flag left by an earlier run cannot survive a run that
        // returns no check report.
        formView.getPageCache().remove("reportExamineCheck_hasCheckReport");
        SingleExamineCheckRequest singleExamineCheckRequest = new SingleExamineCheckRequest();
        singleExamineCheckRequest.setExecutorId(UserUtils.getUserId());
        singleExamineCheckRequest.setModelId(modelId);
        // Marks the check as triggered while the report is being prepared.
        singleExamineCheckRequest.setTriggerEvent(TriggerEventEnum.PREPARING_CHECK);
        // 勾稽检查明细报表部分
        Map<String, Map<String, String>> varValues = ReportVarUtil.getVarValues(reportProcessPlugin.getProcessType(),
                modelId, reportProcessPlugin.getTaskProcessId(), "1");

        ReportCheckRangeRequest reportCheckRangeRequest = new ReportCheckRangeRequest();
        reportCheckRangeRequest.setModel(modelId);
        Long reportProcessId = reportProcessPlugin.getProcessId();
        List<SchemeOrTaskReqeust> reportList = new ArrayList<>(16);
        List<Long> reportIds = new ArrayList<>(16);
        reportIds.add(reportProcessId);
        SchemeOrTaskReqeust schemeOrTaskReqeust = new SchemeOrTaskReqeust();
        schemeOrTaskReqeust.setReportProcessId(reportIds);
        ProcessTypeEnum processTypeEnum = ProcessTypeEnum.getProcessTypeByNumber(reportProcessPlugin.getProcessType());
        schemeOrTaskReqeust.setReportProcessType(processTypeEnum.getIndex());
        schemeOrTaskReqeust.setTaskProcessId(reportProcessPlugin.getTaskProcessId());
        reportList.add(schemeOrTaskReqeust);
        reportCheckRangeRequest.setReportList(reportList);

        // A null range means no report process was found for the current process id.
        ReportCheckRange reportCheckRange = getReportCheckRange(modelId, reportProcessPlugin, varValues);
        // 报表选取范围为空提示
        if (reportCheckRange == null) {
            // The stored check report for this process id is deleted, so that results from an
            // earlier run are not kept for a report that is now empty.
            ExamineReportUnique examineReportUnique = new ExamineReportUnique();
            examineReportUnique.setReportProcessId(reportProcessId);
            ExamineCheckReportServiceImpl.getInstance().deleteCheckReport(Lists.newArrayList(examineReportUnique), null);
            formView.showTipNotification(ResManager.loadKDString("报表为空。", "CommitCommand_18", "epm-eb-formplugin", new Object[0]));
            return;
        }

        reportCheckRange.setCartesian(true);
        singleExamineCheckRequest.setReportCheckRange(reportCheckRange);
        // Only the REPORT process type maps to REPORT; every other process type number is sent as
        // TASK.
        if (ProcessTypeEnum.REPORT.getNumber().equals(reportProcessPlugin.getProcessType())) {
            singleExamineCheckRequest.setProcessTypeEnum(ProcessTypeEnum.REPORT);
        } else {
            singleExamineCheckRequest.setProcessTypeEnum(ProcessTypeEnum.TASK);
        }
        singleExamineCheckRequest.setVarValues(varValues);

        // The default return data is true. Only Pass, Annotation, NoPassCanAnnotation, NoPass and
        // OverRange overwrite it with isPass(). A null report, NoExamine and NoPassIgnore all
        // leave it true.
        formView.setReturnData(true);
        // 执行勾稽检查
        log.info("examine BgExamineCheckCommand check start:" + System.currentTimeMillis());
        // The full serialized range is logged only when the OPEN_EXAMINE_LOG parameter is on,
        // because it can be large.
        if (BgParamUtils.loadBooleanParam("OPEN_EXAMINE_LOG")) {
            log.info("reportExamineCheck:" + modelId + SerializationUtils.toJsonString(reportCheckRange));
        }
        ExamineCheckReport examineCheckReport = ExamineCheckServiceImpl.getInstance().singleCheck(singleExamineCheckRequest);
        // A null report means no related cross-check applied to this report. Tips are shown only
        // for the two keys below, and the page cache value "hideUnExamineTip" equal to "true"
        // suppresses both of them.
        if (examineCheckReport == null) {
            if ("examine_check".equalsIgnoreCase(key) || "examine_remark".equalsIgnoreCase(key)) {
                // The status of the report process decides the wording. A read-only report gets
                // the short tip. Any other status gets the tip that says it can be submitted
                // directly.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(reportProcessId, "eb_reportprocess");
                String hideExamineTip = formView.getPageCache().get("hideUnExamineTip");
                if (BgTaskStateEnum.READONLY.getNumber().equals(dynamicObject.getString("status"))) {
                    if (!"true".equals(hideExamineTip)) {
                        this.formView.showTipNotification(ResManager.loadKDString("未检测关联的勾稽关系。",
                                "BgExamineCheckCommand_8", "epm-eb-formplugin", new Object[0]));
                    }
                } else if (!"true".equals(hideExamineTip)){
                    this.formView.showTipNotification(ResManager.loadKDString("未检测关联的勾稽关系，无需检查，可直接提交。",
                            "BgExamineCheckCommand_9", "epm-eb-formplugin", new Object[0]));
                }
            }
        } else {
            // 标记已生成勾稽检查报告
            formView.getPageCache().put("reportExamineCheck_hasCheckReport", "ture");
            // The value "excel" adds the extra tips in the NoPassIgnore and NoPassCanAnnotation
            // branches.
            String sourceFrom = pageCache.get("sourceFrom");
            switch (examineCheckReport.getExamineCheckResultEnum()) {
                case NoExamine:
                    formView.showTipNotification(ExamineCheckResultEnum.NoExamine.getDescription().loadKDString());
                    break;
                case Pass:
                    formView.showSuccessNotification(ResManager.loadKDString("勾稽检查已通过。",
                            "BgExamineCheckCommand_2", "epm-eb-formplugin", new Object[0]));
                    formView.setReturnData(examineCheckReport.getExamineCheckResultEnum().isPass());
                    break;
                case Annotation:
                    formView.showSuccessNotification(ResManager.loadKDString("勾稽检查通过(批注通过)。",
                            "BgExamineCheckCommand_11", "epm-eb-formplugin", new Object[0]));
                    formView.setReturnData(examineCheckReport.getExamineCheckResultEnum().isPass());
                    break;
                // A failed check that does not block submission shows a tip only when the source
                // is excel, and it keeps the default return data of true.
                case NoPassIgnore:
                    if ("excel".equals(sourceFrom)) {
                        formView.showTipNotification(ResManager.loadKDString("勾稽检查未通过(不影响提交)。",
                                "BgExamineCheckCommand_6", "epm-eb-formplugin", new Object[0]));
                    }
                    break;
                // From excel this branch shows two tips: the annotation hint and then the generic
                // failure message. From any other source it shows only the failure message.
                case NoPassCanAnnotation:
                    if ("excel".equals(sourceFrom)) {
                        formView.showTipNotification(ResManager.loadKDString("勾稽检查未通过，但可填写批注，请对未通过的报告填写批注说明。",
                                "BgExamineCheckCommand_7", "epm-eb-formplugin", new Object[0]));
                    }
                    formView.showTipNotification(ResManager.loadKDString("勾稽检查未通过。",
                            "BgExamineCheckCommand_3", "epm-eb-formplugin", new Object[0]));
                    formView.setReturnData(examineCheckReport.getExamineCheckResultEnum().isPass());
                    break;
                case NoPass:
                    formView.showTipNotification(ResManager.loadKDString("勾稽检查未通过。",
                            "BgExamineCheckCommand_3", "epm-eb-formplugin", new Object[0]));
                    formView.setReturnData(examineCheckReport.getExamineCheckResultEnum().isPass());
                    break;
                // The checked data exceeded the allowed range, and this case is reported as a
                // failure.
                case OverRange:
                    formView.showTipNotification(ResManager.loadKDString("勾稽检查不通过（检查数据超出范围）。",
                            "BgExamineCheckCommand_12", "epm-eb-formplugin", new Object[0]));
                    formView.setReturnData(examineCheckReport.getExamineCheckResultEnum().isPass());
                    break;
                default:
                    break;
            }
        }
        log.info("abc examine BgExamineCheckCommand check end:" + System.currentTimeMillis());
    }

    /**
     * Builds the check range for the current report. It reads the template's dimension views, the
     * current entity member, and the period, data type and version stored on the report process.
     * It then narrows the range by the central approval bill found on the page. It returns null
     * when the report process cannot be loaded.
     */
    private ReportCheckRange getReportCheckRange(Long modelId, AbstractReportPlugin reportProcessPlugin, Map<String, Map<String, String>> varValues) {
        ReportCheckRange reportCheckRange;
        IModelCacheHelper modelCache = reportProcessPlugin.getModelCacheHelper();
        IEbSpreadManager spreadManager = reportProcessPlugin.getSpreadManager();
        // 获取当前报表全维度 包含行列选择及维度栏 范围
        ITemplateModel templateModel = reportProcessPlugin.getTemplateModel();
        // The template's dimension views are rebuilt from its data set before ReportRangeUtils
        // reads the template model, so that the row, column and dimension-bar selections are
        // current.
        templateModel.initDimensionViewsFromDataSet();

        String entityViewId = reportProcessPlugin.getCurrentEntityViewId();
        String entityNumber = reportProcessPlugin.getCurrentEntityNumber();
        Long processId = reportProcessPlugin.getProcessId();
        // The lookup is made for the single current process id, so only the first element of the
        // result is read below.
        List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcess(Lists.newArrayList(processId));
        // An empty result makes the caller delete the stored check report and show "报表为空".
        if (CollectionUtils.isEmpty(reportProcessList)) {
            return null;
        }
        Long reportPeriodId = reportProcessList.get(0).getPeriodId();
        Long reportDataTypeId = reportProcessList.get(0).getDataTypeId();
        Long reportVersionId = reportProcessList.get(0).getVersionId();

        // The entity member is resolved in the Entity dimension by the current view id and entity
        // number, and its id becomes the organisation of the range.
        Member orgMember =  modelCache.getMember(SysDimensionEnum.Entity.getNumber(), IDUtils.toLong(entityViewId), entityNumber);
        // The range is built from the report process id, the organisation, the entity view and the
        // period, data type and version read above, together with the template, the spread manager
        // and the page cache.
        reportCheckRange = ReportRangeUtils.getReportRangeForExamineInReport(modelId, reportProcessPlugin.getProcessId(),
                orgMember.getId(), IDUtils.toLong(entityViewId), reportPeriodId, reportDataTypeId, reportVersionId,
                templateModel, spreadManager, pageCache);

        // 特殊处理中央批处理勾稽检查报表选取范围
        ApproveUtils.getInstance().filterExamineRangeByCentralBill(reportCheckRange, ApproveBillHelper.getAppBillIdFromPage(formView), modelCache);

        // This is the range after the central-bill filter has been applied in place, since that
        // call's return value is not used.
        return reportCheckRange;
    }

}
