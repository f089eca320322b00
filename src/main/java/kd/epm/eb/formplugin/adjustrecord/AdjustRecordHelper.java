package kd.epm.eb.formplugin.adjustrecord;

import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.adjrecord.AdjustRecordCacheHelper;
import kd.epm.eb.common.adjrecord.AdjustRecordParam;
import kd.epm.eb.common.adjrecord.AdjustSaveDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * The adjustment record page (eb_adjustrecord) of a report page: opened in the page's panel
 * "adjustrecordpanel" (or floating) on the report shown, in the record or remark mode; the page
 * keeps each report's open mode in its cache ("adjPageModel_" + report id). Adjustment records
 * are kept in eb_decomposeadjust (model, bizmodel, dataset, dimensionjson, entry eb_decomposeadjustsub:
 * reportprocess, pendingtrial, adjusttrial, fixtrial, adjustexplain, status, modifier, modifytime).
 *
 * The adjust records of report cells: what was changed in a cell, kept per page and report
 * ("pageId#reportProcessId", AdjustRecordCacheHelper) until the report is saved; then stored as
 * adjustment records.
 */
public class AdjustRecordHelper {
    static final String FORM = "eb_adjustrecord";
    static final String PANEL = "adjustrecordpanel";
    static final String PAGE_MODEL = "adjPageModel_";
    static final String RECORD = "eb_decomposeadjust";

    private AdjustRecordHelper() {
    }

    /** Opens the adjustment page of the report shown, in the mode (AdjustRecordPlugin.PageModel), in the page's panel. */
    public static void adjudtRecord(AbstractFormPlugin plugin, AbstractReportPlugin report, String pageModel, boolean isShowAll) {
        IFormView view = plugin.getView();
        if (report == null || report.getProcessId() == null) {
            view.showTipNotification(ResManager.loadKDString("请先打开报表。", "AdjustRecordHelper_0", "epm-eb-formplugin"));
            return;
        }
        Map<String, Object> params = new HashMap<>(4);
        params.put("showPageModel", pageModel);
        params.put("isShowAll", String.valueOf(isShowAll));
        view.getPageCache().put(PAGE_MODEL + report.getProcessId(), pageModel);
        showPage(view, report.getProcessId(), params, false);
    }

