package kd.epm.eb.formplugin.task.command;

import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

/**
 * A page that fills in reports of tasks (the task execution page, the report preparation list):
 * what the commands and the shared report logic ask of it.
 */
public interface IBgTaskExecutePlugin extends IFormPlugin {

    IFormView getView();

    Long getModelId();

    void click(EventObject evt);

    /** The report shown now, or null. */
    AbstractReportPlugin getReportProcessPlugin();

    /** Loads the report plug-in of this template type. */
    void initReportPlugin(String reportType);

    void clickRefresh();

    /** The filter of the orgs the page lists. */
    QFilter setEntityFilter();

    void switchShowLeftPanel(boolean showLeftTree);

    void examineRemark(String number, String reportId);

    void versionConstrastRemark(Object versionConstrastDto);

    void showInContainerDesigner(ShowType showType, List<Long> reportIds);

    /** Called after a submit from the page, with its result. */
    void afterCommitRpt(Object returnData);

    /** The toolbar items shown only for models of the BGMD application. */
    Set<String> getOnlyBgmd();

    /** A node of the page's task tree was clicked; a page without one does nothing. */
    default void clickTreeNode(TreeNodeEvent evt) {
    }

    /** Limits a query of the page's task processes to the current user's; a page without them adds nothing. */
    default void filterCurrentUser(QFBuilder builder) {
    }

    /** The workflow state of the report shown changed; a page without workflow buttons does nothing. */
    default void workFlowStatusChanged() {
    }

    /** Clicks the current node of the page's task tree again; a page without one does nothing. */
    default void fireCurrTreeNodeClick() {
    }

    /** Sends a message to the page's sub pages; a page without them sends nothing. */
    default void sendMsg(CommandParam com) {
    }

    default void hideNoBgmdItem() {
        hideNoBgmdItem(getView(), getModelId(), getOnlyBgmd());
    }

    /** Hides these items unless the model belongs to the BGMD application. */
    static void hideNoBgmdItem(IFormView view, Long modelId, Set<String> items) {
        if (view == null || items == null || items.isEmpty()) {
            return;
        }
        boolean bgmd = false;
        if (modelId != null && modelId != 0L) {
            DynamicObject model = QueryServiceHelper.queryOne("epm_model", "reporttype",
                    new QFilter("id", "=", modelId).toArray());
            bgmd = model != null && ApplicationTypeEnum.BGMD.getIndex().equals(model.getString("reporttype"));
        }
        if (!bgmd) {
            view.setVisible(Boolean.FALSE, items.toArray(new String[0]));
        }
    }
}
