package kd.epm.eb.olap.impl.utils.rule;

import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.template.TemplateMemberModel;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

public class RuleOptimizeUtil {

    public static Object getTemplateOptMap(Map<Long,Set<Long>> arg0, RuleDto arg1, Map<String,Set<String>> arg2, Map<Long,TemplateMemberModel> arg3, IModelCacheHelper arg4) {
        throw new UnsupportedOperationException("getTemplateOptMap");
    }

    public static Object getTemplateRowRelation(Map<Long,Set<Long>> arg0, RuleDto arg1, Map<String,Set<String>> arg2, Object arg3, Map<Long,TemplateMemberModel> arg4, IModelCacheHelper arg5, Map<String,String> arg6) {
        throw new UnsupportedOperationException("getTemplateRowRelation");
    }

    public static void optimizeByEntity(IModelCacheHelper arg0, Long arg1, Map<String,Set<String>> arg2, RuleDto arg3, int arg4, Object arg5) {
        throw new UnsupportedOperationException("optimizeByEntity");
    }
}
