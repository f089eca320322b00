package kd.epm.eb.formplugin.centralaudit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Central audit: the report pages opened from the list of central approval bills
 * (eb_centralappbill), which bills each report process refers to, and the way back to the list.
 */
public class CentralOptimization {
    /** Key of a central approval bill id in tree-node data and tab user objects. */
    public static final String CENTRAL_BILL = "cb";
    /** Operation variable that carries the chosen process-to-bills map (JSON). */
    public static final String EPM_OP_PARAM = "epm_op_param";
    /** Page-cache (or custom parameter) key of the process-to-bills map (JSON). */
    public static final String PROCESS_BILL_MAP = "processBillMap";
    /** Operation of the parent page that shows the central approval list again. */
    public static final String SHOW_CENTRAL_LIST = "showcentrallist";

    private static final String BILL_ENTITY = "eb_centralappbill";
    private static final String FROM_CENTRAL_LIST = "fromCentralList";
    private static final String CENTRAL_OPEN_ALL = "centralOpenAll";
    private static final String CHECK_AUDIT = "needCheckAudit";

    private static final CentralOptimization INSTANCE = new CentralOptimization();

    public static CentralOptimization getInstance() {
        return INSTANCE;
    }

    private CentralOptimization() {
    }

    /** Whether the page was opened from the central approval list. */
    public boolean isFromCentralList(IFormView view) {
        return Boolean.TRUE.equals(toBoolean(view.getFormShowParameter().getCustomParam(FROM_CENTRAL_LIST)));
    }

    /** Whether the list opened all its reports at once (then there is no list to go back to). */
    public boolean isCentralOpenAll(IFormView view) {
        return Boolean.TRUE.equals(toBoolean(view.getFormShowParameter().getCustomParam(CENTRAL_OPEN_ALL)));
    }

    /** Report process id (as text) to the central approval bills chosen for it; empty when none. */
    public Map<String, List<Long>> getProcessBillMap(IFormView view) {
        String json = view.getPageCache().get(PROCESS_BILL_MAP);
        if (json == null || json.isEmpty()) {
            Object param = view.getFormShowParameter().getCustomParam(PROCESS_BILL_MAP);
            json = param == null ? null : param.toString();
        }
        if (json == null || json.isEmpty()) {
            return new HashMap<>(16);
        }
        Map<String, List<Long>> map = JSON.parseObject(json, new TypeReference<LinkedHashMap<String, List<Long>>>() {});
        return map == null ? new HashMap<>(16) : map;
    }

    /** Central approval bill id to the name of the entity (org) it was made for. */
    public Map<Long, String> getCentralBillEntityMap(Collection<Long> centralBills, Long modelId) {
        Map<Long, String> result = new HashMap<>(16);
        if (centralBills == null || centralBills.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("id", "in", new ArrayList<>(centralBills));
        if (modelId != null) {
            filter.and(new QFilter("model", "=", modelId));
        }
        for (DynamicObject bill : QueryServiceHelper.query(BILL_ENTITY, "id,entity.name", filter.toArray())) {
            result.put(bill.getLong("id"), bill.getString("entity.name"));
        }
        return result;
    }

    /** Approve bill id (the values of the map) to the central approval bills made from it. */
    public Map<Long, List<Long>> getAllRefCentralBillMap(Map<Long, Long> approveBillMap) {
        Map<Long, List<Long>> result = new HashMap<>(16);
        if (approveBillMap == null || approveBillMap.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("approvebill", "in", new ArrayList<>(approveBillMap.values()));
        for (DynamicObject bill : QueryServiceHelper.query(BILL_ENTITY, "id,approvebill", filter.toArray())) {
            result.computeIfAbsent(bill.getLong("approvebill"), k -> new ArrayList<>()).add(bill.getLong("id"));
        }
        return result;
    }

    /** Runs an operation of the page that opened this one (e.g. SHOW_CENTRAL_LIST), and shows it. */
    public void invokeParentOperation(String operateKey, IFormView view, boolean needCheckAudit) {
        IFormView parent = view.getParentView();
        if (parent == null) {
            return;
        }
        parent.getPageCache().put(CHECK_AUDIT, String.valueOf(needCheckAudit));
        parent.invokeOperation(operateKey);
        view.sendFormAction(parent);
    }

    /** Opens the central approval list of the approve bills of report processes (process id to approve bill id). */
    public void openCentralApproveList(IFormView view, Long modelId, Map<Long, Long> approveMap, String pluginName,
            boolean openAll) {
        Map<String, List<Long>> processBills = new LinkedHashMap<>(16);
        Map<Long, List<Long>> refBills = getAllRefCentralBillMap(approveMap);
        approveMap.forEach((process, approveBill) ->
                processBills.put(String.valueOf(process), refBills.getOrDefault(approveBill, new ArrayList<>())));
        showList(view, modelId, processBills, pluginName, openAll);
    }

    /** Opens the central approval list of the given bills of report processes (process id to bill ids). */
    public void openCentralApproveList(IFormView view, Map<Long, List<Long>> billMap, Long modelId, String pluginName,
            boolean openAll) {
        Map<String, List<Long>> processBills = new LinkedHashMap<>(16);
        billMap.forEach((process, bills) -> processBills.put(String.valueOf(process), bills));
        showList(view, modelId, processBills, pluginName, openAll);
    }

    /** Opens the central approval list from returned data: process id (text) to approve bill id (text). */
    public void openCentralApproveList(IFormView view, Map<String, String> approveMap, String pluginName, Long modelId,
            boolean openAll) {
        Map<Long, Long> map = new LinkedHashMap<>(16);
        approveMap.forEach((process, bill) -> map.put(Long.valueOf(process), Long.valueOf(bill)));
        openCentralApproveList(view, modelId, map, pluginName, openAll);
    }

    /** Opens the central approval list of the approve bills that the chosen report processes refer to. */
    public void openCentralApproveList(IFormView view, Long modelId, Collection<Long> reportProcessIds,
            String pluginName, boolean openAll) {
        Map<Long, Long> approveMap = new LinkedHashMap<>(16);
        QFilter filter = new QFilter("id", "in", new ArrayList<>(reportProcessIds));
        for (DynamicObject process : QueryServiceHelper.query("eb_reportprocess", "id,approvebill", filter.toArray())) {
            approveMap.put(process.getLong("id"), process.getLong("approvebill"));
        }
        openCentralApproveList(view, modelId, approveMap, pluginName, openAll);
    }

    private void showList(IFormView view, Long modelId, Map<String, List<Long>> processBills, String pluginName,
            boolean openAll) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_centralapprovelist");
        parameter.setCustomParam("model", modelId);
        parameter.setCustomParam(PROCESS_BILL_MAP, JSON.toJSONString(processBills));
        parameter.setCustomParam("pluginName", pluginName);
        parameter.setCustomParam(CENTRAL_OPEN_ALL, openAll);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }

    private static Boolean toBoolean(Object value) {
        if (value == null) {
            return null;
        }
        return value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString());
    }
}
