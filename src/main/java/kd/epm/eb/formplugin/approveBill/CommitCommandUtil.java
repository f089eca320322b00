package kd.epm.eb.formplugin.approveBill;

import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.bos.form.IPageCache;
import java.util.Map;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;
import kd.epm.eb.common.utils.ObjectSerialUtil;

/**
 * Steps of submitting reports to approval shared by the pages: the confirmation forms they open
 * (their answer comes back to the page's close callback) and the errors of a refused submit.
 */
public final class CommitCommandUtil {

    private CommitCommandUtil() {
    }

    /** Shows why the submit was refused: the result's message with the errors it collected. */
    public static void showErrInfo(OperationResult result, IFormView view) {
        if (result == null || view == null) {
            return;
        }
        List<String> details = new ArrayList<>(4);
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            if (info.getMessage() != null) {
                details.add(info.getMessage());
            }
        }
        String title = result.getMessage() != null ? result.getMessage()
                : ResManager.loadKDString("提交失败。", "CommitCommandUtil_0", "epm-eb-formplugin");
        if (details.isEmpty()) {
            view.showErrorNotification(title);
        } else {
            view.showMessage(title, String.join("\n", details), MessageTypes.Default);
        }
    }

    /**
     * Opens the form (a modal) that confirms the range of the submit, with the reports to submit
     * ("rptinfo", serialized); its answer comes back to the plug-in under the form's id.
     */
    public static void showConfirmFormWithCloseCallBack(List<ApproveBillSubMitInfo> submitInfos, IFormView view,
            String formId, IFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("rptinfo", ObjectSerialUtil.toByteSerialized(submitInfos));
        String submitType = view.getPageCache().get("submitType");
        if (submitType != null) {
            parameter.setCustomParam("submitType", submitType);
        }
        parameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        view.showForm(parameter);
    }

    /** The same for one submit. */
    public static void showConfirmFormWithCloseCallBack(ApproveBillSubMitInfo submitInfo, IFormView view, String formId, IFormPlugin plugin) {
        showConfirmFormWithCloseCallBack(Collections.singletonList(submitInfo), view, formId, plugin);
    }

    /**
     * Opens the confirmation that lists the reports not prepared yet and lets the user stop being
     * asked; its answer ({"result": "true"/"false", "notprompt": ...}) comes back to the plug-in
     * under the action id.
     */
    public static void showNotPromptConfirmWithCloseCallBack(List<ApproveBillRptTemp> unPreparedList, IFormView view,
            String formId, IFormPlugin plugin, String tip, String actionId, Long modelId, Long orgViewId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("tip", tip);
        parameter.setCustomParam("modelId", modelId);
        parameter.setCustomParam("orgViewId", orgViewId);
        parameter.setCustomParam("rptTemps", ObjectSerialUtil.toByteSerialized(unPreparedList));
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        view.showForm(parameter);
    }

    /**
     * When a parent organization may not be submitted on its own: the message naming the reports
     * of its organizations below (same templates, period, version and data type) not yet submitted;
     * empty when there are none.
     */
    public static String checkChildrenApproveBill(ApproveBillSubMitInfo submitInfo) {
        List<String> reports = getNotSubmitChildReports(submitInfo);
        if (reports.isEmpty()) {
            return "";
        }
        return ResManager.loadKDString("下级组织存在未提交的报表，不能单独提交上级组织：%s", "CommitCommandUtil_1", "epm-eb-formplugin",
                String.join("、", reports));
    }

    /**
     * After the parent's bills were submitted (their ids): the reports of its organizations below
     * that go along with them, one a line; empty when nothing was submitted or none goes along.
     */
    public static String checkChildPassiveCommit(ApproveBillSubMitInfo submitInfo, List<Object> successPkIds) {
        if (successPkIds == null || successPkIds.isEmpty()) {
            return "";
        }
        return String.join("\n", getNotSubmitChildReports(submitInfo));
    }

    private static List<String> getNotSubmitChildReports(ApproveBillSubMitInfo submitInfo) {
        ApproveBillSubMitDim dims = submitInfo.getSubmitDims();
        Set<Long> children = MemberHelper.getEntityIdSetByView(ModelCacheContext.getOrCreate(dims.getModelId()), dims.getViewId(),
                dims.getOrgId(), RangeEnum.ALL_EXCLUDE.getIndex());
        List<String> reports = new ArrayList<>();
        if (children.isEmpty() || dims.getTempIds() == null || dims.getTempIds().isEmpty()) {
            return reports;
        }
        QFilter filter = new QFilter("model", "=", dims.getModelId()).and("entity", "in", children).and("template", "in", dims.getTempIds())
                .and("period", "=", dims.getYearPeriodId()).and("version", "=", dims.getVersionId()).and("datatype", "=", dims.getDataTypeId());
        for (DynamicObject row : QueryServiceHelper.query("eb_reportprocess", "status,approvebill,entity.name,template.name", filter.toArray())) {
            String status = row.getString("status");
            if (row.getLong("approvebill") == 0L && !BgTaskStateEnum.UNDERWAY.getNumber().equals(status)
                    && !BgTaskStateEnum.COMPLETED.getNumber().equals(status)) {
                reports.add(row.getString("entity.name") + "-" + row.getString("template.name"));
            }
        }
        return reports;
    }

    /**
     * The answer of the confirmation of a submit with reports not prepared yet: the user's choice
     * not to be asked again is kept, and on "true" the page's reports are submitted (the report
     * preparation list's or the task page's submit).
     */
    public static void doCommitByNotPromptConfirm(Map<String, Object> returnData, Long modelId, Long userId, IPageCache pageCache,
                                                  IFormView view, IBgTaskExecutePlugin plugin) {
        ApproveBillUtil.saveUserSelNotPrompt(returnData, modelId, userId);
        if ("true".equals(String.valueOf(returnData.get("result")))) {
            CommitCommandBGMTask command = plugin instanceof IReportBySchemePlugin ? new CommitCommandBGMReport("commit") : new CommitCommandBGMTask("commit");
            command.execute(plugin);
        }
    }
}
