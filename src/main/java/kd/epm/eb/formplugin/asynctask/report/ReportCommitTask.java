/*
 * Runs report submission, or only the examine check, as a background job against the form view
 * that launched it. doExecute reads flags and Base64-serialized bill objects from the parameter
 * map. In check-only mode it just runs the examine check. Otherwise it checks the report template,
 * then non-null metrics, then the examine check unless a system parameter or flag skips it. It
 * then submits through the central bill path or opens the dimension range selection form. Outcomes
 * reach the view through page cache flags and error displays.
 */
package kd.epm.eb.formplugin.asynctask.report;

import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.eb.business.approveBill.CommitCheck;
import kd.epm.eb.business.job.viewplugintask.AbstractViewPluginTask;
import kd.epm.eb.common.approveBill.ApproveBillCommon;
import kd.epm.eb.common.approveBill.CentralBillRptSubmitHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.approveBill.Entity.CentralBillFilterInfo;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.examine.enums.ExamineExecTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.approveBill.CommitCommandUtil;
import kd.epm.eb.formplugin.approveBill.CommitExaminCheck;
import kd.epm.eb.formplugin.approveBill.MetricNotNullCheck;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;

/**
 * description: 提交任务
 */
public class ReportCommitTask extends AbstractViewPluginTask {

    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        super.doExecute(requestContext, paramMap);

