/*
 * Produces exactly one subtask for an export that is not split by organization. The whole request
 * is serialized to JSON as the subtask parameter, which ReportExportExecutor turns back into the
 * same type. The key is the first data request's file name cut to 50 characters, matching the
 * master task key from ReportExportService.
 */
package kd.epm.eb.formplugin.report.excel.distask;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.taskdistributed.TaskSplitter;
import kd.epm.eb.common.taskdistributed.model.MasterTask;
import kd.epm.eb.common.taskdistributed.model.SubTask;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

import org.apache.commons.lang3.StringUtils;

public class ReportExportSplitter implements TaskSplitter {

    @Override
    public List<SubTask> split(MasterTask masterTask) {
        ReportExportTaskRequest reportExportTaskRequest = (ReportExportTaskRequest) masterTask.getTaskParam();
        ReportExportDataRequest exportDataRequest = reportExportTaskRequest.getExportDataRequests().get(0);
        String taskKey = StringUtils.left(exportDataRequest.getFileName() , 50);

        // Sequence is fixed at 1 since there is only one subtask, and priority is inherited from
        // the master task.
        SubTask subTask = new SubTask(masterTask.getTaskType(), masterTask.getId(), taskKey, SerializationUtils.toJsonString(reportExportTaskRequest), 1, masterTask.getPriority());

        return Collections.singletonList(subTask);
    }
}
