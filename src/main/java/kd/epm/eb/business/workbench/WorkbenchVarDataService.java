/*
 * For the report scheme assignments of a workbench range, collects which member each period
 * variable was set to, grouped by dimension. getWorkbenchVarMap first loads the model's period
 * variables and dimensions into id maps. It then asks ReportSchemeAssignService for the variable
 * values of each assignment and turns their ids into numbers through those maps. One shared
 * instance is given out by getInstance, and it keeps nothing between calls.
 */
package kd.epm.eb.business.workbench;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.reportscheme.service.ReportSchemeAssignService;

/**
 * The values of the period variables (eb_periodvariable) that the report workbench's range gives:
 * those the report scheme assignments were made with (t_eb_schemevariable: the dimension, and the
 * member as {"number": ...}); task packages give none of their own.
 */
public class WorkbenchVarDataService {

    private static final WorkbenchVarDataService INSTANCE = new WorkbenchVarDataService();

    public static WorkbenchVarDataService getInstance() {
        return INSTANCE;
    }

    /**
     * Dimension number -> ("variable number!variable name" -> member number) of the assignments;
     * null when one variable has two values among them.
     */
    public Map<String, Map<String, String>> getWorkbenchVarMap(Long modelId, Set<Long> taskPkgIds, Set<Long> assignSchemeIds) {
        Map<String, Map<String, String>> result = new HashMap<>(8);
        // Only assignments count: with no assignment ids the map is empty, whatever task packages
        // were passed.
        if (assignSchemeIds == null || assignSchemeIds.isEmpty()) {
            return result;
        }
        Map<Long, String> variables = new HashMap<>(16);
        // A variable with number PV1 and name Month gets the key PV1!Month.
        for (DynamicObject row : QueryServiceHelper.query("eb_periodvariable", "id,number,name", new QFilter("model", "=", modelId).toArray())) {
            variables.put(row.getLong("id"), row.getString("number") + "!" + row.getString("name"));
        }
        Map<Long, String> dimensions = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("epm_dimension", "id,number", new QFilter("model", "=", modelId).toArray())) {
            dimensions.put(row.getLong("id"), row.getString("number"));
        }
        for (Long assignId : assignSchemeIds) {
            // The values come back keyed by variable id, so asking for one assignment at a time
            // keeps apart the values that two assignments give one variable, for the comparison
            // below.
            Map<Long, Map<String, Object>> values = ReportSchemeAssignService.getInstance().getSchemeVariableByAssignId(new ArrayList<>(Collections.singletonList(assignId)));
            for (Map.Entry<Long, Map<String, Object>> value : values.entrySet()) {
                String variable = variables.get(value.getKey());
                Object dimension = value.getValue().get("dimension");
                String dimNumber = dimension == null ? null : dimensions.get(Long.valueOf(dimension.toString()));
                Object json = value.getValue().get("variableJson");
                // Values whose variable or dimension is not among this model's, or whose JSON is
                // not a string, are skipped.
                if (variable == null || dimNumber == null || !(json instanceof String)) {
                    continue;
                }
                Object number = JSONObject.parseObject((String) json).get("number");
                String member = number == null ? null : number.toString();
                Map<String, String> dimValues = result.computeIfAbsent(dimNumber, k -> new HashMap<>(8));
                // The first member seen is kept. If assignment A sets PV1 to M01 and assignment B
                // sets it to M02, the whole result becomes null, while M01 twice passes. A
                // variable first stored with no member number is replaced by a later one without
                // counting as a clash.
                String known = dimValues.putIfAbsent(variable, member);
                if (known != null && !known.equals(member)) {
                    return null;
                }
            }
        }
        return result;
    }
}
