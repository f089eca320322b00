/*
 * Turns the budget rules bound to a set of templates into maps of the members those rules
 * reference, keyed by dimension number and then by view id or dataset id. It also builds batched
 * insert parameters that copy one rule snapshot into a target model, with ids and numbers remapped
 * through a ReceiveSchemeContext. On the parse path, template ids lead to bound rule ids, then to
 * an optional scope filter, then to the dependency graph list. That list is filtered and loaded in
 * batches of 50, each row passes an optional predicate, and its scope and formula member quotes
 * are folded into an ErpRuleParseDto. On the copy path, getRuleDbBatchCorePojoList builds rows for
 * eb_bizruleset, eb_bizrulesetacc and eb_rulefunctionsentity, and buildDbBatchCorePojo merges them
 * into a caller-owned map whose entries carry the insert SQL. The class keeps no per-call fields,
 * so all mutable state travels through arguments, the returned DTOs and the receive context.
 */
package kd.epm.eb.formplugin.erp.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.business.erp.dto.ErpRuleConsumerPojo;
import kd.epm.eb.business.erp.dto.ErpRuleParseDto;
import kd.epm.eb.business.erp.dto.ErpRuleReplacePojo;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.dto.RuleRemarkPojo;
import kd.epm.eb.business.erp.dto.RuleSnapshotDto;
import kd.epm.eb.business.erp.dto.receive.ErpMappingRelationInsertPojo;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.business.erp.helper.ErpLogHelper;
import kd.epm.eb.business.erp.memreplace.RuleMemberConditionReplaceService;
import kd.epm.eb.business.erp.service.ErpRuleBusinessService;
import kd.epm.eb.business.erp.service.ErpRuleFormpluginServiceInterface;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.helper.rule.RuleHelper;
import kd.epm.eb.common.orm.EbBizruleformulaacc;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;
import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.orm.EbRulefunction;
import kd.epm.eb.common.pojo.DbBatchCorePojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.BatchUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.log.EpmLogFactory;
import kd.epm.eb.formplugin.ruleexec.service.RuleCaseService;
import kd.epm.eb.formplugin.rulemanage.RuleManageQueryOp;
import kd.epm.eb.formplugin.rulemanage.functionEdit.convert.IFunctionConvert;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Singleton service reached through getInstance. It keeps no per-call state in fields, so every
 * method works only on its arguments, the DTOs it returns and the context objects passed in.
 */
public class ErpRuleFormpluginService implements ErpRuleFormpluginServiceInterface {

    /**
     * Used only by the rule predicate, which logs at info level each exception that causes a rule
     * to be dropped.
     */
    private static final Log log = EpmLogFactory.getLog(RuleCaseService.class);
    /**
     * Created eagerly when the class loads and handed out unchanged by getInstance.
     */
    private static final ErpRuleFormpluginService instance = new ErpRuleFormpluginService();

    public static ErpRuleFormpluginService getInstance() {
        return instance;
    }

    /**
     * Merges the formula member map and the scope member map of the template rules into one new
     * map, with no filter, predicate or consumer, so every rule reached through the dependency
     * graph counts. Entity-dimension members are excluded from the scope side only. Example:
     * formula {Account:{7:{1}}, Entity:{0:{5}}} and scope {Entity:{0:{9}}, Account:{7:{2}}} give
     * {Account:{7:{1,2}}, Entity:{0:{5}}}.
     */
    public Map<String, Map<Long, Set<Long>>> parseMemberMap(Long modelIdLong, Long bizModelIdLong,
                                                            Set<Long> templateIdLongSet) {
        // 查询模板使用的规则
        ErpRuleParseDto erpRuleParseDto = getErpRuleParseDto(
                modelIdLong, bizModelIdLong, templateIdLongSet,
                null, null, null);

        Map<String, Map<Long, Set<Long>>> parseMemberMap = new HashMap<>(16);

        // 添加公式分布地图
        Map<String, Map<Long, Set<Long>>> formulaMemberMap = erpRuleParseDto.getFormulaMemberMap();
        // Both maps stay null when the parse returned early, and MapUtils.isNotEmpty treats null
        // as empty, so an empty template set yields an empty result.
        if (MapUtils.isNotEmpty(formulaMemberMap)) {
            // putAll copies only the outer entries, so the inner maps and sets are the DTO's own
            // objects, and the following addToTotalMap call adds scope members into those shared
            // sets.
            parseMemberMap.putAll(formulaMemberMap);
        }

        // 添加适用范围对应成员
        Map<String, Map<Long, Set<Long>>> scopeMemberMap = erpRuleParseDto.getScopeMemberMap();
        if (MapUtils.isNotEmpty(scopeMemberMap)) {
            addToTotalMap(parseMemberMap, scopeMemberMap, Sets.newHashSet(SysDimensionEnum.Entity.getNumber()));
        }

        return parseMemberMap;
    }