        // Both flags are unboxed later, isOnlyExamineCheck in the if below and isNotCheckExamine
        // when passed as a primitive, so a missing key throws NullPointerException.
        Boolean isOnlyExamineCheck = (Boolean) paramMap.get("isOnlyExamineCheck");
        Boolean isNotCheckExamine = (Boolean) paramMap.get("isNotCheckExamine");
        ApproveBillSubMitInfo bgmBill = (ApproveBillSubMitInfo) SerializationUtils.deSerializeFromBase64((String)paramMap.get("bgmBill"));
        CentralBillFilterInfo centralBillFilterInfo = (CentralBillFilterInfo) SerializationUtils.deSerializeFromBase64((String) paramMap.get("centralBillFilterInfo"));
        // The launching plugin must implement IBgTaskExecutePlugin, since it is passed into every
        // check.
        IBgTaskExecutePlugin formPlugin = (IBgTaskExecutePlugin) getPlugin();
        if(isOnlyExamineCheck){
            checkExamineIsOk(ExamineExecTypeEnum.CheckInList, formPlugin, centralBillFilterInfo, bgmBill, isNotCheckExamine, getView());
        }else {
            // The flag is set only while the checks run, so code reading the form's custom params
            // during them sees it.
            getView().getFormShowParameter().setCustomParam("needCheckMetricNotNull", true);

            OperationResult result = new OperationResult();
            ApproveBillInfo approveBillInfo = (ApproveBillInfo) SerializationUtils.deSerializeFromBase64((String) paramMap.get("approveBillInfo"));
            // A true return means the template check failed; the errors collected in result are
            // shown and no further checks or submission run.
            if (new CommitCheck().checkCommitRptTempNotValiad(bgmBill, approveBillInfo, result)) {
                CommitCommandUtil.showErrInfo(result, getView());
            } else if(checkMetricNotNull(formPlugin, centralBillFilterInfo, bgmBill, getView())) {
                // When SUBMIT_NOT_EXAMINE is 1 the examine check is skipped entirely, because the
                // || short-circuits.
                boolean submitNotExamine = submitNotExamine();
                if (submitNotExamine || checkExamineIsOk(ExamineExecTypeEnum.Commit, formPlugin, centralBillFilterInfo, bgmBill, isNotCheckExamine, getView())) {
                    Long reportId = IDUtils.toLong(paramMap.get("reportId"));
                    // False means no central bill, so isexcelkip is cached and the dimension range
                    // form opens with a close callback to the plugin; for a central bill
                    // isCentralBill is cached even when its submission showed an error.
                    if (!submit4CentralBill(result, approveBillInfo, reportId, getView())) {
                        getView().getPageCache().put("isexcelkip", "1");
                        CommitCommandUtil.showConfirmFormWithCloseCallBack(bgmBill, getView(), "bgm_dimrangeselect", getPlugin());
                    } else {
                        getView().getPageCache().put("isCentralBill", "1");
                    }
                }
            }

            // Removed on every normal exit from this branch, including when a check fails.
            getView().getFormShowParameter().getCustomParams().remove("needCheckMetricNotNull");
        }
    }

    /**
     * Returns true without running the batch check when isNotCheckExamine is true; otherwise the
     * batch check's result decides.
     */
    private boolean checkExamineIsOk(ExamineExecTypeEnum execTypeEnum, IBgTaskExecutePlugin formPlugin, CentralBillFilterInfo refBillFilterInfo, ApproveBillSubMitInfo bgmBill, boolean isNotCheckExamine, IFormView formView) {
        return isNotCheckExamine || new CommitExaminCheck().batchCheckExamine(execTypeEnum, refBillFilterInfo, bgmBill, formView, formPlugin);
    }

    private boolean checkMetricNotNull(IBgTaskExecutePlugin formPlugin, CentralBillFilterInfo refBillFilterInfo, ApproveBillSubMitInfo bgmBill, IFormView formView) {
        return new MetricNotNullCheck().batchCheckExamine(ExamineExecTypeEnum.Commit, refBillFilterInfo, bgmBill, formView, formPlugin);
    }

    /**
     * Returns true only when the first SUBMIT_NOT_EXAMINE row in t_eb_param has fvalue exactly
     * "1". A missing table, missing row or any exception gives false, so the examine check runs by
     * default.
     */
    public static boolean submitNotExamine(){
        boolean verify = false;
        try {
            if(SqlBatchUtils.hasTable("T_EB_PARAM")){
                SqlBuilder sql = new SqlBuilder();
                sql.append("select fid, fvalue from t_eb_param where fnumber = ?", "SUBMIT_NOT_EXAMINE");
                try (DataSet ds = DB.queryDataSet("queryParams", BgBaseConstant.epm, sql)) {
                    if (ds != null && ds.hasNext()) {
                        Row row = ds.next();
                        verify = StringUtils.equals("1", row.getString("fvalue"));
                    }
                }
            }
        } catch (Exception e){

        }
        return verify;
    }

    /**
     * Returns false only when approveBillInfo is null or not a central bill; every central-bill
     * case returns true, whether submission succeeded, failed or was rejected as a duplicate.
     */
    private boolean submit4CentralBill(OperationResult result, ApproveBillInfo approveBillInfo,
                                       Long reportId, IFormView formView) {
        if (approveBillInfo == null || !approveBillInfo.isCentralBill()) {
            return false;
        }
        // The set holds the report process ids of this bill still awaiting submission; reportId
        // absent means it was already submitted.
        Set<Long> notSubmitRptProcessIds = CentralBillRptSubmitHelper.getNotSubmitRptProcessIds(approveBillInfo.getBillId());
        if (!notSubmitRptProcessIds.contains(reportId)) {

            String title = ResManager.loadKDString("提交失败：", "BgApplyBillPlugin_8", "epm-eb-formplugin");
            ApproveBillCommon.addErrIntoResult(title, ResManager.loadKDString("当前报表已提交，不允许重复提交。", "CommitCommandBGMTask_0", "epm-eb-formplugin"), result);
            CommitCommandUtil.showErrInfo(result, formView);
        } else if (notSubmitRptProcessIds.size() > 1) {
            CentralBillRptSubmitHelper.markRptSubmit(approveBillInfo.getBillId(), reportId);
        } else {
            OperateOption op = OperateOption.create();
            OperationResult operationResult = OperationServiceHelper.executeOperate("submit", "eb_approvebill", new Object[]{approveBillInfo.getBillId()}, op);
            if (!operationResult.isSuccess()) {
                CommitCommandUtil.showErrInfo(operationResult, formView);
            }
        }
        return true;
    }

}
