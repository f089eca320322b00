package kd.epm.eb.spread.utils.ReportVar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/** Variables of a template model (see TemplateVarCommonUtil). */
public class TemplateVarUtil {

    public static boolean checkIsVar(IDimensionMember member, String dimNumber) {
        return member != null && TemplateVarCommonUtil.checkIsVar(member.getNumber(), dimNumber);
    }

    /** Whether the template uses a variable anywhere. */
    public static boolean isVarTemplate(ITemplateModel templateModel) {
        return templateModel != null && "1".equals(TemplateVarCommonUtil.getVarbaseforeb(templateModel.retrieveQuoteMembers()));
    }

    /** Whether the report of the template has variables to replace by real members. */
    public static boolean isReport(ITemplateModel templateModel) {
        return isVarTemplate(templateModel);
    }

    /**
     * What to keep of a member (its name with byName, else its id): a variable's own from the
     * map, else the member's given value.
     */
    public static String getVarNameID(boolean byName, String dimNumber, String number, String value, Map<String, Map<String, String>> varNumberNameMap) {
        if (TemplateVarCommonUtil.checkIsVar(number, dimNumber) && varNumberNameMap != null && varNumberNameMap.get(dimNumber) != null) {
            String varValue = varNumberNameMap.get(dimNumber).get(byName ? number : TemplateVarCommonUtil.ID_PREFIX + number);
            if (varValue != null) {
                return varValue;
            }
        }
        return value;
    }

    /** An error text when the account dimension of the page or rows/columns uses a variable; null when it does not. */
    public static String checkAccountVar(ITemplateModel templateModel, Set<String> pageDims, List<String> rowDims, List<String> colDims, boolean check) {
        if (!check || templateModel == null) {
            return null;
        }
        String account = SysDimensionEnum.Account.getNumber();
        Collection<String> members = templateModel.retrieveQuoteMembers().get(account);
        if (members == null) {
            return null;
        }
        List<String> vars = new ArrayList<>();
        for (String number : members) {
            if (TemplateVarCommonUtil.checkIsVar(number, account)) {
                vars.add(number);
            }
        }
        return vars.isEmpty() ? null : String.join(",", vars);
    }

    /** The members of numbers of a dimension, variables replaced by their values; numbers without a member are left out. */
    public static List<Member> getMemberVar(IModelCacheHelper cache, List<String> numbers, String dimNumber,
            Map<String, Map<String, String>> varValues, Long viewId) {
        List<Member> members = new ArrayList<>();
        if (numbers == null || cache == null) {
            return members;
        }
        for (String number : numbers) {
            String real = ReportVarUtil.getRealDimByVar(null, number, dimNumber, varValues);
            Member m = cache.getMember(dimNumber, viewId, real);
            if (m != null) {
                members.add(m);
            }
        }
        return members;
    }

    /**
     * Whether the variables of an assignment serve its templates: each variable that a template
     * (eb_templateentity data; apply templates included) uses must be given a value in the rows
     * (dimension.number, variablenumber.number). The message of those that are not; null when all are.
     */
    public static String checkVarInTemplate(BizModel bizModel, DynamicObjectCollection varEntries, List<Long> templateIds, Set<Long> applyTemplateIds) {
        Set<Long> ids = new LinkedHashSet<>(templateIds);
        ids.addAll(applyTemplateIds);
        Set<String> given = new HashSet<>(16);
        if (varEntries != null) {
            for (DynamicObject row : varEntries) {
                given.add(row.getString("dimension.number") + "!" + row.getString("variablenumber.number"));
            }
        }
        return checkVarInTemplate(ids, given);
    }

