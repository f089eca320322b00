/*
 * Exports saved task dispatch records for a set of task ids into a spreadsheet and then has the
 * client download it. Each instance builds its seven-column template when it is created, because
 * the field initializer calls getTemplateData. loadData drives the export: getTaskData loads the
 * dispatch records, drops those without an organization and groups them by task, and loadData
 * writes one row per record. It then shows a success notification and sends the file's URL to the
 * client as a download action. taskIds and view must be set, either by the constructor or by the
 * setters, before loadData runs.
 */
package kd.epm.eb.formplugin.task.importAndExport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class TaskDispatchExportPlugin {
    /**
     * 要导出的任务id集合
     */
    private Set<Long> taskIds;

    /**
     * Used only in loadData, to show notifications and to reach the client proxy that starts the
     * download, so it must be non-null by then.
     */
    private IFormView view;

    /**
     * Built during field initialization, before any constructor body runs, so even an instance
     * made with the no-argument constructor has the template ready.
     */
    private FileImportUtils fileImportUtils = FileImportUtils.getInstance(getTemplateData());

    /**
     * Factory that does exactly what the two-argument constructor does.
     */
    public static TaskDispatchExportPlugin getInstance(Set<Long> taskIds, IFormView view){
        return new TaskDispatchExportPlugin(taskIds, view);
    }

    public TaskDispatchExportPlugin(Set<Long> taskIds, IFormView view) {
        this.taskIds = taskIds;
        this.view = view;
    }

    /**
     * Leaves taskIds and view null; call setTaskIds and setView before loadData.
     */
    public TaskDispatchExportPlugin() {
    }


    /**
     * Loads eb_taskdispatchsave records whose taskid is in taskIds, with the task id and name, the
     * organization, the executors and the supervisor entry rows. It returns null when nothing
     * loads. If records load but none has an organization, it returns an empty map instead.
     */
    private Map<Long,List<DynamicObject>> getTaskData(){

        // 任务id过滤
        QFBuilder qfBuilder= new QFBuilder("taskid","in", taskIds);
        DynamicObject[] load = BusinessDataServiceHelper.load(
                "eb_taskdispatchsave",
                "taskid.id,taskid.name," +
                        // 组织
                        "distorg," +
                        "executors," +
                        "entryentity.supervisor",
                qfBuilder.toArray());

        // 若组织为空则不展示
        if (load != null && load.length != 0) {
            // groupingBy builds a HashMap, so the order of tasks in the export is not fixed, while
            // records within a task keep their load order. Example: records a and b for task 1 and
            // c for task 2, with b lacking an organization, give {1=[a], 2=[c]}.
            return Arrays.stream(load).filter(o-> o.get("distorg.id") !=null).collect(Collectors.groupingBy(o->o.getLong("taskid.id")));
        }

        return null;
    }

    /**
     * 加载到excel表格中
     */
    public void loadData(){

        // 获取要导出的数据
        Map<Long, List<DynamicObject>> taskDataMap = getTaskData();

        if (!CollectionUtils.isEmpty(taskDataMap)){

            // Sheet 0 of the template workbook receives the data rows.
            Workbook xssfWorkbook = fileImportUtils.createImportTemplate();
            Sheet sheet = xssfWorkbook.getSheetAt(0);

            // POI rows are zero-based, so data starts on the fourth spreadsheet row; rows 0 to 2
            // are never written here.
            int rowNum = 3;

            Iterator<Map.Entry<Long, List<DynamicObject>>> iterator = taskDataMap.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry<Long, List<DynamicObject>> entry = iterator.next();
                List<DynamicObject> taskData = entry.getValue();
                // One row per dispatch record, so a task sent to several organizations fills
                // several rows, each repeating the task name.
                for (DynamicObject taskDatum : taskData) {

                    Row row = fileImportUtils.getRow(sheet, rowNum);

                    // 任务名称
                    fileImportUtils.setCellStringValue(fileImportUtils.getCell(row,0), taskDatum.getString("taskid.name"));
                    // 组织编码
                    fileImportUtils.setCellStringValue(fileImportUtils.getCell(row,1), taskDatum.getString("distorg.number"));
                    // 组织名称
                    fileImportUtils.setCellStringValue(fileImportUtils.getCell(row,2), taskDatum.getString("distorg.name"));

                    // 执行人集合
                    DynamicObjectCollection executors = taskDatum.getDynamicObjectCollection("executors");
                    // Blank values are replaced by a placeholder rather than skipped, so the Nth
                    // number and the Nth name in the two joined columns still belong to the same
                    // executor.
                    List<String> executorNumbers = new ArrayList<>(executors.size());
                    List<String> executorNames = new ArrayList<>(executors.size());
                    if (CollectionUtils.isNotEmpty(executors)){
                        for (DynamicObject executor : executors) {
                            // Executors are multi-select base data entries, and the referenced
                            // person is held under fbasedataid.
                            String number = executor.getDynamicObject("fbasedataid").getString("number");
                            executorNumbers.add(StringUtils.isEmpty(number) ? ResManager.loadKDString(
                                    "工号为空",
                                    "BgTaskDecomposePlugin_15",
                                    "epm-eb-formplugin",
                                    new Object[0]) : number);
                            String name = executor.getDynamicObject("fbasedataid").getString("name");
                            executorNames.add(StringUtils.isEmpty(name) ? ResManager.loadKDString(
                                    "名称为空",
                                    "BgTaskDecomposePlugin_16",
                                    "epm-eb-formplugin",
                                    new Object[0]) : name);
                        }
                    }

                    // Columns 3 and 4 are written only when there is at least one executor;
                    // otherwise they stay empty. Example: executors E01 and E02 give "E01,E02",
                    // matching the comma separator the header notes ask for on import.
                    if (CollectionUtils.isNotEmpty(executorNumbers)){
                        // 各个工号用英文半角的,分开
                        fileImportUtils.setCellStringValue(fileImportUtils.getCell(row,3), String.join(",", executorNumbers));
                    }

                    if (CollectionUtils.isNotEmpty(executorNames)){
                        fileImportUtils.setCellStringValue(fileImportUtils.getCell(row,4), String.join(",", executorNames));
                    }


                    DynamicObjectCollection entryentity = taskDatum.getDynamicObjectCollection("entryentity");
                    // 若监督人为空则跳过
                    if (entryentity == null || entryentity.size() == 0){
                        // The row counter must still advance here, or the next record would
                        // overwrite this row's task, organization and executor cells.
                        rowNum++;
                        continue;
                    }
                    else {
                        // 监督人集合
                        List<String> supervisorNumbers = new ArrayList<>(entryentity.size());
                        // Each entry row holds one supervisor, read through the dotted
                        // supervisor.number and supervisor.name properties.
                        List<String> supervisorNames = new ArrayList<>(entryentity.size());
                        for (DynamicObject object : entryentity) {
                            String number = object.getString("supervisor.number");
                            supervisorNumbers.add(StringUtils.isEmpty(number) ? ResManager.loadKDString(
                                    "工号为空",
                                    "BgTaskDecomposePlugin_15",
                                    "epm-eb-formplugin",
                                    new Object[0]) : number);
                            String name = object.getString("supervisor.name");
                            supervisorNames.add(StringUtils.isEmpty(name) ? ResManager.loadKDString(
                                    "名称为空",
                                    "BgTaskDecomposePlugin_16",
                                    "epm-eb-formplugin",
                                    new Object[0]) : name);
                        }

                        // Columns 5 and 6 are joined with commas in the same order, and
                        // placeholders keep numbers and names aligned as for executors.
                        if (CollectionUtils.isNotEmpty(supervisorNumbers)){
                            fileImportUtils.setCellStringValue(fileImportUtils.getCell(row,5), String.join(",", supervisorNumbers));
                        }

                        if (CollectionUtils.isNotEmpty(supervisorNames)){
                            fileImportUtils.setCellStringValue(fileImportUtils.getCell(row,6), String.join(",", supervisorNames));
                        }

                        // 新行
                        rowNum++;
                    }
                }
            }
            // The success notification is shown before the workbook is saved and the download is
            // requested.
            view.showSuccessNotification(ResManager.loadKDString("导出成功",
                    "TaskDispatchExportPlugin_1", "epm-eb-formplugin", new Object[0] ));

            // Saves the workbook under the localized name meaning "task dispatch export data" and
            // returns a URL for the client to fetch.
            String url  = fileImportUtils.saveFileAsUrl(xssfWorkbook, ResManager.loadKDString("任务下达导出数据",
                    "TaskDispatchExportPlugin_2", "epm-eb-formplugin", new Object[0] ));
            IClientViewProxy actionProxy = view.getService(IClientViewProxy.class);
            // The "download" action tells the client to fetch the saved file from that URL.
            actionProxy.addAction("download", url);
        }
        else {
            // Reached when getTaskData returns nothing for the given task ids.
            view.showTipNotification(ResManager.loadKDString("未找到可导出数据。",
                    "TaskDispatchExportPlugin_0", "epm-eb-formplugin", new Object[0] ));
        }
    }

    /**
     * Defines the sheet layout. Keys "0" to "6" are the column indexes that loadData writes with
     * getCell, and the LinkedHashMap keeps the columns in insertion order. Each Header pairs a
     * title with an input note. The "*" prefix marks required columns, and "~" marks the
     * organization name column, which the note says is for reference only. Because the field
     * initializer calls this, it must not read taskIds or view, which are still null at that
     * point.
     */
    private ImportEntity getTemplateData() {
        ImportEntity importData = new ImportEntity();

        Map<String, Header> headerMap = new LinkedHashMap<>(16);
        headerMap.put("0", new Header( ResManager.loadKDString("*任务名称",
                "TaskDispatchExportPlugin_17", "epm-eb-formplugin",
                new Object[0] ), ResManager.loadKDString("必填项，单选，填写任务名称",
                "TaskDispatchExportPlugin_16", "epm-eb-formplugin",
                new Object[0] )));
        headerMap.put("1", new Header( ResManager.loadKDString("*组织编码",
                "TaskDispatchExportPlugin_3", "epm-eb-formplugin",
                new Object[0] ), ResManager.loadKDString("必填项，单选，填写组织编码",
                "TaskDispatchExportPlugin_4", "epm-eb-formplugin",
                new Object[0] ) ));
        headerMap.put("2", new Header( ResManager.loadKDString("~组织名称",
                "TaskDispatchExportPlugin_5", "epm-eb-formplugin",
                new Object[0] ), ResManager.loadKDString("选填项，单选，主要用于对照编码，此项不进行校验",
                "TaskDispatchExportPlugin_6", "epm-eb-formplugin",
                new Object[0] ) ));

        // The executor and supervisor number columns share note key TaskDispatchExportPlugin_10,
        // and the two name columns share TaskDispatchExportPlugin_14.
        headerMap.put("3", new Header( ResManager.loadKDString("任务执行人工号",
                "TaskDispatchExportPlugin_7", "epm-eb-formplugin",
                new Object[0] ), ResManager.loadKDString("选填项，可多选，多选请用英文逗号(,)把员工编号隔开",
                "TaskDispatchExportPlugin_10", "epm-eb-formplugin",
                new Object[0] ) ));
        headerMap.put("4", new Header( ResManager.loadKDString("任务执行人名称",
                "TaskDispatchExportPlugin_13", "epm-eb-formplugin",
                new Object[0] ), ResManager.loadKDString("选填项，可多选，主要用于对照编码，此项不进行校验，多选请用英文逗号（,）隔开。",
                "TaskDispatchExportPlugin_14", "epm-eb-formplugin",
                new Object[0] ) ));
        headerMap.put("5", new Header( ResManager.loadKDString("监督人工号",
                "TaskDispatchExportPlugin_9", "epm-eb-formplugin",
                new Object[0] ), ResManager.loadKDString("选填项，可多选，多选请用英文逗号(,)把员工编号隔开",
                "TaskDispatchExportPlugin_10", "epm-eb-formplugin",
                new Object[0] ) ));
        headerMap.put("6", new Header( ResManager.loadKDString("监督人名称",
                "TaskDispatchExportPlugin_15", "epm-eb-formplugin",
                new Object[0] ), ResManager.loadKDString("选填项，可多选，主要用于对照编码，此项不进行校验，多选请用英文逗号（,）隔开。",
                "TaskDispatchExportPlugin_14", "epm-eb-formplugin",
                new Object[0] ) ));

        importData.setSheetHeaderMap(headerMap);
        // The sheet note tells users to hover over the grey title row to see each field's input
        // rules.
        importData.setSheetNotes(ResManager.loadKDString("请将鼠标移到灰色标题行查看字段录入要求。",
                "TaskDispatchExportPlugin_11", "epm-eb-formplugin",
                new Object[0] ));
        importData.setSheetTitle(ResManager.loadKDString("任务下达",
                "TaskDispatchExportPlugin_12", "epm-eb-formplugin",
                new Object[0] ));

        return importData;
    }

    public Set<Long> getTaskIds() {
        return taskIds;
    }

    /**
     * Replacing the ids changes only what the next loadData exports; the template stays the same.
     */
    public void setTaskIds(Set<Long> taskIds) {
        this.taskIds = taskIds;
    }

    public IFormView getView() {
        return view;
    }

    /**
     * loadData notifies and sends the download to the view set here.
     */
    public void setView(IFormView view) {
        this.view = view;
    }


}
