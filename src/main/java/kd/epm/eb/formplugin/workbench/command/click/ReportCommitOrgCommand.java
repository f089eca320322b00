/*
 * Reuses the whole validation and confirm flow of the report commit command, changing only how the
 * candidate reports are collected so that they are grouped for submission by organisation.
 */
package kd.epm.eb.formplugin.workbench.command.click;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;

/**
 * 工作台报表按组织批量提交
 */
public class ReportCommitOrgCommand extends ReportCommitCommand {

    public ReportCommitOrgCommand(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public List<ApproveBillSubMitInfo> getApproveBillSubMitInfoList(CommandParam commandParam, String btnKey, boolean isCommitOrg) {
        // Sets isCommitOrg to true in the custom parameters. The caller's button key and flag are
        // then replaced by the command name and true.
        commandParam.getCustomParam().put("isCommitOrg", "true");
        return super.getApproveBillSubMitInfoList(commandParam, getCmd(), true);
    }
}
