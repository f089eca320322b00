/*
 * Exports reports for one organization per subtask of a distributed task, then merges the files
 * from all subtasks into one zip. Each subtask parameter is a JSON map: "entity" holds an entity
 * member number and "param" holds the export request. execute marks the export log as in progress,
 * registers the timeout and runs the export. afterExecute writes a progress percentage to the
 * export log after each subtask. completeTask gathers file URLs and distinct error messages from
 * every subtask, compresses the files and records the final status, returning the zip URL with any
 * error text.
 */
package kd.epm.eb.formplugin.report.excel.distask;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableMap;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.status.ExportFileStatusEnum;
import kd.epm.eb.common.report.excel.ExportExceptionHelper;
import kd.epm.eb.common.taskdistributed.AbstractTaskExecutor;
import kd.epm.eb.common.taskdistributed.model.MasterTask;
import kd.epm.eb.common.taskdistributed.model.SubTask;
import kd.epm.eb.common.taskdistributed.model.TaskResult;
import kd.epm.eb.common.taskdistributed.model.TaskType;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.formplugin.report.excel.command.POIExportCommand;
import kd.epm.eb.formplugin.report.excel.service.ExportLogService;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 分组织导出-任务执行器
 */
public class ReportExportOrgExecutor extends AbstractTaskExecutor {

    private static final Log log = LogFactory.getLog(ReportExportOrgExecutor.class);

    public ReportExportOrgExecutor(final TaskType taskType) {
        super(taskType);
    }

    @Override
    public TaskResult execute(final SubTask subTask) throws InterruptedException {

        // The map must contain "entity", because its toString is used as the entity number.
        Map<String, Object> paramMap = (Map<String, Object>) SerializationUtils.fromJsonString(subTask.getTaskParam(), Map.class);

        Object entity = paramMap.get("entity");
        Object param = paramMap.get("param");
        ReportExportTaskRequest taskRequest = parseTaskParam(param);
        ExportLogService.getInstance().updateExportLogToIng(taskRequest.getExportLogId());

        // Registers this subtask's timeout under the export log id, using the same rule as
        // getTimeout.
        ExportExceptionHelper.getInstance().setTimeout(String.valueOf(taskRequest.getExportLogId()), getTimeout(subTask));
        return exportByOrg(subTask, entity.toString(), taskRequest);

    }

