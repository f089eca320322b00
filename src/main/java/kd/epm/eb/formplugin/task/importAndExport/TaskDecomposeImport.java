/*
 * Imports child task-decomposition records for one parent decomposition record from an uploaded
 * Excel workbook, and builds the blank import template for download. The upload and remove events
 * keep the list of uploaded file URLs in the page cache under "file_url". On OK, importData loads
 * the parent record, the org view's members, the orgs claimed by other decompositions and the
 * existing child records into fields. It then reads each workbook, groups its rows, looks up users
 * and templates in bulk, validates the rows and saves new and updated records. Row errors gather
 * in errorMap and, when present, are written into a red column of the uploaded workbook, which is
 * offered for download.
 */
package kd.epm.eb.formplugin.task.importAndExport;

import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.task.service.BgTaskDeployListService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.task.TaskDecomposeStatus;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.common.utils.task.TaskDecomposeService;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * @description 任务分解导入
 */
public class TaskDecomposeImport extends AbstractFormPlugin implements UploadListener {

    private static final Log log = LogFactory.getLog(TaskDecomposeImport.class);

    /**
     * Zero-based index of the first data row that resolveSheet reads. The header sits one row
     * above, at index 2, which is the row checkFileFormat compares against getHeadInfo.
     */
    private static final int rowIndex = 3;
    /**
     * Parent decomposition record, loaded in importData from the "taskDecomposeId" custom
     * parameter. Its task, org, org view and id drive every lookup, and every new child record is
     * linked to it.
     */
    private DynamicObject taskDecompose;
    /**
     * Maps a zero-based sheet row number to the set of error messages for that row. Parsing,
     * validation and the check methods all add to it through putErrorMsg. After saving, a
     * non-empty map switches the result to the error-file path. It is never cleared, so it gathers
     * errors across every workbook in one import.
     */
    Map<Integer,Set<String>> errorMap = new LinkedHashMap(16);;
    /**
     * Org numbers already decomposed under the task by records other than this parent. A row
     * naming one of them is rejected in checkEntity.
     */
    private Set<String> decomposeEntitySet;
    // 视图
    private Long entityView;
    // 组织
    private Map<String,String> entityMap;
    /**
     * Child records already saved under the parent, loaded once per import. A key hit means the
     * row updates that record instead of inserting a new one. A missing key means a new record is
     * built in saveDynamic.
     */
    private Map<String, DynamicObject> existDecomposeRecordMap;
    /**
     * Holds keys of the form org number, "_", template cell text as typed. Each key belongs to an
     * already-decomposed record whose imported supervisors differ from the stored ones.
     * checkSupervisor fills it. saveDynamic reads it with the same raw text to decide which
     * supervisor changes are passed on to the task processes.
     */
    Set<String> updateSupervisorDecomposeOrgTemplates = new HashSet<>(16);
    // 是否有插入一条数据
    private boolean insertFlag = false;
    /**
     * Shared helper for reading rows and cells; getTemplateData builds its own instance with the
     * template definition instead.
     */
    private final FileImportUtils fileImportUtils = FileImportUtils.getInstance();
    private final TaskDecomposeService decomposeService = TaskDecomposeService.getInstance();

    /**
     * Gives the eight header captions in column order 0–7. checkFileFormat compares the upload's
     * header row cell by cell against this array after trimming. Changing any text or the order
     * here makes files built from the old template fail the format check. The leading asterisk is
     * part of the compared text.
     */
    public static String[] getHeadInfo() {
        return new String[]{getHeadEntryNumber(), getHeadEntryName(),
                getHeadTemplateNumber(), getHeadTemplateName(),
                getHeadExecuteNumber(), getHeadExecuteName(),
                getHeadSuperNumber(), getHeadSuperName()};
    }

    /**
     * Gives a hint for each header column, at the same index as getHeadInfo, and
     * prepareTemplateData pairs the two. The name columns 1, 3, 5 and 7 are described as
     * unchecked, and indeed only columns 0, 2, 4 and 6 are read during import.
     */
    public String[] getTipsInfo() {
        String[] tips = new String[8];
        tips[0] = ResManager.loadKDString("必填项，单选，填写组织编码", "BgTaskDecomposePlugin_Tips_1","epm-eb-formplugin",new Object[0]);
        tips[1] = ResManager.loadKDString("选填项，单选，主要用于对照编码，此项不进行校验", "BgTaskDecomposePlugin_Tips_2","epm-eb-formplugin",new Object[0]);
        tips[2] = ResManager.loadKDString("选填项，多选，填写模板编码，多选请用英文（,）隔开", "TaskDecomposeImport_33", "epm-eb-formplugin", new Object[0]);
        tips[3] = ResManager.loadKDString("选填项，多选，主要用于对照编码，此项不进行校验，多选请用英文（,）隔开。", "BgTaskDecomposePlugin_Tips_7", "epm-eb-formplugin", new Object[0]);
        tips[4] = ResManager.loadKDString("必填项，多选，填写执行人工号，多选请用英文（,）隔开", "BgTaskDecomposePlugin_Tips_5", "epm-eb-formplugin", new Object[0]);
        tips[5] =  ResManager.loadKDString("选填项，多选，主要用于对照编码，此项不进行校验，多选请用英文（,）隔开。", "BgTaskDecomposePlugin_Tips_7", "epm-eb-formplugin", new Object[0]);
        tips[6] = ResManager.loadKDString("选填项，多选，填写监督人工号，多选请用英文（,）隔开", "BgTaskDecomposePlugin_Tips_6", "epm-eb-formplugin", new Object[0]);
        tips[7] = ResManager.loadKDString("选填项，多选，主要用于对照编码，此项不进行校验，多选请用英文（,）隔开。", "BgTaskDecomposePlugin_Tips_7", "epm-eb-formplugin", new Object[0]);
        return  tips;
    }

    private static String getHeadEntryNumber() {
        return ResManager.loadKDString("*组织编码", "TaskDecomposeImport_0", "epm-eb-formplugin", new Object[0]);
    }

    private static String getHeadEntryName() {
        return ResManager.loadKDString("组织名称", "TaskDecomposeImport_1", "epm-eb-formplugin", new Object[0]);
    }

    private static String getHeadTemplateNumber() {
        return ResManager.loadKDString("模板编码", "TaskDecomposeImport_31", "epm-eb-formplugin", new Object[0]);
    }

