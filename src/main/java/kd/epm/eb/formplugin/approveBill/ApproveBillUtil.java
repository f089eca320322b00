package kd.epm.eb.formplugin.approveBill;

import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.IPageCache;
import kd.bos.form.IFormView;
import java.util.stream.Collectors;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.enums.BgTaskStateEnum;

/**
 * Helpers of submitting reports to approval: the user's "do not ask again" choice of the submit
 * confirmation (per model, entity eb_userselnotprompt), and the current state of the reports to
 * submit.
 */
public final class ApproveBillUtil {

    private static final String NOT_PROMPT_ENTITY = "eb_userselnotprompt";

    private ApproveBillUtil() {
    }

    /** Whether the user asked not to be asked again before submitting unprepared reports of the model. */
    public static boolean isNoAgainPrompt(Long modelId, Long userId) {
        DynamicObject choice = QueryServiceHelper.queryOne(NOT_PROMPT_ENTITY, "notprompt", filter(modelId, userId).toArray());
        return choice != null && choice.getBoolean("notprompt");
    }

    /**
     * Keeps the choice the user made in the submit confirmation: its "notprompt" value ("true" when
     * the user asked not to be asked again).
     */
    public static void saveUserSelNotPrompt(Map<String, Object> returnData, Long modelId, Long userId) {
        if (returnData == null || modelId == null || userId == null) {
            return;
        }
        boolean notPrompt = "true".equalsIgnoreCase(String.valueOf(returnData.get("notprompt")));
        DynamicObject choice = BusinessDataServiceHelper.loadSingle(NOT_PROMPT_ENTITY, "id,model,user,notprompt",
                filter(modelId, userId).toArray());
        if (choice == null) {
            choice = BusinessDataServiceHelper.newDynamicObject(NOT_PROMPT_ENTITY);
            choice.set("model", modelId);
            choice.set("user", userId);
        }
        choice.set("notprompt", notPrompt);
        SaveServiceHelper.save(new DynamicObject[] {choice});
    }

    private static QFilter filter(Long modelId, Long userId) {
        return new QFilter("model", "=", modelId).and(new QFilter("user", "=", userId));
    }

    /** Brings the reports to submit up to date: their current status and template, from their report processes. */
    public static void updateRptInfos(List<ApproveBillRptTemp> rptTemps) {
        if (rptTemps == null || rptTemps.isEmpty()) {
            return;
        }
        Set<Long> ids = new HashSet<>(rptTemps.size());
        for (ApproveBillRptTemp temp : rptTemps) {
            ids.add(temp.getRptId());
        }
        Map<Long, DynamicObject> processes = new HashMap<>(ids.size());
        for (DynamicObject process : QueryServiceHelper.query("eb_reportprocess", "id,status,template.id,template.name",
                new QFilter("id", "in", ids).toArray())) {
            processes.put(process.getLong("id"), process);
        }
        for (ApproveBillRptTemp temp : rptTemps) {
            DynamicObject process = processes.get(temp.getRptId());
            if (process == null) {
                continue;
            }
            temp.setStatus(process.getString("status"));
            if (process.get("template.id") != null) {
                temp.setTempId(process.getLong("template.id"));
                temp.setTempName(process.getString("template.name"));
            }
        }
    }

    /**
     * After a save of the report: a report not yet prepared counts as saved (temporarily), the
     * user and time of the change are kept with the organization view it was filled in, and the
     * reject opinions on it in its bill count as answered.
     */
    public static void updateReportStatus(Long modelId, Long processId, Long orgViewId) {
        DynamicObject report = processId == null ? null : BusinessDataServiceHelper.loadSingle("eb_reportprocess",
                "id,status,approvebill,modifier,modifydate,orgview", new QFilter("id", "=", processId).and("model", "=", modelId).toArray());
        if (report == null) {
            return;
        }
        String status = report.getString("status");
        if (status == null || BgTaskStateEnum.UNPREPARED.getNumber().equals(status) || BgTaskStateEnum.UNSTARTED.getNumber().equals(status)) {
            report.set("status", BgTaskStateEnum.TEMPSAVE.getNumber());
        }
        report.set("modifier", RequestContext.get().getCurrUserId());
        report.set("modifydate", new Date());
        report.set("orgview", orgViewId);
        SaveServiceHelper.save(new DynamicObject[] {report});
        ApproveUtils.getInstance().updateRejectOpinionStatus(processId, report.getLong("approvebill"));
    }

    /**
     * The submit of an organisation's reports from a page: when some report is not prepared yet,
     * the user has not asked not to be asked again and the model asks for a confirmation, the
     * reports not prepared are listed for a confirmation that comes back under key +
     * "_notpromptconfirm"; else a plain confirmation of the tip, answered under key. A null list (the
     * command refused and said why) asks nothing.
     */
    public static void doEntityCommitClick(Collection<ApproveBillRptTemp> rptTemps, IFormPlugin plugin, IFormView view, IPageCache pageCache,
                                           Long modelId, Long userId, String tip, String key, Long orgViewId) {
        if (rptTemps == null) {
            return;
        }
        List<ApproveBillRptTemp> unPreparedList = rptTemps.stream()
                .filter(e -> BgTaskStateEnum.UNPREPARED.getNumber().equals(e.getStatus())).collect(Collectors.toList());
        if (!unPreparedList.isEmpty() && !isNoAgainPrompt(modelId, userId) && ControlParamsSettingUtil.getUnWeaveReportConfirm(modelId)) {
            CommitCommandUtil.showNotPromptConfirmWithCloseCallBack(unPreparedList, view, "eb_notprompt_confirm", plugin, tip,
                    key + "_notpromptconfirm", modelId, orgViewId);
        } else {
            view.showConfirm(tip, MessageBoxOptions.YesNo, new ConfirmCallBackListener(key, plugin));
        }
    }
}
