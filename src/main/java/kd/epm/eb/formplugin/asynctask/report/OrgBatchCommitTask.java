/*
 * Runs a batch report submission in the background by reading two check flags from the job
 * parameters and handing them to the submission-range plugin bound to the task.
 */
package kd.epm.eb.formplugin.asynctask.report;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.epm.eb.business.job.viewplugintask.AbstractViewPluginTask;
import kd.epm.eb.formplugin.report.submission.view.ReportSubmitRangePlugin;

/**
 * description: 批量提交
 */
public class OrgBatchCommitTask extends AbstractViewPluginTask {

    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> paramMap) {
        super.doExecute(requestContext, paramMap);
        Boolean needCheckExamine = (Boolean) paramMap.get("needCheckExamine");
        Boolean needCheckPrepared = (Boolean) paramMap.get("needCheckPrepared");
        // The cast means this task only works when launched from ReportSubmitRangePlugin; any
        // other plugin type throws ClassCastException here.
        ReportSubmitRangePlugin formPlugin = (ReportSubmitRangePlugin) getPlugin();
        formPlugin.executeSubmitReportTask(needCheckExamine, needCheckPrepared);
    }
}
