/*
 * Switches the page from the examine-report panel back to the report list once the examine report
 * closes, and removes the isShowExamineReportList page-cache entry. The command parameter is not
 * read and the result is always an empty map.
 */
package kd.epm.eb.formplugin.workbench.command.closecallback;

import java.util.Collections;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.formplugin.workbench.command.AbstractReportCommand;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;

public class ExamineReportCloseCallBack extends AbstractReportCommand {

    public ExamineReportCloseCallBack(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public Map<String, Object> doExecute(CommandParam ignore) {
        getFormView().setVisible(true, "reportlistpanel");
        getFormView().setVisible(false, "examinereportpanel");
        getFormView().getPageCache().remove("isShowExamineReportList");
        return Collections.emptyMap();
    }
}
