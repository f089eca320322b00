package kd.epm.eb.olap.impl.utils.rule;

import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.template.TemplateMemberModel;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

public class RuleOptimizeUtil {

    public static Object getTemplateOptMap(Map<Long,Set<Long>> ruleTemplateIds, RuleDto ruleDto, Map<String,Set<String>> execRange, Map<Long,TemplateMemberModel> templateModelMap, IModelCacheHelper modelCache) {
        throw new UnsupportedOperationException("getTemplateOptMap");
    }

    public static Object getTemplateRowRelation(Map<Long,Set<Long>> ruleTemplateIds, RuleDto ruleDto, Map<String,Set<String>> execRange, Object baseRelation, Map<Long,TemplateMemberModel> templateModelMap, IModelCacheHelper modelCache, Map<String,String> bpMemberYearMap) {
        throw new UnsupportedOperationException("getTemplateRowRelation");
    }

    public static void optimizeByEntity(IModelCacheHelper modelCache, Long datasetId, Map<String,Set<String>> execRange, RuleDto ruleDto, int maxExecuteTime, Object context) {
        throw new UnsupportedOperationException("optimizeByEntity");
    }
}
