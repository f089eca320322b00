package kd.epm.eb.business.examine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.bo.ExamineViewMember;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.pojo.examine.ExamineFormulaInfo;

/**
 * Services of the examines (checks) of a model.
 */
public class ExamineServiceHelper {

    private static final ExamineServiceHelper INSTANCE = new ExamineServiceHelper();

    /** How the member references of a formula are written. */
    private static final String REF_START = "[";
    private static final String REF_END = "]";
    private static final String ITEM_SEPARATOR = ",";
    private static final String DIM_SEPARATOR = ".";
    private static final String TEMPLATE_SIGN = "#";

    private static final String REPORT = "eb_examine_result_report";
    private static final String ANNOTATION = "eb_examine_annotation";

    public static ExamineServiceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Moves the annotations that the model's check results hold in the older form (a remark on
     * the result itself, no annotation record) into annotation records (eb_examine_annotation:
     * model, annotator, remark, createtime, dimrange) that the results then point at. Gives the
     * message of what was done, null when there was nothing to upgrade.
     */
    public String upgradeExamineAnnotation(Long modelId) {
        DynamicObject[] reports = BusinessDataServiceHelper.load(REPORT,
                "id,model,annotation,annotationremark,annotationtime,modifier,dimrange",
                new QFilter("model", "=", modelId).toArray());
        List<DynamicObject> upgraded = new ArrayList<>();
        for (DynamicObject report : reports) {
            String remark = report.getString("annotationremark");
            if (report.getLong("annotation") != 0L || remark == null || remark.isEmpty()) {
                continue;
            }
            DynamicObject annotation = BusinessDataServiceHelper.newDynamicObject(ANNOTATION);
            annotation.set("model", modelId);
            annotation.set("annotator", report.get("modifier"));
            annotation.set("remark", remark);
            annotation.set("createtime", report.get("annotationtime"));
            annotation.set("dimrange", report.getString("dimrange"));
            SaveServiceHelper.save(new DynamicObject[]{annotation});
            report.set("annotation", annotation.getLong("id"));
            upgraded.add(report);
        }
        if (upgraded.isEmpty()) {
            return null;
        }
        SaveServiceHelper.save(upgraded.toArray(new DynamicObject[0]));
        return ResManager.loadResFormat("升级成功，已升级%1条批注。", "ExamineServiceHelper_0", "epm-eb-business", upgraded.size());
    }

    /**
     * Adds to the list the member references of an examine formula: the texts written between "["
     * and "]". A reference holds items separated by ",": "Dim.Member" (a member of the dimension),
     * "Member" (a member of the examine's main dimension) or "#id" (a template).
     */
    public static void findMembInfoStr(List<String> membInfoStrs, String formula) {
        if (formula == null) {
            return;
        }
        int start = formula.indexOf(REF_START);
        while (start >= 0) {
            int end = formula.indexOf(REF_END, start + 1);
            if (end < 0) {
                return;
            }
            membInfoStrs.add(formula.substring(start + 1, end));
            start = formula.indexOf(REF_START, end + 1);
        }
    }

    /**
     * The members of the references by dimension number (an item without a dimension is of the
     * default dimension, Account when none is given), read in the dimension's view of the map;
     * each template item adds an ExamineFormulaInfo of its template to the list when one is given.
     */
    public static Map<String, Set<ExamineViewMember>> mapDimMembNums(List<ExamineFormulaInfo> formulaInfos, List<String> membInfoStrs,
                                                                     String defaultDimNumber, Map<String, Long> dimViewIds) {
        Map<String, Set<ExamineViewMember>> result = new LinkedHashMap<>(8);
        String defaultDim = defaultDimNumber == null ? SysDimensionEnum.Account.getNumber() : defaultDimNumber;
        for (String membInfoStr : membInfoStrs) {
            for (String item : membInfoStr.split(ITEM_SEPARATOR)) {
                String text = item.trim();
                if (text.isEmpty()) {
                    continue;
                }
                if (text.startsWith(TEMPLATE_SIGN)) {
                    if (formulaInfos != null) {
                        ExamineFormulaInfo info = new ExamineFormulaInfo();
                        info.setTemplateId(Long.valueOf(text.substring(1)));
                        formulaInfos.add(info);
                    }
                    continue;
                }
                int dot = text.indexOf(DIM_SEPARATOR);
                String dimNumber = dot > 0 ? text.substring(0, dot) : defaultDim;
                String memberNumber = dot > 0 ? text.substring(dot + 1) : text;
                result.computeIfAbsent(dimNumber, k -> new LinkedHashSet<>())
                        .add(new ExamineViewMember(memberNumber, dimViewIds == null ? null : dimViewIds.get(dimNumber)));
            }
        }
        return result;
    }

    /**
     * The members of the model that the references name, by dimension number: a table of their
     * numbers and names (members the model does not have are left out).
     */
    public static Map<String, DynamicInfoCollection> qureyDimMembInfo(Map<String, Set<ExamineViewMember>> dimMembers, Long modelId) {
        Map<String, DynamicInfoCollection> result = new LinkedHashMap<>(8);
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        dimMembers.forEach((dimNumber, members) -> {
            DynamicInfoCollection info = new DynamicInfoCollection(dimNumber, new String[]{"number", "name"});
            for (ExamineViewMember viewMember : members) {
                Member member = cache.getMember(dimNumber, viewMember.getViewId(), viewMember.getMemberNum());
                if (member != null) {
                    info.addInfo(new Object[]{member.getNumber(), member.getName()});
                }
            }
            result.put(dimNumber, info);
        });
        return result;
    }

    /**
     * The formula as the user reads it: in each reference a member's number is replaced by its
     * name (an item without a dimension is of the main dimension) and a template by its number and
     * name; what is not found stays as written.
     */
    public static String changeFormulaShow(String formula, Map<String, DynamicInfoCollection> dimMemFullInfo,
                                           Map<Long, String> templateInfoMap, Dimension mainDimension) {
        if (formula == null) {
            return null;
        }
        StringBuilder shown = new StringBuilder(formula.length());
        int from = 0;
        int start = formula.indexOf(REF_START);
        while (start >= 0) {
            int end = formula.indexOf(REF_END, start + 1);
            if (end < 0) {
                break;
            }
            shown.append(formula, from, start + 1);
            List<String> names = new ArrayList<>(4);
            for (String item : formula.substring(start + 1, end).split(ITEM_SEPARATOR)) {
                names.add(showItem(item.trim(), dimMemFullInfo, templateInfoMap, mainDimension));
            }
            shown.append(String.join(ITEM_SEPARATOR, names)).append(REF_END);
            from = end + 1;
            start = formula.indexOf(REF_START, from);
        }
        return shown.append(formula.substring(from)).toString();
    }

    private static String showItem(String item, Map<String, DynamicInfoCollection> dimMemFullInfo, Map<Long, String> templateInfoMap,
                                   Dimension mainDimension) {
        if (item.startsWith(TEMPLATE_SIGN)) {
            String template = templateInfoMap == null ? null : templateInfoMap.get(Long.valueOf(item.substring(1)));
            return template == null ? item : template;
        }
        int dot = item.indexOf(DIM_SEPARATOR);
        String dimNumber = dot > 0 ? item.substring(0, dot) : mainDimension == null ? null : mainDimension.getNumber();
        String memberNumber = dot > 0 ? item.substring(dot + 1) : item;
        DynamicInfoCollection info = dimNumber == null || dimMemFullInfo == null ? null : dimMemFullInfo.get(dimNumber);
        Object name = info == null ? null : info.getValOfOnePropByAnotherProp("name", "number", memberNumber);
        return name == null ? item : (dot > 0 ? dimNumber + DIM_SEPARATOR : "") + name;
    }

    /**
     * Gives the model's examines written before their range was kept (an empty rangediminfo) the
     * range of their formula: the member references of the formula, "[Dim.Member,...]".
     */
    public void upgradeExamineRangeData(Long modelId) {
        DynamicObject[] examines = BusinessDataServiceHelper.load("eb_examine", "id,formula,rangediminfo",
                new QFilter("model", "=", modelId).toArray());
        List<DynamicObject> upgraded = new ArrayList<>();
        for (DynamicObject examine : examines) {
            String range = examine.getString("rangediminfo");
            if (range != null && !range.isEmpty()) {
                continue;
            }
            List<String> items = new ArrayList<>();
            for (Map.Entry<String, Set<ExamineViewMember>> dim : mapDimMembNums(null, membInfoStrs(examine.getString("formula")), null, null).entrySet()) {
                for (ExamineViewMember member : dim.getValue()) {
                    items.add(dim.getKey() + DIM_SEPARATOR + member.getMemberNum());
                }
            }
            if (!items.isEmpty()) {
                examine.set("rangediminfo", REF_START + String.join(ITEM_SEPARATOR, items) + REF_END);
                upgraded.add(examine);
            }
        }
        if (!upgraded.isEmpty()) {
            SaveServiceHelper.save(upgraded.toArray(new DynamicObject[0]));
        }
    }

    /**
     * The members of an examine's range and formula (both in the references' form) by dimension
     * number and then by the business model's view of the dimension (0 for none); members of no
     * dimension are of the model's Account.
     */
    public static Map<String, Map<Long, Set<String>>> parseDimViewRangeStr2Map(Long modelId, long bizModelId, String rangeDimInfo, String formula) {
        List<String> references = membInfoStrs(rangeDimInfo);
        references.addAll(membInfoStrs(formula));
        Map<String, Map<Long, Set<String>>> result = new LinkedHashMap<>(8);
        for (Map.Entry<String, Set<ExamineViewMember>> dim : mapDimMembNums(null, references, null,
                ModelCacheContext.getOrCreate(modelId).getViewsByBusModel(bizModelId)).entrySet()) {
            for (ExamineViewMember member : dim.getValue()) {
                Long viewId = member.getViewId() == null ? 0L : member.getViewId();
                result.computeIfAbsent(dim.getKey(), k -> new LinkedHashMap<>(4))
                        .computeIfAbsent(viewId, k -> new LinkedHashSet<>()).add(member.getMemberNum());
            }
        }
        return result;
    }

    private static List<String> membInfoStrs(String text) {
        List<String> membInfoStrs = new ArrayList<>();
        findMembInfoStr(membInfoStrs, text);
        return membInfoStrs;
    }
}