    /**
     * Whether the variables of a task package serve its templates (those given, else the templates of
     * its sub tasks): each variable that a template uses must have a value among the task list's
     * (ReportVarUtil.getVarValues). The message of those that have none (the source names the operation, a
     * dispatch); null when all have one.
     */
    public static String checkVarInTemplate(Long taskListId, BizModel bizModel, List<Long> templateIds, Set<Long> applyTemplateIds, String source) {
        Set<Long> ids = new LinkedHashSet<>();
        if (templateIds != null) {
            ids.addAll(templateIds);
        } else {
            for (DynamicObject row : QueryServiceHelper.query("eb_task", "entryentity.templateid",
                    new QFilter[]{new QFilter("tasklist", "=", taskListId)})) {
                if (row.getLong("entryentity.templateid") != 0L) {
                    ids.add(row.getLong("entryentity.templateid"));
                }
            }
        }
        if (applyTemplateIds != null) {
            ids.addAll(applyTemplateIds);
        }
        Set<String> given = new HashSet<>(16);
        Map<String, Map<String, String>> values = ReportVarUtil.getVarValues(ProcessTypeEnum.TASK.getNumber(), bizModel == null ? null : bizModel.getId(), taskListId, null);
        values.forEach((dim, vars) -> vars.keySet().forEach(var -> given.add(dim + "!" + var)));
        return checkVarInTemplate(ids, given);
    }

    /** The message of the variables of the templates without a value ("dimension!variable" in given). */
    private static String checkVarInTemplate(Set<Long> ids, Set<String> given) {
        if (ids.isEmpty()) {
            return null;
        }
        List<String> msgs = new ArrayList<>(4);
        for (DynamicObject template : QueryServiceHelper.query("eb_templateentity", "id,name,data,varbaseforeb",
                new QFilter[]{new QFilter("id", "in", ids)})) {
            if (!"1".equals(template.getString("varbaseforeb"))) {
                continue;
            }
            Map<String, List<String>> templateVars = new LinkedHashMap<>(4);
            TemplateVarCommonUtil.getVarDimFromTemplateData(TemplateModelJSONUtil.parseITemplateModel(template.getString("data")), templateVars, false);
            for (Map.Entry<String, List<String>> entry : templateVars.entrySet()) {
                for (String var : entry.getValue()) {
                    if (!given.contains(entry.getKey() + "!" + var)) {
                        msgs.add(ResManager.loadResFormat("模板%1中的变量%2没有设置变量值，不允许下达。", "TemplateVarUtil_1", "epm-eb-spread",
                                template.getString("name"), var));
                    }
                }
            }
        }
        return msgs.isEmpty() ? null : String.join("\n", msgs);
    }

    /**
     * Adds to the look-up rows ([id, number, name]) of a cell the variables of the dimension whose
     * number or name holds the text typed (all when none is typed), when the flag asks for
     * variables ("isNeedVar").
     */
    public static void addVar2FixLookUp(String flag, Long modelId, IDimension dimension, String text, List<Object> rows) {
        if (dimension == null || rows == null) {
            return;
        }
        Map<String, String> vars = TemplateVarCommonUtil.getVarIDNumberMap(flag, modelId).get(dimension.getNumber());
        if (vars == null) {
            return;
        }
        for (Map.Entry<String, String> var : vars.entrySet()) {
            if (var.getKey().startsWith(TemplateVarCommonUtil.ID_PREFIX)) {
                continue;
            }
            String number = var.getKey();
            String name = var.getValue();
            if (text == null || text.isEmpty() || number.contains(text) || (name != null && name.contains(text))) {
                List<Object> row = new ArrayList<>(3);
                row.add(vars.get(TemplateVarCommonUtil.ID_PREFIX + number));
                row.add(number);
                row.add(name);
                rows.add(row);
            }
        }
    }

    /**
     * Adds to memberSet the members a template member stands for: a variable ("@...", whose
     * number goes to varNumbers) the member of its value when varValues (dimension number to
     * variable number to member number) gives one, any other member the members of its range.
     */
    public static void addVar2DimLst(Long modelId, IDimension dimension, IDimensionMember member, Set<Member> memberSet,
            Set<String> varNumbers, Map<String, Map<String, String>> varValues) {
        if (dimension == null || member == null || member.getNumber() == null) {
            return;
        }
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        String number = member.getNumber();
        if (TemplateVarCommonUtil.checkIsVar(number, dimension.getNumber())) {
            varNumbers.add(number);
            Map<String, String> values = varValues == null ? null : varValues.get(dimension.getNumber());
            String value = values == null ? null : values.get(number);
            if (value == null) {
                return;
            }
            number = value;
        }
        List<Member> members = cache.getMember(dimension.getNumber(), 0L, number, member.getScope());
        if (members != null) {
            memberSet.addAll(members);
        }
    }
}
