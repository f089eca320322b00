package kd.epm.eb.business.erp.service;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.business.erp.dto.ErpRuleConsumerPojo;
import kd.epm.eb.business.erp.dto.ErpRuleParseDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;

/**
 * Parses the business rules a distribution carries; implemented by the rule plug-ins' service,
 * which is found by class name.
 */
public interface ErpRuleFormpluginServiceInterface {

    String IMPL = "kd.epm.eb.formplugin.erp.service.ErpRuleFormpluginService";

    /** The implementation. */
    static ErpRuleFormpluginServiceInterface getInstance() {
        try {
            return (ErpRuleFormpluginServiceInterface) Class.forName(IMPL).getMethod("getInstance").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no rule parsing service: " + IMPL, e);
        }
    }

    /** The rules bound to the templates and those they depend on, filtered, with the members they use. */
    ErpRuleParseDto getErpRuleParseDto(Long modelIdLong, Long bizModelIdLong, Set<Long> templateIdLongSet,
                                       Function<Set<Long>, Set<Long>> filterRuleScopeFunction,
                                       BiPredicate<RuleManageRowPojo, String> rulePredicate,
                                       Consumer<ErpRuleConsumerPojo> ruleQuoteMemberConsumer);

    /** The rules of a distribution scheme, checked against the members selected. */
    ErpRuleParseDto getErpRuleParseDto(DisSchemeContext disSchemeContext, Map<String, Map<Long, Set<Member>>> selectedMemberMap,
                                       IModelCacheHelper modelCacheHelper);

    /** Whether a rule (with its scope) fits the members selected. */
    BiPredicate<RuleManageRowPojo, String> getRuleManageRowPojoPredicate(IModelCacheHelper modelCacheHelper,
                                                                         Map<String, Map<Long, Set<Member>>> selectedMemberMap,
                                                                         List<EbPeriodvariable> ebPeriodvariableList,
                                                                         Map<Long, Map<String, Long>> dimViewMap,
                                                                         Map<String, RangeEnum> rangeEnumMap);
}
