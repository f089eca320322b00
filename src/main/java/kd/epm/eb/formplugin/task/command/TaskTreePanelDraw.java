/*
 * Builds the budget task tree for a form view. It queries task process rows for the current model
 * and user. It turns them into a four-level tree: task list, organization, task, then report
 * template. It then writes the tree into the "tasktree" control. build() rebuilds root through
 * refreshStatusPanel (queryFromDB, then buildTreeNode) and only then draws it with updateTaskTree,
 * so root must be filled before drawing. buildTreeNode can also be called again with existing
 * third-level nodes to refill their template children. When the view has central audit bills
 * linked to processes, template nodes are duplicated once per referenced bill.
 */
package kd.epm.eb.formplugin.task.command;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.adjust.budgetform.BudgetFormHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.template.TemplateUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.utils.ObjectCache;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.task.SubTaskStatusEnum;
import kd.epm.eb.common.reportprocess.helper.BgTaskProcessHelper;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;

/**
 * Holds the model, role and view for one tree build; root and the four counters are instance state
 * replaced by each refresh, so one instance belongs to one view.
 */
public class TaskTreePanelDraw implements BgTaskExecuteConstant {

    private final static Log log = LogFactory.getLog(TaskTreePanelDraw.class);
    private long modelId;
    private String userRole;
    private IFormView view;
    /**
     * Null until queryFromDB runs; updateTaskTree skips drawing while it is still null.
     */
    private TreeNode root = null;

    /**
     * Counters shown by updateStatusPanel; they start at zero and are only read here.
     */
    private int submitted = 0;
    private int notsubmitted = 0;
    private int all = 0;
    private int overdue = 0;
    //树节点数据的键
    public static final String REPORT_TYPE = "rp";
    public static final String TEMPLATE_ID = "ti";
    public static final String ORG_VIEW_ID = "ovi";
    public static final String ORG_NAME = "ona";
    public static final String ORG_NUMBER = "on";
    public static final String ORG_SHOW_NUMBER = "osn";
    /**
     * Key for the id of the single task process row a template node was built from.
     */
    public static final String PROCESS_ID = "pi";
    /**
     * In supervisor mode several process rows for the same task node and template share one node,
     * and this key then holds their ids joined by commas, e.g. "101,102".
     */
    public static final String PROCESS_ID_ALL = "pia";

    /**
     * The selected-node argument is accepted but not stored; only model, role and view are kept.
     */
    public TaskTreePanelDraw(long modelId, String userRole, String currentSelected, IFormView view) {
        this.modelId = modelId;
        this.userRole = userRole;
        this.view = view;
    }

    public TreeNode getRoot() {
        return root;
    }

    /**
     * Status labels are refreshed first because that call also builds root, which updateTaskTree
     * then draws.
     */
    public void build() {
        refreshStatusPanel();
        updateTaskTree();
    }

    /**
     * Rebuilds the whole tree into root before writing the labels, so calling it alone also
     * replaces the tree data without redrawing the control.
     */
    public void refreshStatusPanel() {
        queryFromDB();
        updateStatusPanel();
    }

    /**
     * Removes every existing node before adding the new root, so the control never shows nodes
     * from a previous build.
     */
    private void updateTaskTree() {
        TreeView tree = view.getControl("tasktree");
        tree.deleteAllNodes();
        if (root != null) {
            root.setIsOpened(true);
            tree.addNode(root);
            BgTaskExecuteHelper.spreadTreeNodes(root, 0);
        }
    }

    /**
     * The submittednum control is checked as a marker for the label group; when it is absent none
     * of the four labels is written.
     */
    private void updateStatusPanel() {
        if (view.getControl("submittednum") != null) {
            ((Label) view.getControl("submittednum")).setText(submitted + "");
            ((Label) view.getControl("notsubmittednum")).setText(notsubmitted + "");
            ((Label) view.getControl("allnum")).setText(all + "");
            ((Label) view.getControl("overduenum")).setText(overdue + "");
        }
    }

    /**
     * Reads a JSON list of task process ids from the form's custom parameters. As a side effect,
     * it appends the matching IN clause to the given SQL. It returns the same restriction as a
     * QFilter for the ORM query. It returns null and leaves the SQL untouched when the parameter
     * is missing, empty or parses to no ids.
     */
    public QFilter getTaskPrecessIdQfilter(SqlBuilder sql) {
        String idstr = (String) view.getFormShowParameter().getCustomParam("taskProcessIds");
        if (StringUtils.isEmpty(idstr)) {
            return null;
        }
        List<Long> ids = IDUtils.toLongs(SerializationUtils.fromJsonString(idstr, List.class));
        if (ids == null || ids.isEmpty()) {
            return null;
        }
        sql.appendIn(" and A.Fid", new ArrayList(ids));
        return new QFilter("id", "in", IDUtils.toLongs(ids));
    }

