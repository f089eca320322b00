package kd.epm.eb.spread.utils.ReportVar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Replacing a report's variables by real members (see TemplateVarCommonUtil). */
public class ReportVarUtil {

    /**
     * The values of a model's variables, per dimension number: variable number to the member it
     * stands for (the "value" of the variable's record). Variables without a value are left out.
     */
    public static Map<String, Map<String, String>> getVarValues(String processType, Long modelId, Long processId, String varBase) {
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        if (modelId == null || "0".equals(varBase)) {
            return result;
        }
        for (DynamicObject var : QueryServiceHelper.query(TemplateVarCommonUtil.VAR_ENTITY, "number,value,dimension.number",
                new QFilter[] {new QFilter("model", "=", modelId)})) {
            String value = var.getString("value");
            if (value != null && !value.isEmpty()) {
                result.computeIfAbsent(var.getString("dimension.number"), k -> new LinkedHashMap<>()).put(var.getString("number"), value);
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

    /** The variables of a task list that have no value; an empty list when all have one. */
    public static Collection<String> checkYearVarValidByTaskList(Long modelId, Long taskListId) {
        List<String> invalid = new ArrayList<>();
        if (modelId == null) {
            return invalid;
        }
        for (DynamicObject var : QueryServiceHelper.query(TemplateVarCommonUtil.VAR_ENTITY, "number,value",
                new QFilter[] {new QFilter("model", "=", modelId)})) {
            if (var.getString("value") == null || var.getString("value").isEmpty()) {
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
