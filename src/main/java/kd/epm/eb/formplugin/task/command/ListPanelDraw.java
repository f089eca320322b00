/*
 * Builds the task list grid on a budget form from task process records that match the model, task
 * package, task, organization and user role. build runs the steps in order: queryFromDB loads the
 * rows and report processes into listData and reportProcessMap, updateControls sets column
 * visibility, and fillListPanel writes the grid rows. queryListData joins each task process with
 * its task, task list, template, dimension members and report process. For supervisors it merges
 * rows into per-key counts. filterTaskByFilterContain applies filters stored in the page cache,
 * removes rows from listData and caches the rows it keeps. While rows are written, rows tied to
 * approval bills are recorded in billRefProcessMap and processRowMap, and addSplitNodeSum then
 * writes split bill counts into those rows.
 */
package kd.epm.eb.formplugin.task.command;

import com.fasterxml.jackson.databind.JavaType;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.adjust.budgetform.BudgetFormHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.template.TemplateUtils;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ReportQueryStatusEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.control.ConditionUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.report.submission.controller.ReportSubmitRangeController;
import kd.epm.eb.formplugin.task.dto.TaskReportDto;

import org.apache.commons.lang.time.DateFormatUtils;

/**
 * Holds the query scope given at construction and the state one build shares across its steps:
 * listData, reportProcessMap and the approval bill row maps.
 */
public class ListPanelDraw implements BgTaskExecuteConstant {
    private final Log log = LogFactory.getLog(ListPanelDraw.class);

    /**
     * Display modes chosen by setDisplayType: task package when neither a task nor an organization
     * is set, organization when only orgId is set, and task when taskId is set.
     */
    public static final String DISPLAY_TYPE_TASKPACK = "1";
    public static final String DISPLAY_TYPE_ORG = "2";
    public static final String DISPLAY_TYPE_TASK = "3";
    public static final String ENTRYENTITY = "entryentity";
    /**
     * Loads the report processes whose status, submitter and approval bill fill the state columns.
     */
    private final ReportProcessServiceImpl reportProcessService = ReportProcessServiceImpl.getInstance();
    private final Long modelId;        //模型
    private final Long taskListId;     //任务包
    private Long orgId;        //主体
    /**
     * Organizations to query while the view is in organization commit check status; only the
     * second constructor sets it.
     */
    private Set<Long> orgIds;        //主体
    private final Long taskId;         //任务
    /**
     * The value "supervisor" switches on row merging with counts, swaps the visible columns and
     * filters task processes by supervisor instead of by executor.
     */
    private final String userRole;          //用户权限
    private String filterState;        //过滤状态
    private final IFormView view;

    /**
     * Stays null until queryListData gets rows and finds the task package; readers test it with
     * isEmpty checks.
     */
    public List<ListItemInfo> listData;

    /**
     * Task package mode until setDisplayType runs from updateControls.
     */
    private String displayType = DISPLAY_TYPE_TASKPACK;
    /**
     * Groups template and organization pairs under the key year#datatype#version; for example year
     * 11, data type 22 and version 33 give the key 11#22#33.
     */
    private final Map<String, List<TemplateEntityDto>> pdvTemplateEntityMap = new HashMap<>(16);

    // 汇报过程缓存
    public Map<ReportProcess, ReportProcess> reportProcessMap = new HashMap<>(16);

    /**
     * For a supervisor, a true value stores each row's organization in orgIdRoot instead of orgId.
     */
    private final Boolean isRoot;

    /**
     * Approval bill id mapped to the report processes on grid rows that reference it;
     * fillListPanel fills it and addSplitNodeSum reads it.
     */
    private final Map<Long, List<ReportProcess>> billRefProcessMap = new HashMap<>(16);

    /**
     * Key "processId-billId" mapped to the grid row indexes showing that process; for example
     * "5-9" mapped to [0, 3].
     */
    private final Map<String, List<Integer>> processRowMap = new HashMap<>(16);

    /**
     * Empty id strings become null; a non-numeric id makes Long.valueOf throw
     * NumberFormatException.
     */
    public ListPanelDraw(Long modelId, String userRole, String taskListIdStr, String orgIdStr,
                         String taskIdStr, String filterState, IFormView view, Boolean isRoot) {
        this.modelId = modelId;
        this.userRole = userRole;
        this.taskListId = StringUtils.isEmpty(taskListIdStr) ? null : Long.valueOf(taskListIdStr);
        this.orgId = StringUtils.isEmpty(orgIdStr) ? null : Long.valueOf(orgIdStr);
        this.taskId = StringUtils.isEmpty(taskIdStr) ? null : Long.valueOf(taskIdStr);
        this.filterState = filterState;
        this.view = view;
        this.isRoot = isRoot;
    }

    /**
     * Used for commit check status: orgId and filterState stay null and the organization set
     * drives the query.
     */
    public ListPanelDraw(Long modelId, String userRole, String taskListIdStr, Set<Long> orgIdSet,
                         String taskIdStr, IFormView view, Boolean isRoot) {
        this.modelId = modelId;
        this.userRole = userRole;
        this.taskListId = StringUtils.isEmpty(taskListIdStr) ? null : Long.valueOf(taskListIdStr);
        this.orgIds = orgIdSet;
        this.taskId = StringUtils.isEmpty(taskIdStr) ? null : Long.valueOf(taskIdStr);
        this.view = view;
        this.isRoot = isRoot;
    }

    public Long getTaskId() {
        return taskId;
    }

    public Long getOrgId() {
        return orgId;
    }

    /**
     * Order matters: queryFromDB fills listData and reportProcessMap, which fillListPanel reads;
     * updateControls only sets visibility.
     */
    public void build(boolean needFilterByContain) {
        queryFromDB(needFilterByContain);  //查询,填充listData
        updateControls();
        fillListPanel();
    }

