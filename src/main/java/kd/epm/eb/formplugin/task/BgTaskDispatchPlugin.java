/*
 * Drives the task dispatch page: the user picks a task package, a tree grid lists the package and
 * its sub-tasks, and a second grid holds dispatch rows of org, executors, supervisors, view and
 * status for the selected node. When the current task id equals the package id, rows apply to
 * every sub-task; a sub-task node shows its own rows plus locked package-sourced ones. Most
 * methods read the model, package, business model and current task ids from the page cache, which
 * afterCreateNewData, propertyChanged and cellClick keep current. Saving replaces stored records
 * in one transaction; dispatch and cancel run as jobs whose callbacks reload the grid.
 */
package kd.epm.eb.formplugin.task;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dispatchtask.DispatchTaskHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.task.service.BgTaskDeployListService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dispatchtask.context.TaskCancelDispatchContext;
import kd.epm.eb.common.dispatchtask.context.TaskDispatchContext;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.task.SubTaskStatusEnum;
import kd.epm.eb.common.enums.task.TaskDispatchSaveSourceEnum;
import kd.epm.eb.common.enums.task.TaskDispatchStatusEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.task.TaskDecomposeService;
import kd.epm.eb.common.utils.task.TaskDispatchService;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.task.importAndExport.TaskDispatchExportPlugin;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description 任务下达
 */

