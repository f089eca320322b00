package kd.epm.eb.spread.utils.ReportVar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.reportscheme.service.ReportSchemeAssignService;
import kd.epm.eb.common.enums.ProcessTypeEnum;

/** Replacing a report's variables by real members (see TemplateVarCommonUtil). */
public class ReportVarUtil {

    /**
     * The values of a process's variables, per dimension number: variable number to the member it
     * stands for. A report process (processId: its scheme assignment) has those its assignment was
     * made with (t_eb_schemevariable: the member as {"number": ...}); a task process (processId: its
     * task package, or the task's process of the report) those of the model's assignments of the
     * package's year, version and data type.
     */
    public static Map<String, Map<String, String>> getVarValues(String processType, Long modelId, Long processId, String varBase) {
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        if (modelId == null || processId == null || "0".equals(varBase)) {
            return result;
        }
        List<Long> assignIds = new ArrayList<>(Collections.singletonList(processId));
        if (ProcessTypeEnum.TASK.getNumber().equals(processType) || String.valueOf(ProcessTypeEnum.TASK.getIndex()).equals(processType)) {
            assignIds.clear();
            QFilter[] byId = new QFilter("id", "=", processId).toArray();
            String list = QueryServiceHelper.exists("eb_tasklist", byId) ? "" : "task.tasklist.";
            DynamicObject taskList = QueryServiceHelper.queryOne(list.isEmpty() ? "eb_tasklist" : "eb_taskprocess", list + "year," + list + "version," + list + "datatype", byId);
            if (taskList != null) {
                for (DynamicObject assign : QueryServiceHelper.query("eb_schemeassign", "id", new QFilter("model", "=", modelId).and("year", "=", taskList.getLong(list + "year"))
                        .and("version", "=", taskList.getLong(list + "version")).and("datatype", "=", taskList.getLong(list + "datatype")).toArray())) {
                    assignIds.add(assign.getLong("id"));
                }
            }
        }
        Map<Long, DynamicObject> vars = new HashMap<>();
        for (DynamicObject var : QueryServiceHelper.query(TemplateVarCommonUtil.VAR_ENTITY, "id,number,dimension.number",
                new QFilter[] {new QFilter("model", "=", modelId)})) {
            vars.put(var.getLong("id"), var);
        }
        for (Map.Entry<Long, Map<String, Object>> value : ReportSchemeAssignService.getInstance().getSchemeVariableByAssignId(assignIds).entrySet()) {
            DynamicObject var = vars.get(value.getKey());
            Object json = value.getValue().get("variableJson");
            Object number = json instanceof String ? JSONObject.parseObject((String) json).get("number") : null;
            if (var != null && number != null) {
                result.computeIfAbsent(var.getString("dimension.number"), k -> new LinkedHashMap<>()).put(var.getString("number"), number.toString());
            }
        }
        return result;
    }

    /** The values of a model's variables for a process of this type (ProcessTypeEnum's index). */
    public static Map<String, Map<String, String>> getVarValues(int processType, Long modelId, Long processId) {
        return getVarValues(String.valueOf(processType), modelId, processId, null);
    }

    /** The real member of a variable from the values; the number itself when it is no variable or has no value. */
    public static String getRealDimByVar(Long modelId, String number, String dimNumber, Map<String, Map<String, String>> varValues) {
        if (!TemplateVarCommonUtil.checkIsVar(number, dimNumber) || varValues == null) {
            return number;
        }
        Map<String, String> values = varValues.get(dimNumber);
        String real = values == null ? null : values.get(number);
        return real == null ? number : real;
    }

    /**
     * The real members of a variable from the rule's values (getVarValuesByRule); the number itself
     * when it is no variable. A variable without a value is refused with the message, formatted with
     * the dimension and the variable.
     */
    public static Set<String> getRealDimByVar(Long modelId, String number, String dimNumber, Map<String, Map<String, Set<String>>> varValues,
            String message) {
        Set<String> members = new LinkedHashSet<>();
        if (!TemplateVarCommonUtil.checkIsVar(number, dimNumber)) {
            members.add(number);
            return members;
        }
        Map<String, Set<String>> values = varValues == null ? null : varValues.get(dimNumber);
        Set<String> real = values == null ? null : values.get(number);
        if (real == null || real.isEmpty()) {
            throw new KDBizException(String.format(message, dimNumber, number));
        }
        members.addAll(real);
        return members;
    }

    /** The variables with an offset formula ("@Year+1", "@Year-1") among the template's variables. */
    public static List<String> checkYearVarHasFomula(Map<String, List<String>> templateVarInfo) {
        List<String> result = new ArrayList<>();
        if (templateVarInfo != null) {
            for (List<String> vars : templateVarInfo.values()) {
                for (String v : vars) {
                    if (v != null && v.length() > 1 && (v.indexOf('+', 1) > 0 || v.indexOf('-', 1) > 0)) {
                        result.add(v);
                    }
                }
            }
        }
        return result;
    }

    /** The variables of a task list that have no value (getVarValues of the task list); an empty list when all have one. */
    public static Collection<String> checkYearVarValidByTaskList(Long modelId, Long taskListId) {
        List<String> invalid = new ArrayList<>();
        if (modelId == null) {
            return invalid;
        }
        Map<String, Map<String, String>> values = getVarValues(ProcessTypeEnum.TASK.getNumber(), modelId, taskListId, null);
        for (DynamicObject var : QueryServiceHelper.query(TemplateVarCommonUtil.VAR_ENTITY, "number,dimension.number",
                new QFilter[] {new QFilter("model", "=", modelId)})) {
            if (!values.getOrDefault(var.getString("dimension.number"), Collections.emptyMap()).containsKey(var.getString("number"))) {
                invalid.add(var.getString("number"));
            }
        }
        return invalid;
    }

    /** A message for each formula variable of a template that has no value in yearVarValues. */
    public static Collection<String> getNoValiadPeriodVar(Long modelId, String templateName, List<String> formulaVar, Map<String, String> yearVarValues) {
        List<String> messages = new ArrayList<>();
        if (formulaVar != null) {
            for (String var : formulaVar) {
                if (yearVarValues == null || yearVarValues.get(var) == null) {
                    messages.add(templateName + ": " + var);
                }
            }
        }
        return messages;
    }

    /** The values of a model's variables for rules: per dimension, variable number to the members it stands for. */
    public static Map<String, Map<String, Set<String>>> getVarValuesByRule(int processType, Long modelId) {
        Map<String, Map<String, Set<String>>> result = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, String>> dim : getVarValues(String.valueOf(processType), modelId, null, "1").entrySet()) {
            Map<String, Set<String>> vars = result.computeIfAbsent(dim.getKey(), k -> new LinkedHashMap<>());
            dim.getValue().forEach((var, value) -> vars.put(var, new LinkedHashSet<>(Arrays.asList(value.split(",")))));
        }
        return result;
    }
}