    /**
     * Hides the action buttons and panels, then shows grid columns by user role and display mode.
     */
    public void updateControls() {
        // 通用 先设置不可见
        setDisplayType();
        view.setVisible(false, "btn_save", "btn_commit", "btn_calculate",
                "import", "export", "btn_dataunit", "multrptpanel"
                , "flexpanelap2", "flexpanelap21", "floatmenuap");
        view.setVisible(true, "flexpanelap1");

        // 任务管理员或财务人员
        if ("supervisor".equals(userRole)) {
            // Supervisors see executable and completed counts instead of organization and state,
            // because their rows merge several organizations.
            view.setVisible(true, "ls_executablecount", "ls_completedcount");
            view.setVisible(false, "ls_orgname", "ls_taskstate");
        } else {
            view.setVisible(true, "ls_taskstate");
            view.setVisible(false, "ls_executablecount", "ls_completedcount");
        }

        // In task package mode, rows from different tasks and packages appear together, so the
        // package, catalog and dimension columns stay visible.
        if (DISPLAY_TYPE_TASKPACK.equals(displayType)) {
            if (!"supervisor".equals(userRole)) {    //任务管理员不显示主体
                view.setVisible(true, "ls_orgname");
            }
            view.setVisible(true, "ls_taskname", "ls_tasklistname", "ls_catalog", "ls_datatype", "ls_year", "ls_version");
        } else if (DISPLAY_TYPE_ORG.equals(displayType)) {
            // In organization mode, the organization and package columns repeat the selected
            // scope, so only the task name is shown.
            view.setVisible(true, "ls_taskname");
            view.setVisible(false, "ls_orgname", "ls_tasklistname", "ls_catalog",
                    "ls_datatype", "ls_year", "ls_version");
        } else if (DISPLAY_TYPE_TASK.equals(displayType)) {
            view.setVisible(false, "ls_orgname", "ls_taskname", "ls_tasklistname",
                    "ls_catalog", "ls_datatype", "ls_year", "ls_version");
        }

    }


    /**
     * Clears the entry grid, then writes one row per listData item at index i through a
     * TableValueSetter. It creates all rows in one batch and colors the state cells.
     */
    public void fillListPanel() {
        //数据回填
        IDataModel dataModel = this.view.getModel();
        // Runs before the empty check so an empty result clears the old rows too.
        dataModel.deleteEntryData(ENTRYENTITY);

        // Approval descriptions are fetched once for all report process ids and then looked up per
        // row.
        Map<Long, String> approveDescMap = ApproveUtils.getInstance().getApproveDescMap(this.getProcessIds());

        if (!CollectionUtils.isEmpty(listData)) {
            // beginInit and endInit bracket the batch insert and the style update below.
            dataModel.beginInit();
            TableValueSetter vs = new TableValueSetter();
            Map<String, Set<Integer>> colorMap = new HashMap<>(16);
            Iterator<ListItemInfo> iterator = listData.iterator();
            // Row index shared by the setter, colorMap and processRowMap, so it must match
            // listData order.
            int i =0;
            StringBuilder stringBuilder = new StringBuilder(100);
            while (iterator.hasNext()) {
                ListItemInfo data = iterator.next();
                vs.set("ls_catalog", data.catalog, i);
                vs.set("ls_taskListName", data.taskListName, i);
                vs.set("ls_year", data.year, i);
                vs.set("ls_datatype", data.dataType, i);
                vs.set("ls_version", data.version, i);
                vs.set("ls_taskname", data.taskName, i);
                vs.set("ls_taskid", data.taskId, i);
                vs.set("ls_reportname", data.templateName, i);
                vs.set("ls_templatenumber", data.templateNumber, i);
                vs.set("ls_reportid", data.templateId, i);
                vs.set("ls_reporttype", data.templateType, i);
                vs.set("ls_orgname", data.orgName, i);
                vs.set("ls_orgid", data.orgId, i);
                vs.set("ls_executablecount", data.executableCount, i);
                vs.set("ls_completedcount", data.completedCount, i);

                // 获取taskProcess,综合状态标注是汇报过程
                stringBuilder.setLength(0);
                // The builder is reset first because the combination key text is built into it on
                // each use.
                ReportProcess reportProcessKey = data.getReportProcessKey(stringBuilder);
                ReportProcess reportProcess = reportProcessMap.get(reportProcessKey);
                if (reportProcess != null) {
                    String status = reportProcess.getStatus();
                    vs.set("reportprocess", reportProcess.getId(), i);
                    vs.set("ls_taskstate", status, i);
                    if (reportProcess.getSubmitDate() != null) {
                        // The submit date is formatted to text and then passed through
                        // DateTimeUtils.formatFromStr before it is stored.
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String formatStr = formatter.format(reportProcess.getSubmitDate());
                        vs.set("ls_submitdate", DateTimeUtils.formatFromStr(formatStr), i);
                    }
                    vs.set("ls_submituser", StringUtils.isNotEmpty(reportProcess.getSubmitUserName()) ? reportProcess.getSubmitUserName() : "", i);
                    vs.set("ls_submitentity", StringUtils.isNotEmpty(reportProcess.getSubmitEntityName()) ? reportProcess.getSubmitEntityName() : "", i);
                    vs.set("approvebill", reportProcess.getBillno(), i);
                    vs.set("approvedesc", approveDescMap.get(reportProcess.getId()), i);
                    Long approveBillId = reportProcess.getApproveBillId();
                    // Only non-zero bill ids are recorded. For example, process 5 on row 2 with
                    // bill 9 gives billRefProcessMap {9: [process 5]} and processRowMap {"5-9":
                    // [2]}.
                    if (approveBillId != null && approveBillId != 0) {
                        List<ReportProcess> reportProcesses = billRefProcessMap.computeIfAbsent(approveBillId, k -> new ArrayList<>(16));
                        reportProcesses.add(reportProcess);
                        processRowMap.computeIfAbsent(reportProcess.getId() + "-" + approveBillId, key -> new LinkedList<>()).add(i);
                    }

                } else {
                    // A row without a report process gets an empty state, so the toString below
                    // never sees null.
                    vs.set("ls_taskstate", "", i);
                }

                vs.set("ls_begindate", data.taskBeginTime, i);
                vs.set("ls_enddate", data.taskDeadline, i);
                vs.set("ls_executor", data.executor, i);
                vs.set("ls_taskprocessid", data.taskProcessId, i);
                vs.set("ls_tasklistid", data.taskListId, i);
                vs.set("ls_modifiedtime", data.modifydate, i);

                // Reads back the state just set to group row indexes by state. For example, rows 0
                // and 2 in state A give {"A": [0, 2]}.
                String ls_taskstate = vs.get("ls_taskstate", i).toString();
                Set<Integer> orDefault = colorMap.getOrDefault(ls_taskstate, new HashSet<>());
                // getOrDefault returns a fresh set on a first state, so it is put into the map
                // only then; later rows add to the stored set.
                if (orDefault.isEmpty()) {
                    colorMap.put(ls_taskstate, orDefault);
                }
                orDefault.add(i);

                i++;
            }
            // Must run before batchCreateNewEntryRow so the splitbills values are part of the
            // created rows.
            addSplitNodeSum(vs);
            ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow(ENTRYENTITY, vs);
            // Styles are set after the rows exist because they refer to row indexes.
            setStateColor(colorMap);
            dataModel.endInit();
            this.view.updateView(ENTRYENTITY);
        }
    }

