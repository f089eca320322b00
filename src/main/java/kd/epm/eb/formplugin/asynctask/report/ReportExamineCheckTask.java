/*
 * Runs the examine check as a background job by reading the itemKey placed in the job parameters
 * and executing a BgExamineCheckCommand for it against the launching plugin, which must implement
 * IBgTaskExecutePlugin.
 */
package kd.epm.eb.formplugin.asynctask.report;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.epm.eb.business.job.viewplugintask.AbstractViewPluginTask;
import kd.epm.eb.formplugin.task.command.BgExamineCheckCommand;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;

/**
 * description: 勾稽检查任务
 */
public class ReportExamineCheckTask extends AbstractViewPluginTask {

    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        super.doExecute(requestContext, paramMap);
        String itemKey = (String) paramMap.get("itemKey");
        IBgTaskExecutePlugin formPlugin = (IBgTaskExecutePlugin) getPlugin();
        new BgExamineCheckCommand(itemKey).execute(formPlugin);
    }
}
