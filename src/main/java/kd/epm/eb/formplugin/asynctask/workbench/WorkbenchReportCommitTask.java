/*
 * Submits workbench reports asynchronously, choosing an organization-level commit or a per-report
 * commit from the isCommitOrg flag in the parameter map. Both paths get the same decoded
 * CommandParam, command name, view and plugin.
 */
package kd.epm.eb.formplugin.asynctask.workbench;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.epm.eb.business.job.viewplugintask.AbstractViewPluginTask;
import kd.epm.eb.formplugin.workbench.command.click.ReportCommitCommand;
import kd.epm.eb.formplugin.workbench.command.click.ReportCommitOrgCommand;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;

public class WorkbenchReportCommitTask extends AbstractViewPluginTask {
    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        CommandParam param = (CommandParam) SerializationUtils.deSerializeFromBase64((String)paramMap.get("param"));
        Boolean isCommitOrg =(Boolean) paramMap.get("isCommitOrg");
        String cmd = (String) paramMap.get("cmd");

        // True calls doExecute on the organization commit that the list page uses for reports in
        // progress; false calls execute on the ordinary report commit.
        if (isCommitOrg) {
            //单位提交，list页面提交,处理中的报表
            new ReportCommitOrgCommand(cmd, this.getView(), this.getPlugin()).doExecute(param);
        } else {
            new ReportCommitCommand(cmd,this.getView(),this.getPlugin()).execute(param);
        }
    }
}
