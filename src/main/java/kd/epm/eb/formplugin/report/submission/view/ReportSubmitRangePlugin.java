/*
 * Reads the serialized submit list handed to the page and runs each organization's submit through
 * the optional prepared and examine checks. It creates approval bills for the submits that pass,
 * then submits every created bill in one call. Organizations skipped as unprepared are named
 * together in one tip. Those failing the examine check get no tip from this method.
 */
package kd.epm.eb.formplugin.report.submission.view;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.approveBill.ApproveBillAutoCreate;
import kd.epm.eb.business.approveBill.helper.ApproveBillSubmitHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.examine.enums.ExamineExecTypeEnum;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.approveBill.CommitExaminCheck;

/**
 * The page that submits the reports of several organizations at once (a background task runs the
 * submit): its "rptinfo" (serialized) holds one submit per organization.
 */
public class ReportSubmitRangePlugin extends AbstractFormPlugin {

    /**
     * Submits each organization's reports in a new approval bill; with needCheckPrepared an
     * organization whose reports are not all prepared is left out, with needCheckExamine one
     * whose reports fail the examine check.
     */
    @SuppressWarnings("unchecked")
    public void executeSubmitReportTask(Boolean needCheckExamine, Boolean needCheckPrepared) {
        // The "rptinfo" parameter is a serialized string, and the cast to a list of submits is
        // unchecked. A payload of another kind fails only when the loop reads an element.
        List<ApproveBillSubMitInfo> submits = (List<ApproveBillSubMitInfo>) ObjectSerialUtil.deSerializedBytes(
                (String) getView().getFormShowParameter().getCustomParam("rptinfo"));
        Set<Long> billIds = new HashSet<>();
        List<String> unprepared = new ArrayList<>();
        // This is overwritten on every pass, even for a submit that is then skipped. The final
        // submit call therefore uses the model of the last submit for all bills.
        Long modelId = null;
        for (ApproveBillSubMitInfo submit : submits) {
            modelId = submit.getSubmitDims().getModelId();
            // Both flags are unboxed, so callers must pass non-null values. The prepared check
            // runs first, so an unprepared organization never reaches the examine check.
            if (needCheckPrepared && !isPrepared(submit)) {
                unprepared.add(String.valueOf(submit.getSubmitDims().getOrgId()));
                continue;
            }
            if (needCheckExamine && !new CommitExaminCheck().batchCheckExamine(ExamineExecTypeEnum.Commit, null, submit, getView(), null)) {
                continue;
            }
            for (Object bill : new ApproveBillAutoCreate().createApproveBillAuto(submit)) {
                billIds.add(((DynamicObject) bill).getLong("id"));
            }
        }
        // Organization ids are joined with "、"; for example, 101 and 102 appear as "101、102" in
        // the tip.
        if (!unprepared.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("组织%s存在未编制的报表，未提交。", "ReportSubmitRangePlugin_0", "epm-eb-formplugin",
                    String.join("、", unprepared)));
        }
        // When no bill was created, nothing is submitted.
        if (!billIds.isEmpty()) {
            ApproveBillSubmitHelper.getInstance().submitApproveBillWithShowMessage(getView(), getBizAppId(), "eb_approvebill", modelId, billIds,
                    OperateOption.create());
        }
    }

    /**
     * Returns false as soon as any template status is null or equals UNPREPARED's number. A submit
     * with no templates counts as prepared.
     */
    private static boolean isPrepared(ApproveBillSubMitInfo submit) {
        for (ApproveBillRptTemp temp : submit.getRptTemps()) {
            if (temp.getStatus() == null || BgTaskStateEnum.UNPREPARED.getNumber().equals(temp.getStatus())) {
                return false;
            }
        }
        return true;
    }
}