    /**
     * Returns an empty set when no report processes were loaded; otherwise the ids of all cached
     * processes.
     */
    private Set<Long> getProcessIds() {
        Set<Long> processIds = new HashSet<>(16);
        if (reportProcessMap == null || reportProcessMap.size() == 0) {
            return processIds;
        }
        return reportProcessMap.values().stream().map(ReportProcess::getId).collect(Collectors.toSet());
    }

    /**
     * BgTaskExecuteHelper turns the state-to-rows map into cell styles; with no styles, the grid
     * is left untouched.
     */
    private void setStateColor(Map<String, Set<Integer>> map) {

        List<CellStyle> styleList = BgTaskExecuteHelper.getStyleList(map);
        if (CollectionUtils.isEmpty(styleList)) {
            return;
        }
        EntryGrid entryGrid = this.view.getControl("entryentity");
        entryGrid.setCellStyle(styleList);
    }


    /**
     * True when the form was opened with a non-empty approveBill parameter. That changes the task
     * query and drops the executor filter.
     */
    private boolean isApproveBill() {
        boolean flag = false;
        String idstr = (String) view.getFormShowParameter().getCustomParam("approveBill");
        if (StringUtils.isNotEmpty(idstr)) {
            flag = true;
        }
        return flag;
    }

    //按页面参数带入的任务过程ID过滤
    private QFilter getTaskPrecessIdQfilter() {
        // The parameter is a JSON array of string ids. For example, ["101","102"] gives the filter
        // id in [101, 102]; an absent or empty list gives null.
        String idstr = (String) view.getFormShowParameter().getCustomParam("taskProcessIds");
        if (StringUtils.isEmpty(idstr)) {
            return null;
        }
        List<Long> ids = IDUtils.toLongs((List<String>) SerializationUtils.fromJsonString(idstr, List.class));
        if (ids != null && !ids.isEmpty()) {
            return new QFilter("id", "in", ids);
        }
        return null;
    }

    /**
     * hasData true makes the query return at most one row, enough for an existence check.
     */
    public List<Map<String, Object>> hasTaskProcessList(Long templateId) {

        return this.$getTaskProcessList(null, templateId, true);
    }

    /**
     * Queries under the current organization unless the view is in commit check status, in which
     * case the empty organization set yields the empty builder.
     */
    public List<Map<String, Object>> getTaskProcessList(Long templateId) {
        return this.$getTaskProcessList(null, templateId, false);
    }

    public List<Map<String, Object>> getTaskProcessList(Set<Long> orgIds, Long templateId) {
        return this.$getTaskProcessList(orgIds, templateId, false);
    }

    /**
     * taskId takes precedence over orgId.
     */
    public void setDisplayType() {
        this.displayType = taskId != null ? DISPLAY_TYPE_TASK : orgId != null ? DISPLAY_TYPE_ORG : DISPLAY_TYPE_TASKPACK;
    }

    /**
     * Template 0 means no template condition. Organizations are passed only in commit check
     * status.
     */
    public QFBuilder getTaskProcessListQFBuilder() {
        if (ReportSubmitRangeController.getInstance().isOrgCommitCheckStatus(this.view)
        ) {
            // 提交校验状态时过滤主体
            return getTaskProcessListQFBuilder(orgIds, 0L, false);
        }

        return this.getTaskProcessListQFBuilder(null, 0L, false);
    }

    /**
     * @param orgIds     提交校验状态时按这些主体查询
     * @param templateId 0 查询模板清单, 不为0查询具体模板
     * @param hasData    是否只需判断存在
     * @return 任务过程的查询条件
     */
    private QFBuilder getTaskProcessListQFBuilder(Set<Long> orgIds, Long templateId, boolean hasData) {
        // Narrows in steps: task lists of the model, optionally just taskListId, then tasks in
        // those lists, then the task process conditions. When a step finds nothing, it returns
        // emptybuilder, whose only condition is task.id = 0, instead of the real filters.
        QFBuilder builder = new QFBuilder();
        QFBuilder emptybuilder = new QFBuilder();
        emptybuilder.add("task.id", "=", 0);
        builder.add("model", "=", this.modelId);

        if (this.taskListId != null) {
            builder.add("id", "=", this.taskListId);
        }
        List<Object> taskListIds = TaskUtils.queryTaskListId(builder);
        if (taskListIds.isEmpty()) {
            return emptybuilder;
        }
        // The same builder is reused for each step, so it is cleared before the next set of
        // conditions.
        builder.clear();
        builder.add("taskList", "in", taskListIds);
        // The approval bill flag is passed on to the task lookup.
        List<Object> taskIds = TaskUtils.queryTaskIds(builder, this.isApproveBill());
        if (taskIds.isEmpty()) {
            return emptybuilder;
        }
        builder.clear();
        // A selected task replaces the list of found task ids.
        if (this.taskId != null) {
            builder.add("task", "=", this.taskId);
        } else {
            builder.add("task", "in", taskIds);
        }

        QFilter qFilter = this.getTaskPrecessIdQfilter();
        if (qFilter != null) {
            builder.add(qFilter);
        }


        // Template 0 or null adds no template condition and lists all templates.
        if (IDUtils.isNotEmptyLong(templateId)) {
            builder.add("template", "=", templateId);
        }

        // Only task processes whose template type is eb_templateentity are listed.
        builder.add("templatetype", "=", "eb_templateentity");

        //提交校验状态时按传入的主体查询,否则按当前主体查询
        if (ReportSubmitRangeController.getInstance().isOrgCommitCheckStatus(this.view)) {
            // In commit check status an empty organization set returns the empty builder, so
            // nothing is listed.
            if (CollectionUtils.isEmpty(orgIds)) {
                return emptybuilder;
            }
            builder.add("org.id", "in", orgIds);
        } else if (this.orgId != null) {
            builder.add("org.id", "=", this.orgId);
        }


        // Supervisors see processes they supervise. Others see only processes where they are an
        // executor, except when starting an approval or on a budget form.
        if ("supervisor".equals(this.userRole)) {//组织管理员
            builder.add("entryentity.supervisor", "=", UserUtils.getUserId());
        } else if (!this.isApproveBill() && !BudgetFormHelper.isBudgetForm(this.view)) {
            // 非组织管理员、非审批流发起时、非预算表单时,过滤自己可见的任务
            builder.add("executors.fbasedataid_id", "=", UserUtils.getUserId());
        }
        return builder;
    }

