/*
 * Turns a report export request into a distributed master task, submits it and returns the id from
 * TaskService.submitTask. A null request, or one with no data requests, is rejected. Only the
 * first data request is read: its file name, cut to 50 characters, becomes the task key, and its
 * export type picks the per-organization task type or the single-subtask one.
 */
package kd.epm.eb.formplugin.report.excel.distask;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.taskdistributed.TaskService;
import kd.epm.eb.common.taskdistributed.model.MasterTask;
import kd.epm.eb.common.taskdistributed.model.TaskType;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * 导出服务类
 */
public class ReportExportService {

    public Long export(ReportExportTaskRequest reportExportTaskRequest) {
        if(reportExportTaskRequest == null){
            throw new KDBizException("reportExportTaskRequest is null");
        }
        if(CollectionUtils.isEmpty(reportExportTaskRequest.getExportDataRequests())){
            throw new KDBizException("reportExportTaskRequest.getExportDataRequests() is empty");
        }

        ReportExportDataRequest request = reportExportTaskRequest.getExportDataRequests().get(0);
        // StringUtils.left returns null for a null file name, so the key can be null.
        String taskKey = StringUtils.left(request.getFileName() , 50);

        MasterTask masterTask;
        ReportExportTypeEnum exportTypeEnum = request.getExportTypeEnum();
        if(exportTypeEnum == ReportExportTypeEnum.EXPORT_BY_ORG){
            masterTask = TaskType.REPORT_EXPORT_ORG.createTask(taskKey, 5);
        }else{
            masterTask = TaskType.REPORT_EXPORT.createTask(taskKey, 5);
        }
        // The request object itself is stored, and both splitters cast getTaskParam straight back
        // to ReportExportTaskRequest.
        masterTask.setTaskParam(reportExportTaskRequest);

        return TaskService.getInstance().submitTask(masterTask);
    }
}