    private static String getHeadTemplateName() {
        return ResManager.loadKDString("模板名称", "TaskDecomposeImport_32", "epm-eb-formplugin", new Object[0]);
    }

    private static String getHeadExecuteNumber() {
        return ResManager.loadKDString("*执行人工号", "TaskDecomposeImport_5", "epm-eb-formplugin", new Object[0]);
    }

    private static String getHeadExecuteName() {
        return ResManager.loadKDString("执行人名称", "TaskDecomposeImport_6", "epm-eb-formplugin", new Object[0]);
    }

    private static String getHeadSuperNumber() {
        return ResManager.loadKDString("监督人工号", "TaskDecomposeImport_7", "epm-eb-formplugin", new Object[0]);
    }

    private static String getHeadSuperName() {
        return ResManager.loadKDString("监督人名称", "TaskDecomposeImport_8", "epm-eb-formplugin", new Object[0]);
    }

    /**
     * "btnok" runs the import and "btndownload" builds the blank template. Both keys are
     * registered in registerListener.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            this.importData();
        } else if ("btndownload".equals(key)) {
            this.getTemplateData();
        }

    }

    /**
     * Maps org number to long number for every member of the parent's org view in the model taken
     * from the "model" custom parameter. entityView must already be set, so importData calls this
     * only after reading the parent record. checkEntity tests whether a row's org lies under the
     * parent by comparing these long numbers. A number that appears twice keeps the last long
     * number queried.
     */
    private Map<String,String> getEntitys() {
        Long modelId = Convert.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        Map<String,String> map = new HashMap(16);
        qfBuilder.add("view", "=", this.entityView);
        String memberKey = "eb_viewmember";
        String selectFields = "memberid as id,number,longnumber ";
        DynamicObjectCollection query = QueryServiceHelper.query(memberKey, selectFields, qfBuilder.toArray(), "level,dseq");
        if (query != null) {
            for (DynamicObject object : query) {
                map.put(object.getString("number"), object.getString("longnumber"));
            }
        }

        return map;
    }

    /**
     * Treats view id 0 as the base view without querying. For any other id, it returns true when
     * the view row is missing or its source is non-zero. Example: a stored view whose source is 0
     * returns false.
     */
    private boolean isBaseView(Long viewId) {
        if (viewId == 0L) {
            return true;
        } else {
            DynamicObject view = QueryServiceHelper.queryOne("eb_dimensionview", "source", new QFilter[]{new QFilter("id", "=", viewId)});
            return view == null || view.getLong("source") != 0L;
        }
    }

