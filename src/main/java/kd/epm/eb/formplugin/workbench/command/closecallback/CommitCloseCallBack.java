/*
 * Shows the outcome of a report submission once the submit form closes, then refreshes the page.
 * The returned data is JSON for a RptSubmitResult. Its embedded operation result, when present, is
 * shown in place of a plain success notice. A passive commit message, if there is one, is shown as
 * an extra message. A form closed without data does nothing.
 */
package kd.epm.eb.formplugin.workbench.command.closecallback;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.reportprocess.entity.dto.RptSubmitResult;
import kd.epm.eb.formplugin.workbench.WorkbenchReportPlugin;
import kd.epm.eb.formplugin.workbench.command.AbstractReportCommand;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;

import org.apache.commons.lang3.StringUtils;

/**
 * 工作台报表提交回调
 */
public class CommitCloseCallBack extends AbstractReportCommand {

    public CommitCloseCallBack(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        Object returnData = this.getClosedCallBackEvent().getReturnData();
        if (returnData != null) {
            // The returned value is read through toString() and parsed as JSON. The opResult field
            // is itself a JSON string that is parsed again into an OperationResult.
            RptSubmitResult returnDataMap = SerializationUtils.fromJsonString(returnData.toString(), RptSubmitResult.class);
            String operationResultStr = returnDataMap.getOpResult();
            if (operationResultStr != null) {
                OperationResult operationResult = SerializationUtils.fromJsonString(operationResultStr, OperationResult.class);
                this.getFormView().showOperationResult(operationResult);
            } else {
                this.getFormView().showSuccessNotification(ResManager.loadKDString("提交成功。", "ApproveBillList_001", "epm-eb-formplugin"));
            }

            String passiveCommitMsg = returnDataMap.getPassiveCommitMsg();
            // This message is shown in addition to the result above, not in place of it.
            if (StringUtils.isNotEmpty(passiveCommitMsg)) {
                this.getFormView().showMessage("", passiveCommitMsg, MessageTypes.Default);
            }

            // The refresh happens whether the submission succeeded or failed, as long as data was
            // returned.
            if (this.getParentPlugin() instanceof WorkbenchReportPlugin) { // 报表工作台列表页面处理
                this.doCustomOperation("refresh_status");
            } else {
                this.doRefreshOperation();
            }
        }
        return null;
    }

}
