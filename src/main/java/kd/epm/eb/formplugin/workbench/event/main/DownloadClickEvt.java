/*
 * Handles the download command by opening the download page through ApproveOptimization for the
 * command's model id. beforeExecute always returns true, so the base class checks are not applied.
 * doExecute returns an empty immutable map rather than null.
 */
package kd.epm.eb.formplugin.workbench.event.main;

import java.util.Collections;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.AbstractReportClickEvt;

public class DownloadClickEvt extends AbstractReportClickEvt {

    public DownloadClickEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public boolean beforeExecute(CommandParam param) {
        return true;
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        ApproveOptimization.getInstance().openDownloadPage(getFormView(), param.getModelId());
        return Collections.emptyMap();
    }
}