    // 导入
    private void importData() {
        // Any failure in the steps below, including the KDBizException thrown for bad input, is
        // logged and rethrown as a KDBizException carrying only the original message.
        try {
            Long taskDecomposeId = (Long)this.getView().getFormShowParameter().getCustomParam("taskDecomposeId");
            // A zero id stops the import before any data is loaded.
            if (taskDecomposeId.longValue() == 0L) {
                throw new KDBizException(ResManager.loadKDString("待分解任务不能为空，请联系管理员。", "TaskDecomposeImport_9", "epm-eb-formplugin", new Object[0]));
            } else {
                this.taskDecompose = BusinessDataServiceHelper.loadSingle(taskDecomposeId, "eb_taskdecompose_entity");
                // entityView must be assigned before getEntitys runs, because that query filters
                // on it.
                this.entityView = this.taskDecompose.getLong("orgview.id");
                this.entityMap = this.getEntitys();
                decomposeEntitySet = getDecomposeEntitySet(taskDecompose);
                // 获取已存在的任务分解记录
                existDecomposeRecordMap = getExistDecomposeRecordMap();
                // getImportStreams already throws when no stream is found. returnExceptionMessage
                // turns any non-empty check message into an exception, which ends the import.
                List<InputStream> importStreams = this.getImportStreams();
                String message = this.checkTemplate(importStreams);
                this.returnExceptionMessage(message);
                // Workbooks are parsed only after the stream check, and the header format is
                // checked for all of them before any row is read.
                List<XSSFWorkbook> uploadBooks = this.getXSSFWorkbooks(importStreams);
                message = this.checkFileFormat(uploadBooks);
                this.returnExceptionMessage(message);
                // For each workbook, rows are grouped, users and templates are looked up in one
                // query each, and the rows are validated and saved. The outcome is then reported
                // to the parent view. The view is closed at the end of the loop body.
                // afterCreateNewData limits the attachment panel to one file.
                for (XSSFWorkbook uploadBook : uploadBooks) {
                    Map<String, List<Row>> stringListMap = resolveSheet(uploadBook);
                    Map<String, Long> userMap = getUserInfoMap(stringListMap);
                    Map<String, Long> templateInfoMap = getTemplateInfoMap(stringListMap);
                    List<Row> rows = this.validRow(stringListMap, userMap, templateInfoMap);
                    saveDynamic(rows, userMap,templateInfoMap);
                    // The error map includes errors from resolveSheet, such as an empty org or
                    // executor, as well as validation errors. insertFlag picks between a full or
                    // partial success message and a "nothing imported" or "failed" message.
                    boolean errorFlag = this.errorMap.size() > 0;
                    if (!errorFlag) {
                        noErrorInfo(insertFlag);
                    } else {
                        errInfoDeal(uploadBook, insertFlag);
                    }
                    this.getView().close();
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * When at least one row was saved, it reports a partial success; otherwise it reports a
     * failure. It stores "true" or "false" under "insertFlag" in the page cache. The error
     * messages are then written into the uploaded workbook itself, not into a copy, and that
     * workbook is offered as the download.
     */
    public void errInfoDeal(XSSFWorkbook uploadBook, boolean insertFlag) throws IOException {
        if (insertFlag) {
            this.getView().returnDataToParent(ResManager.loadKDString("部分导入成功。已下载错误文件。", "TaskDecomposeImport_12", "epm-eb-formplugin", new Object[0]));
            this.getPageCache().put("insertFlag", "true");
        } else {
            this.getView().returnDataToParent(ResManager.loadKDString("导入失败。已下载错误文件。", "TaskDecomposeImport_13", "epm-eb-formplugin", new Object[0]));
            this.getPageCache().put("insertFlag", "false");
        }

        XSSFWorkbook errorSheets = this.fillErrorMsg(uploadBook, this.errorMap);
        this.downloadErrorFile(this.xssToInputSteam(errorSheets));
    }

    /**
     * Without errors, insertFlag separates "import succeeded" from "nothing to import". The second
     * case happens when the sheet had no data rows at all.
     */
    public void noErrorInfo(boolean insertFlag) {
        if (insertFlag) {
            this.getView().returnDataToParent(ResManager.loadKDString("导入成功。", "TaskDecomposeImport_10", "epm-eb-formplugin", new Object[0]));
        } else {
            this.getView().returnDataToParent(ResManager.loadKDString("没有需要导入的数据。", "TaskDecomposeImport_11", "epm-eb-formplugin", new Object[0]));
        }

    }

    /**
     * Loads only child records whose task matches the parent's task and whose parent decomposition
     * is this record, with just the fields that validation and saving read. A null result gives an
     * empty map. Two records with the same org and the same template set collapse to one key, and
     * the later one loaded wins.
     */
    private Map<String,DynamicObject> getExistDecomposeRecordMap() {
        DynamicObject[] decomposeRecordObjects = BusinessDataServiceHelper.load("eb_taskdecompose_entity",
                "executors,supervisors,templates,modifier,modifydate,status,org",new QFilter("task", "=", taskDecompose.get("task.id"))
                .and("parentdecompose", "=", taskDecompose.get("id")).toArray());
        if (decomposeRecordObjects == null) {
            return Collections.emptyMap();
        }
        Map<String,DynamicObject> existDecomposeRecordMap = new HashMap<>(decomposeRecordObjects.length);
        for (DynamicObject decomposeRecordObject : decomposeRecordObjects) {
            DynamicObjectCollection templateObjects = decomposeRecordObject.getDynamicObjectCollection("templates");
            // Using a TreeSet both sorts the numbers and drops duplicates. Example: templates T2,
            // T1 on org A01 give the key "A01_T1,T2". A record with no templates gives "A01_".
            Set<String> templateNumbers = new TreeSet<>();
            for (DynamicObject templateObject : templateObjects) {
                String templateNumber = templateObject.getString("fbasedataid.number");
                // Templates without a number are left out so they do not add empty entries to the
                // key.
                if (StringUtils.isNotEmpty(templateNumber)) {
                    templateNumbers.add(templateNumber);
                }
            }
            // Records are keyed by org number plus "_" plus the template numbers joined with ",".
            // The numbers are sorted, and rows are looked up with their template cell text sorted
            // the same way, so the order typed in the cell does not matter.
            String key = decomposeRecordObject.getString("org.number") + "_" + String.join(",", templateNumbers);
            existDecomposeRecordMap.put(key,decomposeRecordObject);
        }
        return existDecomposeRecordMap;
    }

    /**
     * Stores the stream in the platform's temp file cache under a localized file name. If a URL
     * comes back, the client is asked to download it. The stream is closed afterwards, and a close
     * failure becomes a KDException with the system error code.
     */
    private void downloadErrorFile(InputStream inputStream) {
        String fileName = ResManager.loadKDString("任务分解导入报错信息.xlsx", "TaskDecomposeImport_14", "epm-eb-formplugin", new Object[0]);
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inputStream, 10000);
        if (StringUtils.isNotEmpty(url)) {
            this.getView().getService(IClientViewProxy.class).addAction("download", url);
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                throw new KDException(e, BosErrorCode.systemError, new Object[0]);
            }
        }
    }

    private XSSFWorkbook fillErrorMsg(XSSFWorkbook sheets, Map<Integer, Set<String>> errorMap) {
        return this.doFillErrorMsgInBook(sheets, errorMap);
    }

    /**
     * Writes into the first sheet of the uploaded workbook. Column 8 is the first column after the
     * eight template columns. Header row 2 gets the "error details" caption, and each row in
     * errorMap gets its messages joined with ";", all styled red. Example: {5: {"a", "b"}} writes
     * "a;b" into row 5, column 8, with the order set by the HashSet. The row numbers come from
     * rows that were read from this same sheet, so getRow finds them.
     */
    private XSSFWorkbook doFillErrorMsgInBook(XSSFWorkbook sheets, Map<Integer, Set<String>> errorMap) {
        XSSFSheet sheetAt = sheets.getSheetAt(0);
        int index = 8;
        XSSFRow errorRow = sheetAt.getRow(2);
        XSSFCell errorCell = errorRow.createCell(index);
        errorCell.setCellValue(ResManager.loadKDString("错误详情", "TaskDecomposeImport_18", "epm-eb-formplugin", new Object[0]));
        POIUtils.setCellStyleOfRed(errorCell);
        for (Map.Entry<Integer, Set<String>> entry : errorMap.entrySet()) {
            XSSFRow row = sheetAt.getRow(entry.getKey());
            XSSFCell cell = row.createCell(index);
            cell.setCellValue(StringUtils.join(entry.getValue(), ";"));
            POIUtils.setCellStyleOfRed(cell);
        }
        return sheets;
    }

    /**
     * Serializes the whole workbook into memory and returns it as a stream for downloadErrorFile.
     */
    private InputStream xssToInputSteam(XSSFWorkbook sheets) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        sheets.write(bos);
        byte[] bytes = bos.toByteArray();
        return new ByteArrayInputStream(bytes);
    }

    // 关闭页面
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
    }

