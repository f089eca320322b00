/*
 * Runs a currency conversion for the open report after the user picks a scope in the callback
 * form. The returned key "report" converts over all dimension members of the report, while
 * "entity" converts over its version and entity members. Any other key runs no conversion but
 * still shows the completion tip and refreshes. The report must have exactly one version member.
 * Conversion errors of the expected kind become a tip, and any other error is raised as a business
 * exception.
 */
package kd.epm.eb.formplugin.workbench.command.closecallback;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.currencyConvert.CurrencyConvertException;
import kd.epm.eb.business.currencyConvert.CurrencyConvertServiceImpl;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.formplugin.workbench.command.AbstractReportCommand;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * @Description 货币折算回调
 */
public class CurrencyConvertCloseCallBack extends AbstractReportCommand {

    public CurrencyConvertCloseCallBack(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        long modelId = param.getModelId();
        AbstractReportPlugin reportProcessPlugin = this.getReportProcessPlugin();
        ClosedCallBackEvent closedCallBackEvent = this.getClosedCallBackEvent();
        Object returnData = closedCallBackEvent.getReturnData();
        // Returns quietly when there is no report plugin or when the form returned nothing or an
        // empty value, for example when it was cancelled.
        if (reportProcessPlugin == null || returnData == null || StringUtils.isEmpty(returnData.toString())) {
            return null;
        }
        String paramKey = returnData.toString();
        IEbSpreadManager spreadManager = reportProcessPlugin.getSpreadManager();
        BgTemplate templateBaseInfo = reportProcessPlugin.getTemplateModel().getTemplateBaseInfo();
        Long datasetId = templateBaseInfo.getDatasetID();
        Map<String, Set<String>> allDimensionWithMembers = spreadManager.getAlldimensionWithMembers();
        Set<String> versionSet = allDimensionWithMembers.get(SysDimensionEnum.Version.getNumber());
        // This check runs before the try block, so when the version set is missing or has two or
        // more members, the CurrencyConvertException goes straight to the caller instead of being
        // shown as a tip.
        if (versionSet == null || versionSet.size() != 1) {
            throw new CurrencyConvertException(ResManager.loadKDString("报表存在多个版本，不允许折算。", "BgCurrencyConvertCommand_0", "epm-eb-formplugin"));
        }
        try {
            if ("report".equals(paramKey)) {
                CurrencyConvertServiceImpl.getInstance().executeConvertByRange(modelId, datasetId, templateBaseInfo.getNumber(), allDimensionWithMembers);
            } else if ("entity".equals(paramKey)) {
                // In the entity scope only the version and entity member sets are passed. The
                // entity set may be null if the report has no entity dimension.
                Set<String> entitySet = allDimensionWithMembers.get(SysDimensionEnum.Entity.getNumber());
                CurrencyConvertServiceImpl.getInstance().executeConvertByEntity(modelId, datasetId, templateBaseInfo.getNumber(), versionSet, entitySet);
            }
            getFormView().showTipNotification(ResManager.loadKDString("折算完毕，请在折算表中检查数据准确性。", "BgTaskExecutePlugin_72", "epm-eb-formplugin"));
            this.doRefreshOperation();
        } catch (CurrencyConvertException e) {
            log.error(e);
            getFormView().showTipNotification(e.getMessage());
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ResManager.loadResFormat("执行货币折算出错“%1”,详情请查看货币折算日志。", "BgTaskExecutePlugin_73", "epm-eb-formplugin", e.getMessage()));
        }
        return null;
    }

}
