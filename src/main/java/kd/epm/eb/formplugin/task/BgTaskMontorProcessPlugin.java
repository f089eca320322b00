/*
 * Backs a task-monitoring sub-form whose entry grid lists one row per matching task process.
 * Loading reads a JSON filter from the form's custom parameters, asks TaskProcessUtil for the
 * processes and keeps those whose status matches the target status. It then resolves user,
 * template and organization names in batch queries and fills the grid inside a beginInit/endInit
 * block, capped at 200000 rows. Loading and export run either directly or through the async task
 * form, which calls back into asyncTask with one of the two action ids. The remind button builds
 * one parameter map per executor of each selected row, enriches it from eb_task and opens a modal
 * message form whose close callback reports success.
 */
package kd.epm.eb.formplugin.task;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.job.viewplugintask.IViewPluginAsyncTask;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskHelper;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.task.SubTaskStatusEnum;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.task.process.TaskProcessUtil;
import kd.epm.eb.formplugin.task.process.pojo.TaskPackage;
import kd.epm.eb.formplugin.task.process.pojo.TaskProcess;
import kd.epm.eb.formplugin.task.process.pojo.TaskProcessFilterInfo;

/**
 * BgTaskMontorProcessPlugin
 * 任务监控子界面
 */
public class BgTaskMontorProcessPlugin extends AbstractListPlugin implements HyperLinkClickListener, EntryGridBindDataListener, IViewPluginAsyncTask {
    /**
     * Grid key shared by style binding, loading, export and the remind action.
     */
    private static final String entryKey = "entryentity";

    /**
     * Action ids passed to showAsyncForm and dispatched back in asyncTask, so both places must use
     * the same strings.
     */
    public static final String LOAD_ENTRY_DATA="LOAD_ENTRY_DATA";
    public static final String EXPORT_DATA = "EXPORT_DATA";