public class BgTaskDispatchPlugin extends AbstractFormPlugin implements
        BeforeF7SelectListener, CellClickListener, EntryGridBindDataListener {

    private static final String TASKLIST = "f7taskslist"; //任务列表

    private static final String TASKLISTDESC = "tasklistdesc"; //任务说明

    private static final String ENTRYENTITY = "entryentity"; //下达选项卡

    private static final String TASK_ENTRYENTITY = "taskentryentity"; //子任务选项卡

    private static final String TASK_ENTRY_COPY = "taskentry_copy"; //从其他子任务复制下达信息

    private static final String EXECUTORS = "executors"; // 执行人

    private static final String SUPERVISORS = "supervisors"; // 责任人

    private static final String ENTRY_SOURCE = "entrysource"; //来源

    private static final String ENTRY_SOURCE_TYPE = "sourcetype"; //来源类型

    private static final String ORG = "org"; //组织

    private static final String MODEL = "model"; //模型

    private static final String TASKSTATUS = "taskstatus"; // 下达状态

    private static final String EXECUTORID = "executorid"; // 执行人

    private static final String SENDID = "sendid"; // 发送人id

    public static final String BIZMODEL = "bizmodel"; // 业务模型id

    public static final String BD_YEAR = "year"; // 年

    /**
     * Callback id of the confirm that asks whether to drop staged rows whose org view differs from
     * the package's default view. A Yes in confirmCallBack calls dispatch, which filters those
     * rows out of the selection before the job starts.
     */
    public static final String DEL_NO_MATCH_VIEW_DATA = "delNoMatchViewData";

    /**
     * Callback id of the confirm shown when some sub-tasks of the package are not enabled. A Yes
     * reruns only the view check and then dispatches, and the dispatch context then takes enabled
     * sub-tasks only.
     */
    public static final String AUTO_SKIP_UNABLE_TASK = "autoSkipUnableTask";

    /**
     * Page-cache key for a Base64-serialized set of org ids whose already dispatched rows had
     * their supervisors edited. cacheSupervisorChangedOrgIds adds to it, and
     * updateDispatchedSupervisors consumes and removes it during save.
     */
    public static final String CACHE_SUPERVISOR_CHANGED_ORG_IDS = "cache_supervisorChangedOrgIds";

    private static final Log log = LogFactory.getLog(BgTaskDispatchPlugin.class);

    private final BgTaskDeployListService taskDeployService = BgTaskDeployListService.getInstance();

    private final TaskDispatchService taskDispatchService = TaskDispatchService.getInstance();

    private final TaskDecomposeService taskDecomposeService = TaskDecomposeService.getInstance();

    /**
     * Message parameter maps, one per executor of each selected row. Both setParentParamsValues
     * overloads append to this list, and it is serialized to JSON for the message-sending form.
     */
    private List<Map<String, String>> parentParamsValues = new ArrayList<>();

    /**
     * Wires this plugin as the F7 listener of the task list, executor, supervisor and org fields.
     * It also becomes the item-click listener of three toolbars, the cell-click listener of the
     * sub-task tree and the bind-data listener of the dispatch grid, so every event this class
     * overrides actually reaches it.
     */
    @Override
    public void initialize() {
        super.initialize();

        BasedataEdit tasklist = (BasedataEdit) this.getControl(TASKLIST);
        tasklist.addBeforeF7SelectListener(this);

        BasedataEdit executor = (BasedataEdit) this.getControl(EXECUTORS);
        executor.addBeforeF7SelectListener(this);

        BasedataEdit supervisors = (BasedataEdit) this.getControl(SUPERVISORS);
        supervisors.addBeforeF7SelectListener(this);

        BasedataEdit org = (BasedataEdit) this.getControl(ORG);
        org.addBeforeF7SelectListener(this);

        this.addItemClickListeners(new String[]{"toolbarap", "advcontoolbarap", "copytoolbar"});

        EntryGrid entryGrid = this.getControl(TASK_ENTRYENTITY);
        entryGrid.addCellClickListener(this);

        EntryGrid dispatchGrid = this.getControl(ENTRYENTITY);
        dispatchGrid.addDataBindListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * Each bind of the dispatch grid reapplies the per-row enable and lock state, which
     * setDispatchInfoLock derives from each row's status and source type.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        setDispatchInfoLock();
    }

    /**
     * Copies the opening parameters into the page cache, because later callbacks read them from
     * the cache rather than from the show parameter. A missing TASKPACK is cached as an empty
     * text, which getTaskPackId reads as 0.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String modelid = (String) this.getView().getFormShowParameter()
                .getCustomParam("KEY_MODEL_ID");
        String bizmodelId = (String) this.getView().getFormShowParameter()
                .getCustomParam(BIZMODEL);
        String yearId = (String) this.getView().getFormShowParameter().getCustomParam(BD_YEAR);
        // The opening parameter must be a Long or absent; any other type fails this cast.
        Long taskpackid = (Long) this.getView().getFormShowParameter().getCustomParam("TASKPACK");
        this.getPageCache().put(BIZMODEL, bizmodelId);
        this.getPageCache().put(BD_YEAR, yearId);
        this.getPageCache().put("KEY_MODEL_ID", modelid);
        this.getPageCache().put("TASKPACK", taskpackid == null ? "" : String.valueOf(taskpackid));
        // The model field is set only when an id was passed. refreshData(true) then loads without
        // the unsaved-changes prompt, since nothing has been edited yet.
        if (StringUtils.isNotEmpty(modelid)) {
            this.getModel().setValue(MODEL, modelid);
        }
        this.refreshData(true);
    }

    /**
     * With isinit false and unsaved edits, asks with three buttons under callback id "refresh".
     * confirmCallBack saves on Yes, which also reloads the dispatch rows, calls refreshPageView on
     * No and does nothing on cancel. Without unsaved edits, or during initial load, the page
     * reloads at once.
     */
    private void refreshData(boolean isinit) {
        if (getModel().getDataChanged() && !isinit) {
            String msg = ResManager.loadKDString("下达信息未保存，是否保存？",
                    "BgTaskDispatchPlugin_86",
                    "epm-eb-formplugin");
            Map<Integer, String> btnNames = new HashMap<>(2);
            String cancel = ResManager.loadKDString("取消",
                    "BgTaskDispatchPlugin_89",
                    "epm-eb-formplugin");
            String noSave = ResManager.loadKDString("不保存",
                    "BgTaskDispatchPlugin_73",
                    "epm-eb-formplugin");
            String save = ResManager.loadKDString("保存",
                    "BgTaskDispatchPlugin_74",
                    "epm-eb-formplugin");
            btnNames.put(2, cancel);
            btnNames.put(7, noSave);
            btnNames.put(6, save);
            this.getView()
                    .showConfirm(msg, "", MessageBoxOptions.YesNoCancel,
                            ConfirmTypes.Default, new ConfirmCallBackListener("refresh"), btnNames);
        } else {
            this.refreshPageView();
        }
    }

    /**
     * Rebuilds the page from the cached package id: header fields first, then the sub-task tree,
     * then, when a package is set, the task-list field, its description and the dispatch rows. The
     * tree must be built first because refreshTaskEntryEntity decides and caches the current task
     * id that refreshEntryEntity then reads.
     */
    private void refreshPageView() {
        long taskPackId = getTaskPackId();
        this.fillTaskListInfo(taskPackId);
        this.refreshTaskEntryEntity(taskPackId);
        if (taskPackId != 0) {
            this.getModel().setValue(TASKLIST, taskPackId);
            DynamicObject taskList = (DynamicObject) this.getModel().getValue(TASKLIST);
            // A package without a description leaves the previous description text in place.
            String desc = taskList.getString("description");
            if (desc != null) {
                this.getModel().setValue(TASKLISTDESC, desc);
            }
            this.refreshEntryEntity(this.getCurrentTaskId());
        }
    }

    /**
     * Rebuilds the task tree. The first row is the package itself, marked as a group node only
     * when it has sub-tasks. The package's sub-tasks follow in taskseq order, excluding those
     * whose isclosed equals the UNABLE value. Selection defaults to the package unless the cached
     * current task id, or failing that the subTaskId form parameter, matches a listed sub-task.
     * Example: package P with sub-tasks A and B and cached id B gives rows P, A, B, selects row 2
     * and caches B; a cached id no longer listed falls back to row 0 and P.
     */
    private void refreshTaskEntryEntity(Long taskPackId) {
        // 构建查询 QFilter
        QFilter taskQFilter = new QFilter("tasklist", "=", taskPackId);
        taskQFilter.and("isclosed", "!=", SubTaskStatusEnum.UNABLE.getValue());
        DynamicObject[] taskLists = BusinessDataServiceHelper
                .load("eb_task", "id,name,begintime,deadline,tasklist.name,isclosed",
                        taskQFilter.toArray(), "taskseq");
        this.getModel().deleteEntryData(TASK_ENTRYENTITY);
        Long defaultSelTask = taskPackId;
        int defaultSelRow = 0;
        // Row values are filled between beginInit and endInit so they go in as initial data. The
        // dirty flag is cleared at the end so the rebuild does not count as an unsaved edit.
        this.getModel().beginInit();
        int i = this.getModel().createNewEntryRow(TASK_ENTRYENTITY);
        this.getModel().setValue("taskid", taskPackId, i);
        this.getModel()
                .setValue("taskname",
                        taskDeployService.getNameByIdAndEntityName(taskPackId, "eb_tasklist"), i);
        this.getModel().setValue("isgroupnode", taskLists.length > 0, i);
        if (taskLists.length > 0) {
            Object subTaskId = getCurrentTaskId();
            if (IDUtils.isEmptyObj(subTaskId)) {
                subTaskId = this.getFormCustomParam("subTaskId");
            }
            // 设置子任务分录数据
            this.getModel().batchInsertEntryRow(TASK_ENTRYENTITY, i, taskLists.length);
            // i starts at the package row, so each sub-task lands one row further down into the
            // taskLists.length rows inserted under the package row just before.
            for (DynamicObject dynamicObject : taskLists) {
                i += 1;
                Long taskId = dynamicObject.getLong("id");
                this.getModel().setValue("taskid", taskId, i);
                this.getModel().setValue("taskname", dynamicObject.getString("name"), i);
                this.getModel().setValue("subtaskstatus", dynamicObject.getString("isclosed"), i);
                this.getModel().setValue("begintime", dynamicObject.getDate("begintime"), i);
                this.getModel().setValue("deadline", dynamicObject.getDate("deadline"), i);
                if (IDUtils.equals(taskId, subTaskId)) {
                    defaultSelTask = taskId;
                    defaultSelRow = i;
                }
            }
        }
        this.getModel().endInit();
        this.getView().updateView(TASK_ENTRYENTITY);
        // This overwrites the cached current task id, so a sub-task that was closed or removed
        // since the last load gives way to the package node.
        this.getPageCache().put("currentTaskId", String.valueOf(defaultSelTask));
        TreeEntryGrid taskEntryEntity = this.getControl(TASK_ENTRYENTITY);
        if (taskLists.length > 0) {
            // Only a package with sub-tasks has children to expand; row 0 is always the package
            // node.
            taskEntryEntity.expand(0);
        }
        taskEntryEntity.selectRows(defaultSelRow);
        // Toolbar visibility follows the node just selected; see setItemVisible.
        setItemVisible();
        this.getModel().setDataChanged(false);
        log.info("refreshTaskEntryEntity end! tasklists.size:" + taskLists.length);
    }

    /**
     * After binding, the tree row of the cached current task is selected again, so the highlighted
     * node matches the dispatch rows shown.
     */
    @Override
    public void afterBindData(EventObject e) {
        selectSubTask(getCurrentTaskId());
    }

    /**
     * Finds the tree row whose taskid equals the given id and selects it. seq is 1-based, so seq
     * minus one is the row index. With no match the selection stays as it was.
     */
    private void selectSubTask(Long currentTaskId) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(TASK_ENTRYENTITY);
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            for (DynamicObject object : entryEntity) {
                if (IDUtils.equals(object.getLong("taskid"), currentTaskId)) {
                    TreeEntryGrid taskEntryEntity = getControl(TASK_ENTRYENTITY);
                    taskEntryEntity.selectRows(object.getInt("seq") - 1);
                    break;
                }
            }
        }
    }

    /**
     * Reloads the dispatch grid for one task id. It stops for a null or zero id and for an id
     * found in neither task table. Otherwise it turns each record from getSelectedTaskList into a
     * row: source type (sub-task when the record type has no sourcetype property), source text
     * (package name for package rows, else the task name), org, executors, supervisors, status,
     * id, modifier and org view. The grid is then marked unchanged, put back on its first page and
     * cleared of select-all.
     */
    private void refreshEntryEntity(Long taskId) {
        if (taskId == null || taskId == 0 || checkExistTask(taskId)) {
            return;
        }
        // The default view is loaded once and used for every record that carries no stored view.
        Long defaultViewId = this.getDefaultViewId();
        DynamicObject viewObj = BusinessDataServiceHelper
                .loadSingleFromCache(defaultViewId, "eb_dimensionview");
        String taskPackageName = this.taskDeployService
                .getNameByIdAndEntityName(this.getTaskPackId(), "eb_tasklist");
        String taskName = this.taskDeployService.getNameByIdAndEntityName(taskId, "eb_task");
        DynamicObject[] disOrgs = this.getSelectedTaskList(taskId);
        this.getModel().deleteEntryData(ENTRYENTITY);
        if (disOrgs != null && disOrgs.length != 0) {
            int i = 0;
            this.getModel().beginInit();
            this.getModel().batchCreateNewEntryRow(ENTRYENTITY, disOrgs.length);
            for (DynamicObject d : disOrgs) {
                // i counts filled rows only; the rows were created in one batch matching the
                // record count.
                DynamicObject rowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, i);
                if (rowEntity != null) {
                    TaskDispatchStatusEnum statusEnum = TaskDispatchStatusEnum
                            .getEnumByValue((String) d.get(TASKSTATUS));
                    TaskDispatchSaveSourceEnum sourceType = TaskDispatchSaveSourceEnum.SUB_TASK;
                    if (d.containsProperty(ENTRY_SOURCE_TYPE)) {
                        sourceType = TaskDispatchSaveSourceEnum
                                .getEnumByValue(d.getString(ENTRY_SOURCE_TYPE));
                    }
                    rowEntity.set(ENTRY_SOURCE_TYPE, sourceType.getValue());
                    rowEntity.set(ENTRY_SOURCE,
                            sourceType == TaskDispatchSaveSourceEnum.TASK_PACKAGE
                                    ? taskPackageName : taskName);
                    rowEntity.set(ORG, d.get("distorg"));
                    setValueToExecutors(d, rowEntity);
                    setValueToSupervisors(d, rowEntity);
                    rowEntity.set(TASKSTATUS, statusEnum.getValue());
                    rowEntity.set("id", d.getLong("id"));
                    rowEntity.set("modifier", d.get("modifier"));
                    rowEntity.set("modifydate", d.get("modifydate"));
                    setValueToOrgView(viewObj, d, rowEntity);
                    i++;
                }
            }
            this.getModel().endInit();
        }
        this.getModel().setDataChanged(false);
        this.getView().updateView(ENTRYENTITY);
        EntryGrid dispatchGrid = this.getControl(ENTRYENTITY);
        // Rows were just replaced, so a grid left on a later page is sent back to page 1.
        int pageIndex = dispatchGrid.getEntryState().getCurrentPageIndex();
        if (pageIndex > 1) {
            dispatchGrid.setPageIndex(1);
        }
        dispatchGrid.getEntryState().setSelectAllRows(false);
    }

    /**
     * Applies per-row editability. Org and executors stay editable only for rows in SAVE status,
     * so dispatched rows keep them fixed. At a sub-task node, rows whose source is the package are
     * also greyed and locked whole, because getNeedSaveEntryData stores such rows only from the
     * package node. Supervisors are not toggled here, which leaves them editable on dispatched
     * rows.
     */
    private void setDispatchInfoLock() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            boolean taskPackageEntryRow = isTaskPackageEntryRow();
            List<Integer> needLockRowIndex = new ArrayList<>(16);
            for (DynamicObject object : entryEntity) {
                TaskDispatchSaveSourceEnum sourceType = TaskDispatchSaveSourceEnum
                        .getEnumByValue(object.getString("sourcetype"));
                TaskDispatchStatusEnum statusEnum = TaskDispatchStatusEnum
                        .getEnumByValue(object.getString("taskstatus"));
                // seq is 1-based, while the view methods take 0-based row indexes.
                int rowIndex = object.getInt("seq") - 1;
                if (!taskPackageEntryRow && TaskDispatchSaveSourceEnum.TASK_PACKAGE == sourceType) {
                    needLockRowIndex.add(rowIndex);
                }
                this.getView().setEnable(statusEnum == TaskDispatchStatusEnum.SAVE, rowIndex, "org",
                        "executors");
            }
            if (!needLockRowIndex.isEmpty()) {
                EntryGrid control = this.getView().getControl(ENTRYENTITY);
                int[] rowIndexes = ArrayUtils
                        .toPrimitive(needLockRowIndex.toArray(new Integer[0]));
                control.setRowBackcolor("#f2f2f2", rowIndexes);
                control.setRowLock(true, rowIndexes);
            }
        }
    }

    /**
     * 检查当前任务是否存在
     */
    private boolean checkExistTask(Long taskId) {
        // Returns true when the id exists in neither eb_task nor eb_tasklist, which covers both a
        // sub-task id and the package id. Callers stop on true after the tip has been shown.
        if (!QueryServiceHelper.exists("eb_task", taskId) && !QueryServiceHelper
                .exists("eb_tasklist", taskId)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前选中任务不存在。",
                    "BgTaskDispatchPlugin_75",
                    "epm-eb-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * 设置组织视图
     */
    private void setValueToOrgView(DynamicObject viewObj, DynamicObject d,
            DynamicObject rowEntity) {
        // Only eb_taskdispatchsave records are loaded with an orgview field. Rows from eb_taskorg,
        // and saved rows without a view, both fall back to the package's default view object
        // passed in.
        String entityName = d.getDynamicObjectType().getName();
        if ("eb_taskdispatchsave".equals(entityName)) {
            DynamicObject dynamicObject = d.getDynamicObject("orgview");
            if (dynamicObject != null) {
                rowEntity.set("orgview", dynamicObject);
            } else {
                rowEntity.set("orgview", viewObj);
            }
        } else {
            rowEntity.set("orgview", viewObj);
        }
    }

    /**
     * Copies the record's supervisor sub-entries into the row's supervisor multi-select after
     * clearing it. With no sub-entries, the org's owner is used instead when present, so a record
     * with neither shows no supervisor.
     */
    private void setValueToSupervisors(DynamicObject d, DynamicObject rowEntity) {
        DynamicObjectCollection dcs = d.getDynamicObjectCollection(ENTRYENTITY);
        DynamicObjectCollection supervisors = rowEntity.getDynamicObjectCollection(SUPERVISORS);
        supervisors.clear();
        if (CollectionUtils.isNotEmpty(dcs)) {
            for (DynamicObject dc : dcs) {
                DynamicObject aNew = supervisors.addNew();
                aNew.set("fbasedataid", dc.get("supervisor"));
            }
        } else {
            if (d.get("distorg.owner") != null) {
                DynamicObject aNew = supervisors.addNew();
                aNew.set("fbasedataid", d.get("distorg.owner"));
            }
        }
    }

    /**
     * Uses the record's own executor collection. When it is empty and the org has an executor,
     * that executor is first added to the record's collection, and then the collection is assigned
     * to the row.
     */
    private void setValueToExecutors(DynamicObject d, DynamicObject rowEntity) {
        DynamicObjectCollection executors = d.getDynamicObjectCollection(EXECUTORS);
        if (executors.size() == 0) {
            if (d.get("distorg.executor") != null) {
                DynamicObject object = executors.addNew();
                object.set("fbasedataid", d.get("distorg.executor"));
            }
        }
        rowEntity.set(EXECUTORS, executors);
    }

    /**
     * A second name for the package's default org view; both names return getTaskListOrgViewId.
     */
    private Long getDefaultViewId() {
        return this.getTaskListOrgViewId();
    }

    /**
     * 删除按钮
     */
    private void deleteEntryRow() {
        EntryGrid eg = this.getControl(ENTRYENTITY);
        int[] rows = eg.getSelectRows();
        List<Integer> allowDel = new ArrayList<>(16);
        boolean flag = true;
        // Rows with status "1", which the tip calls already dispatched, are kept and clear flag;
        // every other selected row is deleted. Ids of deleted rows that were already persisted are
        // cached under deleteRowIds only when nothing was skipped. Example: rows 0, 1 and 2
        // selected with row 1 at status "1" deletes rows 0 and 2 and shows the skip tip.
        if (rows.length > 0) {
            Set<Long> set = new HashSet<>(16);
            for (int row : rows) {
                if ("1".equals((String) this.getModel().getValue(TASKSTATUS, row))) {
                    flag = false;
                } else {
                    allowDel.add(row);
                    if (IDUtils.isNotEmptyLong(IDUtils.toLong(this.getModel().getValue("id", row)))) {
                        set.add(IDUtils.toLong(this.getModel().getValue("id", row)));
                    }
                }
            }
            // Copies the Integer list into the int array that deleteEntryRows expects.
            int[] dels = new int[allowDel.size()];
            int i = 0;
            for (Integer integer : allowDel) {
                dels[i] = integer;
                i++;
            }
            this.getModel().deleteEntryRows(ENTRYENTITY, dels);
            if (!flag) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("已下达任务不可删除，系统已自动跳过。",
                                "BgTaskDispatchPlugin_26",
                                "epm-eb-formplugin"));
            } else {
                if (CollectionUtils.isNotEmpty(set)) {
                    this.getPageCache().put("deleteRowIds", ObjectSerialUtil.toByteSerialized(set));
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                        "BgTaskDispatchPlugin_27",
                        "epm-eb-formplugin"));
            }
        }
    }

    /**
     * 任务取消下达
     */
    private void cancelDispatch() {
        // Collects org ids of selected rows that have executors and are not in SAVE status. Their
        // count is cached so afterCancelDispatch can tell whether some selected rows were skipped.
        // At the package node the job covers all sub-tasks of the package, enabled or not.
        Set<Long> selDispatchedOrgIds = getSelDispatchedOrgIds(true);
        this.getPageCache()
                .put("selCancelDispatchOrgSize", String.valueOf(selDispatchedOrgIds.size()));
        Set<Long> executeSubTaskIds = getExecuteSubTaskIds(false);
        asynExecuteCancelDispatch(selDispatchedOrgIds, executeSubTaskIds);
    }

    private void asynExecuteCancelDispatch(Set<Long> orgIds, Set<Long> executeSubTaskIds) {
        // The context is built from the first id of the set. The set is never empty here because
        // getExecuteSubTaskIds throws instead of returning an empty set. The job's close callback
        // "cancelDispatch" leads to afterCancelDispatch.
        TaskCancelDispatchContext context = DispatchTaskHelper
                .getTaskDispatchContext(executeSubTaskIds.iterator().next(),
                        TaskCancelDispatchContext.class);
        context.setOrgIds(orgIds);
        context.setExecuteSubTaskIds(executeSubTaskIds);
        JobFormInfo jobFormInfo = DispatchTaskHelper
                .getJobFormInfo(ResManager.loadKDString("取消下达", "BgTaskDispatchPlugin_33",
                        "epm-eb-formplugin"), context, new CloseCallBack(this, "cancelDispatch"));
        JobForm.dispatch(jobFormInfo, this.getView());
    }

    /**
     * Routes results of child forms and jobs by action id. Import and copy callbacks copy stored
     * records, org picks fill rows, batch user picks set executors or supervisors, and the import
     * page reloads the grid. The two job ids hand their after-handlers to
     * DispatchTaskHelper.asynTaskCallBack. The reminder success tip appears only when the message
     * form returns its own action id.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("import".equals(actionId)) {
            otherSubTaskImportCallBack(closedCallBackEvent);
        } else if ("org".equals(actionId)) {
            fillOrg(closedCallBackEvent);
        } else if ("batchsetexecutor".equals(actionId)) {
            batchFillExecutorOrSupervisor(EXECUTORS, closedCallBackEvent);
        } else if ("batchsetsupervisors".equals(actionId)) {
            batchFillExecutorOrSupervisor(SUPERVISORS, closedCallBackEvent);
        } else if ("importPage".equals(actionId)) {
            refreshEntryEntity(getCurrentTaskId());
        } else if ("copyTaskEntry".equals(actionId)) {
            copyTaskDispatchInfoCallBack(closedCallBackEvent);
        } else if ("taskmessageremin".equals(actionId) && "taskmessageremin"
                .equals(closedCallBackEvent.getReturnData())) {
            this.getView().showSuccessNotification(ResManager.loadKDString("消息发送成功。",
                    "BgTaskPersonRemindPlugin_2",
                    "epm-eb-formplugin"));
        } else if ("taskDispatch".equals(actionId)) {
            DispatchTaskHelper
                    .asynTaskCallBack(closedCallBackEvent, this::afterTaskDispatch, this.getView());
        } else if ("cancelDispatch".equals(actionId)) {
            DispatchTaskHelper
                    .asynTaskCallBack(closedCallBackEvent, this::afterCancelDispatch, this.getView());
        }
    }

    /**
     * Copies the current task's stored records into each sub-task picked in the copy dialog and
     * saves them straight to the database. copyCount sums saved records over all targets, so full
     * success equals source rows times targets. Example: 3 source rows into 2 targets, where one
     * target already has a dispatched org, gives 5 instead of 6, so the conflict tip is shown; a
     * total of 0 gives the all-skipped tip. Nothing happens when no task is current or the current
     * task has no records.
     */
    private void copyTaskDispatchInfoCallBack(ClosedCallBackEvent event) {
        long currentTaskId = getCurrentTaskId();
        Object returnData = event.getReturnData();
        if (returnData == null || currentTaskId == 0) {
            return;
        }
        ListSelectedRowCollection data = (ListSelectedRowCollection) returnData;
        DynamicObject[] source = getSelectedTaskList(currentTaskId);
        if (source == null || source.length == 0) {
            return;
        }
        int copyCount = 0;
        for (ListSelectedRow datum : data) {
            // The list selection's key is expected to be a Long; any other key type fails this
            // cast.
            Long primaryKeyValue = (Long) datum.getPrimaryKeyValue();
            copyCount = doCopyTaskEntry(source, primaryKeyValue, copyCount);
        }
        MultiLangEnumBridge msg;
        if (copyCount > 0) {
            if (copyCount == source.length * data.size()) {
                msg = new MultiLangEnumBridge("下达信息复制成功。", "BgTaskDispatchPlugin_66",
                        "epm-eb-formplugin");
            } else {
                msg = new MultiLangEnumBridge("已自动略过与当前存在冲突的数据。",
                        "BgTaskDispatchPlugin_44", "epm-eb-formplugin");
            }
        } else {
            msg = new MultiLangEnumBridge("已自动略过所有下达信息。", "BgTaskDispatchPlugin_64",
                    "epm-eb-formplugin");
        }
        this.getView().showTipNotification(msg.loadKDString());
        writeLog("copy",
                new MultiLangEnumBridge("复制下达信息", "BgTaskDispatchPlugin_91", "epm-eb-formplugin"),
                msg);
    }

    /**
     * Takes the one sub-task picked from another package and copies its stored records into the
     * current task, skipping orgs that are already dispatched or package-sourced there. Example: 4
     * source records with 1 conflicting org saves 3 and shows the conflict tip. The dispatch grid
     * is reloaded for the tree's selected row only when something was copied.
     */
    private void otherSubTaskImportCallBack(ClosedCallBackEvent event) {
        if (event.getReturnData() == null) {
            return;
        }
        ListSelectedRowCollection data = (ListSelectedRowCollection) event.getReturnData();
        // The picker is single-select, so only the first selected row is read.
        Long id = (Long) data.get(0).getPrimaryKeyValue();
        DynamicObject[] source = getSelectedTaskList(id);
        if (source == null || source.length == 0) {
            return;
        }
        int copyCount = doCopyTaskEntry(source, getCurrentTaskId(), 0);
        MultiLangEnumBridge msg;
        if (copyCount > 0) {
            if (copyCount == source.length) {
                msg = new MultiLangEnumBridge("成功导入其他任务列表的子任务下达信息。",
                        "BgTaskDispatchPlugin_65", "epm-eb-formplugin");
            } else {
                msg = new MultiLangEnumBridge("已自动略过与当前存在冲突的数据。",
                        "BgTaskDispatchPlugin_44", "epm-eb-formplugin");
            }
            EntryGrid control = getControl(TASK_ENTRYENTITY);
            int[] selectRows = control.getSelectRows();
            if (selectRows.length > 0) {
                Long taskId = IDUtils.toLong(getModel().getValue("taskid", selectRows[0]));
                if (IDUtils.isNotEmptyLong(taskId)) {
                    refreshEntryEntity(taskId);
                }
            }
        } else {
            msg = new MultiLangEnumBridge("已自动略过所有下达信息。", "BgTaskDispatchPlugin_64",
                    "epm-eb-formplugin");
        }
        this.getView().showTipNotification(msg.loadKDString());
        writeLog("import",
                new MultiLangEnumBridge("其他子任务导入", "BgTaskDispatchPlugin_90",
                        "epm-eb-formplugin"), msg);
    }

    /**
     * Sets the users picked in the user F7 on the selected dispatch rows. Supervisors go on every
     * selected row, executors only on rows not yet dispatched. For dispatched rows that received
     * supervisors, the org ids are merged into the page cache so the next save pushes the new
     * supervisors to the dispatched data. Example: 5 rows selected with 2 dispatched: batch
     * executors update 3 rows and show the skip tip.
     */
    private void batchFillExecutorOrSupervisor(String filPropName,
            ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        DynamicObjectCollection dynamicObjects;
        if (SUPERVISORS.equals(filPropName)) {
            dynamicObjects = this.getSelectedRowCollection();
        } else {
            dynamicObjects = this.getSelectedRowCollection(TaskDispatchStatusEnum.SAVE);
        }
        Set<Long> supervisorChangedOrgIds = new HashSet<>(16);
        ListSelectedRowCollection data = (ListSelectedRowCollection) closedCallBackEvent
                .getReturnData();
        List<Long> userIds = data.stream().map(e -> IDUtils.toLong(e.getPrimaryKeyValue()))
                .collect(Collectors.toList());
        this.getModel().beginInit();
        if (!userIds.isEmpty()) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                this.getModel().setValue(filPropName, userIds.toArray(new Long[0]),
                        dynamicObject.getInt("seq") - 1);
                // Only the supervisor path can reach a dispatched row here, since the executor
                // path has already filtered those rows out.
                if (TaskDispatchStatusEnum.DISPATCHED.getValue()
                        .equals(dynamicObject.getString(TASKSTATUS))) {
                    supervisorChangedOrgIds.add(dynamicObject.getLong("org.id"));
                }
            }
        }
        this.getModel().endInit();
        // Runs even when nothing was collected; an empty set simply merges with whatever is
        // cached.
        cacheSupervisorChangedOrgIds(supervisorChangedOrgIds);
        EntryGrid eg = this.getControl(ENTRYENTITY);
        int[] rows = eg.getSelectRows();
        // More selected rows than updated rows means dispatched rows were skipped, which only the
        // executor path does.
        if (rows.length > dynamicObjects.size()) {
            getView().showTipNotification(ResManager.loadKDString("自动跳过已下达的任务。",
                    "BgTaskDispatchPlugin_35",
                    "epm-eb-formplugin"));
        }
        this.getView().updateView(ENTRYENTITY);
        // Restores the selection after updateView, with the first selected row as the focused one.
        eg.selectRows(rows, rows[0]);
    }

    /**
     * Merges the given org ids with any set already cached under the key and stores the union,
     * Base64-serialized. The passed set itself receives the cached ids.
     */
    private void cacheSupervisorChangedOrgIds(Set<Long> supervisorChangedOrgIds) {
        String cache_supervisorChangedOrgIds = getPageCache()
                .get(CACHE_SUPERVISOR_CHANGED_ORG_IDS);
        if (cache_supervisorChangedOrgIds != null) {
            Set<Long> orgIds = SerializationUtils.deSerializeFromBase64(cache_supervisorChangedOrgIds);
            supervisorChangedOrgIds.addAll(orgIds);
        }
        getPageCache().put(CACHE_SUPERVISOR_CHANGED_ORG_IDS, SerializationUtils.serializeToBase64(supervisorChangedOrgIds));
    }

    /**
     * Returns the cached set, or an immutable empty set when nothing is cached.
     */
    private Set<Long> getSupervisorChangedOrgIds() {
        String cache_supervisorChangedOrgIds = getPageCache()
                .get(CACHE_SUPERVISOR_CHANGED_ORG_IDS);
        if (cache_supervisorChangedOrgIds != null) {
            return (Set) SerializationUtils.deSerializeFromBase64(cache_supervisorChangedOrgIds);
        }
        return Collections.emptySet();
    }

    /**
     * Copies source records into the target task and returns copyCount plus the number saved.
     * Target orgs that are dispatched (status 1) or package-sourced are blocked. Other existing
     * target records for the same org are reloaded and overwritten, so no second record is added.
     * Each copy resets status to "0", takes this page's package, copies executors, supervisors and
     * org view, and stamps the current user and time. Example: target holds X dispatched and Y
     * saved, source has X, Y and Z: X is skipped, Y's record is overwritten, Z gets a new global
     * id, and 2 is added.
     */
    private int doCopyTaskEntry(DynamicObject[] source, Long targetId, int copyCount) {
        Set<Long> issuedData = new HashSet<>(16);
        DynamicObject[] target = getSelectedTaskList(targetId);
        Map<Long, Long> entityMap = new HashMap<>(16);
        if (target != null && target.length > 0) {
            for (DynamicObject dynamicObject : target) {
                TaskDispatchSaveSourceEnum sourceEnum = TaskDispatchSaveSourceEnum
                        .getEnumByValue(dynamicObject.getString(ENTRY_SOURCE_TYPE));
                if (dynamicObject.getInt("taskstatus") == 1
                        || sourceEnum == TaskDispatchSaveSourceEnum.TASK_PACKAGE) {
                    issuedData.add(dynamicObject.getLong("distorg.id"));
                }
                entityMap.put(dynamicObject.getLong("distorg.id"), dynamicObject.getLong("id"));
            }
        }
        List<DynamicObject> needCopy = Arrays.stream(source)
                .filter(srcObj -> !issuedData.contains(srcObj.getLong("distorg.id")))
                .collect(Collectors.toList());
        Date date = new Date();
        Long userId = UserUtils.getUserId();
        List<DynamicObject> data = new ArrayList<>(needCopy.size());
        for (DynamicObject dynamicObject : needCopy) {
            long distorg = dynamicObject.getLong("distorg.id");
            DynamicObject save;
            // A zero org id never reuses an existing record.
            if (entityMap.containsKey(distorg) && distorg != 0) {
                save = BusinessDataServiceHelper
                        .loadSingle(entityMap.get(distorg), "eb_taskdispatchsave");
            } else {
                save = BusinessDataServiceHelper.newDynamicObject("eb_taskdispatchsave");
                save.set("id", GlobalIdUtil.genGlobalLongId());
            }
            save.set("task", this.getTaskPackId());
            save.set("taskid", targetId);
            save.set("distorg", distorg);
            save.set("rangevalue", "10");
            // Executor and supervisor collections are cleared before refilling, so a reused record
            // keeps none of its old users.
            DynamicObjectCollection copyExecutors = dynamicObject.getDynamicObjectCollection("executors");
            DynamicObjectCollection executors = save.getDynamicObjectCollection("executors");
            executors.clear();
            if (CollectionUtils.isNotEmpty(copyExecutors)) {
                for (DynamicObject copyExecutor : copyExecutors) {
                    DynamicObject newExecutor = executors.addNew();
                    newExecutor.set("fbasedataid_id", copyExecutor.getLong("fbasedataid_id"));
                }
            }
            save.set("creater", userId);
            save.set("createdate", date);
            save.set("modifier", userId);
            save.set("modifydate", date);
            save.set(TASKSTATUS, "0");
            save.set(ENTRY_SOURCE_TYPE, "1");
            // The source record's view wins; records without one take the package's default view.
            long viewId = dynamicObject.getLong("orgview.id");
            if (viewId != 0) {
                save.set("orgview", viewId);
            } else {
                save.set("orgview", getDefaultViewId());
            }
            DynamicObjectCollection copySupervisors = (DynamicObjectCollection) dynamicObject
                    .get(ENTRYENTITY);
            DynamicObjectCollection saveSupervisors = save
                    .getDynamicObjectCollection(ENTRYENTITY);
            saveSupervisors.clear();
            if (CollectionUtils.isNotEmpty(copySupervisors)) {
                for (DynamicObject copySupervisor : copySupervisors) {
                    DynamicObject newSupervisor = saveSupervisors.addNew();
                    newSupervisor.set("supervisor_id", copySupervisor.getLong("supervisor_id"));
                }
            }
            data.add(save);
        }
        // The count limit is checked on the target's projected org set, which is the copied orgs
        // plus every org already stored for the target. The check runs before anything is saved.
        if (data.size() > 0) {
            Set<Long> orgIds = needCopy.stream().map(d -> d.getLong("distorg.id"))
                    .collect(Collectors.toSet());
            orgIds.addAll(entityMap.keySet());
            taskDispatchService.checkTaskDispatchProcessCountLimit(Collections.singletonMap(targetId, orgIds));
            SaveServiceHelper.save(data.toArray(new DynamicObject[0]));
        }
        return copyCount + data.size();
    }

    /**
     * Returns 0 when the cached package id is empty, as after removeCache or when the page opened
     * without a package. A non-numeric value would make parseLong throw.
     */
    private long getTaskPackId() {
        String taskPack = this.getPageCache().get("TASKPACK");
        if (StringUtils.isNotEmpty(taskPack)) {
            return Long.parseLong(taskPack);
        }
        return 0;
    }

    /**
     * Same rule for the current task id, which cellClick and refreshTaskEntryEntity write.
     */
    private long getCurrentTaskId() {
        String currentTaskId = this.getPageCache().get("currentTaskId");
        if (StringUtils.isNotEmpty(currentTaskId)) {
            return Long.parseLong(currentTaskId);
        }
        return 0;
    }

    /**
     * Checks in order that a task list is chosen, that a current task id is cached, and that the
     * node still exists: in eb_tasklist for the package node, in eb_task otherwise. Each failure
     * shows its own tip and returns false.
     */
    private boolean hasSelectTask() {
        DynamicObject taskList = (DynamicObject) this.getModel().getValue(TASKLIST);
        if (taskList == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择任务列表。",
                    "BgTaskDispatchPlugin_28",
                    "epm-eb-formplugin"));
            return false;
        }
        long currentTaskId = getCurrentTaskId();
        if (IDUtils.isEmptyLong(currentTaskId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择任务，再进行操作。",
                    "BgTaskDispatchPlugin_67",
                    "epm-eb-formplugin"));
            return false;
        }
        String entityName = isTaskPackageEntryRow() ? "eb_tasklist" : "eb_task";
        if (!QueryServiceHelper.exists(entityName, new QFilter("id", "=", currentTaskId).toArray())) {
            getView().showTipNotification(ResManager.loadKDString("当前选中任务不存在。",
                    "BgTaskDispatchPlugin_75",
                    "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 填充组织
     */
    private void fillOrg(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        ListSelectedRowCollection dcs = (ListSelectedRowCollection) closedCallBackEvent
                .getReturnData();
        if (dcs.isEmpty()) {
            return;
        }
        // Orgs already executing or complete in any sub-task of the package are removed first.
        // Then orgs already used by other grid rows are removed, plus, at the package node, orgs
        // saved anywhere under the package. An empty first result shows the executing tip; an
        // empty second result shows the already-present tip worded for the node type.
        ListSelectedRowCollection tmpDcs = removeExecutingTask(dcs);
        ListSelectedRowCollection orgsDcs = removeExistOrg(tmpDcs);
        if (tmpDcs.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("所选组织正在执行该任务列表的任务。",
                    "BgTaskDispatchPlugin_37",
                    "epm-eb-formplugin"));
            return;
        }
        if (orgsDcs == null || orgsDcs.isEmpty()) {
            String msg;
            if (isTaskPackageEntryRow()) {
                msg = ResManager.loadKDString("所选组织在当前或子任务执行列表已存在。",
                        "BgTaskDispatchPlugin_83",
                        "epm-eb-formplugin");
            } else {
                msg = ResManager.loadKDString("所选组织在任务执行列表已存在。",
                        "BgTaskDispatchPlugin_38",
                        "epm-eb-formplugin");
            }
            this.getView().showTipNotification(msg);
            return;
        }
        // The picked orgs replace the selected row, so a selection is required; without one
        // nothing changes.
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return;
        }
        int selectRow = selectRows[0];
        // The replaced row's id is added to the deleteRowIds set in the page cache, merging with
        // ids cached by deleteEntryRow.
        String deleteRowIds = this.getPageCache().get("deleteRowIds");
        Set<Long> set = new HashSet<>(16);
        if (StringUtils.isNotEmpty(deleteRowIds)) {
            set = (Set) ObjectSerialUtil.deSerializedBytes(deleteRowIds);
        }
        set.add(IDUtils.toLong(this.getModel().getValue("id", selectRow)));
        this.getPageCache().put("deleteRowIds", ObjectSerialUtil.toByteSerialized(set));
        // The replaced row's executors and supervisors are captured before the row is deleted, so
        // the first new row can inherit them.
        DynamicObjectCollection curRowExecutors = (DynamicObjectCollection) this.getModel()
                .getValue(EXECUTORS, selectRow);
        DynamicObjectCollection curRowSupervisors = (DynamicObjectCollection) this
                .getModel().getValue(SUPERVISORS, selectRow);
        String taskName = taskDeployService
                .getNameByIdAndEntityName(this.getCurrentTaskId(), "eb_task");
        // New rows take the package source type at the package node and the sub-task source type
        // otherwise, with the current task's name as source text.
        String sourceType = isTaskPackageEntryRow() ? TaskDispatchSaveSourceEnum.TASK_PACKAGE.getValue() : TaskDispatchSaveSourceEnum.SUB_TASK.getValue();
        Set<Object> fillOrgIds = orgsDcs.stream().map(ListSelectedRow::getPrimaryKeyValue)
                .collect(Collectors.toSet());
        // Picked orgs are loaded from the entity member table together with their executor and
        // owner. Orgs the load does not return are skipped below.
        DynamicObject[] fllOrgDocs = BusinessDataServiceHelper.load(SysDimensionEnum.Entity
                        .getMemberTreemodel(), "id,number,name,executor,owner",
                new QFilter("id", "in", fillOrgIds).toArray());
        Map<Object, DynamicObject> collectMap = Arrays.stream(fllOrgDocs)
                .collect(Collectors.toMap(e -> e.get("id"), e -> e));
        this.getModel().getDataEntity(true);
        this.getModel().beginInit();
        //删除当前行
        this.getModel().deleteEntryRow(ENTRYENTITY, selectRow);
        // The selected row is removed, and new rows are inserted from its position, one per
        // remaining org, with values set as initial data until endInit.
        this.getModel().batchInsertEntryRow(ENTRYENTITY, selectRow, orgsDcs.size());
        for (int i = 0; i < orgsDcs.size(); i++) {
            ListSelectedRow listSelectedRow = orgsDcs.get(i);
            Map<String, Object> dataMap = listSelectedRow.getDataMap();
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
            DynamicObject orgObject = collectMap.get(primaryKeyValue);
            if (orgObject == null) {
                continue;
            }
            //选行后替换
            int row = this.getModel().insertEntryRow(ENTRYENTITY, selectRow + i);
            DynamicObject rowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, row);
            if (rowEntity == null) {
                continue;
            }
            rowEntity.set(ENTRY_SOURCE, taskName);
            rowEntity.set(ENTRY_SOURCE_TYPE, sourceType);
            rowEntity.set(ORG, orgObject);
            // Only the row that takes the replaced row's place inherits its executors and
            // supervisors, and only when it had any; other rows take the org's own executor and
            // owner. Example: replacing row 3 that held executor U with orgs A and B gives A's row
            // executor U and B's row B's own executor.
            if (row == selectRow && !curRowExecutors.isEmpty()) {
                rowEntity.set(EXECUTORS, curRowExecutors);
            } else {
                DynamicObject curOrgExecutor = orgObject.getDynamicObject("executor");
                if (curOrgExecutor != null) {
                    DynamicObjectCollection executors = rowEntity
                            .getDynamicObjectCollection(EXECUTORS);
                    executors.clear();
                    DynamicObject aNew = executors.addNew();
                    aNew.set("fbasedataid", curOrgExecutor);
                }
            }
            if (row == selectRow && !curRowSupervisors.isEmpty()) {
                rowEntity.set(SUPERVISORS, curRowSupervisors);
            } else {
                DynamicObject curOrgOwner = orgObject.getDynamicObject("owner");
                if (curOrgOwner != null) {
                    DynamicObjectCollection supervisors = rowEntity
                            .getDynamicObjectCollection(SUPERVISORS);
                    supervisors.clear();
                    DynamicObject aNew = supervisors.addNew();
                    aNew.set("fbasedataid", curOrgOwner);
                }
            }
            // The F7 may return a view id per picked org in the row's data map. Rows without one
            // keep the default org view.
            if (dataMap != null) {
                Object viewId = dataMap.get("viewid");
                if (viewId != null) {
                    rowEntity.set("orgview_id", viewId);
                }
            }
        }
        this.getModel().endInit();
        // The tip names what was dropped. tmpDcs smaller than dcs means executing orgs were
        // dropped, and the wording then depends on whether existing orgs were dropped too. orgsDcs
        // smaller than tmpDcs alone gives the existing-org tip. Example: 5 picked, 1 executing and
        // 1 already present gives sizes 4 and 3, so the second executing tip is shown.
        if (tmpDcs.size() < dcs.size()) {
            if (orgsDcs.size() == tmpDcs.size()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("已自动略过正在执行或执行完成该任务的组织。",
                                "BgTaskDispatchPlugin_39",
                                "epm-eb-formplugin"));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "任务列表中存在正在执行或已执行完成的任务，已自动略过该组织的执行。",
                        "BgTaskDispatchPlugin_40",
                        "epm-eb-formplugin"));
            }
        } else {
            if (orgsDcs.size() < tmpDcs.size()) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "已自动略过该任务执行列表存在的组织。",
                        "BgTaskDispatchPlugin_41",
                        "epm-eb-formplugin"));
            }
        }
        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * 组织不能与子任务重复
     */
    private ListSelectedRowCollection removeExistOrg(
            ListSelectedRowCollection dynamicObjects) {
        DynamicObjectCollection existDcs = this.getModel().getEntryEntity(ENTRYENTITY);
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        String selectedRow = "";
        // Needs at least one selected grid row. Its org id is remembered so that picking the same
        // org again for that row is not treated as a conflict.
        DynamicObject rowData = (DynamicObject) this.getModel().getValue(ORG, selectRows[0]);
        if (rowData != null && rowData.getString("id") != null) {
            selectedRow = rowData.getString("id");
        }
        Set<Long> existOrgId = new HashSet<>(16);
        for (DynamicObject dc : existDcs) {
            if (dc.get("org.id") != null) {
                // A row is exempt only when it is the selected row, matched by seq, and holds that
                // same org id.
                if (selectedRow.equals(dc.getString("org.id"))
                        && (selectRows[0] + 1) == dc.getInt("seq")) {
                    //组织相同并且是当前选中行，不放入existOrgId
                } else {
                    existOrgId.add(dc.getLong("org.id"));
                }
            }
        }

        // At the package node, every org saved under the package, for any sub-task, also blocks
        // the pick.
        if (isTaskPackageEntryRow()) {
            DynamicObjectCollection query = QueryServiceHelper.query("eb_taskdispatchsave", "distorg", new QFilter("task", "=", getTaskPackId()).toArray());
            if (CollectionUtils.isNotEmpty(query)) {
                for (DynamicObject object : query) {
                    existOrgId.add(object.getLong("distorg"));
                }
            }
        }

        // With nothing to exclude, the input collection itself is returned.
        if (existOrgId.size() == 0) {
            return dynamicObjects;
        }

        ListSelectedRowCollection result = new ListSelectedRowCollection();
        for (ListSelectedRow dynamicObject : dynamicObjects) {
            // Primary keys are read through their string form, so any numeric key type works here.
            if (!existOrgId.contains(Long.parseLong(dynamicObject.getPrimaryKeyValue().toString()))) {
                result.add(dynamicObject);
            }
        }
        return result;
    }

    /**
     * 任务执行时或者执行完成的组织不能在任务组织中选中
     */
    private ListSelectedRowCollection removeExecutingTask(
            ListSelectedRowCollection dynamicObjects) {
        // A null selection gives an empty collection, and with no executing orgs the input is
        // returned unchanged.
        if (dynamicObjects == null) {
            return new ListSelectedRowCollection();
        }
        Set<Long> executeOrgs = this.getExecuteTaskOrg(this.getTaskPackId());
        if (executeOrgs == null || executeOrgs.size() == 0) {
            return dynamicObjects;
        }
        ListSelectedRowCollection result = new ListSelectedRowCollection();
        for (ListSelectedRow dynamicObject : dynamicObjects) {
            if (!executeOrgs.contains(Long.parseLong(dynamicObject.getPrimaryKeyValue().toString()))) {
                result.add(dynamicObject);
            }
        }
        return result;
    }

    /**
     * Prefers the task's eb_taskdispatchsave records, sorted by source type and then org number,
     * both descending. Only when there are none does it read eb_taskorg, which is loaded without
     * the org view field. When both are empty, the empty or null save result is returned, which
     * callers check.
     */
    private DynamicObject[] getSelectedTaskList(Long taskId) {
        String selects1 = "id,task,distorg,distorg.number,executor,creater,createdate,"
                + "modifier,modifydate,entryentity.supervisor,taskstatus,taskid,executors,sourcetype";
        String selects2 = selects1 + ",orgview"; // eb_taskdispatchsave 有组织视图
        QFilter qFilters = new QFilter("taskid", "=", taskId);
        DynamicObject[] d = BusinessDataServiceHelper
                .load("eb_taskdispatchsave", selects2, qFilters.toArray(),
                        "sourcetype desc, distorg.number desc");
        if (d == null || d.length == 0) {
            //eb_taskorg
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper
                    .load("eb_taskorg", selects1, qFilters.toArray());
            if (dynamicObjects != null && dynamicObjects.length > 0) {
                return dynamicObjects;
            }
        }
        return d;
    }

    /**
     * 从其他任务列表的子任务导入下达信息
     */
    private void importFromOtherTask() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("eb_task");
        showParameter.setFormId("bos_listf7");
        CloseCallBack closeCallBack = new CloseCallBack(this, "import");
        showParameter.setCloseCallBack(closeCallBack);
        List<QFilter> qFilterList = new ArrayList<>(16);
        // The picker lists sub-tasks of the same model whose package belongs to the same business
        // model and org view but is not the current package. The import callback then copies from
        // the one picked.
        qFilterList.add(new QFilter(MODEL, "=", Convert.toLong(this.getPageCache().get("KEY_MODEL_ID"))));
        qFilterList.add(new QFilter("tasklist", "in", queryTaskListByBizModel()));
        showParameter.getListFilterParameter().setQFilters(qFilterList);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setHeight("680");
        css.setWidth("1060");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(false);
        showParameter.setShowApproved(true);
        showParameter.setShowTitle(false);
        this.getView().showForm(showParameter);
    }

    /**
     * 查询业务模型下的任务列表
     */
    private List<Long> queryTaskListByBizModel() {
        // Packages must match the cached business model and this package's default org view. The
        // current package is excluded, and with no package chosen the id filter uses 0.
        QFilter bizmodel = new QFilter(BIZMODEL, "=", Convert.toLong(this.getPageCache().get(BIZMODEL)));
        bizmodel.and("orgview", "=", this.getDefaultViewId());
        DynamicObject taskList = (DynamicObject) this.getModel().getValue(TASKLIST);
        long currentTaskList = 0;
        if (taskList != null) {
            currentTaskList = taskList.getLong("id");
        }
        QFilter taskFilter = new QFilter("id", "!=", currentTaskList);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_tasklist",
                "id", new QFilter[]{taskFilter, bizmodel});
        List<Long> ids = new ArrayList<>(10);
        if (query != null) {
            for (DynamicObject dynamicObject : query) {
                ids.add(dynamicObject.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * 批量设置执行人/责任人
     */
    private void batchSetUser(final String key, boolean multiSelect) {
        // key serves as both the toolbar item and the close-callback id, which closedCallBack
        // routes to batchFillExecutorOrSupervisor for executors or supervisors.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("bos_user");
        showParameter.setFormId("bos_usertreelistf7");
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setHeight("680");
        css.setWidth("1060");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(multiSelect);
        showParameter.setShowApproved(true);

        //隐藏标题
        showParameter.setShowTitle(false);
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Vets toolbar clicks. Apart from close and refresh, a click is cancelled when hasSelectTask
     * fails. Items other than close, copy, fileimport and fileexport then run their own check:
     * dispatch is cancelled when checkBeforeDispatch returns false, while the cancel, batch-user
     * and delete checks return true to cancel. Close, copy, import and export are held back while
     * data is unsaved, and a confirm opens with the item key as its callback id.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (!"close".equals(itemKey) && !"refresh".equals(itemKey) && !hasSelectTask()) {
            evt.setCancel(true);
        } else if (!"close".equals(itemKey) && !"copy".equals(itemKey)
                && !"fileimport".equals(itemKey) && !"fileexport".equals(itemKey)) {
            if ("dispatch".equals(itemKey)) { //任务下达
                evt.setCancel(!checkBeforeDispatch());
            } else if ("canceldispatch".equals(itemKey)) { //取消下达
                evt.setCancel(checkBeforeCancelDispatch());
            } else if ("batchsetexecutor".equals(itemKey) || "batchsetsupervisors"
                    .equals(itemKey)) {
                evt.setCancel(checkBatchSetExeOrSup());
            } else if ("deleterow".equals(itemKey)) { //删除
                evt.setCancel(checkBeforeDelRow());
            }
        } else {
            // The confirm's handling for these ids only saves, reloads or closes; it does not run
            // the copy, import or export item itself.
            boolean dataChanged = this.getModel().getDataChanged();
            if (dataChanged) {
                evt.setCancel(true);
                String msg = ResManager.loadKDString("部分下达信息未保存，确认退出吗？",
                        "BgTaskDispatchPlugin_69",
                        "epm-eb-formplugin");
                Map<Integer, String> btnNames = new HashMap<>(2);
                String cancel = ResManager.loadKDString("不保存退出",
                        "BgTaskDispatchPlugin_70",
                        "epm-eb-formplugin");
                String sure = ResManager.loadKDString("保存并退出",
                        "BgTaskDispatchPlugin_71",
                        "epm-eb-formplugin");
                // Copy, import and export use plain save and no-save labels instead of the exit
                // wording used for close.
                if ("copy".equals(itemKey) || "fileimport".equals(itemKey)
                        || "fileexport".equals(itemKey)) {
                    msg = ResManager.loadKDString("请确认是否保存下达信息。",
                            "BgTaskDispatchPlugin_72",
                            "epm-eb-formplugin");
                    cancel = ResManager.loadKDString("不保存",
                            "BgTaskDispatchPlugin_73",
                            "epm-eb-formplugin");
                    sure = ResManager.loadKDString("保存",
                            "BgTaskDispatchPlugin_74",
                            "epm-eb-formplugin");
                }
                btnNames.put(2, cancel);
                btnNames.put(6, sure);
                this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel,
                        ConfirmTypes.Default, new ConfirmCallBackListener(itemKey), btnNames);
            }
        }
    }

    /**
     * Runs the clicked item once beforeItemClick has let it through. batchsetexecutor and
     * batchsetsupervisors share one multi-select user picker.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "addrow":
                addEntryRow();
                break;
            case "deleterow":
                deleteEntryRow();
                break;
            case "refresh":
                this.refreshData(false);
                break;
            case "copy":
                this.importFromOtherTask();
                break;
            case "batchsetexecutor":
            case "batchsetsupervisors":
                this.batchSetUser(key, true);
                break;
            case "save":
                this.save();
                break;
            case "dispatch":
                this.dispatch();
                break;
            case "canceldispatch":
                this.cancelDispatch();
                break;
            case "messagedinmin":
                this.messagedinmin();
                break;
            case "fileimport":
                this.fileImport();
                break;
            case "fileexport":
                this.fileExport();
                break;
            case "taskentry_copy": //从其他子任务复制下达信息
                this.showTaskSelectForCopy();
                break;
            default:
                break;
        }
    }

    /**
     * Saves with the success tip and without dropping mismatched views, then reloads the rows from
     * the database so the grid shows stored ids and statuses.
     */
    private void save() {
        saveEntryEntityData(true, false);
        this.refreshEntryEntity(getCurrentTaskId());
    }

    /**
     * Pushes edited supervisors of already dispatched rows to the dispatched data. It reads the
     * cached org ids and removes the key, so each save consumes them once. It then maps each
     * non-SAVE row whose org is in that set to its supervisor ids, or to an empty set when the
     * supervisors were cleared. Example: cached {A, B}, row A dispatched with u1 and u2, row B
     * still in SAVE gives {A: {u1, u2}}. It runs inside the save transaction.
     */
    private void updateDispatchedSupervisors() {
        DynamicObjectCollection dispatchedRows = getModel().getEntryEntity(ENTRYENTITY);
        if (CollectionUtils.isEmpty(dispatchedRows)) {
            return;
        }
        Set<Long> supervisorChangedOrgIds = getSupervisorChangedOrgIds();
        if (supervisorChangedOrgIds.isEmpty()) {
            return;
        }
        getPageCache().remove(CACHE_SUPERVISOR_CHANGED_ORG_IDS);
        Map<Long, Set<Long>> orgToSupervisors = new HashMap<>(16);
        for (DynamicObject dispatchedRow : dispatchedRows) {
            if (TaskDispatchStatusEnum.SAVE == TaskDispatchStatusEnum.getEnumByValue(dispatchedRow.getString(TASKSTATUS))) {
                continue;
            }
            Long orgId = dispatchedRow.getLong("org.id");
            if (!supervisorChangedOrgIds.contains(orgId)) {
                continue;
            }
            DynamicObjectCollection supervisors = dispatchedRow.getDynamicObjectCollection(SUPERVISORS);
            if (IDUtils.isNotEmptyLong(orgId)) {
                if (CollectionUtils.isNotEmpty(supervisors)) {
                    Set<Long> supervisorIds = supervisors.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toSet());
                    orgToSupervisors.put(orgId, supervisorIds);
                } else {
                    orgToSupervisors.put(orgId, new HashSet<>(0));
                }
            }
        }
        if (orgToSupervisors.isEmpty()) {
            return;
        }
        taskDispatchService.updateDispatchedSupervisors(getExecuteSubTaskIds(false), orgToSupervisors);
    }

    /**
     * Opens a multi-select list of the other sub-tasks of the same package, newest modification
     * first. The callback "copyTaskEntry" copies the current task's records into the picked ones.
     * The cached package id must be numeric here, since parseLong is used directly.
     */
    private void showTaskSelectForCopy() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("eb_task");
        showParameter.setFormId("bos_listf7");
        CloseCallBack closeCallBack = new CloseCallBack(this, "copyTaskEntry");
        showParameter.setCloseCallBack(closeCallBack);
        List<QFilter> qFilterList = new ArrayList<>(16);
        qFilterList.add(new QFilter(MODEL, "=", IDUtils.toLong(this.getPageCache().get("KEY_MODEL_ID"))));
        qFilterList.add(new QFilter("tasklist", "=", Long.parseLong(this.getPageCache().get("TASKPACK"))));
        qFilterList.add(new QFilter("id", "!=", getCurrentTaskId()));
        showParameter.getListFilterParameter().setQFilters(qFilterList);
        showParameter.getListFilterParameter().setOrderBy("modifydate desc");
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setHeight("680");
        css.setWidth("1060");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(true);
        showParameter.setShowApproved(true);
        showParameter.setShowTitle(false);
        showParameter.setCaption(ResManager.loadKDString("请选择子任务粘贴下达信息",
                "BgTaskDispatchPlugin_68",
                "epm-eb-formplugin"));
        this.getView().showForm(showParameter);
    }

    /**
     * 校验任务列表的年参数是否有效，无效时不能下达
     */
    private boolean checkYearVarValidByTaskList() {
        // Returns true when the year variables are invalid, after showing the errors. It returns
        // false when they are valid or when no package id is cached. The model id must be cached
        // and numeric.
        Long modelId = Long.valueOf(this.getPageCache().get("KEY_MODEL_ID"));
        String taskpack = this.getPageCache().get("TASKPACK");
        if (taskpack == null) {
            return false;
        }
        Long id = Long.parseLong(taskpack);
        Collection<String> errInfo = ReportVarUtil.checkYearVarValidByTaskList(modelId, id);
        if (errInfo != null && !errInfo.isEmpty()) {
            this.getView().showErrorNotification(errInfo.toString());
            return true;
        }
        return false;
    }

    /**
     * Builds one message map per executor of each selected row, all maps of a row sharing one
     * generated id. Task, model, data type, year, version and catalog come from the row's stored
     * record in enterRows, matched by id. The first match is used, so every selected row must have
     * a stored record. When the record gives no task name, the row's source text and the page's
     * model are used instead.
     */
    private void setParentParamsValues(DynamicObjectCollection dynamicObjects,
            DynamicObjectCollection enterRows) {
        for (DynamicObject dy : dynamicObjects) {
            List<DynamicObject> param = enterRows.stream()
                    .filter(e -> e.getLong("id") == dy.getLong("id"))
                    .collect(Collectors.toList());
            DynamicObject taskRow = param.get(0);
            String id = StrUtils.getSimpleUuidIdString();
            String taskName = taskRow.getString("taskid.name");
            String modelNumber = taskRow.getString("taskid.model.shownumber");
            String modelName = taskRow.getString("taskid.model.name");
            String datatypeNubmer = taskRow.getString("task.datatype.number");
            String datatypeName = taskRow.getString("task.datatype.name");
            String yearNumber = taskRow.getString("task.year.number");
            String yearName = taskRow.getString("task.year.name");
            String versionNumber = taskRow.getString("task.version.number");
            String versionName = taskRow.getString("task.version.name");
            String catalog = taskRow.getString("task.catalog");
            String modelId = String.valueOf(getModelId());
            String sendId = dy.getString("modifier.id");
            String orgNumber = dy.getString("org.number");
            String orgName = dy.getString("org.name");
            if (taskName == null || "".equals(taskName)) {
                taskName = dy.getString(ENTRY_SOURCE);
                modelNumber = ((DynamicObject) getModel().getValue(MODEL)).getString("shownumber");
                modelName = ((DynamicObject) getModel().getValue(MODEL)).getString("name");
            }
            DynamicObjectCollection executors = dy.getDynamicObjectCollection(EXECUTORS);
            for (DynamicObject dynamicObject : executors) {
                HashMap<String, String> parentParamsValue = new HashMap<>();
                parentParamsValue.put("id", id);
                parentParamsValue.put("receiver", dynamicObject.getString("fbasedataid_id"));
                parentParamsValue.put("sendid", sendId);
                parentParamsValue.put("model.number", modelNumber);
                parentParamsValue.put("model.name", modelName);
                parentParamsValue.put("datatype.number", datatypeNubmer);
                parentParamsValue.put("datatype.name", datatypeName);
                parentParamsValue.put("year.number", yearNumber);
                parentParamsValue.put("year.name", yearName);
                parentParamsValue.put("version.number", versionNumber);
                parentParamsValue.put("version.name", versionName);
                parentParamsValue.put("catalog", catalog);
                parentParamsValue.put("taskname", taskName);
                parentParamsValue.put("org.number", orgNumber);
                parentParamsValue.put("org.name", orgName);
                parentParamsValue.put("modelId", modelId);
                parentParamsValues.add(parentParamsValue);
            }
        }
    }

    /**
     * Opens the reminder form for the selected rows. A row in status "0", or without a status,
     * aborts the whole action with a business exception, since no reminder is possible before
     * dispatch. Row data is fetched from the stored records by id and turned into message
     * parameters. With no row selected, the tip is shown instead.
     */
    private void messagedinmin() {
        if (this.getModel().getValue(TASKLIST) != null) {
            EntryGrid eg = this.getControl(ENTRYENTITY);
            int[] rows = eg.getSelectRows();
            Set<String> remindSet = new HashSet<>(rows.length);
            Set<String> sendSet = new HashSet<>(rows.length);
            DynamicObjectCollection dynamicObjects = this.getSelectedRowCollection();

            Set<Long> entryIds = dynamicObjects.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            for (DynamicObject entryRowEntity : dynamicObjects) {
                if ("0".equals(entryRowEntity.getString("taskstatus")) || entryRowEntity
                        .getString("taskstatus") == null) {
                    throw new KDBizException(ResManager.loadKDString("任务未下达无法提醒。",
                            "BgTaskDispatchPlugin_46",
                            "epm-eb-formplugin"));
                }
            }

            DynamicObjectCollection enterRows = QueryServiceHelper.query("eb_taskdispatchsave",
                    "id,taskid.id,taskid.number,taskid.name,taskid.model.id,taskid.model.shownumber,taskid.model.name,task.number,task.name,task.year.number,task.year.name,task.datatype.number,task.datatype.name,task.version.number,task.version.name,task.org.number,task.org.name,task.catalog",
                    new QFilter[]{new QFilter("id", "in", entryIds)});
            setParentParamsValues(dynamicObjects, enterRows);

            if (rows.length > 0) {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("eb_taskmessage_send");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setShowTitle(true);
                formShowParameter
                        .setCustomParam("executorid", SerializationUtils.serializeToBase64(remindSet));
                formShowParameter
                        .setCustomParam("sendid", SerializationUtils.serializeToBase64(sendSet));
                formShowParameter
                        .setCustomParam("parentParamsValues", JSON.toJSONString(parentParamsValues));
                formShowParameter.setCustomParam("modelId", getModelId());
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "taskmessageremin"));
                this.getView().showForm(formShowParameter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要消息提醒的任务。",
                        "BgTaskDispatchPlugin_47",
                        "epm-eb-formplugin"));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择任务列表。",
                    "BgTaskDispatchPlugin_48",
                    "epm-eb-formplugin"));
        }
    }

    /**
     * Used by checkStatus to read report-process statuses.
     */
    private final ReportProcessAggService reportProcessAggService = ReportProcessAggService.getInstance();

    /**
     * 任务下达 调用任务下达接口
     */
    private void dispatch() {
        // The selection is a new collection, so removeIf narrows only this list and leaves the
        // grid rows in place. Rows without org or executors go first, then undispatched rows whose
        // org view differs from the package default. Example: 4 selected, one without an executor
        // and one staged in another view, leaves 2. The flag cached for afterTaskDispatch then
        // turns the success tip into the partial one.
        DynamicObjectCollection entryEntity = this.getSelectedRowCollection();
        //组织为空||执行人为空
        boolean existOrgOrExecutorEmpty = entryEntity.removeIf(e -> {
            return e.get(ORG) == null || CollectionUtils.isEmpty(e.getDynamicObjectCollection(EXECUTORS));
        });
        Long taskListOrgViewId = getTaskListOrgViewId();
        boolean existViewNoMatch = entryEntity.removeIf(e -> !"1".equals(e.getString("taskstatus")) && taskListOrgViewId != e.getLong("orgview.id"));
        if (entryEntity.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("所选行不存在满足下达条件的数据。",
                    "BgTaskDispatchPlugin_50",
                    "epm-eb-formplugin"));
            return;
        }
        this.getPageCache().put("hasInvalidDispatchData", existOrgOrExecutorEmpty || existViewNoMatch ? "true" : "false");
        // Caches reminder data for the selected rows before the job starts, because openMessage
        // reads it only after the job has finished.
        cacheMessageInfo(null);
        asynExecuteDispatch(entryEntity);
    }

    /**
     * Returns org ids of selected rows that have executors. With isDel true, rows in SAVE status
     * are skipped as well. Rows without an org add nothing.
     */
    private Set<Long> getSelDispatchedOrgIds(boolean isDel) {
        Set<Long> executeIds = new HashSet<>(16);
        DynamicObjectCollection selOrgs = this.getSelectedRowCollection();
        for (DynamicObject selOrg : selOrgs) {
            if (selOrg == null || CollectionUtils.isEmpty(selOrg.getDynamicObjectCollection(EXECUTORS))) {
                continue;
            }
            TaskDispatchStatusEnum taskStatus = TaskDispatchStatusEnum.getEnumByValue(selOrg.getString(TASKSTATUS));
            if (isDel && taskStatus == TaskDispatchStatusEnum.SAVE) {
                continue;
            }
            DynamicObject dynamicObject = selOrg.getDynamicObject(ORG);
            if (dynamicObject != null) {
                long id = dynamicObject.getLong("id");
                executeIds.add(id);
            }
        }
        return executeIds;
    }

    /**
     * 保存下达信息
     */
    private void saveEntryEntityData(boolean isShowTips, boolean isRemoveNoMatchView) {
        // Builds the records first and checks the count limit before the transaction opens, so a
        // check that throws does so before anything is deleted. Every call in this class passes
        // false for isRemoveNoMatchView.
        DynamicObjectCollection entity = getModel().getEntryEntity(ENTRYENTITY);
        List<DynamicObject> dyLists = getNeedSaveEntryData(isRemoveNoMatchView, entity);
        checkTaskDispatchProcessCountLimit(dyLists);
        //必要时进行事务回滚
        try (TXHandle th = TX.required()) {
            // Delete-then-insert replaces the whole scope of the current node. At the package node
            // that is all package-sourced records of the package; otherwise it is the current
            // sub-task's records not sourced from the package. Any failure, including in the
            // supervisor update or the log, marks the transaction for rollback and rethrows the
            // message as a business exception.
            try {
                DeleteServiceHelper.delete("eb_taskdispatchsave", getDeleteQFilter().toArray());
                SaveServiceHelper.save(dyLists.toArray(new DynamicObject[0]));
                //更新已分配任务的责任人
                updateDispatchedSupervisors();
                writeLog("save",
                        new MultiLangEnumBridge("保存", "BgTaskDispatchPlugin_11",
                                "epm-eb-formplugin"),
                        new MultiLangEnumBridge("任务下达成功。", "BgTaskDispatchPlugin_12",
                                "epm-eb-formplugin"));
                log.info("save success! dylists.size:" + dyLists.size());
                if (isShowTips) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                            "BgTaskDispatchPlugin_55",
                            "epm-eb-formplugin"));
                }
            } catch (Exception ex) {
                log.error("fail to saveTaskDispatchSave : " + ex.getMessage(), ex);
                th.markRollback();
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    /**
     * Projects org sets per sub-task after the save and hands them to the service's limit check.
     * The stored records kept are those outside the save's delete scope: non-package records at
     * the package node, package records at a sub-task node. Records to be saved then add their
     * orgs, ignoring records whose task id is not an execute sub-task, such as package-level
     * records at the package node. Example: sub-task S keeps package org A and will save B and C,
     * giving {S: {A, B, C}}.
     */
    private void checkTaskDispatchProcessCountLimit(List<DynamicObject> willSaveDispatchData) {
        Set<Long> executeSubTaskIds = getExecuteSubTaskIds(false);
        QFilter qFilter = new QFilter("taskid", "in", executeSubTaskIds);
        qFilter.and("sourcetype", isTaskPackageEntryRow() ? "!=" : "=", TaskDispatchSaveSourceEnum.TASK_PACKAGE.getValue());
        Map<Long, Set<Long>> taskOrgIdsMap = QueryServiceHelper.query("eb_taskdispatchsave", "taskid,distorg", qFilter.toArray()).stream()
                .collect(Collectors.groupingBy(d -> d.getLong("taskid"), Collectors.mapping(d -> d.getLong("distorg"), Collectors.toSet())));

        willSaveDispatchData.forEach(d -> {
            long subTaskId = d.getLong("taskid");
            if (executeSubTaskIds.contains(subTaskId)) {
                taskOrgIdsMap.computeIfAbsent(subTaskId, t -> new HashSet<>()).add(d.getLong("distorg"));
            }
        });
        taskDispatchService.checkTaskDispatchProcessCountLimit(taskOrgIdsMap);
    }

    /**
     * Must match what getNeedSaveEntryData rebuilds, because records outside this filter survive
     * every save.
     */
    private QFilter getDeleteQFilter() {

        if (isTaskPackageEntryRow()) {
            return new QFilter("task", "=", getTaskPackId())
                    .and(ENTRY_SOURCE_TYPE, "=", TaskDispatchSaveSourceEnum.TASK_PACKAGE.getValue());
        }

        return new QFilter("taskid", "=", getCurrentTaskId())
                .and(ENTRY_SOURCE_TYPE, "!=", TaskDispatchSaveSourceEnum.TASK_PACKAGE.getValue());
    }

    /**
     * Turns grid rows into records to save. It skips rows with no org, executors or supervisors at
     * all, rows from another org view when isRemoveNoMatchView is set, and, at a sub-task node,
     * package-sourced rows, which are stored from the package node. Status is normalized to "1" or
     * "0". At the package node every record is also copied to each sub-task. Example: 2 package
     * rows and 3 sub-tasks give 2 + 6 = 8 records.
     */
    private List<DynamicObject> getNeedSaveEntryData(boolean isRemoveNoMatchView, DynamicObjectCollection entity) {
        if (CollectionUtils.isEmpty(entity)) {
            return new ArrayList<>(0);
        }
        Date date = new Date();
        Long userId = UserUtils.getUserId();
        long taskPackId = getTaskPackId();
        long currentTaskId = getCurrentTaskId();
        Long taskListOrgViewId = getTaskListOrgViewId();
        boolean taskPackageEntryRow = isTaskPackageEntryRow();
        List<DynamicObject> dyLists = new ArrayList<>(16);
        for (DynamicObject dob : entity) {
            // && binds tighter than ||, so the view test applies only when isRemoveNoMatchView is
            // true.
            if (dob.get(ORG) == null && CollectionUtils.isEmpty(dob.getDynamicObjectCollection(EXECUTORS)) && CollectionUtils.isEmpty(dob.getDynamicObjectCollection(SUPERVISORS))
                    || isRemoveNoMatchView
                    && (dob.get(ORG) != null && CollectionUtils.isNotEmpty(dob.getDynamicObjectCollection(EXECUTORS)) && !"1".equals(dob.getString(TASKSTATUS)) && taskListOrgViewId != dob
                    .getLong("orgview.id"))
                    || (!taskPackageEntryRow && TaskDispatchSaveSourceEnum.TASK_PACKAGE == TaskDispatchSaveSourceEnum.getEnumByValue(dob.getString("sourcetype")))) {
                continue;
            }
            DynamicObject dynamicObject = setRowToTaskOrgData(dob, taskPackId, currentTaskId, userId, date, "eb_taskdispatchsave");
            dynamicObject.set(ENTRY_SOURCE_TYPE, dob.getString("sourcetype"));
            dynamicObject.set(TASKSTATUS, "1".equals(dob.getString(TASKSTATUS)) ? "1" : "0");
            dyLists.add(dynamicObject);
        }
        if (taskPackageEntryRow && dyLists.size() > 0) {
            addEachSubTaskSaveRecord(dyLists);
        }
        return dyLists;
    }

    /**
     * 根据行实体，设置分配任务数据
     */
    private DynamicObject setRowToTaskOrgData(DynamicObject rowData, Long taskPackId, Long taskId, Long userId, Date date, String entity) {
        // The view field is orgview on eb_taskdispatchsave and distorgview on eb_taskorg.
        // Executors and supervisors are copied by id, and the row's supervisor multi-select
        // becomes the supervisor sub-entries.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entity);
        dynamicObject.set("task", taskPackId);
        dynamicObject.set("taskid", taskId);
        dynamicObject.set("distorg", rowData.getLong("org.id"));
        dynamicObject.set("rangevalue", "10");
        dynamicObject.set("creater", userId);
        dynamicObject.set("createdate", date);
        dynamicObject.set("modifier", userId);
        dynamicObject.set("modifydate", date);
        if ("eb_taskdispatchsave".equals(entity)) {
            dynamicObject.set("orgview", rowData.getLong("orgview.id"));
        } else {
            dynamicObject.set("distorgview", rowData.getLong("orgview.id"));
        }

        DynamicObjectCollection rowDataExecutors = rowData.getDynamicObjectCollection(EXECUTORS);
        DynamicObjectCollection executors = dynamicObject.getDynamicObjectCollection(EXECUTORS);
        for (DynamicObject rowDataExecutor : rowDataExecutors) {
            DynamicObject entry = executors.addNew();
            entry.set("fbasedataid_id", rowDataExecutor.getLong("fbasedataid_id"));
        }

        DynamicObjectCollection entryEntity = (DynamicObjectCollection) rowData.get(SUPERVISORS);
        DynamicObjectCollection entries = dynamicObject.getDynamicObjectCollection("entryentity");
        for (DynamicObject supervisorEntry : entryEntity) {
            DynamicObject entry = entries.addNew();
            entry.set("supervisor", supervisorEntry.getLong("fbasedataid_id"));
        }
        return dynamicObject;
    }

    /**
     * Reacts to three fields. A new task list caches its id and business model and reloads without
     * the unsaved prompt. Clearing the task list empties both grids, the cached ids and the header
     * fields. A changed org is reverted when the old org's assignment is already underway or
     * complete. Empty executors and supervisors are then filled from the org's executor and owner,
     * and a missing org view defaults to the package view. Supervisor edits on dispatched rows
     * record the org for the next save.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (key.equals(TASKLIST)) {
            DynamicObject newValueObj = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValueObj != null) {
                String desc = newValueObj.getString("description");
                if (desc != null) {
                    this.getModel().setValue(TASKLISTDESC, desc);
                }
                this.getPageCache().put("TASKPACK", newValueObj.getString("id"));
                this.getPageCache().put(BIZMODEL, newValueObj.getString("bizmodel.id"));
                // beforeF7Select already refuses a new package while edits are unsaved, so no
                // prompt is needed here.
                this.refreshData(true);
            } else { //清空任务列表值
                this.getModel().deleteEntryData(TASK_ENTRYENTITY);
                this.getModel().deleteEntryData(ENTRYENTITY);
                this.removeCache();
                this.fillTaskListInfo(0L);
            }
        } else if (ORG.equals(key)) {
            DynamicObject oldValueObj = (DynamicObject) e.getChangeSet()[0].getOldValue();
            if (oldValueObj != null) {
                // checkStatus is evaluated over all execute sub-tasks of the current node on every
                // org change.
                Set<Long> statusSet = this.checkStatus(this.getExecuteSubTaskIds(false));
                if (statusSet.contains(oldValueObj.getLong("id"))) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "当前组织的任务分配记录已经执行，不能再修改。",
                            "BgTaskDispatchPlugin_60",
                            "epm-eb-formplugin"));
                    // Setting the old org back by id restores the row, and the tip explains why
                    // the change was refused.
                    this.getModel().setValue(ORG, oldValueObj.getString("id"),
                            e.getChangeSet()[0].getRowIndex());
                }
            }
            int index = e.getChangeSet()[0].getRowIndex();
            DynamicObjectCollection curRowExecutors = (DynamicObjectCollection) this.getModel()
                    .getValue(EXECUTORS, index);
            DynamicObjectCollection curRowSupervisors = (DynamicObjectCollection) this
                    .getModel().getValue(SUPERVISORS, index);
            DynamicObject d = (DynamicObject) this.getModel().getValue(ORG, index);
            if (d != null) {
                //如果执行人、责任人为空，从组织带出执行人，责任人
                Long executor = d.getLong("executor.id");
                // Only empty collections are filled, so users entered by hand are kept. A zero id
                // sets the field to null.
                Long supervisor = d.getLong("owner.id");
                if (curRowExecutors.isEmpty()) {
                    this.getModel()
                            .setValue(EXECUTORS, IDUtils.isNotEmptyLong(executor) ?
                                            new Long[]{executor} : null,
                                    index);
                }
                if (curRowSupervisors.isEmpty()) {
                    this.getModel()
                            .setValue(SUPERVISORS, IDUtils.isNotEmptyLong(supervisor) ?
                                            new Long[]{supervisor} : null,
                                    index);
                }
            }
            DynamicObject orgView = (DynamicObject) this.getModel().getValue("orgview", index);
            if (orgView == null) {
                this.getModel().setValue("orgview", getTaskListOrgViewId(), index);
            }
        } else if (SUPERVISORS.equals(key)) {
            DynamicObject rowEntity = getModel().getEntryRowEntity(ENTRYENTITY, e.getChangeSet()[0].getRowIndex());
            if (rowEntity != null && TaskDispatchStatusEnum.DISPATCHED.getValue().equals(rowEntity.getString(TASKSTATUS))) {
                // The org id is recorded so updateDispatchedSupervisors sends the new supervisors
                // on the next save.
                cacheSupervisorChangedOrgIds(Sets.newHashSet(rowEntity.getLong(ORG + ".id")));
            }
        }
    }

    /**
     * 清空任务列表时移除缓存
     */
    private void removeCache() {
        this.getPageCache().put("TASKPACK", "");
        this.getPageCache().put("currentTaskId", "");
    }

    /**
     * A non-zero id copies the package's data type, year, version and catalog into the header, and
     * 0 clears them. A package that no longer loads leaves the header as it was.
     */
    private void fillTaskListInfo(long taskPackId) {
        if (taskPackId != 0) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(taskPackId, "eb_tasklist",
                    "datatype,year,version,catalog");
            if (dynamicObject != null) {
                this.getModel().setValue("datatype", dynamicObject.getLong("datatype.id"));
                this.getModel().setValue(BD_YEAR, dynamicObject.getLong("year.id"));
                this.getModel().setValue("version", dynamicObject.getLong("version.id"));
                this.getModel().setValue("catalog", dynamicObject.getString("catalog"));
            }
        } else {
            this.getModel().setValue("datatype", "");
            this.getModel().setValue(BD_YEAR, "");
            this.getModel().setValue("version", "");
            this.getModel().setValue("catalog", "");
        }
    }

    /**
     * Needs a selected dispatch row. The F7 is refused without a task list, for dispatched rows
     * that have an org, and at a sub-task node for package-sourced rows. Otherwise it opens a
     * multi-select member F7 on the model's entity dimension for the business model: no root, no
     * permission check, no disabled members. It uses the row's view or the package default view
     * and preselects the row's org. The pick returns through the "org" callback to fillOrg.
     */
    private void openOrgF7(BeforeF7SelectEvent e) {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        int row = selectRows[0];
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG, row);
        DynamicObject orgView = (DynamicObject) this.getModel().getValue("orgview", row);

        if (this.getModel().getValue(TASKLIST) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择任务列表。",
                    "BgTaskDispatchPlugin_48",
                    "epm-eb-formplugin"));
            e.setCancel(true);
            return;
        }

        if (org != null && "1".equals((String) this.getModel().getValue(TASKSTATUS, row))) {
            this.getView().showTipNotification(ResManager.loadKDString("取消任务下达后才可进行修改。",
                    "BgTaskDispatchPlugin_56",
                    "epm-eb-formplugin"));
            e.setCancel(true);
            return;
        }

        if (!isTaskPackageEntryRow() && TaskDispatchSaveSourceEnum.TASK_PACKAGE
                == TaskDispatchSaveSourceEnum.getEnumByValue((String) this.getModel().getValue("sourcetype", row))) {
            this.getView().showTipNotification(ResManager.loadKDString("在子任务中不允许修改来源为任务包的下达信息。",
                    "BgTaskDispatchPlugin_77",
                    "epm-eb-formplugin"));
            e.setCancel(true);
            return;
        }

        CloseCallBack closeCallBack = new CloseCallBack(this, "org");
        Long modelId = getModelId();
        MemberF7Parameter f7Param = NewF7Utils
                .multipleF7(modelId,
                        NewF7Utils.getDimension(modelId, SysDimensionEnum.Entity.getNumber()),
                        ListSelectedRow.class.getName());
        f7Param.setBusModelId(getBizModelId());
        f7Param.setCanSelectRoot(false);
        f7Param.setVerifyPermission(false);
        //组织不显示禁用成员
        f7Param.setShowDisableVisible(false);
        //设置默认视图
        if (orgView != null) {
            f7Param.setViewId(orgView.getLong("id"));
        } else {
            f7Param.setViewId(getTaskListOrgViewId());
        }
        // Hides members whose number ends with offsetentry and every org number already in use, so
        // used orgs do not appear in the list.
        f7Param.addCustomFilter(new QFilter("number", "not like", "%offsetentry").and("number", "not in", getExistOrgNumbers()));
        if (org != null) {
            f7Param.setSelectId(org.getLong("id"));
        }
        NewF7Utils.openF7(e, f7Param, closeCallBack);
    }

    /**
     * Gathers org numbers already in use: stored dispatch records and decomposed dispatches of the
     * execute sub-tasks, plus the orgs in the grid. A null entry is removed before the set goes
     * into a not-in filter.
     */
    private Set<String> getExistOrgNumbers() {
        Set<Long> taskIds = getExecuteSubTaskIds(false);
        Set<String> taskDispatchSaveOrgNumbers = taskDispatchService.getTaskDispatchSaveOrgNumbers(taskIds);
        taskDispatchSaveOrgNumbers.addAll(taskDecomposeService.getTaskDecomposeDispatchOrgNumbers(taskIds));
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            for (DynamicObject object : entryEntity) {
                String orgNumber = object.getString("org.number");
                if (StringUtils.isNotEmpty(orgNumber)) {
                    taskDispatchSaveOrgNumbers.add(orgNumber);
                }
            }
        }
        if (CollectionUtils.isNotEmpty(taskDispatchSaveOrgNumbers)) {
            taskDispatchSaveOrgNumbers.remove(null);
        }
        return taskDispatchSaveOrgNumbers;
    }

    /**
     * Guards each F7 field. The task list is blocked while edits are unsaved and is limited to
     * packages of the cached model, business model and year that have at least one sub-task.
     * Executors are blocked for dispatched rows with an org and, at a sub-task node, for
     * package-sourced rows. Supervisors are blocked only in the second case, which keeps
     * supervisors of dispatched rows editable. The org field goes to openOrgF7.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if (key.equals(TASKLIST)) {
            //检查是否下达未保存，保存才能重新选择任务包
            if (getModel().getDataChanged()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("部分下达信息未保存，请先保存。",
                                "BgTaskDispatchPlugin_97",
                                "epm-eb-formplugin"));
                e.setCancel(true);
                return;
            }
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(key)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }
            // Filters are appended to the control's own filter list, which is then set as the F7's
            // list filter.
            qFilterList.add(new QFilter(MODEL, "=", IDUtils.toLong(this.getPageCache().get("KEY_MODEL_ID"))));
            // 获取参数
            String bizModelId = this.getPageCache().get(BIZMODEL);
            String bgYear = this.getPageCache().get(BD_YEAR);
            if (bizModelId == null || bgYear == null) {
                this.getView().showTipNotification(ResManager.loadKDString("参数为空。",
                        "BgTaskDispatchPlugin_57",
                        "epm-eb-formplugin"));
                e.setCancel(true);
            }
            Set<Long> hasTaskIds = this.getHasTask(IDUtils.toLong(bizModelId), IDUtils.toLong(bgYear));
            qFilterList.add(new QFilter("id", "in", hasTaskIds));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        } else if (EXECUTORS.equals(key)) {
            int index = e.getRow();
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG, index);
            if (org != null && "1".equals((String) this.getModel().getValue(TASKSTATUS, index))) {
                this.getView().showTipNotification(ResManager.loadKDString("取消任务下达后才可进行修改。",
                        "BgTaskDispatchPlugin_56",
                        "epm-eb-formplugin"));
                e.setCancel(true);
            }
            if (!isTaskPackageEntryRow() && TaskDispatchSaveSourceEnum.TASK_PACKAGE
                    == TaskDispatchSaveSourceEnum.getEnumByValue((String) this.getModel().getValue("sourcetype", index))) {
                this.getView().showTipNotification(ResManager.loadKDString("在子任务中不允许修改来源为任务包的下达信息。",
                        "BgTaskDispatchPlugin_77",
                        "epm-eb-formplugin"));
                e.setCancel(true);
            }
        } else if (SUPERVISORS.equals(key)) {
            if (!isTaskPackageEntryRow() && TaskDispatchSaveSourceEnum.TASK_PACKAGE
                    == TaskDispatchSaveSourceEnum.getEnumByValue((String) this.getModel().getValue("sourcetype", e.getRow()))) {
                this.getView().showTipNotification(ResManager.loadKDString("在子任务中不允许修改来源为任务包的下达信息。",
                        "BgTaskDispatchPlugin_77",
                        "epm-eb-formplugin"));
                e.setCancel(true);
            }
        } else if (ORG.equals(key)) {
            openOrgF7(e);
        }
    }

    /**
     * 任务下达前check
     */
    private boolean checkBeforeDispatch() {
        // Returns true when dispatch may proceed. The checks run in this order: no unsaved edits,
        // a selection, at least one enabled sub-task, per-row rules, template variables, year
        // variables and sub-task monitor fields. The last step may open a confirm; in that case it
        // returns false and dispatch resumes from confirmCallBack.
        if (this.getModel().getDataChanged()) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("部分下达信息未保存，请先保存。",
                            "BgTaskDispatchPlugin_97", "epm-eb-formplugin"));
            return false;
        }
        DynamicObjectCollection dcs = this.getSelectedRowCollection();
        if (dcs.size() == 0) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择任务执行数据行。",
                            "BgTaskDispatchPlugin_58", "epm-eb-formplugin"));
            return false;
        }

        boolean taskPackageEntryRow = isTaskPackageEntryRow();
        Set<Long> taskIds = getExecuteSubTaskIds(false);
        Map<Long, SubTaskStatusEnum> subTaskStatus = taskDeployService.getSubTasksStatus(taskIds);
        if (!subTaskStatus.containsValue(SubTaskStatusEnum.ENABLE)) {
            String tipInfo;
            if (taskPackageEntryRow) {
                tipInfo = ResManager.loadKDString("该任务包下所有的子任务都未启用，无法下达。",
                        "BgTaskDispatchPlugin_96", "epm-eb-formplugin");
            } else {
                tipInfo = ResManager.loadKDString("所选的子任务未启用，无法下达。",
                        "BgTaskDispatchPlugin_95", "epm-eb-formplugin");
            }
            this.getView().showTipNotification(tipInfo);
            return false;
        }

        //判断已分解下达不能直接下达
        Set<String> taskDecomposeDispatchOrgNumbers = taskDecomposeService.getTaskDecomposeDispatchOrgNumbers(taskIds);
        Long orgViewId = getDefaultViewId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        Map<Long, String> map = new HashMap<>(16);
        // Rows without org or executors are ignored here, since dispatch drops them anyway. Each
        // remaining row must not be package-sourced at a sub-task node, must not use an org
        // disabled in the default view, and must not repeat another row's org. When not yet
        // dispatched, it must also not use an org already decomposed and dispatched. Example: rows
        // with seq 2 and 5 both on org A store {A: "2"}, and at seq 5 the mismatch rejects the
        // dispatch.
        for (DynamicObject dc : dcs) {
            if (dc.get(ORG) != null && !CollectionUtils
                    .isEmpty(dc.getDynamicObjectCollection(EXECUTORS))) {
                Long orgId = dc.getLong("org.id");
                String orgNumber = dc.getString("org.number");
                if (!taskPackageEntryRow && TaskDispatchSaveSourceEnum.TASK_PACKAGE == TaskDispatchSaveSourceEnum.getEnumByValue(dc.getString("sourcetype"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("在子任务中不允许下达来源于任务包的下达信息。",
                            "BgTaskDispatchPlugin_79",
                            "epm-eb-formplugin"));
                    return false;
                }

                Member org = modelCache.getMember("Entity", orgViewId, orgId);
                if (org != null && org.isDisable()) {
                    this.getView().showTipNotification(ResManager
                            .loadResFormat("组织成员“%1”已禁用，不允许下达。", "ReportSchemeAssignPlugin_25",
                                    "epm-eb-formplugin", org.getName()));
                    return false;
                }
                if (map.containsKey(orgId)) {
                    if (!map.get(orgId).equals(dc.getString("seq"))) {
                        this.getView().showTipNotification(ResManager.loadKDString(
                                "任务执行组织不允许相同，请修改后重试。",
                                "BgTaskDispatchPlugin_59",
                                "epm-eb-formplugin"));
                        return false;
                    }
                } else {
                    map.put(orgId, dc.get("seq").toString());
                }
                if (!"1".equals(dc.getString(TASKSTATUS)) && taskDecomposeDispatchOrgNumbers.contains(orgNumber)) {
                    this.getView().showTipNotification(ResManager.loadKDString("所选组织存在已分解下达的组织，不允许下达。",
                            "BgTaskDispatchPlugin_85", "epm-eb-formplugin"));
                    return false;
                }
            }
        }

        //校验任务包模板中的变量
        Long taskPack = getTaskPackId();
        // Template variables are checked for the whole package, using the business model of the
        // page's model.
        String errInfo = TemplateVarUtil
                .checkVarInTemplate(taskPack, ModelUtils.getBizModel(getModelId()), null, null,
                        "dispatch");
        if (StringUtils.isNotEmpty(errInfo)) {
            this.getView().showErrorNotification(errInfo);
            return false;
        }
        if (checkYearVarValidByTaskList()) {
            return false;
        }

        Set<String> taskNames = taskDeployService.checkSubTaskMonitorComplete(getModelId(), taskPack);
        if (CollectionUtils.isNotEmpty(taskNames)) {
            this.getView().showTipNotification(ResManager.loadResFormat("当前任务包子任务“%1”受控操作相关字段未填写完整，请填写完整后再下达。", "BgTaskPackageListPlugin_38", "epm-eb-formplugin", StringUtils.join(taskNames.toArray(), "、")));
            return false;
        }
        return confirmCheckBeforeDispatch(true, subTaskStatus);
    }

    /**
     * Runs the confirm-based checks in order: the disabled sub-task prompt, then the
     * mismatched-view prompt. Each returns true after opening its dialog, which makes this method
     * return false. The AUTO_SKIP_UNABLE_TASK callback passes false to skip the first prompt,
     * which the user has already answered.
     */
    private boolean confirmCheckBeforeDispatch(boolean checkExistNoEnableTask, Map<Long, SubTaskStatusEnum> subTaskStatus) {
        boolean checkPass = true;
        if (checkExistNoEnableTask) {
            checkPass = !checkExistNoEnableTask(subTaskStatus);
        }
        if (checkPass) {
            checkPass = !checkExistNoMatchView();
        }
        return checkPass;
    }

    private boolean checkExistNoEnableTask(Map<Long, SubTaskStatusEnum> subTaskStatus) {
        // checkBeforeDispatch has ensured at least one enabled sub-task, so this fires only for a
        // mix of enabled and other sub-tasks. After a Yes, dispatch takes enabled sub-tasks only.
        if (subTaskStatus.values().stream().anyMatch(e -> e != SubTaskStatusEnum.ENABLE)) {
            this.getView().showConfirm(ResManager.loadKDString("任务包下达，只能批量下达启用状态的子任务。",
                            "BgTaskDispatchPlugin_94", "epm-eb-formplugin"),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(AUTO_SKIP_UNABLE_TASK, this));
            return true;
        }
        return false;
    }

    /**
     * Returns org ids whose assignment under the given sub-tasks is underway or complete.
     * Report-process statuses are keyed period#version#datatype#template#entity. Each
     * eb_taskprocess row is looked up with the package's year, version and data type plus its own
     * template and org. Example: year 11, version 22, data type 33, template 44 and org 55 give
     * the key "11#22#33#44#55". On a match, a decomposed dispatch's root org is added as well. No
     * package gives an empty set.
     */
    private Set<Long> checkStatus(Set<Long> subTaskIds) {
        QFilter taskListQFilter = new QFilter("id", "=", getTaskPackId());
        DynamicObject tasklist = QueryServiceHelper
                .queryOne("eb_tasklist", "datatype,year,version",
                        taskListQFilter.toArray());
        if (tasklist == null) {
            return new HashSet<>(0);
        }
        String taskListStr =
                tasklist.getString(BD_YEAR) + "#" + tasklist.getString("version") + "#" + tasklist
                        .getString("datatype") + "#";

        getTaskListOrgViewId();
        Set<Long> orgIds = getSelDispatchedOrgIds(true);
        Map<Long, Map<Long, Long>> taskDecomposeDispatchedRootOrg = taskDispatchService.getTaskDecomposeDispatchedRootOrg(subTaskIds, orgIds, getModelId());

        Map<String, String> map = new HashMap<>(16);
        // Uses the first sub-task id for the context. Callers pass sets from getExecuteSubTaskIds,
        // which is never empty.
        List<BaseRptProcessRequest> reportProcess = taskDispatchService.createReportProcess(DispatchTaskHelper.getTaskDispatchContext(subTaskIds.iterator().next(), TaskDispatchContext.class), subTaskIds, orgIds);
        List<ReportProcess> reportProcessList = reportProcessAggService.getReportProcessList(reportProcess);
        for (ReportProcess process : reportProcessList) {
            String str =
                    process.getPeriodId() + "#" + process.getVersionId() + "#" + process.getDataTypeId() + "#" + process.getTemplateId() + "#"
                            + process.getEntityId();
            map.put(str, process.getStatus());
        }

        DynamicObjectCollection processes = QueryServiceHelper
                .query("eb_taskprocess", "org,template,task",
                        new QFilter("task", "in", subTaskIds).toArray());
        Set<Long> result = new HashSet<>(16);
        for (DynamicObject process : processes) {
            String str = taskListStr + process.getString("template") + "#" + process.getString("org");
            String status = map.get(str);
            if (StringUtils.equals(status, BgTaskStateEnum.UNDERWAY.getNumber())
                    || StringUtils.equals(status, BgTaskStateEnum.COMPLETED.getNumber())) {
                //添加组织id
                result.add(process.getLong("org"));
                Map<Long, Long> decomposeOrgToRootOrgMap = taskDecomposeDispatchedRootOrg.get(process.getLong("task"));
                if (decomposeOrgToRootOrgMap != null && IDUtils.isNotEmptyLong(decomposeOrgToRootOrgMap.get(process.getLong("org")))) {
                    result.add(decomposeOrgToRootOrgMap.get(process.getLong("org")));
                }
            }
        }
        return result;
    }

    /**
     * 获取任务列表下正在执行和执行完成的任务的组织id
     */
    private Set<Long> getExecuteTaskOrg(Long taskListId) {
        Set<String> states = new HashSet<>(16);
        Set<Long> set = new HashSet<>(16);
        Set<Long> exeTaskId = new HashSet<>(16);
        //筛选出正在执行和执行完成的任务的执行状态，并过滤相关组织
        states.add(BgTaskStateEnum.UNDERWAY.getNumber());
        states.add(BgTaskStateEnum.COMPLETED.getNumber());
        QFBuilder builder = new QFBuilder();
        DynamicObjectCollection ids = QueryServiceHelper
                .query("eb_task", "id",
                        new QFilter("tasklist", "=", taskListId).toArray());
        if (ids == null) {
            return set;
        }
        for (DynamicObject id : ids) {
            exeTaskId.add(id.getLong("id"));
        }
        builder.add(new QFilter("task", "in", exeTaskId));
        builder.add(new QFilter("state", "in", states));
        DynamicObjectCollection dcs = QueryServiceHelper
                .query("eb_taskprocess", "id,org", builder.toArrays());
        if (dcs == null) {
            return set;
        }
        for (DynamicObject dc : dcs) {
            set.add(dc.getLong("org"));
        }
        return set;
    }

    /**
     * Returns 0 when no model is set on the form.
     */
    @Override
    public Long getModelId() {
        long modelId = 0;
        DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
        if (model != null) {
            modelId = model.getLong("id");
        }
        return modelId;
    }

    /**
     * Resumes actions waiting on a confirm, keyed by callback id. Close saves on Yes, returning
     * the tip text to the parent, and closes on either answer. Copy, import and export save on Yes
     * and otherwise reload the stored rows. The two dispatch prompts call dispatch on Yes, the
     * disabled-task one only after the view check. Refresh saves on Yes, rebuilds the page on No
     * and does nothing on cancel.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        switch (callBackId) {
            case "message_reminder": //消息提醒
                if (MessageBoxResult.Yes == result) {
                    openMessage();
                }
                break;
            case "close":
                if (MessageBoxResult.Yes == result) {
                    this.saveEntryEntityData(true, false);
                    this.getView()
                            .returnDataToParent(ResManager.loadKDString("保存成功。",
                                    "BgTaskDispatchPlugin_55",
                                    "epm-eb-formplugin"));
                }
                this.getView().invokeOperation("close");
                break;
            case "copy":
            case "fileexport":
            case "fileimport":
                if (MessageBoxResult.Yes == result) {
                    this.saveEntryEntityData(true, false);
                    this.getModel().setDataChanged(false);
                } else {
                    refreshEntryEntity(getCurrentTaskId());
                }
                break;
            case AUTO_SKIP_UNABLE_TASK:
                if (MessageBoxResult.Yes == result) {
                    if (confirmCheckBeforeDispatch(false, new HashMap<>(0))) {
                        dispatch();
                    }
                }
                break;
            case DEL_NO_MATCH_VIEW_DATA:
                if (MessageBoxResult.Yes == result) {
                    dispatch();
                }
                break;
            case "refresh":
                if (MessageBoxResult.Yes == result) {
                    this.save();
                } else if (MessageBoxResult.No == result) {
                    refreshPageView();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 打开消息中心 弹框
     */
    private void openMessage() {
        // Opens the message form with the executor ids, sender ids and parameters that
        // cacheMessageInfo cached before dispatch, and writes a reminder log entry.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_taskmessage_send");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCustomParam("executorid", this.getPageCache().get(EXECUTORID));
        formShowParameter.setCustomParam("sendid", this.getPageCache().get(SENDID));
        formShowParameter
                .setCustomParam("parentParamsValues", this.getPageCache().get("parentParamsValues"));
        formShowParameter.setCustomParam("rowsList", this.getPageCache().get("rowsList"));
        formShowParameter.setCustomParam("modelId", getModelId());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "taskmessageremin"));
        this.getView().showForm(formShowParameter);
        this.writeLog("warn", new MultiLangEnumBridge("消息提醒", "BgTaskDispatchPlugin_87", "epm-eb-formplugin"), new MultiLangEnumBridge("任务下达消息提醒", "BgTaskDispatchPlugin_88", "epm-eb-formplugin"));
    }

    /**
     * 文件导入
     */
    private void fileImport() {
        Object tasklist = this.getModel().getValue(TASKLIST);
        if (tasklist == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择任务列表。",
                    "BgTaskDispatchPlugin_28",
                    "epm-eb-formplugin"));
            return;
        }
        // Passes the model, package, current task, default view and business model to the import
        // form and attaches the dispatch import plugin. Its "importPage" callback reloads the
        // dispatch rows.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epm_import");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", getModelId());
        showParameter
                .setCustomParam("modelName", ((DynamicObject) getModel().getValue(MODEL)).getString("name"));
        showParameter.setCustomParam("taskListId", ((DynamicObject) tasklist).getString("id"));
        showParameter.setCustomParam("taskId", getCurrentTaskId());
        //传入组织视图id
        showParameter.setCustomParam("viewId", String.valueOf(getDefaultViewId()));
        showParameter.setCustomParam("bizModelId", String.valueOf(getBizModelId()));
        //标题
        showParameter.setCaption(ResManager.loadKDString("任务执行 - 导入",
                "BgTaskDispatchPlugin_61",
                "epm-eb-formplugin"));
        FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
        showParameter.setFormConfig(formConfig);
        showParameter.addCustPlugin("kd.epm.eb.formplugin.task.importAndExport.TaskDispatchImportPlugin");
        CloseCallBack callBack = new CloseCallBack(this, "importPage");
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 文件导出
     */
    private void fileExport() {
        // Exports for every sub-task of the package, enabled or not, whichever node is selected.
        Set<Long> subTaskIds = taskDeployService.getSubTaskIds(getModelId(), getTaskPackId(), false);
        TaskDispatchExportPlugin.getInstance(subTaskIds, this.getView()).loadData();
    }

    /**
     * Business model of the chosen task list, or 0 when none is chosen.
     */
    private long getBizModelId() {
        DynamicObject tasklist = (DynamicObject) this.getModel().getValue(TASKLIST);
        if (tasklist == null) {
            return 0;
        }
        return tasklist.getLong("bizmodel.id");
    }

    /**
     * 根据业务模型、和年，确定是否存在任务
     */
    private Set<Long> getHasTask(Long bizModelId, Long bgYear) {
        // Returns ids of packages with the given business model and year that have at least one
        // sub-task; a package without sub-tasks never appears.
        Set<Long> ids = new HashSet<>(16);
        // 通过业务模型，年查询任务包
        QFilter qFilter = new QFilter(BIZMODEL, "=", bizModelId);
        QFilter qFilter1 = new QFilter(BD_YEAR, "=", bgYear);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper
                .query("eb_tasklist", "id",
                        new QFilter[]{qFilter, qFilter1});
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return ids;
        }
        Set<Long> taskpackids = new HashSet<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            taskpackids.add(dynamicObject.getLong("id"));
        }
        // 通过任务包，查询任务
        DynamicObjectCollection tasks = QueryServiceHelper.query("eb_task", "tasklist",
                new QFilter[]{new QFilter("tasklist", "in", taskpackids)});
        if (tasks == null || tasks.size() == 0) {
            return ids;
        }
        for (DynamicObject task : tasks) {
            ids.add(task.getLong("tasklist"));
        }
        return ids;
    }

    /**
     * Switches the current node when a tree row is clicked. Row -1 clears the current task and the
     * dispatch rows. Unsaved edits are saved for the old node first, which works because the cache
     * still holds its id. If that save fails, the old row is reselected and the switch is
     * abandoned. Then the new id is cached, the toolbar adjusted, a tip shown when the node has
     * nothing enabled, and the rows reloaded.
     */
    @Override
    public void cellClick(CellClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        //任务包切换子任务
        String entryKey = entryGrid.getEntryKey();
        if (TASK_ENTRYENTITY.equals(entryKey)) {
            int row = evt.getRow();
            if (row == -1) {
                this.getPageCache().put("currentTaskId", "");
                this.getModel().deleteEntryData(ENTRYENTITY);
                return;
            }
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(TASK_ENTRYENTITY, row);
            if (entryRowEntity == null) {
                return;
            }
            long taskId = entryRowEntity.getLong("taskid");
            String currentTaskId = this.getPageCache().get("currentTaskId");
            if (StringUtils.isNotEmpty(currentTaskId) && this.getModel().getDataChanged()) {
                try {
                    this.saveEntryEntityData(true, false);
                } catch (Exception e) {
                    selectSubTask(getCurrentTaskId());
                    this.getView().showErrorNotification(e.getMessage());
                    return;
                }
            }
            this.getPageCache().put("currentTaskId", String.valueOf(taskId));
            setItemVisible();
            if (isTaskPackageEntryRow()) {
                if (taskDeployService.isTaskPackageNotExistEnableTask(taskId)) {
                    getView().showTipNotification(ResManager.loadKDString("该任务包下所有的子任务都未启用，无法下达。",
                            "BgTaskDispatchPlugin_96", "epm-eb-formplugin"));
                }
            } else if (taskDeployService.isTaskNotEnable(taskId)) {
                this.getView().showTipNotification(ResManager.loadKDString("所选的子任务未启用，无法下达。",
                        "BgTaskDispatchPlugin_93", "epm-eb-formplugin"));
            }
            this.refreshEntryEntity(taskId);
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    /**
     * Looks for the first selected row that has org and executors, is not dispatched, and lies in
     * a view other than the package default. For such a row it opens the delete confirm naming
     * that view and returns true; otherwise it returns false. A Yes leads to dispatch, whose
     * filter drops such rows.
     */
    private boolean checkExistNoMatchView() {
        DynamicObjectCollection dcs = getSelectedRowCollection();
        Long defaultViewId = getTaskListOrgViewId();
        for (DynamicObject dc : dcs) {
            if (dc.get(ORG) == null || CollectionUtils.isEmpty(dc.getDynamicObjectCollection(EXECUTORS))) {
                continue;
            }
            if (!"1".equals(dc.getString(TASKSTATUS)) && defaultViewId
                    .longValue() != dc.getLong("orgview.id")) {
                DynamicObject viewObject = QueryServiceHelper.queryOne("eb_dimensionview", "name", new QFilter("id", "=", defaultViewId).toArray());
                this.getView().showConfirm(
                        ResManager.loadResFormat(
                                "目前组织视图选择为“%1视图”，存在不同组织视图的下达记录，是否确认删除非“%2视图”的暂存下达记录？",
                                "BgTaskDispatchPlugin_76",
                                "epm-eb-formplugin",
                                viewObject.getString("name"),
                                viewObject.getString("name")
                        ),
                        MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener(DEL_NO_MATCH_VIEW_DATA, this));
                return true;
            }
        }
        return false;
    }

    /**
     * The package's default org view comes from the deploy service for the page's model, business
     * model and package.
     */
    private Long getTaskListOrgViewId() {
        return taskDeployService.getDefaultViewId(getModelId(), getBizModelId(), getTaskPackId());
    }

    /**
     * SAVE drops dispatched rows, DISPATCHED keeps only dispatched rows, and any other value
     * returns the full selection.
     */
    private DynamicObjectCollection getSelectedRowCollection(TaskDispatchStatusEnum dispatchStatusEnum) {
        DynamicObjectCollection selectedRowCollection = getSelectedRowCollection();
        if (TaskDispatchStatusEnum.SAVE == dispatchStatusEnum) {
            selectedRowCollection.removeIf(e -> TaskDispatchStatusEnum.DISPATCHED.getValue().equals(e.getString(TASKSTATUS)));
        } else if (TaskDispatchStatusEnum.DISPATCHED == dispatchStatusEnum) {
            selectedRowCollection.removeIf(e -> !TaskDispatchStatusEnum.DISPATCHED.getValue().equals(e.getString(TASKSTATUS)));
        }
        return selectedRowCollection;
    }

    /**
     * Returns a new collection of the selected row objects. Above 100 selected rows, they are read
     * by index from the data entity's entry collection; otherwise they are fetched one at a time
     * through getEntryRowEntity. Null rows are skipped.
     */
    private DynamicObjectCollection getSelectedRowCollection() {
        DynamicObjectCollection entryEntity = new DynamicObjectCollection();
        EntryGrid eg = this.getControl(ENTRYENTITY);
        int[] rows = eg.getSelectRows();
        if (rows.length > 100) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection(ENTRYENTITY);
            for (int row : rows) {
                DynamicObject d = dynamicObjectCollection.get(row);
                if (d != null) {
                    entryEntity.add(d);
                }
            }
        } else {
            for (int row : rows) {
                DynamicObject d = this.getModel().getEntryRowEntity(ENTRYENTITY, row);
                if (d != null) {
                    entryEntity.add(d);
                }
            }
        }
        return entryEntity;
    }

    /**
     * Appends a row sourced from the package at the package node and from the sub-task otherwise,
     * with the current task's name as source text.
     */
    private void addEntryRow() {
        boolean isTaskPackageEntryRow = isTaskPackageEntryRow();
        String taskName = taskDeployService.getNameByIdAndEntityName(getCurrentTaskId(), "eb_task");
        int newEntryRow = this.getModel().createNewEntryRow(ENTRYENTITY);
        String sourceType = isTaskPackageEntryRow ? TaskDispatchSaveSourceEnum.TASK_PACKAGE.getValue() : TaskDispatchSaveSourceEnum.SUB_TASK.getValue();
        this.getModel().setValue(ENTRY_SOURCE_TYPE, sourceType, newEntryRow);
        this.getModel().setValue(ENTRY_SOURCE, taskName, newEntryRow);
    }

    /**
     * Expands each package-level record into one record per sub-task of the package, with the same
     * org, users, view and stamps. Each copy's status comes from the existing dispatch status of
     * that sub-task and org, keyed "subTaskId_orgId", so an org already dispatched on a sub-task
     * stays dispatched there. Example: sub-task 7 and org 9 look up "7_9". The copies are appended
     * to the list, which saveEntryEntityData stores together.
     */
    private void addEachSubTaskSaveRecord(List<DynamicObject> dyList) {
        long taskPackId = getTaskPackId();
        DynamicObject[] subTasks = taskDeployService.getSubTaskData(getModelId(), taskPackId, "id");
        Set<Long> subTaskIds = Arrays.stream(subTasks).map(e -> e.getLong("id")).collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(subTaskIds) && CollectionUtils.isNotEmpty(dyList)) {
            Map<String, String> subTaskDispatchOrgStatus = taskDeployService.getSubTaskDispatchOrgStatus(subTaskIds);
            List<DynamicObject> subTaskTaskSaveRecord = new ArrayList<>(10);
            for (DynamicObject object : dyList) {
                DynamicObjectCollection executors = object.getDynamicObjectCollection(EXECUTORS);
                DynamicObjectCollection entryEntity = object.getDynamicObjectCollection(ENTRYENTITY);
                for (Long subTaskId : subTaskIds) {
                    DynamicObject record = BusinessDataServiceHelper.newDynamicObject("eb_taskdispatchsave");
                    record.set("task", object.getLong("task"));
                    record.set("taskid", subTaskId);
                    record.set("distorg", object.getLong("distorg"));
                    record.set("rangevalue", object.getString("rangevalue"));
                    record.set("creater", object.getLong("creater"));
                    record.set("createdate", object.getDate("createdate"));
                    record.set("modifier", object.getLong("modifier"));
                    record.set("modifydate", object.getDate("modifydate"));
                    record.set("orgview", object.getLong("orgview"));
                    record.set("sourcetype", object.getString(ENTRY_SOURCE_TYPE));
                    String status = subTaskDispatchOrgStatus.get(subTaskId + "_" + object.getLong("distorg"));
                    record.set(TASKSTATUS, TaskDispatchStatusEnum.getEnumByValue(status).getValue());
                    if (!executors.isEmpty()) {
                        DynamicObjectCollection entries = record.getDynamicObjectCollection(EXECUTORS);
                        for (DynamicObject executor : executors) {
                            DynamicObject entry = entries.addNew();
                            entry.set("fbasedataid_id", executor.getLong("fbasedataid_id"));
                        }
                    }
                    if (!entryEntity.isEmpty()) {
                        DynamicObjectCollection entries = record.getDynamicObjectCollection("entryentity");
                        for (DynamicObject supervisorEntry : entryEntity) {
                            DynamicObject entry = entries.addNew();
                            entry.set("supervisor", supervisorEntry.getLong("supervisor"));
                        }
                    }
                    subTaskTaskSaveRecord.add(record);
                }
            }
            dyList.addAll(subTaskTaskSaveRecord);
        }

    }

    /**
     * Starts the dispatch job; its "taskDispatch" close callback leads to afterTaskDispatch.
     */
    private void asynExecuteDispatch(DynamicObjectCollection entryEntity) {
        TaskDispatchContext context = getTaskDispatchContext(entryEntity);
        JobFormInfo jobFormInfo = DispatchTaskHelper
                .getJobFormInfo(ResManager.loadKDString("任务下达", "BgTaskDispatchPlugin_98",
                        "epm-eb-formplugin"), context, new CloseCallBack(this, "taskDispatch"));
        JobForm.dispatch(jobFormInfo, this.getView());
    }

    /**
     * The context covers enabled sub-tasks only, the orgs of the filtered rows, and one eb_taskorg
     * record per sub-task and row. The dispatched-org set is computed again from the whole
     * selection, not from the filtered rows.
     */
    private TaskDispatchContext getTaskDispatchContext(DynamicObjectCollection entryEntity) {
        Set<Long> subTaskIds = getExecuteSubTaskIds(true);
        Set<Long> executeOrgIds = entryEntity.stream().map(e -> e.getLong("org.id"))
                .collect(Collectors.toSet());
        Map<String, DynamicObject> taskDispatchRecord = getNeedSaveTaskDispatchData(entryEntity, subTaskIds);
        TaskDispatchContext taskDispatchContext = DispatchTaskHelper.getTaskDispatchContext(subTaskIds.iterator().next(), TaskDispatchContext.class);
        taskDispatchContext.setTaskPackageEntryRow(isTaskPackageEntryRow());
        taskDispatchContext.setSubTaskIds(subTaskIds);
        taskDispatchContext.setExecuteOrgIds(executeOrgIds);
        taskDispatchContext.setSelDispatchedOrgIds(getSelDispatchedOrgIds(false));
        taskDispatchContext.setTaskDispatchRecord(taskDispatchRecord);
        return taskDispatchContext;
    }

    /**
     * 获取执行的任务id集合
     */
    private Set<Long> getExecuteSubTaskIds(boolean onlyEnable) {
        Set<Long> subTaskIds = Sets.newHashSet(getCurrentTaskId());
        if (isTaskPackageEntryRow()) {
            subTaskIds = taskDeployService.getSubTaskIds(getModelId(), getTaskPackId(), onlyEnable);
        }
        if (CollectionUtils.isEmpty(subTaskIds)) {
            throw new KDBizException(ResManager.loadKDString("不存在可执行的子任务。",
                    "BgTaskDispatchPlugin_78", "epm-eb-formplugin"));
        }
        return subTaskIds;
    }

    /**
     * Keys are "subTaskId_orgId", and each record is marked status "1". Example: 2 sub-tasks and 3
     * rows give 6 entries. A repeated org would overwrite an entry, which checkBeforeDispatch
     * prevents.
     */
    private Map<String, DynamicObject> getNeedSaveTaskDispatchData(DynamicObjectCollection entryEntity, Set<Long> subTaskIds) {
        Map<String, DynamicObject> taskDispatchData = new HashMap<>(16);
        if (!entryEntity.isEmpty()) {
            Date date = new Date();
            Long userId = UserUtils.getUserId();
            long taskPackId = getTaskPackId();
            for (Long subTaskId : subTaskIds) {
                for (DynamicObject dob : entryEntity) {
                    DynamicObject dynamicObject = setRowToTaskOrgData(dob, taskPackId, subTaskId, userId, date, "eb_taskorg");
                    dynamicObject.set(TASKSTATUS, "1");
                    taskDispatchData.put(subTaskId + "_" + dob.getLong("org.id"), dynamicObject);
                }
            }
        }
        return taskDispatchData;
    }

    /**
     * For each selected row, adds its modifier as sender and its executors as receivers,
     * re-caching both sets. It then adds one parameter map per executor, with one random id shared
     * per row. Model, data type, year, version and catalog come from the page header, so those
     * fields must be set.
     */
    private void setParentParamsValues(int[] rows, Set<String> remindSet,
            Set<String> sendSet) {
        for (int row : rows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, row);
            String sendId = entryRowEntity.getString("modifier.id");
            sendSet.add(sendId);
            DynamicObjectCollection executors = entryRowEntity.getDynamicObjectCollection(EXECUTORS);
            if (CollectionUtils.isNotEmpty(executors)) {
                executors.forEach(e -> remindSet.add(e.getString("fbasedataid_id")));
            }
            this.getPageCache()
                    .put("executorid", SerializationUtils.serializeToBase64(remindSet));
            this.getPageCache().put("sendid", SerializationUtils.serializeToBase64(sendSet));

            String orgNumber = entryRowEntity.getString("org.number");
            String orgName = entryRowEntity.getString("org.name");

            String modelNumber = ((DynamicObject) getModel().getValue(MODEL)).getString("shownumber");
            String modelName = ((DynamicObject) getModel().getValue(MODEL)).getString("name");
            String datatypeNubmer = ((DynamicObject) getModel().getValue("datatype")).getString("number");
            String datatypeName = ((DynamicObject) getModel().getValue("datatype")).getString("name");
            String yearNumber = ((DynamicObject) getModel().getValue(BD_YEAR)).getString("number");
            String yearName = ((DynamicObject) getModel().getValue(BD_YEAR)).getString("name");
            String versionNumber = ((DynamicObject) getModel().getValue("version")).getString("number");
            String versionName = ((DynamicObject) getModel().getValue("version")).getString("name");
            String catalog = (String) getModel().getValue("catalog");
            String taskName = (String) getModel().getValue("taskname");
            String modelId = String.valueOf(getModelId());
            String id = UUID.randomUUID().toString();
            for (DynamicObject dynamicObject : executors) {
                HashMap<String, String> parentParamsValue = new HashMap<>();
                parentParamsValue.put("id", id);
                parentParamsValue.put("receiver", dynamicObject.getString("fbasedataid_id"));
                parentParamsValue.put("sendid", sendId);
                parentParamsValue.put("model.number", modelNumber);
                parentParamsValue.put("model.name", modelName);
                parentParamsValue.put("datatype.number", datatypeNubmer);
                parentParamsValue.put("datatype.name", datatypeName);
                parentParamsValue.put("year.number", yearNumber);
                parentParamsValue.put("year.name", yearName);
                parentParamsValue.put("version.number", versionNumber);
                parentParamsValue.put("version.name", versionName);
                parentParamsValue.put("catalog", catalog);
                parentParamsValue.put("taskname", taskName);
                parentParamsValue.put("org.number", orgNumber);
                parentParamsValue.put("org.name", orgName);
                parentParamsValue.put("modelId", modelId);
                parentParamsValues.add(parentParamsValue);
            }
        }
    }

    private void cacheMessageInfo(Collection<DynamicObject> dynamicObjects) {
        Set<String> remindSet = new HashSet<>(16);
        Set<String> sendSet = new HashSet<>(16);
        EntryGrid eg = this.getControl(ENTRYENTITY);
        int[] rows = eg.getSelectRows();
        // Runs only with a selection. It caches the receiver and sender sets and the parameter
        // JSON under the keys that openMessage reads after the dispatch job ends.
        if (rows.length > 0) {
            setParentParamsValues(rows, remindSet, sendSet);
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eb_taskmessage_send");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setShowTitle(true);
            this.getPageCache()
                    .put("executorid", SerializationUtils.serializeToBase64(remindSet));
            this.getPageCache().put("sendid", SerializationUtils.serializeToBase64(sendSet));
            formShowParameter
                    .setCustomParam("parentParamsValues", JSON.toJSONString(parentParamsValues));
            formShowParameter.setCustomParam("modelId", getModelId());
            this.getPageCache()
                    .put("parentParamsValues", JSON.toJSONString(parentParamsValues));
        }
    }

    /**
     * Runs after the dispatch job. It asks whether to send reminders; a Yes opens openMessage
     * through "message_reminder". It then shows the full or partial success tip according to the
     * flag dispatch cached, writes the log, and reloads the rows.
     */
    private void afterTaskDispatch() {
        this.getView()
                .showConfirm(ResManager.loadKDString("已完成下达,是否需要进行消息提醒?",
                        "BgTaskDispatchPlugin_51", "epm-eb-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("message_reminder", this));
        if ("true".equals(this.getPageCache().get("hasInvalidDispatchData"))) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("任务下达成功，已跳过未填写完整的数据行信息。",
                            "BgTaskDispatchPlugin_52", "epm-eb-formplugin"));
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("任务下达成功。",
                    "BgTaskDispatchPlugin_53", "epm-eb-formplugin"));
        }
        this.writeLog("allocation",
                new MultiLangEnumBridge("下达", "BgTaskDispatchPlugin_84", "epm-eb-formplugin"),
                new MultiLangEnumBridge("任务下达成功。", "BgTaskDispatchPlugin_53",
                        "epm-eb-formplugin"));
        refreshEntryEntity(getCurrentTaskId());
    }

    /**
     * 批量设置执行人或者责任人前校验。子任务中不允许设置来源于任务包的下达信息
     */
    private boolean checkBatchSetExeOrSup() {
        // Returns true to cancel when no row is selected, or at a sub-task node when any selected
        // row is package-sourced.
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] selectedRow = entryGrid.getSelectRows();
        if (selectedRow == null || selectedRow.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择操作的数据行。",
                            "BgTaskDispatchPlugin_62",
                            "epm-eb-formplugin"));
            return true;
        }
        boolean taskPackageEntryRow = isTaskPackageEntryRow();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection(ENTRYENTITY);
        for (int i : selectedRow) {
            DynamicObject dynamicObject = dynamicObjectCollection.get(i);
            TaskDispatchSaveSourceEnum sourceType = TaskDispatchSaveSourceEnum.getEnumByValue(dynamicObject.getString("sourcetype"));
            if (!taskPackageEntryRow && sourceType == TaskDispatchSaveSourceEnum.TASK_PACKAGE) {
                this.getView().showTipNotification(ResManager.loadKDString("在子任务中不允许设置来源于任务包的下达信息。",
                        "BgTaskDispatchPlugin_82", "epm-eb-formplugin"));
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true to cancel while edits are unsaved, with no selection, at a sub-task node for
     * any package-sourced row, or when no selected row is dispatched. Example: 3 selected rows
     * with one dispatched pass this check, and the cancel then covers only that row's org.
     */
    private boolean checkBeforeCancelDispatch() {
        if (this.getModel().getDataChanged()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("部分下达信息未保存，请先保存。",
                            "BgTaskDispatchPlugin_97",
                            "epm-eb-formplugin"));
            return true;
        }
        EntryGrid eg = this.getControl(ENTRYENTITY);
        int[] rows = eg.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。",
                    "BgTaskDispatchPlugin_49",
                    "epm-eb-formplugin"));
            return true;
        }
        boolean taskPackageEntryRow = isTaskPackageEntryRow();
        boolean isExistDispatch = false;
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection(ENTRYENTITY);
        for (int row : rows) {
            DynamicObject dynamicObject = dynamicObjectCollection.get(row);
            if (!taskPackageEntryRow && TaskDispatchSaveSourceEnum.TASK_PACKAGE.getValue().equals(dynamicObject.getString("sourcetype"))) {
                this.getView().showTipNotification(ResManager.loadKDString("在子任务中不允许取消下达来源于任务包的下达信息。",
                        "BgTaskDispatchPlugin_80",
                        "epm-eb-formplugin"));
                return true;
            }
            if ("1".equals(dynamicObject.get(TASKSTATUS))) {
                isExistDispatch = true;
            }
        }
        if (!isExistDispatch) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择已下达的任务。",
                    "BgTaskDispatchPlugin_29",
                    "epm-eb-formplugin"));
            return true;
        }
        return false;
    }

    private void afterCancelDispatch() {
        // The cached count is the number of dispatched orgs sent to the job, so more selected rows
        // than that means some rows were skipped. Example: 5 selected with 3 dispatched shows the
        // skip tip.
        int dispatchCount = Integer.parseInt(this.getPageCache().get("selCancelDispatchOrgSize"));
        EntryGrid eg = this.getControl(ENTRYENTITY);
        int[] rows = eg.getSelectRows();
        if (rows.length > dispatchCount) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("取消任务下达成功,自动跳过未下达的任务。",
                            "BgTaskDispatchPlugin_31", "epm-eb-formplugin"));
        } else {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("取消“任务下达”成功。",
                            "BgTaskDispatchPlugin_32", "epm-eb-formplugin"));
        }
        this.writeLog("unAllocation",
                new MultiLangEnumBridge("取消下达", "BgTaskDispatchPlugin_33", "epm-eb-formplugin"),
                new MultiLangEnumBridge("取消“任务下达”成功。", "BgTaskDispatchPlugin_32",
                        "epm-eb-formplugin"));

        this.refreshEntryEntity(this.getCurrentTaskId());
    }

    /**
     * 删除行前校验。子任务中不允许删除来源于任务包的下达信息
     */
    private boolean checkBeforeDelRow() {
        // Returns true to cancel when no row is selected, or at a sub-task node when any selected
        // row is package-sourced.
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("请先选择操作的数据行。", "BgTaskDispatchPlugin_62",
                                    "epm-eb-formplugin"));
            return true;
        }

        boolean taskPackageEntryRow = isTaskPackageEntryRow();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection dcs = dataEntity.getDynamicObjectCollection(ENTRYENTITY);
        for (int row : rows) {
            DynamicObject dynamicObject = dcs.get(row);
            if (!taskPackageEntryRow && TaskDispatchSaveSourceEnum.TASK_PACKAGE.getValue().equals(dynamicObject.getString("sourcetype"))) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("在子任务中不允许删除来源于任务包的下达信息。",
                                "BgTaskDispatchPlugin_81",
                                "epm-eb-formplugin"));
                return true;
            }
        }
        return false;
    }

    /**
     * Copying from another package's sub-task is offered only at a sub-task node.
     */
    private void setItemVisible() {
        this.getView().setVisible(!isTaskPackageEntryRow(), "copytoolbar", "copy");
    }

    /**
     * The package node is selected when the cached current task id equals the cached package id.
     */
    private boolean isTaskPackageEntryRow() {
        return IDUtils.equals(getTaskPackId(), getCurrentTaskId());
    }

    /**
     * These three return the header's year, version or data type id, or 0 when the field is empty.
     */
    protected Long getYearId() {
        DynamicObject year = (DynamicObject) this.getModel().getValue(BD_YEAR);
        if (year != null) {
            return year.getLong("id");
        }
        return 0L;
    }

    protected Long getVersionId() {
        DynamicObject version = (DynamicObject) this.getModel().getValue("version");
        if (version != null) {
            return version.getLong("id");
        }
        return 0L;
    }

    protected Long getDataTypeId() {
        DynamicObject dataType = (DynamicObject) this.getModel().getValue("datatype");
        if (dataType != null) {
            return dataType.getLong("id");
        }
        return 0L;
    }
}
