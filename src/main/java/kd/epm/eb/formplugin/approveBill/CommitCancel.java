/*
 * Withdraws the submission of budget approval bills from a report or task form, showing a tip and
 * stopping whenever a check fails. The constructor takes the form view from the plugin, and every
 * later message goes to that view. cancelCommit runs its checks in a fixed order: there must be a
 * positive bill id, the parent organisation must not be in approval, and no approval adjustment
 * may exist unless the model parameter allows withdrawal. Only then does doUnsubmit run the
 * unsubmit operation on the bills. A per-user cache flag is set just before that operation.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.approveBill.ApproveBillCommon;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;

/**
 * 提交撤销
 */
public class CommitCancel {

    private IFormView formView = null;

    private IFormPlugin formPlugin = null;

    public CommitCancel(IFormPlugin formPlugin) {
        this.formPlugin = formPlugin;
        // Any plugin that is not an IReportBySchemePlugin is cast to IBgTaskExecutePlugin, so a
        // plugin of another type throws ClassCastException here.
        formView = (formPlugin instanceof IReportBySchemePlugin ? ((IReportBySchemePlugin) this.formPlugin).getView() : ((IBgTaskExecutePlugin) this.formPlugin).getView());
    }

    /**
     * 单据提交撤销
     */
    public void cancelCommit(ApproveBillSubMitInfo bgmBill) {
        //取得表头数据
        Set<Long> approveBillIds = ApproveBillCommon.getApproveBillIds(bgmBill.getRptTemps());
        // Stops unless at least one id is greater than zero; for example, an id set holding only 0
        // shows the tip.
        if (approveBillIds == null || approveBillIds.size() <= 0
                || approveBillIds.parallelStream().filter(e -> e.compareTo(0L) > 0).count() <= 0L) {
            formView.showTipNotification(ResManager.loadKDString("没有需要撤销提交的单据。", "CommitCancel_02", "epm-eb-formplugin"));
            return;
        }
        //集团上报的单据数量
        int centralSubBillCounts = ApproveBillHelper.getCentralSubBillCounts(approveBillIds);
        //判断上级组织是否已经提交
        if (checkParentSubmit(approveBillIds, bgmBill) && (centralSubBillCounts != approveBillIds.size())) {
            formView.showTipNotification(ResManager.loadKDString("上级组织已经提交，不允许撤销或反审核。", "ApproveBillStatusCheck_02", "epm-eb-business"));
            return;
        }
        //获取全局参数
        ApproveBillSubMitDim submitDims = bgmBill.getSubmitDims();
        AdjustParam adjustParam = CommonUtils.getAdjustParam(submitDims.getModelId());
        // 存在审批调整数则不允许撤销提交；参数允许撤销时不校验
        if(!adjustParam.isCanunsubmit()) {
            // Ids that IDUtils treats as null are dropped before the adjustment-record lookup.
            Set<Long> approveBills = approveBillIds.stream().filter(k -> IDUtils.isNotNull(k)).collect(Collectors.toSet());
            //判断是否存在审批调整数
            Set<Long> hasAdjs = AdjustRecordHelper.hasAdjustRecords(submitDims.getModelId(), approveBills);
            if (hasAdjs.isEmpty() == false) {
                StringBuilder stringBuilder = new StringBuilder(ResManager.loadKDString("以下报表已被审批调整，撤销失败。", "CommitCancel_03", "epm-eb-formplugin"));
                int index = 1;
                // Only templates whose bill has adjustment records are listed, numbered from 1 and
                // joined by "；". For templates A and B this appends "1.A；2.B" and then the closing
                // "。".
                for (ApproveBillRptTemp rptTemp : bgmBill.getRptTemps()) {
                    if (hasAdjs.contains(rptTemp.getApproveBillId())) {
                        if (index != 1) {
                            stringBuilder.append("；");
                        }
                        stringBuilder.append(String.format("%s.%s", index++, rptTemp.getTempName()));
                    }
                }
                stringBuilder.append("。");
                formView.showTipNotification(stringBuilder.toString());
                return;
            }
        }
        // The whole id set is passed, not the filtered set used for the adjustment check.
        doUnsubmit(bgmBill, approveBillIds.toArray());
    }

    /**
     * 判断上级组织是否已经提交
     */
    private Boolean checkParentSubmit(Set<Long> approveBillIds, ApproveBillSubMitInfo bgmBill) {
        ApproveBillSubMitDim submitDims = bgmBill.getSubmitDims();
        Long modelId = submitDims.getModelId();
        Set<Long> tempIds = submitDims.getTempIds();
        Long viewId = submitDims.getViewId();
        //构建维度信息
        Map<String, Long> dimMembers = new HashMap<>(16);
        dimMembers.put(SysDimensionEnum.BudgetPeriod.getNumber(), submitDims.getYearPeriodId());
        dimMembers.put(SysDimensionEnum.Version.getNumber(), submitDims.getVersionId());
        dimMembers.put(SysDimensionEnum.DataType.getNumber(), submitDims.getDataTypeId());
        dimMembers.put(SysDimensionEnum.Entity.getNumber(), submitDims.getOrgId());

        // A null result means no parent entity is in approval, and any non-null value counts as
        // submitted.
        Long parentApproveResult = ApproveUtils.getInstance().isParentEntityInApprove(dimMembers, new ArrayList<>(tempIds), modelId, viewId);
        return parentApproveResult != null;
    }

    /**
     * 单据撤销
     */
    private void doUnsubmit(ApproveBillSubMitInfo bgmBill, Object[] approveBills) {
        // 没有需要撤销的单据
        if (approveBills == null || approveBills.length == 0) {
            return;
        }

        OperateOption op = OperateOption.create();
        op.setVariableValue("currbizappid", "bgm");
        // The "fromreport" variable is sent only when the form was not opened as an approval bill.
        if (!isApproveBill()) {
            op.setVariableValue("fromreport", "fromreport");
        }
        // The flag is keyed by user id and expires after 30 seconds. It stays in place on success
        // and is removed on failure.
        Cache.get().set("cache_bill_revoke_" + UserUtils.getUserId(), "1", 30, TimeUnit.SECONDS);

        OperationResult operationResult = OperationServiceHelper.executeOperate("unsubmit01", "eb_approvebill", approveBills, op);
        if (operationResult.isSuccess()) { // 撤销成功
            formView.showSuccessNotification(ResManager.loadKDString("撤销成功", "CommitCommand_0", "epm-eb-formplugin"));
        } else { // 撤销失败--弹出错误提示信息
            formView.showOperationResult(operationResult);
            Cache.get().remove("cache_bill_revoke_" + UserUtils.getUserId());
        }
    }

    /**
     * Returns true only when the custom parameter "approveBill" is the string "1" or "2". Any
     * other value, including a non-string value such as the integer 1, gives false.
     */
    private boolean isApproveBill() {
        Map<String, Object> customParams = formView.getFormShowParameter().getCustomParams();
        if (customParams.get("approveBill") != null) {
            if ("1".equals(customParams.get("approveBill")) || "2".equals(customParams.get("approveBill"))) {
                return true;
            }
        }

        return false;
    }


}
