package kd.epm.eb.formplugin.report.submission.controller;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.report.submission.vo.ReportSubmitRangeViewParam;

/**
 * The batch submit of reports by org: the "choose orgs in the tree" mode of a page (checkboxes on
 * the org tree, confirm and cancel buttons, the other items disabled), the reports of the chosen
 * orgs, and the submit range view that submits them.
 */
public final class ReportSubmitRangeController {

    /** The report states that can be submitted. */
    public static final Set<String> RPTFILTERSTATUS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            BgTaskStateEnum.TEMPSAVE.getNumber(), BgTaskStateEnum.INCOMPLETE.getNumber())));

    /** The form of the submit range. */
    public static final String SUBMIT_RANGE_FORM = "eb_reportsubmitrange";
    private static final String CACHE_CHECK_STATUS = "orgCommitCheckStatus";
    private static final String[] CHECK_MODE_ITEMS = {"btn_orgcommit_ok", "btn_orgcommit_cancel"};
    private static final String[] NORMAL_MODE_ITEMS = {"orgbatchcommit"};
    private static final String[] DISABLED_IN_CHECK_MODE = {"save", "commit", "batch_commit", "cancelcommit", "orgcommit",
            "btn_batchcommit", "btn_export_data", "btn_import_data", "btn_batch_import_data", "btn_refresh"};

    private static final ReportSubmitRangeController INSTANCE = new ReportSubmitRangeController();

    private ReportSubmitRangeController() {
    }

    public static ReportSubmitRangeController getInstance() {
        return INSTANCE;
    }

    /** Whether the page is choosing orgs in its tree for a batch submit. */
    public boolean isOrgCommitCheckStatus(IFormView view) {
        return "true".equals(view.getPageCache().get(CACHE_CHECK_STATUS));
    }

    /** Shows the page as it opens: not in the choosing mode. */
    public void setVisible(IFormView view) {
        view.getPageCache().remove(CACHE_CHECK_STATUS);
        view.setVisible(Boolean.FALSE, CHECK_MODE_ITEMS);
        view.setVisible(Boolean.TRUE, NORMAL_MODE_ITEMS);
    }

    /**
     * Enters (normalMode false) or leaves (true) the choosing mode: the tree gets or loses its
     * checkboxes, the confirm and cancel buttons show or hide, and the focused node keeps focus.
     */
    public void orgCommitVisible(IFormView view, String treeKey, boolean normalMode, boolean clearChecked,
            TreeNode focusNode) {
        TreeView tree = view.getControl(treeKey);
        if (tree != null) {
            tree.setMulti(!normalMode);
            if (clearChecked && tree.getTreeState() != null) {
                tree.uncheckNodes(tree.getTreeState().getCheckedNodeIds());
            }
            if (focusNode != null) {
                tree.treeNodeClick(focusNode.getParentid(), focusNode.getId());
            }
        }
        if (normalMode) {
            view.getPageCache().remove(CACHE_CHECK_STATUS);
        } else {
            view.getPageCache().put(CACHE_CHECK_STATUS, "true");
        }
        view.setVisible(!normalMode, CHECK_MODE_ITEMS);
        view.setVisible(normalMode, NORMAL_MODE_ITEMS);
    }

    /** Enables or disables the page's other items (they are off while orgs are chosen). */
    public void orgCommitEnable(IFormView view, boolean enable) {
        view.setEnable(enable, DISABLED_IN_CHECK_MODE);
    }

    /**
     * The report processes of these orgs and templates for the period, data type and version, by
     * their combination (so a process built from the same six ids finds the stored one).
     */
    public Map<ReportProcess, ReportProcess> getReportProcessMap(Long modelId, Long periodId, Long dataTypeId,
            Long versionId, Collection<Long> entityIds, Collection<Long> templateIds) {
        Map<ReportProcess, ReportProcess> processes = new HashMap<>(16);
        if (entityIds == null || entityIds.isEmpty() || templateIds == null || templateIds.isEmpty()) {
            return processes;
        }
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("period", "=", periodId))
                .and(new QFilter("datatype", "=", dataTypeId)).and(new QFilter("version", "=", versionId))
                .and(new QFilter("entity", "in", entityIds)).and(new QFilter("template", "in", templateIds));
        StringBuilder builder = new StringBuilder();
        for (DynamicObject row : QueryServiceHelper.query("eb_reportprocess",
                "id,template,entity,period,datatype,version,status,approvebill", filter.toArray())) {
            builder.setLength(0);
            ReportProcess process = new ReportProcess(modelId, row.getLong("template"), row.getLong("entity"),
                    row.getLong("period"), row.getLong("datatype"), row.getLong("version"), builder);
            process.setId(row.getLong("id"));
            process.setStatus(row.getString("status"));
            process.setApproveBillId(row.getLong("approvebill"));
            processes.put(process, process);
        }
        return processes;
    }

    /**
     * Opens the submit range view (a modal) with what the batch submit covers; its result comes back
     * to the plug-in under the form's id.
     */
    public void openSubmitRangeView(IFormPlugin plugin, IFormView view, ReportSubmitRangeViewParam viewParam) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(SUBMIT_RANGE_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("viewParam", ObjectSerialUtil.toByteSerialized(viewParam));
        parameter.setCloseCallBack(new CloseCallBack(plugin, SUBMIT_RANGE_FORM));
        view.showForm(parameter);
    }
}