    /**
     * Works in stages, and each empty stage returns at once, leaving the later DTO fields null.
     * The filter function is applied separately to the template-bound rules and to the rules
     * reached only through the graph. The predicate receives each loaded row with its stored
     * usescope JSON. The consumer receives each surviving rule's own scope and formula maps before
     * they are merged into the DTO totals.
     */
    @Override
    public ErpRuleParseDto getErpRuleParseDto(Long modelIdLong, Long bizModelIdLong, Set<Long> templateIdLongSet,
                                              Function<Set<Long>, Set<Long>> filterRuleScopeFunction,
                                              BiPredicate<RuleManageRowPojo, String> rulePredicate,
                                              Consumer<ErpRuleConsumerPojo> ruleQuoteMemberConsumer) {
        ErpRuleParseDto erpRuleParseDto = new ErpRuleParseDto();

        // An empty or null template set gives a DTO whose fields are all unset, not empty
        // collections.
        if (CollectionUtils.isEmpty(templateIdLongSet)) {
            return erpRuleParseDto;
        }

        // 查询模板使用的规则
        Set<Long> templateBindRuleIdLongSet = RuleRelationService.getInstance().listRuleByTemplateIdSet(templateIdLongSet);
        if (CollectionUtils.isEmpty(templateBindRuleIdLongSet)) {
            return erpRuleParseDto;
        }
        // Records the unfiltered bound set, because the graph step below subtracts it regardless
        // of what the filter keeps.
        erpRuleParseDto.setTemplateBindRuleIdLongSet(templateBindRuleIdLongSet);

        // Without a filter the local set is the full bound set, but the DTO's after-filter field
        // is never set, so callers must allow for it being null.
        Set<Long> afterFilterTemplateBindRuleIdLongSet = templateBindRuleIdLongSet;
        if (filterRuleScopeFunction != null) {
            afterFilterTemplateBindRuleIdLongSet = filterRuleScopeFunction.apply(templateBindRuleIdLongSet);
            erpRuleParseDto.setAfterFilterTemplateBindRuleIdLongSet(afterFilterTemplateBindRuleIdLongSet);
        }
        if (CollectionUtils.isEmpty(afterFilterTemplateBindRuleIdLongSet)) {
            return erpRuleParseDto;
        }

        // 读取模板和规则依赖关系
        List<Long> graphRelationRuleList = RuleCaseService.getInstance().getGraphRelationRuleList(bizModelIdLong, afterFilterTemplateBindRuleIdLongSet);
        erpRuleParseDto.setRelationGraphRuleIdLongList(graphRelationRuleList);
        if (CollectionUtils.isEmpty(graphRelationRuleList)) {
            return erpRuleParseDto;
        }

        // Rules reached only through the graph. The unfiltered bound set is subtracted, so a bound
        // rule the filter rejected is in neither set and cannot come back in as a dependency.
        // Example: bound {1,2}, filter keeps {1}, graph [3,1,2] gives {3}.
        Set<Long> tempGraphRelationRuleSet = new HashSet<>(graphRelationRuleList);
        tempGraphRelationRuleSet.removeAll(templateBindRuleIdLongSet);

        // 模板未使用的规则 进行范围选择过滤
        if (CollectionUtils.isNotEmpty(tempGraphRelationRuleSet) && filterRuleScopeFunction != null) {
            tempGraphRelationRuleSet = filterRuleScopeFunction.apply(tempGraphRelationRuleSet);
        }

        // 过滤后的依赖关系规则
        List<Long> afterFilterGraphRelationRuleList = getAfterFilterGraphRelationRuleList(graphRelationRuleList, afterFilterTemplateBindRuleIdLongSet, tempGraphRelationRuleSet);
        erpRuleParseDto.setAfterFilterRelationGraphRuleIdList(afterFilterGraphRelationRuleList);
        if (CollectionUtils.isEmpty(afterFilterGraphRelationRuleList)) {
            return erpRuleParseDto;
        }

        // These maps are created only once at least one rule survives, so a null map means an
        // early return and an empty map means no member was found.
        erpRuleParseDto.setAfterPredicateRuleSimpleObjectMap(new HashMap<>(16));
        erpRuleParseDto.setFormulaMemberMap(new HashMap<>(16));
        erpRuleParseDto.setScopeMemberMap(new HashMap<>(16));

        // These caches and lookups are loaded once per call and shared by every batch below,
        // rather than reloaded for each group of 50 rules.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelIdLong);
        List<EbPeriodvariable> ebPeriodvariableList = RuleHelper.getEbPeriodvariableList(modelIdLong);
        Map<Long, Map<String, Long>> dimViewMap = DimensionViewServiceHelper.getInstance().queryDimViewMap(modelIdLong);


        // One pojo is reused for every rule and overwritten before each accept, so a consumer must
        // copy anything it needs to keep instead of holding the reference.
        ErpRuleConsumerPojo erpRuleConsumerPojo = new ErpRuleConsumerPojo();
        // Processes the rule ids in groups of 50, so each group costs one row query and, when a
        // predicate is set, one usescope query.
        BatchUtils.batchConsume(afterFilterGraphRelationRuleList, 50, itemGraphRelationRuleList -> {
            List<RuleManageRowPojo> ruleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(itemGraphRelationRuleList);
            if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
                return;
            }

            if (rulePredicate != null) {
                // Usescope strings are read only when a predicate exists. A rule id missing from
                // the map passes null to the predicate.
                Map<String, String> ruleUsescopeMap = getRuleIdAndUsescopeMap(itemGraphRelationRuleList);
                // The predicate from getRuleManageRowPojoPredicate also sets each row's rule range
                // list, and it runs before the scope quotes below are read from the same rows.
                ruleManageRowPojoList =
                        ruleManageRowPojoList.stream()
                                .filter(item -> rulePredicate.test(
                                        item,
                                        ruleUsescopeMap.get(item.getIdString())
                                ))
                                .collect(Collectors.toList());
            }
            if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
                return;
            }

            // 规则适用范围引用的对象
            List<List<MemberQuoteDao>> scopeOfApplicationMemberQuoteDaoList = RuleUtils.getScopeOfApplicationMemberQuoteDaoList(ruleManageRowPojoList, modelCacheHelper, memberPropCache, ebPeriodvariableList, false);
            // 规则公式项引用的对象
            List<List<MemberQuoteDao>> formulaMemberQuoteDaoListList = RuleUtils.getFormulaMemberQuoteDaoList(ruleManageRowPojoList, modelCacheHelper, ebPeriodvariableList, dimViewMap);

            // The index i picks the matching entry from both quote lists for the same rule row.
            int sizeInt = ruleManageRowPojoList.size();
            for (int i = 0; i < sizeInt; i++) {
                RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
                SimpleObject simpleObject = new SimpleObject();
                simpleObject.setId(ObjUtils.getLong(ruleManageRowPojo.getIdString()));
                simpleObject.setName(ruleManageRowPojo.getNameString());
                simpleObject.setNumber(ruleManageRowPojo.getNumberString());
                // Keyed by rule id, so a rule that appears again overwrites its earlier entry with
                // the same data.
                erpRuleParseDto.getAfterPredicateRuleSimpleObjectMap().put(simpleObject.getId(), simpleObject);

                // An empty quote list gives Collections.emptyMap, which is immutable, so consumers
                // must not add to it.
                Map<String, Map<Long, Set<Long>>> itemScopeMemberMap = getMemberMap(modelCacheHelper, scopeOfApplicationMemberQuoteDaoList.get(i));
                Map<String, Map<Long, Set<Long>>> itemFormulaMemberMap = getMemberMap(modelCacheHelper, formulaMemberQuoteDaoListList.get(i));

                // The consumer sees each rule's maps before they are merged, so it can record the
                // rule that introduced each member.
                if (ruleQuoteMemberConsumer != null) {
                    erpRuleConsumerPojo.setRuleManageRowPojo(ruleManageRowPojo);
                    erpRuleConsumerPojo.setScopeMemberMap(itemScopeMemberMap);
                    erpRuleConsumerPojo.setFormulaMemberMap(itemFormulaMemberMap);
                    ruleQuoteMemberConsumer.accept(erpRuleConsumerPojo);
                }

                // 添加适用范围对应成员
                addToTotalMap(erpRuleParseDto.getScopeMemberMap(), itemScopeMemberMap, null);
                // 添加公式分布地图
                addToTotalMap(erpRuleParseDto.getFormulaMemberMap(), itemFormulaMemberMap, null);
            }
        });

        return erpRuleParseDto;
    }

    /**
     * Loads the usescope JSON for the given rule ids in one query. Keys are the id converted to a
     * string so they match RuleManageRowPojo.getIdString when the predicate looks them up.
     * Collectors.toMap throws IllegalStateException if an id repeats.
     */
    public Map<String, String> getRuleIdAndUsescopeMap(List<Long> itemGraphRelationRuleList) {
        return OrmBuilder.clazz(EbBizruleset.class)
                .field(
                        new String[]{"fid", "fusescope"}
                )
                .whereIn("fid", itemGraphRelationRuleList)
                .toRowList()
                .stream()
                .collect(Collectors.toMap(
                        item -> ObjUtils.getString(item.getIdLong()),
                        item -> item.getUsescopeString()
                ));
    }


    /**
     * Wires the general parse to a distribution scheme. The scope filter, the formula consumer and
     * the predicate are all built from the members the user selected, and the model and business
     * model ids come from the scheme bean. Rules whose formula members are absent from the
     * selection are collected by the consumer as a side effect and attached to the result.
     */
    @Override
    public ErpRuleParseDto getErpRuleParseDto(DisSchemeContext disSchemeContext,
                                              Map<String, Map<Long, Set<Member>>> selectedMemberMap,
                                              IModelCacheHelper modelCacheHelper) {
        // 缺失成员项规则
        Map<Long, Map<String, Map<Long, Set<Long>>>> absentMemberRuleIdFormulaMemberMap = new HashMap<>(16);
        // 用于解析规则筛选选择
        Function<Set<Long>, Set<Long>> filterTemplateBindRuleIdLongSetFunction =
                ErpRuleBusinessService.getInstance().getFilterTemplateBindRuleIdLongSetFunction(
                        modelCacheHelper, selectedMemberMap);
        // 用于解析规则公式项目检查
        Consumer<ErpRuleConsumerPojo> formulaMemberConsumer =
                ErpRuleBusinessService.getInstance().getFormulaMemberCheckConsumer(
                        modelCacheHelper, selectedMemberMap, absentMemberRuleIdFormulaMemberMap);

        List<EbPeriodvariable> ebPeriodvariableList = RuleHelper.getEbPeriodvariableList(modelCacheHelper.getModelobj().getId());
        Map<Long, Map<String, Long>> dimViewMap = DimensionViewServiceHelper.getInstance().queryDimViewMap(modelCacheHelper.getModelobj().getId());
        // Maps each RangeEnum index, as a string, to its constant, for example index 3 to key "3",
        // so stored range codes can be resolved. Two constants with the same index would make
        // toMap throw.
        Map<String, RangeEnum> rangeEnumMap = Arrays.stream(RangeEnum.values())
                .collect(Collectors.toMap(
                        rangeEnum -> String.valueOf(rangeEnum.getIndex()),
                        rangeEnum -> rangeEnum
                ));

        // Obtained through ErpRuleFormpluginServiceInterface.getInstance rather than this, as is
        // the parse call below, so the implementation returned there is the one used.
        BiPredicate<RuleManageRowPojo, String> ruleManageRowPojoPredicate =
                ErpRuleFormpluginServiceInterface.getInstance()
                        .getRuleManageRowPojoPredicate(modelCacheHelper, selectedMemberMap,
                                ebPeriodvariableList, dimViewMap,
                                rangeEnumMap);

        // 解析规则的成员包括：适用范围 和 公式项
        ErpRuleParseDto erpRuleParseDto =
                ErpRuleFormpluginServiceInterface.getInstance().getErpRuleParseDto(
                        Long.valueOf(disSchemeContext.getSchemeBean().getModelId()),
                        Long.valueOf(disSchemeContext.getSchemeBean().getBizModelId()),
                        disSchemeContext.getSelectedTemplateIds(),
                        filterTemplateBindRuleIdLongSetFunction,
                        ruleManageRowPojoPredicate,
                        formulaMemberConsumer
                );
        // Set after the parse returns, by which point the consumer has added every rule it found
        // with absent members.
        erpRuleParseDto.setAbsentMemberRuleMap(absentMemberRuleIdFormulaMemberMap);

        return erpRuleParseDto;
    }


    /**
     * Keeps the graph order and retains an id if it is in the filtered bound set or the filtered
     * graph-only set. distinct drops later repeats. Example: graph [3,1,3,2], bound {1},
     * graph-only {3} gives [3,1].
     */
    public static List<Long> getAfterFilterGraphRelationRuleList(
            List<Long> graphRelationRuleList,
            Set<Long> afterFilterTemplateBindRuleIdLongSet,
            Set<Long> tempGraphRelationRuleSet
    ) {
        return graphRelationRuleList.stream()
                .filter(item -> afterFilterTemplateBindRuleIdLongSet.contains(item) || tempGraphRelationRuleSet.contains(item))
                .distinct()
                .collect(Collectors.toList());

    }

    /**
     * Adds a nested dimension to id to member-set map into a total map by set union. The total map
     * and its inner maps must be mutable. Dimensions in the exclusion set are skipped, and null
     * excludes nothing. Example: total {Account:{7:{1}}} plus {Account:{7:{2}, 8:{3}}} gives
     * {Account:{7:{1,2}, 8:{3}}}.
     */
    public static void addToTotalMap(
            Map<String, Map<Long, Set<Long>>> totalMemberMap,
            Map<String, Map<Long, Set<Long>>> memberMap,
            Set<String> excludeDimensionNumberStringSet
    ) {
        if (MapUtils.isEmpty(memberMap)) {
            return;
        }

        for (Map.Entry<String, Map<Long, Set<Long>>> entry : memberMap.entrySet()) {
            String dimensionNumberString = entry.getKey();
            if (excludeDimensionNumberStringSet != null) {
                if (excludeDimensionNumberStringSet.contains(dimensionNumberString)) {
                    continue;
                }
            }

            Map<Long, Set<Long>> itemViewOrDatasetIdMap = entry.getValue();
            // Skipping empty inner maps means no dimension key is created in the total without
            // members behind it.
            if (MapUtils.isEmpty(itemViewOrDatasetIdMap)) {
                continue;
            }

            // Each set in the total is created here and filled with addAll, so the total never
            // holds a set object that belongs to memberMap.
            Map<Long, Set<Long>> viewOrDatasetIdMap = totalMemberMap.computeIfAbsent(dimensionNumberString, item -> new HashMap<>(16));
            {
                for (Map.Entry<Long, Set<Long>> memberEntry : itemViewOrDatasetIdMap.entrySet()) {
                    Set<Long> memberSet = viewOrDatasetIdMap.computeIfAbsent(memberEntry.getKey(), item -> new HashSet<>(16));
                    memberSet.addAll(memberEntry.getValue());
                }
            }
        }
    }

    /**
     * Converts member quotes into dimension number, then view id or dataset id, then member ids.
     * Only quotes of type MEMBER with at least one id count. An empty or null list returns
     * Collections.emptyMap, and otherwise a new mutable map is returned, which may be empty.
     */
    public Map<String, Map<Long, Set<Long>>> getMemberMap(IModelCacheHelper modelCacheHelper,
                                                          List<MemberQuoteDao> memberQuoteDaoList) {
        if (CollectionUtils.isEmpty(memberQuoteDaoList)) {
            return Collections.emptyMap();
        }

        Map<String, Map<Long, Set<Long>>> memberMap = new HashMap<>(16);

        for (MemberQuoteDao memberQuoteDao : memberQuoteDaoList) {
            if (!MemberTypeEnum.MEMBER.equals(memberQuoteDao.getMemberType())) {
                continue;
            }
            if (CollectionUtils.isEmpty(memberQuoteDao.getMemberIds())) {
                continue;
            }
            // The dimension is resolved from the model cache for each quote, and its number
            // becomes the outer key.
            Dimension dimension = modelCacheHelper.getDimension(memberQuoteDao.getDimensionId());
            boolean accountMemberBoolean =  SysDimensionEnum.Account.getNumber().equals(dimension.getNumber());
            // Supplies the view for each member id. A member without an entry gets a null view,
            // which is passed on to getMember.
            Map<Long, Long> memberViewMap = memberQuoteDao.getMemberViewMap();
            for (Long memberIdLong : memberQuoteDao.getMemberIds()) {
                Long viewIdLong = memberViewMap.get(memberIdLong);
                // The id stored is member.getId() from the cache, not the quoted id, and the
                // Account branch below also reads the member's dataset.
                Member member = dimension.getMember(viewIdLong, memberIdLong);

                // 科目维度按数据集分组，其余维度按视图分组
                Map<Long, Set<Long>> viewOrDatasetIdMap = memberMap.computeIfAbsent(dimension.getNumber(), item -> new HashMap<>(16));
                {
                    // Account members are grouped by dataset and their view is ignored. Other
                    // dimensions use the view, with 0 when none is recorded. Example: an Account
                    // member in dataset 7 goes under Account:{7:{id}}, and an Entity member
                    // without a view goes under Entity:{0:{id}}.
                    Long viewOrDatasetIdLong = viewIdLong;
                    if (accountMemberBoolean) {
                        viewOrDatasetIdLong = member.getDatasetId();
                    } else if (viewOrDatasetIdLong == null) {
                        viewOrDatasetIdLong = 0L;
                    }
                    Set<Long> memberSet = viewOrDatasetIdMap.computeIfAbsent(viewOrDatasetIdLong, item -> new HashSet<>(16));
                    memberSet.add(member.getId());
                }

            }
        }
        return memberMap;
    }

    /**
     * Builds new rule numbers by appending, position by position, the next free auto-increment
     * number for the model to each base number. Example: bases ["R", "R"] with numbers [5, 6] give
     * ["R5", "R6"]. The number list must be at least as long as the base list and aligned with it
     * by index.
     */
    public List<String> getNewRuleNumberStringList(Long modelIdLong,
                                                   List<String> baseRuleNumberStringList) {
        // 获取模型下的自增编码最大数字集合
        List<Long> ruleAutoIncrementNumberLongList =
                RuleUtils.getSkipExistNumberRuleAutoIncrementNumberLongList(modelIdLong, baseRuleNumberStringList);
        return LambdaUtils.getList(baseRuleNumberStringList.size(), indexInteger -> {
            return baseRuleNumberStringList.get(indexInteger) + ruleAutoIncrementNumberLongList.get(indexInteger);
        });
    }


    /**
     * Builds the rows for one rule snapshot and adds them to a map shared across rules, keyed by
     * entity number. The first time an entity appears, its entry is created with insert SQL from
     * the matching factory, and later rules only add parameter arrays. Entities outside the three
     * known numbers, and pojos without parameters, are ignored.
     */
    public void buildDbBatchCorePojo(ReceiveSchemeContext context,
                                     Map<String, DbBatchCorePojo> dbBatchCorePojoMap,
                                     RuleSnapshotDto ruleSnapshotDto,
                                     ErpMappingRelationInsertPojo erpMappingRelationInsertPojo,
                                     Long currUserIdLong,
                                     RuleRemarkPojo ruleRemarkPojo) {
        // currUserIdLong must not be null, because it is unboxed into the primitive long parameter
        // of getRuleDbBatchCorePojoList.
        List<DbBatchCorePojo> ruleDynamicObjectList = getRuleDbBatchCorePojoList(
                context, ruleSnapshotDto, erpMappingRelationInsertPojo,
                currUserIdLong, ruleRemarkPojo
        );
        if (CollectionUtils.isEmpty(ruleDynamicObjectList)) {
            return;
        }

        for (DbBatchCorePojo dbBatchCorePojo : ruleDynamicObjectList) {
            // Skipping empty pojos keeps entity entries without rows out of the shared map.
            if (CollectionUtils.isEmpty(dbBatchCorePojo.getParamArrayList())) {
                continue;
            }

            switch (dbBatchCorePojo.getEntityNumberString()) {
                case "eb_bizruleset":
                    dbBatchCorePojoMap.computeIfAbsent("eb_bizruleset", item -> getEbBizrulesetDbBatchCorePojo())
                            .getParamArrayList().addAll(dbBatchCorePojo.getParamArrayList());
                    break;
                case "eb_bizrulesetacc":
                    dbBatchCorePojoMap.computeIfAbsent("eb_bizrulesetacc", item -> getBizrulesetaccDbBatchCorePojo())
                            .getParamArrayList().addAll(dbBatchCorePojo.getParamArrayList());
                    break;
                case "eb_rulefunctionsentity":
                    dbBatchCorePojoMap.computeIfAbsent("eb_rulefunctionsentity", item -> getRulefunctionentityDbBatchCorePojo())
                            .getParamArrayList().addAll(dbBatchCorePojo.getParamArrayList());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Template for function rows. The field list that builds the insert SQL is the same one
     * getParamObjectArray uses for each row, so column and value order match.
     */
    public static DbBatchCorePojo getRulefunctionentityDbBatchCorePojo() {
        DbBatchCorePojo instance = new DbBatchCorePojo();
        instance.setEntityNumberString("eb_rulefunctionsentity");
        instance.setParamArrayList(new LinkedList<>());
        List<String> fieldStringList = ErpRuleBusinessService.getInstance().getRulefunctionentityFieldStringList();
        instance.setSqlString(DbUtils.getInsertSqlString(
                "t_eb_rulefunction",
                fieldStringList
        ));
        return instance;
    }

    /**
     * Template for formula-member rows, inserted into t_eb_bizruleformulaacc. The column order
     * comes from the same field list used for the row arrays.
     */
    public static DbBatchCorePojo getBizrulesetaccDbBatchCorePojo() {
        DbBatchCorePojo instance = new DbBatchCorePojo();
        instance.setEntityNumberString("eb_bizrulesetacc");
        instance.setParamArrayList(new LinkedList<>());
        List<String> fieldStringList = ErpRuleBusinessService.getInstance().getBizrulesetaccFieldStringList();

        instance.setSqlString(DbUtils.getInsertSqlString(
                "t_eb_bizruleformulaacc",
                fieldStringList
        ));
        return instance;
    }

    /**
     * Template for the rule header row, inserted into t_eb_bizruleset. The column order comes from
     * the same field list used for the row arrays.
     */
    public static DbBatchCorePojo getEbBizrulesetDbBatchCorePojo() {
        DbBatchCorePojo dbBatchCorePojo = new DbBatchCorePojo();
        dbBatchCorePojo.setEntityNumberString("eb_bizruleset");
        dbBatchCorePojo.setParamArrayList(new LinkedList<>());
        List<String> fieldStringList = ErpRuleBusinessService.getInstance().getEbBizrulesetFieldStringList();

        dbBatchCorePojo.setSqlString(DbUtils.getInsertSqlString(
                "t_eb_bizruleset",
                fieldStringList
        ));
        return dbBatchCorePojo;
    }


    /**
     * Builds up to three pojos for one target rule: the header first, then formula members and
     * functions, each added only when the snapshot has rows for it. These pojos carry no SQL, and
     * buildDbBatchCorePojo supplies it when merging. Several helpers called here rewrite objects
     * inside the snapshot in place.
     */
    public List<DbBatchCorePojo> getRuleDbBatchCorePojoList(ReceiveSchemeContext context,
                                                            RuleSnapshotDto ruleSnapshotDto,
                                                            ErpMappingRelationInsertPojo erpMappingRelationInsertPojo,
                                                            long currUserIdLong,
                                                            RuleRemarkPojo ruleRemarkPojo) {
        List<DbBatchCorePojo> dbBatchCorePojoList = new ArrayList<>(16);

        McSchemeNoticeBean mcSchemeNoticeBean = context.getMcSchemeNoticeBean();
        // The target id becomes the header fid and the fruleid of every child row, which is what
        // links the copied rows together.
        Long targetRuleIdLong = erpMappingRelationInsertPojo.getTargetbizidLong();
        DbBatchCorePojo ebBizrulesetDbBatchCorePojo = new DbBatchCorePojo().setEntityNumberString("eb_bizruleset").setParamArrayList(new LinkedList<>());
        dbBatchCorePojoList.add(ebBizrulesetDbBatchCorePojo);

        EbBizruleset ebBizruleset = ruleSnapshotDto.getEbBizruleset();
        List<String> ebBizrulesetFieldStringList = ErpRuleBusinessService.getInstance().getEbBizrulesetFieldStringList();
        Map<String, Object> ebBizrulesetParamObjectMap = Maps.newHashMapWithExpectedSize(ebBizrulesetFieldStringList.size());
        // Copies the fields that need no mapping first. The puts below then add the remapped and
        // target-specific values.
        addEbBizrulesetNotChangeFieldToMap(ebBizruleset, ebBizrulesetParamObjectMap);

        // getUsescopeString rewrites the snapshot's FormulaCondition objects in place before
        // serialising them.
        ebBizrulesetParamObjectMap.put("fusescope", getUsescopeString(context, ruleSnapshotDto, erpMappingRelationInsertPojo));

        // Ids from the source model are looked up in the context mapping for their entity.
        // fbizmodels is stored as text, so it is parsed to a long, mapped, and turned back into a
        // string.
        ebBizrulesetParamObjectMap.put("fmaindimensionid", context.getMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), ebBizruleset.getMaindimensionidLong()));
        ebBizrulesetParamObjectMap.put("fbizmodels", ObjUtils.getString(context.getMapping(BizEntityLoadProperty.EB_DATASET.getEntityNumber(), ObjUtils.getLong(ebBizruleset.getBizmodelsString()))));
        ebBizrulesetParamObjectMap.put("frulebatch", 0L);

        // Each helper returns the stored string unchanged when it is blank or parses to an empty
        // structure.
        ebBizrulesetParamObjectMap.put("fnotleafstoredim", getNotleafstoredimString(context, erpMappingRelationInsertPojo, ebBizruleset));
        ebBizrulesetParamObjectMap.put("fperiodoffset", getPeriodoffsetString(context, erpMappingRelationInsertPojo, ebBizruleset));
        ebBizrulesetParamObjectMap.put("fruleview", getRuleviewString(context, erpMappingRelationInsertPojo, ebBizruleset));

        ebBizrulesetParamObjectMap.put("fid", targetRuleIdLong);
        // Registers the target rule so it is released later in the receive process.
        context.addNeddReleaseRuleIdLong(targetRuleIdLong);// 添加需要发布的规则id集合
        ebBizrulesetParamObjectMap.put("fnumber", erpMappingRelationInsertPojo.getTargetbiznumberString());
        ebBizrulesetParamObjectMap.put("fmodel", mcSchemeNoticeBean.getTarModelId());
        ebBizrulesetParamObjectMap.put("fname", ruleRemarkPojo.getNameString());

        // Creator and modifier are both the receiving user, and both dates come from the context
        // rather than the system clock.
        ebBizrulesetParamObjectMap.put("fcreater", currUserIdLong);
        ebBizrulesetParamObjectMap.put("fcreatedate", context.getDate());
        ebBizrulesetParamObjectMap.put("fmodifier", currUserIdLong);
        ebBizrulesetParamObjectMap.put("fmodifydate", context.getDate());

        // The target business model ids come from the scheme notice bean, not from the snapshot.
        ebBizrulesetParamObjectMap.put("fbizctrlrangeid", mcSchemeNoticeBean.getTarBizModelId());
        ebBizrulesetDbBatchCorePojo.getParamArrayList().add(
                DbUtils.getParamObjectArray(
                        ebBizrulesetFieldStringList,
                        ebBizrulesetParamObjectMap
                )
        );

        // 处理公式说明列表
        dealEbBizruleformulaaccList(
                context, erpMappingRelationInsertPojo, dbBatchCorePojoList,
                targetRuleIdLong,
                ruleSnapshotDto.getEbBizruleformulaaccList(),
                ruleRemarkPojo
        );

        // 处理函数信息列表
        dealEbRulefunctionList(
                context, erpMappingRelationInsertPojo, dbBatchCorePojoList,
                targetRuleIdLong,
                ruleSnapshotDto.getEbRulefunctionList()
        );

        return dbBatchCorePojoList;
    }

    /**
     * Copies the header fields that carry over without mapping. The status is forced to NOT_ENABLE
     * whatever the source status was, so the copied rule arrives disabled, and findex is reset to
     * 0.
     */
    public static void addEbBizrulesetNotChangeFieldToMap(EbBizruleset ebBizruleset,
                                                          Map<String, Object> ebBizrulesetParamObjectMap) {
        ebBizrulesetParamObjectMap.put("fdescription", ebBizruleset.getDescriptionString());
        ebBizrulesetParamObjectMap.put("fstatus", EbBizrulesetStatusEnum.NOT_ENABLE.getDbStatusString());

        ebBizrulesetParamObjectMap.put("fformulastring", ebBizruleset.getFormulastringString());
        ebBizrulesetParamObjectMap.put("fformulastringforparse", ebBizruleset.getFormulastringforparseString());
        ebBizrulesetParamObjectMap.put("fexecuterange", ebBizruleset.getExecuterangeString());
        ebBizrulesetParamObjectMap.put("fifhasnotparam", ebBizruleset.getIfHasNotParamString());

        ebBizrulesetParamObjectMap.put("fformulashow", ebBizruleset.getFormulashowString());
        ebBizrulesetParamObjectMap.put("findex", 0);
    }

    /**
     * Adds one pojo holding a row per function of the snapshot. One ErpRuleReplacePojo, carrying
     * the target rule id and the context, is shared by all function conversions. The parameter map
     * is cleared before each function, so a row never carries values from the previous one.
     */
    public static void dealEbRulefunctionList(ReceiveSchemeContext context,
                                              ErpMappingRelationInsertPojo erpMappingRelationInsertPojo,
                                              List<DbBatchCorePojo> dbBatchCorePojoList,
                                              Long targetRuleIdLong,
                                              List<EbRulefunction> ebRulefunctionList) {
        if (CollectionUtils.isNotEmpty(ebRulefunctionList)) {
            ErpRuleReplacePojo erpRuleReplacePojo = new ErpRuleReplacePojo();
            erpRuleReplacePojo.setTargetRuleIdLong(targetRuleIdLong);
            erpRuleReplacePojo.setContext(context);

            DbBatchCorePojo ebRulefunctionDbBatchCorePojo =
                    new DbBatchCorePojo().setEntityNumberString("eb_rulefunctionsentity").setParamArrayList(new LinkedList<>());
            dbBatchCorePojoList.add(ebRulefunctionDbBatchCorePojo);
            List<String> rulefunctionentityFieldStringList = ErpRuleBusinessService.getInstance().getRulefunctionentityFieldStringList();
            Map<String, Object> ebRulefunctionParamObjectMap = Maps.newHashMapWithExpectedSize(rulefunctionentityFieldStringList.size());
            for (EbRulefunction ebRulefunction : ebRulefunctionList) {
                ebRulefunctionParamObjectMap.clear();
                // Each function row gets a new global id, and fruleid ties it to the target rule.
                ebRulefunctionParamObjectMap.put("fid", GlobalIdUtil.genGlobalLongId());
                ebRulefunctionParamObjectMap.put("fruleid", targetRuleIdLong);
                ebRulefunctionParamObjectMap.put("ffunctiontype", ebRulefunction.getFunctiontypeString());
                ebRulefunctionParamObjectMap.put("ffunctionkey", ebRulefunction.getFunctionkeyString());
                ebRulefunctionParamObjectMap.put("ffunctionshowstr", ebRulefunction.getFunctionshowstrString());
                ebRulefunctionParamObjectMap.put("ffunctioninfostr", getFunctioninfostrString(erpMappingRelationInsertPojo, erpRuleReplacePojo, ebRulefunction));

                ebRulefunctionDbBatchCorePojo.getParamArrayList().add(
                        DbUtils.getParamObjectArray(rulefunctionentityFieldStringList, ebRulefunctionParamObjectMap)
                );
            }
        }
    }

    /**
     * Remaps the function's JSON payload with the converter registered for its function type. The
     * original string is returned when it is blank, when no converter exists, or when the
     * converter returns an empty map. Otherwise the returned map is re-serialised, and the before
     * and after JSON are logged under the target rule number.
     */
    public static String getFunctioninfostrString(ErpMappingRelationInsertPojo erpMappingRelationInsertPojo,
                                                  ErpRuleReplacePojo erpRuleReplacePojo,
                                                  EbRulefunction ebRulefunction) {
        String functioninfostrString = ebRulefunction.getFunctioninfostrString();
        if (StringUtils.isNotBlank(functioninfostrString)) {
            IFunctionConvert functionConvert = IFunctionConvert.getFunctionConvert(ebRulefunction.getFunctiontypeString());
            if (functionConvert != null) {
                Map<String, Object> replaceValMap = functionConvert.getReplaceValMap(erpRuleReplacePojo, JsonUtils.readValue(ebRulefunction.getFunctioninfostrString(), new TypeReference<Map<String, Object>>() {
                }));
                if (MapUtils.isNotEmpty(replaceValMap)) {
                    ErpLogHelper.log(
                            "formulaMemberDtoList",
                            () -> erpMappingRelationInsertPojo.getTargetbiznumberString() + "_" + ebRulefunction.getFunctioninfostrString()
                    );

                    functioninfostrString = SerializationUtils.toJsonString(replaceValMap);

                    ErpLogHelper.log(
                            "formulaMemberDtoList",
                            () -> erpMappingRelationInsertPojo.getTargetbiznumberString() + "_" + SerializationUtils.toJsonString(replaceValMap)
                    );
                }
            }
        }
        return functioninfostrString;
    }

    /**
     * Adds one pojo holding a row per formula member of the snapshot. faccountid is always 0, and
     * every fmemberid is mapped with the member tree model of the single dimension named in
     * ruleRemarkPojo. The parameter map is cleared for each row so that no value carries over.
     */
    public static void dealEbBizruleformulaaccList(ReceiveSchemeContext context,
                                                   ErpMappingRelationInsertPojo erpMappingRelationInsertPojo,
                                                   List<DbBatchCorePojo> dbBatchCorePojoList,
                                                   Long targetRuleIdLong,
                                                   List<EbBizruleformulaacc> ebBizruleformulaaccList,
                                                   RuleRemarkPojo ruleRemarkPojo) {
        if (CollectionUtils.isNotEmpty(ebBizruleformulaaccList)) {
            DbBatchCorePojo ebBizruleformulaaccDbBatchCorePojo =
                    new DbBatchCorePojo().setEntityNumberString("eb_bizrulesetacc").setParamArrayList(new LinkedList<>());
            dbBatchCorePojoList.add(ebBizruleformulaaccDbBatchCorePojo);
            List<String> bizrulesetaccFieldStringList = ErpRuleBusinessService.getInstance().getBizrulesetaccFieldStringList();
            Map<String, Object> ebBizruleformulaaccParamObjectMap = Maps.newHashMapWithExpectedSize(bizrulesetaccFieldStringList.size());
            for (EbBizruleformulaacc ebBizruleformulaacc : ebBizruleformulaaccList) {
                ebBizruleformulaaccParamObjectMap.clear();
                ebBizruleformulaaccParamObjectMap.put("fpkid", GlobalIdUtil.genGlobalLongId());
                ebBizruleformulaaccParamObjectMap.put("fruleid", targetRuleIdLong);
                ebBizruleformulaaccParamObjectMap.put("fmemberkey", ebBizruleformulaacc.getMemberkeyString());
                ebBizruleformulaaccParamObjectMap.put("fisleft", ebBizruleformulaacc.getIsleftString());
                ebBizruleformulaaccParamObjectMap.put("faggtype", ebBizruleformulaacc.getAggtypeLong());
                ebBizruleformulaaccParamObjectMap.put("fperiodshift", ebBizruleformulaacc.getPeriodshiftString());

                ebBizruleformulaaccParamObjectMap.put("faccountid", 0L);

                ebBizruleformulaaccParamObjectMap.put(
                        "fmemberid",
                        context.getMapping(
                                SysDimensionEnum.getMemberTreemodelByNumber(ruleRemarkPojo.getDimensionNumberString()),
                                ebBizruleformulaacc.getMemberidLong()
                        )
                );
                // This call also writes the remapped JSON back onto the snapshot entity.
                String dimenstionjsonfixString = getDimenstionjsonfixString(context, erpMappingRelationInsertPojo, ebBizruleformulaacc);
                ebBizruleformulaaccParamObjectMap.put("fdimenstionjsonfix", dimenstionjsonfixString);

                ebBizruleformulaaccDbBatchCorePojo.getParamArrayList().add(
                        DbUtils.getParamObjectArray(bizrulesetaccFieldStringList, ebBizruleformulaaccParamObjectMap)
                );
            }
        }
    }

    /**
     * Parses the member list JSON, remaps each entry in place, and re-serialises it. The new
     * string is also stored on the entity, so later reads of that snapshot see the mapped JSON. A
     * blank string or an empty list is returned unchanged.
     */
    public static String getDimenstionjsonfixString(ReceiveSchemeContext context,
                                                    ErpMappingRelationInsertPojo erpMappingRelationInsertPojo,
                                                    EbBizruleformulaacc ebBizruleformulaacc) {
        String dimenstionjsonfixString = ebBizruleformulaacc.getDimenstionjsonfixString();
        if (StringUtils.isNotBlank(ebBizruleformulaacc.getDimenstionjsonfixString())) {
            List<FormulaMemberDto> formulaMemberDtoList =
                    JsonUtils.readValue(
                            ebBizruleformulaacc.getDimenstionjsonfixString(),
                            new TypeReference<List<FormulaMemberDto>>() {
                            });
            if (CollectionUtils.isNotEmpty(formulaMemberDtoList)) {
                ErpLogHelper.log(
                        "dimenstionjsonfixString",
                        () -> erpMappingRelationInsertPojo.getTargetbiznumberString() + "_" + ebBizruleformulaacc.getDimenstionjsonfixString()
                );

                replaceFormulaMemberDtoList(
                        context,
                        formulaMemberDtoList
                );

                dimenstionjsonfixString = SerializationUtils.toJsonString(formulaMemberDtoList);
                ebBizruleformulaacc.setDimenstionjsonfixString(dimenstionjsonfixString);

                ErpLogHelper.log(
                        "dimenstionjsonfixString",
                        () -> erpMappingRelationInsertPojo.getTargetbiznumberString() + "_" + ebBizruleformulaacc.getDimenstionjsonfixString()
                );
            }
        }
        return dimenstionjsonfixString;
    }


    /**
     * The stored JSON maps dimension numbers to view numbers, and both sides are remapped, so a
     * pair D to V becomes map(D) to map(V). If two source dimensions map to the same number, the
     * one iterated later wins. The result is also written back onto the entity.
     */
    public static String getRuleviewString(ReceiveSchemeContext context,
                                           ErpMappingRelationInsertPojo erpMappingRelationInsertPojo,
                                           EbBizruleset ebBizruleset) {
        String ruleviewString = ebBizruleset.getRuleviewString();
        if (StringUtils.isNotBlank(ebBizruleset.getRuleviewString())) {
            Map<String, String> ruleViewMap =
                    JsonUtils.readValue(
                            ebBizruleset.getRuleviewString(),
                            new TypeReference<Map<String, String>>() {
                            }
                    );
            if (MapUtils.isNotEmpty(ruleViewMap)) {
                ErpLogHelper.log(
                        "ruleviewString",
                        () -> erpMappingRelationInsertPojo.getTargetbiznumberString() + "_" + ebBizruleset.getRuleviewString()
                );

                Map<String, String> newRuleViewMap = Maps.newHashMapWithExpectedSize(ruleViewMap.size());
                for (Map.Entry<String, String> entry : ruleViewMap.entrySet()) {
                    String dimensionNumberMapping = context.getNumberMapping(
                            BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(),
                            entry.getKey()
                    );
                    String viewNumberMapping = context.getNumberMapping(
                            BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(),
                            entry.getValue()
                    );
                    newRuleViewMap.put(dimensionNumberMapping, viewNumberMapping);
                }
                ruleviewString = JsonUtils.getJsonString(newRuleViewMap);
                ebBizruleset.setRuleviewString(ruleviewString);

                ErpLogHelper.log(
                        "newRuleViewMap",
                        () -> erpMappingRelationInsertPojo.getTargetbiznumberString() + "_" + JsonUtils.getJsonString(newRuleViewMap)
                );
            }
        }
        return ruleviewString;
    }


    /**
     * Keeps each key and maps each value through the VARIABLE_VALUE mapping. Unlike
     * getRuleviewString, the result is only returned and not stored on the entity.
     */
    public static String getPeriodoffsetString(ReceiveSchemeContext context,
                                               ErpMappingRelationInsertPojo erpMappingRelationInsertPojo,
                                               EbBizruleset ebBizruleset) {
        String periodoffsetString = ebBizruleset.getPeriodoffsetString();
        if (StringUtils.isNotBlank(ebBizruleset.getPeriodoffsetString())) {
            Map<String, Long> periodOffsetsMap =
                    JsonUtils.readValue(
                            ebBizruleset.getPeriodoffsetString(),
                            new TypeReference<Map<String, Long>>() {
                            }
                    );
            if (MapUtils.isNotEmpty(periodOffsetsMap)) {
                ErpLogHelper.log(
                        "periodoffsetString",
                        () -> erpMappingRelationInsertPojo.getTargetbiznumberString() + "_" + ebBizruleset.getPeriodoffsetString()
                );

                Map<String, Long> newPeriodOffsetsMap = Maps.newHashMapWithExpectedSize(periodOffsetsMap.size());
                for (Map.Entry<String, Long> entry : periodOffsetsMap.entrySet()) {
                    newPeriodOffsetsMap.put(
                            entry.getKey(),
                            context.getMapping(
                                    BizEntityLoadProperty.VARIABLE_VALUE.getEntityNumber(),
                                    entry.getValue()
                            )
                    );
                }
                periodoffsetString = JsonUtils.getJsonString(newPeriodOffsetsMap);

                ErpLogHelper.log(
                        "periodoffsetString",
                        () -> erpMappingRelationInsertPojo.getTargetbiznumberString() + "_" + JsonUtils.getJsonString(newPeriodOffsetsMap)
                );
            }
        }
        return periodoffsetString;
    }


    /**
     * Maps each dimension number in the JSON list and keeps the list order. The list is read as a
     * raw List, so its elements are taken to be strings.
     */
    public static String getNotleafstoredimString(ReceiveSchemeContext context,
                                                  ErpMappingRelationInsertPojo erpMappingRelationInsertPojo,
                                                  EbBizruleset ebBizruleset) {
        String notleafstoredimString = ebBizruleset.getNotLeafStoreDimString();
        if (StringUtils.isNotBlank(ebBizruleset.getNotLeafStoreDimString())) {
            List<String> notLeafStoreDimStringList =
                    SerializationUtils.fromJsonString(
                            ebBizruleset.getNotLeafStoreDimString(),
                            List.class
                    );
            if (CollectionUtils.isNotEmpty(notLeafStoreDimStringList)) {
                ErpLogHelper.log(
                        "notleafstoredimString",
                        () -> erpMappingRelationInsertPojo.getTargetbiznumberString() + "_" + ebBizruleset.getNotLeafStoreDimString()
                );

                List<String> newNotLeafStoreDimStringList = notLeafStoreDimStringList.stream().map(
                        item -> context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), item)
                ).collect(Collectors.toList());
                notleafstoredimString = SerializationUtils.toJsonString(newNotLeafStoreDimStringList);

                ErpLogHelper.log(
                        "notleafstoredimString",
                        () -> erpMappingRelationInsertPojo.getTargetbiznumberString() + "_" + SerializationUtils.toJsonString(newNotLeafStoreDimStringList)
                );
            }
        }
        return notleafstoredimString;
    }

    /**
     * Rewrites the snapshot's conditions in place and returns them as JSON, logging the before and
     * after state. The condition list must not be null, because it is iterated directly.
     */
    public static String getUsescopeString(ReceiveSchemeContext context,
                                           RuleSnapshotDto ruleSnapshotDto,
                                           ErpMappingRelationInsertPojo erpMappingRelationInsertPojo) {
        List<FormulaCondition> formulaConditionList = ruleSnapshotDto.getFormulaConditionList();
        // 输出日志
        ErpLogHelper.log(
                "fusescope",
                () -> erpMappingRelationInsertPojo.getTargetbiznumberString() + "_" + ruleSnapshotDto.getFormulaConditionList()
        );
        for (FormulaCondition formulaCondition : formulaConditionList) {
            formulaCondition.setDimension(context.getMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), formulaCondition.getDimension()));
            // 对应的成员、视图需要替换
            replaceMemberConditionList(context, formulaCondition.getDimensionNumber(), formulaCondition.getMemberList());
            // 需要替换
            formulaCondition.setDimensionNumber(context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), formulaCondition.getDimensionNumber()));
        }
        String usescopeString = JsonUtils.getJsonString(formulaConditionList);

        // 输出日志
        ErpLogHelper.log(
                "fusescope",
                () -> erpMappingRelationInsertPojo.getTargetbiznumberString() + "_" + usescopeString
        );
        return usescopeString;
    }

    /**
     * Remaps each member condition according to its kind. Property values are mapped through
     * CUSTOM_PROPERTY_VALUE and their longnumber is rebuilt. Variables are mapped through
     * VARIABLE_VALUE, with the view left alone. Plain members are mapped through the old
     * dimension's member tree model, and their view id and view number are mapped too. Example:
     * longnumber "P!A", with P mapped to P2 and A to A2, becomes "P2!A2".
     */
    public static void replaceMemberConditionList(ReceiveSchemeContext context,
                                                  String oldDimNumber,
                                                  List<MemberCondition> memberConditions) {
        if (CollectionUtils.isNotEmpty(memberConditions)) {
            for (MemberCondition condition : memberConditions) {
                if (condition.isProp()) {
                    condition.setId(context.getMapping(BizEntityLoadProperty.CUSTOM_PROPERTY_VALUE.getEntityNumber(), condition.getId()));
                    condition.setNumber(context.getNumberMapping(BizEntityLoadProperty.CUSTOM_PROPERTY_VALUE.getEntityNumber(), condition.getNumber()));
                    // Reads the property prefix from the old longnumber. The number was already
                    // mapped on the previous line, so the rebuilt longnumber uses the new member
                    // number. If the property mapping is blank, the longnumber is left unchanged.
                    String propNumberString = context.getNumberMapping(BizEntityLoadProperty.CUSTOM_PROPERTY.getEntityNumber(), getPropNumberString(condition.getLongnumber()));
                    if (StringUtils.isNotBlank(propNumberString)) {
                        condition.setLongnumber(propNumberString + "!" + condition.getNumber());
                    }
                } else if (condition.isVariable()) {
                    condition.setId(context.getMapping(BizEntityLoadProperty.VARIABLE_VALUE.getEntityNumber(), condition.getId()));
                    condition.setNumber(context.getNumberMapping(BizEntityLoadProperty.VARIABLE_VALUE.getEntityNumber(), condition.getNumber()));
                } else {
                    condition.setId(context.getMapping(SysDimensionEnum.getMemberTreemodelByNumber(oldDimNumber), condition.getId()));
                    condition.setNumber(context.getNumberMapping(SysDimensionEnum.getMemberTreemodelByNumber(oldDimNumber), oldDimNumber, condition.getNumber()));
                    condition.setViewIdLong(context.getMapping(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(), condition.getViewIdLong()));
                    condition.setViewNumber(context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(), condition.getViewNumber()));
                }
            }
        }
    }

    /**
     * Returns the text before the first "!", for example "P!A!B" gives "P". Blank input, or input
     * without "!", comes back as it is, including null.
     */
    public static String getPropNumberString(String propValueLongNumberString) {
        if (StringUtils.isNotBlank(propValueLongNumberString) && propValueLongNumberString.contains("!")) {
            return propValueLongNumberString.substring(0, propValueLongNumberString.indexOf("!"));
        }
        return propValueLongNumberString;
    }

    /**
     * Saves the old dimension number before replacing it, because member id and number mapping
     * still need the source dimension's tree model. Variable is checked with Boolean.TRUE.equals,
     * so a null flag is treated as a plain member.
     */
    public static void replaceFormulaMemberDtoList(ReceiveSchemeContext context,
                                                   List<FormulaMemberDto> formulaMemberDtoList) {
        if (CollectionUtils.isNotEmpty(formulaMemberDtoList)) {
            for (FormulaMemberDto condition : formulaMemberDtoList) {
                String oldDimNumber = condition.getDimNumber();
                condition.setDimNumber(context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), oldDimNumber));
                if (Boolean.TRUE.equals(condition.getVariable())) {
                    condition.setId(context.getMapping(BizEntityLoadProperty.VARIABLE_VALUE.getEntityNumber(), condition.getId()));
                    condition.setNumber(context.getNumberMapping(BizEntityLoadProperty.VARIABLE_VALUE.getEntityNumber(), condition.getNumber()));
                } else {
                    condition.setId(context.getMapping(SysDimensionEnum.getMemberTreemodelByNumber(oldDimNumber), condition.getId()));
                    condition.setNumber(context.getNumberMapping(SysDimensionEnum.getMemberTreemodelByNumber(oldDimNumber), oldDimNumber, condition.getNumber()));
                    condition.setViewId(context.getMapping(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(), condition.getViewId()));
                    condition.setViewNumber(context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(), condition.getViewNumber()));
                }
            }
        }
    }


    /**
     * The predicate rebuilds the rule's usescope against the selected members, stores the
     * resulting range list on the row, and runs RuleUtils.checkAndReorganize. It returns true
     * whenever nothing throws. Any exception is logged and returns false, which drops the rule
     * from the parse.
     */
    @Override
    public BiPredicate<RuleManageRowPojo, String> getRuleManageRowPojoPredicate(IModelCacheHelper modelCacheHelper,
                                                                                Map<String, Map<Long, Set<Member>>> selectedMemberMap,
                                                                                List<EbPeriodvariable> ebPeriodvariableList,
                                                                                Map<Long, Map<String, Long>> dimViewMap,
                                                                                Map<String, RangeEnum> rangeEnumMap) {
        return (ruleManageRowPojo, usescopeString) -> {
            try {
                SimpleObject bizDataInfo = new SimpleObject(
                        IDUtils.toLong(ruleManageRowPojo.getIdString()),
                        ruleManageRowPojo.getNameString(),
                        ruleManageRowPojo.getNumberString()
                );
                List<FormulaCondition> replaceFormulaConditionList = getReplaceFormulaConditionList(modelCacheHelper, selectedMemberMap, bizDataInfo, usescopeString);
                ruleManageRowPojo.setRuleRangePojoList(RuleManageQueryOp.getRuleRangePojoList(modelCacheHelper, replaceFormulaConditionList, rangeEnumMap, ebPeriodvariableList, dimViewMap));

                // 进行规则规范处理，检查是否有异常
                OpenRulePojo openRulePojo = new OpenRulePojo();
                ModelPojo modelPojo = new ModelPojo();
                modelPojo.setRuleManageRowPojoList(Lists.newArrayList(ruleManageRowPojo));
                RuleUtils.checkAndReorganize(openRulePojo, modelPojo, ebPeriodvariableList);
                return true;
            } catch (Exception e) {
                log.info("filter_rule_exception", e);
                return false;
            }
        };
    }

    /**
     * Parses the usescope JSON and replaces each condition's member list with the result of
     * RuleMemberConditionReplaceService, limited to the members selected for that dimension and
     * view. A blank string or an empty list returns a new mutable empty list. Conditions without
     * members are left unchanged.
     */
    public List<FormulaCondition> getReplaceFormulaConditionList(IModelCacheHelper modelCacheHelper,
                                                                 Map<String, Map<Long, Set<Member>>> selectedMemberMap,
                                                                 SimpleObject bizDataInfo,
                                                                 String usescopeString) {
        if (StringUtils.isBlank(usescopeString)) {
            return new LinkedList<>();
        }
        List<FormulaCondition> formulaConditionList = JsonUtils.readValue(usescopeString, new TypeReference<List<FormulaCondition>>() {
        });
        if (CollectionUtils.isEmpty(formulaConditionList)) {
            return new LinkedList<>();
        }

        // One replace service is built per call and reused for every condition of this rule.
        RuleMemberConditionReplaceService ruleMemberConditionReplaceService = new RuleMemberConditionReplaceService(null, modelCacheHelper);
        for (FormulaCondition formulaCondition : formulaConditionList) {
            if (CollectionUtils.isEmpty(formulaCondition.getMemberList())) {
                continue;
            }

            // The view is read from the first member condition only, so the selected members for
            // all of this condition's members are looked up under that single view.
            Long viewIdLong = formulaCondition.getMemberList().get(0).getViewIdLong();
            Set<Member> selectedViewMemberSet = ErpCommonHelper.getSelectedViewMemberSet(selectedMemberMap, formulaCondition.getDimensionNumber(), viewIdLong);
            List<MemberCondition> afterMemberConditionList =
                    ruleMemberConditionReplaceService.replace(
                            BizEntityLoadProperty.RULE_RECORD.getEntityNumber(),
                            bizDataInfo,
                            formulaCondition.getDimensionNumber(),
                            viewIdLong,
                            formulaCondition.getMemberList(),
                            selectedViewMemberSet);
            formulaCondition.setMemberList(afterMemberConditionList);
        }
        return formulaConditionList;
    }
}
