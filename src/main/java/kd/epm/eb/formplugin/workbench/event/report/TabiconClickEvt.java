/*
 * Switches to the report tab named by the "operation" custom parameter. It applies the report-open
 * rate limiter, then runs the unsaved-changes confirm, and calls selectTab only when that check
 * returns true.
 */
package kd.epm.eb.formplugin.workbench.event.report;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.utils.lock.LimiterBizEnum;
import kd.epm.eb.common.utils.lock.LimiterLock;
import kd.epm.eb.formplugin.workbench.WorkbenchReportPlugin;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.AbstractReportClickEvt;
import kd.epm.eb.formplugin.workbench.helper.WorkbenchReportViewHelper;

public class TabiconClickEvt extends AbstractReportClickEvt {
    public TabiconClickEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {

        Map<String, String> customParam = param.getCustomParam();
        String operation = customParam.get("operation");

        // 限流处理
        LimiterLock.acquireAndReleas("LIMIT_REPORT_OPEN_EPM_EB", LimiterBizEnum.REPORT_OPEN);

        WorkbenchReportPlugin parentPlugin = (WorkbenchReportPlugin) getParentPlugin();
        // The callback key carries the target tab as "tabicon_callback#<operation>", so a confirm
        // callback can find out which tab was requested.
        boolean flag = WorkbenchReportViewHelper.checkModifyShowConfirmWithCancel(this.getFormView(), parentPlugin, "tabicon_callback#" + operation);

        if(!flag){
            return null;
        }
        WorkbenchReportViewHelper.selectTab(operation, this.getFormView(), this.getParentPlugin());

        return null;
    }
}
