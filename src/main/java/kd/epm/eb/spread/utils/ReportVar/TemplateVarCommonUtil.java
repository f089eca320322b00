package kd.epm.eb.spread.utils.ReportVar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.spread.template.ITemplateModel;

/**
 * Variables of templates: a member number starting with "@" is a period variable (entity
 * eb_periodvariable: number, name, dimension, model) that a report replaces by a real member.
 */
public class TemplateVarCommonUtil {

    static final String VAR_SIGN = "@";
    static final String VAR_ENTITY = "eb_periodvariable";
    /** Prefix of the keys that hold a variable's id in the maps of getVarIDNumberMap. */
    static final String ID_PREFIX = "id_";

    /** Whether a member number is a variable. */
    public static boolean checkIsVar(String number, String dimNumber) {
        return number != null && number.startsWith(VAR_SIGN);
    }

    /** "1" when the quoted members (dimension to member numbers) hold a variable, else "0". */
    public static String getVarbaseforeb(Map<String, Collection<String>> quotedMembers) {
        if (quotedMembers != null) {
            for (Map.Entry<String, Collection<String>> e : quotedMembers.entrySet()) {
                for (String number : e.getValue()) {
                    if (checkIsVar(number, e.getKey())) {
                        return "1";
                    }
                }
            }
        }
        return "0";
    }

    /**
     * The variables of a model, per dimension number: variable number to name, and
     * "id_" + number to the variable's id. An empty map unless the flag is "isNeedVar".
     */
    public static Map<String, Map<String, String>> getVarIDNumberMap(String flag, Long modelId) {
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        if (!"isNeedVar".equals(flag) || modelId == null) {
            return result;
        }
        for (DynamicObject var : QueryServiceHelper.query(VAR_ENTITY, "id,number,name,dimension.number",
                new QFilter[] {new QFilter("model", "=", modelId)})) {
            Map<String, String> vars = result.computeIfAbsent(var.getString("dimension.number"), k -> new LinkedHashMap<>());
            vars.put(var.getString("number"), var.getString("name"));
            vars.put(ID_PREFIX + var.getString("number"), String.valueOf(var.get("id")));
        }
        return result;
    }

    /** The name to show for a member: a variable's name from the map, else the member's own name. */
    public static String getVarDimName(String name, String number, String dimNumber, Map<String, Map<String, String>> varNumberNameMap) {
        if (checkIsVar(number, dimNumber) && varNumberNameMap != null) {
            Map<String, String> vars = varNumberNameMap.get(dimNumber);
            if (vars != null && vars.get(number) != null) {
                return vars.get(number);
            }
        }
        return name;
    }

    /** Adds to the map the variables the template uses, per dimension number (the flag keeps hidden dimensions out). */
    public static void getVarDimFromTemplateData(ITemplateModel templateModel, Map<String, List<String>> templateVarInfo, boolean withoutHidden) {
        if (templateModel == null || templateVarInfo == null) {
            return;
        }
        for (Map.Entry<String, Collection<String>> e : templateModel.retrieveQuoteMembers().entrySet()) {
            for (String number : e.getValue()) {
                if (checkIsVar(number, e.getKey())) {
                    List<String> vars = templateVarInfo.computeIfAbsent(e.getKey(), k -> new ArrayList<>());
                    if (!vars.contains(number)) {
                        vars.add(number);
                    }
                }
            }
        }
    }

    /** An error text when an account of the list is a variable (accounts may not be variables); null when none is. */
    public static String checkVarOfAccountByDataSet(List<String> accounts, Long modelId, Long datasetId) {
        if (accounts == null) {
            return null;
        }
        List<String> vars = new ArrayList<>();
        for (String account : accounts) {
            if (checkIsVar(account, SysDimensionEnum.Account.getNumber())) {
                vars.add(account);
            }
        }
        return vars.isEmpty() ? null : String.join(",", vars);
    }
}
