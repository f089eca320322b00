/*
 * Withdraws the submission of the report that is currently open. beforeExecute finds the report
 * process from the page cache key "current_report_id" and reads its approval bill. It then blocks
 * the revoke when there is no bill, when a parent organization has already submitted, or when the
 * model forbids unsubmitting and the bill has approval adjustment records. The bill id is kept in
 * an instance field, and doExecute runs the "unsubmit01" operation on it, so doExecute depends on
 * beforeExecute having run first on the same instance.
 */
package kd.epm.eb.formplugin.workbench.event.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.AbstractReportClickEvt;

public class ReportRevokeClickEvt extends AbstractReportClickEvt {

    /**
     * 审批单id
     */
    private Long approveBillId;

    public ReportRevokeClickEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }


    /**
     * 前置处理
     */
    @Override
    public boolean beforeExecute(CommandParam param) {

        // The report process id comes from the page cache, not from the command parameter. If no
        // report process row matches, the command stops without any message.
        Long reportId = IDUtils.toLong(this.getFormView().getPageCache().get("current_report_id"));
        DynamicObject reportProcess = QueryServiceHelper.queryOne("eb_reportprocess", "id,approvebill", new QFilter[]{new QFilter("id", "=", reportId)});
        if (reportProcess == null) {
            return false;
        }
        // This sets the instance field that doExecute later reads; doExecute has no other source
        // for the bill id.
        approveBillId = reportProcess.getLong("approvebill");
        if (IDUtils.isNull(approveBillId)) {
            this.getFormView().showTipNotification(ResManager.loadKDString("没有需要撤销提交的单据。", "CommitCancel_02", "epm-eb-formplugin"));
            return false;
        }
        // Querying entry fields returns one row per bill entry, so tempList holds one row per
        // template in the bill.
        DynamicObjectCollection tempList = QueryServiceHelper.query("eb_approvebill", "entryentity.tempid,entryentity.tempid.name", new QFilter[]{new QFilter("id", "=", approveBillId)});
        // Keyed by template id, so entries that repeat a template collapse into one, and the last
        // name read wins.
        Map<Long, String> tempMap = new HashMap<>(tempList.size());
        for (DynamicObject temp : tempList) {
            // 模板ID,模板名称
            tempMap.put(temp.getLong("entryentity.tempid"), temp.getString("entryentity.tempid.name"));
        }
        // The bill's template ids limit the parent check to the same templates.
        if (checkParentSubmit(param, tempMap.keySet())) {
            this.getFormView().showTipNotification(ResManager.loadKDString("上级组织已经提交，不允许撤销或反审核。", "ApproveBillStatusCheck_02", "epm-eb-business"));
            return false;
        }
        // 可反提交不需要检查审批调整
        AdjustParam adjustParam = CommonUtils.getAdjustParam(param.getModelId());
        if (!adjustParam.isCanunsubmit()) {
            // 是否调整过，是不能撤销的
            Set<Long> approveBillIds = new HashSet<>(1);
            approveBillIds.add(approveBillId);
            // A non-empty result is taken to mean the bill has adjustment records.
            Set<Long> hasAdjustRecords = AdjustRecordHelper.hasAdjustRecords(param.getModelId(), approveBillIds);
            // 有审批调整的不允许撤销
            if (!hasAdjustRecords.isEmpty()) {
                // The message lists every template of the bill, not only the adjusted ones. Items
                // are numbered from 1 and joined with a full-width semicolon, so templates A and B
                // give "…1.A；2.B。". The order follows HashMap iteration.
                StringBuilder stringBuilder = new StringBuilder(ResManager.loadKDString("以下报表已被审批调整，撤销失败。", "CommitCancel_03", "epm-eb-formplugin"));
                int index = 1;
                for (Map.Entry<Long, String> rptTemp : tempMap.entrySet()) {
                    if (index != 1) {
                        stringBuilder.append("；");
                    }
                    stringBuilder.append(String.format("%s.%s", index++, rptTemp.getValue()));
                }
                stringBuilder.append("。");
                this.getFormView().showTipNotification(stringBuilder.toString());
                return false;
            }
        }
        // The base class check runs only after every revoke-specific check has passed.
        return super.beforeExecute(param);
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        // 单报表撤销
        Set<Long> approveBillIds = new HashSet<>(1);
        approveBillIds.add(approveBillId);
        OperateOption op = OperateOption.create();
        // These operation variables mark the unsubmit as coming from the report under app "bgm".
        op.setVariableValue("currbizappid", "bgm");
        op.setVariableValue("fromreport", "fromreport");
        // A per-user flag "cache_bill_revoke_<userId>" is set for 30 seconds before
        // executeOperate, so it is present while the operation runs. On success it is left to
        // expire; on failure it is removed straight away.
        kd.epm.eb.common.utils.cache.Cache.get().set("cache_bill_revoke_" + UserUtils.getUserId(), "1", 30, TimeUnit.SECONDS);
        OperationResult operationResult = OperationServiceHelper.executeOperate("unsubmit01", "eb_approvebill", approveBillIds.toArray(), op);
        if (operationResult.isSuccess()) {
            this.getFormView().showSuccessNotification(ResManager.loadKDString("撤销成功", "CommitCommand_0", "epm-eb-formplugin"));
            // The refresh_status custom operation runs only after a successful revoke.
            doCustomOperation("refresh_status");
        } else {
            Cache.get().remove("cache_bill_revoke_" + UserUtils.getUserId());
            this.getFormView().showOperationResult(operationResult);
        }
        return null;
    }

    /**
     * 检查父级组织是否已经提交过
     */
    private boolean checkParentSubmit(CommandParam param, Set<Long> templateIds) {
        Long modelId = param.getModelId();
        Long viewId = param.getOrgViewId();
        Map<String, Long> dimMembers = new HashMap<>(4);
        dimMembers.put(SysDimensionEnum.BudgetPeriod.getNumber(), param.getPeriodId());
        dimMembers.put(SysDimensionEnum.Version.getNumber(), param.getVersionId());
        dimMembers.put(SysDimensionEnum.DataType.getNumber(), param.getDatatypeId());
        dimMembers.put(SysDimensionEnum.Entity.getNumber(), param.getOrgId());
        // The period, version, data type and entity from the parameter form the member set. A
        // non-null result from isParentEntityInApprove counts as "parent already submitted".
        return ApproveUtils.getInstance().isParentEntityInApprove(dimMembers, new ArrayList<>(templateIds), modelId, viewId) != null;
    }
}