    private List<Map<String, Object>> $getTaskProcessList(Set<Long> orgIds, Long templateId, boolean hasData) {
        // Runs the built conditions against eb_taskprocess and turns the DataSet into a list of
        // maps.
        QFBuilder builder = this.getTaskProcessListQFBuilder(orgIds, templateId, hasData);

        if (builder == null) {
            return Collections.emptyList();
        }


        List<Map<String, Object>> rst = new LinkedList<>();
        DataSet dataset = null;
        String fields = "id,state,org.id as orgId,task.id as taskId,template,tempseq";
        try {

            // Times the query and the conversion separately for the info log.
            long st = System.currentTimeMillis();
            if (hasData) {
                // 只需判断是否存在,查一条即可
                dataset = QueryServiceHelper.queryDataSet("BgTaskExecuteHelper", "eb_taskprocess", fields,
                        builder.toArray(), null, 1);
            } else {
                dataset = QueryServiceHelper.queryDataSet("BgTaskExecuteHelper", "eb_taskprocess", fields,
                        builder.toArray(), null);
            }

            long use1 = System.currentTimeMillis() - st;
            rst = CommonServiceHelper.transDataSet(dataset);

            log.info("ListPanelDraw-queryFromDb all-use =" +
                    (System.currentTimeMillis() - st) + " use = " + use1
                    + " size = " + rst.size());
        } finally {
            // The DataSet is closed in finally, so it is released even if the conversion throws.
            if (dataset != null) {
                dataset.close();
            }
        }
        return rst;
    }


    /**
     * Loads task processes for all templates, builds listData, then applies the page cache filters
     * when asked or when in commit check status.
     */
    public void queryFromDB(boolean needFilterByContain) {
        List<Map<String, Object>> rst;
        if (ReportSubmitRangeController.getInstance().isOrgCommitCheckStatus(this.view)) {
            rst = this.getTaskProcessList(orgIds, Long.valueOf(0));
        } else {
            rst = this.getTaskProcessList(Long.valueOf(0));
        }
        this.queryListData(rst);

        if (needFilterByContain || ReportSubmitRangeController.getInstance().isOrgCommitCheckStatus(this.view)) {
            this.filterTaskByFilterContain();
        }
    }

    public void queryListData(List<Map<String, Object>> rst) {
        // Builds listData in two passes. The first collects task, template and organization ids
        // for batch queries; the second joins each row and either creates a ListItemInfo or, for
        // supervisors, adds to an existing one.
        boolean isSupvervisor = false;
        if ("supervisor".equals(this.userRole)) {
            isSupvervisor = true;
        }

        //任务管理员或财务人员 key:taskId_tempID orgId_taskId_tempId
        Map<String, ListItemInfo> itemInfoMap = new HashMap<>(16);
        // Merge key for supervisor rows; its parts depend on the selected scope.
        String key = null;
        Set<Long> taskIdSet = new HashSet<>(16);
        Set<Long> templateIdSet = new HashSet<>(16);
        Set<Long> entityIdSet = new HashSet<>(16);
        Set<Long> assignerIdSet = new HashSet<>(16);

        // With no rows it returns early, leaving listData and reportProcessMap as they were.
        if (rst == null || rst.isEmpty()) {
            return;
        }

        // A linked set keeps the task ids in row order with duplicates dropped.
        Set<Long> taskIds = Sets.newLinkedHashSet();
        for (Map<String, Object> row : rst) {
            taskIds.add(IDUtils.toLong(row.get("taskid")));
            templateIdSet.add(IDUtils.toLong(row.get("template")));
            entityIdSet.add(IDUtils.toLong(row.get("orgid")));
        }


        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.modelId);
        Dimension orgDim = modelCache.getDimension(SysDimensionEnum.Entity.getNumber());
        Dimension verDim = modelCache.getDimension(SysDimensionEnum.Version.getNumber());
        Dimension periodDim = modelCache.getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
        Dimension dtDim = modelCache.getDimension(SysDimensionEnum.DataType.getNumber());

        // Tasks are loaded in one query; rows whose task is not found are skipped in the second
        // pass.
        Map<Long, DynamicObject> taskMap = TaskUtils.queryTask(new QFBuilder("id", "in", taskIds), this.isApproveBill());

        Set<Long> taskListIds = taskMap.values().stream().map(task -> task.getLong("tasklist.id")).collect(Collectors.toSet());
        Map<Long, DynamicObject> taskListMap = TaskUtils.queryTaskList(new QFBuilder("id", "in", taskListIds));

        Map<Long, DynamicObject> templateMap = TemplateUtils.queryTemplate(
                modelCache.getModelobj().isModelByNewEB(), new QFBuilder("id", "in", templateIdSet));

        // Year, data type and version for the report process query come from the package selected
        // by taskListId. Without it nothing is listed and listData is not reset.
        DynamicObject taskPkgObj = taskListMap.get(this.taskListId);
        if (taskPkgObj == null) {
            log.error("taskPkgObj is null. return! id:{}", this.taskListId);
            return;
        }

