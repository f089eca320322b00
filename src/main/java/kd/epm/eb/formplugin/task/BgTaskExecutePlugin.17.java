package kd.epm.eb.formplugin.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterUtil;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.ReportQueryStatusEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.component.IBaseEntryGridListPage;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.report.excel.controller.BgmReportImportDataController;
import kd.epm.eb.formplugin.report.excel.controller.ReportExportDataController;
import kd.epm.eb.formplugin.report.submission.controller.ReportSubmitRangeController;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.utils.ITreeSearchVirtual;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;

import org.apache.commons.collections4.CollectionUtils;

/**
 * List page plugin for executing budget tasks. It rewrites the filter container's search into
 * cached filters, restricts the filter F7 lists to the ids below the selected tree nodes, and
 * handles the import and export close callbacks.
 */
public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission,
        BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin, IRptMutexSupport, EntryGridBindDataListener,
        FilterContainerInitListener, MainPage, ICustomStatusTabAp, ApproveBillEditSupport, IBaseEntryGridListPage, TreeNodeQueryListener, ITreeSearchVirtual {

    private TreeNode cacheLeftRoot = null;


    /**
     * Rewrites the state and template filters, caches the resulting filters, then reloads the list
     * by clicking a tree node.
     */
    private void filterContainerSearchClick(SearchClickEvent searchClickEvent) {

        // Marks that a search was made, so the default query is not used.
        getPageCache().put("needDefaultQuery", "false");
        FilterParameter filterParameter = searchClickEvent.getFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();

        Iterator<QFilter> iterator = qFilters.iterator();
        List<String> reportStates = null;
        QFilter transStateFilter = null;
        List<QFilter> templateFilter = new ArrayList<>(10);
        String cp = null;

        while (iterator.hasNext()) {
            QFilter next = iterator.next();
            if ("state".equals(next.getProperty())) {
                Object value = next.getValue();
                if (value instanceof String) {
                    reportStates = new ArrayList<>(1);
                    reportStates.add((String) value);
                } else if (value instanceof List) {
                    reportStates = (List<String>) value;
                    // Overdue cannot be combined with other states in a multi-select; such a
                    // search is rejected with a business exception before any filter is changed.
                    if (reportStates.size() > 1 && reportStates.contains(ReportQueryStatusEnum.OVERDUE.getNumber())) {
                        throw new KDBizException(ResManager.loadKDString("\u4e0d\u652f\u6301\u591a\u9009\u201c\u5df2\u903e\u671f\u201d\u3002",
                                "BgTaskExecutePlugin_96", "epm-eb-formplugin", new Object[0]));
                    }
                }
                cp = next.getCP();
                // the state filter is replaced by a filter on the task state
                String valueStr = String.valueOf(next.getValue());
                // The state filter is rebuilt on the task state, and reportStates is replaced by
                // its list. When only overdue was chosen, the rebuilt filter is null and
                // reportStates keeps the overdue entry, which is what the overdue check after the
                // loop relies on.
                transStateFilter = transStateFilter(valueStr, next.getCP());
                if (transStateFilter != null) {
                    reportStates = (List<String>) transStateFilter.getValue();
                }
                // Removing through the iterator avoids a concurrent modification. The replacement
                // state filter is only appended to qFilters after the loop ends.
                iterator.remove();
            }
            if ("template.id".equals(next.getProperty())) {
                // A nested template filter is collapsed into one flat filter with de-duplicated
                // values, so its nests are dropped.
                if (CollectionUtils.isNotEmpty(next.getNests(false))) {
                    Object[] values = QFilterUtil.getWithoutDuplicateInValues(next.getValue());
                    QFilter qFilter = new QFilter(next.getProperty(), next.getCP(), values);
                    iterator.remove();
                    templateFilter.add(qFilter);
                    continue;
                } else {
                    Object value = next.getValue();
                    // Multi base data values are unwrapped, and list entries are converted to Long
                    // ids before the filter is rebuilt.
                    if (value instanceof MultiBaseDataFilterValue) {
                        Object trueValue = ((MultiBaseDataFilterValue) value).getValue();
                        if (trueValue instanceof ArrayList) {
                            List<Long> ids = new ArrayList<>(10);
                            for (Object id : (ArrayList<?>) trueValue) {
                                ids.add(IDUtils.toLong(id));
                            }
                            trueValue = ids;
                        }
                        QFilter qFilter = new QFilter(next.getProperty(), next.getCP(), trueValue);
                        iterator.remove();
                        templateFilter.add(qFilter);
                    }
                }
            }
        }

        // Overdue is carried in the page cache, not as a filter. A negated comparison means "not
        // overdue", so the state list becomes every state except ALL and OVERDUE and overduetype
        // is "!=". Any other comparison stores "=".
        if (reportStates != null && reportStates.contains(ReportQueryStatusEnum.OVERDUE.getNumber())) {
            if ("!=".equals(cp) || "<>".equals(cp) || "not in".equals(cp)) {
                reportStates.clear();
                for (ReportQueryStatusEnum status : ReportQueryStatusEnum.values()) {
                    if (ReportQueryStatusEnum.ALL != status && ReportQueryStatusEnum.OVERDUE != status) {
                        reportStates.add(status.getNumber());
                    }
                }
                getView().getPageCache().put("overduetype", "!=");
            } else {
                getView().getPageCache().put("overduetype", "=");
            }
            getView().getPageCache().put("overdue", "1");
        } else {
            getView().getPageCache().remove("overdue");
            getView().getPageCache().remove("overduetype");
        }

        // Appended only after the loop so that qFilters is not changed while it is being iterated.
        if (transStateFilter != null) {
            qFilters.add(transStateFilter);
        }
        if (CollectionUtils.isNotEmpty(templateFilter)) {
            qFilters.addAll(templateFilter);
        }

        // An empty string is stored rather than removing the key, so a previous search's fast
        // filters never survive a new one.
        List<QFilter> fastQFilters = searchClickEvent.getFastQFilters();
        if (CollectionUtils.isNotEmpty(fastQFilters)) {
            List<List<QFilter>> qFilterList = translateFastFilter(fastQFilters);
            if (CollectionUtils.isNotEmpty(qFilterList)) {
                getPageCache().put("fastFilters", SerializationUtils.serializeToBase64(qFilterList));
            } else {
                getPageCache().put("fastFilters", "");
            }

        } else {
            getPageCache().put("fastFilters", "");
        }
        // As with fast filters, an empty value overwrites the qFilters cached by the previous
        // search.
        if (CollectionUtils.isNotEmpty(qFilters)) {
            getPageCache().put("qFilters", SerializationUtils.serializeToBase64(qFilters));
        } else {
            getPageCache().put("qFilters", "");
        }

        // reload the list through the focused tree node, or the first child of the root if none is focused
        TreeView control = (TreeView) this.getControl("tasktree");
        TreeNode leftFocusNode = getLeftFocusNode();
        if (leftFocusNode == null) {
            TreeNode cacheLeftRoot = getCacheLeftRoot();
            if (cacheLeftRoot != null) {
                List<TreeNode> children = cacheLeftRoot.getChildren();
                if (CollectionUtils.isNotEmpty(children)) {
                    // With no focused node, the first child of the cached root is clicked, and the
                    // focus the tree then reports is clicked on the control to load the list.
                    this.treeNodeClick(cacheLeftRoot, control, cacheLeftRoot.getChildren().get(0));
                    Map<String, Object> focusNode = control.getTreeState().getFocusNode();
                    String parentId = (String) focusNode.get("parentId");
                    String id = (String) focusNode.get("id");

                    control.treeNodeClick(parentId, id);
                }
            }
        } else {
            String parentId = leftFocusNode.getParentid();
            String id = leftFocusNode.getId();
            String type = this.getNodeType(id);
            // Type "4" nodes do not reload the list on search. The searchClick flag is set only on
            // this path.
            if (!"4".equals(type)) {
                getPageCache().put("searchClick", "true");
                control.treeNodeClick(parentId, id);
            }
        }
        handleStatusLabVisible(reportStates);
    }

    /**
     * Builds the task state filter from the state filter value; overdue is left out and
     * negated comparisons are turned into an "in" over the remaining states.
     */
    private QFilter transStateFilter(String value, String cp) {
        // "is not null" is kept as it is on ls_taskstate and needs no value parsing.
        if ("is not null".equals(cp)) {
            return new QFilter("ls_taskstate", "is not null", null);
        }
        // The value is the string form of a list, such as "[1, 2]". The brackets are removed, the
        // value is split on commas and each item is trimmed. With cp "not in", the result is an
        // "in" over every state except ALL, OVERDUE, 1 and 2.
        value = value.replace("[", "");
        value = value.replace("]", "");
        String[] split = value.split(",");
        List<String> strings = new ArrayList<String>(10);
        for (String s : split) {
            if (!ReportQueryStatusEnum.OVERDUE.getNumber().equals(s)) {
                strings.add(s.trim());
            }
        }
        QFilter qFilter = null;
        // Returns null when overdue was the only state given. Otherwise a plain comparison also
        // becomes "in".
        if (strings.size() > 0) {
            if ((cp != null && ("!=".equals(cp) || "not in".equals(cp))) || "<>".equals(cp)) {
                List<String> _strings = new ArrayList<String>(strings);
                strings.clear();
                for (ReportQueryStatusEnum status : ReportQueryStatusEnum.values()) {
                    if (ReportQueryStatusEnum.ALL != status && ReportQueryStatusEnum.OVERDUE != status && !_strings.contains(status.getNumber())) {
                        strings.add(status.getNumber());
                    }
                }
            }

            qFilter = new QFilter("ls_taskstate", "in", strings);
        }
        return qFilter;
    }

    /**
     * Translates fast filters; a string value has the form "fields#text", where fields are
     * comma separated and search terms are separated by "\b".
     */
    private List<List<QFilter>> translateFastFilter(List<QFilter> fastQFilters) {
        List<List<QFilter>> qFilters = new ArrayList<>(10);
        for (QFilter fastQFilter : fastQFilters) {
            List<QFilter> filters = new ArrayList<>(10);

            Object fastFilterVal = fastQFilter.getValue();
            if (fastFilterVal instanceof String) {
                String valueStr = (String) fastQFilter.getValue();
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(valueStr)) {
                    String property = valueStr.substring(0, valueStr.indexOf("#"));
                    String value = valueStr.substring(valueStr.indexOf("#") + 1);
                    // Every field is combined with every term. "name,number#a\bb" gives four LIKE
                    // filters: name a, name b, number a, number b.
                    if (property.contains(",")) {
                        String[] propertySplit = property.split(",");
                        for (String s : propertySplit) {
                            if (value.contains("\b")) {
                                String[] strings = value.split("\b");
                                for (String string : strings) {
                                    QFilter qFilter = new QFilter(s, "LiKe", string);
                                    filters.add(qFilter);
                                }
                            } else {
                                QFilter qFilter = new QFilter(s, "LiKe", value);
                                filters.add(qFilter);
                            }
                        }
                    } else {
                        if (value.contains("\b")) {
                            String[] strings = value.split("\b");
                            for (String string : strings) {
                                QFilter qFilter = new QFilter(property, "LiKe", string);
                                filters.add(qFilter);
                            }
                        } else {
                            QFilter qFilter = new QFilter(property, "LiKe", value);
                            filters.add(qFilter);
                        }
                    }
                }
            }
            else if (fastFilterVal instanceof Collection) {
                filters.add(fastQFilter);
            }
            qFilters.add(filters);
        }
        return qFilters;
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        setSchemeSearchFilter(fieldName, args);
    }

    /**
     * Caches the task, template and org ids below the selected tree nodes for the filter F7 lists.
     */
    public void initFilterCache() {

        // The sets are built once, keyed on taskIdSetFilter. If no task id is found, nothing is
        // stored under that key and the sets are rebuilt on every F7 open.
        if (getPageCache().get("taskIdSetFilter") != null) {
            return;
        }

        Set<Long> taskIdSet = new HashSet<>(16);
        Set<Long> templateIdSet = new HashSet<>(16);
        Set<Long> entityIdSet = new HashSet<>(16);
        Set<Long> assignerIdSet = new HashSet<>(16);

        List<String> nodeIds = new ArrayList<>(16);
        // In org commit check mode the checked tree nodes define the range. Otherwise only the
        // current node does, and none is used if it is not cached.
        if (ReportSubmitRangeController.getInstance().isOrgCommitCheckStatus(this.getView())) {
            TreeView treeView = (TreeView) this.getControl("tasktree");
            nodeIds = treeView.getTreeState().getCheckedNodeIds();
        } else {
            String nodeId = getPageCache().get("current_node_id");
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(nodeId)) {
                nodeIds.add(nodeId);
            }
        }


        // getCheckedNodeIds may return null, and then nothing is cached.
        if (nodeIds == null) return;

        TreeNode root = this.getCacheLeftRoot();
        for (String nodeId : nodeIds) {
            TreeNode node = root.getTreeNode(nodeId);
            dealTreeNode(node, taskIdSet, entityIdSet);
        }

        // Templates are read through the list's task process filter, not from the collected ids.
        // They are only queried when at least one org was found.
        if (!entityIdSet.isEmpty()) {
            try (DataSet ds = this.queryBySql("template", this.getListPanelDraw().getTaskProcessListQFBuilder().toArray(),
                    null, "template", -1, isSupervisorView())) {
                // The data set is closed by try-with-resources even when the query returns no
                // rows.
                while (ds != null && ds.hasNext()) {
                    templateIdSet.add(ds.next().getLong(0));
                }
            }
        }
        if (!taskIdSet.isEmpty()) {
            getPageCache().put("taskIdSetFilter", SerializationUtils.serializeToBase64(taskIdSet));
        }
        if (!templateIdSet.isEmpty()) {
            getPageCache().put("templateIdSetFilter", SerializationUtils.serializeToBase64(templateIdSet));
        }
        if (!entityIdSet.isEmpty()) {
            getPageCache().put("entityIdSetFilter", SerializationUtils.serializeToBase64(entityIdSet));
        }
        if (!assignerIdSet.isEmpty()) {
            getPageCache().put("assignerIdSetFilter", SerializationUtils.serializeToBase64(assignerIdSet));
        }
    }

    /**
     * Collects org and task ids from a node's id. Type "2" ids hold the org id after "_", and type
     * "3" ids are "orgId_taskId". Any other type takes both ids from its parent's id.
     */
    private void dealTreeNode(TreeNode node, Set<Long> taskIdSet, Set<Long> entityIdSet) {
        if (node == null) {
            return;
        }
        String currNodeId = node.getId();
        String orgId = null;
        String taskId = null;

        String type = this.getNodeType(currNodeId);
        if ("1".equals(type)) {
            // the root node carries no org or task id
        } else if ("2".equals(type)) {
            orgId = currNodeId.split("_")[1];
        } else if ("3".equals(type)) {
            // id has the form "orgId_taskId"
            taskId = currNodeId.split("_")[1];
            orgId = currNodeId.split("_")[0];
        } else {
            taskId = node.getParentid().split("_")[1];
            orgId = node.getParentid().split("_")[0];
        }
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(orgId)) {
            entityIdSet.add(IDUtils.toLong(orgId));
        }
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(taskId)) {
            taskIdSet.add(IDUtils.toLong(taskId));
        }
        // Only the root and org nodes are descended into. Task nodes and their children add no
        // further ids.
        if (node.getChildren() != null && ("1".equals(type) || "2".equals(type))) {
            for (TreeNode child : node.getChildren()) {
                dealTreeNode(child, taskIdSet, entityIdSet);
            }
        }
    }

    /**
     * Removing taskIdSetFilter makes the next initFilterCache call rebuild and store the sets.
     */
    private void cleanupFilterCache() {
        getPageCache().remove("templateIdSetFilterN");
        getPageCache().remove("taskIdSetFilter");
        getPageCache().remove("entityIdSetFilter");
        getPageCache().remove("assignerIdSetFilter");
    }

    /**
     * Restricts the filter F7 list to the cached ids of the matching field. An unknown field, or
     * one whose cache is empty, gets an empty filter list, which replaces any filters already on
     * the event.
     */
    private void setSchemeSearchFilter(String fieldName, BeforeFilterF7SelectEvent args) {
        initFilterCache();
        List<QFilter> filters = new ArrayList<>(10);
        String cacheKey = "";
        switch (fieldName) {
            case "template.name":
                cacheKey = "templateIdSetFilter";
                break;
            case "task.name":
                cacheKey = "taskIdSetFilter";
                break;
            case "org.name":
                cacheKey = "entityIdSetFilter";
                break;
            case "assigner.name":
                cacheKey = "assignerIdSetFilter";
            default:
                break;

        }
        if (StringUtils.isNotEmpty(cacheKey)) {
            String cacheStr = getPageCache().get(cacheKey);
            if (StringUtils.isNotEmpty(cacheStr)) {
                Set<Long> ids = (Set<Long>) SerializationUtils.deSerializeFromBase64(cacheStr);
                QFilter qFilter = new QFilter("id", "in", ids);
                filters.add(qFilter);
            }
        }
        args.setQfilters(filters);
    }

    private boolean isReadonly() {
        return "1".equals(getPageCache().get("isreadonly"));
    }

    private void endImportDataCloseCallBack(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData == null) {
            return;
        }
        Map<String, Object> returnMap = (Map<String, Object>) returnData;
        if (returnMap != null && returnMap.size() > 0) {
            // The return data holds "taskinfo" as JSON, and its "data" entry is itself a JSON
            // string. Parsing stops when either level is absent.
            Map<String, Object> taskInfo = SerializationUtils.fromJsonString((String) returnMap.get("taskinfo"), HashMap.class);
            if (taskInfo != null && taskInfo.size() > 0) {

                if (!taskInfo.containsKey("data") || taskInfo.get("data") == null) {
                    return;
                }
            } else {
                return;
            }
            Map<String, Object> data = SerializationUtils.fromJsonString((String) taskInfo.get("data"), HashMap.class);
            // A "status" key closes the whole view instead of reporting success or failure.
            if (data.containsKey("status")) {
                getView().close();
                return;
            }
            boolean success = (boolean) data.get("success");
            if (success) {
                Object infoMsg = data.get("errorMessage");
                if (Objects.nonNull(infoMsg) && StringUtils.isNotEmpty(infoMsg.toString())) {
                    getView().showSuccessNotification(infoMsg.toString(), 10000);
                } else {
                    getView().showSuccessNotification(ResManager.loadKDString("\u5bfc\u5165\u6210\u529f\u3002",
                            "ReportPreparationListPlugin_excel_01", "epm-eb-formplugin", new Object[0]));
                }
            } else {
                String errorMessage = (String) data.get("errorMessage");
                String errorFileId = (String) data.get("errorFileId");
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(errorFileId)) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(errorFileId, "eb_exportfilelist");
                    if (dynamicObject != null && org.apache.commons.lang3.StringUtils.isNotEmpty(dynamicObject.getString("url"))) {
                        // download the error file and count the download
                        ImportAndExportUtil.addTempFileCheck(dynamicObject.getString("url"), "eb_executetask", ApplicationTypeEnum.BGM.getAppnum(), 10000);
                        // The error file URL is sent to the client as a download action, and the
                        // file's download count is raised by one.
                        IClientViewProxy clientViewProxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
                        clientViewProxy.addAction("download", dynamicObject.getString("url"));
                        int download = dynamicObject.getInt("downloadcount") + 1;
                        dynamicObject.set("downloadcount", download);
                        // The stored error message is cut to at most 2000 characters.
                        dynamicObject.set("errormsg", errorMessage.length() > 2000 ?
                                errorMessage.substring(0, 2000) : errorMessage);
                        SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
                    }
                }
                getView().showErrorNotification(org.apache.commons.lang3.StringUtils.isEmpty(errorMessage) ?
                        ResManager.loadKDString("\u5bfc\u5165\u5931\u8d25", "BgTaskExecuteImportPlugin_1", "epm-eb-formplugin", new Object[0]) : errorMessage);
            }
            // The list is reloaded through the current tree node after both success and failure.
            fireCurrTreeNodeClick();
        }
    }

    private void handleImportCloseCallBack(ClosedCallBackEvent event) {
        Object backData = event.getReturnData();
        if (backData != null) {
            Map<String, Object> returnMap = (Map<String, Object>) backData;
            // The import job is only dispatched when both the file URL and the custom parameters
            // were returned.
            if (!returnMap.containsKey("fileUrl") || !returnMap.containsKey("customParams")) {
                return;
            }
            JobFormInfo jobFormInfo = BgmReportImportDataController.getInstance().getJobFormInfo(returnMap, getView(), getModelId());
            // The job form closes back to this plugin with the callback id
            // "importDataCloseCallBack".
            CloseCallBack closeCallBack = new CloseCallBack(this, "importDataCloseCallBack");
            jobFormInfo.setCloseCallBack(closeCallBack);
            JobForm.dispatch(jobFormInfo, getView());
        }
    }

    private void exportReportList(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData != null) {
            List<ReportExportDataRequest> reportExportDataRequests = (List<ReportExportDataRequest>) returnData;
            Map<String, String> returnTipsMap = ReportExportDataController.getInstance().exportReportData(reportExportDataRequests,
                    this.getView(), new CloseCallBack(this, "exportCloseCallBack"));
            if (returnTipsMap != null) {
                String success = returnTipsMap.get("success");
                String failed = returnTipsMap.get("failed");
                // A success message wins over a failure message, and the download page is opened
                // only on success.
                if (org.apache.commons.lang3.StringUtils.isNotBlank(success)) {
                    this.getView().showSuccessNotification(success);
                    ApproveOptimization.getInstance().openDownloadPage(getView(), getModelId());
                } else if (org.apache.commons.lang3.StringUtils.isNotBlank(failed)) {
                    this.getView().showTipNotification(failed);
                }
            }
        }
    }
}
