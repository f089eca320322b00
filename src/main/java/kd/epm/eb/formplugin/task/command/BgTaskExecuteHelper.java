package kd.epm.eb.formplugin.task.command;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.enums.ApproveBillExistInfo;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ReportQueryStatusEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.task.SubTaskStatusEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.task.dto.TaskReportDto;
import kd.epm.eb.formplugin.task.dto.TaskReportStatusDto;
import kd.epm.eb.formplugin.task.dto.TaskTransferDto;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * Helpers of the pages that fill in reports of tasks: the page dimension members the user chose
 * (per report, kept in the page cache), the reports already loaded, the state of tasks and of the
 * approve bills of reports, and the figures of the my-task list.
 */
public final class BgTaskExecuteHelper {

    /** Page cache: F7 control key to dimension number (serialized map), written by the report. */
    public static final String CACHE_F7_MAPPING = "f7_mapping_cache";
    /** Page cache: the page dimension members chosen, per report id and under "last". */
    public static final String CACHE_USER_SELECT_F7 = "bgtask_userselectf7";
    /** Page cache: the report ids already loaded in the page. */
    public static final String CACHE_LOADED_REPORTS = "bgtask_loadedreportids";
    private static final String LAST = "last";
    private static final String F7_PREFIX = "ebf7_";

    private BgTaskExecuteHelper() {
    }

    /** Whether the field is the F7 of a page dimension. */
    public static boolean isF7Key(String key) {
        return key != null && key.startsWith(F7_PREFIX);
    }

    /** The dimension a page dimension F7 control stands for. */
    @SuppressWarnings("unchecked")
    public static String getDimNumberFromF7Key(IFormView view, String f7Key) {
        if (f7Key == null) {
            return null;
        }
        String serial = view.getPageCache().get(CACHE_F7_MAPPING);
        if (serial != null && !serial.isEmpty()) {
            Map<String, String> mapping = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(serial);
            if (mapping != null && mapping.get(f7Key) != null) {
                return mapping.get(f7Key);
            }
        }
        if (!isF7Key(f7Key)) {
            return null;
        }
        String number = f7Key.substring(F7_PREFIX.length());
        for (SysDimensionEnum dim : SysDimensionEnum.values()) {
            if (dim.getNumber().equalsIgnoreCase(number)) {
                return dim.getNumber();
            }
        }
        return number;
    }

    /** Remembers the member the user chose in a page dimension F7, for the report shown and as the last choice. */
    public static void cacheUserSelectF7(IFormView view, String f7Key, String memberId) {
        String dimNumber = getDimNumberFromF7Key(view, f7Key);
        if (dimNumber == null || memberId == null) {
            return;
        }
        Map<String, Map<String, String>> selects = readUserSelects(view.getPageCache());
        String reportId = view.getPageCache().get("current_report_id");
        if (reportId != null && !reportId.isEmpty()) {
            selects.computeIfAbsent(reportId, k -> new LinkedHashMap<>(8)).put(dimNumber, memberId);
        }
        selects.computeIfAbsent(LAST, k -> new LinkedHashMap<>(8)).put(dimNumber, memberId);
        writeUserSelects(view.getPageCache(), selects);
    }

    /**
     * The members the user chose for the report shown (byReport) by dimension; when it has none and
     * useLast, the last choices of the page. Never null.
     */
    public static Map<String, Long> getUserSelectF7FromCache(IFormView view, boolean byReport, boolean useLast) {
        Map<String, Map<String, String>> selects = readUserSelects(view.getPageCache());
        Map<String, String> chosen = null;
        if (byReport) {
            chosen = selects.get(view.getPageCache().get("current_report_id"));
        }
        if ((chosen == null || chosen.isEmpty()) && useLast) {
            chosen = selects.get(LAST);
        }
        Map<String, Long> result = new HashMap<>(16);
        if (chosen != null) {
            chosen.forEach((dim, id) -> result.put(dim, Long.valueOf(id)));
        }
        return result;
    }

    /** The member the user last chose in this dimension, or null. */
    public static String getUserSelectF7FromCache(IFormView view, String dimNumber) {
        return getUserSelectF7FromCache(view, dimNumber, false);
    }

