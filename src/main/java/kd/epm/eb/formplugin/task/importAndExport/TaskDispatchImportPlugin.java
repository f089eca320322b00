/*
 * Imports budget task dispatches from an uploaded Excel sheet into eb_taskdispatchsave records for
 * one task package. When the confirm button is clicked, the code first loads lookup maps of
 * sub-task names, organization numbers and enabled user numbers. It then reads the first sheet of
 * the first uploaded workbook, starting at row index 3, and checks the task, organization,
 * executor and supervisor cells. Each row that fails is copied, with its message, into an error
 * workbook offered for download. Rows that pass are grouped by task name and organization id, and
 * save writes each task group by updating or creating dispatch records. The upload listeners keep
 * the uploaded file URLs as a JSON list in the page cache, and the column layout is built once and
 * cached there too.
 */
package kd.epm.eb.formplugin.task.importAndExport;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.task.TaskDispatchSaveSourceEnum;
import kd.epm.eb.common.enums.task.TaskDispatchStatusEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.common.utils.task.TaskDispatchService;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 任务下达导入
 */
public class TaskDispatchImportPlugin extends AbstractFormPlugin implements UploadListener {
    /**
     * Page-cache key for the Base64-serialized ImportEntity, so the column layout is built once
     * per page rather than on each click.
     */
    private static final String CACHE_TEMPLATEDATA = "templateDataCache";

    protected static Log log = LogFactory.getLog(TaskDispatchImportPlugin.class);

    /**
     * Rebuilt from the cached template on every click, so it is set before importData or
     * loadTemplate runs.
     */
    private FileImportUtils fileImportUtils;

    private Map<String, Map<String, Map<String, Object>>> saveDatas = null; // taskName -> 组织id -> 行数据
    /**
     * Sub-task name to id for the current task package, filled at the start of each import;
     * checkTask and save both read it.
     */
    private Map<String, Long> subTasks;
    /**
     * Organization number to member id in the current model and view, filled at the start of each
     * import.
     */
    private Map<String,Long> entitys=null;
    /**
     * Enabled user number to user id, shared by the executor and supervisor checks.
     */
    private Map<String,Long> employees=null;

