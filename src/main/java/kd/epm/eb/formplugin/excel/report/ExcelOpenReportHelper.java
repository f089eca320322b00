package kd.epm.eb.formplugin.excel.report;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.excel.ExcelApiCommon;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelReportBaseInfo;
import kd.epm.eb.formplugin.excel.excelEntity.submit.ExcelReportSubMitParams;
import kd.epm.eb.formplugin.excel.submit.ExcelBgTaskExecutePlugin;
import kd.epm.eb.formplugin.excel.submit.ExcelReportSubMitCommon;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The reports that the Excel add-in opens, and each step it takes on one. A report opens on its
 * page on the server (the task page, ExcelBgTaskExecutePlugin, with its report process); the page
 * stays open for the add-in's next steps, as the host keeps a page open for its client, until the
 * report is opened again. Each step fires on the report process the event that the web spread
 * fires, and answers what it sent the spread (the spread's operate maps) with what the step asked
 * for. The step's data is as the web spread sends it: cells (r, c, v), positions ("A1"), the
 * viewport under "data".
 */
public class ExcelOpenReportHelper {

    /** The open reports by page id. */
    private static final Map<String, OpenReport> OPEN_REPORTS = new ConcurrentHashMap<>(16);

    /** A report open on the server: its page, its report process and the spread of the add-in. */
    private static final class OpenReport {
        private final ExcelSpreadContainer spreadContainer;
        private final ExcelBgTaskExecutePlugin taskPlugin;
        private final AbstractReportPlugin reportPlugin;

        private OpenReport(ExcelSpreadContainer spreadContainer, ExcelBgTaskExecutePlugin taskPlugin, AbstractReportPlugin reportPlugin) {
            this.spreadContainer = spreadContainer;
            this.taskPlugin = taskPlugin;
            this.reportPlugin = reportPlugin;
        }
    }

    /** The page id of the report (its report process) for the current user. */
    static String getPageId(ExcelOpenReportParams params) {
        ExcelReportBaseInfo baseInfo = params == null ? null : params.getBaseInfo();
        return ExcelApiCommon.getPageCacheId("excelreport_" + (baseInfo == null ? 0L : baseInfo.getProcessId()));
    }

    /** The report's page on the server: a view of the page id, opened for the Excel client (isExcelClient). */
    static IFormView getReportView(ExcelOpenReportParams params, ExcelSpreadContainer spreadContainer) {
        IFormView view = ExcelReportSubMitCommon.iniFormView(getPageId(params), "", spreadContainer);
        view.getFormShowParameter().setCustomParam("isExcelClient", Boolean.TRUE);
        return view;
    }

    /** Opens the report and loads its data (the add-in's sheet is not in virtual mode yet). */
    public LinkedHashMap<String, Object> excelFirstRefreshData(ExcelOpenReportParams params) {
        OpenReport report = open(params);
        report.reportPlugin.afterCreateNewData(null);
        report.reportPlugin.cacheSpreadManager();
        return answer(report);
    }

    /** A report in virtual mode: the add-in's viewport ("data": topRow, bottomRow, leftCol, rightCol) loads its rows. */
    public LinkedHashMap<String, Object> excelVirtualModelCallBack(ExcelOpenReportParams params) {
        OpenReport report = find(params);
        report.reportPlugin.virtualModelCallBack(plain(params.getData()));
        return answer(report);
    }

    /** Loads the report again: its layout and data, from the template and the cube. */
    public LinkedHashMap<String, Object> excelRefresh(ExcelOpenReportParams params) {
        OpenReport report = find(params);
        report.reportPlugin.removeRefreshRows();
        report.reportPlugin.afterCreateNewData(null);
        report.reportPlugin.cacheSpreadManager();
        return answer(report);
    }

    /** The members of the cells at the positions (cellDimInfo) and the views of their dimensions (dimViews). */
    public LinkedHashMap<String, Object> getCellDimInfo(ExcelOpenReportParams params) {
        OpenReport report = find(params);
        List<String> positions = positions(params);
        LinkedHashMap<String, Object> answer = answer(report);
        answer.put("cellDimInfo", report.reportPlugin.getAllDimMemNumByRange(positions));
        answer.put("dimViews", report.reportPlugin.getDimensionViewByPos(positions));
        return answer;
    }

    /** The member selector of a floating cell (r, c): the form it opens, with its parameters (showForm). */
    public LinkedHashMap<String, Object> getFloadCellF7Filter(ExcelOpenReportParams params) {
        OpenReport report = find(params);
        fire(report, "spreadF7Click", intOf(params, "r"), intOf(params, "c"));
        return answer(report);
    }

    /** The page to insert floating rows (showForm). */
    public LinkedHashMap<String, Object> insertFloatRows(ExcelOpenReportParams params) {
        OpenReport report = find(params);
        fire(report, "insertFloatRows", plain(params.getData()));
        return answer(report);
    }

    /** The member chosen in the add-in's selector (r, c, id, number, name) fills its floating cell. */
    public LinkedHashMap<String, Object> setF7Value(ExcelOpenReportParams params) {
        OpenReport report = find(params);
        fillBack(report, params.getData());
        report.reportPlugin.cacheSpreadManager();
        return answer(report);
    }

    /** Values pasted into floating cells (cells: r, c, v): each checked against the members in scope (floatPasteInfo). */
    public LinkedHashMap<String, Object> pasteF7Value(ExcelOpenReportParams params) {
        OpenReport report = find(params);
        List<Object> pasteInfos = new ArrayList<>(8);
        for (Map<String, Object> cell : cells(params)) {
            report.reportPlugin.doQuickAddNew(cell);
            pasteInfos.add(takeFloatPasteInfo(report));
        }
        LinkedHashMap<String, Object> answer = answer(report);
        answer.put("floatPasteInfo", pasteInfos);
        return answer;
    }

    /** A value typed into a floating cell ("cell": r, c, v), to add as a member (floatPasteInfo). */
    public LinkedHashMap<String, Object> quickAddF7Value(ExcelOpenReportParams params) {
        OpenReport report = find(params);
        fire(report, "quickAddNew", plain(params.getData()));
        LinkedHashMap<String, Object> answer = answer(report);
        answer.put("floatPasteInfo", takeFloatPasteInfo(report));
        return answer;
    }

    /** The members of a paste (cells: r, c, id, number, name) fill the floating cells of the area pasted on. */
    public LinkedHashMap<String, Object> pasteF7ValueUpdate(ExcelOpenReportParams params) {
        OpenReport report = find(params);
        for (Map<String, Object> cell : cells(params)) {
            fillBack(report, cell);
        }
        report.reportPlugin.cacheSpreadManager();
        return answer(report);
    }

    /** Values typed into cells (cells: r, c, v), each as the spread's change of a cell value. */
    public LinkedHashMap<String, Object> cellValueUpdate(ExcelOpenReportParams params) {
        OpenReport report = find(params);
        for (Map<String, Object> cell : cells(params)) {
            ECell eCell = new ECell();
            eCell.setRow(toInt(cell.get("r")));
            eCell.setCol(toInt(cell.get("c")));
            report.reportPlugin.cellValueUpdate(new CellValueEvent(null, cell.get("v"), eCell));
        }
        report.reportPlugin.cacheSpreadManager();
        return answer(report);
    }

    /** A button of the add-in's ribbon ("key"), clicked on the report's task page. */
    public LinkedHashMap<String, Object> itemClick(ExcelOpenReportParams params) {
        Object key = params.getData() == null ? null : params.getData().get("key");
        return operate(params, null, key == null ? null : key.toString());
    }

    /** Whether the report holds changes not saved yet. */
    public boolean isModified(ExcelOpenReportParams params) {
        return find(params).reportPlugin.isModified();
    }

    /**
     * The answer ("result": OK, Cancel, Yes or No) to the confirmation that the report asked the
     * add-in to show (kept in the page cache under ExcelApiCommon.CACHE_CALLBACKMETHOD: the
     * method, the callback id, the buttons, the message and the title, joined by "!").
     */
    public LinkedHashMap<String, Object> confirmCallBack(ExcelOpenReportParams params) {
        OpenReport report = find(params);
        IPageCache pageCache = report.reportPlugin.getView().getPageCache();
        String callBack = pageCache.get(ExcelApiCommon.CACHE_CALLBACKMETHOD);
        if (callBack == null) {
            return answer(report);
        }
        pageCache.remove(ExcelApiCommon.CACHE_CALLBACKMETHOD);
        String[] parts = callBack.split("!");
        Object result = params.getData() == null ? null : params.getData().get("result");
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(report.reportPlugin, parts.length > 1 ? parts[1] : "",
                MessageBoxResult.valueOf(result == null ? MessageBoxResult.Cancel.name() : result.toString()), null);
        if ("confirmCallBack".equals(parts[0])) {
            report.reportPlugin.confirmCallBack(event);
        }
        return answer(report);
    }

    /** The business rule that computes the cell (r, c): the page that shows how. */
    public LinkedHashMap<String, Object> pluginViewComputeProcess(ExcelOpenReportParams params) {
        OpenReport report = select(params);
        report.reportPlugin.viewComputeProcess(plain(params.getData()));
        return answer(report);
    }

    /** The details behind the cell (r, c). */
    public LinkedHashMap<String, Object> pluginDrillThrough(ExcelOpenReportParams params) {
        OpenReport report = select(params);
        fire(report, "drillthrough", plain(params.getData()));
        return answer(report);
    }

    /** The members that each page dimension of the report may take by its dimension relations (pageRelation). */
    public LinkedHashMap<String, Object> getPageRelation(ExcelOpenReportParams params) {
        OpenReport report = find(params);
        Map<String, Object> relations = new LinkedHashMap<>(8);
        if (report.reportPlugin.getSpreadManager() != null && report.reportPlugin.getSpreadManager().getPageViewDims() != null) {
            for (String dimNumber : report.reportPlugin.getSpreadManager().getPageViewDims().keySet()) {
                if (Boolean.TRUE.equals(report.reportPlugin.checkDimNeedRelationFilter(dimNumber))) {
                    relations.put(dimNumber, report.reportPlugin.getPageDimRelationMemNum(dimNumber));
                }
            }
        }
        LinkedHashMap<String, Object> answer = answer(report);
        answer.put("pageRelation", relations);
        return answer;
    }

    /** The values to choose from for what was typed in a cell (r, c, value), sent to the spread. */
    public LinkedHashMap<String, Object> spreadF7LookUpData(ExcelOpenReportParams params) {
        OpenReport report = find(params);
        LookUpDataArgs args = new LookUpDataArgs();
        args.setR(intOf(params, "r"));
        args.setC(intOf(params, "c"));
        Object value = params.getData() == null ? null : params.getData().get("value");
        args.setValue(value == null ? "" : value.toString());
        report.reportPlugin.spreadF7LookUpData(args);
        return answer(report);
    }

    /**
     * A button clicked on the task page (the item key; with submit parameters their button), with
     * the reports chosen: on the open report's page, else on a page of its own (the task package,
     * sub task and organisation of the first report chosen).
     */
    public LinkedHashMap<String, Object> operate(ExcelOpenReportParams params, ExcelReportSubMitParams submitParams, String itemKey) {
        OpenReport report = OPEN_REPORTS.get(getPageId(params));
        if (report == null) {
            ExcelSpreadContainer spreadContainer = new ExcelSpreadContainer();
            ExcelBgTaskExecutePlugin taskPlugin = new ExcelBgTaskExecutePlugin(spreadContainer, submitParams, params);
            taskPlugin.setView(getReportView(params, spreadContainer));
            ExcelReportBaseInfo baseInfo = submitParams == null || submitParams.getExcelReportLists() == null || submitParams.getExcelReportLists().isEmpty()
                    ? params == null ? null : params.getBaseInfo() : submitParams.getExcelReportLists().get(0).getBaseInfo();
            if (baseInfo != null) {
                cacheTask(taskPlugin.getView().getPageCache(), baseInfo);
            }
            report = new OpenReport(spreadContainer, taskPlugin, null);
        } else {
            report.spreadContainer.getOperateMaps().clear();
            report.taskPlugin.setReportSubmitParams(submitParams);
        }
        String key = submitParams == null ? itemKey : submitParams.getBtnName();
        report.taskPlugin.itemClick(new ItemClickEvent(report.taskPlugin, key, key));
        return new LinkedHashMap<>(report.spreadContainer.getOperateMaps());
    }

    /**
     * Opens the report on its page: the template (eb_templateentity), the organisation and the
     * task in the page cache as the report processes read them, the process of the template's
     * type made by the task page, and the report's ids set on it.
     */
    private OpenReport open(ExcelOpenReportParams params) {
        ExcelReportBaseInfo baseInfo = params == null ? null : params.getBaseInfo();
        if (baseInfo == null) {
            throw new KDBizException(ResManager.loadKDString("请选择报表。", "CommitCommandCommon_1", "epm-eb-formplugin"));
        }
        Pair<ITemplateModel, String> template = TemplateModelHelper.getTemplateModel(String.valueOf(baseInfo.getTemplateId()));
        if (template.getLeft() == null) {
            throw new KDBizException(ResManager.loadKDString("模板不存在。", "ExcelOpenReportHelper_1", "epm-eb-formplugin"));
        }
        ExcelSpreadContainer spreadContainer = new ExcelSpreadContainer();
        ExcelBgTaskExecutePlugin taskPlugin = new ExcelBgTaskExecutePlugin(spreadContainer, null, params);
        taskPlugin.setView(getReportView(params, spreadContainer));
        IPageCache pageCache = taskPlugin.getView().getPageCache();
        BgTemplate templateInfo = template.getLeft().getTemplateBaseInfo();
        Member org = ModelCacheContext.getOrCreate(baseInfo.getModelId()).getMember(SysDimensionEnum.Entity.getNumber(), baseInfo.getOrgViewId(), baseInfo.getOrgId());
        Map<String, String> cache = new HashMap<>(16);
        cache.put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateInfo));
        cache.put("TemplateModel", template.getRight());
        cache.put("isreadonly", templateInfo.getIsReadOnly());
        cache.put("rptreadonly", templateInfo.getRptReadOnly() ? "1" : "0");
        cache.put("varbaseforeb", templateInfo.getVarBase());
        cache.put("current_rpt", String.valueOf(baseInfo.getTemplateId()));
        cache.put("current_rpt_type", String.valueOf(templateInfo.getTemplatetype()));
        cache.put("current_report_id", String.valueOf(baseInfo.getProcessId()));
        cache.put("current_processid", String.valueOf(baseInfo.getTaskProcessId()));
        cache.put("current_processtype", ProcessTypeEnum.TASK.getNumber());
        cache.put("CURRENT_ORG_VIEW", String.valueOf(baseInfo.getOrgViewId()));
        cache.put("CURRENT_ORG_NUMBER", org == null ? "" : org.getNumber());
        pageCache.put(cache);
        cacheTask(pageCache, baseInfo);
        AbstractReportPlugin reportPlugin = taskPlugin.getReportProcessPlugin();
        if (reportPlugin == null) {
            throw new KDBizException(ResManager.loadKDString("模板类型不支持在Excel中打开。", "ExcelOpenReportHelper_2", "epm-eb-formplugin"));
        }
        reportPlugin.setParentPlugin(taskPlugin);
        reportPlugin.initialize();
        reportPlugin.setTemplateId(baseInfo.getTemplateId());
        reportPlugin.setProcessId(baseInfo.getProcessId());
        reportPlugin.setTaskProcessId(baseInfo.getTaskProcessId());
        reportPlugin.setProcessType(ProcessTypeEnum.TASK.getNumber());
        reportPlugin.setCurrentEntityNumber(org == null ? "" : org.getNumber());
        reportPlugin.setCurrentEntityLongNumber(org == null ? "" : org.getLongNumber());
        reportPlugin.setCurrentEntityViewId(String.valueOf(baseInfo.getOrgViewId()));
        OpenReport report = new OpenReport(spreadContainer, taskPlugin, reportPlugin);
        OPEN_REPORTS.put(getPageId(params), report);
        return report;
    }

    /** The task page's own keys: the model, task package, sub task and organisation; opened by the add-in. */
    private static void cacheTask(IPageCache pageCache, ExcelReportBaseInfo baseInfo) {
        pageCache.put("KEY_MODEL_ID", String.valueOf(baseInfo.getModelId()));
        pageCache.put("current_taskp", String.valueOf(baseInfo.getParentId()));
        pageCache.put("current_task", String.valueOf(baseInfo.getTaskId()));
        pageCache.put("current_org", String.valueOf(baseInfo.getOrgId()));
        pageCache.put("sourceFrom", "excel");
    }

    /** The open report of the step, its spread emptied for the step's answer. */
    private static OpenReport find(ExcelOpenReportParams params) {
        OpenReport report = OPEN_REPORTS.get(getPageId(params));
        if (report == null || report.reportPlugin == null) {
            throw new KDBizException(ResManager.loadKDString("报表未打开，请先打开报表。", "ExcelOpenReportHelper_3", "epm-eb-formplugin"));
        }
        report.spreadContainer.getOperateMaps().clear();
        return report;
    }

    /** The open report with its cell (r, c) selected. */
    private static OpenReport select(ExcelOpenReportParams params) {
        OpenReport report = find(params);
        int row = intOf(params, "r");
        int col = intOf(params, "c");
        report.reportPlugin.setSpreadSelector(new SpreadSelector(row, col, row, col));
        report.reportPlugin.cacheSpreadSelector();
        return report;
    }

    /** Fires the spread event of this name on the report process, as the web spread's events reach it. */
    private static void fire(OpenReport report, String event, Object... args) {
        for (Method method : report.reportPlugin.getClass().getMethods()) {
            if (method.getName().equals(event) && method.getParameterCount() == args.length) {
                try {
                    method.invoke(report.reportPlugin, args);
                    return;
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new KDBizException(e.getCause().getMessage());
                } catch (IllegalAccessException e) {
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        throw new KDBizException(ResManager.loadKDString("当前报表不支持该操作。", "ExcelOpenReportHelper_4", "epm-eb-formplugin"));
    }

    /** A member chosen for a floating cell (r, c, id, number, name). */
    private static void fillBack(OpenReport report, Map<String, Object> cell) {
        if (cell == null) {
            return;
        }
        report.reportPlugin.setSpreadF7Item(new F7ItemFillBackArgs(toInt(cell.get("r")), toInt(cell.get("c")),
                IDUtils.toLong(cell.get("id")), (String) cell.get("number"), (String) cell.get("name")));
    }

    /** What a paste into a floating cell found (kept in the page cache for the add-in), taken out of it. */
    private static String takeFloatPasteInfo(OpenReport report) {
        IPageCache pageCache = report.reportPlugin.getView().getPageCache();
        String info = pageCache.get("floatPasteInfo");
        pageCache.remove("floatPasteInfo");
        return info;
    }

    private static LinkedHashMap<String, Object> answer(OpenReport report) {
        return new LinkedHashMap<>(report.spreadContainer.getOperateMaps());
    }

    private static int intOf(ExcelOpenReportParams params, String key) {
        return params.getData() == null ? 0 : toInt(params.getData().get(key));
    }

    private static int toInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value == null || value.toString().isEmpty() ? 0 : Integer.parseInt(value.toString());
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> cells(ExcelOpenReportParams params) {
        Object cells = params.getData() == null ? null : plain(params.getData().get("cells"));
        return cells instanceof List ? (List<Map<String, Object>>) cells : Collections.emptyList();
    }

    private static List<String> positions(ExcelOpenReportParams params) {
        List<String> positions = new ArrayList<>(8);
        Object given = params.getData() == null ? null : params.getData().get("positions");
        if (given instanceof List) {
            ((List<?>) given).forEach(position -> positions.add(String.valueOf(position)));
        }
        return positions;
    }

    /** The step's data as plain maps and lists (LinkedHashMap, ArrayList), as the spread's events carry it. */
    private static Object plain(Object value) {
        if (value instanceof Map) {
            LinkedHashMap<String, Object> map = new LinkedHashMap<>(((Map<?, ?>) value).size());
            ((Map<?, ?>) value).forEach((key, item) -> map.put(String.valueOf(key), plain(item)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>(((List<?>) value).size());
            ((List<?>) value).forEach(item -> list.add(plain(item)));
            return list;
        }
        return value;
    }
}