    /** The member chosen in this dimension for the report shown; on a first open, the page's last choice. */
    public static String getUserSelectF7FromCache(IFormView view, String dimNumber, boolean isFirstOpen) {
        Map<String, Map<String, String>> selects = readUserSelects(view.getPageCache());
        Map<String, String> forReport = selects.get(view.getPageCache().get("current_report_id"));
        if (!isFirstOpen && forReport != null && forReport.get(dimNumber) != null) {
            return forReport.get(dimNumber);
        }
        Map<String, String> last = selects.get(LAST);
        return last == null ? null : last.get(dimNumber);
    }

    /** Forgets the choices made for these reports (their tabs were closed). */
    public static void removeUserSelectF7FromCache(IFormView view, List<String> reportIds) {
        Map<String, Map<String, String>> selects = readUserSelects(view.getPageCache());
        if (reportIds != null) {
            reportIds.forEach(selects::remove);
        }
        writeUserSelects(view.getPageCache(), selects);
    }

    /** The report ids loaded in the page so far. */
    public static Set<String> getLoadedReportIdsFromCache(IFormView view) {
        String json = view.getPageCache().get(CACHE_LOADED_REPORTS);
        Set<String> ids = new LinkedHashSet<>(16);
        if (json != null && !json.isEmpty()) {
            ids.addAll(JSON.parseArray(json, String.class));
        }
        return ids;
    }

    public static void addLoadedReportIdToCache(IFormView view, String reportId) {
        Set<String> ids = getLoadedReportIdsFromCache(view);
        ids.add(reportId);
        view.getPageCache().put(CACHE_LOADED_REPORTS, JSON.toJSONString(ids));
    }

    public static void removeLoadedReportIdFromCache(IFormView view, List<String> reportIds) {
        Set<String> ids = getLoadedReportIdsFromCache(view);
        if (reportIds != null) {
            ids.removeAll(reportIds);
        }
        view.getPageCache().put(CACHE_LOADED_REPORTS, JSON.toJSONString(ids));
    }

    private static Map<String, Map<String, String>> readUserSelects(IPageCache pageCache) {
        String json = pageCache.get(CACHE_USER_SELECT_F7);
        if (json == null || json.isEmpty()) {
            return new LinkedHashMap<>(8);
        }
        return JSON.parseObject(json, new TypeReference<LinkedHashMap<String, Map<String, String>>>() {
        });
    }

    private static void writeUserSelects(IPageCache pageCache, Map<String, Map<String, String>> selects) {
        pageCache.put(CACHE_USER_SELECT_F7, JSONObject.toJSONString(selects));
    }

