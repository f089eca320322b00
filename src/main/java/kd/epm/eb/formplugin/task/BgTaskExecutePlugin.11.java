package kd.epm.eb.formplugin.task;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.taskflow.TaskFlowServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.perioddistribution.domain.utils.PeriodDisUtils;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveBillUtil;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMTaskOrg;
import kd.epm.eb.formplugin.component.IBaseEntryGridListPage;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.report.submission.controller.ReportSubmitRangeController;
import kd.epm.eb.formplugin.report.submission.enums.ReportSubmitTypeEnum;
import kd.epm.eb.formplugin.report.submission.vo.ReportSubmitRangeViewParam;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.command.ListPanelDraw;
import kd.epm.eb.formplugin.utils.ITreeSearchVirtual;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * List page for running budget tasks. It handles tree search and expand, status filters, and the
 * two org batch commit paths ("orgcommit" and the range dialog's "btn_orgcommit_ok").
 */
public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission, BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin, IRptMutexSupport, EntryGridBindDataListener, FilterContainerInitListener, MainPage, ICustomStatusTabAp, ApproveBillEditSupport, IBaseEntryGridListPage, TreeNodeQueryListener, ITreeSearchVirtual {
    private Long modelId = 0L;

    //缓存左侧树根节点
    private TreeNode cacheLeftRoot = null;

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // The period distribution key check runs for every clicked control before the switch.
        PeriodDisUtils.checkPeriodDistributionItemKey(this, key);
        switch (key) {
            case "searchbefore":
                // Search before and search next differ only in direction. Both compress nodes and
                // pass the results to afterSearchTree.
                TreeSearchUtil.TreeSearchParam treeSearchParam1 = new TreeSearchUtil.TreeSearchParam("tasktree", "tasktree", TreeSearchUtil.SearchBtnStatus.LEFT);
                treeSearchParam1.setNodeCompress(true);
                List<TreeNode> resultList = TreeSearchUtil.getLeftOrRight(getPageCache(), getView(), treeSearchParam1, this);
                this.afterSearchTree(resultList);
                break;
            case "searchnext":
                TreeSearchUtil.TreeSearchParam treeSearchParam2 = new TreeSearchUtil.TreeSearchParam("tasktree", "tasktree", TreeSearchUtil.SearchBtnStatus.RIGHT);
                treeSearchParam2.setNodeCompress(true);
                List<TreeNode> resultList1 = TreeSearchUtil.getLeftOrRight(getPageCache(), getView(), treeSearchParam2, this);
                this.afterSearchTree(resultList1);
                break;
            case "expand_all":
                this.spreadAll();
                break;
            case "shrink_all":
                this.collapseAll();
                break;
            case "expand_current":
                this.expandCurrentNode();
                break;
            case "shrink_current":
                this.shrinkCurrentNode();
                break;
            case "submittednum":
            case "notsubmittednum":
            case "allnum":
            case "overduenum":
                this.statusNumberClick(key);
                break;
            case "modelswitch":
                this.showModelForm();
                break;
            case "treepanelswitchrpt":
            case "treepanelswitch":
                this.switchShowLeftPanel(true);
                break;
            case "lockicon":
            case "unlockicon":
                this.lockunlockLeftTree(key);
                break;
            case "hasattachementicon":
                this.getReportProcessPlugin().showAttchement("", "callback_upload_attchement", AttachementTypeEnum.TEMPLATE.getValue());
                break;
            case "orgbatchcommit": {
                TreeNode focusNode = getLeftFocusNode();
                String nodeType = "";
                if (focusNode != null) {
                    // The last character of a tree node id is its type. Only an org node ("2") is
                    // passed on as the focus node; any other node is passed as null.
                    nodeType = focusNode.getId().substring(focusNode.getId().length() - 1);
                    if (!"2".equals(nodeType)) {
                        focusNode = null;
                    }
                }
                ReportSubmitRangeController.getInstance().orgCommitVisible(getView(), "tasktree", false, true, focusNode);
                // Refresh is skipped only when the focused node's type is "4". With no focused
                // node, nodeType stays empty and the list is still refreshed.
                if (!"4".equals(nodeType)) {
                    doRefresh();
                }
                ReportSubmitRangeController.getInstance().orgCommitEnable(getView(), false);
                showExamineReportListPanel(false);
                break;
            }
            case "btn_orgcommit_cancel": {
                // 获取左侧组织树当前选中节点对象
                TreeNode currentNode = getLeftFocusNode();
                boolean isPackNode = false;
                if (currentNode != null) {
                    String currentType = currentNode.getId().substring(currentNode.getId().length() - 1);
                    // 1是任务节点，2是组织节点
                    isPackNode = "1".equals(currentType);
                    if (!"2".equals(currentType)) {
                        currentNode = null;
                    }
                }
                ReportSubmitRangeController.getInstance().orgCommitVisible(getView(), "tasktree", true, true, currentNode);
                doRefresh();
                ReportSubmitRangeController.getInstance().orgCommitEnable(getView(), true);
                // When the focus is a task node (type "1"), the batch commit button stays disabled
                // even after org commit is re-enabled.
                if (isPackNode) {
                    getView().setEnable(false, "batch_commit");
                }
                break;
            }
            case "btn_orgcommit_ok": {
                TreeView treeView = getView().getControl("tasktree");
                List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
                if (CollectionUtils.isEmpty(checkedNodeIds)) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("请选择要提交的组织。", "ReportSubmitRangePlugin_1", "epm-eb-formplugin",
                                            new Object[0]));
                    return;
                }
                Set<Long> selectedLeftOrgIds = new HashSet<>(16);
                String taskListId = null;
                // The first checked node fixes the task list id, which is the first "_" segment. A
                // node from another list, or a node that is not an org, aborts the whole submit.
                // The list check runs before the type check, so a mixed selection reports the list
                // message.
                for (String checkedNodeId : checkedNodeIds) {
                    String type = this.getNodeType(checkedNodeId);
                    if (taskListId == null) {
                        taskListId = checkedNodeId.split("_")[0];
                    }
                    if (!org.apache.commons.lang3.StringUtils.equals(taskListId, checkedNodeId.split("_")[0])) {
                        this.getView()
                                .showTipNotification(
                                        ResManager.loadKDString("只能选择同一个任务列表下的组织节点进行提交。", "", "epm-eb-formplugin",
                                                new Object[0]));
                        return;
                    }
                    if (!"2".equals(type)) {
                        this.getView()
                                .showTipNotification(ResManager.loadKDString("只能选择组织节点进行提交。", "", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    // The second "_" segment of an org node id is the org id. The set drops
                    // duplicates, so the 100 limit below counts distinct orgs.
                    selectedLeftOrgIds.add(IDUtils.toLong(checkedNodeId.split("_")[1]));
                }
                if (CollectionUtils.isEmpty(selectedLeftOrgIds)) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("请选择要提交的组织。", "ReportSubmitRangePlugin_1", "epm-eb-formplugin",
                                            new Object[0]));
                    return;
                }
                // The range view accepts at most 100 distinct orgs per submit.
                if (selectedLeftOrgIds.size() > 100) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("不能同时提交超过100个组织的报表，请重新选择提交组织范围。", "", "epm-eb-formplugin",
                                    new Object[0]));
                    return;
                }
                // 获取实体模板列表
                List<Map<String, Object>> taskProcessList =
                        new ListPanelDraw(this.getModelId(), this.getUserRole(),
                                this.getPageCache().get("current_taskp"), this.getPageCache().get("current_org"),
                                this.getPageCache().get("current_task"), this.getPageCache().get("filterCache"),
                                this.getView(), false).getTaskProcessList(selectedLeftOrgIds, 0L);
                Set<Long> hasRptEntityIds = new HashSet<>(16);
                Set<Long> hasRptTemplateIds = new HashSet<>(16);
                Map<Long, List<Map<String, Object>>> entityTaskProcessListMap = new HashMap<>(16);
                Set<Long> taskIds = new HashSet<>(16);
                // 模板id和所属子任务id的映射
                Map<Long, Long> tempTaskMap = new HashMap<>(16);
                for (Map<String, Object> row : taskProcessList) {
                    Long orgid = IDUtils.toLong(row.get("orgid"));
                    Long templateid = IDUtils.toLong(row.get("template"));
                    Long taskId = IDUtils.toLong(row.get("taskid"));
                    // If a template appears under several sub-tasks, the last row wins. Task names
                    // in the tips below then come from that last mapping.
                    tempTaskMap.put(templateid, taskId);
                    hasRptEntityIds.add(orgid);
                    hasRptTemplateIds.add(templateid);
                    taskIds.add(taskId);
                    List<Map<String, Object>> maps =
                            entityTaskProcessListMap.computeIfAbsent(orgid, t -> new ArrayList<>(16));
                    maps.add(row);
                }
                // 当前任务的维度信息
                Long periodId = getPeriodId();
                Long dataTypeId = getDataTypeId();
                Long versionId = getVersionId();
                // 获取报表流程
                Map<ReportProcess, ReportProcess> reportProcessMap =
                        ReportSubmitRangeController.getInstance().getReportProcessMap(modelId, periodId, dataTypeId, versionId,
                                hasRptEntityIds, hasRptTemplateIds);
                Set<Long> reportIds =
                        reportProcessMap.keySet().stream().map(ReportProcess::getId).collect(Collectors.toSet());
                // 未报表的组织
                Set<Long> hasNotRptEntityIds = new HashSet<>(16);
                StringBuilder stringBuilder1 = new StringBuilder(100);
                // An org passes only if at least one of its template rows matches a stored process
                // whose status is in RPTFILTERSTATUS. A single org with no match stops the whole
                // submission.
                for (Map.Entry<Long, List<Map<String, Object>>> entry : entityTaskProcessListMap.entrySet()) {
                    Long orgId = entry.getKey();
                    List<Map<String, Object>> value = entry.getValue();
                    boolean flag = false;
                    for (Map<String, Object> row : value) {
                        Long templateId = IDUtils.toLong(row.get("template"));
                        // The builder is shared, so it is cleared before each key is built. The
                        // key uses the same model, period, data type and version that were passed
                        // to getReportProcessMap, so lookups hit the loaded map.
                        stringBuilder1.setLength(0);
                        ReportProcess reportProcess =
                                new ReportProcess(modelId, templateId, orgId, periodId, dataTypeId, versionId, stringBuilder1);
                        ReportProcess reportProcessFromDb = reportProcessMap.get(reportProcess);
                        if (reportProcessFromDb != null
                                && ReportSubmitRangeController.RPTFILTERSTATUS.contains(reportProcessFromDb.getStatus())) {
                            flag = true;
                            break;
                        }
                    }
                    if (!flag) {
                        hasNotRptEntityIds.add(orgId);
                    }
                }
                if (CollectionUtils.isNotEmpty(hasNotRptEntityIds)) {
                    DynamicObjectCollection query = QueryServiceHelper.query("epm_entitymembertree",
                            "name", new QFilter[]{new QFilter("id", "in", hasNotRptEntityIds)});
                    // Names are collected into a set and joined with ";". Their order is not
                    // fixed, and orgs with the same name appear once.
                    this.getView().showTipNotification(ResManager.loadResFormat("组织”%1“没有可提交的报表。",
                            "BgTaskExecutePlugin_108", "epm-eb-formplugin", String.join(";",
                                    query.stream().map(t -> t.getString("name")).collect(Collectors.toSet()))));
                    return;
                }
                // 需要校验当前组织任务的前置任务是否已经完成
                Map<Long, Set<Long>> lockedOrgRptMap = TaskFlowServiceHelper.getLockedOrgIds(reportIds);
                if (!lockedOrgRptMap.isEmpty()) {
                    Map<Long, String> taskMap = new HashMap<>(16);
                    DynamicObjectCollection taskList = QueryServiceHelper.query("eb_task", "id,name",
                            new QFilter[] {new QFilter("id", "in", taskIds)});
                    for (DynamicObject task : taskList) {
                        taskMap.put(task.getLong("id"), task.getString("name"));
                    }
                    Map<Long, Long> reportTempMap = new HashMap<>(16);
                    DynamicObjectCollection reportList = QueryServiceHelper.query("eb_reportprocess", "id,template",
                            new QFilter[] {new QFilter("id", "in", reportIds)});
                    for (DynamicObject report : reportList) {
                        reportTempMap.put(report.getLong("id"), report.getLong("template"));
                    }
                    StringBuilder tips = new StringBuilder();
                    tips.append(ResManager.loadKDString("提交失败：以下组织的任务未启动，请检查前置任务是否已完成。", "BgTaskExecutePlugin_110", "epm-eb-formplugin")).append("\r\n");
                    DynamicObjectCollection orgList = QueryServiceHelper.query("epm_entitymembertree",
                            "id,name", new QFilter[] {new QFilter("id", "in", lockedOrgRptMap.keySet())});
                    Set<String> names = new HashSet<>(16);
                    int i = 0;
                    // Only orgs that the query returns are listed. A locked org whose id has no
                    // row in epm_entitymembertree does not appear in the tip.
                    for (DynamicObject org : orgList) {
                        Long orgId = org.getLong("id");
                        String orgName = org.getString("name");
                        Set<Long> lockedRptIds = lockedOrgRptMap.get(orgId);
                        for (Long lockedRptId : lockedRptIds) {
                            // The chain goes report id, then template, then sub-task, then name. A
                            // link that is missing in any of these maps gives a null task name,
                            // which is printed as is.
                            Long tempId = reportTempMap.get(lockedRptId);
                            Long taskId = tempTaskMap.get(tempId);
                            String taskName = taskMap.get(taskId);
                            // Each org and sub-task pair is listed once. The counter i only
                            // advances for lines that are actually added.
                            if (!names.add(orgName + taskName)) {
                                continue;
                            }
                            tips.append(ResManager.loadResFormat("%1.组织：“%2”，子任务:“%3”。", "BgTaskExecutePlugin_111", "epm-eb-formplugin", ++i, orgName, taskName));
                            tips.append("\n\r");
                        }
                    }
                    this.getView().showTipNotification(tips.toString());
                    return;
                }
                // The range view gets the task list id from the page, not the one read from the
                // checked nodes. It also gets the sub-task ids collected from the template rows
                // above.
                ReportSubmitRangeViewParam reportSubmitRangeViewParam =
                        new ReportSubmitRangeViewParam(ReportSubmitTypeEnum.batch_org_commit, this.getModelId(),
                                this.getBizModelByTaskPack(this.getTaskListId()), this.getCurrentOrgViewId(), this.getPeriodId(),
                                this.getVersionId(), this.getDataTypeId());
                reportSubmitRangeViewParam.setTaskListId(this.getTaskListId());
                reportSubmitRangeViewParam.setReportSubmitEnterEnum(ProcessTypeEnum.TASK);
                reportSubmitRangeViewParam.setSelectedOrgIds(selectedLeftOrgIds);
                reportSubmitRangeViewParam.setRole(this.getUserRole());
                reportSubmitRangeViewParam.setTaskIds(taskIds);
                ReportSubmitRangeController.getInstance().openSubmitRangeView(this, this.getView(), reportSubmitRangeViewParam);
                break;
            }
            case "orgcommit": {
                TreeView orgtree = getView().getControl("tasktree");
                // The submit type is cached before the tree check, so it is set even when the
                // method returns early.
                getPageCache().put("submitType", "batchCommit");
                if (orgtree == null) {
                    return;
                }
                TreeNode leftFocusNode = this.getLeftFocusNode();
                if (leftFocusNode == null) {
                    getView().showMessage(
                            ResManager.loadKDString("请先选中组织，再点击按组织提交。", "BgTaskExecutePlugin_86", "epm-eb-formplugin",
                                    new Object[0]));
                    return;
                }
                String nodeId = leftFocusNode.getId();
                String type = this.getNodeType(nodeId);
                if (!"2".equals(type)) {
                    getView().showMessage(
                            ResManager.loadKDString("请先选中组织，再点击按组织提交。", "BgTaskExecutePlugin_86", "epm-eb-formplugin",
                                    new Object[0]));
                    return;
                }
                Long orgViewId = getCurrentOrgViewId();
                IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
                String[] ids = nodeId.split("_");
                // An org node id must have exactly three "_" segments. The middle one is the org
                // member id, which is resolved in the Entity dimension of the current org view.
                if (ids.length != 3) {
                    getView().showMessage(
                            ResManager.loadKDString("请先选中组织，再点击按组织提交。", "BgTaskExecutePlugin_86", "epm-eb-formplugin",
                                    new Object[0]));
                    return;
                }
                Member member =
                        modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, Long.valueOf(ids[1]));
                getPageCache().put("select_org", member.getNumber());

                DynamicObject year = (DynamicObject) this.getModel().getValue("year");
                String yearNumber = "";
                if (year != null) {
                    yearNumber = year.getString("number");
                }
                // 数据锁定参数
                JSONObject paramMap = ParamQueryServiceHelper.getJSON(this.getModelId(), ParamEnum.BG011);

                TreeNode cacheLeftRoot = this.getCacheLeftRoot();
                StringBuilder stringBuilder = new StringBuilder();
                Set<Long> subTaskIds = new HashSet<>(16);
                if (cacheLeftRoot != null) {
                    // Sub-task ids are taken from the middle segment of the org node's
                    // three-segment child ids. Their texts are joined with "、" for the confirm
                    // tip.
                    TreeNode treeNode = getTreeNode(cacheLeftRoot, nodeId);
                    List<TreeNode> children = treeNode.getChildren();
                    if (CollectionUtils.isNotEmpty(children)) {
                        for (TreeNode child : children) {
                            stringBuilder.append(child.getText()).append("、");
                            String[] split = child.getId().split("_");
                            if (split.length == 3) {
                                subTaskIds.add(IDUtils.toLong(split[1]));
                            }
                        }
                    }
                }

                // If any sub-task under the org is not enabled, nothing is submitted. This break
                // ends the click just as a return would.
                String notEnableTaskNameStr = BgTaskExecuteHelper.isTaskNotEnable(subTaskIds);
                if (StringUtils.isNotEmpty(notEnableTaskNameStr)) {
                    //任务“%1”未启用，不允许进行此操作。
                    this.getView().showErrorNotification(ResManager.loadResFormat("任务“%1”未启用，不允许进行此操作。", "SaveCommand_2", "epm-eb-formplugin", notEnableTaskNameStr));
                    break;
                }

                String taskName = "";
                if (StringUtils.isNotEmpty(stringBuilder.toString())) {
                    // This drops the trailing "、". For example, children "A" and "B" give "A、B".
                    taskName = stringBuilder.deleteCharAt(stringBuilder.length() - 1).toString();
                }
                Map<String, String> dvbNameByCurrentTaskp = getDVBNameByCurrentTaskp();
                String dataType = dvbNameByCurrentTaskp.get(SysDimensionEnum.DataType.getNumber());
                String version = dvbNameByCurrentTaskp.get(SysDimensionEnum.Version.getNumber());

                String tip = ResManager.loadResFormat("确定批量提交组织“%1”及下级组织所有未提交的预算表？（其中子任务为“%2”、期间为“%3”、版本为“%4”、数据类型为“%5”）",
                        "BgTaskExecutePlugin_90", "epm-eb-formplugin",
                        member.getName(), taskName, yearNumber, version, dataType);

                //若开启了数据锁定，提示语句中带上对应线索
                if (Objects.nonNull(paramMap) && paramMap.getBoolean(
                        "datalockswitch")) {
                    Long audittrail = paramMap.getLong("audittrail");
                    Member auditMember =
                            modelCacheHelper.getMember("AuditTrail", 0L, audittrail);
                    String auditName = auditMember != null ? auditMember.getName() : null;
                    tip = ResManager.loadResFormat(
                            "确定批量提交组织“%1”及下级组织所有未提交的预算表？（其中子任务为“%2”、期间为“%3”、版本为“%4”、数据类型为“%5”，对应线索为“%6”的数据同步锁定）",
                            "BgTaskExecutePlugin_91", "epm-eb-formplugin",
                            member.getName(), taskName, yearNumber, version, dataType, auditName);
                }

                // If nothing in the tree is selected, the focused org node is marked as checked
                // before the commit command runs.
                if (CollectionUtils.isEmpty(orgtree.getTreeState().getSelectedNodes())) {
                    orgtree.getTreeState().check(Lists.newArrayList(new Map[]{ImmutableMap.of("id", nodeId)}));
                }
                CommitCommandBGMTaskOrg commitCommandBGMTaskOrg = new CommitCommandBGMTaskOrg("orgcommit");
                // beforeExecute must run before getRptTemps, because it is the first step of the
                // commit command.
                commitCommandBGMTaskOrg.beforeExecute(this);
                Collection<ApproveBillRptTemp> rptTemps = commitCommandBGMTaskOrg.getRptTemps("orgcommit", this.getView(), this, this.getPageCache());
                // If no report templates are collected, the click ends here without committing
                // anything and without a message from this method.
                if (CollectionUtils.isEmpty(rptTemps)) {
                    break;
                }
                ApproveBillUtil.doEntityCommitClick(rptTemps, this, this.getView(), this.getPageCache(), this.getModelId(), this.getUserId(), tip, key, this.getCurrentOrgViewId());

                break;
            }
            case "showhidedetail":
                RptPluginCommonLogic.getInstance(this).showOrHideDetailLabelClick();
                break;
            case "btn_pagedim_float": {
                String pageId = getPageIdAndCache(getPageCache(), "eb_rptpagedim_float");
                RptPluginCommonLogic.getInstance(this).openFloatPageDimForm(pageId);
                break;
            }
            case "lab_tasktransfer":
                this.showTaskTransferDialog();
                //展示人员变更dialog
                break;
            case "lab_all":
            case "lab_notprepared":
            case "lab_prepared":
            case "lab_finish":
            case "lab_submitted":
            case "lab_checked":
            case "lab_overdue":
            case "lab_readonly":
            case "lab_incomplete":
                this.clickStatusLab(key);
                break;
            default:
                // Keys with the "filter_" or "syscurvar_" prefix go to the shared report logic.
                // Any other unknown key is ignored.
                if (key.startsWith("filter_")) {
                    RptPluginCommonLogic.getInstance(this).filterClick(key);
                } else if (key.startsWith("syscurvar_")) {
                    RptPluginCommonLogic.getInstance(this).sysCurVarClick(key);
                }
                break;
        }
    }

}
