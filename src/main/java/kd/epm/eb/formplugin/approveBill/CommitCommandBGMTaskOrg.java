/*
 * Handles the organisation-level commit button on the budget task form. It requires exactly one
 * selected tasktree node whose id ends in type "2". It then rebuilds the list panel for the cached
 * task and organisation and drops reports that have no process record or are underway or
 * completed. Each remaining report becomes an ApproveBillRptTemp carrying template, status,
 * approval bill and sub-task data. getApproveBillParams then adds the organisation number, commit
 * type "2" and the cached selected organisation to the submit dimensions. For a
 * ReportPreparationListPlugin no templates are collected and null is returned.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.ListPanelDraw;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 组织表单点击控制命令
 *
 * 从任务轻表单打开
 *
 */
public class CommitCommandBGMTaskOrg extends CommitCommandBGMTask implements ICommitCommandBGMOrg {


    public CommitCommandBGMTaskOrg(String key) {
        super(key);
    }

    @Override
    protected String getCommitBTNName() {
        // Key of the commit button this command handles.
        return "orgcommit";
    }

    @Override
    protected ApproveBillSubMitInfo getApproveBillParams(String key, Collection<ApproveBillRptTemp> rptTemps) {
        ApproveBillSubMitInfo bgmBill = super.getApproveBillParams(key, rptTemps);

        // Reads the organisation number from the entity dimension's member tree by the
        // organisation id.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(
                SysDimensionEnum.Entity.getMemberTreemodel(),
                "number", new QFilter("id", "=", bgmBill.getSubmitDims().getOrgId()).toArray()
        );

        bgmBill.getSubmitDims().setOrgNumber(dynamicObject.getString("number"));

        // 提交类型 2-组织上报
        bgmBill.getSubmitDims().setCommitType("2");

        // The selected organisation is taken as cached under "select_org", without change.
        String selectOrg = formView.getPageCache().get("select_org");
        bgmBill.getSubmitDims().setSelectOrg(selectOrg);

