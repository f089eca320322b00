/*
 * Opens the central audit list for the bill linked to the selected reports. beforeExecute fills
 * reportBillMap from the current selection and rejects it unless every report is linked to the
 * same single bill. doExecute then hands that map to CentralOptimization, so beforeExecute must
 * run first.
 */
package kd.epm.eb.formplugin.workbench.event.main;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.AbstractReportClickEvt;

public class ViewCentralReportClickEvt extends AbstractReportClickEvt{

    /**
     * Maps each selected report process id to its linked bill id; it is set in beforeExecute and
     * read in doExecute.
     */
    private Map<Long, Long> reportBillMap;

    public ViewCentralReportClickEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public boolean beforeExecute(CommandParam param) {
        reportBillMap = ApproveOptimization.getInstance().getSelectedReportProcessIdSet(getFormView());

        if (CollectionUtils.isEmpty(reportBillMap)) {
            getFormView().showTipNotification(ResManager.loadKDString("请选择需要操作的数据", "ReportPreparationListPlugin_52", "epm-eb-formplugin"));
            return false;
        }
        // Collects the distinct bill ids. For example, reports mapped to 5 and 5 give {5} and
        // pass, while 5 and 7 give {5, 7} and are rejected below.
        Set<Long> approveBills = new HashSet<>(reportBillMap.values());
        // A bill id of 0 marks a report with no linked bill.
        if (approveBills.contains(0L)) {
            getFormView().showTipNotification(ResManager.loadKDString("选择的报表存在未关联单据的报表。", "ReportPreparationListPlugin_53", "epm-eb-formplugin"));
            return false;
        }
        if (approveBills.size() > 1) {
            getFormView().showTipNotification(ResManager.loadKDString("不能同时查看多个单据的归口审核表。", "ReportPreparationListPlugin_54", "epm-eb-formplugin"));
            return false;
        }

        // The base class checks still apply once these checks pass.
        return super.beforeExecute(param);
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        CentralOptimization.getInstance().openCentralApproveList(getFormView(), param.getModelId(), reportBillMap, getParentPlugin().getPluginName(), false);
        return null;
    }
}
