package kd.epm.eb.olap.service;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.enums.CheckResult;

public class CheckRuleSimpleUtils {

    public static CheckResult check(IModelCacheHelper arg0, RuleDto arg1) {
        throw new UnsupportedOperationException("check");
    }
}