    /**
     * True when the form was opened with any non-empty "approveBill" parameter; the value itself
     * is not used.
     */
    private boolean isApproveBill() {
        boolean flag = false;
        String idstr = (String) view.getFormShowParameter().getCustomParam("approveBill");
        if (StringUtils.isNotEmpty(idstr)) {
            flag = true;
        }
        return flag;
    }

    /**
     * Convenience overload with no organization, task or search filters.
     */
    public List<Map<String, Object>> getTaskProcessMapList(Map<Long, String> reportProcessStatusMap, IFormView view, Long periodId, Long dataTypeId, Long versionId, boolean isGroup) {
        return getTaskProcessMapList(reportProcessStatusMap, view, periodId, dataTypeId, versionId, isGroup, null, null, null);
    }

    /**
     * 获取填报过程信息; 分组时在 sql 上按组织、组织视图、任务进行 groupby
     *
     * @param reportProcessStatusMap
     * @param view
     * @param periodId
     * @param dataTypeId
     * @param versionId
     * @param isGroup 是否按组织、任务分组，不查报表模板明细
     * @return
     */
    public List<Map<String, Object>> getTaskProcessMapList(Map<Long, String> reportProcessStatusMap, IFormView view, Long periodId, Long dataTypeId, Long versionId, boolean isGroup, Set<Long> orgIds, Set<Long> taskIds, String searchText) {
        List<Map<String, Object>> rst = new ArrayList<>(16);
        // The supervisor role changes both the join and the ORM filter, and enables the
        // cached-status shortcut below.
        boolean isSupervisorTask = "supervisor".equals(userRole);
        SqlBuilder sql = new SqlBuilder();
        //最后修改日期，用于排序
        sql.append("select A.forgid orgId, A.forgviewid orgViewId, A.FTaskId taskId, max(A.fmodifydate) modifydate");
        sql.append(" from t_eb_taskprocess A"
                + " LEFT JOIN t_eb_task D ON D.FId=A.ftaskid"
                + " INNER JOIN t_eb_tasklist B ON B.FId=D.ftasklistid");
        // Two equivalent queries are assembled side by side: raw SQL used for the grouped result
        // and a QFBuilder used for the per-template result. Every filter added to one is mirrored
        // on the other.
        if (isSupervisorTask) {
            sql.append(" inner join t_eb_taskprosupervisor E on E.FID = A.FID and E.fsupervisorid = ?", UserUtils.getUserId());
        } else if (!isApproveBill() && !BudgetFormHelper.isBudgetForm(view)) {
            //审批单和单据跳转待办任务，不需要过滤当前人
            sql.append(" inner join t_eb_taskproces_executors E on E.FID = A.FID and E.fbasedataid = ?", UserUtils.getUserId());
        }

        // Restricts rows to task lists of this model; the SQL placeholder receives modelId just as
        // the ORM filter does.
        sql.append(" where B.fmodelid = ?", modelId);
        QFBuilder builder3 = new QFBuilder("task.tasklist.model", "=", modelId);

        // Only process rows whose template type is the template entity are shown.
        sql.append(" and A.ftemplatetype = ?", "eb_templateentity");
        builder3.add("templatetype", "=", "eb_templateentity");

        if (isSupervisorTask) {
            builder3.add("entryentity.supervisor", "=", UserUtils.getUserId());
        } else if (!isApproveBill() && !BudgetFormHelper.isBudgetForm(view)) {
            //审批单和单据跳转待办任务，不需要过滤当前人
            builder3.add("executors.fbasedataid_id", "=", UserUtils.getUserId());
        }

        // 填报过程任务列表过滤
        QFilter qFilter = getTaskPrecessIdQfilter(sql);
        if (qFilter != null) {
            builder3.add(qFilter);
        }

        // A null map is replaced locally, so statuses loaded below are not visible to a caller
        // that passed null.
        if (reportProcessStatusMap == null) {
            reportProcessStatusMap = Maps.newLinkedHashMap();
        }
        // An empty organization set is still applied as an IN filter, unlike taskIds, which is
        // skipped when empty.
        if (orgIds != null) {
            builder3.and("org.id", "in", orgIds);
            sql.appendIn(" and A.forgid", orgIds.toArray());
        }
        if (taskIds != null && !taskIds.isEmpty()) {
            builder3.and("task.id", "in", taskIds);
            sql.appendIn(" and A.ftaskid", taskIds.toArray());
        }

        //判断是否有缓存
        if (isSupervisorTask && searchText == null
                && (!CacheUtils.getAndRemoveBoolean(view.getPageCache(), "afterCreateNewData"))
                && BgTaskProcessHelper.loadReportProcessStatus(modelId, builder3, reportProcessStatusMap)) {
            // Shortcut taken only for supervisors without a search text, when the
            // "afterCreateNewData" page-cache flag is not set, and only if the helper reports that
            // statuses were loaded into the map. Reading the flag also removes it, so the shortcut
            // can apply again on the next call. The caller then receives an empty list.
            return rst;
        }
        // The search text matches template names in the current locale only; it is wrapped in % on
        // both sides for a contains match.
        if (searchText != null) {
            sql.append(" and A.ftemplateid in (select fid from t_eb_template_l where flocaleid = ? and fname like ?)"
                    , Lang.get().getLocale().toString(), "%" + searchText + "%");
            builder3.and("template.name", "like", "%" + searchText + "%");
        }

        if (view != null) {
            // The status map is stored compressed and Base64-encoded in the page cache before the
            // year and version filters are added. Whatever it holds at this point is what later
            // readers of that cache entry see.
            view.getPageCache().putBigObject("reportProcessStatusMap",
                    GZIPUtils.zipAndBase64(JSONUtils.toString(reportProcessStatusMap)));
            Object year = view.getModel().getValue("year");
            if (year != null) {
                long id = ((DynamicObject) year).getLong("id");
                builder3.and("task.tasklist.year", "=", id);
                sql.append(" and B.fyearid = ?", id);
            }
            DynamicObjectCollection version = (DynamicObjectCollection) view.getModel().getValue("version");
            if (CollectionUtils.isNotEmpty(version)) {
                Set<Long> versionIds = version.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toSet());
                builder3.and("task.tasklist.version", "in", versionIds);
                sql.appendIn(" and B.fversionid ", new ArrayList(versionIds));
            }
        } else {
            // Without a view, the caller's period, data type and version ids are used directly,
            // each as a single-value filter.
            builder3.and("task.tasklist.year", "=", periodId);
            builder3.and("task.tasklist.datatype", "=", dataTypeId);
            builder3.and("task.tasklist.version", "in", versionId);

            sql.append(" and B.fyearid = ?", periodId);
            sql.append(" and B.fdatetypeid = ?", dataTypeId);
            sql.append(" and B.fversionid = ?", versionId);
        }
        // Grouping is by organization, organization view and task, so grouped rows carry no
        // process id or template, only the latest modify date per group.
        sql.append(" group by A.forgid, A.forgviewid, A.FTaskId");
        // Grouped mode runs the raw SQL; detail mode runs the ORM query, which returns one row per
        // process and template with its id and state.
        if (isGroup) {
            //sql group by 取数据
            long st = System.currentTimeMillis();
            try (DataSet ds = DB.queryDataSet("BgTaskExecuteHelper", BgBaseConstant.epm, sql);) {
                log.info("TaskTreePanelDraw-queryFromDb-groupby-query-use = " + (System.currentTimeMillis() - st));
                rst = CommonServiceHelper.transDataSet(ds);
            }
            log.info("TaskTreePanelDraw-queryFromDb-groupby-put = " + (System.currentTimeMillis() - st));
            if (rst != null) {
                log.info("TaskTreePanelDraw-queryFromDb-groupby-size = " + rst.size());
                for (Map<String, Object> row : rst) {
                    //适应后面数据使用,类型Long
                    //template, tempseq 用0代表所有的报表。
                    row.put("template", 0L);
                    row.put("tempseq", 0);
                }
            }
            log.info("TaskTreePanelDraw-queryFromDb-groupby-use = " + (System.currentTimeMillis() - st));
        } else {
            // Detail rows keep the real template id and tempseq, which later order the
            // fourth-level nodes.
            try (DataSet ds = QueryServiceHelper.queryDataSet("BgTaskExecuteHelper",
                    "eb_taskprocess", "id,state, org as orgId, orgview as orgViewId,task.id as taskId, template, tempseq, modifydate",
                    builder3.toArray(), null)) {
                rst = CommonServiceHelper.transDataSet(ds);
            }

        }
        return rst;
    }

    /**
     * 任务树控件,初始化
     */
    private void queryFromDB() {
        // A fresh root with id "#" is created on every refresh, so nodes from the previous build
        // are discarded.
        root = new TreeNode(null, "#",
                ResManager.loadKDString("全部", "TaskTreePanelDraw_0", "epm-eb-formplugin",
                        new Object[0]));
        buildTreeNode(root, null);
    }

    /**
     * build 树节点,支持指定机构过滤
     *
     * @param root
     * @param threeLevelNodes 机构过滤节点
     */
    public void buildTreeNode(TreeNode root, List<TreeNode> threeLevelNodes) {
        // Builds tree nodes under root from task process rows. Without threeLevelNodes, it uses
        // grouped rows and ends with a three-level tree. With threeLevelNodes, it queries detail
        // rows for just those organizations and tasks, and refills the given nodes' template
        // children. Node ids encode their level, e.g. task list 10, org 20, task 30, process 40,
        // template 50 give "10_1", "10_20_2", "20_30_3" and "40_50_4".
        long st = System.currentTimeMillis();
        Map<Long, String> reportProcessStatusMap = Maps.newLinkedHashMap();
        boolean isGroupBy = true;
        Long currOrgId = null;
        Long curTaskId = null;
        Set<Long> _taskIds = null;
        Set<Long> _orgIds = null;
        // Each filter node id has the form orgId_taskId_3, so parts 0 and 1 give the organization
        // and task to query, and its old children are cleared before being refilled.
        if (threeLevelNodes != null && !threeLevelNodes.isEmpty()) {//窗体机构过滤子节点
            _taskIds = Sets.newHashSet();
            _orgIds = Sets.newHashSet();
            for (TreeNode threeLevelNode : threeLevelNodes) {
                isGroupBy = false; //过滤节点,无需 groupby
                currOrgId = IDUtils.toLong(threeLevelNode.getId().split("_")[0]);
                curTaskId = IDUtils.toLong(threeLevelNode.getId().split("_")[1]);
                threeLevelNode.getChildren().clear();
                if (curTaskId != null) {
                    _taskIds.add(curTaskId);
                }
                if (currOrgId != null) {
                    _orgIds.add(currOrgId);
                }
            }
        }
        // Grouping is used only for the full build; a filtered call needs per-template detail
        // rows.
        List<Map<String, Object>> rst = getTaskProcessMapList(reportProcessStatusMap, this.view, null, null, null, isGroupBy, _orgIds, _taskIds, null);
        long use1 = System.currentTimeMillis() - st;
        boolean isSupervisorTask = "supervisor".equals(userRole);
        //重名处理的map
        Map<String, TreeNode> tempMap = new HashMap<>(16); //监督任务
        //所有的节点
        Map<String, TreeNode> allNodes = new HashMap<>(16);
        String completed = BgTaskStateEnum.COMPLETED.getNumber();
        // Filter nodes are registered under their own ids so that matching rows attach children to
        // these existing nodes instead of creating new ones.
        if (threeLevelNodes != null) {//filter节点放入节点集合
            threeLevelNodes.forEach(threeLevelNode -> {
                TreeNode node3 = allNodes.put(threeLevelNode.getId(), threeLevelNode);
            });
        }
        // Remembers each task node's task sequence; addLevelThreeNode uses it to find an insert
        // position.
        Map<String, Integer> taskSeqMap = new LinkedHashMap<>();
        //关闭的节点id集合
        Set<String> closeSubTaskNodeIds = new HashSet<>(16);
        //填报过程id集合
        Set<Long> taskProcessIds = new LinkedHashSet<>();
        // A task node is added once per row, so this list can hold the same node several times.
        List<TreeNode> levelThreeNodes = new ArrayList<>(rst.size());
        if (rst != null && !rst.isEmpty()) {
            Set<Long> taskIds = Sets.newLinkedHashSet();
            Set<Long> templateIds = Sets.newLinkedHashSet();
            Map<String, Member> orgMemberMap = new LinkedHashMap<>(); //以机构viewId-机构id为key,成员为值,用于返回长编码
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            Dimension orgDim = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
            // First pass gathers task and template ids for bulk lookups and attaches each row's
            // organization long number, used as the tie-breaker when sorting.
            for (Map<String, Object> row : rst) {
                taskIds.add(IDUtils.toLong(row.get("taskid")));
                templateIds.add(IDUtils.toLong(row.get("template")));
                Long _orgViewId = (Long) row.get("orgviewid");
                Long _orgId = (Long) row.get("orgid");
                // Members are memoized under "viewId-orgId", so each organization is looked up
                // once per build; a missing member is cached as null and gives an empty long
                // number.
                Member orgMember = orgMemberMap.computeIfAbsent(_orgViewId.toString() + '-' + _orgId, f -> {
                    //根据orgviewid拿到对应的机构成员
                    return orgDim.getMember(_orgViewId, _orgId);
                });
                if (orgMember != null) {
                    row.put("longnumber", orgMember.getLongNumber());
                } else {
                    row.put("longnumber", "");
                }
            }
            //排序(最后修改时间降序,相同时长编码升序)
            rst.sort((o1, o2) -> {
                // Newest modify date first; for equal dates, ascending long number, e.g. "01.02"
                // before "01.10".
                Date _data1 = (Date) o1.get("modifydate");
                Date _data2 = (Date) o2.get("modifydate");
                int re = _data2.compareTo(_data1);
                if (re == 0) {
                    String ln1 = (String) o1.get("longnumber");
                    String ln2 = (String) o2.get("longnumber");
                    re = ln1.compareTo(ln2);
                }
                return re;
            });
            //查询所有的任务
            Map<Long, DynamicObject> taskMap = TaskUtils.queryTask(new QFBuilder("id", "in", taskIds), isApproveBill());
            Set<Long> taskListIds = taskMap.values().stream().map(task -> task.getLong("tasklist.id")).collect(Collectors.toSet());
            //查询所有的任务包tasklist
            Map<Long, DynamicObject> taskListMap = TaskUtils.queryTaskList(new QFBuilder("id", "in", taskListIds));
            Map<Long, DynamicObject> templateMap = TemplateUtils.queryTemplate(modelCacheHelper.getModelobj().isModelByNewEB(), new QFBuilder("id", "in", templateIds));
            TreeNode levelOneNode;
            TreeNode levelTwoNode;
            TreeNode levelThreeNode;

            ObjectCache cache = ObjectCache.get();
            //用于没有模板
            DynamicObject nulltemplate = BusinessDataServiceHelper.newDynamicObject("eb_templateentity");
            nulltemplate.set("name", "unload...");
            nulltemplate.set("templatetype", "eb_templateentity");
            // Second pass, in sorted order, creates or reuses the nodes of each level for each
            // row, so the first row seen for a task list or organization fixes its node's place
            // before any later sorting.
            for (Map<String, Object> row : rst) {
                Long taskProcessId = (Long) row.get("id");
                Long taskId = (Long) row.get("taskid");
                Long tempId = cache.valueOf(IDUtils.toLong(row.get("template")));
                Long orgId = (Long) row.get("orgid");
                int tempSeq = Convert.toInt(row.get("tempseq"), 0);
                // Null for grouped rows and for processes the map does not hold, in which case the
                // node is treated as not completed.
                String status = reportProcessStatusMap.get(taskProcessId);
                Long orgViewId = cache.valueOf((Long) row.get("orgviewid"));
                DynamicObject task = taskMap.get(taskId);
                Member orgMember = orgMemberMap.get(orgViewId.toString() + '-' + orgId);
                // Rows whose task or organization member cannot be resolved produce no nodes.
                if (task == null || orgMember == null) {
                    continue;
                }
                DynamicObject taskList = taskListMap.get(task.getLong("tasklist.id"));
                //模板id为空时使用占位模板
                DynamicObject template;
                if (IDUtils.isNull(tempId)) {
                    template = nulltemplate;
                } else {
                    template = templateMap.get(tempId);
                }
                // Rows are also skipped when the task's list or a non-null template id cannot be
                // found; a null template id uses the "unload..." placeholder instead.
                if (taskList == null || template == null) {
                    continue;
                }
                Long taskListId = taskList.getLong("id");
                int taskListSeq = taskList.getInt("tpseq");
                String taskName = task.getString("name");
                int taskSeq = task.getInt("taskseq");
                String taskStatus = task.getString("isclosed");
                //机构相关信息
                String orgName = orgMember.getName();
                String orgNumber = orgMember.getNumber();
                String orgShowNumber = orgMember.getShowNumber();

                String reporttype = cache.valueOf(template.getString("templatetype"));
                String tempName = template.getString("name");

                // The task list's tpseq is passed as the first-level node's data, and the final
                // sort of root's children reads it back as an Integer.
                levelOneNode = allNodes.get(taskListId + "_1");
                //第一级节点不存在时,2、3级一并创建
                if (levelOneNode == null) {
                    String taskListName = taskList.getString("name");
                    levelOneNode = new TreeNode(root.getId(), taskListId + "_1", taskListName, taskListSeq);
                    levelTwoNode = new TreeNode(levelOneNode.getId(), taskListId + "_" + orgId + "_2", orgName);
                    // A task node may already exist from the filter list, or from another task
                    // list with the same organization and task, because its id does not include
                    // the task list id.
                    if (allNodes.containsKey(orgId + "_" + taskId + "_3")) {
                        levelThreeNode = allNodes.get(orgId + "_" + taskId + "_3");
                    } else {
                        levelThreeNode = new TreeNode(levelTwoNode.getId(), orgId + "_" + taskId + "_3", taskName);
                    }
                    // Marks the task node grey with a disabled icon and records its id when the
                    // task is closed.
                    setCloseTaskNode(taskStatus, isSupervisorTask, levelThreeNode, true, closeSubTaskNodeIds);
                    levelOneNode.addChild(levelTwoNode);
                    levelTwoNode.addChild(levelThreeNode);
                    root.addChild(levelOneNode);
                    allNodes.put(levelOneNode.getId(), levelOneNode);
                    allNodes.put(levelTwoNode.getId(), levelTwoNode);
                    allNodes.put(levelThreeNode.getId(), levelThreeNode);
                    // Task nodes created together with their parents are appended directly; only
                    // task nodes added under an existing organization node go through the ordered
                    // insert.
                    taskSeqMap.put(levelThreeNode.getId(), taskSeq);
                } else {
                    levelTwoNode = allNodes.get(taskListId + "_" + orgId + "_2");
                    //第二级节点不存在时,2、3级一并创建
                    if (levelTwoNode == null) {
                        levelTwoNode = new TreeNode(levelOneNode.getId(), taskListId + "_" + orgId + "_2", orgName);
                        if (allNodes.containsKey(orgId + "_" + taskId + "_3")) {
                            levelThreeNode = allNodes.get(orgId + "_" + taskId + "_3");
                        } else {
                            levelThreeNode = new TreeNode(levelTwoNode.getId(), orgId + "_" + taskId + "_3", taskName);
                        }
                        setCloseTaskNode(taskStatus, isSupervisorTask, levelThreeNode, true, closeSubTaskNodeIds);
                        levelTwoNode.addChild(levelThreeNode);
                        levelOneNode.addChild(levelTwoNode);
                        allNodes.put(levelTwoNode.getId(), levelTwoNode);
                        allNodes.put(levelThreeNode.getId(), levelThreeNode);
                        taskSeqMap.put(levelThreeNode.getId(), taskSeq);
                    } else {
                        //第二级节点已存在
                        levelThreeNode = allNodes.get(orgId + "_" + taskId + "_3");
                        //第三级节点不存在时,按任务序号插入
                        if (levelThreeNode == null) {
                            // A new task under an existing organization is placed by task sequence
                            // rather than appended.
                            levelThreeNode = new TreeNode(levelTwoNode.getId(), orgId + "_" + taskId + "_3", taskName);
                            setCloseTaskNode(taskStatus, isSupervisorTask, levelThreeNode, true, closeSubTaskNodeIds);
                            addLevelThreeNode(levelTwoNode, levelThreeNode, taskSeq, taskSeqMap);
                            allNodes.put(levelThreeNode.getId(), levelThreeNode);
                            taskSeqMap.put(levelThreeNode.getId(), taskSeq);
                        }
                    }
                }
                // Collected for the later sorting, cleanup and central bill passes.
                levelThreeNodes.add(levelThreeNode);
                // Grouped rows have no process id, so their fourth-level ids are not unique; those
                // nodes are removed later in the full build.
                TreeNode levelfourNode = new TreeNode(levelThreeNode.getId(), taskProcessId + "_" + tempId + "_4", tempName);
                setCloseTaskNode(taskStatus, isSupervisorTask, levelfourNode, false, closeSubTaskNodeIds);
                // "completed" and "tempSeq" are working keys used only during this build; they are
                // removed after sorting.
                Map<String, Object> map = new HashMap<>(16);
                map.put(REPORT_TYPE, reporttype);
                map.put(TEMPLATE_ID, tempId);
                map.put(PROCESS_ID, taskProcessId);
                map.put(PROCESS_ID_ALL, taskProcessId);
                // Compares the status stored for this process with the completed state number,
                // giving the text "true" or "false".
                map.put("completed", Boolean.toString(completed.equals(status)));
                map.put(ORG_VIEW_ID, orgViewId);
                map.put(ORG_NUMBER, orgNumber);
                map.put("tempSeq", cache.valueOf(tempSeq));
                levelfourNode.setData(map);
                Map<String, Object> orgInfoMap = new HashMap<>(16);
                orgInfoMap.put(ORG_NAME, orgName);
                orgInfoMap.put(ORG_NUMBER, orgNumber);
                orgInfoMap.put(ORG_SHOW_NUMBER, orgShowNumber);
                // Rewritten for every row of the organization with the same name and number
                // values.
                levelTwoNode.setData(orgInfoMap);
                //监督任务合并（for循环）
                if (isSupervisorTask) {
                    // Supervisors see one node per task node and template: the key joins the task
                    // node id and template id, and later rows with that key are merged into the
                    // first node.
                    if (tempMap.containsKey(levelThreeNode.getId() + tempId)) {
                        TreeNode node = tempMap.get(levelThreeNode.getId() + tempId);
                        Map<String, Object> nodedata = (Map<String, Object>) node.getData();
                        // A merged node turns red and loses its completed flag as soon as any of
                        // its processes is not completed; it never goes back to green.
                        nodedata.put(PROCESS_ID_ALL, nodedata.get(PROCESS_ID_ALL) + "," + taskProcessId);
                        if (!Boolean.parseBoolean((String) ((Map<String, Object>) levelfourNode.getData()).get("completed"))) {
                            nodedata.put("completed", Boolean.FALSE.toString());
                            node.setColor("red");
                        }
                    } else {
                        // The first node for a key is green when its process is completed,
                        // otherwise red.
                        if (Boolean.parseBoolean((String) ((Map<String, Object>) levelfourNode.getData()).get("completed"))) {
                            levelfourNode.setColor("green");
                        } else {
                            levelfourNode.setColor("red");
                        }

                        levelThreeNode.addChild(levelfourNode);
                        tempMap.put(levelThreeNode.getId() + tempId, levelfourNode);
                    }
                } else {
                    levelThreeNode.addChild(levelfourNode);
                }
                // Feeds the later lookup of report processes for central audit bills.
                taskProcessIds.add(ConvertUtils.toLong(taskProcessId));
            }
            taskMap.clear(); //gc
            taskListMap.clear();  //gc
            templateMap.clear();  //gc
        }
        // The row list is emptied once nodes hold everything they need.
        rst.clear();  //gc
        //关闭的子任务节点
        view.getPageCache().put("closeTaskNodeIdsCache", SerializationUtils.serializeToBase64(closeSubTaskNodeIds));
        //第一级事务包 -- taskList排序,
        List<TreeNode> taskPackageNodes = root.getChildren();
        if (CollectionUtils.isNotEmpty(taskPackageNodes)) {
            // Sorts task lists by ascending tpseq stored in each first-level node's data.
            taskPackageNodes.sort((t1, t2) -> {
                Integer tpSeq1 = (Integer) t1.getData();
                Integer tpSeq2 = (Integer) t2.getData();
                return tpSeq1 - tpSeq2;
            });
        }

        //第四级通过tempSeq，对它们进行排序，最后移除tempSeq
        for (TreeNode threeNode : levelThreeNodes) {
            List<TreeNode> children = threeNode.getChildren();
            // Orders template nodes under each task node by ascending tempSeq; grouped rows all
            // have tempSeq 0 and keep their order.
            children.sort((t1, t2) -> {
                Map<String, Object> data1 = (Map<String, Object>) t1.getData();
                Map<String, Object> data2 = (Map<String, Object>) t2.getData();
                Integer tempSeq1 = (Integer) data1.get("tempSeq");
                Integer tempSeq2 = (Integer) data2.get("tempSeq");
                return tempSeq1 - tempSeq2;
            });
        }
        // Removes the working keys so only the documented data keys stay on template nodes.
        for (TreeNode threeNode : levelThreeNodes) {
            List<TreeNode> children = threeNode.getChildren();
            children.forEach(node3 -> {
                Map<String, Object> nodeData1 = (Map<String, Object>) node3.getData();
                nodeData1.remove("tempSeq");
                nodeData1.remove("completed");
            });
        }
        //清除已经不需要的节点
        for (TreeNode threeNode : levelThreeNodes) {
            // In the full build, template children are removed, so the initial tree has three
            // levels. The template level is only filled by later calls that pass threeLevelNodes.
            if (threeNode.getChildren() != null && (threeLevelNodes == null || threeLevelNodes.isEmpty())) {
                threeNode.getChildren().clear();
            }
        }

        long use = System.currentTimeMillis() - st;
        log.info("TaskTreePanelDraw-queryFromDb all-use : " + use + " dbuse = " + use1);

        // 中央优化-填报过程上多引用一个中心审核单
        Map<String, List<Long>> processBillMap = CentralOptimization.getInstance().getProcessBillMap(this.view);
        // Central bill expansion runs only when the view has a process-to-bill mapping.
        if (processBillMap.isEmpty()) {
            return;
        }
        // The mapping's keys are process ids stored as strings.
        List<Long> processIds = processBillMap.keySet().stream().map(ConvertUtils::toLong).collect(Collectors.toList());
        // 子流程上引用的 审批单
        Map<Long, Long> approveBillMap = ApproveUtils.getInstance().getProcessRefMainApproveBillIds(processIds);
        // 审批单上所有关联的中心审核单
        Map<Long, List<Long>> allRefCentralBillMap = CentralOptimization.getInstance().getAllRefCentralBillMap(approveBillMap);
        // Expansion happens only when every mapped process has all of its expected bills among the
        // referenced ones; otherwise template nodes stay as built.
        if (!checkAllExist(allRefCentralBillMap, processBillMap, processIds)) {
            return;
        }
        // 获取到填报过程id与报告过程id的对应关系
        Map<Long, Long> taskProcessToReportProcessMap = ReportProcessUtil.getTaskProcessToReportProcessMap(modelId, taskProcessIds);

        // Tracks task nodes already expanded, because levelThreeNodes can list one node several
        // times and a second pass would copy the already expanded children again.
        List<TreeNode> hasCheckNodes = new ArrayList<>(16);
        for (TreeNode threeNode : levelThreeNodes) {
            List<TreeNode> _children = new ArrayList<>(16);
            List<TreeNode> children = threeNode.getChildren();
            // 防止第四级树据点存在多个引用第二次循环时同样追加一次
            if (children == null || hasCheckNodes.contains(threeNode)) {
                continue;
            }
            for (TreeNode child : children) {
                Map<String, String> nodeData = (Map<String, String>) child.getData();
                Long processId = ConvertUtils.toLong(nodeData.get("pi"));
                Long reportProcessId = taskProcessToReportProcessMap.get(processId);
                // A missing or zero report process id means the template node has no central bill
                // and is not kept.
                if (reportProcessId == null || reportProcessId == 0) {
                    continue;
                }
                List<Long> bills = allRefCentralBillMap.get(reportProcessId);
                if (bills == null) {
                    continue;
                }
                for (Long bill : bills) {
                    // Each referenced bill gets its own copy of the template node, with the bill
                    // appended after "!" to keep ids distinct, e.g. "40_50_4!900".
                    TreeNode node = new TreeNode(child.getParentid(), child.getId() + "!" + bill, child.getText());
                    Map<String, String> _nodeData = new HashMap<>(nodeData);
                    _nodeData.put(CentralOptimization.CENTRAL_BILL, String.valueOf(bill));
                    node.setData(_nodeData);
                    _children.add(node);
                }
            }
            // Replaces the task node's children with the bill copies only, so an empty list clears
            // it.
            threeNode.setChildren(_children);
            hasCheckNodes.add(threeNode);
        }
    }

    /**
     * Returns false for an empty id list, and for any process that has no referenced bills or
     * lacks one of its expected bills. Otherwise it returns true. The expected bills are looked up
     * under the process id's string form.
     */
    private boolean checkAllExist(Map<Long, List<Long>> allRefCentralBillMap, Map<String, List<Long>> processBillMap, List<Long> processIds) {
        if (processIds.size() == 0) {
            return false;
        }
        for (Long processId : processIds) {
            List<Long> bills = allRefCentralBillMap.get(processId);
            if (bills == null || bills.size() == 0) {
                return false;
            } else {
                List<Long> _bills = processBillMap.get(String.valueOf(processId));
                // Extra referenced bills are allowed; only missing expected ones fail the check.
                if (bills.containsAll(_bills)) {
                    continue;
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 第三级树节点添加
     *
     * @param levelTwoNode
     * @param levelThreeNode
     * @param taskSeq
     */
    private void addLevelThreeNode(TreeNode levelTwoNode, TreeNode levelThreeNode, int taskSeq, Map<String, Integer> taskSeqMap) {
        // Inserts a task node before the first sibling whose recorded task sequence is greater
        // than or equal to the new one. Siblings without a recorded sequence are passed over. For
        // sibling sequences 1, 3, 5, a new sequence 3 goes to index 1, and 6 goes to the end.
        List<TreeNode> subTaskChildren = levelTwoNode.getChildren();
        int i = 0;
        if (CollectionUtils.isNotEmpty(subTaskChildren)) {
            for (i = 0; i < subTaskChildren.size(); i++) {
                Integer seq = taskSeqMap.get(subTaskChildren.get(i).getId());
                if (seq != null && taskSeq <= seq) {
                    break;
                }
            }
        }
        // When no sibling matches, i equals the child count, so the node is appended.
        levelTwoNode.addChild(i, levelThreeNode);
    }

    /**
     * 设置关闭的子任务样式
     *
     * @param taskStatus
     * @param isSupervisorTask
     * @param node
     * @param isTaskNode
     * @param closeSubTaskNodeIds
     */
    private void setCloseTaskNode(String taskStatus, boolean isSupervisorTask, TreeNode node, boolean isTaskNode, Set<String> closeSubTaskNodeIds) {
        // Applies only when the task's isclosed value equals the close status; other values leave
        // the node unstyled.
        if (!SubTaskStatusEnum.CLOSE.getValue().equals(taskStatus)) {
            return;
        }
        // Closed task nodes get grey text, a disabled icon and their id saved for the page cache.
        if (isTaskNode) {
            node.setColor("#999999");
            node.setIcon("kdfont kdfont-jinzhi");
            closeSubTaskNodeIds.add(node.getId());
        } else if (!isSupervisorTask) {
            node.setColor("#999999");
        }
    }
}