        // One query loads the report processes for all organizations and templates in the rows
        // under that package's dimensions.
        List<ReportProcess> reportProcessList = reportProcessService.getReportProcessList(this.modelId,
                                                                taskPkgObj.getLong("year"), taskPkgObj.getLong("datatype"),
                                                                taskPkgObj.getLong("version"), entityIdSet, templateIdSet);
        ReportProcess.addOtherMessage(reportProcessList);
        // Replaces the whole cache, so lookups see only processes from this query.
        reportProcessMap = reportProcessService.convertReportProcessListToCombinationMap(reportProcessList);

        // listData is rebuilt from scratch here.
        listData = new LinkedList<>();
        StringBuilder stringBuilder = new StringBuilder(100);
        // A row is skipped when its task, task list, template, report process or any dimension
        // member is missing.
        for (Map<String, Object> row : rst) {
            Long _taskId = IDUtils.toLong(row.get("taskid"));
            Long _orgId = IDUtils.toLong(row.get("orgid"));
            Long _templateId = IDUtils.toLong(row.get("template"));
            Long taskProcessId = IDUtils.toLong(row.get("id"));
            DynamicObject task = taskMap.get(_taskId);
            if (task == null) {
                continue;
            }
            Long _taskListId = task.getLong("tasklist.id");
            DynamicObject taskList = taskListMap.get(_taskListId);
            DynamicObject template = templateMap.get(_templateId);
            if (taskList == null || template == null) {
                continue;
            }


            Long datatype = taskList.getLong("datatype");
            Long version = taskList.getLong("version");
            Long year = taskList.getLong("year");
            stringBuilder.setLength(0);
            // The key uses the row's own task list dimensions, which can differ from the selected
            // package's.
            ReportProcess reportProcess = reportProcessMap.get(ReportProcess.buildReportProcessCombination(this.modelId,
                    _templateId, _orgId, year, datatype, version, stringBuilder));
            if (reportProcess == null) {
                continue;
            }
            String state = reportProcess.getStatus();

            // The organization member is resolved under the view id kept in the page cache as
            // currentOrgViewId.
            String orgViewIdStr = this.view.getPageCache().get("currentOrgViewId");
            Member orgMember = orgDim.getMember(IDUtils.toLong(orgViewIdStr), _orgId);
            Member dtMember = dtDim.getMember(null, datatype);
            Member verMember = verDim.getMember(null, version);
            Member yearMember = periodDim.getMember(null, year);

            if (orgMember == null || dtMember == null || verMember == null || yearMember == null) {
                continue;
            }

            String keyStr = year + "#" + datatype + "#" + version;
            List<TemplateEntityDto> templateEntityDtos = pdvTemplateEntityMap.computeIfAbsent(keyStr,
                    t -> new ArrayList<>(16));
            templateEntityDtos.add(new TemplateEntityDto(_templateId, _orgId));


            ListItemInfo listItemInfo = null;
            if (isSupvervisor) {
                // Supervisor key examples: with a task selected, package 1, org 2, task 3 and
                // template 4 give "1_2_3_4". With only an organization, "2_3_4". Otherwise "3_4",
                // so rows for different organizations merge into one line.
                if (taskId != null) {
                    key = _taskListId + "_" + _orgId + "_" + _taskId + "_" + _templateId;
                } else if (orgId != null) {
                    key = _orgId + "_" + _taskId + "_" + _templateId;
                } else {
                    key = _taskId + "_" + _templateId;
                }
                listItemInfo = itemInfoMap.get(key);
            }

            entityIdSet.add(_orgId);
            taskIdSet.add(_taskId);
            templateIdSet.add(_templateId);


            // A merged row counts the process as completed when its report process state is
            // COMPLETED, otherwise as executable.
            if (listItemInfo != null) {  //taskProcess已存在
                if (BgTaskStateEnum.COMPLETED.getNumber().equals(state)) {
                    listItemInfo.completedCount++;
                } else {
                    listItemInfo.executableCount++;
                }
            } else {
                listItemInfo = new ListItemInfo();
                listItemInfo.taskBeginTime = task.getDate("beginTime"); //任务开始时间
                listItemInfo.taskDeadline = task.getDate("deadline"); //任务截止时间
                // Supervisor at root: orgId stays null, getReportProcessKey falls back to
                // orgIdRoot, and the DTO built later gets a null orgId.
                if (isSupvervisor && isRoot) {
                    listItemInfo.orgIdRoot = _orgId;
                } else {
                    listItemInfo.orgId = _orgId;
                }//主体ID
                listItemInfo.taskName = task.getString("name"); //任务名称
                listItemInfo.taskSeq = task.getInt("taskseq"); //顺序号
                listItemInfo.taskListName = taskList.getString("name"); //任务包名称
                listItemInfo.catalog = taskList.getString("catalog");
                listItemInfo.year = yearMember.getName();
                listItemInfo.dataType = dtMember.getName();
                listItemInfo.version = verMember.getName();
                listItemInfo.taskId = _taskId;
                listItemInfo.taskListId = _taskListId;
                listItemInfo.orgName = orgMember.getName();
                listItemInfo.orgLongNumber = orgMember.getLongNumber();

                listItemInfo.templateId = _templateId;
                listItemInfo.templateType = template.getString("templatetype");
                listItemInfo.templateName = template.getString("name");
                listItemInfo.templateNumber = template.getString("number");

                listItemInfo.taskProcessId = taskProcessId;
                listItemInfo.tempSeq = Convert.toInt(row.get("tempseq"), 0);
                // A new row starts with exactly one of its two counts at 1.
                listItemInfo.executableCount = BgTaskStateEnum.COMPLETED.getNumber().equals(state) ? 0 : 1;
                listItemInfo.completedCount = BgTaskStateEnum.COMPLETED.getNumber().equals(state) ? 1 : 0;
                listItemInfo.yearId = year;
                listItemInfo.dataTypeId = datatype;
                listItemInfo.versionId = version;
                listItemInfo.modelId = this.modelId;
                listItemInfo.modifydate = task.getDate("modifydate");

                listData.add(listItemInfo);

                // Only supervisor rows are kept for merging; others are added once per task
                // process.
                if (isSupvervisor) {
                    itemInfoMap.put(key, listItemInfo);
                }
            }

        }

