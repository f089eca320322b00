/*
 * Runs the list-page examine check asynchronously by decoding the command name and a
 * Base64-serialized CommandParam from the parameter map. It hands both, with this task's view and
 * plugin, to ExamineCheckCommand, which does the whole check.
 */
package kd.epm.eb.formplugin.asynctask.workbench;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.epm.eb.business.job.viewplugintask.AbstractViewPluginTask;
import kd.epm.eb.formplugin.workbench.command.click.ExamineCheckCommand;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;

public class WorkbenchListExamineCheckTask extends AbstractViewPluginTask {
    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        super.doExecute(requestContext, paramMap);
        String cmd = (String) paramMap.get("cmd");
        CommandParam param = (CommandParam) SerializationUtils.deSerializeFromBase64((String) paramMap.get("param"));
        // Unlike the single-report task, this path caches no task package id.
        new ExamineCheckCommand(cmd,this.getView(),this.getPlugin()).execute(param);
    }
}