    private static void showPage(IFormView view, Long processId, Map<String, Object> params, boolean floating) {
        view.getPageCache().put("current_report_id", String.valueOf(processId));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM);
        parameter.setCustomParams(params);
        parameter.getOpenStyle().setShowType(floating ? ShowType.Floating : ShowType.InContainer);
        if (!floating) {
            parameter.getOpenStyle().setTargetKey(PANEL);
        }
        view.setVisible(!floating, PANEL);
        view.showForm(parameter);
    }

    /** On a switch of report tab: the adjustment page opens on the new report when it was open on it, else the panel hides. */
    public static void tabSelected(AbstractFormPlugin plugin, AbstractReportPlugin report) {
        IFormView view = plugin.getView();
        String pageModel = report == null ? null : view.getPageCache().get(PAGE_MODEL + report.getProcessId());
        if (pageModel == null) {
            view.setVisible(false, PANEL);
            return;
        }
        adjudtRecord(plugin, report, pageModel, false);
    }

    /** On closing report tabs (their report ids): their adjustment pages and unsaved records are dropped. */
    public static void closeTab(IBgTaskExecutePlugin plugin, Set<String> reportIds) {
        IFormView view = plugin.getView();
        for (String reportId : reportIds) {
            view.getPageCache().remove(PAGE_MODEL + reportId);
            AdjustRecordCacheHelper.clearCache(view.getPageId() + "#" + reportId);
        }
        if (getAdjustRecordProcessIds(view).isEmpty()) {
            view.setVisible(false, PANEL);
        }
    }

    /** The reports of the page on which the adjustment page is open. */
    public static Set<String> getAdjustRecordProcessIds(IFormView view) {
        Set<String> ids = new LinkedHashSet<>();
        for (String key : view.getPageCache().getAll().keySet()) {
            if (key.startsWith(PAGE_MODEL)) {
                ids.add(key.substring(PAGE_MODEL.length()));
            }
        }
        return ids;
    }

    /** Closing the adjustment page: the reports' unsaved records and open modes are dropped. */
    public static void clearAdjustRecord(AdjustRecordPlugin plugin, Set<String> reportIds) {
        IFormView parent = plugin.getView().getParentView();
        for (String reportId : reportIds) {
            AdjustRecordCacheHelper.clearCache(parent.getPageId() + "#" + reportId);
            parent.getPageCache().remove(PAGE_MODEL + reportId);
        }
    }

    /**
     * Marks on the report the cells that have adjustment records (the remark column
     * "remarkAdjrecord"); pageJson, when given, holds the page's members the records must match.
     */
    public static int showAllRecords(AbstractFormPlugin plugin, AbstractReportPlugin report, Map<String, String> pageJson) {
        if (report == null || report.getProcessId() == null) {
            return 0;
        }
        int marked = 0;
        String remark = ResManager.loadKDString("调整记录", "AdjustRecordHelper_1", "epm-eb-formplugin");
        for (DynamicObject record : QueryServiceHelper.query(RECORD, "dimensionjson",
                new QFilter("eb_decomposeadjustsub.reportprocess", "=", report.getProcessId()).toArray())) {
            String members = record.getString("dimensionjson");
            if (members != null && (pageJson == null || matches(members, pageJson))) {
                marked += report.refreCellTags(members, remark, Boolean.TRUE);
            }
        }
        return marked;
    }

    private static boolean matches(String members, Map<String, String> pageJson) {
        for (Map.Entry<String, String> member : pageJson.entrySet()) {
            if (member.getValue() != null && !members.contains("\"" + member.getKey() + "\":\"" + member.getValue() + "\"")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Switches the adjustment page between the panel and a floating window; the page's message
     * holds [event, its custom params, to floating, its page cache, its mode].
     */
    @SuppressWarnings("unchecked")
    public static void switchFloating(CommandParam com, IFormView view, IFormPlugin plugin) {
        List<Object> params = com.getParam();
        Map<String, Object> customParams = new HashMap<>((Map<String, Object>) params.get(1));
        boolean floating = Boolean.TRUE.equals(params.get(2));
        Map<String, String> pageCache = (Map<String, String>) params.get(3);
        customParams.put("showPageModel", params.get(4));
        IPageCache cache = view.getPageCache();
        String processId = pageCache == null ? null : pageCache.get("current_report_id");
        if (processId == null) {
            processId = cache.get("current_report_id");
        }
        showPage(view, processId == null ? null : Long.valueOf(processId), customParams, floating);
    }

    /** Of the bills, those whose reports have adjustment records. */
    public static Set<Long> hasAdjustRecords(Long modelId, Set<Long> billIds) {
        Set<Long> result = new LinkedHashSet<>();
        if (billIds == null || billIds.isEmpty()) {
            return result;
        }
        Map<Long, Long> reportBills = new HashMap<>(16);
        for (DynamicObject report : QueryServiceHelper.query("eb_reportprocess", "id,approvebill",
                new QFilter("approvebill", "in", billIds).and("model", "=", modelId).toArray())) {
            reportBills.put(report.getLong("id"), report.getLong("approvebill"));
        }
        if (reportBills.isEmpty()) {
            return result;
        }
        for (DynamicObject record : QueryServiceHelper.query(RECORD, "eb_decomposeadjustsub.reportprocess",
                new QFilter("eb_decomposeadjustsub.reportprocess", "in", reportBills.keySet()).toArray())) {
            Long billId = reportBills.get(record.getLong("eb_decomposeadjustsub.reportprocess"));
            if (billId != null) {
                result.add(billId);
            }
        }
        return result;
    }

    /** The key of a cell: its member of each dimension, in the dimensions' order. */
    public static MembersKey getMembersKey(Map<String, String> memberMap, List<Dimension> dimensions) {
        Object[] members = new Object[dimensions.size()];
        for (int i = 0; i < members.length; i++) {
            members[i] = memberMap.get(dimensions.get(i).getNumber());
        }
        return new MembersKey(members);
    }

    /** Keeps the change of a cell: its value before the first change and its value now. */
    public static void saveAdjCellsCache(String cacheKey, String posStr, String memberJson, Object oldValue, Object newValue) {
        List<AdjustSaveDto> records = AdjustRecordCacheHelper.getAdjustRecordCache(cacheKey);
        if (records == null) {
            records = new ArrayList<>();
        }
        AdjustSaveDto record = null;
        for (AdjustSaveDto cached : records) {
            if (memberJson.equals(cached.getAdjdimensionjson())) {
                record = cached;
                break;
            }
        }
        if (record == null) {
            record = new AdjustSaveDto();
            record.setAdjdimensionjson(memberJson);
            record.setData(oldValue);
            records.add(record);
        }
        record.setPosStr(posStr);
        record.setLateramount(newValue);
        AdjustRecordCacheHelper.saveAdjustRecordCache(cacheKey, records);
    }

    /** The cells whose members changed (maps of "posStr" and "memberJson"): their kept changes lose the position. */
    public static void saveAdjCellsCache(String cacheKey, List<Map<String, Object>> updateMembers) {
        List<AdjustSaveDto> records = AdjustRecordCacheHelper.getAdjustRecordCache(cacheKey);
        if (records == null) {
            return;
        }
        for (AdjustSaveDto record : records) {
            for (Map<String, Object> moved : updateMembers) {
                if (record.getPosStr() != null && record.getPosStr().equals(moved.get("posStr"))
                        && record.getAdjdimensionjson().equals(moved.get("memberJson"))) {
                    record.setPosStr("");
                }
            }
        }
        AdjustRecordCacheHelper.saveAdjustRecordCache(cacheKey, records);
    }

    /** Of the kept changes, only those of the cells that the save wrote stay (an import keeps none). */
    public static void saveAdjustRecords(ITemplateModel templateModel, List<AdjustSaveDto> records, Collection<SaveRequest> requests,
            Long reportProcessId, boolean isImport) {
        if (records == null) {
            return;
        }
        if (isImport || requests == null) {
            records.clear();
            return;
        }
        List<String> saved = new ArrayList<>();
        for (SaveRequest request : requests) {
            for (BGCell cell : request.getDatas()) {
                saved.add(JSON.toJSONString(new TreeMap<>(cell.getMemberMap())));
            }
        }
        records.removeIf(record -> !saved.contains(JSON.toJSONString(new TreeMap<>(JSON.parseObject(record.getAdjdimensionjson(), TreeMap.class)))));
    }

    /**
     * Stores the kept changes as the report's adjustment records: one eb_decomposeadjust per cell of the
     * report's dataset (its members as dimensionjson), a row of eb_decomposeadjustsub per save (the value
     * before, the adjustment, the value after, the remark); then the changes kept for the page are dropped.
     */
    public static void saveAdjusts(List<AdjustSaveDto> records, ITemplateModel templateModel, IEbSpreadManager spreadManager,
            IModelCacheHelper modelCacheHelper, AbstractReportPlugin reportPlugin) {
        Long processId = reportPlugin.getProcessId();
        List<DynamicObject> rows = new ArrayList<>();
        for (AdjustSaveDto record : records == null ? new ArrayList<AdjustSaveDto>() : records) {
            String dimensionJson = JSON.toJSONString(new TreeMap<>(JSON.parseObject(record.getAdjdimensionjson(), TreeMap.class)));
            QFilter filter = new QFilter("model", "=", templateModel.getModelId()).and("dataset", "=", spreadManager.getDatasetid())
                    .and("dimensionjson", "=", dimensionJson);
            DynamicObject[] found = BusinessDataServiceHelper.load(RECORD, "id,model,bizmodel,dataset,dimensionjson," + RECORD + "sub", filter.toArray());
            DynamicObject row = found.length > 0 ? found[0] : BusinessDataServiceHelper.newDynamicObject(RECORD);
            row.set("model", templateModel.getModelId());
            row.set("bizmodel", spreadManager.getBusModelid());
            row.set("dataset", spreadManager.getDatasetid());
            row.set("dimensionjson", dimensionJson);
            DynamicObject entry = row.getDynamicObjectCollection(RECORD + "sub").addNew();
            entry.set("reportprocess", processId);
            entry.set("pendingtrial", record.getData() == null ? null : record.getData().toString());
            entry.set("adjusttrial", adjustment(record));
            entry.set("fixtrial", record.getLateramount() == null ? null : record.getLateramount().toString());
            entry.set("adjustexplain", record.getAdjRemark());
            entry.set("status", "0");
            entry.set("modifytime", new Date());
            rows.add(row);
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
        AdjustRecordCacheHelper.clearCache(reportPlugin.getView().getPageId() + "#" + processId);
    }

    /** The adjustment of a cell: the one kept, else the value after less the value before when both are numbers. */
    private static String adjustment(AdjustSaveDto record) {
        if (record.getAdjAmount() != null) {
            return record.getAdjAmount().toString();
        }
        try {
            BigDecimal before = record.getData() == null || record.getData().toString().isEmpty() ? BigDecimal.ZERO : new BigDecimal(record.getData().toString());
            return record.getLateramount() == null ? null : new BigDecimal(record.getLateramount().toString()).subtract(before).toString();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The parameter of the adjust record page after a save of the report. */
    public static AdjustRecordParam buildAdjParam(AbstractReportPlugin reportPlugin, String pageModel, boolean showAll, Map<String, String> rowColMaps) {
        return new AdjustRecordParam();
    }
}