    /**
     * For each validated row, it reuses the existing child record, which goes to the update list,
     * or builds a new one, which goes to the insert list. Executors are replaced unless the
     * existing record is already decomposed. Supervisors are always replaced. For supervisor
     * changes on flagged decomposed records, it builds a map from org id to template id to
     * supervisor user ids. New records are saved before updates, and task processes are refreshed
     * only after the updates are saved.
     */
    private void saveDynamic(List<Row> rows, Map<String, Long> userMap, Map<String, Long> templateInfoMap) {
        Long userId = getUserId();
        Date date = new Date();
        Long modelId = this.getSelModel();
        long orgView = this.taskDecompose.getLong("orgview.id");
        Long taskId = this.taskDecompose.getLong("task.id");
        // The model's entity dimension resolves each row's org number, within the parent's org
        // view, to the member id stored on new records and used as the map key.
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = orCreate.getDimension(SysDimensionEnum.Entity.getNumber());
        // Template ids of the task's subtasks. They stand in when a record has no templates of its
        // own, so supervisor changes then apply across all subtask templates.
        Set<Long> subTaskTemplateIds = BgTaskDeployListService.getInstance().getSubTaskTemplateIds(taskId);
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        DynamicObjectCollection updateDynamicObjects = new DynamicObjectCollection();
        // Maps org id to template id to supervisor user ids. It is filled only for keys in
        // updateSupervisorDecomposeOrgTemplates.
        Map<Long, Map<Long, Set<Long>>> orgTemplateSupervisorMap = new HashMap<>(16);
        for (Row row : rows) {
            // Column 0 holds the org number and column 2 holds the template text exactly as typed.
            // The lookup below sorts the template text, while the supervisor flag checks use it
            // unsorted, matching doValidRowData.
            String entityNumber = fileImportUtils.getCellStringValue(fileImportUtils.getCell(row, 0));
            String templateNumber = fileImportUtils.getCellStringValue(fileImportUtils.getCell(row, 2));
            // 组织id
            Long orgId = dimension.getMember(Long.valueOf(orgView), entityNumber).getId();
            // The key must be built exactly as in getExistDecomposeRecordMap (org number, "_",
            // sorted template numbers). If they differ, an existing record is missed and a
            // duplicate record is inserted.
            DynamicObject dynamicObject = existDecomposeRecordMap.get(entityNumber + "_" + sortTemplateStr(templateNumber));
            // Only an existing record whose status equals DECOMPOSED counts as decomposed. New
            // records never do.
            boolean isDecomposed = false;
            if (dynamicObject != null) {
                updateDynamicObjects.add(dynamicObject);
                if (TaskDecomposeStatus.DECOMPOSED.getValue().equals(dynamicObject.getString("status"))) {
                    isDecomposed = true;
                }
            } else {
                // New records are linked to the parent's task, org view, model and decomposition
                // id, with the current user as manager. Their templates are added in the order
                // typed, and doValidRowData has already confirmed that each number is in
                // templateInfoMap.
                dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_taskdecompose_entity");
                dynamicObjects.add(dynamicObject);
                dynamicObject.set("org", orgId);
                dynamicObject.set("orgview", orgView);
                dynamicObject.set("status", "0");
                dynamicObject.set("task", this.taskDecompose.get("task"));
                dynamicObject.set("manager", userId);
                dynamicObject.set("parentdecompose", taskDecompose.getLong("id"));
                dynamicObject.set("model", modelId);
                if (StringUtils.isNotEmpty(templateNumber)) {
                    DynamicObjectCollection templateObjs = dynamicObject.getDynamicObjectCollection("templates");
                    for (String t : templateNumber.split(",")) {
                        templateObjs.addNew().set("fbasedataid_id", templateInfoMap.get(t));
                    }
                }
            }
            // 非已分解
            if (!isDecomposed) {
                // The collection is cleared before it is refilled from column 4, so the import
                // replaces the old executors instead of adding to them. Decomposed records keep
                // theirs; doValidRowData has already required them to match the file.
                DynamicObjectCollection dcs = dynamicObject.getDynamicObjectCollection("executors");
                dcs.clear();
                String executorStr = fileImportUtils.getCellStringValue(fileImportUtils.getCell(row, 4));
                String[] split = executorStr.split(",");
                for (String s : split) {
                    dcs.addNew().set("fbasedataid_id", userMap.get(s));
                }
            }
            // Supervisors are cleared for every row, so an empty supervisor cell removes all
            // existing supervisors from the record.
            DynamicObjectCollection supervisorObjs = dynamicObject.getDynamicObjectCollection("supervisors");
            supervisorObjs.clear();
            String supervisorStr = fileImportUtils.getCellStringValue(fileImportUtils.getCell(row, 6));
            if (StringUtils.isNotEmpty(supervisorStr)) {
                // Takes the template ids the record holds, or the subtask template ids when it
                // holds none. Example: a flagged record with no templates, subtask templates {10,
                // 11} and supervisor u1 adds {org: {10: {u1}, 11: {u1}}}.
                Set<Long> templateIds = dynamicObject.getDynamicObjectCollection("templates")
                        .stream()
                        .map(e -> e.getLong("fbasedataid_id"))
                        .collect(Collectors.toSet());
                if (CollectionUtils.isEmpty(templateIds)) {
                    templateIds = subTaskTemplateIds;
                }
                String[] strings = supervisorStr.split(",");
                for (String s : strings) {
                    supervisorObjs.addNew().set("fbasedataid_id", userMap.get(s));
                    // Only already-decomposed records whose supervisor set changed are flagged, so
                    // only their supervisors are passed to the process update.
                    if (updateSupervisorDecomposeOrgTemplates.contains(entityNumber + "_" + templateNumber)) {
                        templateIds.forEach(t -> orgTemplateSupervisorMap
                                .computeIfAbsent(orgId, e -> new HashMap<>(16))
                                .computeIfAbsent(t, e -> new HashSet<>(16))
                                .add(userMap.get(s)));
                    }
                }
            } else if (updateSupervisorDecomposeOrgTemplates.contains(entityNumber + "_" + templateNumber)) {
                Set<Long> templateIds = dynamicObject.getDynamicObjectCollection("templates")
                        .stream()
                        .map(e -> e.getLong("fbasedataid_id"))
                        .collect(Collectors.toSet());
                if (CollectionUtils.isEmpty(templateIds)) {
                    templateIds = subTaskTemplateIds;
                }
                templateIds.forEach(t -> orgTemplateSupervisorMap
                        .computeIfAbsent(orgId, e -> new HashMap<>(16))
                        .computeIfAbsent(t, e -> new HashSet<>(16)));
            }
            // Both new and updated records are stamped with the current user and time.
            dynamicObject.set("modifier", userId);
            dynamicObject.set("modifydate", date);
            // Set for every processed row, whether it inserts or updates, so "success" means at
            // least one record was saved.
            this.insertFlag = true;
        }
        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
        // Flags can only come from records found in existDecomposeRecordMap, so the supervisor map
        // can only be non-empty when there are updates. That is why the process refresh sits
        // inside this branch.
        if (!updateDynamicObjects.isEmpty()) {
            SaveServiceHelper.save(updateDynamicObjects.toArray(new DynamicObject[0]));
            this.updateTaskProcessSupervisors(modelId, taskId, orgTemplateSupervisorMap);
        }
    }