    /** Opens the node and every node under it. */
    public static void spreadTreeNodes(TreeNode node, int level) {
        if (node == null) {
            return;
        }
        node.setIsOpened(true);
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                spreadTreeNodes(child, level + 1);
            }
        }
    }

    /**
     * Whether the user may not read this org (by number) in the business model and org view: the
     * model root permission reads every org; no permission rule restricts none.
     */
    public static boolean isNopermOrg(Long modelId, Long bizModelId, String orgNumber, Long orgViewId) {
        if (orgNumber == null || MemberPermHelper.ifUserHasRootPermByModel(UserUtils.getUserId(), modelId)) {
            return false;
        }
        Set<String> readable = DimMembPermHelper.getPermMembNumbers(SysDimensionEnum.Entity.getNumber(), modelId,
                bizModelId, orgViewId, DimMembPermType.READ, true);
        return readable != null && !readable.contains(orgNumber);
    }

    /** Whether the task is not enabled (or does not exist). */
    public static boolean isTaskNotEnable(Long taskId) {
        if (taskId == null || taskId == 0L) {
            return false;
        }
        DynamicObject task = QueryServiceHelper.queryOne("eb_task", "isclosed", new QFilter("id", "=", taskId).toArray());
        return task == null || SubTaskStatusEnum.UNABLE.getValue().equals(task.getString("isclosed"));
    }

    /** The names of these tasks that are not enabled, joined by "、"; empty when all are. */
    public static String isTaskNotEnable(Set<Long> taskIds) {
        if (taskIds == null || taskIds.isEmpty()) {
            return "";
        }
        QFilter filter = new QFilter("id", "in", taskIds).and(new QFilter("isclosed", "=", SubTaskStatusEnum.UNABLE.getValue()));
        List<String> names = new ArrayList<>(4);
        for (DynamicObject task : QueryServiceHelper.query("eb_task", "name", filter.toArray())) {
            names.add(task.getString("name"));
        }
        return String.join("、", names);
    }

    /** Whether the task of this org and template is not enabled, so its data may not be imported. */
    public static boolean importDataTaskIsNotEnable(Long entityId, Long templateId) {
        QFilter filter = new QFilter("org", "=", entityId).and(new QFilter("template", "=", templateId));
        List<Long> taskIds = new ArrayList<>(4);
        for (DynamicObject process : QueryServiceHelper.query("eb_taskprocess", "task", filter.toArray())) {
            taskIds.add(process.getLong("task"));
        }
        if (taskIds.isEmpty()) {
            return false;
        }
        for (Long taskId : taskIds) {
            if (!isTaskNotEnable(taskId)) {
                return false;
            }
        }
        return true;
    }

    /** The approve bill the report is in, 0 when none. */
    private static long getApproveBillOfReport(Long reportProcessId) {
        if (reportProcessId == null || reportProcessId == 0L) {
            return 0L;
        }
        DynamicObject process = QueryServiceHelper.queryOne("eb_reportprocess", "approvebill",
                new QFilter("id", "=", reportProcessId).toArray());
        if (process == null || process.get("approvebill") == null) {
            return 0L;
        }
        Object bill = process.get("approvebill");
        return bill instanceof DynamicObject ? ((DynamicObject) bill).getLong("id") : Long.parseLong(bill.toString());
    }

    /**
     * Whether the report is in an approve bill: 0 no bill, 1 a bill being approved, 2 an approved
     * bill, 3 a rejected bill, 4 a saved bill.
     */
    public static int isExistApproveBill(Long reportProcessId) {
        String status = getBillStatus(reportProcessId, 0L);
        if (status == null || status.isEmpty()) {
            return 0;
        }
        if (ApproveBillStatus.SUBMIT.getNumber().equals(status)) {
            return 1;
        }
        if (ApproveBillStatus.AUDIT.getNumber().equals(status)) {
            return 2;
        }
        if (ApproveBillStatus.REJECT.getNumber().equals(status)) {
            return 3;
        }
        return 4;
    }

    /**
     * The status of the approve bill: the given one, else the one the report is in; "" when there
     * is none.
     */
    public static String getBillStatus(Long reportProcessId, Long approveBillId) {
        long billId = approveBillId != null && approveBillId != 0L ? approveBillId : getApproveBillOfReport(reportProcessId);
        if (billId == 0L) {
            return "";
        }
        DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", "billstatus", new QFilter("id", "=", billId).toArray());
        return bill == null ? "" : bill.getString("billstatus");
    }

    /** Where the report stands in approval: no bill (or a saved one), rejected, in approval, or approved. */
    public static ApproveBillExistInfo getExistApproveBillInfo(Long reportProcessId, ApproveBillInfo approveBillInfo) {
        String status = approveBillInfo != null && approveBillInfo.getBillStatus() != null ? approveBillInfo.getBillStatus()
                : getBillStatus(reportProcessId, 0L);
        if (status == null || status.isEmpty() || ApproveBillStatus.SAVE.getNumber().equals(status)
                || ApproveBillStatus.DISCARD.getNumber().equals(status)) {
            return ApproveBillExistInfo.EMPTY;
        }
        if (ApproveBillStatus.REJECT.getNumber().equals(status)) {
            return ApproveBillExistInfo.REJECT;
        }
        if (ApproveBillStatus.AUDIT.getNumber().equals(status)) {
            return ApproveBillExistInfo.COMPLETED;
        }
        return ApproveBillExistInfo.SUBMIT;
    }

    /** The styles of the entry rows: for each colour, its rows get that fore colour. */
    public static List<CellStyle> getStyleList(Map<String, Set<Integer>> colorMap) {
        List<CellStyle> styles = new ArrayList<>(16);
        if (colorMap == null) {
            return styles;
        }
        for (Map.Entry<String, Set<Integer>> entry : colorMap.entrySet()) {
            for (Integer row : entry.getValue()) {
                CellStyle style = new CellStyle();
                style.setRow(row);
                style.setFieldKey("ls_taskstate");
                style.setForeColor(entry.getKey());
                styles.add(style);
            }
        }
        return styles;
    }

    /** The tasks of the my-task list to transfer, with the period they belong to. */
    public static List<TaskTransferDto> getTaskTransferList(List<TaskReportDto> myTaskList, String periodName) {
        List<TaskTransferDto> transfers = new ArrayList<>(myTaskList == null ? 0 : myTaskList.size());
        if (myTaskList == null) {
            return transfers;
        }
        Map<String, TaskTransferDto> byTaskAndOrg = new LinkedHashMap<>(16);
        for (TaskReportDto report : myTaskList) {
            String key = report.getTaskId() + "!" + report.getOrgId();
            TaskTransferDto transfer = byTaskAndOrg.get(key);
            if (transfer == null) {
                transfer = new TaskTransferDto();
                transfer.setTaskId(report.getTaskId());
                transfer.setTaskName(report.getTaskName());
                transfer.setTaskPackageId(report.getTaskPackageId());
                transfer.setTaskPackageName(report.getTaskPackageName());
                transfer.setOrgId(report.getOrgId());
                transfer.setOrgName(report.getOrgName());
                transfer.setTemplateId(report.getTemplateId());
                transfer.setTemplateName(report.getTemplateName());
                transfer.setTaskStateCode(report.getTaskState());
                transfer.setTaskStateName(BgTaskStateEnum.getNameByNumber(report.getTaskState()));
                transfer.setPeriodName(periodName);
                transfer.setStartData(report.getStartDate());
                transfer.setEndDate(report.getEndDate());
                transfer.setModifyDate(report.getModifyDate());
                byTaskAndOrg.put(key, transfer);
            }
            if (report.getTemplateId() != null) {
                transfer.getTemplateIds().add(report.getTemplateId());
            }
        }
        transfers.addAll(byTaskAndOrg.values());
        return transfers;
    }

    /**
     * The number of tasks of each state tab: by the state tabs' numbers (all, not prepared,
     * prepared, overdue) and by each task state.
     */
    public static Map<String, Integer> getStateCountMap(List<TaskReportStatusDto> statusList, String[] labKeys) {
        Map<String, Integer> counts = new HashMap<>(16);
        Date now = new Date();
        Set<String> notPrepared = new HashSet<>(4);
        notPrepared.add(BgTaskStateEnum.UNSTARTED.getNumber());
        notPrepared.add(BgTaskStateEnum.UNPREPARED.getNumber());
        Set<String> done = new HashSet<>(4);
        done.add(BgTaskStateEnum.COMPLETED.getNumber());
        done.add(BgTaskStateEnum.READONLY.getNumber());
        done.add(BgTaskStateEnum.REPORT_LINK_READONLY.getNumber());
        for (String labKey : labKeys == null ? new String[0] : labKeys) {
            String number = ReportQueryStatusEnum.getNumberByKey(labKey);
            if (number != null) {
                counts.put(number, 0);
            }
        }
        if (statusList == null) {
            return counts;
        }
        for (TaskReportStatusDto status : statusList) {
            String state = status.getTaskState();
            counts.merge(ReportQueryStatusEnum.ALL.getNumber(), 1, Integer::sum);
            if (state != null) {
                counts.merge(state.toLowerCase(Locale.ROOT), 1, Integer::sum);
            }
            if (state == null || notPrepared.contains(state)) {
                counts.merge(ReportQueryStatusEnum.NOTPREPARED.getNumber(), 1, Integer::sum);
            } else {
                counts.merge(ReportQueryStatusEnum.PREPARED.getNumber(), 1, Integer::sum);
            }
            if (status.getEndDate() != null && status.getEndDate().before(now) && !done.contains(state)) {
                counts.merge(ReportQueryStatusEnum.OVERDUE.getNumber(), 1, Integer::sum);
            }
        }
        return counts;
    }

    /** The examine (cross-check) buttons of the task pages. */
    private static final String[] EXAMINE_BTNS = {"examine_check", "examine_report", "examinereport_inlist", "examine_remark", "examinecheck_inlist"};

    /** Hides the examine buttons of the page when the model has no examine (eb_examine) to run. */
    public static void hideExamineBtn(IFormView view, Long modelId) {
        if (!QueryServiceHelper.exists("eb_examine", new QFilter("model", "=", modelId).toArray())) {
            view.setVisible(false, EXAMINE_BTNS);
        }
    }
}
