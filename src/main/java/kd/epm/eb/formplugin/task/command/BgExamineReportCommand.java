/*
 * Opens the examine result list for the report on a task page. It takes the report process id and
 * type from the open report plugin, or from the page cache when there is none. It then builds a
 * list parameter carrying the model and a Base64-serialized filter, and shows it either inside the
 * page's container or as a new main tab.
 */
package kd.epm.eb.formplugin.task.command;

import java.util.HashMap;
import java.util.Map;

import com.google.common.collect.Lists;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

/**
 * The examine report (the examine results) of the report open on a task page: "examine_report"
 * opens it in a new tab, "examinereport_inlist" in the page's list panel (flexpanelexalist).
 */
public class BgExamineReportCommand extends BgTaskExecuteCommand {

    private static final String IN_LIST = "examinereport_inlist";

    /**
     * The toolbar item key; only IN_LIST places the list in the page, and any other key opens a
     * tab.
     */
    private final String key;

    public BgExamineReportCommand(String key) {
        this.key = key;
    }

    @Override
    public void doExecute(IBgTaskExecutePlugin formPlugin) {
        IFormView view = formPlugin.getView();
        AbstractReportPlugin reportProcessPlugin = formPlugin.getReportProcessPlugin();
        // The plugin's process id wins. When the plugin is absent or its id is not set,
        // current_report_id from the page cache is used. pageCache is set by execute or init, so
        // one of them must run before doExecute.
        Long reportProcessId = reportProcessPlugin != null && IDUtils.isNotNull(reportProcessPlugin.getProcessId())
                ? reportProcessPlugin.getProcessId() : IDUtils.toLong(pageCache.get("current_report_id"));
        // With no report at all, the user gets a tip and nothing is opened.
        if (!IDUtils.isNotNull(reportProcessId)) {
            view.showTipNotification(ResManager.loadKDString("请先选择报表。", "BgExamineReportCommand_0", "epm-eb-formplugin"));
            return;
        }
        String processType = reportProcessPlugin != null ? reportProcessPlugin.getProcessType() : pageCache.get("current_rpt_type");
        Long modelId = formPlugin.getModelId();
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("eb_examine_result_report");
        showParameter.setFormId("eb_examine_report_list");
        // The model id goes under both parameter keys and into the condition, so the list form can
        // read it by whichever key it uses.
        showParameter.setCustomParam("KEY_MODEL_ID", modelId);
        showParameter.setCustomParam("modelId", modelId);
        Map<String, Object> formCondition = new HashMap<>(4);
        formCondition.put("model", modelId);
        // The condition takes a list of process ids, here holding only this one.
        formCondition.put("processId", Lists.newArrayList(reportProcessId));
        formCondition.put("processType", processType);
        showParameter.setCustomParam("formCondition", SerializationUtils.serializeToBase64(formCondition));
        showParameter.setParentPageId(view.getPageId());
        showParameter.setCustomParam("parentpageid", view.getPageId());
        if (IN_LIST.equals(key)) {
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey("flexpanelexalist");
        } else {
            // Appends the process id to the parent page id, e.g. "abc" and 1001 give "abc1001".
            // Reopening the same report's results reuses that page id, while other reports get
            // their own.
            showParameter.setPageId(view.getPageId() + reportProcessId);
            XKMerge.setMainNewTabPage(view, showParameter, view.getFormShowParameter().getAppId());
        }
        view.showForm(showParameter);
    }
}