    /**
     * If the parent's own org appears in the map, the service refreshes that level itself, and the
     * org is removed so it is not processed twice. Any remaining orgs, with their
     * template-to-supervisor sets, go to the service's bulk update for this task.
     */
    private void updateTaskProcessSupervisors(Long modelId, Long taskId, Map<Long, Map<Long, Set<Long>>> orgTemplateSupervisorMap) {
        Long toDecomposeOrgId = this.taskDecompose.getLong("org.id");
        if (orgTemplateSupervisorMap.containsKey(toDecomposeOrgId)) {
            // 更新本层
            decomposeService.updateProcessRelUserOfLeafDeSelf(modelId, taskId, toDecomposeOrgId, false,true);
            orgTemplateSupervisorMap.remove(toDecomposeOrgId);
        }
        if (orgTemplateSupervisorMap.size() > 0) {
            decomposeService.updateTaskProcessSupervisors(Sets.newHashSet(taskId), orgTemplateSupervisorMap);
        }
    }

    /**
     * A group holds the rows that share the same org number and template text as typed. A group of
     * two or more gets the duplicate-org error on every row and none of its rows is saved. A
     * single row is saved only if doValidRowData passes. Example: two rows "A01" with template
     * "T1" both get errors, so A01 is not imported.
     */
    private List<Row> validRow(Map<String, List<Row>> stringListMap,Map<String, Long> userMap,Map<String, Long> templateInfoMap ) {
        List<Row> needSaveRows = new ArrayList<>(10);
        for (Map.Entry<String, List<Row>> stringListEntry : stringListMap.entrySet()) {
            List<Row> value = stringListEntry.getValue();
            String key = stringListEntry.getKey();
            if (value.size() >= 2) {
                for (Row xssfRow : value) {
                    putErrorMsg(errorMap, xssfRow, ResManager.loadResFormat("组织%1存在多行重复，如需多个执行人或监督人，请在同一行添加。", "TaskDecomposeImport_28", "epm-eb-formplugin", key));
                }
            } else {
                boolean validPass = doValidRowData(value.get(0), userMap, templateInfoMap);
                if (validPass) {
                    needSaveRows.add(value.get(0));
                }
            }
        }
        return needSaveRows;
    }

    /**
     * Checks run in this order: templates exist, executors exist, supervisors exist, then the org.
     * The first failure records one message and returns false, so each row reports at most one
     * error from here. When the matching existing record is already decomposed, its templates and
     * executors must match the file exactly. Supervisor differences are allowed but flagged for
     * the process update.
     */
    private boolean doValidRowData(Row row, Map<String, Long> userMap, Map<String, Long> templateInfoMap) {
        Cell entityCell = fileImportUtils.getCell(row, 0);
        Cell templateCell = fileImportUtils.getCell(row, 2);
        Cell executorCell = fileImportUtils.getCell(row, 4);
        Cell supervisorCell = fileImportUtils.getCell(row,6);
        String entity = fileImportUtils.getCellStringValue(entityCell);
        String templateStr = fileImportUtils.getCellStringValue(templateCell);
        String executorStr = fileImportUtils.getCellStringValue(executorCell);
        String supervisorStr = fileImportUtils.getCellStringValue(supervisorCell);
        // 校验是不是当前任务分解的任务模板和组织
        Set<String> updateTemplates = new HashSet<>(16);
        // The template cell is optional, and an empty cell skips the template checks.
        if (StringUtils.isNotEmpty(templateStr)) {
            String[] tSplit = templateStr.split(",");
            for (String s : tSplit) {
                if (checkTaskTemplate(row, templateInfoMap, s)) {
                    return false;
                }
                updateTemplates.add(s);
            }
        }
        // 校验人员
        Set<String> updateExecutors = new HashSet<>(16);
        // resolveSheet already dropped rows with an empty executor cell, so at least one part is
        // checked here.
        String[] split = executorStr.split(",");
        for (String s : split) {
            if (checkUser(row, userMap, s)) {
                return false;
            }
            updateExecutors.add(s);
        }
        Set<String> updateSupervisorNums = new HashSet<>(16);
        if (StringUtils.isNotEmpty(supervisorStr)) {
            String[] strings = supervisorStr.split(",");
            for (String string : strings) {
                if (checkUser(row, userMap, string)) {
                    return false;
                }
                updateSupervisorNums.add(string);
            }
        }
        // The parent org's long number is the prefix that every imported org's long number must
        // start with.
        String orgNumber = taskDecompose.getString("org.number");
        if (checkEntity(row, entity, entityMap.get(entity), entityMap.get(orgNumber))) {
            return false;
        }
        // The key matches the one saveDynamic uses, so validation and saving look at the same
        // existing record.
        DynamicObject object = existDecomposeRecordMap.get(entity + "_" + sortTemplateStr(templateStr));
        // 存在已分解的任务分解记录
        if (object != null && TaskDecomposeStatus.DECOMPOSED.getValue().equals(object.getString("status"))) {
            // Numbers are read as plain Objects and compared with String.equals through the set
            // operations, so a stored number and an imported string match when their text is
            // equal.
            Set<Object> templateNums = object.getDynamicObjectCollection("templates").stream()
                    .map(e -> e.get("fbasedataid.number"))
                    .collect(Collectors.toSet());
            // 校验模板
            if (checkUpdateTemplate(row, updateTemplates, templateNums)) {
                return false;
            }
            // 校验执行人
            Set<Object> executorNums = object.getDynamicObjectCollection("executors").stream()
                    .map(e -> e.get("fbasedataid.number"))
                    .collect(Collectors.toSet());
            if (checkExecutor(row, updateExecutors, executorNums)) {
                return false;
            }
            Set<Object> supervisorNums = object.getDynamicObjectCollection("supervisors").stream()
                    .map(e -> e.get("fbasedataid.number"))
                    .collect(Collectors.toSet());
            // The raw template text is used here, and saveDynamic checks the flag with the same
            // unsorted text.
            checkSupervisor(entity + "_" + templateStr, supervisorNums, updateSupervisorNums);
        }
        return true;
    }

    /**
     * Returns true when the template number is unknown in the selected model, recording the error
     * on the row.
     */
    private boolean checkTaskTemplate(Row row, Map<String, Long> templateInfoMap, String s) {
        if (!templateInfoMap.containsKey(s)) {
            putErrorMsg(errorMap, row, ResManager.loadResFormat("模板%1不存在", "TaskDecomposeImport_34", "epm-eb-formplugin", s));
            return true;
        }
        return false;
    }

