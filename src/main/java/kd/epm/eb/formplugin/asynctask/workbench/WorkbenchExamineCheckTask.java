/*
 * Runs an examine check on the report open in the workbench as an asynchronous view task, then
 * shows the results. The command name and a Base64-serialized CommandParam come from the parameter
 * map. The first report entry may put its task package id in the page cache. BgExamineCheckCommand
 * then checks the report through the workbench plugin's report process plugin, and
 * ExamineReportClickEvt shows the outcome for the same parameters.
 */
package kd.epm.eb.formplugin.asynctask.workbench;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.epm.eb.business.job.viewplugintask.AbstractViewPluginTask;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.formplugin.task.command.BgExamineCheckCommand;
import kd.epm.eb.formplugin.workbench.WorkbenchReportPlugin;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.report.ExamineReportClickEvt;

import org.apache.commons.collections4.CollectionUtils;

public class WorkbenchExamineCheckTask extends AbstractViewPluginTask {

    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        super.doExecute(requestContext, paramMap);
        String cmd = (String) paramMap.get("cmd");
        WorkbenchReportPlugin formPlugin = (WorkbenchReportPlugin) getPlugin();
        CommandParam param = (CommandParam) SerializationUtils.deSerializeFromBase64((String) paramMap.get("param"));

        // Only the first report entry is read, and only a TASK process type stores its task
        // package under current_taskp; if the entry list is empty, nothing is cached and the check
        // still runs.
        if (CollectionUtils.isNotEmpty(param.getRptEntryDtoList())) {
            ReportEntryDto reportEntryDto = param.getRptEntryDtoList().get(0);
            if (ProcessTypeEnum.TASK == reportEntryDto.getProcessType()) {
                getView().getPageCache().put("current_taskp", String.valueOf(reportEntryDto.getTaskPkgId()));
            }
        }

        // The command is initialised with the view before the check, and the result display runs
        // last, after the check has finished.
        BgExamineCheckCommand bgExamineCheckCommand = new BgExamineCheckCommand(cmd);
        bgExamineCheckCommand.init(getView());
        bgExamineCheckCommand.checkCurReportExamine(param.getModelId(), formPlugin.getReportProcessPlugin(), getView());
        new ExamineReportClickEvt("", this.getView(), formPlugin).showExamineResult(param);
    }
}