        return bgmBill;
    }

    @Override
    protected Collection<ApproveBillRptTemp> getBGMSelectedTempRPTFromViewBatch(IFormView formView) {
        // This branch is empty, so a report preparation list falls through to return null.
        if (formPlugin instanceof ReportPreparationListPlugin) {

        } else if (formPlugin instanceof BgTaskExecutePlugin) {
            Map<String, Object> map = getSelectNodes();
            if (map == null) {
                return null;
            }

            String nodeId = map.get("id").toString();
            // Only the last character of the node id is read; for an id such as "1001_2002_2" it
            // is "2", an organisation node.
            String type = nodeId.substring(nodeId.length() - 1);
            if (!"2".equals(type)) {
                formView.showMessage(ResManager.loadKDString("请选择一个组织。", "CommitCommand_10", "epm-eb-formplugin"));
                return null;
            }

            List<String> errorInfo = new ArrayList<>(10);
            Collection<ApproveBillRptTemp> approveBillRptTemps = orgGetTempInfo(formView, errorInfo);
            // Any collected error message aborts the commit. The messages are shown together under
            // the organisation title and null is returned.
            if (CollectionUtils.isNotEmpty(errorInfo)) {
                String title = ResManager.loadResFormat("组织“%1”提交失败。", "CommitCommand_12", "epm-eb-formplugin");
                OperationResult result = new OperationResult();
                for (String msg : errorInfo) {
                    addErrInoResult(result, msg);
                }
                showOperationResult(title, result, pageCache, formView);
                // 提交失败，阻止提交&提示失败信息
                return null;
            }
            // May be null when orgGetTempInfo itself showed a message and stopped.
            return approveBillRptTemps;

        }

        return null;
    }

    protected Map<String, Object> getSelectNodes() {
        TreeView tasktree = formView.getControl("tasktree");
        List<Map<String, Object>> selectedNodes = tasktree.getTreeState().getSelectedNodes();
        // Zero or several selected nodes both show the same prompt.
        if (selectedNodes.size() != 1) {
            formView.showMessage(ResManager.loadKDString("请选择一个组织。", "CommitCommand_10", "epm-eb-formplugin"));
            return null;
        }
        Map<String, Object> map = selectedNodes.get(0);
        return map;
    }

    /**
     * 封装组织下的报表信息集合
     */
    private Collection<ApproveBillRptTemp> orgGetTempInfo(IFormView formView, List<String> errorInfo) {
        Collection<ApproveBillRptTemp> returns = new ArrayList<>(16);
        if (formPlugin instanceof BgTaskExecutePlugin) {
            String taskList = getTaskList();
            // Without a three-part node id there is no task list, and an empty collection is
            // returned rather than null.
            if (taskList == null) {
                return returns;
            }
            ListPanelDraw listPanelDraw = getListPanelDraw();
            // build fills listData and reportProcessMap, which the steps below read.
            listPanelDraw.build(false);
            List<ListPanelDraw.ListItemInfo> listItemInfos = listPanelDraw.listData;

            if (CollectionUtils.isEmpty(listItemInfos)) {
                formView.showMessage(ResManager.loadKDString("失败  当前组织及下级组织没有预算表，请检查用户的预算模板权限。", "CommitCommandCommon_2", "epm-eb-formplugin"));
                return null;
            }

            Iterator<ListPanelDraw.ListItemInfo> iterator = listItemInfos.iterator();
            StringBuilder stringBuilder = new StringBuilder(100);
            // The shared builder is cleared before each key because getReportProcessKey writes the
            // key into it.
            while (iterator.hasNext()) {
                ListPanelDraw.ListItemInfo next = iterator.next();
                stringBuilder.setLength(0);
                ReportProcess reportProcessKey = next.getReportProcessKey(stringBuilder);
                ReportProcess reportProcess = listPanelDraw.reportProcessMap.get(reportProcessKey);
                if (reportProcess == null) {
                    iterator.remove();
                    continue;
                }
                String status = reportProcess.getStatus();
                if (BgTaskStateEnum.UNDERWAY.getNumber().equals(status)
                        || BgTaskStateEnum.COMPLETED.getNumber().equals(status)) {
                    iterator.remove();
                }
            }

            // Reached when every item was removed, for example when all reports are underway or
            // completed.
            if (CollectionUtils.isEmpty(listItemInfos)) {
                formView.showMessage(ResManager.loadKDString("该组织下的报表均已提交或已审核，无需重复提交。", "CommitCommandCommon_3", "epm-eb-formplugin"));
                return null;
            }

            Map<ListPanelDraw.ListItemInfo, ReportProcess> taskToReportProcessMap =new HashMap<>(16);
            List<ReportProcess> processList =new ArrayList<>(16);
            for (ListPanelDraw.ListItemInfo listItemInfo : listItemInfos) {
                stringBuilder.setLength(0);
                ReportProcess reportProcess = listPanelDraw.reportProcessMap.get(listItemInfo.getReportProcessKey(stringBuilder));
                // When an equal process is already mapped to another item, a clone is stored
                // instead. Each item then holds its own object, and the identity match below can
                // find that item's sub-task.
                if (taskToReportProcessMap.containsValue(reportProcess)) {
                    try {
                        reportProcess = reportProcess.clone();
                    } catch (CloneNotSupportedException e) {
                        throw new RuntimeException(e);
                    }
                }
                taskToReportProcessMap.put(listItemInfo, reportProcess);
                processList.add(reportProcess);
            }

            // All report processes are loaded in one call by distinct id, and the results are
            // indexed by id.
            Object[] load = BusinessDataServiceHelper.load(processList.stream().map(ReportProcess::getId).distinct().toArray(),
                    BusinessDataServiceHelper.newDynamicObject("eb_reportprocess").getDataEntityType());
            Map<Object, DynamicObject> reportProcessDynamicMap =new HashMap<>(16);
            for (Object o : load) {
                DynamicObject dynamicObject = (DynamicObject) o;
                reportProcessDynamicMap.put(dynamicObject.getLong("id"), dynamicObject);
            }

            // One entry is built per list item. Two items sharing a process give two entries with
            // the same rptId but different sub-task ids.
            for (ReportProcess reportProcess : processList) {
                Long id = reportProcess.getId();
                DynamicObject processObj = reportProcessDynamicMap.get(id);
                ApproveBillRptTemp approveBillRptTemp = new ApproveBillRptTemp();
                approveBillRptTemp.setTempName(processObj.getString("template.name"));
                approveBillRptTemp.setTempId(processObj.getLong("template.id"));
                approveBillRptTemp.setTempNumber(processObj.getString("template.number"));
                approveBillRptTemp.setRptId(id);
                // The template type is read by loading the template entity for each entry, one
                // query per entry.
                DynamicObject dataTypeObject = BusinessDataServiceHelper.loadSingle(approveBillRptTemp.getTempId(),
                        "eb_templateentity");
                String templateType = dataTypeObject.getString("templatetype");
                approveBillRptTemp.setRptType(templateType);
                approveBillRptTemp.setTaskListId(Long.parseLong(taskList));
                approveBillRptTemp.setOrgId(reportProcess.getEntityId());
                // An empty status is reported as unstarted.
                approveBillRptTemp.setStatus(StringUtils.isEmpty(reportProcess.getStatus())
                        ? BgTaskStateEnum.UNSTARTED.getNumber()
                        : reportProcess.getStatus());

                // A missing approval bill id becomes 0, which CommitCancel does not count as a
                // bill.
                approveBillRptTemp.setApproveBillId(reportProcess.getApproveBillId()==null?0L:reportProcess.getApproveBillId());
                for (Map.Entry<ListPanelDraw.ListItemInfo, ReportProcess> entry : taskToReportProcessMap.entrySet()) {
                    // Compares by reference, which is why shared processes were cloned above.
                    if(reportProcess==entry.getValue()) {
                        approveBillRptTemp.setSubTaskId(entry.getKey().getTaskId());
                    }
                }
                returns.add(approveBillRptTemp);
            }
        }
        return returns;
    }

    protected String getTaskList() {
        String taskList = null;
        TreeView tasktree = ((BgTaskExecutePlugin) formPlugin).getControl("tasktree");
        List<Map<String, Object>> selectedNodes = tasktree.getTreeState().getSelectedNodes();

        if (CollectionUtils.isNotEmpty(selectedNodes)) {
            Map<String, Object> map = selectedNodes.get(0);
            String nodeId = (String) map.get("id");
            // Node ids have the form task_org_type, so only an id with exactly three parts yields
            // a task list.
            String[] split = nodeId.split("_");
            // 任务编号_组织编号_类型
            if (split.length == 3) {
                taskList = split[0];
            }
        }
        return taskList;
    }

    protected ListPanelDraw getListPanelDraw() {
        // Rebuilds the panel from the page-cache keys current_taskp, current_org, current_task and
        // filterCache.
        return new ListPanelDraw(formPlugin.getModelId(), ((BgTaskExecutePlugin) formPlugin).getUserRole(),
                formView.getPageCache().get("current_taskp"),
                formView.getPageCache().get("current_org"),
                formView.getPageCache().get("current_task"),
                formView.getPageCache().get("filterCache"), formView, false);
    }
}