    /**
     * Splits on commas, then sorts and de-duplicates the parts. Example: "T2,T1,T2" becomes
     * "T1,T2", matching how getExistDecomposeRecordMap builds keys. An empty or null string is
     * returned unchanged.
     */
    private String sortTemplateStr(String templateStr) {
        if (StringUtils.isEmpty(templateStr)) {
            return templateStr;
        }
        return String.join(",", new TreeSet<>(Arrays.asList(templateStr.split(","))));
    }

    /**
     * Never rejects a row. It only flags the key when the two sets differ in size or content.
     * Example: stored {u1, u2} and imported {u1} differ in size and are flagged; stored {u1} and
     * imported {u1} are not.
     */
    public void checkSupervisor(String entityTemplateStr, Set<Object> supervisorNums, Set<String> updateSupervisorNums) {
        if (supervisorNums.size() != updateSupervisorNums.size() ||
                !supervisorNums.containsAll(updateSupervisorNums)) {
            updateSupervisorDecomposeOrgTemplates.add(entityTemplateStr);
        }
    }

    /**
     * The two sets must be equal, tested by equal size plus containment. Example: stored {u1} and
     * imported {u1, u2} fail, so the row is rejected.
     */
    public boolean checkExecutor(Row row, Set<String> updateExecutors, Set<Object> executorNums) {
        if (executorNums.size() != updateExecutors.size() ||
                !executorNums.containsAll(updateExecutors)) {
            putErrorMsg(errorMap, row, ResManager.loadKDString("已分解的任务不允许修改执行人。", "TaskDecomposeImport_30", "epm-eb-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * Same equality test as checkExecutor, applied to template numbers, so no template can be
     * added to or removed from a decomposed record.
     */
    public boolean checkUpdateTemplate(Row row, Set<String> updateTemplates, Set<Object> templateNums) {
        if (templateNums.size() != updateTemplates.size() ||
                !templateNums.containsAll(updateTemplates)) {
            putErrorMsg(errorMap, row, ResManager.loadKDString("已分解的任务不允许修改模板。", "TaskDecomposeImport_35", "epm-eb-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * Three rules, each returning true on failure. First, the org must be in the view map. Second,
     * its long number must start with the parent's long number, as a plain string prefix, which
     * also lets the parent org itself pass. Third, it must not be claimed by another decomposition
     * record.
     */
    public boolean checkEntity(Row row, String entity, String longNumber,String desLongOrgNumber) {
        if (StringUtils.isEmpty(longNumber)) {
            putErrorMsg(errorMap, row, ResManager.loadResFormat("组织%1不存在或不在视图范围内", "TaskDecomposeImport_25", "epm-eb-formplugin", entity));
            return true;
        }
        if (!longNumber.startsWith(desLongOrgNumber)) {
            putErrorMsg(errorMap, row, ResManager.loadResFormat("组织%1不是所选待分解任务组织的下级", "TaskDecomposeImport_26", "epm-eb-formplugin", entity));
            return true;
        }
        if (decomposeEntitySet.contains(entity)) {
            putErrorMsg(errorMap, row, ResManager.loadResFormat("组织“%1”已被其他分解记录分解下达。",  "BgTaskDecomposePlugin_72","epm-eb-formplugin",entity));
            return true;
        }

        return false;
    }

    /**
     * Returns true when the user number was not found in the bulk lookup, recording the error on
     * the row.
     */
    public boolean checkUser(Row row, Map<String, Long> userMap, String s) {
        if (!userMap.containsKey(s)) {
            putErrorMsg(errorMap, row, ResManager.loadResFormat("用户%1不存在", "TaskDecomposeImport_27", "epm-eb-formplugin", s));
            return true;
        }
        return false;
    }

    /**
     * Reads the first sheet from row index 3 through the last row that getRealCount reports,
     * inclusive. A row with an empty org or empty executor gets an error and is skipped. Other
     * rows are grouped in file order under org number, "_", template text as typed. Example: rows
     * A01|T1, A01|T1 and A02|"" give groups "A01_T1" with two rows and "A02_" with one.
     */
    private Map<String,List<Row>> resolveSheet(XSSFWorkbook uploadBook) {
        Sheet uploadBookSheet = uploadBook.getSheetAt(0);
        Map<String,List<Row>> stringListMap = new LinkedHashMap<>(16);
        int realCount = fileImportUtils.getRealCount(uploadBookSheet, 2, 5);
        for (int i = rowIndex; i <= realCount; i++) {
            Row uploadRow = fileImportUtils.getRow(uploadBookSheet, i);
            Cell entityCell = fileImportUtils.getCell(uploadRow, 0);
            Cell templateCell = fileImportUtils.getCell(uploadRow, 2);
            Cell executorCell = fileImportUtils.getCell(uploadRow, 4);
            String entityCellString = fileImportUtils.getCellStringValue(entityCell);
            String templateCellString = fileImportUtils.getCellStringValue(templateCell);
            String executorCellStr = fileImportUtils.getCellStringValue(executorCell);
            if (StringUtils.isEmpty(entityCellString)) {
                String errorMsg = ResManager.loadKDString("组织编码为空", "TaskDecomposeImport_17", "epm-eb-formplugin", new Object[0]);
                putErrorMsg(errorMap, uploadRow, errorMsg);
                continue;
            }
            if (StringUtils.isEmpty(executorCellStr)) {
                String errorMsg = ResManager.loadKDString("执行人编码为空。", "TaskDecomposeImport_16", "epm-eb-formplugin", new Object[0]);
                putErrorMsg(errorMap, uploadRow, errorMsg);
                continue;
            }
            stringListMap.computeIfAbsent(entityCellString + "_" + templateCellString,e -> new ArrayList<>(10)).add(uploadRow);
        }
        return stringListMap;
    }

    /**
     * Returns null when the "model" parameter is missing or not a Long. getEntitys converts the
     * same parameter with Convert.toLong instead.
     */
    public Long getSelModel() {
        Object obj = this.getView().getFormShowParameter().getCustomParam("model");
        return obj instanceof Long ? (Long)obj : null;
    }

    /**
     * Builds the template workbook from the cached definition, saves it as a downloadable URL and
     * asks the client to download it.
     */
    protected void getTemplateData() {
        FileImportUtils fileImportUtils = FileImportUtils.getInstance(this.getTemplateInfo());
        String url = fileImportUtils.saveFileAsUrl(fileImportUtils.createImportTemplate(), ResManager.loadKDString("任务分解导出模板", "TaskDecomposeImport_19", "epm-eb-formplugin", new Object[0]));
        if (StringUtils.isNotEmpty(url)) {
            this.getView().getService(IClientViewProxy.class).addAction("download", url);
        }

    }

    /**
     * Page-cache key for the Base64-serialized ImportEntity.
     */
    private static final String CACHE_TEMPLATEDATA = "cache_templatedata";

    /**
     * The first call builds the definition and caches it for the page. Later clicks deserialize it
     * instead of rebuilding it.
     */
    private ImportEntity getTemplateInfo() {
        String cache = getPageCache().get(CACHE_TEMPLATEDATA);
        if (cache != null) {
            return SerializationUtils.deSerializeFromBase64(cache);
        } else {
            ImportEntity importEntity =  this.prepareTemplateData();
            getPageCache().put(CACHE_TEMPLATEDATA, SerializationUtils.serializeToBase64(importEntity));
            return importEntity;
        }
    }


    /**
     * Header keys "0" to "7" are the column indexes, each pairing a caption with its hint from
     * getHeadInfo and getTipsInfo.
     */
    private ImportEntity prepareTemplateData() {
        ImportEntity importData = new ImportEntity();
        Map<String, Header> headerMap = new LinkedHashMap(16);
        String[] header = this.getHeadInfo();
        String[] tipsInfo = this.getTipsInfo();
        headerMap.put("0", new Header(header[0], tipsInfo[0]));
        headerMap.put("1", new Header(header[1], tipsInfo[1]));
        headerMap.put("2", new Header(header[2], tipsInfo[2]));
        headerMap.put("3", new Header(header[3], tipsInfo[3]));
        headerMap.put("4", new Header(header[4], tipsInfo[4]));
        headerMap.put("5", new Header(header[5], tipsInfo[5]));
        headerMap.put("6", new Header(header[6], tipsInfo[6]));
        headerMap.put("7", new Header(header[7], tipsInfo[7]));
        importData.setSheetHeaderMap(headerMap);
        importData.setSheetNotes(ResManager.loadKDString("请将鼠标移到灰色标题行查看字段录入要求。", "TaskDispatchImportPlugin_24", "epm-eb-formplugin", new Object[0]));
        importData.setSheetTitle(ResManager.loadKDString("任务分解", "BgTaskDecomposePlugin_17", "epm-eb-formplugin", new Object[0]));
        return importData;
    }


    /**
     * Returns "" when every workbook's header row at index 2 matches getHeadInfo; otherwise it
     * returns a localized message. A header row with fewer than eight cells yields a null cell,
     * and a cell that does not hold a string throws. Both cases land in the catch and return the
     * format message.
     */
    private String checkFileFormat(List<XSSFWorkbook> uploadBooks) {
        try {
            for (XSSFWorkbook uploadBook : uploadBooks) {
                XSSFSheet uploadSheet = uploadBook.getSheetAt(0);
                XSSFRow row3 = uploadSheet.getRow(2);
                if (row3 == null) {
                    return ResManager.loadKDString("上传的文件中缺少表头信息，请下载正确的格式模板。", "TaskDecomposeImport_20", "epm-eb-formplugin", new Object[0]);
                }
                String[] headerInfo = this.getHeadInfo();
                for (int i = 0; i < headerInfo.length; i++) {
                    if (!row3.getCell(i).getStringCellValue().trim().equals(headerInfo[i])) {
                        return ResManager.loadKDString("上传文件包含不正确的格式文件，请下载正确的格式模板。", "DimMemberUploadPlugin_21", "epm-eb-formplugin", new Object[0]);
                    }
                }
            }
        } catch (Exception e) {
            return ResManager.loadKDString("上传文件包含不正确的格式文件，请下载正确的格式模板。", "DimMemberUploadPlugin_21", "epm-eb-formplugin", new Object[0]);
        }

        return "";
    }

    /**
     * Returns the "please upload" message only when no stream was found. Otherwise it returns "",
     * which returnExceptionMessage ignores.
     */
    private String checkTemplate(List<InputStream> inportStreams) {
        if (inportStreams.size() == 0) {
            return ResManager.loadKDString("请上传要导入的数据文件。", "TaskDecomposeImport_21", "epm-eb-formplugin", new Object[0]);
        }

        return "";
    }

    /**
     * A non-empty message aborts the import with that message; "" lets it go on.
     */
    private void returnExceptionMessage(String message) {
        if (StringUtils.isNotEmpty(message)) {
            throw new KDBizException(message);
        }

    }

    /**
     * Any stream that POI cannot parse as an .xlsx workbook turns the whole call into the format
     * error.
     */
    private List<XSSFWorkbook> getXSSFWorkbooks(List<InputStream> inputStreams) {
        List<XSSFWorkbook> xssFWorkbooks = new ArrayList<>();
        try {
            for (InputStream inportStream : inputStreams) {
                XSSFWorkbook xssFWorkbook = new XSSFWorkbook(inportStream);
                xssFWorkbooks.add(xssFWorkbook);
            }
            return xssFWorkbooks;
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("上传文件包含不正确的格式文件，请下载正确的格式模板。", "DimMemberUploadPlugin_21", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Each cached upload URL is parsed into its query parameters by splitting on "&" and "=", with
     * no decoding. The "configKey" and "id" values then fetch the file from the temp file cache.
     * Example: "…?configKey=k&id=9" gives {configKey: k, id: 9}.
     */
    private List<InputStream> getImportStreams() {
        TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable)CacheFactory.getCommonCacheFactory().getTempFileCache();
        String file_url = getPageCache().get("file_url");
        List<InputStream> inputStreams = new ArrayList<>(16);
        if (file_url != null) {
            List<String> urls = SerializationUtils.fromJsonString(file_url, List.class);
            try {
                for (String url : urls) {
                    String[] reqParams = new URL(url).getQuery().split("&");
                    Map<String, String> map = new HashMap<>(4);
                    for (String param : reqParams) {
                        String[] p = param.split("=");
                        map.put(p[0], p[1]);
                    }
                    TempFileCacheDownloadable.Content content =  fileCache.get(map.get("configKey"), map.get("id"));
                    InputStream inputStream = content.getInputStream();
                    inputStreams.add(inputStream);
                }
            } catch (MalformedURLException e) {
                throw new KDBizException(ResManager.loadKDString("上传文件解析失败。","TaskDecomposeImport_22","epm-eb-formplugin", new Object[0]));

            }
        }
        // Raised when nothing was uploaded or the cached list is empty.
        if (inputStreams.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请上传Excel文档。","TaskDecomposeImport_23","epm-eb-formplugin", new Object[0]));
        }
        return inputStreams;
    }

    /**
     * Hooks both buttons and the attachment panel, so upload and afterRemove keep the "file_url"
     * list current.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok", "btndownload"});
        AttachmentPanel attach = (AttachmentPanel)this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    /**
     * Hides "new", sets the radio group value and limits the attachment panel to one file through
     * its control metadata.
     */
    public void afterCreateNewData(EventObject e) {
        this.getView().setVisible(Boolean.FALSE, new String[]{"new"});
        this.getModel().setValue("radiogroupfield", "3");
        Map<String, Object> dataMap = new HashMap(16);
        dataMap.put("maxatmcount", 1);
        this.getView().updateControlMetadata("attachmentpanelap", dataMap);
    }

    /**
     * Removes each removed attachment's URL from the cached JSON list and writes the list back.
     * Nothing happens when no list was cached yet.
     */
    public void afterRemove(UploadEvent evt) {

        String file_url = getPageCache().get("file_url");
        if (file_url != null) {
            List<String> urls = SerializationUtils.fromJsonString(file_url, List.class);
            Object[] objects = evt.getUrls();
            for (Object object : objects) {
                String url = (String) ((Map)object).get("url");
                urls.remove(url);
            }
            getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
        }
    }

    /**
     * Appends each uploaded URL to the cached JSON list, creating the list on the first upload.
     */
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        String file_url = getPageCache().get("file_url");
        List<String> urls;
        if (file_url == null) {
            urls = new ArrayList<>(10);
        } else {
            urls = SerializationUtils.fromJsonString(file_url, List.class);
        }
        for (Object url : evt.getUrls()) {
            urls.add((String) ((Map)url).get("url"));
        }
        getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }

    /**
     * Returns every org number decomposed under the task, minus those decomposed by this parent
     * record and minus the parent's own org. Example: the task has {P, A, B, C}, parent P has
     * decomposed {A}, so the result is {B, C}. The service's returned set is changed in place.
     */
    public Set<String> getDecomposeEntitySet(DynamicObject taskDecompose) {
        long taskId = taskDecompose.getLong("task.id");
        long decomposeId = taskDecompose.getLong("id");
        Set<String> numberSet = decomposeService.getCurTaskDecomposeOrgNumber(taskId);
        Set<String> curDecomposeOrgNumbers = decomposeService.getTaskDecomposedOrgNumbers(taskId, decomposeId);
        numberSet.removeAll(curDecomposeOrgNumbers);
        numberSet.remove(taskDecompose.getString("org.number"));
        return numberSet;
    }

    /**
     * Collects executor and supervisor numbers from the first row of each group. Groups with
     * duplicate rows are rejected later anyway. All numbers are resolved in one query on bos_user.
     * Numbers not found are left out of the map, which is what checkUser treats as a missing user.
     */
    private Map<String, Long> getUserInfoMap(Map<String, List<Row>> rowInfo) {
        Set<String> userNumSet = new HashSet<>();
        for (List<Row> rows : rowInfo.values()) {
            if (rows != null && rows.size() > 0) {
                Row row = rows.get(0);
                Cell executorCell = fileImportUtils.getCell(row, 4);
                String executorStr = fileImportUtils.getCellStringValue(executorCell);
                // 执行人
                if (StringUtils.isNotEmpty(executorStr)) {
                    String[] executors = executorStr.split(",");
                    userNumSet.addAll(Arrays.asList(executors));
                }
                // 监督人
                Cell supervisorCell = fileImportUtils.getCell(row, 6);
                String supervisorStr = fileImportUtils.getCellStringValue(supervisorCell);
                if (StringUtils.isNotEmpty(supervisorStr)) {
                    String[] supervisors = supervisorStr.split(",");
                    userNumSet.addAll(Arrays.asList(supervisors));
                }
            }
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryUser", "bos_user", "number,id",
                new QFilter("number", "in", userNumSet).toArray(), null);
        Map<String, Long> userMap = new HashMap<>(16);
        while (dataSet.hasNext()) {
            kd.bos.algo.Row next = dataSet.next();
            String number = next.getString("number");
            Long id = next.getLong("id");
            if (StringUtils.isNotEmpty(number)) {
                userMap.put(number,id);
            }
        }
        return userMap;
    }

    /**
     * Collects template numbers from the first row of each group and resolves them in one query,
     * limited to the selected model. Numbers outside that model are absent from the map and fail
     * checkTaskTemplate.
     */
    private Map<String, Long> getTemplateInfoMap(Map<String, List<Row>> rowInfo) {
        Set<String> templateNumSet = new HashSet<>();
        for (List<Row> rows : rowInfo.values()) {
            if (rows != null && rows.size() > 0) {
                Row row = rows.get(0);
                Cell templateCell = fileImportUtils.getCell(row, 2);
                // 模板
                String templateStr = fileImportUtils.getCellStringValue(templateCell);
                if (StringUtils.isNotEmpty(templateStr)) {
                    String[] templates = templateStr.split(",");
                    templateNumSet.addAll(Arrays.asList(templates));
                }
            }
        }
        DynamicObjectCollection objects = QueryServiceHelper.query("eb_templateentity", "number,id",
                new QFilter("model", "=", getSelModel()).and("number", "in", templateNumSet).toArray());
        return objects.stream().collect(Collectors.toMap(e -> e.getString("number"), e -> e.getLong("id")));
    }

    /**
     * Keyed by the zero-based row number, the same index getRow uses, so fillErrorMsg writes each
     * message beside the row that caused it. The set drops a repeated message on the same row.
     */
    private void putErrorMsg(Map<Integer, Set<String>> errorMap,Row row,String errorMsg) {
        Set<String> strings = errorMap.get(row.getRowNum());
        if (CollectionUtils.isEmpty(strings)) {
            strings = new HashSet<>(10);
        }
        strings.add(errorMsg);
        errorMap.put(row.getRowNum(), strings);
    }
}
