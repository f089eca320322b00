/*
 * Adapts the org-commit command to Excel submissions. Selected nodes come from the submitted
 * report list, cancelling uses an Excel cancel plugin, and the list panel is an ExcelListPanelDraw
 * that skips control updates and list filling. Building the approval-bill parameters also
 * serializes them into the "rptinfo" page-cache entry, the key that ExcelDimRangeSelect reads its
 * submit info from.
 */
package kd.epm.eb.formplugin.excel.submit;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.reportprocess.helper.BgTaskProcessHelper;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.approveBill.CommitCancel;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMTaskOrg;
import kd.epm.eb.formplugin.excel.excelEntity.submit.ExcelReportSubMitParams;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.TaskTreePanelDraw;

public class ExcelCommitCommandBGMTaskOrg extends CommitCommandBGMTaskOrg {

    /**
     * Stays null when the command is built from a key alone; getSelectNodes then passes a null
     * report list.
     */
    protected ExcelReportSubMitParams reportSubmitParams = null;

    public ExcelCommitCommandBGMTaskOrg(String key) {
        super(key);
    }

    public ExcelCommitCommandBGMTaskOrg(ExcelReportSubMitParams reportSubmitParams) {
        // reportSubmitParams must not be null, because its button name is read for the parent
        // constructor before the field is set.
        super(reportSubmitParams.getBtnName());
        this.reportSubmitParams = reportSubmitParams;
    }

    @Override
    protected CommitCancel getCommitCancelPlugin(IBgTaskExecutePlugin formPlugin){
        return new ExcelCommitCancel(formPlugin);
    }

    @Override
    protected ApproveBillSubMitInfo getApproveBillParams(String key, Collection<ApproveBillRptTemp> rptTemps){
        ApproveBillSubMitInfo returns = super.getApproveBillParams(key, rptTemps);
        // Stored as serialized bytes so the dimension-range step can rebuild the same submit info
        // from the page cache.
        pageCache.put("rptinfo", ObjectSerialUtil.toByteSerialized(returns));
        return returns;
    }

    @Override
    protected Map<String, Object> getSelectNodes(){
        return new ExcelReportSubMitCommon().getSelectNodes(reportSubmitParams == null ? null : reportSubmitParams.getExcelReportLists(), ExcelReportSubmitEnum.TASKORG);
    }

    @Override
    protected String getTaskList() {
        // Node ids are expected as three underscore-separated parts with the task list first. For
        // example, "100_200_300" gives "100", while any other number of parts gives null. A null
        // map also gives null.
        Map<String, Object> map = getSelectNodes();
        if (map == null) {
            return null;
        }
        String taskList = null;
        String nodeId = (String) map.get("id");
        String[] split = nodeId.split("_");
        if (split.length == 3) {
            taskList = split[0];
        }
        return taskList;
    }

    @Override
    protected ExcelListPanelDraw getListPanelDraw(){
        // The report-process status map is cached before the panel drawer is created.
        // putReportProcessStatusMap casts formPlugin to ExcelBgTaskExecutePlugin, so it must be
        // one.
        putReportProcessStatusMap();
        return new ExcelListPanelDraw(formPlugin.getModelId(), ((BgTaskExecutePlugin)formPlugin).getUserRole(),
                formView.getPageCache().get("current_taskp"), formView.getPageCache().get("current_org"),
                formView.getPageCache().get("current_task"), formView.getPageCache().get("filterCache"),
                formView, false);
    }

    private void putReportProcessStatusMap(){
        // Limits report processes to this model's template entities. A "supervisor" role matches
        // processes the user supervises; any other role matches processes the user executes. The
        // tree panel's task-process filter is added when one is built.
        QFBuilder builder = new QFBuilder("task.tasklist.model", "=", formPlugin.getModelId());
        builder.add("templatetype", "=", "eb_templateentity");
        if ("supervisor".equals(((ExcelBgTaskExecutePlugin) formPlugin).getUserRole())) {
            builder.add("entryentity.supervisor", "=", UserUtils.getUserId());
        } else {
            builder.add("executors.fbasedataid_id", "=", UserUtils.getUserId());
        }

        TaskTreePanelDraw panelDraw = new TaskTreePanelDraw(formPlugin.getModelId(), ((ExcelBgTaskExecutePlugin) formPlugin).getUserRole(),
                formView.getPageCache().get("filterCache"), formView);
        QFilter qFilter = panelDraw.getTaskPrecessIdQfilter(new SqlBuilder());
        if (qFilter != null) {
            builder.add(qFilter);
        }

        Map<Long, String> reportProcessStatusMap = Maps.newLinkedHashMap();
        // When the helper returns true, nothing is cached. Otherwise the map is written as
        // gzip-compressed, Base64-encoded JSON under "reportProcessStatusMap".
        if(BgTaskProcessHelper.loadReportProcessStatus(formPlugin.getModelId(), builder, reportProcessStatusMap)){
            return;
        }
        formView.getPageCache().putBigObject("reportProcessStatusMap", GZIPUtils.zipAndBase64(JSONUtils.toString(reportProcessStatusMap)));
    }

}