    private TaskResult exportByOrg(final SubTask subTask, final String entityNumber, final ReportExportTaskRequest taskRequest) {

        // Only the first data request is used, so the list must not be empty. It supplies the
        // model, entity view, data type, version and period.
        ReportExportDataRequest request = taskRequest.getExportDataRequests().get(0);

        Long modelId = request.getModelId();
        IModelCacheHelper modelCache= ModelCacheContext.getOrCreate(modelId);

        Member entityMem = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), request.getEntityViewId(), entityNumber);
        // Fixed members for DataType, Version and BudgetPeriod, keyed by dimension number, are
        // passed to doOrgExport as defaults.
        Map<String, Long> defaultDimensionNumberIdMap = new HashMap<>(16);
        defaultDimensionNumberIdMap.put(SysDimensionEnum.DataType.getNumber(), request.getDataTypeId());
        defaultDimensionNumberIdMap.put(SysDimensionEnum.Version.getNumber(), request.getVersionId());
        defaultDimensionNumberIdMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), request.getPeriodId());

        POIExportCommand poiExportCommand = new POIExportCommand(taskRequest);
        Map<Long, DynamicObject> templateInfoMap = poiExportCommand.getExportTemplateList(request, taskRequest);
        // Every template returned for this request is exported for the one organization.
        Set<Long> exportByOrgTemplateIdSet = templateInfoMap.keySet();

        try {
            List<String> fileUrls = poiExportCommand.doOrgExport(entityMem, request, taskRequest, exportByOrgTemplateIdSet, defaultDimensionNumberIdMap, false);

            //有错但是能生成导出文件
            List<String> errorMsg = poiExportCommand.getErrorMsg();
            // Files can exist alongside errors. The subtask then fails but still carries its URLs,
            // so completeTask zips them and records a partial result.
            if(CollectionUtils.isNotEmpty(errorMsg)){
                return TaskResult.failure(subTask.getId(), fileUrls, String.join(";", errorMsg));
            }

            return TaskResult.success(subTask.getId(), fileUrls);

        } catch (Exception e) {
            log.error(e.getMessage(),e);
            String errMsg = e.getMessage();
            // An exception without a message falls back to its stack trace text, so the failure
            // still carries a description.
            if(errMsg == null){
                errMsg = CommonServiceHelper.getStackTraceStr(e);
            }
            return TaskResult.failure(subTask.getId(), null, errMsg);
        }
    }

    @Override
    public void afterExecute(final MasterTask masterTask, final SubTask subTask, final TaskResult taskResult) {

        // Finished subtasks count whether they succeeded or failed. For example, 3 succeeded plus
        // 1 failed out of 8 gives "50%".
        String progress = getRatio(masterTask.getSucceedTask()+masterTask.getFailedTask(), masterTask.getTotalTask());

        ReportExportTaskRequest taskRequest = parseTaskParam(masterTask.getTaskParam());
        // Storing the parsed request back means later parses take the instanceof branch instead of
        // a JSON round trip.
        masterTask.setTaskParam(taskRequest);

        String exportFileId = String.valueOf(taskRequest.getExportLogId());
        ExportLogService.getInstance().updateExportFileProgress(exportFileId, progress);
    }

    private ReportExportTaskRequest parseTaskParam(Object param) {
        ReportExportTaskRequest taskRequest;

        // A Map arrives when the parameter came from plain JSON deserialization. Re-serializing it
        // converts it into the typed request, and any other type is rejected.
        if(param instanceof Map) {
            taskRequest = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(param), ReportExportTaskRequest.class);
        }else if(param instanceof ReportExportTaskRequest){
            taskRequest = (ReportExportTaskRequest)param;
        }else{
            throw new KDBizException("TaskParam object is invalid format.");
        }

        return taskRequest;
    }

    private String getRatio(Integer number1, Integer number2) {
        DecimalFormat df = new DecimalFormat("0");
        String result = "0%";
        // A total of zero yields "0%" rather than dividing by zero.
        if (number2 != 0) {
            // The pattern "0" keeps no decimals. For example, 2 of 3 gives 66.67, which formats as
            // "67%", and 1 of 3 gives "33%".
            result = df.format((float) ((double) number1 / number2) * 100) + "%";
        }
        return result;
    }


    @Override
    public TaskResult completeTask(final MasterTask masterTask, final List<SubTask> subTasks) {
        // With no subtasks the result is success with id 0 and no payload, and the export log is
        // not touched.
        if(CollectionUtils.isEmpty(subTasks)){
            return TaskResult.success(0L, null);
        }
        ReportExportTaskRequest taskRequest = parseTaskParam(masterTask.getTaskParam());

        List<String> fileUrls = new ArrayList<>(subTasks.size());
        // A set merges identical messages from different organizations, so the joined text has no
        // fixed order.
        Set<String> errorMsgs = new HashSet<>(subTasks.size());

        subTasks.forEach(t->{
            if(t.getTaskResult() != null){
                // Failed subtasks that still produced files contribute their URLs too. A subtask
                // that ended in an exception has a null result and adds none.
                if(t.getTaskResult().getResult() instanceof List){
                    fileUrls.addAll((List<String>)t.getTaskResult().getResult());
                }
                if(StringUtils.isNotBlank(t.getTaskResult().getErrorMessage())){
                    errorMsgs.add(t.getTaskResult().getErrorMessage());
                }
            }
        });
        String errorMsg = String.join(";", errorMsgs);

        ReportExportDataRequest request = taskRequest.getExportDataRequests().get(0);
        // updateExportInfo returns null when there were no files or when compression threw first.
        String url = updateExportInfo(fileUrls, request.getFileName(), String.valueOf(taskRequest.getExportLogId()), request.getProcessType().getNumber(), errorMsg);

        // Any zip URL counts as success. An empty errMsg means a full export and a non-empty one a
        // partial export.
        if(StringUtils.isNotEmpty(url)){
            ImmutableMap<String, String> result = ImmutableMap.of(
                    "url", url,
                    "errMsg", errorMsg// 为空正常成功 非空为部分成功
            );
            return TaskResult.success(masterTask.getId(), result);
        }else{
            // With no zip, the master task fails with the joined subtask errors.
            return TaskResult.failure(masterTask.getId(), null, errorMsg);
        }
    }

    private String updateExportInfo(List<String> fileUrls, String fileName, String exportFileId, String processType, String errorMsg) {
        String url = null;
        // 重置导出日志状态
        try {
            Stopwatch stopwatch = Stopwatch.createStarted();
            ExportFileStatusEnum statusEnum;


            // Files without errors give EXPORT_END, files with errors give PART_END, and no files
            // give EXPORT_FAIL.
            if (CollectionUtils.isNotEmpty(fileUrls)) {

                // 导出文件压缩为临时文件，缓存时间12小时
                url = CacheFactory.getCommonCacheFactory().getTempFileCache().compress(fileName + ".zip", fileUrls.toArray(new String[0]), 60 * 60 * 12);

                log.info("---downloadWorkBook getTempFileCache compress cost:{}s url:{}", stopwatch.elapsed(TimeUnit.SECONDS), url);

                if(StringUtils.isNotEmpty(processType)){

                    // The TASK process type maps to "eb_executetask", and any other non-empty type
                    // maps to "bgm_rptpreparation".
                    ImportAndExportUtil.addTempFileCheck(url, (ProcessTypeEnum.TASK.getNumber().equals(processType) ? "eb_executetask" : "bgm_rptpreparation"), ApplicationTypeEnum.BGM.getAppnum(), 10000);
                }

                if(StringUtils.isBlank(errorMsg)) {
                    statusEnum = ExportFileStatusEnum.EXPORT_END;
                }else{
                    statusEnum =  ExportFileStatusEnum.PART_END;
                }


            } else{
                statusEnum = ExportFileStatusEnum.EXPORT_FAIL;
            }


            ExportLogService.getInstance().updateExportFileStatus(exportFileId, url, statusEnum.getIndex(), errorMsg);


        } catch (Exception e) {
            // Any exception marks the export log as failed with its message. url keeps any value
            // set before the exception and is still returned.
            log.error(e.getMessage(),e);
            // 下载失败修改为导出失败
            ExportLogService.getInstance().updateExportFileStatus(exportFileId, null, ExportFileStatusEnum.EXPORT_FAIL.getIndex(), e.getMessage());

        }
        return url;
    }

    @Override
    public int getTimeout(SubTask subTask){

        // The parameter is parsed the same way as in execute. Only "param" is needed here, not
        // "entity".
        Map<String, Object> paramMap = (Map<String, Object>) SerializationUtils.fromJsonString(subTask.getTaskParam(), Map.class);
        Object param = paramMap.get("param");

        ReportExportTaskRequest taskRequest = parseTaskParam(param);

        // A zero or negative export timeout falls back to the task type's default.
        return taskRequest.getExportTimeout() > 0 ? taskRequest.getExportTimeout() : taskType.getTimeout();
    }
}
