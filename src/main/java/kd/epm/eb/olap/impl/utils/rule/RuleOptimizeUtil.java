package kd.epm.eb.olap.impl.utils.rule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.template.TemplateMemberModel;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.utils.PageUtil;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;

import org.apache.commons.lang3.tuple.Triple;

/** Narrows the range a business rule runs on: to the templates it is related to, or to the organisations that hold data. */
public class RuleOptimizeUtil {

    /**
     * The rule's range within each template it is related to (rule id to template ids): on each
     * dimension that the template names, the range's members that the template shows too. A
     * template that shares no member with the range on a dimension gives no range; a rule related
     * to no template gives none.
     */
    public static List<Map<String, Set<String>>> getTemplateOptMap(Map<Long, Set<Long>> ruleTemplateIds, RuleDto ruleDto, Map<String, Set<String>> execRange, Map<Long, TemplateMemberModel> templateModelMap, IModelCacheHelper modelCache) {
        List<Map<String, Set<String>>> ranges = new ArrayList<>();
        Set<Long> templateIds = ruleTemplateIds == null ? null : ruleTemplateIds.get(ruleDto.getId());
        if (templateIds == null) {
            return ranges;
        }
        for (Long templateId : templateIds) {
            ITemplateModel template = TemplateModelHelper.getTemplateModel(String.valueOf(templateId)).getLeft();
            Map<String, Set<String>> range = template == null ? null : withinTemplate(execRange, template.retrieveQuoteMembersWithScope());
            if (range != null) {
                ranges.add(range);
            }
        }
        return ranges;
    }

    /**
     * The rule's ranges within its templates (as getTemplateOptMap), each with the relation of rows
     * of baseRelation (a Triple whose middle names the dimensions and right the member
     * combinations), or with none (each range is paged whole).
     */
    @SuppressWarnings("unchecked")
    public static List<Triple<Map<String, Set<String>>, List<String>, List<String[]>>> getTemplateRowRelation(Map<Long, Set<Long>> ruleTemplateIds, RuleDto ruleDto, Map<String, Set<String>> execRange, Object baseRelation, Map<Long, TemplateMemberModel> templateModelMap, IModelCacheHelper modelCache, Map<String, String> bpMemberYearMap) {
        List<String> relationDims = null;
        List<String[]> relations = null;
        if (baseRelation instanceof Triple) {
            relationDims = (List<String>) ((Triple<?, ?, ?>) baseRelation).getMiddle();
            relations = (List<String[]>) ((Triple<?, ?, ?>) baseRelation).getRight();
        }
        List<Triple<Map<String, Set<String>>, List<String>, List<String[]>>> result = new ArrayList<>();
        for (Map<String, Set<String>> range : getTemplateOptMap(ruleTemplateIds, ruleDto, execRange, templateModelMap, modelCache)) {
            result.add(Triple.of(range, relationDims, relations));
        }
        return result;
    }

    /**
     * The range with its organisations narrowed to those that hold data for the rule's right side
     * (PageUtil.getOlapOptRange); empty when none does; a range without organisations as it is.
     */
    public static Map<String, Set<String>> optimizeByEntity(IModelCacheHelper modelCache, Long datasetId, Map<String, Set<String>> execRange, RuleDto ruleDto, int maxExecuteTime, Object context) {
        String entity = SysDimensionEnum.Entity.getNumber();
        if (!execRange.containsKey(entity)) {
            return execRange;
        }
        Set<String> entities = PageUtil.getOlapOptRange(execRange, ruleDto, modelCache).get(entity);
        Map<String, Set<String>> range = new LinkedHashMap<>();
        if (entities == null || entities.isEmpty()) {
            return range;
        }
        range.putAll(execRange);
        range.put(entity, entities);
        return range;
    }

    private static Map<String, Set<String>> withinTemplate(Map<String, Set<String>> execRange, Map<String, Collection<Member>> templateMembers) {
        Map<String, Set<String>> range = new LinkedHashMap<>();
        for (Map.Entry<String, Set<String>> dim : execRange.entrySet()) {
            Collection<Member> shown = templateMembers == null ? null : templateMembers.get(dim.getKey());
            if (shown == null || shown.isEmpty()) {
                range.put(dim.getKey(), dim.getValue());
                continue;
            }
            Set<String> members = new LinkedHashSet<>();
            shown.forEach(member -> {
                if (dim.getValue().contains(member.getNumber())) {
                    members.add(member.getNumber());
                }
            });
            if (members.isEmpty()) {
                return null;
            }
            range.put(dim.getKey(), members);
        }
        return range;
    }
}
