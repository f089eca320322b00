/*
 * Runs one distributed report-export subtask. It deserializes the subtask's JSON parameter into a
 * ReportExportTaskRequest and hands it to a ReportExportConsumer, which performs the export. The
 * timeout is read from the same parameter and falls back to the task type's timeout.
 */
package kd.epm.eb.formplugin.report.excel.distask;

import kd.bos.login.actions.SerializationUtils;
import kd.epm.eb.common.taskdistributed.AbstractTaskExecutor;
import kd.epm.eb.common.taskdistributed.model.SubTask;
import kd.epm.eb.common.taskdistributed.model.TaskResult;
import kd.epm.eb.common.taskdistributed.model.TaskType;
import kd.epm.eb.formplugin.report.excel.mq.consumer.ReportExportConsumer;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

public class ReportExportExecutor extends AbstractTaskExecutor {

    public ReportExportExecutor(final TaskType taskType) {
        super(taskType);
    }

    @Override
    public TaskResult execute(final SubTask subTask) throws InterruptedException {
        ReportExportTaskRequest reportExportTaskRequest = SerializationUtils.fromJsonString(subTask.getTaskParam(), ReportExportTaskRequest.class);

        ReportExportConsumer reportExportConsumer = new ReportExportConsumer(reportExportTaskRequest);

        // Any exception from doExport propagates out of execute instead of becoming a failure
        // result.
        reportExportConsumer.doExport();

        // Success carries no result payload.
        return TaskResult.success(subTask.getId(), null);
    }

    @Override
    public int getTimeout(SubTask subTask){

        ReportExportTaskRequest reportExportTaskRequest = SerializationUtils.fromJsonString(subTask.getTaskParam(), ReportExportTaskRequest.class);

        // A zero or negative export timeout means unset, so the task type's default applies.
        return reportExportTaskRequest.getExportTimeout() > 0 ? reportExportTaskRequest.getExportTimeout() : taskType.getTimeout();
    }

}