        // Supervisors get executor names, then counts overridden from the page cache.
        // ffinishedcount and fnofinishedcount hold JSON maps from merge key to count; for example
        // {"3_4": 5} sets completedCount to 5 on row "3_4".
        if (isSupvervisor) {
            this.fillTaskProcessExecutors();

            // Tells Jackson to read the cached JSON as HashMap<String, Integer>.
            JavaType type = JSONUtils.getMapper().getTypeFactory().constructMapType(HashMap.class, String.class, Integer.class);
            Map<String, Integer> finishedMap = new HashMap<>(16);
            Map<String, Integer> nofinishedMap = new HashMap<>(16);
            String str = view.getPageCache().get("ffinishedcount");
            if (StringUtils.isNotEmpty(str)) {
                //noinspection unchecked
                finishedMap = (Map<String, Integer>) JSONUtils.parse(str, type);
            }

            str = view.getPageCache().get("fnofinishedcount");
            if (StringUtils.isNotEmpty(str)) {
                //noinspection unchecked
                nofinishedMap = (Map<String, Integer>) JSONUtils.parse(str, type);
            }

            for (Map.Entry<String, ListItemInfo> entry : itemInfoMap.entrySet()) {
                if (finishedMap.containsKey(entry.getKey())) {
                    entry.getValue().completedCount = finishedMap.get(entry.getKey());
                }

                if (nofinishedMap.containsKey(entry.getKey())) {
                    entry.getValue().executableCount = nofinishedMap.get(entry.getKey());
                }
            }

        }

        // Sorted by task list id, then organization long number, then task sequence, then template
        // sequence.
        listData.sort((d1, d2) -> {
            int re = d1.taskListId.compareTo(d2.taskListId);
            if (re == 0) {
                re = d1.orgLongNumber.compareTo(d2.orgLongNumber);
                if (re == 0) {
                    re = Integer.compare(d1.taskSeq, d2.taskSeq);
                    if (re == 0) {
                        re = Integer.compare(d1.tempSeq, d2.tempSeq);
                    }
                }
            }
            return re;
        });

