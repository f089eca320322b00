/*
 * Drives a two-grid task decomposition page. A left tree lists task packages and the tasks in
 * which the current user is an executor of a decomposition record. Clicking a node fills the upper
 * grid with those decomposed records, and clicking an upper row loads its child records, linked by
 * parentdecompose, into the lower grid for editing. Saving writes the lower grid back as child
 * records; dispatch, cancel, transfer, reminders, import and export act on its selected rows.
 * Page-cache keys carry state between requests, notably currentRowIndex, currentTaskId,
 * to_taskdecid, the lazily refilled to_org/to_orgview/to_task and the entryChange flag that makes
 * tree, row and refresh actions confirm first.
 */
package kd.epm.eb.formplugin.task;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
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
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dispatchtask.context.TaskCancelDecomposeDispatchContext;
import kd.epm.eb.common.dispatchtask.context.TaskDecomposeDispatchContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.task.SubTaskStatusEnum;
import kd.epm.eb.common.enums.task.TaskDecomposeStatus;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.excel.BgExcelWriter;
import kd.epm.eb.common.utils.task.TaskDecomposeService;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.task.dto.TaskTransferDto;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.formplugin.utils.TreeUtils;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

/**
 * 任务管理 - 任务分解
 */
public class BgTaskDecomposePlugin extends AbstractFormPlugin implements TreeNodeClickListener, BeforeF7SelectListener,
        RowClickEventListener, EntryGridBindDataListener, HyperLinkClickListener {

    /**
     * Keys used twice: registerListener attaches click listeners to controls with these keys, and
     * itemClick switches on the same strings as toolbar item keys, so a renamed key must be
     * changed in both places.
     */
    private static final String IMPORT = "import";
    private static final String EXPORT = "export";
    private static final String ADD_ROW = "addrow";
    private static final String DELETE_ROW = "deleterow";
    // 待分解任务分录
    private static final String TO_DEC_ENTRYENTITY = "to_dec_entryentity";
    // 已保存以及已分解任务分录
    private static final String DEC_ENTRYENTITY = "dec_entryentity";
    /**
     * Entity holding decomposition records; each child record points to the record it was split
     * from through its parentdecompose field, and both grids read this entity by that link.
     */
    private static final String DECOMPOSE_ENTITY = "eb_taskdecompose_entity";
    /**
     * Shared service that answers the template-range, org-usage and process-supervisor questions
     * asked during saving, org filtering and template filtering.
     */
    private final TaskDecomposeService decomposeService = TaskDecomposeService.getInstance();
    private static final Log log = LogFactory.getLog(BgTaskDecomposePlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar buttons land in itemClick, which routes each item key to save, refresh,
        // dispatch, cancel, transfer, reminder, import, export or row editing.
        addItemClickListeners("toolbar", "advcontoolbarap");
        // 左侧树形控件
        TreeView leftTree = this.getControl("lefttree");
        if(leftTree!=null){
            leftTree.addTreeNodeClickListener(this);
        }

        // 添加体系、组织、模板的F7过滤
        BasedataEdit model=this.getControl("model");
        model.addBeforeF7SelectListener(this);
        BasedataEdit org=this.getControl("org");
        org.addBeforeF7SelectListener(this);
        BasedataEdit template=this.getControl("detemplate");
        template.addBeforeF7SelectListener(this);

        // 搜索框
        Search search = this.getControl("searchap");
        // On Enter the typed text is lower-cased and trimmed, then matched against the serialized
        // tree stored under lefttreecache, which refreshLeftTree writes each time the tree is
        // rebuilt.
        search.addEnterListener(event ->
                TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), getView(), this.getPageCache(),
                                new TreeSearchUtil.TreeSearchParam("lefttree","lefttreecache")));
        // 工具栏
        this.addClickListeners(IMPORT, EXPORT, ADD_ROW, DELETE_ROW, "searchbefore", "searchnext");
        // 待分解task 录入表格
        EntryGrid entryGrid = this.getControl(TO_DEC_ENTRYENTITY);
        // A row click in the upper grid selects which parent record the lower grid shows; a
        // hyperlink on its template column opens the detail form for that record.
        entryGrid.addRowClickListener(this);
        entryGrid.addHyperClickListener(this);

        // 已保存以及已分解task 录入表格
        EntryGrid decEntryEntity = this.getControl(DEC_ENTRYENTITY);
        // Each data bind of the lower grid reruns setCellEnable, so decomposed rows stay locked
        // after any rebind, not only after the explicit refreshes in this class.
        decEntryEntity.addDataBindListener(this);
    }

    /**
     * 待分解task 录入表格超链接事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        super.hyperLinkClick(event);
        // Only the template column link reacts; other hyperlink fields in the upper grid are
        // ignored here.
        if (event.getFieldName().equals("template")) {
            openTemplateDetailForm();
        }
    }

    /**
     * Opens the modal detail form with the current task id, the selected upper record id
     * (to_taskdecid) and the model id, all read from page cache or the model field, so the values
     * reflect the last upper row clicked.
     */
    private void openTemplateDetailForm() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_detemplate_detail");
        // 以当前待分解task ，去查已分解的数据。 为了来展示 原始待分解task对应已经分解到哪去了。
        parameter.setCustomParam("taskId", getCurrentTaskId());
        parameter.setCustomParam("taskDecomposeRecordId", getToTaskDecId());
        parameter.setCustomParam("modelId", getModelId());

        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    // 工具栏按钮事件
    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String key = e.getItemKey();

        // Each case delegates to one private action; refresh first checks the dirty flag because
        // rebuilding the tree wipes both grids.
        switch (key) {
            case "save":
                saveTaskDecompose(true, true);
                break;
            case "refresh":
                // entryChange is set to "true" by property edits, row deletion and org selection,
                // and removed after a save; while it is set, refresh asks first and
                // confirmCallBack completes the action under refreshConfirm.
                String entryChange = this.getPageCache().get("entryChange");
                if ("true".equals(entryChange)) {
                    this.getView().showConfirm(ResManager.loadKDString("继续操作将会清除未保存的任务分解数据，请确认是否保存？", "BgTaskDecomposePlugin_18", "epm-eb-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener("refreshConfirm", this));
                    return;
                }
                this.refreshLeftTree();
                break;
            case "message":
                messageRemind();
                break;
            case "decompose":
                decompose();
                break;
            case "cancel_decompose":
                cancelDecompose();
                break;
            case "transfer":
                transferTask();
                break;
            case BgTaskDecomposePlugin.IMPORT:
                fileImport();
                break;
            case BgTaskDecomposePlugin.EXPORT:
                exportData();
                break;
            case BgTaskDecomposePlugin.ADD_ROW:
                addEntryRow();
                break;
            case BgTaskDecomposePlugin.DELETE_ROW:
                deleteEntryRow();
                break;
            default:
                break;
        }

    }

    /**
     * 转交
     */
    private void transferTask() {
        List<Long> ids = getDecomposeTaskSelectIdsByStatus(TaskDecomposeStatus.DECOMPOSED);
        // Null means nothing was selected; selectRowCheck has already shown its tip, so the method
        // just stops.
        if (ids == null) {
            return;
        }
        // 当前选择的 行
        int[] selectRowsByEntry = getSelectRowsByEntry(DEC_ENTRYENTITY);
        // Equal counts mean every selected row is decomposed; a smaller non-empty list means some
        // saved rows were skipped, and an empty list falls through to the else branch.
        if (selectRowsByEntry.length == ids.size()) {
            // 说明选择的都是已分解的
            showTransferForm(ids);
        } else if ((ids.size() < selectRowsByEntry.length) && CollectionUtils.isNotEmpty(ids)) {
            // 未全部是已分解的
            showTransferForm(ids);
            this.getView().showTipNotification(ResManager.loadKDString("已跳过暂存任务。", "BgTaskDecomposePlugin_19", "epm-eb-formplugin", new Object[0]));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择已分解任务再操作。", "BgTaskDecomposePlugin_20", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 打开转交页面
     *
     * @param ids 已选择的 待转交的 id
     */
    private void showTransferForm(List<Long> ids) {
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(DECOMPOSE_ENTITY));

        // The task id and package name come from the first record and are applied to every DTO, so
        // all selected rows are handled as belonging to one task.
        long taskId = dynamicObjects[0].getLong("task.id");
        DynamicObject taskObj = QueryServiceHelper.queryOne("eb_task", "tasklist.name", new QFilter("id", "=", taskId).toArray());
        List<TaskTransferDto> transferDtoList = new ArrayList<>(ids.size());
        Set<Long> executors = new HashSet<>(16);
        // 一条任务单据为一个dto，存组织，模板，分解id等数据。
        for (DynamicObject dynamicObject : dynamicObjects) {
            TaskTransferDto taskTransferDto = new TaskTransferDto();
            taskTransferDto.setOrgId(dynamicObject.getLong("org.id"));
            taskTransferDto.setTaskId(taskId);
            taskTransferDto.setTaskPackageName(taskObj.getString("tasklist.name"));
            taskTransferDto.setTemplateIds(dynamicObject.getDynamicObjectCollection("templates")
                    .stream().map(object -> object.getLong("fbasedataid.id")).collect(Collectors.toSet()));
            transferDtoList.add(taskTransferDto);

            DynamicObjectCollection objects = dynamicObject.getDynamicObjectCollection("executors");
            // Executors of all records are merged into one set, and that set is passed below as
            // the people the transfer form may choose from.
            Set<Long> executorIds = objects.stream().map(object -> (Long) object.getLong("fbasedataid_id")).collect(Collectors.toSet());
            executors.addAll(executorIds);
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_task_transfer_setting");
        // Both custom parameters are serialized to Base64 strings because form parameters carry
        // plain values; the transfer form reads them back.
        parameter.setCustomParam("taskParam", SerializationUtils.serializeToBase64(transferDtoList));
        parameter.setCustomParam("source", "taskDecompose");
        // 执行人 员工
        parameter.setCustomParam("canSelectExecutors", SerializationUtils.serializeToBase64(executors));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("转交设置", "BgTaskDecomposePlugin_21", "epm-eb-formplugin", new Object[0]));
        // When the transfer form closes, closedCallBack receives transfer_callback and, on a
        // "success" result, reloads the grids through transferDecompose.
        parameter.setCloseCallBack(new CloseCallBack(this, "transfer_callback"));
        this.getView().showForm(parameter);
    }

    private int[] getSelectRowsByEntry(String entry) {
        EntryGrid entryGrid = this.getControl(entry);
        return entryGrid.getSelectRows();
    }

    /**
     * 获取选中行中指定状态的分解记录id
     *
     * @param taskDecomposeStatus 目的状态
     * @return 列表，未选择行时为null
     */
    private List<Long> getDecomposeTaskSelectIdsByStatus(TaskDecomposeStatus taskDecomposeStatus) {
        int[] selectRows = getSelectRowsByEntry(DEC_ENTRYENTITY);
        if (selectRowCheck(selectRows, DEC_ENTRYENTITY)) {
            List<Long> needTransferIds = new ArrayList<>(selectRows.length);
            for (int selectRow : selectRows) {
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(DEC_ENTRYENTITY, selectRow);
                String status = entryRowEntity.getString("status");
                // Status is kept as the enum's string value in the grid, so the comparison uses
                // getValue rather than the enum itself.
                if (taskDecomposeStatus.getValue().equals(status)) {
                    needTransferIds.add(entryRowEntity.getLong("taskdecid"));
                }
            }
            return needTransferIds;
        }
        return null;
    }

    /**
     * 取消下达
     */
    private void cancelDecompose() {
        List<Long> decomposeStatusRecordIds = getDecomposeTaskSelectIdsByStatus(TaskDecomposeStatus.DECOMPOSED);
        if (Objects.isNull(decomposeStatusRecordIds)) {
            return;
        }
        if (decomposeStatusRecordIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择已分解的任务。", "BgTaskDecomposePlugin_45", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // The count is kept in page cache because afterCancelDecompose runs in a later request,
        // after the job form closes, and compares it with the rows still selected then.
        this.getPageCache().put("selDecomposeStatusRecordCount", String.valueOf(decomposeStatusRecordIds.size()));
        this.asynExecuteCancelDecompose(new HashSet<>(decomposeStatusRecordIds));

    }

    /**
     * 取消下达后回调
     */
    private void afterCancelDecompose() {
        int selDecomposeStatusRecordCount = Integer.parseInt(this.getPageCache().get("selDecomposeStatusRecordCount"));
        if (selDecomposeStatusRecordCount < getSelectRowsByEntry(DEC_ENTRYENTITY).length) {
            getView().showSuccessNotification(ResManager.loadKDString("下达已取消, 已跳过暂存任务。", "BgTaskDecomposePlugin_65", "epm-eb-formplugin", new Object[0]));
        } else {
            getView().showSuccessNotification(ResManager.loadKDString("下达已取消。", "BgTaskDecomposePlugin_22", "epm-eb-formplugin", new Object[0]));
        }

        writeLog("unAllocation", new MultiLangEnumBridge("取消下达", "BgTaskDecomposePlugin_41", "epm-eb-formplugin")
                , new MultiLangEnumBridge("任务分解取消下达成功。", "BgTaskDecomposePlugin_42", "epm-eb-formplugin"));

        // The grids are reloaded only when an upper row is selected and a tree node is remembered;
        // doTreeNodeClick rebuilds the upper grid and reselects the row by to_taskdecid.
        String currentRowIndex = this.getPageCache().get("currentRowIndex");
        if (StringUtils.isNotEmpty(currentRowIndex) && Integer.parseInt(currentRowIndex) != -1) {
            String currentClickNodeId = this.getPageCache().get("currentClickNodeId");
            if (StringUtils.isNotEmpty(currentClickNodeId)) {
                doTreeNodeClick(currentClickNodeId);
            }
        }
    }

    /**
     * The dispatch context is fetched for the current task and filled with the task, the upper
     * row's org and the ids to cancel; the closing job form returns through the
     * taskCancelDecomposeDispatch callback key.
     */
    private void asynExecuteCancelDecompose(Set<Long> needCancelIds) {
        TaskCancelDecomposeDispatchContext context = DispatchTaskHelper.getTaskDispatchContext(getCurrentTaskId(), TaskCancelDecomposeDispatchContext.class);
        context.setTaskId(getCurrentTaskId());
        context.setToOrgId(IDUtils.toLong(getToDecomposeValueFromPageCache("to_org")));
        context.setNeedCancelIds(needCancelIds);
        JobFormInfo jobFormInfo = DispatchTaskHelper.getJobFormInfo(ResManager.loadKDString("取消分解下达", "BgTaskDecomposePlugin_67", "epm-eb-formplugin", new Object[0]), context, new CloseCallBack(this, "taskCancelDecomposeDispatch"));
        JobForm.dispatch(jobFormInfo, this.getView());
    }


    /**
     * 下达
     */
    private void decompose() {
        EntryGrid entryGrid = this.getControl(DEC_ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRowCheck(selectRows, DEC_ENTRYENTITY)) {
            Long currentTaskId = getCurrentTaskId();
            // Stops before saving when the sub task is not enabled, so a disabled task neither
            // saves the grid nor starts a job.
            if (BgTaskDeployListService.getInstance().isTaskNotEnable(currentTaskId)) {
                this.getView().showTipNotification(ResManager.loadKDString("所选的子任务未启用，无法分解下达。", "BgTaskDecomposePlugin_46", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // 需要下达的分解记录id
            Set<Long> decomposeIds = new HashSet<>(selectRows.length);

            for (int selectRow : selectRows) {
                DynamicObject dynamicObject = this.getModel().getEntryRowEntity(DEC_ENTRYENTITY, selectRow);
                DynamicObjectCollection executors = dynamicObject.getDynamicObjectCollection("executors");
                DynamicObject org = dynamicObject.getDynamicObject("org");
                // Only rows with at least one executor and an org are dispatched. Example: five
                // rows selected, two lacking executors, gives three ids and a tip; if all five
                // lack them, the tip shows and nothing is dispatched.
                if (CollectionUtils.isNotEmpty(executors) && null != org) {
                    decomposeIds.add(dynamicObject.getLong("taskdecid"));
                }
            }

            // Saves without tip or lower-grid refresh; validation in saveTaskDecompose can throw
            // and then no job starts, and the save still runs even when every selected row is
            // later skipped.
            saveTaskDecompose(false, false);
            if (decomposeIds.size() < selectRows.length) {
                this.getView().showTipNotification(ResManager.loadKDString("自动跳过无执行人或无组织数据。", "BgTaskDecomposePlugin_23", "epm-eb-formplugin", new Object[0]));
                if (decomposeIds.size() == 0) {
                    return;
                }
            }
            //下达
            asynDecomposeDispatch(decomposeIds);
        }

    }

    /**
     * 下达后回调
     */
    private void afterDecompose() {
        // 下达成功后的回调
        this.getView().showSuccessNotification(ResManager.loadKDString("下达成功。", "BgTaskDecomposePlugin_25", "epm-eb-formplugin", new Object[0]));
        writeLog("allocation", new MultiLangEnumBridge("下达", "BgTaskDecomposePlugin_39", "epm-eb-formplugin")
                , new MultiLangEnumBridge("任务分解下达成功。", "BgTaskDecomposePlugin_40", "epm-eb-formplugin"));

        Long toDecomposeId = IDUtils.toLong(this.getPageCache().get("to_taskdecid"));
        refreshDecomposeEntity(toDecomposeId);
        // 更新当前待分解行的已分解数量
        String currentRowIndexStr = this.getPageCache().get("currentRowIndex");
        // Example: after reload the lower grid holds four rows of which three are DECOMPOSED, so
        // the selected upper row's decompose_count becomes 3.
        this.getModel().setValue("decompose_count", getModel().getEntryEntity(DEC_ENTRYENTITY).stream().filter(dynamicObject -> TaskDecomposeStatus.DECOMPOSED.getValue().equals(dynamicObject.getString("status"))).count(), Integer.parseInt(currentRowIndexStr));
    }

    /**
     * Id of the upper-grid record whose children the lower grid shows; doEntryRowClick writes it
     * when a row is chosen.
     */
    private Long getToTaskDecId() {
        return IDUtils.toLong(this.getPageCache().get("to_taskdecid"));
    }

    /**
     * Mirrors asynExecuteCancelDecompose but with the ids to dispatch; the job closes back through
     * taskDecomposeDispatch, which runs afterDecompose.
     */
    private void asynDecomposeDispatch(Set<Long> decomposeIds) {
        TaskDecomposeDispatchContext context = DispatchTaskHelper.getTaskDispatchContext(getCurrentTaskId(), TaskDecomposeDispatchContext.class);
        context.setTaskId(getCurrentTaskId());
        context.setNeedDecomposeIds(decomposeIds);
        context.setToOrgId(IDUtils.toLong(getToDecomposeValueFromPageCache("to_org")));
        JobFormInfo jobFormInfo = DispatchTaskHelper.getJobFormInfo(ResManager.loadKDString("任务分解下达", "BgTaskDecomposePlugin_66", "epm-eb-formplugin", new Object[0]), context, new CloseCallBack(this, "taskDecomposeDispatch"));
        JobForm.dispatch(jobFormInfo, this.getView());
    }

    /**
     * Task of the selected upper row, cached as a string by doEntryRowClick.
     */
    private Long getCurrentTaskId() {
        return IDUtils.toLong(this.getPageCache().get("currentTaskId"));
    }

    /**
     * 保存
     */
    private void saveTaskDecompose(boolean showTip, boolean needRefresh) {
        String currentRowIndexStr = this.getPageCache().get("currentRowIndex");
        // Without a selected upper row there is no parent record, so nothing is saved and no
        // message appears.
        if (StringUtils.isEmpty(currentRowIndexStr)) {
            return;
        }

        Long modelId = getModelId();
        Long taskId = getCurrentTaskId();
        int currentRowIndex = Integer.parseInt(currentRowIndexStr);
        DynamicObject toDecDynamicObject = this.getModel().getEntryRowEntity(TO_DEC_ENTRYENTITY, currentRowIndex);
        // The parent id, org and long number all come from the selected upper row; every saved
        // child gets this parentdecompose, and its long number is derived from the parent's.
        long parentDecomposeId = toDecDynamicObject.getLong("to_taskdecid");
        // 上一级分解的组织情况
        long parentDecomposeOrgId = toDecDynamicObject.getLong("to_org.id");
        long orgViewId = IDUtils.toLong(getToDecomposeValueFromPageCache("to_orgview"));
        String parentLongNumber = toDecDynamicObject.getString("to_longnumber");

        // 需要删除的
        Set<Long> needRemoveIds = QueryServiceHelper.queryPrimaryKeys(DECOMPOSE_ENTITY,
                        new QFilter("model", "=", modelId)
                        .and("parentdecompose", "=", parentDecomposeId).toArray(), null, -1)
                .stream().map(IDUtils::toLong).collect(Collectors.toSet());
        DynamicObjectCollection dec_decompose = this.getModel().getEntryEntity(DEC_ENTRYENTITY);
        // An empty grid deletes all stored children of this parent and sets the upper row's
        // decompose_count to 0 without running any validation.
        if (CollectionUtils.isEmpty(dec_decompose)) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(DECOMPOSE_ENTITY), needRemoveIds.toArray());
            // The dirty flag is cleared only after the records are written.
            this.getPageCache().remove("entryChange");
            if (showTip) {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "BgTaskDecomposePlugin_8", "epm-eb-formplugin", new Object[0]));
                writeLog("save", new MultiLangEnumBridge("保存", "BgTaskDecomposePlugin_63", "epm-eb-formplugin")
                        , new MultiLangEnumBridge("任务分解保存成功", "BgTaskDecomposePlugin_64", "epm-eb-formplugin"));
            }
            this.getModel().setValue("decompose_count", 0, currentRowIndex);
            return;
        }

        List<DynamicObject> dynamicObjects = new ArrayList<>(dec_decompose.size());
        // 组织下已分解的模板
        Map<Long, Set<Long>> orgTemplateMap = new HashMap<>(16);
        // 下级组织的模板及管理员 用来修改审批流
        Map<Long, Map<Long, Set<Long>>> orgTemplateSupervisorMap = new HashMap<>(16);
        // 任务的模板
        Set<Long> subTaskTemplateIds = BgTaskDeployListService.getInstance().getSubTaskTemplateIds(taskId);
        // 当前分解记录关联的模板, 自身分解且存在模板范围只能包含是已分解记录的模板范围
        Set<Long> recordRelTemplateIds = decomposeService.getCurDecomposeRecordRelTemplateIds(taskId, parentDecomposeId);
        // 其他分解记录下已分解的组织，即父分解记录分解的下级组织
        Set<Long> otherRecordDecomposeOrgIds = decomposeService.getOtherRecordDecomposeOrgIds(taskId, parentDecomposeId);

        // 加载已存在的分解记录
        DynamicObject[] load = BusinessDataServiceHelper.load(dec_decompose.stream().map(dynamicObject1 -> dynamicObject1.getLong("taskdecid")).distinct().toArray()
                , EntityMetadataCache.getDataEntityType(DECOMPOSE_ENTITY));
        Map<Long, DynamicObject> loadMap = Arrays.stream(load).collect(Collectors.toMap(d -> d.getLong("id"), d -> d));

        for (DynamicObject dynamicObject : dec_decompose) {
            String status = dynamicObject.getString("status");
            long taskdecid = dynamicObject.getLong("taskdecid");
            Long orgId = dynamicObject.getLong("org.id");
            DynamicObjectCollection executors = dynamicObject.getDynamicObjectCollection("executors");
            DynamicObjectCollection supervisors = dynamicObject.getDynamicObjectCollection("supervisors");
            DynamicObjectCollection templates = dynamicObject.getDynamicObjectCollection("detemplate");
            Set<Long> templateIds = templates.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toSet());
            // 校验模板省略也存在重复模板
            checkOrgTemplateExistRepeat(orgTemplateMap, orgViewId, orgId, templateIds, recordRelTemplateIds);
            // 增加对组织选择校验，避免上级选择本级，再选择下级组织的情况 -- 下级组织已分解的情况
            if (TaskDecomposeStatus.SAVE.getValue().equals(status) && !IDUtils.equals(parentDecomposeOrgId, orgId)) {
                checkOtherRecordDecomposeOrgExistRepeat(otherRecordDecomposeOrgIds, orgViewId, orgId);
            }

            DynamicObject save = null;
            // remove returns true when the row's id was a stored child, which marks it as an
            // update and also keeps that record from being deleted later.
            if (needRemoveIds.remove(taskdecid)) {
                // 已保存的更新
                if (loadMap.containsKey(taskdecid)) {
                    save = loadMap.get(taskdecid);
                    // 已分解的记录，才收集监督人及其模板
                    if (TaskDecomposeStatus.DECOMPOSED.getValue().equals(status)) {
                        // A decomposed row without templates is treated as covering all templates
                        // of the sub task, so its supervisors are recorded against each of them.
                        Set<Long> tempIds = (CollectionUtils.isNotEmpty(templateIds) ? templateIds : subTaskTemplateIds);
                        Set<Long> supervisorIds = supervisors.stream().map(o -> o.getLong("fbasedataid_id")).collect(Collectors.toSet());
                        // 自动创建好map
                        tempIds.forEach(t -> orgTemplateSupervisorMap.computeIfAbsent(orgId, k -> new HashMap<>(16))
                                .computeIfAbsent(t, k -> new HashSet<>(16)).addAll(supervisorIds));
                    }
                }
            } else {
                // 新增加的
                save = BusinessDataServiceHelper.newDynamicObject(DECOMPOSE_ENTITY);
                save.set("id", taskdecid);
                save.set("manager", getUserId());
            }
            // A row with no org, executors or supervisors is not written; a new blank row is thus
            // dropped, while an existing blank row keeps its stored record unchanged.
            if (save != null && (!IDUtils.isNull(orgId) || !executors.isEmpty() || !supervisors.isEmpty())) {
                save.set("org", orgId);
                save.set("orgview", orgViewId);
                save.set("templates", templates);
                save.set("status", status);
                save.set("task", taskId);
                save.set("modifier", getUserId());
                save.set("modifydate", dynamicObject.get("modifydate") == null ? new Date() : dynamicObject.get("modifydate"));
                save.set("parentdecompose", parentDecomposeId);
                save.set("model", modelId);
                save.set("executors", executors);
                save.set("supervisors", supervisors);
                // Decomposing to the parent's own org keeps the parent's long number; otherwise
                // the org number plus "|" is appended. Example: parent "R|" and org "C1" give
                // "R|C1|".
                if (IDUtils.equals(parentDecomposeOrgId, orgId)) {
                    save.set("longnumber", parentLongNumber);
                } else {
                    save.set("longnumber", parentLongNumber + dynamicObject.getString("org.number") + "|");
                }
                dynamicObjects.add(save);
            }
        }

        // Saving precedes deleting; the dirty flag is then cleared and supervisors of decomposed
        // rows are pushed to the task process.
        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(DECOMPOSE_ENTITY), needRemoveIds.toArray());
        // The dirty flag is cleared only after the records are written.
        this.getPageCache().remove("entryChange");

        // 更新任务处理人的数据
        updateTaskProcessSupervisors(modelId, taskId, orgTemplateSupervisorMap);


        if (showTip) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "BgTaskDecomposePlugin_8", "epm-eb-formplugin", new Object[0]));
            writeLog("save", new MultiLangEnumBridge("保存", "BgTaskDecomposePlugin_63", "epm-eb-formplugin")
                    , new MultiLangEnumBridge("任务分解保存成功", "BgTaskDecomposePlugin_64", "epm-eb-formplugin"));
        }

        if (needRefresh) {
            refreshDecomposeEntity(parentDecomposeId);
        }

    }

    /**
     * Throws when the org is already decomposed by another record of the task; the message uses
     * the member name from the model cache, or an empty name when the member is not found.
     */
    private void checkOtherRecordDecomposeOrgExistRepeat(Set<Long> otherRecordDecomposeOrgIds, Long orgViewId, Long orgId) {
        if (otherRecordDecomposeOrgIds.contains(orgId)) {
            Member member = this.getIModelCacheHelper().getMember("Entity", orgViewId, orgId);
            throw new KDBizException(ResManager.loadResFormat("组织“%1”已被其他分解记录分解下达。",
                    "BgTaskDecomposePlugin_72", "epm-eb-formplugin"
                    , new Object[]{member != null ? member.getName() : ""}));
        }
    }

    /**
     * Accumulates, per org, the templates claimed by earlier rows and throws when a row overlaps
     * them. Example: first row org O with {T1,T2}, second row O with {T2}, so T2 repeats and
     * saving stops.
     */
    private void checkOrgTemplateExistRepeat(Map<Long, Set<Long>> orgTemplateMap, Long orgViewId,
                                             Long orgId, Set<Long> templateIds, Set<Long> recordRelTemplateIds) {
        // Rows without an org take no part in the check and add nothing to the map.
        if (IDUtils.isNull(orgId)) {
            return;
        }
        boolean exist;
        if (CollectionUtils.isNotEmpty(templateIds)) {
            Set<Long> temp = orgTemplateMap.computeIfAbsent(orgId, e -> new HashSet<>(16));
            exist = templateIds.stream().anyMatch(temp::contains);
            temp.addAll(templateIds);
        } else {
            Set<Long> temp = orgTemplateMap.computeIfAbsent(orgId, e -> new HashSet<>(16));
            exist = recordRelTemplateIds.stream().anyMatch(temp::contains);
            temp.addAll(recordRelTemplateIds);
        }
        if (exist) {
            Member member = this.getIModelCacheHelper().getMember("Entity", orgViewId, orgId);
            throw new KDBizException(ResManager.loadResFormat("组织“%1”分解的模板范围存在交集。",
                    "BgTaskDecomposePlugin_70", "epm-eb-formplugin",
                    new Object[]{member != null ? member.getName() : ""}));
        }
    }

    /**
     * Splits the collected org/template/supervisor map: the upper row's own org goes through the
     * self-decomposition update and is removed, and any remaining orgs go to the general
     * supervisor update for this task.
     */
    private void updateTaskProcessSupervisors(Long modelId, Long taskId, Map<Long, Map<Long, Set<Long>>> orgTemplateSupervisorMap) {
        Long toDecomposeOrgId = IDUtils.toLong(getToDecomposeValueFromPageCache("to_org"));
        // 处理分解给自身的情况
        if (orgTemplateSupervisorMap.containsKey(toDecomposeOrgId)) {
            decomposeService.updateProcessRelUserOfLeafDeSelf(modelId, taskId, toDecomposeOrgId, false, true);
            orgTemplateSupervisorMap.remove(toDecomposeOrgId);
        }
        if (orgTemplateSupervisorMap.size() > 0) {
            decomposeService.updateTaskProcessSupervisors(com.google.common.collect.Sets.newHashSet(taskId),
                    orgTemplateSupervisorMap);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "searchbefore":
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(), new TreeSearchUtil.TreeSearchParam(
                        "lefttree", "lefttreecache", "", TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case "searchnext":
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(), new TreeSearchUtil.TreeSearchParam(
                        "lefttree", "lefttreecache", "", TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
        }
    }

    /**
     * 只允许删除暂存状态的数据
     */
    private void deleteEntryRow() {
        EntryGrid entryGrid = this.getControl(DEC_ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRowCheck(selectRows, DEC_ENTRYENTITY)) {
            List<Integer> indexes = new ArrayList<>(selectRows.length);
            for (int selectRow : selectRows) {
                DynamicObject dynamicObject = this.getModel().getEntryRowEntity(DEC_ENTRYENTITY, selectRow);
                String status = dynamicObject.getString("status");
                if (TaskDecomposeStatus.SAVE.getValue().equals(status)) {
                    indexes.add(selectRow);
                }
            }
            if (indexes.size() < selectRows.length) {
                this.getView().showTipNotification(ResManager.loadKDString("已分解的任务不允许删除，系统已自动跳过。", "BgTaskDecomposePlugin_26", "epm-eb-formplugin", new Object[0]));
            } else if (indexes.size() == selectRows.length) {
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "BgTaskDecomposePlugin_27", "epm-eb-formplugin", new Object[0]));
            }
            // The dirty flag is set only when something was removed; the stored records are
            // deleted at the next save, when their ids remain in needRemoveIds.
            if (indexes.size() > 0) {
                this.getPageCache().put("entryChange", "true");
            }
            this.getModel().deleteEntryRows(DEC_ENTRYENTITY, indexes.stream().mapToInt(Integer::valueOf).toArray());

        }
    }

    /**
     * 添加录入行
     */
    private void addEntryRow() {
        EntryGrid entryGrid = this.getControl(TO_DEC_ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRowCheck(selectRows, TO_DEC_ENTRYENTITY)) {
            if (!canSelectOrg()) {
                this.getView().showTipNotification(ResManager.loadKDString("组织已全部分解。", "BgTaskDecomposePlugin_44", "epm-eb-formplugin", new Object[0]));
            } else {
                // 添加 当前行 一些字段
                getModel().beginInit();
                int index = getModel().createNewEntryRow(DEC_ENTRYENTITY);
                getModel().endInit();

                // A global id is generated now and saveTaskDecompose uses it as the new record's
                // primary key, so the row keeps the same identity from creation to storage.
                getModel().setValue("taskdecid", GlobalIdUtil.genGlobalLongId(), index);

                getModel().setValue("task", getToDecomposeValueFromPageCache("to_task"), index);
                getModel().setValue("manager", getUserId(), index);

                Long toOrgId = IDUtils.toLong(getToDecomposeValueFromPageCache("to_org"));
                Long orgViewId = IDUtils.toLong(getToDecomposeValueFromPageCache("to_orgview"));
                Member member = getIModelCacheHelper().getMember("Entity", orgViewId, toOrgId);
                // Only a leaf upper org is prefilled, which makes the new row a decomposition to
                // the same org; for other orgs the user picks one through the org F7.
                if (member != null && member.isLeaf()) {
                    // 待分解的组织若是叶子组织，也可以进一步直接分解，即新增分解到本身的组织
                    getModel().setValue("org", toOrgId, index);
                    getModel().setValue("orgview", orgViewId, index);
                }
                // Reads the upper record's templates so the new row starts with the same template
                // range; a missing record or empty templates leaves the field blank.
                DynamicObject decomposeRecord = BusinessDataServiceHelper.loadSingle("eb_taskdecompose_entity", "templates",
                        new QFilter("id", "=", getToTaskDecId()).toArray());
                if (decomposeRecord != null && decomposeRecord.get("templates") != null) {
                    // 默认带上待分解记录的模板
                    getModel().setValue("detemplate", decomposeRecord.get("templates"), index);
                }
                // The view is refreshed and setCellEnable reapplied because setValue outside the
                // grid bind does not relock decomposed rows.
                this.getView().updateView(DEC_ENTRYENTITY);
                setCellEnable();
            }
        }


    }

    /**
     * 判断是否可选择组织，如果还有未分解的child，返回true
     */
    private boolean canSelectOrg() {
        Long modelId = getModelId();
        if (IDUtils.isNull(modelId)) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "BgTaskDecomposePlugin_7", "epm-eb-formplugin", new Object[0]));
        }

        String orgStr = getToDecomposeValueFromPageCache("to_org");
        String orgView = getToDecomposeValueFromPageCache("to_orgview");
        if (StringUtils.isEmpty(orgStr) || StringUtils.isEmpty(orgView)) {
            throw new KDBizException(ResManager.loadKDString("选中的待分解任务的组织为空，请联系管理员。", "BgTaskDecomposePlugin_33", "epm-eb-formplugin", new Object[0]));
        }
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        Long orgViewId = IDUtils.toLong(orgView);
        Long orgId = IDUtils.toLong(orgStr);
        Member member = cacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, orgId);
        if (member == null) {
            return false;
        }
        Long taskId = IDUtils.toLong(getToDecomposeValueFromPageCache("to_task"));

        Set<String> existOrgNumbers = getExistOrgNumbers();
        // Self-decomposed means an existing record for the org under this parent, or the org
        // already present in the grid.
        if (isDecomposedSelf(taskId, member, existOrgNumbers) && getOrgDecomposeByTemplate().isEmpty()) {
            List<Member> children = cacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId,
                    member.getNumber(), RangeEnum.ALL_EXCLUDE.getIndex());
            Set<String> childrenNumbers =
                    children.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            Set<String> dataNumbers = decomposeService.getCurTaskDecomposeOrgNumber(taskId);
            // 排除孙子级
            dataNumbers.removeIf(e -> !childrenNumbers.contains(e));
            dataNumbers.addAll(existOrgNumbers);
            // The org's own number is dropped so a self-decomposition row does not count as a used
            // child.
            dataNumbers.remove(member.getNumber());
            return children.size() > dataNumbers.size();
        } else {
            return true;
        }
    }


    /**
     * 获取通过模板分解到任务包下的组织number
     */
    private Set<String> getOrgDecomposeByTemplate() {

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(DEC_ENTRYENTITY);
        Set<String> orgNumbers = new HashSet<>();
        for (DynamicObject object : entryEntity) {
            if (CollectionUtils.isNotEmpty(object.getDynamicObjectCollection("detemplate")) &&
                    StringUtils.isNotEmpty(object.getString("org.number"))) {
                orgNumbers.add(object.getString("org.number"));
            }

        }
        return orgNumbers;
    }

    /**
     * 单元格设置是否可编辑
     */
    private void setCellEnable() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(DEC_ENTRYENTITY);

        for (DynamicObject dynamicObject : entryEntity) {
            // seq is 1-based while setEnable takes a 0-based row index, hence seq - 1.
            int seq = dynamicObject.getInt("seq");
            String status = dynamicObject.getString("status");
            this.getView().setEnable(!TaskDecomposeStatus.DECOMPOSED.getValue().equals(status), seq - 1,
                    "org", "executors", "detemplate");
        }
    }

    /**
     * Filled by setParentParamsValues with one map per executor and serialized to JSON for the
     * message form.
     */
    private List<Map<String, String>> parentParamsValues = new ArrayList<>();

    /**
     * 消息提醒
     */
    private void messageRemind() {
        EntryGrid eg = this.getControl(DEC_ENTRYENTITY);
        int[] rows = eg.getSelectRows();
        //执行人
        Set<String> remindSet = new HashSet<>(16);
        //发送方
        Set<String> sendSet = new HashSet<>(rows.length);
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        int count = 0;
        if (rows.length > 0) {
            for (int row : rows) {
                DynamicObject d = this.getModel().getEntryRowEntity(DEC_ENTRYENTITY, row);
                String status = d.getString("status");
                if (TaskDecomposeStatus.DECOMPOSED.getValue().equals(status)) {
                    count++;
                    dynamicObjects.add(d);
                }
            }
            // Ids of the decomposed rows only; when none qualify the array is empty, the query
            // still runs and the count check below shows the tip.
            Long[] entryIds = dynamicObjects.stream().map(e -> e.getLong("taskdecid"))
                    .toArray(Long[]::new);
            QFilter qFilter = new QFilter("id", "in", entryIds);
            // The dotted field paths join from each record to its task and its task list, so one
            // query supplies every value setParentParamsValues needs.
            DynamicObjectCollection enterRows = QueryServiceHelper.query(DECOMPOSE_ENTITY,
                    "id," +
                            "task.modifier.id," +
                            "task.name," +
                            "task.number," +
                            "task.org.name," +
                            "task.org.number," +
                            "task.model.id," +
                            "task.model.shownumber," +
                            "task.model.name," +
                            "task.tasklist.catalog," +
                            "task.tasklist.datatype.name," +
                            "task.tasklist.datatype.number," +
                            "task.tasklist.id," +
                            "task.tasklist.model.name," +
                            "task.tasklist.model.shownumber," +
                            "task.tasklist.name," +
                            "task.tasklist.number," +
                            "task.tasklist.version.name," +
                            "task.tasklist.version.number," +
                            "task.tasklist.year.name," +
                            "task.tasklist.year.number", new QFilter[]{qFilter});
            this.setParentParamsValues(dynamicObjects, enterRows);

            // The send form opens for the decomposed rows. A tip notes any skipped saved rows.
            if (count > 0) {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("eb_taskmessage_send");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setShowTitle(true);
                //执行人Id
                formShowParameter.setCustomParam("executorid", SerializationUtils.serializeToBase64(remindSet));
                //发送人
                formShowParameter.setCustomParam("sendid", SerializationUtils.serializeToBase64(sendSet));
                formShowParameter.setCustomParam("parentParamsValues", JSON.toJSONString(parentParamsValues));
                formShowParameter.setCustomParam("modelId", getModelId());
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "taskmessageremin"));
                this.getView().showForm(formShowParameter);
                if (count < rows.length) {
                    this.getView().showTipNotification(ResManager.loadKDString("自动跳过暂存的任务。", "BgTaskDecomposePlugin_29", "epm-eb-formplugin", new Object[0]));
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择已分解任务再操作。", "BgTaskDecomposePlugin_20", "epm-eb-formplugin", new Object[0]));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要消息提醒的任务。", "BgTaskDecomposePlugin_6", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Pairs each decomposed row with its query row by record id and adds one map per executor; all
     * maps for one record share a single generated uuid in their id entry.
     */
    private void setParentParamsValues(DynamicObjectCollection dynamicObjects, DynamicObjectCollection enterRows) {
        for (DynamicObject dy : dynamicObjects) {
            List<DynamicObject> param = enterRows.stream().filter(e -> e.getLong("id") == dy.getLong("taskdecid")).collect(Collectors.toList());
            // The query was filtered by these same ids, so each row is expected to find its own
            // query row here.
            DynamicObject taskRow = param.get(0);
            String taskName = taskRow.getString("task.name");
            String modelNumber = taskRow.getString("task.model.shownumber");
            // The model number comes from the task while the model name comes from the task list's
            // model.
            String modelName = taskRow.getString("task.tasklist.model.name");
            String datatypeNubmer = taskRow.getString("task.tasklist.datatype.number");
            String datatypeName = taskRow.getString("task.tasklist.datatype.name");
            String yearNumber = taskRow.getString("task.tasklist.year.number");
            String yearName = taskRow.getString("task.tasklist.year.name");
            String versionNumber = taskRow.getString("task.tasklist.version.number");
            String versionName = taskRow.getString("task.tasklist.version.name");
            String catalog = taskRow.getString("task.tasklist.catalog");
            String modelId = taskRow.getString("task.model.id");
            String sendId = dy.getString("modifier.id");
            String orgNumber = dy.getString("org.number");
            String orgName = dy.getString("org.name");
            String id = StrUtils.getSimpleUuidIdString();

            DynamicObjectCollection executors = dy.getDynamicObjectCollection("executors");
            for (DynamicObject dynamicObject : executors) {
                HashMap<String, String> parentParamsValue = new HashMap<>();
                // id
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
     * Restores the model the user last used; with one, the tree is built at once, otherwise a tip
     * asks for a model.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model", false);
        if (IDUtils.isNotNull(modelId)) {
            this.getModel().setValue("model", modelId);
            this.refreshLeftTree();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "BgTaskDecomposePlugin_7", "epm-eb-formplugin", new Object[0]));
        }

    }

    /**
     * 刷新左侧树形
     */
    private void refreshLeftTree() {
        TreeView leftTree = this.getView().getControl("lefttree");
        leftTree.deleteAllNodes();
        this.getModel().deleteEntryData(TO_DEC_ENTRYENTITY);
        this.getModel().deleteEntryData(DEC_ENTRYENTITY);
        removePageCache("to_org", "to_orgview", "to_task", "entryChange", "treeNodeIdForConfirm", "currentRowIndex", "currentClickNodeId");
        Long modelId = getModelId();
        if (IDUtils.isNull(modelId)) {
            this.getModel().deleteEntryData(TO_DEC_ENTRYENTITY);
            this.getModel().deleteEntryData(DEC_ENTRYENTITY);
            return;
        }
        // 用户作为执行人的分解记录所属任务
        QFilter modelQFilter = new QFilter("model", "=", modelId);
        Long userId = getUserId();
        QFilter qFilter = new QFilter("executors.fbasedataid_id", "=", userId);
        // Records are found by the current user being an executor, so the tree shows only tasks in
        // which this user received a decomposed share.
        DynamicObjectCollection taskDecompose = QueryServiceHelper.query(DECOMPOSE_ENTITY, "task,modifydate", new QFilter[]{modelQFilter, qFilter}, "modifydate desc");
        DynamicObject[] tasks = BusinessDataServiceHelper.load(taskDecompose.stream().map(dynamicObject -> dynamicObject.getLong("task")).toArray(), EntityMetadataCache.getDataEntityType("eb_task"));
        // No matching tasks leaves the tree and grids empty.
        if (tasks == null || tasks.length == 0) {
            return;
        }

        TreeNode root = new TreeNode();
        // 构建任务包及任务节点
        buildLeftTree(root, tasks);
        leftTree.addNode(root);

        // The serialized tree serves search and doTreeNodeClick, which reads a task node's parent
        // package from it.
        this.getPageCache().put("lefttreecache", SerializationUtils.toJsonString(root));

        // 默认选中第一个任务包节点,触发该节点的click
        TreeUtils.expandRoot(leftTree, root);
        List<TreeNode> children = root.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            TreeNode treeNode = children.get(0);
            leftTree.focusNode(treeNode);
            // Simulates a click on the first package so the upper grid fills right after the tree
            // loads; the dirty flag was just cleared, so no confirm appears.
            treeNodeClick(new TreeNodeEvent(this, treeNode.getParentid(), treeNode.getId()));
        }
    }

    /**
     * Groups enabled-or-closed tasks by task list in first-seen order, adds each list as a package
     * node whose children are tasks in taskseq order, then sorts packages by tpseq.
     */
    private void buildLeftTree(TreeNode root, DynamicObject[] tasks) {

        // 按任务包分组
        Map<DynamicObject, List<DynamicObject>> taskListMap = new LinkedHashMap<>(tasks.length);
        for (DynamicObject task : tasks) {
            // Tasks whose isclosed equals the UNABLE value are left out of the tree entirely.
            if (!SubTaskStatusEnum.UNABLE.getValue().equals(task.getString("isclosed"))) {
                List<DynamicObject> dynamicObjects = taskListMap.computeIfAbsent(task.getDynamicObject("tasklist"), k -> new ArrayList<>(16));
                dynamicObjects.add(task);
            }
        }
        for (Map.Entry<DynamicObject, List<DynamicObject>> entry : taskListMap.entrySet()) {

            DynamicObject pack = entry.getKey();
            List<DynamicObject> value = entry.getValue();
            List<DynamicObject> collect = value.stream().sorted(Comparator.comparingInt(o -> o.getInt("taskseq"))).collect(Collectors.toList());

            TreeNode node = new TreeNode();
            String id = String.valueOf(pack.getLong("id"));

            Map<String, Object> data = new HashMap<>();
            data.put("id", pack.getLong("id"));
            data.put("name", pack.getString("name"));
            data.put("number", pack.getString("number"));
            data.put("tpseq", pack.getInt("tpseq"));
            data.put("description", pack.getString("description"));
            node.setId(id);
            node.setData(data);
            node.setText(pack.getString("name"));

            for (DynamicObject dynamicObject : collect) {

                TreeNode taskNode = new TreeNode();
                Map<String, Object> taskData = new HashMap<>();
                taskData.put("id", dynamicObject.getLong("id"));
                taskData.put("name", dynamicObject.getString("name"));
                taskData.put("number", dynamicObject.getString("number"));
                taskNode.setParentid(id);
                taskNode.setId(String.valueOf(dynamicObject.getLong("id")));
                taskNode.setData(taskData);
                taskNode.setText(dynamicObject.getString("name"));
                // Closed tasks stay in the tree but get a distinct icon and colour.
                if (SubTaskStatusEnum.CLOSE.getValue().equals(dynamicObject.getString("isclosed"))) {
                    taskNode.setIcon("kdfont kdfont-jinzhi");
                    taskNode.setColor("#999999");
                }
                node.addChild(taskNode);
            }
            root.addChild(node);
        }
        sortTaskPackage(root);
    }

    /**
     * Sorts packages ascending by the tpseq value stored in each node's data map; for example
     * tpseq 2 and 5 compare as -3, so the 2 comes first.
     */
    private void sortTaskPackage(TreeNode root) {
        List<TreeNode> children = root.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            children.sort((t1, t2) -> {
                Map data1 = (Map) t1.getData();
                Map data2 = (Map) t2.getData();
                Integer tpSeq1 = (Integer) data1.get("tpseq");
                Integer tpSeq2 = (Integer) data2.get("tpseq");
                return tpSeq1 - tpSeq2;
            });
        }
    }


    /**
     * 表格绑定数据时设置单元格可编辑状态
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        setCellEnable();
    }

    /**
     * A model change saves the user's choice and rebuilds the tree. An org, executor or supervisor
     * edit in the lower grid stamps the row's modifier and date and sets the dirty flag.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propName = e.getProperty().getName();
        if ("MODEL".equalsIgnoreCase(propName)) {
            Object obj = getModel().getValue("model");
            if (obj instanceof DynamicObject) {
                Long modelId = ((DynamicObject) obj).getLong("id");
                UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
            }

            this.refreshLeftTree();
        } else if ("org".equals(propName) || "executors".equals(propName) || "supervisors".equals(propName)) {
            // 组织变更时，执行人或监督人为空则自动带出组织的执行人和负责人
            ChangeData changeData = e.getChangeSet()[0];
            int rowIndex = changeData.getRowIndex();
            if ("org".equals(propName)) {
                Object newValue = changeData.getNewValue();
                if (newValue != null) {
                    long orgId = newValue instanceof DynamicObject ? ((DynamicObject) newValue).getLong("id") : IDUtils.toLong(newValue);
                    DynamicObject orgObject = BusinessDataServiceHelper.loadSingle(orgId, SysDimensionEnum.Entity.getMemberTreemodel());
                    Object executors = getModel().getValue("executors", rowIndex);
                    Object supervisors = getModel().getValue("supervisors", rowIndex);
                    // Empty executors or supervisors are filled from the chosen org's executor and
                    // owner. Example: picking org X on a row with no executors sets them to X's
                    // executor, while existing supervisors stay as they were.
                    if (executors == null || CollectionUtils.isEmpty((MulBasedataDynamicObjectCollection) executors)) {
                        executors = new Object[]{orgObject.getLong("executor.id")};
                    }
                    if (supervisors == null || CollectionUtils.isEmpty((MulBasedataDynamicObjectCollection) supervisors)) {
                        supervisors = new Object[]{orgObject.getLong("owner.id")};
                    }

                    getModel().setValue("executors", executors, rowIndex);
                    getModel().setValue("supervisors", supervisors, rowIndex);
                }
            }
            DynamicObject dec_decompose = this.getModel().getEntryRowEntity(DEC_ENTRYENTITY, rowIndex);
            dec_decompose.set("modifydate", new Date());
            dec_decompose.set("modifier", getUserId());
            // Any edit of these three fields marks the grid dirty, which makes later row, node and
            // refresh actions ask before discarding it.
            this.getPageCache().put("entryChange", "true");
            this.getView().updateView(DEC_ENTRYENTITY);
            setCellEnable();
        }

    }


    /**
     * Switches the lower grid to the clicked upper row; with unsaved edits the row index is parked
     * in entryRowForConfirm and the switch finishes in confirmCallBack.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        if (row != -1) {
            String entryChange = this.getPageCache().get("entryChange");
            if (StringUtils.equals("true", entryChange)) {
                this.getPageCache().put("entryRowForConfirm", String.valueOf(row));
                this.getView().showConfirm(ResManager.loadKDString("继续操作将会清除未保存的任务分解数据，请确认是否保存？", "BgTaskDecomposePlugin_18", "epm-eb-formplugin",
                                new Object[0]), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("entryRowClickConfirm", this));
                return;
            }
            doEntryRowClick(row);
        }

        // Clears the lazily filled keys so the next read takes org, org view and task from the
        // newly selected row.
        removePageCache("to_org", "to_orgview", "to_task");
    }

    private void removePageCache(String... keys) {
        for (String key : keys) {
            this.getPageCache().remove(key);
        }
    }

    /**
     * Returns the cached value, or reads the F7 id of the same-named field from the selected upper
     * row and caches it. Example: to_org missing and currentRowIndex "2" read row 2's to_org.id.
     */
    private String getToDecomposeValueFromPageCache(String pageCacheKey) {
        String cache = this.getPageCache().get(pageCacheKey);
        if (StringUtils.isEmpty(cache)) {
            String currentRowIndex = this.getPageCache().get("currentRowIndex");
            if (StringUtils.isNotEmpty(currentRowIndex)) {
                DynamicObject dynamicObject = this.getModel().getEntryRowEntity(TO_DEC_ENTRYENTITY, Integer.parseInt(currentRowIndex));
                long id = dynamicObject.getLong(pageCacheKey + ".id");
                this.getPageCache().put(pageCacheKey, String.valueOf(id));
                return String.valueOf(id);

            }
        }
        return cache;
    }

    /**
     * Completes the actions deferred by the dirty-flag confirms. Each first checks modify
     * permission and throws without it; on Yes the grid is saved, on No the unsaved edits are
     * discarded when the new data loads.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);

        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();

        switch (callBackId) {
            case "entryRowClickConfirm":
                if (checkHasModifyPerm()) {
                    String entryRowForConfirm = this.getPageCache().get("entryRowForConfirm");
                    if (StringUtils.isNotEmpty(entryRowForConfirm)) {
                        // The flag is cleared before saving; the save itself clears it again after
                        // writing.
                        this.removePageCache("entryChange");
                        if (MessageBoxResult.Yes == result) {
                            this.saveTaskDecompose(true, true);
                        }
                        this.doEntryRowClick(Integer.parseInt(entryRowForConfirm));
                    }
                } else {
                    throw new KDBizException(ResManager.loadKDString("暂无“任务分解”的“修改”操作权限，请联系管理员。",
                            "BgTaskDecomposePlugin_47", "epm-eb-formplugin", new Object[0]));
                }
                break;
            case "treeNodeClickConfirm":
                if (checkHasModifyPerm()) {
                    if (MessageBoxResult.Yes == result) {
                        // Saving must come before currentRowIndex is removed, because
                        // saveTaskDecompose finds the parent record through it.
                        this.saveTaskDecompose(true, true);
                    }
                    String treeNodeIdForConfirm = this.getPageCache().get("treeNodeIdForConfirm");
                    // 清除修改信息
                    this.removePageCache("entryChange", "treeNodeIdForConfirm", "currentRowIndex");
                    // to_taskdecid is kept here, so doTreeNodeClick reselects the previous upper
                    // record if the new node still lists it.
                    this.doTreeNodeClick(treeNodeIdForConfirm);
                } else {
                    throw new KDBizException(ResManager.loadKDString("暂无“任务分解”的“修改”操作权限，请联系管理员。",
                            "BgTaskDecomposePlugin_47", "epm-eb-formplugin", new Object[0]));
                }

                break;
            case "refreshConfirm":
                if (checkHasModifyPerm()) {
                    // 清除修改信息
                    this.removePageCache("entryChange");
                    if (MessageBoxResult.Yes == result) {
                        this.saveTaskDecompose(true, true);
                    }
                    this.refreshLeftTree();
                } else {
                    throw new KDBizException(ResManager.loadKDString("暂无“任务分解”的“修改”操作权限，请联系管理员。",
                            "BgTaskDecomposePlugin_47", "epm-eb-formplugin", new Object[0]));
                }
                break;
        }
    }

    /**
     * 校验当前用户是否拥有任务分解修改授权权限
     *
     * @return 完全控制或修改授权权限
     */
    private boolean checkHasModifyPerm() {
        Long userId = getUserId();
        Long modelId = getModelId();
        if (!MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
            return checkItemPermission(userId, modelId, getBizAppId(), this.getView().getEntityId(),
                    "4715a0df000000ac") != 0;
        }
        return true;
    }

    /**
     * Selects an upper row: caches its index, task, leaf flag and record id, then reloads the
     * lower grid with that record's children. The row's org member must be in the model cache,
     * since isLeaf is read directly.
     */
    private void doEntryRowClick(int index) {
        this.getPageCache().put("currentRowIndex", String.valueOf(index));
        DynamicObject dynamicObject = this.getModel().getEntryRowEntity(TO_DEC_ENTRYENTITY, index);

        String currentTaskId = dynamicObject.getString("to_task.id");
        this.getPageCache().put("currentTaskId", currentTaskId);

        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(getModelId());
        Member member = cacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), dynamicObject.getLong("to_orgview.id"), dynamicObject.getLong("to_org.id"));
        this.getPageCache().put("currentOrgIsLeaf", String.valueOf(member.isLeaf()));

        this.refreshDecomposeEntity(dynamicObject.getLong("to_taskdecid"));
        this.getPageCache().put("to_taskdecid", String.valueOf(dynamicObject.getLong("to_taskdecid")));
        // Cleared so org, org view and task are re-read from this row on next use.
        this.removePageCache("to_org", "to_orgview", "to_task");
        // 子任务未启用时提示无法下达
        if (BgTaskDeployListService.getInstance().isTaskNotEnable(IDUtils.toLong(currentTaskId))) {
            this.getView().showTipNotification(ResManager.loadKDString("所选的子任务未启用，无法分解下达。", "BgTaskDecomposePlugin_46", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Finds the upper row holding the given record id, loads its children and highlights it; when
     * no row matches nothing changes.
     */
    private void entryRowClickByToDecId(Long toDecId) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TO_DEC_ENTRYENTITY);
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            if (dynamicObject.getLong("to_taskdecid") == toDecId) {
                doEntryRowClick(i);
                EntryGrid control = this.getControl(TO_DEC_ENTRYENTITY);
                control.selectRows(i);
                return;
            }
        }
    }

    /**
     * Replaces the lower grid with the stored children of the given record, newest modification
     * first, then refreshes the view and cell locks; with no children the grid is left empty.
     */
    private void refreshDecomposeEntity(long id) {
        this.getModel().deleteEntryData(DEC_ENTRYENTITY);
        QFilter qFilter = new QFilter("parentdecompose", "=", id);

        DynamicObject[] decomposes = BusinessDataServiceHelper.load(DECOMPOSE_ENTITY,
                "id,task,org,templates,status,manager,executors,supervisors,modifier,modifydate",
                qFilter.toArray(), "modifydate desc");
        if (decomposes != null && decomposes.length > 0) {
            // Rows are created in one batch and filled by index, so decomposes[i] lands in row i.
            this.getModel().beginInit();
            // 批量创建指定行
            this.getModel().batchCreateNewEntryRow(DEC_ENTRYENTITY, decomposes.length);
            for (int i = 0; i < decomposes.length; i++) {
                DynamicObject decompose = decomposes[i];
                this.getModel().setValue("taskdecid", decompose.get("id"), i);
                this.getModel().setValue("org", decompose.get("org"), i);
                this.getModel().setValue("task", decompose.get("task"), i);
                this.getModel().setValue("detemplate", decompose.get("templates"), i);
                String status = decompose.getString("status");
                this.getModel().setValue("status", status, i);
                this.getModel().setValue("manager", decompose.get("manager"), i);
                this.getModel().setValue("executors", decompose.get("executors"), i);
                this.getModel().setValue("supervisors", decompose.get("supervisors"), i);
                this.getModel().setValue("modifier", decompose.get("modifier"), i);
                this.getModel().setValue("modifydate", decompose.get("modifydate"), i);
                this.getModel().setValue("longnumber", decompose.get("longnumber"), i);
            }
            this.getModel().endInit();
        }
        this.getView().updateView(DEC_ENTRYENTITY);
        setCellEnable();
    }

    /**
     * 体系 组织 模板 的F7过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        final String key = e.getProperty().getName();
        if ("model".equals(key)) {
            String entryChange = this.getPageCache().get("entryChange");
            if ("true".equals(entryChange)) {
                this.getView().showTipNotification(ResManager.loadKDString("任务分解数据未保存，请先保存数据。", "BgTaskDecomposePlugin_48", "epm-eb-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            // 体系根据权限过滤
            PluginUtils.setModelFilter(e, this.getView());
        } else if ("org".equals(key)) {
            orgBeforeF7(e);
        } else if ("detemplate".equals(key)) {
            templateBeforeF7(e);
        }
    }

    /**
     * 模板参照过滤
     */
    private void templateBeforeF7(BeforeF7SelectEvent e) {
        // 待选中分解下达任务中分解记录中关联的模板
        Set<Long> recordRelTemplateIds = decomposeService.getCurDecomposeRecordRelTemplateIds(getCurrentTaskId(), getToTaskDecId());
        e.getCustomQFilters().add(new QFilter("id", "in", recordRelTemplateIds));
    }

    /**
     * 选择组织，过滤当前选择的节点下可直接分解包括本身的组织。
     */
    private void orgBeforeF7(BeforeF7SelectEvent e) {
        Long modelId = getModelId();
        if (IDUtils.isNull(modelId)) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "BgTaskDecomposePlugin_7", "epm-eb-formplugin", new Object[0]));
        }

        String orgStr = getToDecomposeValueFromPageCache("to_org");
        String orgView = getToDecomposeValueFromPageCache("to_orgview");
        if (StringUtils.isEmpty(orgStr) || StringUtils.isEmpty(orgView)) {
            throw new KDBizException(ResManager.loadKDString("选中的待分解任务的组织为空，请联系管理员。", "BgTaskDecomposePlugin_33", "epm-eb-formplugin", new Object[0]));
        }
        Long orgViewId = IDUtils.toLong(orgView);
        Long orgId = IDUtils.toLong(orgStr);
        Long taskId = IDUtils.toLong(getToDecomposeValueFromPageCache("to_task"));

        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        Member member = cacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, orgId);
        // An org missing from the model cache cancels the F7 instead of opening an unfiltered
        // list.
        if (member == null) {
            e.setCancel(true);
            return;
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "orgSelect");
        MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId,
                NewF7Utils.getDimension(modelId, SysDimensionEnum.Entity.getNumber()), ListSelectedRow.class.getName());
        // currentBizModel is written by cacheBizModelId when a tree node is clicked.
        f7Param.setBusModelId(IDUtils.toLong(this.getPageCache().get("currentBizModel")));
        f7Param.setViewId(orgViewId);
        f7Param.addCustomFilter(getOrgBeforeF7Filter(taskId, orgViewId, member));
        f7Param.setCanSelectRoot(false);
        f7Param.setMultiSelect(true);
        f7Param.setVerifyPermission(false);
        NewF7Utils.openF7(e, f7Param, closeCallBack);
    }

    /**
     * Allowed numbers are the org's members minus orgs already used by the task or the grid, plus
     * the org itself while not self-decomposed, plus template-based grid orgs. Example: members
     * {A,B,C}, task used {A}, grid {B}, so {C}.
     */
    private QFilter getOrgBeforeF7Filter(Long taskId, Long orgViewId, Member member) {
        List<Member> children = this.getIModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), orgViewId,
                member.getNumber(), RangeEnum.ALL_EXCLUDE.getIndex());

        Set<String> childrenNumbers = children.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
        // 已经在DE 分解记录中的组织分解的数据需要移除 && 本次分解的数据不要 && 上级记录分解的排除
        Set<String> existOrgNumbers = getExistOrgNumbers();
        Set<String> decomposeOrgNumbers = decomposeService.getCurTaskDecomposeOrgNumber(taskId);
        decomposeOrgNumbers.addAll(existOrgNumbers);
        childrenNumbers.removeIf(decomposeOrgNumbers::contains);
        if (!isDecomposedSelf(taskId, member, existOrgNumbers)) {
            // 当前组织并未下达
            childrenNumbers.add(member.getNumber());
        }

        // 兼容模板随便分解，还要加上模板带出来的组织
        childrenNumbers.addAll(getOrgDecomposeByTemplate());
        // Numbers ending in offsetentry are excluded on top of the number list.
        return new QFilter("number", "in", childrenNumbers)
                //过滤掉虚拟组织
                .and(new QFilter("number", "not like", "%offsetentry"));
    }

    /**
     * 是否存在自身分解情况, 自身已分解的记录不能通过模板范围分解 之外的组织账户权限的也不能继续创造自身分解的数据
     *
     * @param validOrgNumbers 通过模板分解或者另起一行分解的组织编码
     */
    private boolean isDecomposedSelf(Long taskId, Member member, Set<String> validOrgNumbers) {

        return decomposeService.existDecomposeRecord(IDUtils.toLong(this.getPageCache().get("to_taskdecid")), taskId, member.getId())
                || validOrgNumbers.contains(member.getNumber());
    }


    /**
     * 点击左侧树节点，加载待分解任务
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        String id = (String) e.getNodeId();
        if (id != null) {
            String entryChange = this.getPageCache().get("entryChange");
            if (StringUtils.equals("true", entryChange)) {
                this.getPageCache().put("treeNodeIdForConfirm", id);
                this.getView().showConfirm(
                        ResManager.loadKDString("继续操作将会清除未保存的任务分解数据，请确认是否保存？", "BgTaskDecomposePlugin_18", "epm-eb-formplugin",
                                new Object[0]), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("treeNodeClickConfirm", this));
                return;
            }
            // Removing to_taskdecid means no upper row is reselected, so the lower grid stays
            // empty until the user picks a row.
            this.getPageCache().remove("to_taskdecid");
            doTreeNodeClick(id);
            // 清除修改信息
            this.removePageCache("treeNodeIdForConfirm", "currentRowIndex");
        }
    }

    /**
     * Fills the upper grid for a task node or for every non-UNABLE task of a package node and
     * caches the package's business model, then reselects the previous upper record if
     * to_taskdecid is set.
     */
    private void doTreeNodeClick(String nodeIdStr) {
        this.getPageCache().put("currentClickNodeId", nodeIdStr);
        // 通过ID来判断是否是叶子节点
        Long nodeId = IDUtils.toLong(nodeIdStr);
        // Node ids are task ids or task list ids; an existing task record with the id marks a task
        // node, anything else is treated as a package.
        boolean exists = QueryServiceHelper.exists("eb_task", nodeId);
        String leftTreeCache = this.getPageCache().get("lefttreecache");
        TreeNode root = SerializationUtils.fromJsonString(leftTreeCache, TreeNode.class);

        if (exists) {
            // 该节点是叶子节点 根据当前taskid 查找需要显示的下达记录
            this.refreshToDecomposeEntity(Sets.newHashSet(nodeId));
            // 任务包
            TreeNode treeNode = root.getTreeNode(nodeIdStr);
            cacheBizModelId(treeNode.getParentid());
        } else {
            // 该节点是非叶子节点 显示 下属全部 叶子节点任务分解记录
            QFilter qFilter = new QFilter("tasklist", "=", nodeId)
                    .and("isclosed", "!=", SubTaskStatusEnum.UNABLE.getValue());
            DynamicObjectCollection query = QueryServiceHelper.query("eb_task", "id",
                    qFilter.toArray());
            Set<Long> taskSet =
                    query.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet());
            this.refreshToDecomposeEntity(taskSet);
            // 业务模型
            cacheBizModelId(nodeIdStr);
        }
        // 获取上次点击的录分解记录id
        String toTaskdecid = this.getPageCache().get("to_taskdecid");
        if (IDUtils.isNotNull(IDUtils.toLong(toTaskdecid))) {
            entryRowClickByToDecId(IDUtils.toLong(toTaskdecid));
        }
    }

    /**
     * Caches the business model of the given task list for the org F7; when the list is not found
     * the previous value stays.
     */
    private void cacheBizModelId(String parentNodeId) {
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_tasklist", "bizmodel",
                new QFilter("id", "=", IDUtils.toLong(parentNodeId)).toArray());
        if (dynamicObject != null) {
            // 缓存业务模型id,用于帮助组织等过滤
            String bizmodel = dynamicObject.getString("bizmodel");
            this.getPageCache().put("currentBizModel", bizmodel);
        }
    }

    /**
     * 点击左侧树形事件 需要填充的分解字段
     */
    private void refreshToDecomposeEntity(Set<Long> nodeIds) {
        this.getModel().deleteEntryData(TO_DEC_ENTRYENTITY);
        this.getModel().deleteEntryData(DEC_ENTRYENTITY);
        Long userId = getUserId();
        QFilter taskQFilter = new QFilter("task", "in", nodeIds);
        QFilter qFilter = new QFilter("executors.fbasedataid_id", "=", userId);
        QFilter statusFilter = new QFilter("status", "=", TaskDecomposeStatus.DECOMPOSED.getValue());
        // 查询当前登录人
        DynamicObject currentUser = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        DynamicObject[] taskDecomposes = BusinessDataServiceHelper.load(
                DECOMPOSE_ENTITY,
                "id,task,org,orgview,modifier,modifydate,manager,supervisors,longnumber",
                new QFilter[]{taskQFilter, qFilter, statusFilter},
                "task.taskseq");
        // No records leaves both grids empty and returns before beginInit.
        if (taskDecomposes.length == 0) {
            return;
        }
        Map<Long, SubTaskStatusEnum> subTaskStatusMap = BgTaskDeployListService.getInstance().getSubTasksStatus(nodeIds);
        // 批量添加 1:N数据
        this.getModel().beginInit();

        // 批量创建指定行
        this.getModel().batchCreateNewEntryRow(TO_DEC_ENTRYENTITY, taskDecomposes.length);
        Set<String> taskDecIdAndIndex = new HashSet<>(taskDecomposes.length);
        List<Long> parentDecomposeIds = new ArrayList<>(taskDecomposes.length);
        for (int i = 0; i < taskDecomposes.length; i++) {
            DynamicObject dynamicObject = taskDecomposes[i];
            long id = dynamicObject.getLong("id");
            this.getModel().setValue("to_taskdecid", id, i);
            this.getModel().setValue("to_org", dynamicObject.get("org"), i);
            this.getModel().setValue("to_orgview", dynamicObject.get("orgview"), i);
            this.getModel().setValue("to_task", dynamicObject.get("task"), i);
            // Tasks missing from the status map are shown as enabled.
            this.getModel().setValue("to_taskstatus", subTaskStatusMap.getOrDefault(dynamicObject.getLong("task.id"), SubTaskStatusEnum.ENABLE).getValue(), i);
            this.getModel().setValue("to_manager", dynamicObject.get("manager"), i);
            // The executor column shows only the current user, not every executor on the record.
            this.getModel().setValue("to_executors", currentUser, i);
            this.getModel().setValue("to_supervisors", dynamicObject.getDynamicObjectCollection("supervisors"), i);
            this.getModel().setValue("to_modifier", dynamicObject.get("modifier"), i);
            this.getModel().setValue("to_modifydate", dynamicObject.get("modifydate"), i);
            this.getModel().setValue("to_longnumber", dynamicObject.get("longnumber"), i);
            // 统计子项
            taskDecIdAndIndex.add(id + "_" + i);
            parentDecomposeIds.add(id);
        }
        QFilter parentdecompose = new QFilter("parentdecompose", "in", parentDecomposeIds);
        QFilter status = new QFilter("status", "=", TaskDecomposeStatus.DECOMPOSED.getValue());
        DynamicObjectCollection decomposeCount = QueryServiceHelper.query(DECOMPOSE_ENTITY, "id,parentdecompose",
                new QFilter[]{parentdecompose, status});
        if (CollectionUtils.isNotEmpty(decomposeCount)) {
            // Counts decomposed children per parent. Example: record 10 in row 0 with three such
            // children gives {10:3} and row 0 shows 3; a record without children receives null.
            Map<Long, Integer> countMap = decomposeCount.stream().collect(Collectors.toMap(e -> e.getLong("parentdecompose"), e -> 1, Integer::sum));
            for (String decIdAndIndex : taskDecIdAndIndex) {
                String[] split = decIdAndIndex.split("_");
                if (split.length == 2) {
                    Integer integer = countMap.get(Long.parseLong(split[0]));
                    this.getModel().setValue("decompose_count", integer, Integer.parseInt(split[1]));
                }
            }
        }
        this.getModel().endInit();
        this.getView().updateView(TO_DEC_ENTRYENTITY);
    }


    /**
     * 获取体系id
     */
    @Override
    public Long getModelId() {
        long modelId = 0L;
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        if (model != null) {
            modelId = model.getLong("id");
        }
        return modelId;
    }

    /**
     * Routes closed-form results by action id: import messages and reload, transfer reload, org
     * selection fill, reminder confirmation and the two job callbacks, which run afterDecompose or
     * afterCancelDecompose through DispatchTaskHelper.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String backKey = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if ("importPage".equals(backKey)) {
            String msg = ResManager.loadKDString("导入成功。", "BgTaskDecomposePlugin_10", "epm-eb-formplugin", new Object[0]);
            // The import form returns the localized success text on success; any other non-null
            // return is shown as a tip.
            if (StringUtils.equals(msg, String.valueOf(returnData))) {
                this.getView().showSuccessNotification(msg);
            } else if (returnData != null) {
                this.getView().showTipNotification(String.valueOf(returnData));
            }
            // 已保存和已分解的 刷新
            String currentRowIndex = this.getPageCache().get("currentRowIndex");
            // After import the current upper row is clicked again so the lower grid reloads the
            // imported records.
            if (StringUtils.isNotEmpty(currentRowIndex) && Integer.parseInt(currentRowIndex) != -1) {
                doEntryRowClick(Integer.parseInt(currentRowIndex));
            }
        } else if ("transfer_callback".equals(backKey)) {
            if (null != returnData && Objects.equals("success", returnData)) {
                this.transferDecompose();
            }
        } else if ("orgSelect".equals(backKey)) {
            if (returnData != null) {
                this.fillOrgData((ListSelectedRowCollection) returnData);
            }
        } else if ("taskmessageremin".equals(backKey) && "taskmessageremin".equals(closedCallBackEvent.getReturnData())) {
            this.getView().showSuccessNotification(ResManager.loadKDString("消息发送成功。",
                    "BgTaskPersonRemindPlugin_2", "epm-eb-formplugin", new Object[0]));
        } else if ("taskDecomposeDispatch".equals(backKey)) {
            DispatchTaskHelper.asynTaskCallBack(closedCallBackEvent, this::afterDecompose, getView());
        } else if ("taskCancelDecomposeDispatch".equals(backKey)) {
            DispatchTaskHelper.asynTaskCallBack(closedCallBackEvent, this::afterCancelDecompose, getView());
        }
    }

    /**
     * 选择组织参照回填录入表格
     */
    private void fillOrgData(ListSelectedRowCollection returnData) {
        List<Long> needCreateRowOrgIds = new ArrayList<>(returnData.size());
        for (ListSelectedRow returnDatum : returnData) {
            Long primaryKeyValue = IDUtils.toLong(returnDatum.getPrimaryKeyValue());
            needCreateRowOrgIds.add(primaryKeyValue);
        }
        EntryGrid entryGrid = this.getControl(DEC_ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        // The F7 was opened from a lower-grid cell, so at least one selected row is expected.
        int selectRow = selectRows[0];
        Object executors = getModel().getValue("executors", selectRow);
        Object supervisors = getModel().getValue("supervisors", selectRow);
        // 删除选择的第一行后新增行，避免携带id等字段造成校验问题
        this.getModel().deleteEntryRow(DEC_ENTRYENTITY, selectRow);

        getModel().beginInit();
        Long userId = UserUtils.getUserId();
        // 批量创建指定行
        int[] rowIndexes = getModel().batchCreateNewEntryRow(DEC_ENTRYENTITY, needCreateRowOrgIds.size());
        getModel().endInit();
        DynamicObject[] orgObjects = BusinessDataServiceHelper.load(SysDimensionEnum.Entity.getMemberTreemodel(),
                "executor.id,owner.id", new QFilter("id", "in", needCreateRowOrgIds).toArray());
        // Duplicate ids keep the first loaded object.
        Map<Long, DynamicObject> orgObjectMap = Arrays.stream(orgObjects).collect(Collectors.toMap(o -> o.getLong("id"), o -> o, (a, b) -> a));

        for (int i = 0; i < rowIndexes.length; i++) {
            DynamicObject orgObject = orgObjectMap.get(needCreateRowOrgIds.get(i));
            getModel().setValue("taskdecid", GlobalIdUtil.genGlobalLongId(), rowIndexes[i]);
            getModel().setValue("org", needCreateRowOrgIds.get(i), rowIndexes[i]);
            getModel().setValue("task", getToDecomposeValueFromPageCache("to_task"), rowIndexes[i]);
            getModel().setValue("manager", userId, rowIndexes[i]);
            // Example: a row with executors [U1] picks orgs O1 and O2, so O1's row keeps [U1] and
            // O2's row gets O2's executor; an org with no loaded record gets empty executors and
            // supervisors.
            if (i != 0 || executors == null || CollectionUtils.isEmpty((MulBasedataDynamicObjectCollection) executors)) {
                executors = orgObject == null ? new Object[0] : new Object[]{orgObject.getLong("executor.id")};
            }
            if (i != 0 || supervisors == null || CollectionUtils.isEmpty((MulBasedataDynamicObjectCollection) supervisors)) {
                supervisors = orgObject == null ? new Object[0] : new Object[]{orgObject.getLong("owner.id")};
            }
            getModel().setValue("executors", executors, rowIndexes[i]);
            getModel().setValue("supervisors", supervisors, rowIndexes[i]);
            getModel().setValue("modifier", userId, rowIndexes[i]);
        }
        this.getPageCache().put("entryChange", "true");
        this.getView().updateView(DEC_ENTRYENTITY);
        setCellEnable();
    }

    /**
     * 从组织已分解记录数据列表中获取已分解的组织
     *
     * @return 已被本记录分解的组织编码
     */
    private Set<String> getExistOrgNumbers() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(DEC_ENTRYENTITY);
        Set<String> selectOrgNumbers = new HashSet<>(entryEntity.size());
        for (DynamicObject dynamicObject : entryEntity) {
            if (dynamicObject.getDynamicObject("org") != null) {
                selectOrgNumbers.add(dynamicObject.getString("org.number"));
            }
        }
        return selectOrgNumbers;
    }

    /**
     * 转交任务
     */
    private void transferDecompose() {
        String currentRowIndex = this.getPageCache().get("currentRowIndex");
        if (StringUtils.isNotEmpty(currentRowIndex) && Integer.parseInt(currentRowIndex) != -1) {
            String currentClickNodeId = this.getPageCache().get("currentClickNodeId");
            if (StringUtils.isNotEmpty(currentClickNodeId)) {
                doTreeNodeClick(currentClickNodeId);
            }
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("转交成功。", "BgTaskDecomposePlugin_34", "epm-eb-formplugin", new Object[0]));
        writeLog("careOf", new MultiLangEnumBridge("转交", "BgTaskDecomposePlugin_37", "epm-eb-formplugin")
                , new MultiLangEnumBridge("任务分解转交成功。", "BgTaskDecomposePlugin_38", "epm-eb-formplugin"));
    }


    /**
     * Opens the import form for the selected upper record after a silent save, so the importer
     * works against stored children rather than unsaved grid edits.
     */
    private void fileImport() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epm_import");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", getModelId());

        String currentRowIndex = this.getPageCache().get("currentRowIndex");
        if (StringUtils.isEmpty(currentRowIndex) || Integer.parseInt(currentRowIndex) == -1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择待分解任务，再操作。", "BgTaskDecomposePlugin_30", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // 保存数据
        this.saveTaskDecompose(false, false);
        this.getPageCache().remove("entryChange");
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(TO_DEC_ENTRYENTITY, Integer.parseInt(currentRowIndex));
        long taskdecid = entryRowEntity.getLong("to_taskdecid");
        showParameter.setCustomParam("taskDecomposeId", taskdecid);
        showParameter.setCaption(ResManager.loadKDString("任务分解 - 导入", "BgTaskDecomposePlugin_11", "epm-eb-formplugin", new Object[0]));
        FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
        showParameter.setFormConfig(formConfig);
        // The import form is given this plugin by class name, which handles the decomposition
        // rows.
        showParameter.addCustPlugin("kd.epm.eb.formplugin.task.importAndExport.TaskDecomposeImport");

        CloseCallBack callBack = new CloseCallBack(this, "importPage");
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);

    }

    /**
     * Returns the lower-grid rows to export, or null after a tip when no model, no selected upper
     * row or no rows exist.
     */
    private DynamicObjectCollection checkData() {
        Object model = getModel().getValue("model");
        if (model == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "BgTaskDecomposePlugin_7", "epm-eb-formplugin", new Object[0]));
            return null;
        }
        String currentRowIndex = this.getPageCache().get("currentRowIndex");
        if (StringUtils.isEmpty(currentRowIndex) || Integer.parseInt(currentRowIndex) == -1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择待分解任务，再操作。", "BgTaskDecomposePlugin_30", "epm-eb-formplugin", new Object[0]));
            return null;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(DEC_ENTRYENTITY);
        if (entryEntity.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无可导出的数据。", "BgTaskDecomposePlugin_31", "epm-eb-formplugin", new Object[0]));
            return null;
        }

        return entryEntity;
    }

    /**
     * Writes one spreadsheet row per lower-grid row, holding org number and name and comma-joined
     * template, executor and supervisor numbers and names, then sends a download URL to the
     * client.
     */
    private void exportData() {
        // 1.参数检验
        DynamicObjectCollection distsInfo = checkData();
        if (distsInfo == null) {
            return;
        }
        // 2.读模板
        BgExcelWriter excelWriter = BgExcelWriter.getInstance().readTemplateByClasspath("datacollection/taskdecompose_export.xlsx");
        modifyTitle(excelWriter);

        List<String> executorNumber = new LinkedList<>();
        List<String> executorName = new LinkedList<>();

        List<String> templateNumber = new LinkedList<>();
        List<String> templateName = new LinkedList<>();

        List<String> supervisorNumber = new LinkedList<>();
        List<String> supervisorName = new LinkedList<>();

        // Data starts at row index 3 because rows 0 to 2 hold the title, hint and header set by
        // modifyTitle.
        excelWriter.setStarPosition(3, 0);
        for (DynamicObject object : distsInfo) {
            DynamicObject org = object.getDynamicObject("org");
            //(设置数据)
            DynamicObjectCollection templates = object.getDynamicObjectCollection("detemplate");
            // The six lists are reused across rows and cleared each time so values never carry
            // over from the previous row.
            templateNumber.clear();
            templateName.clear();
            for (DynamicObject dynamicObject : templates) {
                templateNumber.add(dynamicObject.getString("fbasedataid.number"));
                templateName.add(dynamicObject.getString("fbasedataid.name"));
            }

            DynamicObjectCollection executor = object.getDynamicObjectCollection("executors");
            executorNumber.clear();
            executorName.clear();
            for (DynamicObject dynamicObject : executor) {
                String number = dynamicObject.getDynamicObject("fbasedataid").getString("number");
                // An empty executor or supervisor number or name is written as a localized
                // placeholder so the cell is never blank.
                executorNumber.add(StringUtils.isEmpty(number) ? ResManager.loadKDString("工号为空", "BgTaskDecomposePlugin_15", "epm-eb-formplugin", new Object[0]) : number);
                String name = dynamicObject.getDynamicObject("fbasedataid").getString("name");
                executorName.add(StringUtils.isEmpty(name) ? ResManager.loadKDString("名称为空", "BgTaskDecomposePlugin_16", "epm-eb-formplugin", new Object[0]) : name);
            }

            DynamicObjectCollection supervisor = object.getDynamicObjectCollection("supervisors");
            supervisorNumber.clear();
            supervisorName.clear();
            for (DynamicObject dynamicObject : supervisor) {
                String number = dynamicObject.getDynamicObject("fbasedataid").getString("number");
                supervisorNumber.add(StringUtils.isEmpty(number) ? ResManager.loadKDString("工号为空", "BgTaskDecomposePlugin_15", "epm-eb-formplugin", new Object[0]) : number);
                String name = dynamicObject.getDynamicObject("fbasedataid").getString("name");
                supervisorName.add(StringUtils.isEmpty(name) ? ResManager.loadKDString("名称为空", "BgTaskDecomposePlugin_16", "epm-eb-formplugin", new Object[0]) : name);
            }

            String orgNumber = org == null ? "" : org.getString("number");
            String orgName = org == null ? "" : org.getString("name");
            excelWriter.createRow(new Object[]{
                    orgNumber
                    , orgName
                    , String.join(",", templateNumber)
                    , String.join(",", templateName)
                    , String.join(",", executorNumber)
                    , String.join(",", executorName)
                    , String.join(",", supervisorNumber)
                    , String.join(",", supervisorName)
            });
        }

        String fileName = ResManager.loadKDString("任务分解导出.xlsx", "BgTaskDecomposePlugin_14_repair", "epm-eb-formplugin", new Object[0]);
        String url = excelWriter.getDownloadUrl(fileName);
        // 文件定时删除功能
        ImportAndExportUtil.addTempFileCheck(url, "eb_executetask", ApplicationTypeEnum.BGM.getAppnum(), 10000);
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("download", url);

    }

    /**
     * Fills the template's first sheet: title in row 0, hint in row 1, and eight headers in row 2
     * whose order matches the columns written by exportData, each with a hover comment stating its
     * input rule.
     */
    private void modifyTitle(BgExcelWriter excelWriter) {
        Sheet sheetAt = excelWriter.getWorkbook().getSheetAt(0);
        Drawing draw = sheetAt.createDrawingPatriarch();

        Row row0 = sheetAt.getRow(0);
        row0.getCell(0).setCellValue(ResManager.loadKDString("任务分解", "BgTaskDecomposePlugin_49", "epm-eb-formplugin", new Object[0]));

        Row row1 = sheetAt.getRow(1);
        row1.getCell(0).setCellValue(ResManager.loadKDString("请将鼠标移到灰色标题行查看字段录入要求。", "BgTaskDecomposePlugin_50", "epm-eb-formplugin", new Object[0]));

        Row row2 = sheetAt.getRow(2);
        row2.getCell(0).setCellValue(ResManager.loadKDString("*组织编码", "BgTaskDecomposePlugin_51", "epm-eb-formplugin", new Object[0]));
        row2.getCell(0).setCellComment(getComment(ResManager.loadKDString("必填项，单选，填写组织编码。", "BgTaskDecomposePlugin_52", "epm-eb-formplugin", new Object[0]), draw));

        row2.getCell(1).setCellValue(ResManager.loadKDString("组织名称", "BgTaskDecomposePlugin_53", "epm-eb-formplugin", new Object[0]));
        row2.getCell(1).setCellComment(getComment(ResManager.loadKDString("选填项，单选，主要用于对照编码，此项不进行校验。", "BgTaskDecomposePlugin_54", "epm-eb-formplugin", new Object[0]), draw));

        row2.getCell(2).setCellValue(ResManager.loadKDString("模板编码", "BgTaskDecomposePlugin_68", "epm-eb-formplugin", new Object[0]));
        row2.getCell(2).setCellComment(getComment(ResManager.loadKDString("选填项，多选，填写模板编码，多选请用英文（,）隔开", "BgTaskDecomposePlugin_71", "epm-eb-formplugin", new Object[0]), draw));

        row2.getCell(3).setCellValue(ResManager.loadKDString("模板名称", "BgTaskDecomposePlugin_69", "epm-eb-formplugin", new Object[0]));
        row2.getCell(3).setCellComment(getComment(ResManager.loadKDString("选填项，可多选，主要用于对照编码，此项不进行校验。", "BgTaskDecomposePlugin_58", "epm-eb-formplugin", new Object[0]), draw));

        row2.getCell(4).setCellValue(ResManager.loadKDString("*执行人工号", "BgTaskDecomposePlugin_55", "epm-eb-formplugin", new Object[0]));
        row2.getCell(4).setCellComment(getComment(ResManager.loadKDString("必填项，多选，填写执行人工号，多选请用英文逗号“,”隔开。", "BgTaskDecomposePlugin_56", "epm-eb-formplugin", new Object[0]), draw));

        row2.getCell(5).setCellValue(ResManager.loadKDString("执行人名称", "BgTaskDecomposePlugin_57", "epm-eb-formplugin", new Object[0]));
        row2.getCell(5).setCellComment(getComment(ResManager.loadKDString("选填项，可多选，主要用于对照编码，此项不进行校验。", "BgTaskDecomposePlugin_58", "epm-eb-formplugin", new Object[0]), draw));

        row2.getCell(6).setCellValue(ResManager.loadKDString("监督人工号", "BgTaskDecomposePlugin_59", "epm-eb-formplugin", new Object[0]));
        row2.getCell(6).setCellComment(getComment(ResManager.loadKDString("选填项，多选，填写监督人工号，多选请用英文逗号“,”隔开。", "BgTaskDecomposePlugin_60", "epm-eb-formplugin", new Object[0]), draw));

        row2.getCell(7).setCellValue(ResManager.loadKDString("监督人名称", "BgTaskDecomposePlugin_61", "epm-eb-formplugin", new Object[0]));
        row2.getCell(7).setCellComment(getComment(ResManager.loadKDString("选填项，可多选，主要用于对照编码，此项不进行校验。", "BgTaskDecomposePlugin_62", "epm-eb-formplugin", new Object[0]), draw));
    }

    /**
     * Creates a cell comment on the sheet's drawing with a default anchor and the given text.
     */
    private Comment getComment(String tip, Drawing draw) {
        ClientAnchor clientAnchor = new XSSFClientAnchor();
        Comment comment = draw.createCellComment(clientAnchor);
        RichTextString rtf = new XSSFRichTextString(tip);
        comment.setString(rtf);
        return comment;
    }

    /**
     * Returns false and shows a grid-specific tip when no row is selected; any non-empty selection
     * passes.
     */
    private boolean selectRowCheck(int[] selectRows, String entryEntity) {
        if (selectRows.length == 0) {
            if (DEC_ENTRYENTITY.equals(entryEntity)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条分解任务。", "BgTaskDecomposePlugin_43", "epm-eb-formplugin", new Object[0]));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条待分解任务。", "BgTaskDecomposePlugin_32", "epm-eb-formplugin", new Object[0]));
            }

            return false;
        }
        return true;
    }
}
