package kd.epm.eb.formplugin.versionconstrast;

import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

/**
 * The version comparison page (eb_versionconstrast) of a report page: opened on the report shown
 * in the page's panel "versionconstrastpanel" (or floating); the page keeps the reports it is open
 * on in its cache ("versionConstrast_" + report id). The comparison results of a report are kept
 * in eb_versionconstrast_result (reportprocess, member, basevalue, comparevalue, difference).
 */
public class VersionConstrastHelper {
    static final String FORM = "eb_versionconstrast";
    static final String PANEL = "versionconstrastpanel";
    static final String OPEN = "versionConstrast_";
    static final String RESULT = "eb_versionconstrast_result";

    /** Opens the version comparison of the report shown. */
    public void versionconstast(AbstractFormPlugin plugin, AbstractReportPlugin report) {
        versionconstast(plugin, report, false);
    }

    /** Opens (or, refresh, reloads) the version comparison of the report shown. */
    public void versionconstast(AbstractFormPlugin plugin, AbstractReportPlugin report, boolean refresh) {
        IFormView view = plugin.getView();
        if (report == null || report.getProcessId() == null) {
            view.showTipNotification(ResManager.loadKDString("请先打开报表。", "VersionConstrastHelper_0", "epm-eb-formplugin"));
            return;
        }
        Map<String, Object> params = new HashMap<>(8);
        params.put("reportprocessid", report.getProcessId());
        params.put("templateid", report.getTemplateId());
        params.put("modelid", report.getModelId());
        params.put("refresh", refresh);
        view.getPageCache().put(OPEN + report.getProcessId(), "true");
        show(view, params, false);
    }

    private static void show(IFormView view, Map<String, Object> params, boolean floating) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM);
        parameter.setCustomParams(params);
        parameter.getOpenStyle().setShowType(floating ? ShowType.Floating : ShowType.InContainer);
        if (!floating) {
            parameter.getOpenStyle().setTargetKey(PANEL);
        }
        view.setVisible(!floating, PANEL);
        view.showForm(parameter);
    }

    /** On a switch of report tab: the comparison opens on the new report when it was open on it, else the panel hides. */
    public void tabSelected(AbstractFormPlugin plugin, AbstractReportPlugin report) {
        IFormView view = plugin.getView();
        if (report == null || view.getPageCache().get(OPEN + report.getProcessId()) == null) {
            view.setVisible(false, PANEL);
            return;
        }
        versionconstast(plugin, report, true);
    }

    /** On closing report tabs (their report ids): their comparisons close. */
    public void closeTab(IBgTaskExecutePlugin plugin, Set<String> reportIds) {
        for (String reportId : reportIds) {
            plugin.getView().getPageCache().remove(OPEN + reportId);
        }
    }

    /** Of the reports, those that have comparison results. */
    public Set<Long> queryHasVersionConstrast(Set<Long> processIds) {
        Set<Long> result = new LinkedHashSet<>();
        if (processIds == null || processIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query(RESULT, "reportprocess", new QFilter("reportprocess", "in", processIds).toArray())) {
            result.add(row.getLong("reportprocess"));
        }
        return result;
    }

    /**
     * Switches the comparison page between the panel and a floating window; the page's message
     * holds [event, its custom params, to floating, ...].
     */
    @SuppressWarnings("unchecked")
    public static void switchFloating(CommandParam com, IFormView view, IFormPlugin plugin) {
        List<Object> params = com.getParam();
        Map<String, Object> customParams = new HashMap<>((Map<String, Object>) params.get(1));
        show(view, customParams, Boolean.TRUE.equals(params.get(2)));
    }

    /** Fills the column versionconstrast of the report rows (id): 1 where the report has comparison results, else 0. */
    public void updateProcessDynamics(List<DynamicObject> processDynamics) {
        Set<Long> processIds = new LinkedHashSet<>();
        processDynamics.forEach(row -> processIds.add(row.getLong("id")));
        Set<Long> compared = queryHasVersionConstrast(processIds);
        processDynamics.forEach(row -> row.set("versionconstrast", compared.contains(row.getLong("id")) ? 1 : 0));
    }

    /**
     * The comparison page's answer that its results be marked on the report: the report page marks
     * them itself (AbstractReportPlugin.updateCellColorByVersionConstrast) when it hears the
     * comparison's message, so nothing is kept here.
     */
    public void versionConstrastRemark(Object versionConstrastDto) {
    }
}