    @Override
    public void initialize() {
        super.initialize();
        // Registering the grid listeners here makes every data binding call entryGridBindData,
        // which applies the closed-task styling.
        EntryGrid entryGrid = this.getControl(entryKey);
        entryGrid.addHyperClickListener(this);
        entryGrid.addDataBindListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The "remind" control is routed to click, and toolbar items under advcontoolbarap are
        // routed to itemClick.
        this.addClickListeners("remind");
        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The custom parameter ASYNC must equal "NEED_ASYNC" to defer loading to the async form;
        // any other value, including null, loads synchronously.
        Object asyncObject = getView().getFormShowParameter().getCustomParam("ASYNC");
        if ("NEED_ASYNC".equals(asyncObject)){
            showAsyncForm(this, LOAD_ENTRY_DATA);
        }else{
            loadEntryData();
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Styling runs on each bind, so it covers whatever rows the grid currently holds.
        setUnableTaskFontColor();
    }

    /**
     * Greys the taskname cell of each row whose subtaskstatus equals the CLOSE value; with no
     * rows, or no matching rows, no style call is made.
     */
    private void setUnableTaskFontColor(){
        int rowCount = this.getModel().getEntryRowCount(entryKey);
        if (rowCount <= 0){
            return;
        }
        List<CellStyle> styleList = new ArrayList<>(16);
        for (int i = 0; i < rowCount; i++) {
            if (SubTaskStatusEnum.CLOSE.getValue().equals(this.getModel().getValue("subtaskstatus", i))){
                CellStyle style = new CellStyle();
                style.setFieldKey("taskname");
                style.setRow(i);
                style.setForeColor("#999999");
                styleList.add(style);
            }
        }
        if (!(styleList.isEmpty())){
            EntryGrid control = (EntryGrid) getControl(entryKey);
            control.setCellStyle(styleList);
        }
    }

    /**
     * Returns without changing the grid when no filter parameter is present or no process passes
     * the status check.
     */
    public void loadEntryData() {
        TaskProcessFilterInfo taskProcessFilter = getTaskProcessFilter();
        if (taskProcessFilter == null) {
            return;
        }
        // Both ids fall back to 0 when their custom parameters are empty.
        Long modelId = getModelId();
        Long bizModelId = getBizModelId();
        Map<Long, TaskPackage> taskPackage = TaskProcessUtil.getSelTaskPackage(taskProcessFilter.getTaskPackageIds());
        // 主体+表
        List<TaskProcess> taskProcessInfo = TaskProcessUtil.getRefTaskProcessInfoByPackage(taskPackage, modelId,bizModelId, taskProcessFilter, true, true);
        // 处理状态
        Date nowDate = TaskProcessUtil.getNowDate();
        // Every process is checked against the same nowDate, so all statuses are judged at one
        // instant.
        List<TaskProcess> taskProcessList = taskProcessInfo.stream().filter(taskProcess -> TaskProcessUtil.checkMatchStatus(taskProcess, nowDate, taskProcessFilter.getTargetStatus())).collect(Collectors.toList());
        if (taskProcessList.isEmpty()) {
            return;
        }
        // 关联信息
        Set<Long> refUserIds = new HashSet<>(16);
        // Org and template maps first get their ids as keys with null values, and the batch
        // queries below then replace those values; an id the query does not return keeps null and
        // becomes a null name in the row.
        Map<Long, String> refOrgInfo = new HashMap<>(16);
        Map<Long, String> refOrgNumber = new HashMap<>(16);
        Map<Long, String> refTempInfo = new HashMap<>(16);

        for (TaskProcess taskProcess : taskProcessList) {
            refOrgInfo.put(taskProcess.getOrgId(), null);
            if (taskProcess.getExecUsersId() != null) {
                refUserIds.addAll(taskProcess.getExecUsersId());
            }
            if (taskProcess.getWatchUsersId() != null) {
                refUserIds.addAll(taskProcess.getWatchUsersId());
            }
            refTempInfo.put(taskProcess.getTempId(), null);
        }

        // One cached load covers all executor and watcher ids; the resulting map is handed to
        // fillMultiBaseData for the executors and watchers fields.
        Map<Object, DynamicObject> refUserInfo = BusinessDataServiceHelper.loadFromCache("bos_user", "id,number,name", new QFilter("id", "in", refUserIds).toArray());
        QueryServiceHelper.query("eb_templateentity", "id,name", new QFilter("id", "in", refTempInfo.keySet()).toArray()).forEach(obj -> refTempInfo.put(obj.getLong("id"), obj.getString("name")));
        // Org names and numbers come from the Entity dimension's member tree model and are keyed
        // by the same id.
        QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreemodel(), "id,name,number", new QFilter("id", "in", refOrgInfo.keySet()).toArray()).forEach(obj -> {
            refOrgInfo.put(obj.getLong("id"), obj.getString("name"));
            refOrgNumber.put(obj.getLong("id"), obj.getString("number"));
        });
        // 填充数据
        this.getModel().getDataEntity(true);
        // The rebuild runs between beginInit and endInit, which holds back per-field change
        // handling. updateCache and updateView then push the finished rows to the client.
        getModel().beginInit();
        getModel().deleteEntryData(entryKey);
        DynamicObjectCollection entryRows = getModel().getEntryEntity(entryKey);
        // Count starts at 1 and is incremented after every process, so a row is added only while
        // the count is below 200000. With exactly 200000 processes, 199999 rows are added, the
        // final count is 200001, and the tip is shown.
        Count count = new Count(1);

        taskProcessList.forEach(process -> {
            if (count.getCount() < 200000) {
                DynamicObject newRow = entryRows.addNew();
                newRow.set("tasklistname", process.getTaskInfo().getTaskPackage().getName());
                newRow.set("taskname", process.getTaskInfo().getName());
                newRow.set("subtaskstatus", process.getTaskInfo().getSubTaskStatus().getValue());
                newRow.set("orgname", refOrgInfo.get(process.getOrgId()));
                newRow.set("templatename", refTempInfo.get(process.getTempId()));
                newRow.set("state", process.getStatus());
                newRow.set("taskid", process.getTaskInfo().getId());
                newRow.set("orgnumber", refOrgNumber.get(process.getOrgId()));
                TaskProcessUtil.fillMultiBaseData(newRow, "executors", process.getExecUsersId(), refUserInfo);
                TaskProcessUtil.fillMultiBaseData(newRow, "watchers", process.getWatchUsersId(), refUserInfo);
            }
            count.addOne();
        });
        // The final count equals the number of processes plus one.
        if (count.getCount() > 200000) {
            this.getView().showTipNotification(ResManager.loadKDString("数据量太大，仅展示200000行。", "BgTaskMontorProcessPlugin_1",
                    "epm-eb-formplugin", new Object[0]));
        }
        getModel().endInit();
        this.getModel().updateCache();
        this.getView().updateView(entryKey);
    }

