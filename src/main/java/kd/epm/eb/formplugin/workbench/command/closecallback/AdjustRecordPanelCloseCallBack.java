/*
 * Handles closing of the adjustment record panel. When the page cache no longer holds
 * adjustrecord_page_id, it removes the remarkAdjrecord column from the report plugin. Otherwise it
 * leaves the column in place. It always returns null.
 */
package kd.epm.eb.formplugin.workbench.command.closecallback;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.formplugin.workbench.command.AbstractReportCommand;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;

/**
 * @Description 调整记录
 */
public class AdjustRecordPanelCloseCallBack extends AbstractReportCommand {

    public AdjustRecordPanelCloseCallBack(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        if (getFormView().getPageCache().get("adjustrecord_page_id") == null) {
            getReportProcessPlugin().removeRemarkCol("remarkAdjrecord", true);
        }
        return null;
    }

}
