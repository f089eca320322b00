/*
 * Handles attachment commands on the report opened in the workbench, using the report process id
 * cached under "current_report_id". For the delete command, beforeExecute shows a yes/no
 * confirmation when deletion is allowed and stops there, leaving the deletion to the parent
 * plugin's DEL_REPORT_ATTACHE_CONFIRM callback. For other commands it requires a saved
 * eb_reportprocess record. doExecute then opens the attachment view, for workbench parents only.
 */
package kd.epm.eb.formplugin.workbench.event.report;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.workbench.WorkbenchReportPlugin;
import kd.epm.eb.formplugin.workbench.command.ReportCommandEnum;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.AbstractReportClickEvt;
import kd.epm.eb.formplugin.workbench.helper.WorkbenchReportProcessHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

/**
 * @title 查看/上传附件
 */
public class AttachementClickEvt extends AbstractReportClickEvt{
    public AttachementClickEvt(String cmd, IFormView view, IFormPlugin parentPlugin) {
        super(cmd, view, parentPlugin);
    }

    @Override
    public boolean beforeExecute(CommandParam param) {
        //删除附件：可删除时先弹出确认；其他操作：校验报表实例存在且已保存
        String reportProcessId = getFormView().getPageCache().get("current_report_id");
        // If deletion is not allowed, no confirmation is shown and true is returned, so doExecute
        // opens the attachment view instead.
        if ("btn_delattachement".equals(getCmd())){
            Boolean canDel = getReportProcessPlugin().canDelAttachement(IDUtils.toLong(reportProcessId));
            if (canDel) {
                getFormView().showConfirm(ResManager.loadKDString("删除后附件将无法恢复，请确认。", "BgTaskExecutePlugin_68", "epm-eb-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(ReportCommandEnum.DEL_REPORT_ATTACHE_CONFIRM.getCmd(),getParentPlugin()));
                return false;
            }
        }else {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(IDUtils.toLong(reportProcessId), "eb_reportprocess");
            if (dynamicObject == null) {
                getFormView().showTipNotification(ResManager.loadKDString("没有报表实例。", "AbstractMultiReportPlugin_155", "epm-eb-budget", new Object[0]));
                return false;
            }
            String status = dynamicObject.getString("status");
            // An UNSTARTED status marks a report instance that has not been saved yet, so upload
            // is refused until it is.
            if (StringUtils.equals(status, BgTaskStateEnum.UNSTARTED.getNumber())) {
                getFormView().showTipNotification(ResManager.loadKDString("请先保存报表，再上传附件。", "AbstractMultiReportPlugin_116", "epm-eb-budget", new Object[0]));
                return false;
            }
        }
        return true;
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        AbstractReportPlugin reportProcessPlugin = getReportProcessPlugin();
        if (reportProcessPlugin == null) return null;

        // Parents other than WorkbenchReportPlugin open nothing, and a missing report process
        // plugin has already returned null above.
        if (getParentPlugin() instanceof WorkbenchReportPlugin) {
            String pageMembersKey = reportProcessPlugin.getPageMembersKey();
            WorkbenchReportProcessHelper reportProcessHelper = new WorkbenchReportProcessHelper((WorkbenchReportPlugin) this.getParentPlugin());
            Boolean isReadOnly = reportProcessHelper.isReportCanEdit();
            // The last argument is the negation of isReportCanEdit(), so it is true when the
            // report cannot be edited. Upload results come back through the
            // "callback_upload_attchement" key.
            reportProcessPlugin.showAttchement(pageMembersKey, "callback_upload_attchement",
                    AttachementTypeEnum.TEMPLATE.getValue(), !isReadOnly);
        }
        return null;
    }
}