    /**
     * Upper bound on data rows; parseData throws before saving anything once a sheet has more rows
     * than this.
     */
    private  final static int  Max_Import_Row = 100000;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // btnok starts the import and btndownload builds the blank template.
        this.addClickListeners("btnok", "btndownload");
        AttachmentPanel attach = this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Hides the newandcover option and relabels the new option; save always appends
        // organizations that have no record and updates those that do.
        this.getView().setVisible(Boolean.FALSE, new String[]{"newandcover"});
        FieldEdit edit = (FieldEdit)this.getView().getControl("new");
        edit.setCaption(ResManager.getLocaleString("追加并更新","TaskDispatchImportPlugin_33","epm-eb-formplugin"));
        Map<String, Object> dataMap = new HashMap(16);
        // Limits the attachment panel to one file; importData parses only the first workbook in
        // any case.
        dataMap.put("maxatmcount",1);
        this.getView().updateControlMetadata("attachmentpanelap", dataMap);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final String key = ((Control) evt.getSource()).getKey();
        // The helper is bound to the column layout before either branch, because the template
        // download needs it as well.
        fileImportUtils = FileImportUtils.getInstance(this.getTemplateData());
        if ("btnok".equals(key)) {
            this.importData();
        }else if ("btndownload".equals(key)) {
            this.loadTemplate();
        }
    }

    private void importData() {
        try {
            // Lookup maps are loaded before the file is read, so every row is checked against the
            // same snapshot of tasks, organizations and users.
            this.subTasks = this.getSubTasks();
            this.entitys = this.getEntitys();
            this.employees = this.getEmployee();
            // 获取上传文件
            final List<XSSFWorkbook> workbooks =  this.getXSSFWorkbook(this.getInportStreams());
            // The returned code is "1" when all rows were saved, "2" when some rows failed but at
            // least one task group was saved, "3" when nothing was saved, and "0" when the first
            // data row is empty.
            String message = this.parseData(workbooks.get(0));
            String tip = ResManager.loadKDString("导入成功","TaskDispatchImportPlugin_0","epm-eb-formplugin");
            if ("1".equals(message)) {
                // On full success the parent view is notified and sent the form action before this
                // dialog closes; every other outcome keeps the dialog open with a tip.
                this.getView().getParentView().showSuccessNotification(tip);
                this.getView().sendFormAction(this.getView().getParentView());
                this.getView().close();
                return;
            } else if ("2".equals(message)) { //部分导入成功
                tip = ResManager.loadKDString("部分导入失败，详细信息请查看错误日志。","TaskDispatchImportPlugin_1","epm-eb-formplugin");
            } else if ("3".equals(message)) {
                tip = ResManager.loadKDString("导入失败，请查看失败详情。","TaskDispatchImportPlugin_34","epm-eb-formplugin");
            }else {
                tip =ResManager.loadKDString("未找到起始行数据。","TaskDispatchImportPlugin_3","epm-eb-formplugin");
            }
            this.getView().showTipNotification(tip);
            return;
        } catch (final Exception e) {
            // Any failure, including business exceptions thrown while validating or saving, is
            // logged and rethrown as a KDBizException carrying the same message.
            log.error(e.getMessage());
            throw new KDBizException(e.getMessage());
        }
    }

    private Map<String,Long> getSubTasks() {
      // When two sub-tasks share a name, the first one returned wins, so a row naming it always
      // targets that sub-task.
      return QueryServiceHelper.query("eb_task", "id,name", new QFilter("tasklist","=",this.getTaskListId()).toArray())
                .stream().collect(Collectors.toMap(e->e.getString("name"), e->Long.parseLong(e.get("id").toString()),(v1,v2)->v1));
    }

    private String parseData(final XSSFWorkbook workbook) {
        final XSSFSheet sheet = workbook.getSheetAt(0);
        // A sheet that fails the template check is rejected before any row is read.
        if (!fileImportUtils.checkTemplate(sheet)) {
            throw new KDBizException(ResManager.loadKDString("模板存在错误，请检查模板。","TaskDispatchImportPlugin_4","epm-eb-formplugin"));
        }
        final XSSFWorkbook errorBook = new XSSFWorkbook();
        fileImportUtils.createImportSheetIndex(errorBook, 1);

        this.saveDatas = new HashMap<>(16);
        // Becomes "1" once any row fails; together with whether saveDatas ends up non-empty, it
        // selects the code returned at the end.
        String errorTarget = "0";
        // Data is read from row index 3, and reading stops at the first row that isNullRow treats
        // as empty, so rows after a blank row are ignored.
        int rowIndex = 3;
        if (fileImportUtils.isNullRow(fileImportUtils.getRow(sheet, rowIndex))) {
            return "0";
        }
        //读取文件
        while (!fileImportUtils.isNullRow(fileImportUtils.getRow(sheet, rowIndex))) {
            // 最多导入100000条数据
            if (rowIndex > 2 + Max_Import_Row) {
                // rowIndex equals 2 plus the number of data rows reached, so with a limit of
                // 100000 the throw happens on reaching the 100001st data row (index 100003);
                // saving happens only after the loop, so nothing is written.
                throw new KDBizException(ResManager.loadResFormat("最多支持导入%1条记录。","TaskDispatchImportPlugin_37","epm-eb-formplugin", Max_Import_Row));
            }

            final Row row = fileImportUtils.getRow(sheet, rowIndex);
            final Row errorRow = fileImportUtils.createErrorRowByTemplate(errorBook, row);
            final Map<String, Object> saveData = new HashMap<>(8);
            Cell cell = null;
            int cellNum = 0;
            //校验子任务
            cell = fileImportUtils.getCell(row, cellNum);
            // Each check returns an empty string on success and puts its value into saveData; the
            // first failing check writes its message and skips the row, so later columns of that
            // row are not checked.
            String errorTip = this.checkTask(cell, saveData);
            if (StringUtils.isNotEmpty(errorTip)) {
                fileImportUtils.writeErrorTip(errorRow, errorTip);
                errorTarget = "1";
                rowIndex++;
                continue;
            }
            // Read again because checkTask stored only the name, and checkEntity needs it to
            // detect a repeated organization within the same task.
            String taskName = fileImportUtils.getCellStringValue(cell);
            //校验组织
            cellNum = 1;
            cell = fileImportUtils.getCell(row, cellNum);
            errorTip = this.checkEntity(taskName,cell, saveData);
            if (StringUtils.isNotEmpty(errorTip)) {
                fileImportUtils.writeErrorTip(errorRow, errorTip);
                errorTarget = "1";
                rowIndex++;
                continue;
            }
            //校验执行人
            cellNum = 3;
            // Column 2 holds the organization name and is never read; column 3 holds executor
            // numbers.
            cell = fileImportUtils.getCell(row, cellNum);
            errorTip = this.checkExecutor(cell, saveData);
            if (StringUtils.isNotEmpty(errorTip)) {
                fileImportUtils.writeErrorTip(errorRow, errorTip);
                errorTarget = "1";
                rowIndex++;
                continue;
            }

            //校验监督人
            cellNum = 5;
            // Column 5 holds supervisor numbers; columns 4 and 6 are names kept only for
            // reference.
            cell = fileImportUtils.getCell(row, cellNum);
            errorTip = this.checkSupervisor(cell, saveData);
            if (StringUtils.isNotEmpty(errorTip)) {
                fileImportUtils.writeErrorTip(errorRow, errorTip);
                errorTarget = "1";
                rowIndex++;
                continue;
            }


            // Only rows that pass every check reach this point; they are grouped by task name and
            // keyed by organization id as a string, the same form checkEntity uses to find a
            // repeat.
            saveDatas.computeIfAbsent(saveData.get("taskName").toString(), e->new HashMap<>())
                    .put(saveData.get("distorg").toString(), saveData);
            rowIndex++;
        }

        // 写入错误日志
        if ("1".equals(errorTarget)) {
            // The error workbook is offered for download before anything is saved.
            this.loadErrorLog(errorBook);
        }

        // Each task group is saved by its own save call, and the rows within a group come in no
        // fixed order.
        saveDatas.forEach((taskName,taskSaveData)->save(taskName, taskSaveData.values()));

        // Example: two valid rows and one failing row give errorTarget "1" and a non-empty
        // saveDatas, so "2" is returned; if every row fails, saveDatas stays empty and "3" is
        // returned.
        if(saveDatas.size() > 0){
            if ("0".equals(errorTarget)) {
                return "1";
            } else {
                return "2";
            }
        }
        return "3";
    }

    private  String checkTask(Cell cell, Map<String, Object> saveData) {
        final String value = fileImportUtils.getCellStringValue(cell);
        if (StringUtils.isEmpty(value)) {
            return ResManager.loadKDString("任务名称为必填项。","TaskDispatchImportPlugin_35","epm-eb-formplugin");
        }
        // Names are compared exactly as read from the cell against the names loaded by
        // getSubTasks.
        if(!subTasks.containsKey(value)) {
            return ResManager.loadKDString("当前任务包下不存在该子任务名称。","TaskDispatchImportPlugin_36","epm-eb-formplugin");
        }
        saveData.put("taskName",value);
        return "";
    }

    private String checkEntity(String taskName,Cell cell, Map<String, Object> saveData) {
        final String value = fileImportUtils.getCellStringValue(cell);
        if (StringUtils.isEmpty(value)) {
            return ResManager.loadKDString("组织编码为必填项。","TaskDispatchImportPlugin_5","epm-eb-formplugin");
        }
        if(!entitys.containsKey(value)) {
            // The message names the model and the view from which the organization list was drawn.
            return ResManager.loadResFormat("%1的%2下不存在该组织。","TaskDispatchImportPlugin_6","epm-eb-formplugin",this.getModelName(),this.getViewName());
        }

        // A repeat is checked only against rows already accepted for the same task, so one
        // organization may appear once under each task, and a row rejected for a later column does
        // not block a following row with that organization.
        Long entityId = entitys.get(value);
        // 同一任务中下达组织不能重复
        if(saveDatas.get(taskName) != null && saveDatas.get(taskName).containsKey(entityId.toString())) {
            return ResManager.loadKDString("文件中存在相同的组织。","TaskDispatchImportPlugin_8","epm-eb-formplugin");
        }
        // Stored as a Long; later code reads it back through toString and IDUtils.toLong.
        saveData.put("distorg", entityId);
        return "";
    }

    private String checkExecutor(Cell cell, Map<String, Object> saveData) {
        final String value = fileImportUtils.getCellStringValue(cell);
        if (StringUtils.isEmpty(value)) {
            // An empty executor cell is not an error and leaves no executors key, so save clears
            // the executors of a record that is not yet dispatched.
            return "";
        }
        List<Long> executorIds = new ArrayList<>(10);//执行人
        StringBuilder msg = new StringBuilder();
        // Executor numbers are split only on ASCII commas and kept in cell order, repeats
        // included.
        String[] split = value.split(",");
        for(String employ:split){
            if (!employees.containsKey(employ)) {
                // Each unknown number adds its own message, and all of them are returned together
                // so the error row lists every bad number.
                msg.append(ResManager.loadResFormat("执行人不存在编码为%1的员工。","TaskDispatchImportPlugin_10","epm-eb-formplugin",employ));
            }else {
                executorIds.add(employees.get(employ));
            }
        }
        // Any unknown number fails the whole cell; no partial executor list is stored.
        if (StringUtils.isNotEmpty(msg.toString())) {
            return msg.toString();
        }
        saveData.put("executors",executorIds);
        return "";
    }

    private String checkSupervisor(Cell cell, Map<String, Object> saveData) {
        final String value = fileImportUtils.getCellStringValue(cell);
        if (StringUtils.isEmpty(value)) {
            // An empty supervisor cell passes and stores nothing, so save leaves the record with
            // no supervisor entries.
            return "";
        }
        // A full-width comma is rejected outright rather than split, since splitting on ASCII
        // commas would read it as part of one number.
        if (value.contains("，")) {
            return ResManager.loadKDString("多个监督人请用英文半角逗号(,)隔开。","TaskDispatchImportPlugin_12","epm-eb-formplugin");
        }
        String[] split = value.split(",");
        List<Long> ids = new ArrayList<>(10);
        List<String> errorNum = new ArrayList<>(10);
        for(String s:split){
            if(employees.containsKey(s)) {
                // Repeated numbers, or different numbers for the same user, add the id once;
                // "A,B,A" yields two entries.
                if(!ids.contains(employees.get(s))) { // 去除重复的
                    ids.add(employees.get(s));
                }
            }else {
                errorNum.add(s);
            }
        }
        if(errorNum.size() > 0) {
            // All unknown numbers are joined into one message; for example, "A,X,Y" with X and Y
            // unknown reports "X,Y".
            return ResManager.loadResFormat("监督人不存在员工“%1”。","TaskDispatchImportPlugin_13","epm-eb-formplugin",String.join(",",errorNum));
        }
        saveData.put("supervisor",ids);
        return "";
    }

    /**
     * 保存数据
     */
    private void save(String taskName,Collection<Map<String, Object>> saveDatas) {
        // One user and one timestamp are used for every record of this task, so creation and
        // modification stamps match.
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        Long taskId = this.subTasks.get(taskName);
        // The task package id comes straight from the form parameter that getTaskListId also
        // reads.
        Long taskListId = Convert.toLong(this.getView().getFormShowParameter().getCustomParam("taskListId"));

        // 自定义组织中已经存在的任务下达过程
        Set<Long> importOrgIds = saveDatas.stream().map(e->IDUtils.toLong(e.get("distorg"))).collect(Collectors.toSet());
        // Only records already tied to this sub-task and one of the imported organizations are
        // loaded; other organizations of the task are untouched.
        Map<Long, DynamicObject> hasExistEntitys = this.getHasExistEntity(taskId,importOrgIds); // key 组织id
        List<DynamicObject> objects = new ArrayList<>(10);

        Map<Long, Set<Long>> orgToSupervisorMap = new HashMap<>(16);
        for (final Map<String, Object> saveData : saveDatas) {
            Long orgId = IDUtils.toLong(saveData.get("distorg"));
            DynamicObject object = hasExistEntitys.get(orgId);
            if (object != null) { // origin
                final TaskDispatchSaveSourceEnum sourceType = TaskDispatchSaveSourceEnum.getEnumByValue(object.getString("sourcetype"));
                // Records whose source is the task package keep their settings: the imported row
                // for that organization is dropped and gets no entry in orgToSupervisorMap.
                if (TaskDispatchSaveSourceEnum.TASK_PACKAGE == sourceType) { // 任务包的跳过
                    continue;
                }
            } else {
                // New records are created with status "0", so the executor block below always
                // fills them.
                object = BusinessDataServiceHelper.newDynamicObject("eb_taskdispatchsave");
                object.set("task", taskListId);
                object.set("taskid", taskId);
                object.set("rangevalue", "10");   //组织范围
                object.set("creater", userId);
                object.set("createdate", now);
                // 状态未下达
                object.set("taskstatus", "0");
                // 来源任务管理
                object.set("sourcetype", "1");
                object.set("distorg", orgId);
            }

            // Modifier and modification date are set on both new and existing records.
            object.set("modifier", userId);
            object.set("modifydate", now);

            // 更新执行人，已下达的不更新
            boolean isDispatched = TaskDispatchStatusEnum.DISPATCHED.getValue().equals(object.getString("taskstatus"));
            // Dispatched records keep their executors; on other records the list is replaced
            // wholesale by the imported ids, and an empty executor cell leaves it empty.
            if(!isDispatched) {
                DynamicObjectCollection executors = object.getDynamicObjectCollection("executors");
                executors.clear();
                Object executorValue = saveData.get("executors");
                if (executorValue instanceof List<?>) {
                    List<Long> executorIds = (List<Long>) executorValue;
                    executorIds.forEach(id -> {
                        executors.addNew().set("fbasedataid_id", id);
                    });
                }
            }

            // 更新监督人
            DynamicObjectCollection entryEntity = object.getDynamicObjectCollection("entryentity");
            // Supervisor entries are always replaced, even on dispatched records, and are numbered
            // from 1 in cell order.
            entryEntity.clear();
            // Each saved organization gets a set here, empty when its cell was empty, so
            // updateDispatchedSupervisors also receives that organization.
            Set<Long> orgToSupervisorIds = orgToSupervisorMap.computeIfAbsent(orgId, e->new HashSet<>());
            Object supervisorValue = saveData.get("supervisor");
            if (supervisorValue instanceof List<?>) {
                List<Long> supervisorIds = (List<Long>) supervisorValue;
                int seq = 1;
                for (Long supervisorId : supervisorIds) {
                    DynamicObject entry = entryEntity.addNew();
                    entry.set("supervisor", supervisorId);
                    entry.set("seq", seq++);
                    // 记录组织对应的监督人
                    orgToSupervisorIds.add(supervisorId);
                }
            }

            objects.add(object);
        }
        // 检查当前任务是否超过任务下达最大的分配数量
        TaskDispatchService dispatchService = TaskDispatchService.getInstance();
        // The checked set holds the organizations that already had a record for the task,
        // including skipped task-package ones, plus those of records about to be saved; the check
        // runs before anything is written.
        Set<Long> orgIds = new HashSet<>(hasExistEntitys.keySet());
        objects.forEach(d -> orgIds.add(d.getLong("distorg.id")));
        dispatchService.checkTaskDispatchProcessCountLimit(
                Collections.singletonMap(taskId, orgIds));

        // All records of this task are written in one call, after which the supervisor relations
        // for the organizations in orgToSupervisorMap are updated.
        SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
        // 更新下达的组织对应的监督人监督关系
        dispatchService.updateDispatchedSupervisors(Collections.singleton(taskId), orgToSupervisorMap);
    }

    /**
     * 下载模板
     */
    private void loadTemplate() {
        // Builds the empty template from the cached layout and sends a download action only when a
        // URL comes back.
        final String url = fileImportUtils.saveFileAsUrl(fileImportUtils.createImportTemplate(),
                ResManager.loadKDString("任务下达—模板", "TaskDispatchImportPlugin_14", "epm-eb-formplugin"));
        if (StringUtils.isNotEmpty(url)) {
            this.getView().getService(IClientViewProxy.class).addAction("download", url);
        }
    }


    private void loadErrorLog(XSSFWorkbook errorBook) {
        final String url = fileImportUtils.saveFileAsUrl(errorBook, ResManager.loadKDString("错误数据详情", "TaskDispatchImportPlugin_15", "epm-eb-formplugin"));
        // The error workbook is saved as a file, and its URL is sent to the client as a download.
        this.getView().getService(IClientViewProxy.class).addAction("download", url);
    }

    protected ImportEntity getTemplateData() {
        String cache = this.getPageCache().get(CACHE_TEMPLATEDATA);
        // The cached copy is returned when present; otherwise the layout is built and stored for
        // later clicks.
        if (cache != null) {
            return (ImportEntity) SerializationUtils.deSerializeFromBase64(cache);
        }
        ImportEntity importEntity = prepareTemplateData();
        this.getPageCache().put(CACHE_TEMPLATEDATA, SerializationUtils.serializeToBase64(importEntity));
        return importEntity;
    }

    private ImportEntity prepareTemplateData() {
        ImportEntity importData = new ImportEntity();
        // LinkedHashMap keeps keys "0" to "6" in column order; parseData reads only columns 0, 1,
        // 3 and 5.
        Map<String, Header> headerMap = new LinkedHashMap<>(16);
        headerMap.put("0", new Header(ResManager.loadKDString("*任务名称", "TaskDispatchExportPlugin_17", "epm-eb-formplugin"), ResManager.loadKDString("必填项，单选，填写任务名称", "TaskDispatchExportPlugin_16", "epm-eb-formplugin")));
        headerMap.put("1", new Header(ResManager.loadKDString("*组织编码", "TaskDispatchImportPlugin_16", "epm-eb-formplugin"), ResManager.loadKDString("必填项，单选，填写组织编码", "TaskDispatchImportPlugin_17", "epm-eb-formplugin")));
        headerMap.put("2", new Header(ResManager.loadKDString("~组织名称", "TaskDispatchImportPlugin_18", "epm-eb-formplugin"), ResManager.loadKDString("选填项，单选，主要用于对照编码，此项不进行校验", "TaskDispatchImportPlugin_19", "epm-eb-formplugin")));
        headerMap.put("3", new Header(ResManager.loadKDString("任务执行人工号", "TaskDispatchExportPlugin_7", "epm-eb-formplugin"), ResManager.loadKDString("选填项，可多选，多选请用英文逗号(,)把员工编号隔开", "TaskDispatchImportPlugin_23", "epm-eb-formplugin")));
        headerMap.put("4", new Header(ResManager.loadKDString("任务执行人名称", "TaskDispatchExportPlugin_13", "epm-eb-formplugin"), ResManager.loadKDString("选填项，可多选，主要用于对照编码，此项不进行校验，多选请用英文逗号（,）隔开。", "TaskDispatchExportPlugin_14", "epm-eb-formplugin")));
        headerMap.put("5", new Header(ResManager.loadKDString("监督人工号", "TaskDispatchExportPlugin_9", "epm-eb-formplugin"), ResManager.loadKDString("选填项，可多选，多选请用英文逗号(,)把员工编号隔开", "TaskDispatchExportPlugin_10", "epm-eb-formplugin")));
        headerMap.put("6", new Header(ResManager.loadKDString("监督人名称", "TaskDispatchExportPlugin_15", "epm-eb-formplugin"), ResManager.loadKDString("选填项，可多选，主要用于对照编码，此项不进行校验，多选请用英文逗号（,）隔开。", "TaskDispatchExportPlugin_14", "epm-eb-formplugin")));

        importData.setSheetHeaderMap(headerMap);
        importData.setSheetNotes(ResManager.loadKDString("请将鼠标移到灰色标题行查看字段录入要求。", "TaskDispatchImportPlugin_24", "epm-eb-formplugin"));
        importData.setSheetTitle(ResManager.loadKDString("任务下达", "TaskDispatchImportPlugin_25", "epm-eb-formplugin"));
        return importData;
    }

    /**
     * 组织编码与组织id
     */
    private Map<String,Long> getEntitys(){
        // The model id from the form parameter scopes both member queries below.
        Long modelId = Convert.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
        QFBuilder  qfBuilder = new QFBuilder("model","=",modelId);
        Map<String, Long> map = new HashMap<>(16);
        Long viewId =getCurViewId();
        DynamicObjectCollection query = null;
        //基础视图,根据编码
        boolean isBaseView = this.isBaseView(viewId);
        String memberKey = "epm_entitymembertree";

        String selectFields = "id,number";

        if (isBaseView) {
            // The base view reads the member tree itself, leaving out members whose offsetsource
            // is "2" and those sourced from analysis views.
            qfBuilder.add(new QFilter("offsetsource", "!=", "2")); //不取合并组织
            qfBuilder.add(new QFilter("membersource", "!=", MemberSourceEnum.ANALYZE_VIEW.getIndex()));//不取分析维度
        } else {  //非基础视图，根据视图id对应的视图成员
            qfBuilder.add("view", "=", viewId);
            memberKey = "eb_viewmember";
            // A non-base view reads its view members, aliasing memberid to id so the loop below
            // works for both tables.
            selectFields = "memberid as id,number ";
        }

        // Rows come ordered by level and dseq; when two members share a number, the later one
        // overwrites the earlier in the map.
        query = QueryServiceHelper.query(memberKey, selectFields, qfBuilder.toArray(),"level,dseq");
        if(query != null){
            for (DynamicObject object : query) {
                map.put(object.getString("number"), object.getLong("id"));
            }
        }
        return map;
    }

    private Long getCurViewId(){
        Object viewId = this.getView().getFormShowParameter().getCustomParam("viewId");
        return IDUtils.toLong(viewId);
    }

    private String getBizModelName(){
        String bizModelId = (String) this.getView().getFormShowParameter().getCustomParam("bizModelId");
        DynamicObject bizModel = QueryServiceHelper.queryOne("eb_businessmodel", "name", new QFilter[]{
                new QFilter("id" ,"=",IDUtils.toLong(bizModelId))
        });
        if(bizModel == null)
            return "";
        return bizModel.getString("name");
    }

    private String getViewName(){
        Long viewId = getCurViewId();
        DynamicObject view = QueryServiceHelper.queryOne("eb_dimensionview", "name", new QFilter[]{
                new QFilter("id" ,"=",viewId)
        });
        // When no view row is found, the message falls back to the localized base-view name.
        if(view == null)
            return ResManager.loadKDString("基准视图", "OrganizationViewEditPlugin_16", "epm-eb-formplugin");
        return view.getString("name");
    }


    private boolean isBaseView(Long viewId) {
        // Zero means no view was passed, which counts as base without a query.
        if (viewId == 0){
            return true;
        }
        // Returns true when the view row is missing or its source is anything but 0; only a found
        // view with source 0 counts as non-base.
        DynamicObject queryOne = QueryServiceHelper.queryOne("eb_dimensionview", "source", new QFilter[]{
                new QFilter("id", "=", viewId)
        });
        //视图被删除了,默认为基准视图
        return queryOne == null || queryOne.getLong("source") != 0L;
    }



    /**
     * 执行人
     */
    private Map<String, Long> getEmployee() {
        // Only enabled users are loaded, so numbers of disabled users fail the executor and
        // supervisor checks.
        final QFBuilder qfBuilder = new QFBuilder("enable", "=", "1");
        final Map<String, Long> map = new HashMap<>(16);
        DynamicObjectCollection query = QueryServiceHelper.query("bos_user", "id,number", qfBuilder.toArray());
        if(query != null){
            for (DynamicObject object : query) {
                // Duplicate numbers keep the id of the last row returned.
                map.put(object.getString("number"), object.getLong("id"));
            }
        }
        return map;
    }

    /**
     *  已经存在的任务下达
     * @param orgIds key 组织id
     */
    private Map<Long, DynamicObject> getHasExistEntity(Long taskId,Set<Long> orgIds) {
        // Executors and supervisor entries are loaded with each record because save clears and
        // refills them.
        DynamicObject[] load = BusinessDataServiceHelper.load("eb_taskdispatchsave", "id,distorg,sourcetype,modifier,modifydate,taskstatus,executors,entryentity,entryentity.supervisor,entryentity.seq"
                , new QFilter("taskid", "=", taskId).and("distorg", "in", orgIds).toArray());
        if (load != null) {
            // Keyed by organization id; if one organization has several records for the task, only
            // the first returned is updated.
            return Arrays.stream(load).collect(Collectors.toMap(e -> e.getLong("distorg.id"), e -> e, (v1, v2) -> v1));
        }
        return Collections.emptyMap();
    }

    /**
     * 获取任务包id
     */
    private Long getTaskListId(){
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("taskListId"));
    }

    /**
     * 模型名称
     */
    private String getModelName(){
        return this.getView().getFormShowParameter().getCustomParam("modelName").toString();
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        // Uploaded file URLs accumulate in the page cache as a JSON list until the import reads
        // them.
        String file_url = this.getPageCache().get("file_url");
        List<String> urls = null;
        if (file_url == null) {
            urls = new ArrayList<String>(10);
        }else {
            urls = SerializationUtils.fromJsonString(file_url, List.class);
        }
        for (final Object url : evt.getUrls()) {
            // Each uploaded file arrives as a map, and its url entry is the value stored.
            urls.add((String) ((Map) url).get("url"));
        }
        this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }

    @Override
    public void afterRemove(final UploadEvent evt) {
        String file_url = this.getPageCache().get("file_url");
        // Nothing is cached before the first upload, so a removal at that point has nothing to do.
        if (file_url == null) {
            return;
        }
        final List<String> urls = SerializationUtils.fromJsonString(file_url, List.class);
        for (final Object object : evt.getUrls()) {
            final String url = (String) ((Map) object).get("url");
            urls.remove(url);
        }
        this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }

    private List<InputStream> getInportStreams() {
        final TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        String file_url = this.getPageCache().get("file_url");
        List<InputStream> inputStreams = new ArrayList<>(16);
        if (file_url != null) {
            List<String> urls = SerializationUtils.fromJsonString(file_url, List.class);
            try {
                for (String url : urls) {
                    // Each URL's query string is split into name/value pairs; for example,
                    // configKey=k&id=5 yields configKey to k and id to 5, which locate the file in
                    // the temporary file cache.
                    String[] reqParams = new URL(url).getQuery().split("&");
                    Map<String, String> map = new HashMap<String, String>(4);
                    for (String param : reqParams) {
                        String[] pair = param.split("=");
                        map.put(pair[0], pair[1]);
                    }
                    TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id"));
                    final  InputStream inputStream = content.getInputStream();
                    inputStreams.add(inputStream);
                }
            } catch (MalformedURLException e) {
                // Only a malformed URL is translated here; other errors while reading the cache
                // pass on to importData.
                throw new KDBizException(ResManager.loadKDString("上传文件解析失败，请联系管理员。","TaskDispatchImportPlugin_26","epm-eb-formplugin"));
            }
        }
        // A missing or empty URL list means nothing was uploaded, so the import stops here.
        if(inputStreams.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请上传Excel文档。","TaskDispatchImportPlugin_27","epm-eb-formplugin"));
        }
        return inputStreams;
    }


    /**
     * 取得上传的文档对象
     *
     * @return XSSFWorkbook
     */
    private List<XSSFWorkbook> getXSSFWorkbook(List<InputStream> inputStreams) {
        List<XSSFWorkbook> xssFWorkbooks = new ArrayList<>(16);
        try {
            for (InputStream inportStream : inputStreams) {
                // Any file that cannot be opened as an XSSF workbook ends the import with the
                // upload-Excel message.
                XSSFWorkbook xssFWorkbook = new XSSFWorkbook(inportStream);
                xssFWorkbooks.add(xssFWorkbook);
            }
        }
        catch (final Exception e) {
            throw new KDBizException(ResManager.loadKDString("请上传Excel文档。","TaskDispatchImportPlugin_28","epm-eb-formplugin"));
        }
        if(xssFWorkbooks.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请上传Excel文档。","TaskDispatchImportPlugin_28","epm-eb-formplugin"));
        }
        return xssFWorkbooks;
    }
}