    /**
     * 工具条监听
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Export always goes through the async form, which reaches exportRowData via asyncTask.
        if ("exportdata".equals(itemKey)){
            showAsyncForm(this, EXPORT_DATA);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("remind".equals(key)) {
            remindUser();
        }
    }

    /**
     * 导出
     */
    public void exportRowData() {
        // Hands the form name, grid key and view to ImportAndExportUtil, together with the field
        // keys taskid and subtaskstatus.
        ImportAndExportUtil.exportEntryData(getView().getFormShowParameter().getFormName(),
                entryKey,
                getView(),
                Sets.newHashSet("taskid","subtaskstatus"),
                null);
    }



    /**
     * 提醒执行人
     *
     */
    private void remindUser() {
        EntryGrid entryGrid = this.getControl(entryKey);
        // Selected indices are used directly as positions in the entry collection.
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.
                            loadKDString("请选择要操作的行。", "BgTaskMontorProcessPlugin_2", "epm-eb-formplugin", new Object[0]));
            return;
        }
        DynamicObjectCollection entryRows = getModel().getEntryEntity(entryKey);
        Set<Long> refUserIds = new HashSet<>(16);
        List<Map<String, String>> paramsList = new ArrayList<>();
        // Rows with a null executors collection are skipped, and rows with an empty one add
        // nothing.
        for (int index : selectRows) {
            DynamicObject row = entryRows.get(index);
            DynamicObjectCollection executors = row.getDynamicObjectCollection("executors");
            if (executors == null) {
                continue;
            }
            executors.forEach(obj -> refUserIds.add(obj.getLong("fbasedataid_id")));
            String taskid = row.getString("taskid");
            String orgname = row.getString("orgname");
            String orgnumber = row.getString("orgnumber");
            // One uuid per selected row is shared by every executor's map for that row.
            String id= StrUtils.getSimpleUuidIdString();
            executors.forEach(e->{
                Map<String, String> param = new HashMap<>();
                param.put("id",id);
                param.put("taskid",taskid);
                param.put("receiver",e.getString("fbasedataid_id"));
                param.put("org.number",orgnumber);
                param.put("org.name",orgname);
                paramsList.add(param);
            });
        }
        // Task ids can repeat when a row has several executors or several rows share a task; one
        // query with an in filter fetches each task once.
        Long[] taskids = paramsList.stream().map(e -> Long.valueOf(e.get("taskid"))).toArray(Long[]::new);
        List<DynamicObject> task = QueryServiceHelper.query("eb_task",
                "id,name,number,org.name,org.number,model.id,model.shownumber,model.name,tasklist.catalog,tasklist.datatype.name," +
                        "tasklist.datatype.number, tasklist.id,tasklist.model.name,tasklist.model.shownumber,tasklist.name,tasklist.number," +
                        "tasklist.version.name, tasklist.version.number,tasklist.year.name,tasklist.year.number,tasklist.org.name,tasklist.org.number",
                new QFilter[]{new QFilter("id", "in", taskids)});
        // Enrichment runs before the empty check. When refUserIds is empty, paramsList is also
        // empty, because both are filled from the same executors, so nothing is enriched.
        setParamsList(paramsList,task);
        if(refUserIds.isEmpty()){
            this.getView().showTipNotification(ResManager.
                    loadKDString("当前选择行的执行人为空。","BgTaskMontorProcessPlugin_3", "epm-eb-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter=new FormShowParameter();
        formShowParameter.setFormId("eb_taskmessage_send");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(Boolean.TRUE);
        // The parameter maps travel to the message form as one JSON string, together with this
        // form's model id.
        formShowParameter.setCustomParam("parentParamsValues", JSON.toJSONString(paramsList));
        formShowParameter.setCustomParam("modelId",this.getModelId());
        // The action id must match the one checked in closedCallBack.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "taskmessageremin"));
            this.getView().showForm(formShowParameter);
    }


    /**
     * 给paramsList集合赋值
     *
     * @param paramsList,task
     */
    private void setParamsList(List<Map<String, String>> paramsList,List<DynamicObject> task) {
        for (Map<String, String> params : paramsList) {
            // Tasks are matched by comparing string ids, and the first match supplies the task and
            // model details.
            List<DynamicObject> dynamicObjects = task.stream().filter(e -> e.getString("id").equals(params.get("taskid"))).collect(Collectors.toList());
            DynamicObject dy = dynamicObjects.get(0);
            String taskname = dy.getString("name");
            String modelNumber = dy.getString("model.shownumber");
            String modelName = dy.getString("tasklist.model.name");
            String datatypeNubmer = dy.getString("tasklist.datatype.number");
            String datatypeName = dy.getString("tasklist.datatype.name");
            String yearNumber = dy.getString("tasklist.year.number");
            String yearName = dy.getString("tasklist.year.name");
            String versionNumber = dy.getString("tasklist.version.number");
            String versionName = dy.getString("tasklist.version.name");
            String catalog = dy.getString("tasklist.catalog");
            String modelId = dy.getString("model.id");

            // The sender is the current user, and the same sender id is written into every map.
            String sendId = UserUtils.getUserId().toString();
            params.put("sendid", sendId);
            params.put("model.number", modelNumber);
            params.put("model.name", modelName);
            params.put("datatype.number", datatypeNubmer);
            params.put("datatype.name", datatypeName);
            params.put("year.number", yearNumber);
            params.put("year.name", yearName);
            params.put("version.number", versionNumber);
            params.put("version.name", versionName);
            params.put("catalog", catalog);
            params.put("taskname", taskname);
            params.put("modelId",modelId);
        }
    }

    /**
     * 任务过滤参数
     *
     * @return
     */
    public TaskProcessFilterInfo getTaskProcessFilter() {
        // The filter arrives as JSON under taskProcessFilter. An empty value yields null, which
        // makes loadEntryData do nothing.
        String paramStr = (String) getView().getFormShowParameter().getCustomParam("taskProcessFilter");
        if (notEmpty(paramStr)) {
            return SerializationUtils.fromJsonString(paramStr, TaskProcessFilterInfo.class);
        }
        return null;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The async form's close event is consumed first; only other closes reach the remind
        // check.
        if (ViewPluginTaskHelper.defaultAsyncCallBack(closedCallBackEvent,getView())) {
            return;
        }
        // Success shows only when both the action id and the returned data equal
        // "taskmessageremin"; closing the message form with any other return shows nothing.
        if ("taskmessageremin".equals(actionId) && "taskmessageremin".equals(closedCallBackEvent.getReturnData())) {
            this.getView().showSuccessNotification(ResManager.
                    loadKDString("消息发送成功。", "BgTaskPersonRemindPlugin_2", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public Long getModelId() {
        // An empty parameter gives 0. A non-numeric string makes Long.valueOf throw
        // NumberFormatException.
        String idStr = (String) getFormCustomParam("modelId");
        if (isEmpty(idStr)) {
            return 0L;
        }
        return Long.valueOf(idStr);
    }

    public Long getBizModelId() {
        String idStr = (String) getFormCustomParam("bizModelId");
        if (isEmpty(idStr)) {
            return 0L;
        }
        return Long.valueOf(idStr);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {}

    @Override
    public void asyncTask(String actionIdString, Map<String, Object> paramMap){
        switch (actionIdString){
            case LOAD_ENTRY_DATA:
                loadEntryData();
                break;
            case EXPORT_DATA:
                exportRowData();
                break;
            default:break;
        }
    }
}