        this.cacheFilterId(taskIdSet, templateIdSet, entityIdSet, assignerIdSet);

    }

    /**
     * Loads the executors of every listed task process in one query and writes their distinct
     * names, joined with commas, into the matching row.
     */
    private void fillTaskProcessExecutors() {
        if (CollectionUtils.isNotEmpty(listData)) {
            // 根据数据批量查询任务汇报主体下所有填报人
            Map<Long, ListItemInfo> itemInfoMap = listData.stream().collect(Collectors.toMap(ListItemInfo::getTaskProcessId, e -> e));
            DynamicObject[] load = BusinessDataServiceHelper.load("eb_taskprocess", "id,executors", new QFilter("id", "in", itemInfoMap.keySet()).toArray());
            if (load != null && load.length > 0) {
                for (DynamicObject object : load) {
                    DynamicObjectCollection executors = object.getDynamicObjectCollection("executors");
                    if (CollectionUtils.isEmpty(executors)) {
                        continue;
                    }
                    // Names are collected into a set, so duplicates drop out and the joined order
                    // is not fixed.
                    Set<String> names = executors.stream().map(e -> e.getString("fbasedataid.name")).collect(Collectors.toSet());
                    ListItemInfo listItemInfo = itemInfoMap.get(object.getLong("id"));
                    if (!names.isEmpty() && listItemInfo != null) {
                        listItemInfo.executor = StringUtils.join(names.toArray(), ",");
                    }
                }
            }
        }
    }

    private void cacheFilterId(Set<Long> taskIdSet, Set<Long> templateIdSet,
                               Set<Long> entityIdSet, Set<Long> assignerIdSet) {

    }


    /**
     * Evaluates each listData item against the filters cached in the page as Base64: qFilters must
     * all pass, and each fastFilters group needs one match. Overdue filtering is applied as well.
     * Failing items are removed from listData and the rest are cached as TaskReportDto under
     * myTaskList.
     */
    private void filterTaskByFilterContain() {
        List<QFilter> qFilters = new ArrayList<>(10);    //过滤条件
        String qFilterStr = this.view.getPageCache().get("qFilters");
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(qFilterStr)) {
            //noinspection unchecked
            qFilters = (List<QFilter>) SerializationUtils.deSerializeFromBase64(qFilterStr);
        }


        // 不存在"状态"过滤字段,则新增,否则直接比较,这个目前是通过是否存在来比较的
        Optional<QFilter> optional = qFilters.stream()
                .filter(qFilter -> "state".equals(qFilter.getProperty()) || "ls_taskstate".equals(qFilter.getProperty()))
                .findAny();
        // A state filter is added only in commit check status and only when none is present,
        // matched by the property state or ls_taskstate.
        boolean containState = optional.isPresent();
        if (!containState && ReportSubmitRangeController.getInstance().isOrgCommitCheckStatus(this.view)) {
            qFilters.add(new QFilter("state", "in", ReportSubmitRangeController.RPTFILTERSTATUS));
        }


        String fastFilterStr = this.view.getPageCache().get("fastFilters");
        // The outer list is combined with AND and each inner list with OR.
        List<List<QFilter>> fastFilters = new ArrayList<>(16);
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(fastFilterStr)) {
            //noinspection unchecked
            fastFilters = (List<List<QFilter>>) SerializationUtils.deSerializeFromBase64(fastFilterStr);
        }

        // With nothing to filter, the cached list is cleared to an empty string.
        if (CollectionUtils.isEmpty(listData)) {
            this.view.getPageCache().put("myTaskList", "");
            return;
        }

        this.view.getPageCache().get("needDefaultQuery");

        Iterator<ListItemInfo> iterator = listData.iterator();
        QFilter defaultFilter = null;
        //主体、模板、样式、状态、开始时间、截止时间、用户
        StringBuilder stringBuilder = new StringBuilder();
        // Approval descriptions are fetched once for the DTOs of kept items.
        Map<Long, String> approveDescMap = ApproveUtils.getInstance().getApproveDescMap(this.getProcessIds());
        List<TaskReportDto> myTaskList = new ArrayList<>(listData.size());

        while (iterator.hasNext()) {
            ListItemInfo next = iterator.next();

            // The map holds both grid field names and entity paths, so a filter on either form
            // finds a value.
            Map<String, Object> propMap = this.getPropsMap(next, stringBuilder);
            ConditionUtils utils = ConditionUtils.get();
            ConditionUtils.QFilterEvaluator evaluator = new ConditionUtils.QFilterEvaluator();
            evaluator.setValues(propMap);
            boolean needRemove =
                    (defaultFilter != null && !utils.run(defaultFilter, evaluator));
            if (!needRemove) {
                for (QFilter qFilter : qFilters) {
                    if (!utils.run(qFilter, evaluator)) {
                        needRemove = true;
                        break;
                    }
                }
            }


            // 过滤"LiKe"

            if (!needRemove) {
                // Example: groups [[a, b], [c]] keep an item only when (a or b) and c pass.
                for (List<QFilter> fastFilterList : fastFilters) {
                    boolean fastCheck = false;
                    for (QFilter qFilter : fastFilterList) {
                        // A like comparison in any letter case is rewritten to the exact text LiKe
                        // before evaluation; the change stays on the cached QFilter object.
                        if (("like").equalsIgnoreCase(qFilter.getCP())) {
                            qFilter.__setCP("LiKe");
                        }
                        if (utils.run(qFilter, evaluator)) {
                            fastCheck = true;
                            break;
                        }
                    }

                    if (!fastCheck) {
                        needRemove = true;
                        break;
                    }
                }
            }

            // The overdue check also runs for items already marked for removal.
            if (checkOverDue(next, stringBuilder)) {
                needRemove = true;
            }

            // Removing through the iterator changes listData itself, so fillListPanel shows only
            // kept rows.
            if (needRemove) {
                iterator.remove();
            } else {
                //组合显示字段的值放入DTO
                TaskReportDto taskReportDto = getTaskReportDto(next, approveDescMap, stringBuilder);

                myTaskList.add(taskReportDto);
            }
        }

        //我的任务列表，暂存
        this.view.getPageCache().put("myTaskList", SerializationUtils.serializeToBase64(myTaskList));
    }


    private TaskReportDto getTaskReportDto(ListItemInfo itemInfo, Map<Long, String> approveDescMap, StringBuilder stringBuilder) {
        // Report process fields are set only when a process is found; the task, template and count
        // fields are always copied.
        TaskReportDto taskReportDto = new TaskReportDto();
        ReportProcess reportProcessKey = itemInfo.getReportProcessKey(stringBuilder);
        ReportProcess reportProcess = reportProcessMap.get(reportProcessKey);
        if (reportProcess != null) {
            taskReportDto.setReportProcessId(reportProcess.getId());
            String status = reportProcess.getStatus();
            taskReportDto.setTaskState(status);

            if (reportProcess.getSubmitDate() != null) {
                // The submit date is cached as text in yyyy-MM-dd HH:mm:ss form.
                taskReportDto.setSubmitDate(DateFormatUtils.format(reportProcess.getSubmitDate(), "yyyy-MM-dd HH:mm:ss"));
            }
            taskReportDto.setSubmitUserName(StringUtils.isNotEmpty(reportProcess.getSubmitUserName()) ? reportProcess.getSubmitUserName() : "");
            taskReportDto.setSubmitEntityName(StringUtils.isNotEmpty(reportProcess.getSubmitEntityName()) ? reportProcess.getSubmitEntityName() : "");
            taskReportDto.setApproveBillNo(reportProcess.getBillno());
            taskReportDto.setApproveDesc(approveDescMap.get(reportProcess.getId()));
        }
        taskReportDto.setTaskId(itemInfo.taskId);
        taskReportDto.setTaskName(itemInfo.taskName);
        taskReportDto.setTaskPackageId(itemInfo.taskListId);
        taskReportDto.setTaskPackageName(itemInfo.taskListName);
        taskReportDto.setStartDate(itemInfo.taskBeginTime);
        taskReportDto.setEndDate(itemInfo.taskDeadline);
        taskReportDto.setOrgId(itemInfo.orgId);
        taskReportDto.setOrgName(itemInfo.orgName);

        taskReportDto.setTaskType(itemInfo.catalog);
        taskReportDto.setPeriodName(itemInfo.year);
        taskReportDto.setDataTypeName(itemInfo.dataType);
        taskReportDto.setVersionName(itemInfo.version);
        taskReportDto.setTemplateId(itemInfo.templateId);
        taskReportDto.setTemplateName(itemInfo.templateName);
        taskReportDto.setTemplateNumber(itemInfo.templateNumber);
        taskReportDto.setTemplateType(itemInfo.templateType);
        taskReportDto.setExecutableCount(itemInfo.executableCount);
        taskReportDto.setCompletedCount(itemInfo.completedCount);
        taskReportDto.setExecutorName(itemInfo.executor);
        taskReportDto.setTaskProcessId(itemInfo.taskProcessId);
        taskReportDto.setModifyDate(itemInfo.modifydate);
        return taskReportDto;
    }

    /**
     * 是否按逾期过滤
     */
    private boolean checkOverDue(ListItemInfo itemInfo, StringBuilder stringBuilder) {


        // True means remove the item. When the overdue flag is in the page cache, it keeps only
        // items with a past deadline whose report process is absent or in the not-prepared or
        // prepared state.
        String overdue = view.getPageCache().get("overdue");
        if (StringUtils.isNotEmpty(overdue)) {
            Date endDate = itemInfo.taskDeadline;
            // A task with no deadline cannot be overdue, so it is removed.
            if (endDate == null) {
                return true;
            }
            String endDateStr = DateFormatUtils.format(endDate, "yyyy-MM-dd");
            String currDateStr = DateFormatUtils.format(new Date(), "yyyy-MM-dd");
            // Zero-padded yyyy-MM-dd strings compare in date order. A deadline of today or later
            // is not overdue.
            if (currDateStr.compareTo(endDateStr) <= 0) {
                return true;
            }

            ReportProcess reportProcessKey = itemInfo.getReportProcessKey(stringBuilder);
            ReportProcess reportProcess = reportProcessMap.get(reportProcessKey);

            if (reportProcess != null) {
                String taskStateCode = reportProcess.getStatus();
                if (!ReportQueryStatusEnum.NOTPREPARED.getNumber().equals(taskStateCode)
                        && !ReportQueryStatusEnum.PREPARED.getNumber().equals(taskStateCode)) {
                    return true;
                }
            }

        }
        return false;
    }

    private Map<String, Object> getPropsMap(ListItemInfo itemInfo, StringBuilder stringBuilder) {

        // Value map for the condition evaluator, keyed by the property names that cached filters
        // may use.
        Map<String, Object> propMap = new HashMap<>(16);

        ReportProcess reportProcessKey = itemInfo.getReportProcessKey(stringBuilder);
        ReportProcess reportProcess = reportProcessMap.get(reportProcessKey);
        // Without a report process, both state keys hold an empty string so state filters compare
        // against text, not null.
        if (reportProcess != null) {
            String status = reportProcess.getStatus();
            propMap.put("ls_taskstate", status);
            propMap.put("state", status);
        } else {
            propMap.put("ls_taskstate", "");
            propMap.put("state", "");
        }

        propMap.put("ls_taskname", itemInfo.taskName);
        propMap.put("task.id", itemInfo.taskId);

        propMap.put("template", itemInfo.templateId);
        propMap.put("template.id", itemInfo.templateId);
        propMap.put("template.name", itemInfo.templateName);
        propMap.put("ls_orgname", itemInfo.orgName);
        propMap.put("org.id", itemInfo.orgId);
        propMap.put("org.name", itemInfo.orgName);
        propMap.put("ls_begindate", itemInfo.taskBeginTime);
        propMap.put("task.begintime", itemInfo.taskBeginTime);
        propMap.put("ls_enddate", itemInfo.taskDeadline);
        propMap.put("task.deadline", itemInfo.taskDeadline);
        propMap.put("task.modifydate", itemInfo.modifydate);
        propMap.put("task.name", itemInfo.taskName);
        propMap.put("task.tasktemplate.name", itemInfo.templateName);
        return propMap;
    }


    /**
     * One grid row: ids and names of the task, task list, organization and template, plus
     * dimension ids and names, counts and sort sequences.
     */
    public static class ListItemInfo implements Serializable {
        private Long taskListId;    //任务包ID
        private String taskListName;
        private Long taskId;        //任务ID
        private String taskName;
        private int taskSeq = 0;         //任务排序号
        private Long orgId;            //主体ID
        private Long orgIdRoot;        //财务人员可见的最顶层主体,用于查询过程
        private String orgName;
        private String orgLongNumber;
        private Long templateId;    //模板ID
        private String templateName;
        private String templateNumber;
        private String templateType;
        private Long taskProcessId;  //任务过程ID
        private int tempSeq = 0;         //模板排序号
        private String executor;
        private Date taskBeginTime; //任务开始时间
        private Date taskDeadline;  //任务截止时间
        private int executableCount = 0; //可执行组织数量
        private int completedCount = 0; //已完成组织数量
        private Long yearId;
        private Long dataTypeId;
        private Long versionId;
        private Long modelId;
        private Date modifydate; //任务修改时间
        private String catalog;
        private String year;
        private String dataType;
        private String version;

        /**
         * Builds the combination key used to look up reportProcessMap. It uses orgIdRoot when
         * orgId is null and returns null when no builder is given.
         */
        public ReportProcess getReportProcessKey(StringBuilder stringBuilder) {
            if (stringBuilder == null) {
                return null;
            }
            Long id = orgId == null ? this.orgIdRoot : this.orgId;

            return ReportProcess.buildReportProcessCombination(modelId, templateId, id, yearId, dataTypeId, versionId, stringBuilder);
        }

        public Long getTaskId() {
            return taskId;
        }

        public Long getTaskProcessId() {
            return taskProcessId;
        }
    }

    /**
     * 为关联审批单的行填入拆分审批单的个数
     */
    private void addSplitNodeSum(TableValueSetter vs) {
        // Both maps are filled while fillListPanel writes rows; when either is empty there is
        // nothing to mark.
        if (billRefProcessMap.size() == 0 || processRowMap.size() == 0) {
            return;
        }

        Set<Long> refBills = billRefProcessMap.keySet();
        // Loads the sub approval bills of every referenced bill in one call.
        Map<Long, List<ApproveBillInfo>> subApproveBillLists = ApproveBillHelper.getSubApproveBillLists(refBills, false);
        if (subApproveBillLists.size() == 0) {
            return;
        }
        for (Map.Entry<Long, List<ReportProcess>> entry : billRefProcessMap.entrySet()) {
            Long approveBill = entry.getKey();
            List<ApproveBillInfo> approveBillInfos = subApproveBillLists.get(approveBill);
            if (approveBillInfos == null || approveBillInfos.size() == 0) {
                continue;
            }
            List<ReportProcess> processes = entry.getValue();
            for (ReportProcess process : processes) {
                // Only processes whose entity is also their submit entity are marked.
                if (process.getApproveBillId() == 0 || !process.getEntityId().equals(process.getSubmitEntity())) {
                    continue;
                }
                Long templateId = process.getTemplateId();
                // The sub bills are narrowed to this process's template, and their count is
                // written into each of its rows. For example, two matching bills for process 5
                // under bill 9 on row 2 set splitbills to 2 on row 2.
                List<ApproveBillInfo> filterBills = ApproveUtils.getInstance().getFilterBills(approveBillInfos, templateId);

                if (filterBills.size() == 0) {
                    continue;
                }
                List<Integer> rowsIndex = this.processRowMap.get(process.getId() + "-" + approveBill);
                if (rowsIndex != null) {
                    for (int index : rowsIndex) {
                        vs.set("splitbills", filterBills.size(), index);
                    }
                }
            }
        }
    }

}
