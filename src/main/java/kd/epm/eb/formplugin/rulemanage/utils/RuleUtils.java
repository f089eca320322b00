package kd.epm.eb.formplugin.rulemanage.utils;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.graph.EndpointPair;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.extension.ConcurrentHashSet;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.business.quote.QuoteSave;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.impl.ViewMember;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.AggType;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.enums.variable.OffsetTypeEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.helper.rule.RuleHelper;
import kd.epm.eb.common.orm.EbBizruleformulaacc;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;
import kd.epm.eb.common.orm.EbExecutecase;
import kd.epm.eb.common.orm.EbExecutecaseRule;
import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.orm.EbPeriodvariableGroupTypeEnum;
import kd.epm.eb.common.orm.EbRulefunction;
import kd.epm.eb.common.pojo.CustomAttributeRelationTypeEnum;
import kd.epm.eb.common.pojo.CustomPropertyPojo;
import kd.epm.eb.common.pojo.DbBatchPojo;
import kd.epm.eb.common.pojo.DimensionPojo;
import kd.epm.eb.common.pojo.DynamicAlertException;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.MutexPojo;
import kd.epm.eb.common.pojo.RuleReleaseChangePojo;
import kd.epm.eb.common.pojo.RuleReleasePojo;
import kd.epm.eb.common.rule.bizRuleGroup.RuleDefinedConfig;
import kd.epm.eb.common.rule.bizRuleGroup.RuleDefinedConfigEnum;
import kd.epm.eb.common.rule.bizRuleGroup.ShrekCartPageTypeEnum;
import kd.epm.eb.common.rule.bizRuleGroup.ShrekPageTypeConfig;
import kd.epm.eb.common.rule.bizRuleGroup.ShrekPageTypeEnum;
import kd.epm.eb.common.rule.edit.CheckRangeItemPojo;
import kd.epm.eb.common.rule.edit.ExecuterangePojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.FuzzyMatchingMemberPojo;
import kd.epm.eb.common.rule.edit.FuzzyMatchingPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.OpenRulePojoTypeEnum;
import kd.epm.eb.common.rule.edit.RuleAuditPojo;
import kd.epm.eb.common.rule.edit.RuleEnlargePojo;
import kd.epm.eb.common.rule.edit.RuleErrorPojo;
import kd.epm.eb.common.rule.edit.RuleGatherPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.edit.SelectionPojo;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphNodePojoTree;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.AssertUtils;
import kd.epm.eb.common.utils.base.CodeRuleServiceUtils;
import kd.epm.eb.common.utils.base.CollUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;
import kd.epm.eb.common.utils.base.EnumUtils;
import kd.epm.eb.common.utils.base.FrontUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.log.EpmLogFactory;
import kd.epm.eb.formplugin.ruleexec.service.RuleCaseService;
import kd.epm.eb.formplugin.rulemanage.RelationGraphUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManageQueryOp;
import kd.epm.eb.formplugin.rulemanage.RuleSaveUtils;
import kd.epm.eb.formplugin.rulemanage.dynamic.DynamicEntryEntityUtils;
import kd.epm.eb.formplugin.rulemanage.pojo.RuleErrorDataPojo;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.service.LeafFeature;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Static helpers for the rule management pages: building view maps, opening
 * member and dimension selection pages, preparing job form info, saving rule
 * defined configuration, binding rules to templates, and collecting rule numbers.
 */
public class RuleUtils {

    private static final Log log = EpmLogFactory.getLog(RuleUtils.class);

    public static final String epm_rule_auto_increment = "epm_rule_auto_increment";

    /**
     * 模型变量
     */
    public static final String modelid = "modelid";

    /**
     * 父页面标识
     */
    public static final String parentpageid = "parentpageid";

    public static final String formId = "formId";

    /**
     * 规则互斥锁
     */
    public static final String RULE_MUTEX_KEY_STRING = "RULE_MUTEX_KEY_STRING";

    /**
     * 编辑后缀
     */
    public static final String SUFFIX_EDIT = ".edit";

    /**
     * 后台创建规则成员引用
     *
     * @param modelLong 模型标识
     */
    public static void createMemberReference(Long modelLong) {
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field("fid")
                .whereEqual("fmodel", modelLong)
                .toRowList();
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            return;
        }
        // 每20条规则提交一个任务
        int partitionInt = 20;
        // Lists.partition returns views over the source list. For example, 45 rules become pages
        // of 20, 20 and 5, giving three tasks.
        List<List<EbBizruleset>> partition = Lists.partition(ebBizrulesetList, partitionInt);
        List<Future<Void>> futures = Lists.newArrayListWithExpectedSize(partition.size());
        for (List<EbBizruleset> page : partition) {
            Future<Void> future = EpmThreadPools.CommPools.submit(() -> {
                // 本页规则的成员引用
                List<MemberQuoteDao> batchList = Lists.newArrayListWithExpectedSize(200);
                for (EbBizruleset ebBizruleset : page) {
                    // Each rule runs in its own guarded block, and its failure is swallowed, so
                    // one broken rule only drops its own references and the rest of the page still
                    // gets saved.
                    LambdaUtils.run(
                            () -> {
                                List<RuleManageRowPojo> ruleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(Lists.newArrayList(ebBizruleset.getIdLong()));
                                if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
                                    return;
                                }
                                List<MemberQuoteDao> memberQuoteDaoList = getMemberQuoteDaoList(ruleManageRowPojoList);
                                if (CollectionUtils.isEmpty(memberQuoteDaoList)) {
                                    return;
                                }
                                batchList.addAll(memberQuoteDaoList);
                            }
                            , throwable -> LambdaUtils.doNothing()
                    );
                }
                // The save runs once per page, after every rule in that page is processed, and it
                // runs even when batchList is empty.
                QuoteSave.get().save(batchList);
                return null;
            });
            futures.add(future);
        }
        // All pages are awaited before the method returns, so callers see every save finished or
        // failed. A failed page is only logged, and the remaining pages are still awaited.
        for (Future<Void> future : futures) {
            try {
                future.get();
            } catch (Exception e) {
                log.error("error_createMemberReference:" + e);
            }
        }
    }

    /**
     * 获取规则修复错误信息Map
     *
     * @param ebBizrulesetMap 业务规则Map
     * @return 规则错误信息Map
     */
    public static Map<String, RuleErrorPojo> getRuleErrorPojoMap(Map<String, EbBizruleset> ebBizrulesetMap,
                                                                 List<EbBizruleformulaacc> ebBizruleformulaaccList) {
        if (MapUtils.isEmpty(ebBizrulesetMap)) {
            return null;
        }
        Map<String, RuleErrorPojo> ruleErrorPojoMap = new LinkedHashMap<>(16);
        // The model of the first rule is used to check every rule, so all entries are expected to
        // belong to the same model.
        EbBizruleset firstEbBizruleset = ebBizrulesetMap.values().iterator().next();
        Long modelLong = firstEbBizruleset.getModelLong();
        if (modelLong == null) {
            return null;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelLong, true);
        // step1 查找规则错误信息
        for (Map.Entry<String, EbBizruleset> entry : ebBizrulesetMap.entrySet()) {
            String ruleIdString = entry.getKey();
            EbBizruleset ebBizruleset = entry.getValue();
            if (StringUtils.isBlank(ebBizruleset.getUsescopeString())) {
                continue;
            }
            List<FormulaCondition> formulaConditionList = JsonUtils.readValue(
                    ebBizruleset.getUsescopeString(),
                    new TypeReference<List<FormulaCondition>>() {
                    }
            );
            // Throws a NullPointerException if readValue yields null for the use scope string.
            for (FormulaCondition formulaCondition : formulaConditionList) {
                Dimension dimension = modelCache.getDimension(formulaCondition.getDimensionNumber());
                if (dimension == null) {
                    //维度不存在
                    RuleErrorPojo ruleErrorPojo = ruleErrorPojoMap.computeIfAbsent(ruleIdString, k -> new RuleErrorPojo());
                    ruleErrorPojo.setBizctrlrangeIdLong(ebBizruleset.getBizctrlrangeidLong());
                    ruleErrorPojo.setRuleNumberString(ebBizruleset.getNumberString());
                    List<DimensionPojo> dimensionPojoList = ruleErrorPojo.getDimensionPojoList();
                    if (dimensionPojoList == null) {
                        dimensionPojoList = new LinkedList<>();
                        ruleErrorPojo.setDimensionPojoList(dimensionPojoList);
                    }
                    DimensionPojo dimensionPojo = new DimensionPojo();
                    dimensionPojo.setDimensionIdLong(formulaCondition.getDimension());
                    dimensionPojo.setDimensionNumberString(formulaCondition.getDimensionNumber());
                    dimensionPojoList.add(dimensionPojo);
                    continue;
                }
                // 成员过滤表达式集合
                List<MemberCondition> memberConditionList = formulaCondition.getMemberList();
                if (CollectionUtils.isEmpty(memberConditionList)) {
                    continue;
                }
                for (MemberCondition memberCondition : memberConditionList) {
                    // 属性
                    if (memberCondition.isProp() || TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimension.getNumber())) {
                        // 不做校验
                        continue;
                    }
                    Member member = dimension.getMember(memberCondition.getViewIdLong(), memberCondition.getNumber());
                    if (member != null) {
                        continue;
                    }
                    // 成员不存在
                    RuleErrorPojo ruleErrorPojo = ruleErrorPojoMap.computeIfAbsent(ruleIdString, k -> new RuleErrorPojo());
                    ruleErrorPojo.setBizctrlrangeIdLong(ebBizruleset.getBizctrlrangeidLong());
                    ruleErrorPojo.setRuleNumberString(ebBizruleset.getNumberString());
                    List<MemberPojo> memberPojoList = ruleErrorPojo.getMemberPojoList();
                    if (memberPojoList == null) {
                        memberPojoList = new LinkedList<>();
                        ruleErrorPojo.setMemberPojoList(memberPojoList);
                    }
                    DimensionPojo dimensionPojo = new DimensionPojo();
                    dimensionPojo.setDimensionNumberString(formulaCondition.getDimensionNumber());
                    MemberPojo memberPojo = new MemberPojo();
                    memberPojo.setMemberIdLong(ObjUtils.getLong(memberCondition.getId()));
                    memberPojo.setDimensionPojo(dimensionPojo);
                    memberPojo.setMemberNumberString(memberCondition.getNumber());
                    memberPojoList.add(memberPojo);
                }
            }
        }
        // step2: 公式后台处理
        for (EbBizruleformulaacc ebBizruleformulaacc : ebBizruleformulaaccList) {
            if (StringUtils.isBlank(ebBizruleformulaacc.getDimenstionjsonfixString())) {
                continue;
            }
            List<FormulaMemberDto> formulaMemberDtoList = JSON.parseArray(ebBizruleformulaacc.getDimenstionjsonfixString(), FormulaMemberDto.class);
            if (CollectionUtils.isEmpty(formulaMemberDtoList)) {
                continue;
            }
            String ruleIdString = ObjUtils.getString(ebBizruleformulaacc.getRuleidLong());
            EbBizruleset ebBizruleset = ebBizrulesetMap.get(ruleIdString);
            for (FormulaMemberDto formulaMemberDto : formulaMemberDtoList) {
                // Variables are skipped here, so any member entries added later always have their
                // variable and prop flags unset.
                if (Boolean.TRUE.equals(formulaMemberDto.getVariable())) {
                    // 变量
                    continue;
                }
                if (TemplateVarCommonUtil.checkIsVar(formulaMemberDto.getNumber(), formulaMemberDto.getDimNumber())) {
                    // 是报表模板的环境变量
                    continue;
                }
                Dimension dimension = modelCache.getDimension(formulaMemberDto.getDimNumber());
                if (dimension == null) {
                    //维度不存在
                    RuleErrorPojo ruleErrorPojo = ruleErrorPojoMap.computeIfAbsent(ruleIdString, k -> new RuleErrorPojo());
                    ruleErrorPojo.setBizctrlrangeIdLong(ebBizruleset.getBizctrlrangeidLong());
                    ruleErrorPojo.setRuleNumberString(ebBizruleset.getNumberString());
                    List<DimensionPojo> dimensionPojoList = ruleErrorPojo.getDimensionPojoList();
                    if (dimensionPojoList == null) {
                        dimensionPojoList = new LinkedList<>();
                        ruleErrorPojo.setDimensionPojoList(dimensionPojoList);
                    }
                    DimensionPojo dimensionPojo = new DimensionPojo();
                    dimensionPojo.setDimensionNumberString(formulaMemberDto.getDimNumber());
                    dimensionPojoList.add(dimensionPojo);
                    continue;
                }
                // An entry that has a dimension but no member number is a whole-dimension
                // reference, and it passes once the dimension exists.
                if (formulaMemberDto.getNumber() == null) {
                    continue;
                }
                Member member = dimension.getMember(formulaMemberDto.getViewId(), formulaMemberDto.getNumber());
                if (member != null) {
                    continue;
                }
                // 成员不存在
                RuleErrorPojo ruleErrorPojo = ruleErrorPojoMap.computeIfAbsent(ruleIdString, k -> new RuleErrorPojo());
                ruleErrorPojo.setBizctrlrangeIdLong(ebBizruleset.getBizctrlrangeidLong());
                ruleErrorPojo.setRuleNumberString(ebBizruleset.getNumberString());
                List<MemberPojo> memberPojoList = ruleErrorPojo.getMemberPojoList();
                if (memberPojoList == null) {
                    memberPojoList = new LinkedList<>();
                    ruleErrorPojo.setMemberPojoList(memberPojoList);
                }
                DimensionPojo dimensionPojo = new DimensionPojo();
                // This uses the cached dimension's number, whereas step 1 copies the number from
                // the condition.
                dimensionPojo.setDimensionNumberString(dimension.getNumber());
                MemberPojo memberPojo = new MemberPojo();
                memberPojo.setMemberIdLong(formulaMemberDto.getId());
                memberPojo.setDimensionPojo(dimensionPojo);
                memberPojo.setMemberNumberString(formulaMemberDto.getNumber());
                memberPojoList.add(memberPojo);
            }
        }
        // step3 补充业务模型名称
        LambdaUtils.run(
                () -> {
                    if (MapUtils.isEmpty(ruleErrorPojoMap)) {
                        return;
                    }
                    Set<Long> bizctrlrangeIdLongSet = ruleErrorPojoMap.values().stream()
                            .map(RuleErrorPojo::getBizctrlrangeIdLong)
                            .filter(item -> item != null && item > 0L)
                            .collect(Collectors.toSet());
                    if (CollectionUtils.isEmpty(bizctrlrangeIdLongSet)) {
                        return;
                    }
                    Map<String, Map<String, Object>> businessmodelRowMap = DbUtils.getColumnRowMap(
                            "t_eb_businessmodel",
                            DBRoute.of("epm"),
                            StrUtils.format("select fid,fname from t_eb_businessmodel where fid in {}",
                                    DbUtils.getInValueString(bizctrlrangeIdLongSet)),
                            null,
                            "fid"
                    );
                    if (MapUtils.isEmpty(businessmodelRowMap)) {
                        return;
                    }
                    for (RuleErrorPojo ruleErrorPojo : ruleErrorPojoMap.values()) {
                        Long bizctrlrangeIdLong = ruleErrorPojo.getBizctrlrangeIdLong();
                        if (bizctrlrangeIdLong == null) {
                            continue;
                        }
                        // Rows are keyed by fid as a string, so the Long id is converted before
                        // the lookup.
                        Map<String, Object> businessmodelMap = businessmodelRowMap.get(ObjUtils.getString(bizctrlrangeIdLong));
                        if (MapUtils.isEmpty(businessmodelMap)) {
                            continue;
                        }
                        ruleErrorPojo.setBizctrlrangeNameString(ObjUtils.getString(businessmodelMap.get("fname")));
                    }
                }
        );
        return ruleErrorPojoMap;
    }

    /**
     * 获取提示信息
     *
     * @param ruleErrorPojoMap 业务规则错误信息
     * @return 提示信息
     */
    public static List<String> getTipNotificationStringList(Map<String, RuleErrorPojo> ruleErrorPojoMap) {
        if (MapUtils.isEmpty(ruleErrorPojoMap)) {
            return null;
        }
        List<RuleErrorPojo> ruleErrorPojoArrayList = new ArrayList<>(ruleErrorPojoMap.values());
        // 按规则编码排序
        int ruleErrorPojoArrayListSizeInt = ruleErrorPojoArrayList.size();
        // Rules are ordered by the numeric value of the text after the last ':' in the rule
        // number, with leading zeros stripped, so "R:007" sorts as 7. A blank number, or a suffix
        // that is not a valid number, sorts at the list size, which puts it after small numeric
        // suffixes but not always last.
        ruleErrorPojoArrayList = ruleErrorPojoArrayList.stream()
                .sorted(Comparator.comparing(ruleErrorPojo -> {
                    String ruleNumberString = ruleErrorPojo.getRuleNumberString();
                    if (StringUtils.isBlank(ruleNumberString)) {
                        // The fallback key is captured before sorting, because the lambda needs an
                        // effectively final value.
                        return ruleErrorPojoArrayListSizeInt;
                    }
                    String[] itemNumberStringArray = ruleNumberString.split(":");
                    if (ArrayUtils.isEmpty(itemNumberStringArray)) {
                        return ruleErrorPojoArrayListSizeInt;
                    }
                    ruleNumberString = itemNumberStringArray[itemNumberStringArray.length - 1];
                    // An all-zero suffix such as "000" becomes empty here, fails isCreatable, and
                    // falls back to the list size.
                    ruleNumberString = ruleNumberString.replaceAll("^(0+)", "");
                    if (!NumberUtils.isCreatable(ruleNumberString)) {
                        return ruleErrorPojoArrayListSizeInt;
                    }
                    // createInteger throws on values that isCreatable accepts but that do not fit
                    // an int, such as decimals or very long digit runs, and that exception ends
                    // the whole sort.
                    return NumberUtils.createInteger(ruleNumberString);
                })).collect(Collectors.toList());
        List<String> tipNotificationStringList = new ArrayList<>(16);
        tipNotificationStringList.add(ResManager.loadKDString("下列业务规则有问题，数据修复方案", "RuleManageQueryOp_1", "epm-eb-formplugin"));
        tipNotificationStringList.add(ResManager.loadKDString("如果不需要对应的规则,在规则列表中删除对应的规则即可。", "RuleManageQueryOp_3", "epm-eb-formplugin"));
        tipNotificationStringList.add(ResManager.loadKDString("如需对应规则，请先创建以下维度或维度成员。", "RuleManageQueryOp_2", "epm-eb-formplugin"));
        tipNotificationStringList.add(ResManager.loadKDString("注意：下列业务规则允许以只读方式打开，以便截图保存。", "RuleManageQueryOp_8", "epm-eb-formplugin"));
        // The loop bound is the original size, which still matches because sorting neither adds
        // nor removes entries.
        for (int i = 0; i < ruleErrorPojoArrayListSizeInt; i++) {
            RuleErrorPojo ruleErrorPojo = ruleErrorPojoArrayList.get(i);
            List<DimensionPojo> dimensionPojoList = ruleErrorPojo.getDimensionPojoList();
            tipNotificationStringList.add(ResManager.loadResFormat("%1.业务规则:%2", "RuleManageQueryOp_4", "epm-eb-formplugin", i + 1, ruleErrorPojo.getRuleNumberString()));
            if (StringUtils.isNotBlank(ruleErrorPojo.getBizctrlrangeNameString())) {
                tipNotificationStringList.add(ruleErrorPojo.getBizctrlrangeNameString());
            }
            if (CollectionUtils.isNotEmpty(dimensionPojoList)) {
                // Collecting into a set removes duplicate dimension numbers, but the order of the
                // joined text is not fixed.
                String dimensionString = String.join(",", dimensionPojoList.stream()
                        .map(DimensionPojo::getDimensionNumberString)
                        .collect(Collectors.toSet()));
                tipNotificationStringList.add(ResManager.loadResFormat("维度不存在：%1。", "RuleManageQueryOp_6", "epm-eb-formplugin", dimensionString));
            }
            // 只有维度错误的规则没有成员列表
            if (ruleErrorPojo.getMemberPojoList() == null) {
                continue;
            }
            List<MemberPojo> withoutVariableMemberPojoList = ruleErrorPojo.getMemberPojoList().stream()
                    .filter(item -> !Boolean.TRUE.equals(item.getVariableBoolean()) && !Boolean.TRUE.equals(item.getPropBoolean()) && StringUtils.isNotBlank(item.getMemberNumberString()))
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(withoutVariableMemberPojoList)) {
                continue;
            }
            String memberString = String.join(",",
                    withoutVariableMemberPojoList.stream()
                            .map(item -> item.getDimensionPojo().getDimensionNumberString() + "->" + item.getMemberNumberString())
                            .collect(Collectors.toSet()));
            tipNotificationStringList.add(ResManager.loadResFormat("维度成员不存在：%1。", "RuleManageQueryOp_7", "epm-eb-formplugin", memberString));
        }
        return tipNotificationStringList;
    }

	/**
	 * Returns true only when problems were found and an alert was shown; with a null view it never
	 * alerts and always returns false, even if problems exist.
	 */
	public static boolean checkExistErrorBoolean(Long modelIdLong, IFormView formView) {

		// Rules of type '1' are left out here, and the subquery below uses the same filter, so
		// formula rows always match the rule map keyed by id.
		Map<String, EbBizruleset> ebBizrulesetMap = OrmBuilder.clazz(EbBizruleset.class)
				.field("fid", "fperiodoffset", "fusescope", "fnumber", "fbizctrlrangeid", "fmodel")
				.whereAppend("fmodel", "= ?", "and", "fruletype<> '1'").paramNumber(modelIdLong).toStringRowMap("fid");
		List<EbBizruleformulaacc> ebBizruleformulaaccList = OrmBuilder.clazz(EbBizruleformulaacc.class)
				.field("fruleid", "fmemberkey", "fdimenstionjsonfix")
				.whereAppend("fruleid", "in", "(", "select", "fid", "from", "t_eb_bizruleset", "where", "fmodel", "= ?",
						"and", "fruletype", "<> '1')")
				.paramNumber(modelIdLong).toRowList();
		Map<String, RuleErrorPojo> ruleErrorPojoMap = getRuleErrorPojoMap(ebBizrulesetMap, ebBizruleformulaaccList);
		List<String> tipNotificationStringList = getTipNotificationStringList(ruleErrorPojoMap);
		if (!CollectionUtils.isEmpty(tipNotificationStringList) && formView != null) {
			DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
			dynamicAlertPojo.setTitleString(ResManager.loadKDString("维度及维度成员检测结果", "RuleManageQueryOp_9", "epm-eb-formplugin"));
			dynamicAlertPojo.setMessageString(String.join("\n", tipNotificationStringList));
			dynamicAlertPojo.setOperationTypeString("know");
			DynamicAlertUtils.openDynamicAlert(formView, dynamicAlertPojo);
			return true;
		}
		return false;
	}

	public static void openRule(IFormView formView, OpenRulePojo openRulePojo) {

		if (ObjUtils.notNullOrZero(openRulePojo.getBusinessModelIdLong())) {
			List<Long> dataSetIdLongList = DatasetServiceHelper.getInstance()
					.getDataSetIdByBizModelId(openRulePojo.getBusinessModelIdLong());
			if (CollectionUtils.isEmpty(dataSetIdLongList)) {
				throw new KDBizException(ResManager.loadKDString("选择的业务模型无数据集。", "RuleManagePlugin2_114", "epm-eb-formplugin"));
			}
		}
		// Only a model whose account dimension root exists but has no children is refused; a
		// missing model id or a missing account root lets the open go ahead.
		LambdaUtils.run(() -> {
			if (ObjUtils.nullOrZero(openRulePojo.getModelIdLong())) {
				return;
			}
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(openRulePojo.getModelIdLong());
			Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null,
					SysDimensionEnum.Account.getNumber());
			if (accountMember == null) {
				return;
			}
			List<Member> accountChildrenMemberList = accountMember.getChildren();
			if (CollectionUtils.isEmpty(accountChildrenMemberList)) {
				throw new KDBizException(ResManager.loadKDString("选择的体系无科目成员。", "RuleManagePlugin2_116", "epm-eb-formplugin"));
			}
		});

		// NEW and PREVIEW need no existing rules; every other type needs between 1 and 50 selected
		// rule ids, all of which must exist.
		if (!StringUtils.equalsAny(openRulePojo.getTypeString(), OpenRulePojoTypeEnum.NEW.name(),
				OpenRulePojoTypeEnum.PREVIEW.name())) {
			if (CollectionUtils.isEmpty(openRulePojo.getRuleIdLongList())) {
				throw new KDBizException(ResManager.loadKDString("请选择至少一条业务规则。", "BizRuleGroupListPlugin2_43", "epm-eb-formplugin"));
			}
			if (openRulePojo.getRuleIdLongList().size() > 50) {
				throw new KDBizException(ResManager.loadKDString("请选择不超过50条规则。", "BizRuleGroupListPlugin2_46", "epm-eb-formplugin"));
			}

			List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
					.field("fid", "fnumber", "frulebatch").whereIn("fid", openRulePojo.getRuleIdLongList()).toRowList();
			// Rules are loaded by id, so two selected ids can share one number; the editor is
			// opened per rule number, so duplicates are rejected before anything is shown.
			Set<String> moreThanOneRuleNumberStringSet = ebBizrulesetList.stream()
					.collect(Collectors.groupingBy(EbBizruleset::getNumberString)).entrySet().stream()
					.filter(item -> item.getValue().size() > 1).map(item -> item.getKey()).collect(Collectors.toSet());
			if (CollectionUtils.isNotEmpty(moreThanOneRuleNumberStringSet)) {
				throw new KDBizException(ResManager.loadResFormat("存在多个编码为%1的规则。", "RuleManagePlugin3_35", "epm-eb-formplugin",
						StrUtils.join(",", moreThanOneRuleNumberStringSet)));
			}
			Set<Long> existRuleIdLongSet = ebBizrulesetList.stream().map(EbBizruleset::getIdLong)
					.collect(Collectors.toSet());
			// Ids that were selected but returned no row, e.g. selecting ids 1, 2 and 3 when only
			// 1 and 3 exist leaves 2 in this collection and stops the open.
			Collection<Long> subtractCollection = CollectionUtils.subtract(openRulePojo.getRuleIdLongList(),
					existRuleIdLongSet);
			if (CollectionUtils.isNotEmpty(subtractCollection)) {
				throw new KDBizException(ResManager.loadResFormat("业务规则“%1”不存在。", "RuleManagePlugin3_9",
						"epm-eb-formplugin", StrUtils.join(",", subtractCollection)));
			}
			// A selection that mixes batch-generated rules with ordinary ones is refused; if every
			// selected rule has a nonzero rule batch, the type is switched to RULE_BATCH, which
			// also decides the caption set below.
			LambdaUtils.run(() -> {
				Pair<List<EbBizruleset>, List<EbBizruleset>> matchedAndNotMatchedListPair = LambdaUtils
						.getMatchedAndNotMatchedListPair(ebBizrulesetList,
								item -> ObjUtils.notNullOrZero(item.getRulebatchLong()));
				List<EbBizruleset> ruleBatchEbBizrulesetList = matchedAndNotMatchedListPair.getLeft();
				if (CollectionUtils.isEmpty(ruleBatchEbBizrulesetList)) {
					return;
				}
				if (CollectionUtils.isNotEmpty(matchedAndNotMatchedListPair.getRight())) {
					String messageString = ruleBatchEbBizrulesetList.stream().map(EbBizruleset::getNumberString)
							.collect(Collectors.joining(","));
					throw new KDBizException(ResManager.loadResFormat("请单独打开批量生成的规则“%1”。", "RuleManagePlugin3_43",
							"epm-eb-formplugin", messageString));
				}
				// This overwrites the caller's type, so a batch rule requested for EDIT or
				// READ_ONLY still opens with the batch caption.
				openRulePojo.setTypeString(OpenRulePojoTypeEnum.RULE_BATCH.name());
			});
		}

		// The whole pojo goes to the opened form as JSON under its class name, so any change made
		// above, such as the batch type, reaches the editor.
		Map<String, Object> openParameter = new HashMap<>(16);
		openParameter.put("formId", "eb_rulemanage5");
		openParameter.put(OpenRulePojo.class.getName(), JsonUtils.getJsonString(openRulePojo));

		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
		IFormView parentView = formView.getParentView();
		// Without a parent view an empty parent page id is sent rather than null.
		showParameter.setParentPageId(parentView == null ? "" : parentView.getPageId());
		// A fresh page id on every call means opening the same rules twice gives two separate
		// tabs.
		showParameter.setPageId(StrUtils.getSimpleUuidIdString());
		showParameter.setStatus(OperationStatus.EDIT);
		// An unknown or empty show type falls back to a main new tab page.
		ShowType showType = EnumUtils.getEnum(ShowType.class, openRulePojo.getShowTypeString());
		if (showType == null) {
			showType = ShowType.MainNewTabPage;
		}
		showParameter.getOpenStyle().setShowType(showType);
		LambdaUtils.run(() -> {
			if (OpenRulePojoTypeEnum.PREVIEW.name().equals(openRulePojo.getTypeString())) {
				showParameter.setCaption(
						ResManager.loadKDString("业务规则-预览", "BizRuleGroupListPlugin2_51", "epm-eb-formplugin"));
			} else if (OpenRulePojoTypeEnum.NEW.name().equals(openRulePojo.getTypeString())
					|| OpenRulePojoTypeEnum.COPY.name().equals(openRulePojo.getTypeString())) {
				showParameter
						.setCaption(ResManager.loadKDString("业务规则-新增", "BizRuleGroupListPlugin2_2", "epm-eb-formplugin"));
			} else if (OpenRulePojoTypeEnum.EDIT.name().equals(openRulePojo.getTypeString())) {
				showParameter
						.setCaption(ResManager.loadKDString("业务规则-编辑", "BizRuleGroupListPlugin2_44", "epm-eb-formplugin"));
			} else if (OpenRulePojoTypeEnum.RULE_BATCH.name().equals(openRulePojo.getTypeString())) {
				showParameter.setCaption(
						ResManager.loadKDString("业务规则-批量生成的规则", "BizRuleGroupListPlugin2_50", "epm-eb-formplugin"));
			} else if (OpenRulePojoTypeEnum.READ_ONLY.name().equals(openRulePojo.getTypeString())
					|| Boolean.TRUE.equals(openRulePojo.getReadonlyBoolean())) {
				showParameter
						.setCaption(ResManager.loadKDString("业务规则-只读模式", "BizRuleGroupListPlugin2_52", "epm-eb-formplugin"));
			} else {
				showParameter
						.setCaption(ResManager.loadKDString("业务规则-修改", "BizRuleGroupListPlugin2_42", "epm-eb-formplugin"));
			}
		});
		// The calling view's own page id is passed as a custom parameter, apart from the parent
		// page id set above.
		showParameter.setCustomParam("parentpageid", formView.getPageId());
		formView.showForm(showParameter);
	}

    /**
     * 修复错误数据
     * 集合对比写数据
     */
    public static void fixErrorData(Long modelIdLong) {
        // Drop the cached model first so the helper built on the next line reflects the current
        // database state, not a stale copy.
        ModelCacheContext.removeModel(modelIdLong);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        DatasetServiceHelper.getInstance();
        // Both repair phases share this transaction. Any exception marks it for rollback and is
        // rethrown, and the finally block always closes it, including on the early return when
        // nothing needs fixing.
        TXHandle tx = TX.required();
        try{
            //1.修复业务模型错误数据
            LambdaUtils.run(() -> {

                // Phase 1 repairs rule sets whose business-model column is blank. It reads only
                // the id and that column for every rule set of the model.
                List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                        .field("fid", "fbizmodels")
                        .whereEqual("fmodel",modelIdLong)
                        .toRowList();

                if(CollectionUtils.isEmpty(ebBizrulesetList)){
                    return;
                }
                // A row counts as broken only when the business-model text is exactly empty or a
                // single space. Any other value, even other whitespace, is left untouched.
                ArrayList<String> stringArrayList = Lists.newArrayList(new String[] { "", " " });
                ebBizrulesetList = ebBizrulesetList.stream()
                        .filter(item -> stringArrayList.contains(item.getBizmodelsString()))
                        .collect(Collectors.toList());
                if(CollectionUtils.isEmpty(ebBizrulesetList)){
                    return;
                }
                List<Long> ruleIdLongList = ebBizrulesetList.stream()
                        .map(item -> item.getIdLong())
                        .collect(Collectors.toList());

                DbBatchPojo dbBatchPojo =  new DbBatchPojo();
                dbBatchPojo.setDbRoute(DBRoute.of("epm"));
                dbBatchPojo.setSqlString("update t_eb_bizruleset set fbizmodels=? where fid=?");
                dbBatchPojo.setParamArrayList(new ArrayList<>(16));
                // Rules are resolved one at a time, so a failure on one rule is logged and skipped
                // without stopping the rest of the batch.
                for (Long ruleIdLong1 : ruleIdLongList) {
                    try {
                        List<RuleManageRowPojo> ruleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(Lists.newArrayList(ruleIdLong1));
                        // A rule with no management row gets no update and keeps its blank value.
                        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
                            continue;
                        }
                        dbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(ObjUtils.getString(getDatesetIdLong(modelIdLong,ruleManageRowPojoList.get(0))),ruleIdLong1));
                    }catch (Throwable throwable){
                        log.error(throwable);
                    }
                }
                // Skip the batch call when no rule produced a value, for example when every lookup
                // failed.
                if(CollectionUtils.isEmpty(dbBatchPojo.getParamArrayList())){
                    return;
                }
                DbUtils.executeBatch(dbBatchPojo);
            });
            //清除缓存
            RuleService.getInstance().deleteRuleFromCacheByModel(modelIdLong);
            //2.修复规则数据
            //1.最后多维度汇总指标
            //2.左边维度比右侧少
            List<RuleErrorDataPojo> ruleErrorDataPojoList = new ArrayList<>(16);
            // Phase 2 covers only rules of this model whose status is "1" and whose rule type is
            // not "1".
            QFilter qFilter = new QFilter("model", "=", modelIdLong)
                    .and(new QFilter("status", "=", "1"))
                    .and(new QFilter("ruletype", "!=", "1"));
            List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(qFilter, true,null);
            for (RuleDto ruleDto : ruleDtoList) {
                Map<String, Set<String>> leftMemberNumberStringMap = ruleDto.getLeftMembers();
                // This expects every listed rule to have at least one left-side Metric member. An
                // absent or empty set would throw here and roll back the whole repair. Only the
                // first member of the set is checked.
                Member leftMetricMember = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), null, leftMemberNumberStringMap.get(SysDimensionEnum.Metric.getNumber()).iterator().next());
                // A left metric that aggregates must run on leaf cells. Any other leaf feature is
                // queued to be rewritten as LEAF.
                if(leftMetricMember != null
                        && leftMetricMember.hasAgg()
                        && LeafFeature.LEAF != ruleDto.getNewLeafFeature()){
                    RuleErrorDataPojo ruleErrorDataPojo = new RuleErrorDataPojo();
                    ruleErrorDataPojoList.add(ruleErrorDataPojo);

                    ruleErrorDataPojo.setRuleIdLong(ruleDto.getId());
                    ruleErrorDataPojo.setRuleNumberString(ruleDto.getNumber());
                    ruleErrorDataPojo.setLeafFeature(LeafFeature.LEAF);
                }
                Set<String> leftAccountMemberNumberStringSet = leftMemberNumberStringMap.get(SysDimensionEnum.Account.getNumber());
                if(CollectionUtils.isEmpty(leftAccountMemberNumberStringSet)){
                    continue;
                }
                // The dataset on the left is taken from the first left Account member. Rules
                // without an Account member, or with one missing from the cache, skip all
                // dimension repairs.
                Member leftAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, leftAccountMemberNumberStringSet.iterator().next());
                if(leftAccountMember == null){
                    continue;
                }
                List<Dimension> leftDimensionList = modelCacheHelper.getDimensionList(leftAccountMember.getDatasetId());
                Set<String> leftDimensionNumberStringSet = leftDimensionList.stream().map(Dimension::getNumber)
                        .collect(Collectors.toSet());
                Map<String, Map<String, Set<String>>> rightMemberNumberStringMap = ruleDto.getRightMembers();
                // Each right-side formula item is compared with the left side using the dataset of
                // its own first Account member.
                for (Map.Entry<String, Map<String, Set<String>>> rightEntry : rightMemberNumberStringMap.entrySet()) {
                    Set<String> accountMemberNumberStringSet = rightEntry.getValue().get(SysDimensionEnum.Account.getNumber());
                    if(CollectionUtils.isEmpty(accountMemberNumberStringSet)){
                        continue;
                    }
                    String accountMemberNumberString = accountMemberNumberStringSet.iterator().next();
                    Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountMemberNumberString);
                    if(accountMember == null){
                        continue;
                    }
                    Long datasetId = accountMember.getDatasetId();
                    Map<String, Long> viewsByDataSet = modelCacheHelper.getViewsByDataSet(datasetId);
                    List<Dimension> rightDimensionList = modelCacheHelper.getDimensionList(datasetId);
                    Set<String> rightDimensionNumberStringSet = rightDimensionList.stream().map(Dimension::getNumber)
                            .collect(Collectors.toSet());
                    Collection<String> intersectionDimensionNumberStringSet = CollectionUtils.intersection(leftDimensionNumberStringSet, rightDimensionNumberStringSet);
                    // These dimensions exist in the left dataset but not in this right item's
                    // dataset. Such a dimension must be pinned on the left to its "None" member,
                    // unless the rule already lists members for it.
                    Collection<String> leftMoreDimensionNumberStringSet = CollectionUtils.subtract(leftDimensionNumberStringSet, intersectionDimensionNumberStringSet);
                    //处理左侧维度比右侧多问题
                    if(CollectionUtils.isNotEmpty(leftMoreDimensionNumberStringSet)){
                        List<FormulaCondition> leftFormulaConditionList = new ArrayList<>(16);
                        for (String leftMoreDimensionNumberString : leftMoreDimensionNumberStringSet) {
                            if(CollectionUtils.isNotEmpty(leftMemberNumberStringMap.get(leftMoreDimensionNumberString))){
                                continue;
                            }
                            Dimension dimension = modelCacheHelper.getDimension(leftMoreDimensionNumberString);
                            if(dimension == null){
                                continue;
                            }
                            Long viewId = viewsByDataSet.get(dimension.getNumber());
                            // The placeholder member number is the dimension short number followed
                            // by "None". For short number "X" that is "XNone", looked up in the
                            // view the right dataset assigns to that dimension. If no such member
                            // exists, the dimension is skipped.
                            Member member = dimension.getMember(viewId, dimension.getShortNumber() +"None");
                            if(member == null){
                                continue;
                            }

                            FormulaCondition formulaCondition = new FormulaCondition();
                            leftFormulaConditionList.add(formulaCondition);

                            formulaCondition.setDimension(dimension.getId());
                            formulaCondition.setDimensionNumber(dimension.getNumber());
                            formulaCondition.setDimShortNumber(dimension.getShortNumber());
                            List<MemberCondition> memberConditionList = new ArrayList<>(1);
                            formulaCondition.setMemberList(memberConditionList);

                            MemberCondition memberCondition = new MemberCondition();
                            memberConditionList.add(memberCondition);

                            memberCondition.setId(member.getId());
                            memberCondition.setNumber(member.getNumber());
                            memberCondition.setName(member.getName());
                            memberCondition.setLongnumber(member.getLongNumber());
                            // The placeholder is used by itself, so the range is ONLY, which takes
                            // no descendants.
                            memberCondition.setRange(RangeEnum.ONLY.getIndex() + "");
                        }
                        // When nothing was added on the left, this continue also skips the
                        // right-side check below for the current item.
                        if(CollectionUtils.isEmpty(leftFormulaConditionList)){
                            continue;
                        }
                        // New conditions are appended to the rule's existing use scope, so scope
                        // conditions already stored are kept.
                        List<FormulaCondition> formulaConditionList = JsonUtils.readValue(ruleDto.getUseScope(), new TypeReference<List<FormulaCondition>>() {});
                        RuleErrorDataPojo ruleErrorDataPojo = new RuleErrorDataPojo();
                        ruleErrorDataPojoList.add(ruleErrorDataPojo);

                        ruleErrorDataPojo.setRuleIdLong(ruleDto.getId());
                        ruleErrorDataPojo.setRuleNumberString(ruleDto.getNumber());
                        formulaConditionList.addAll(leftFormulaConditionList);
                        ruleErrorDataPojo.setFormulaConditionList(formulaConditionList);
                    }

                    //处理右侧公式维度比左侧多问题
                    RuleRightItemDto rightRuleRightItemDto = LambdaUtils.getTarget(ruleDto.getRuleRightItemDto(), item -> item.getMemberKey().equals(rightEntry.getKey()));
                    if(rightRuleRightItemDto == null){
                        continue;
                    }
                    //期间维度上下文删除处理
                    List<FormulaMemberDto> withoutBudgetPeriodFormulaMemberDtoList = rightRuleRightItemDto.getFormulaMemberList()
                            .stream()
                            .filter(item -> !SysDimensionEnum.BudgetPeriod.getNumber().equals(item.getDimNumber()))
                            .collect(Collectors.toList());
                    Integer integer = ruleDto.getOffsetMap().get(rightEntry.getKey());

                    // These dimensions exist in the right dataset but not in the left. Each one
                    // not already listed in this right entry gets its "None" member added to the
                    // formula.
                    Collection<String> rightMoreDimensionNumberStringSet = CollectionUtils.subtract(rightDimensionNumberStringSet, intersectionDimensionNumberStringSet);
                    List<FormulaMemberDto> rightMoreFormulaMemberList = new ArrayList<>(16);
                    if(CollectionUtils.isNotEmpty(rightMoreDimensionNumberStringSet)){
                        for (String rightMoreDimensionNumberString : rightMoreDimensionNumberStringSet) {
                            if(CollectionUtils.isNotEmpty(rightEntry.getValue().get(rightMoreDimensionNumberString))){
                                continue;
                            }
                            Dimension dimension = modelCacheHelper.getDimension(rightMoreDimensionNumberString);
                            if(dimension == null){
                                continue;
                            }
                            Long viewId = viewsByDataSet.get(dimension.getNumber());
                            Member member = dimension.getMember(viewId, dimension.getShortNumber() +"None");
                            if(member == null){
                                continue;
                            }
                            rightMoreFormulaMemberList.add(memberToFormulaMemberDto(member,modelCacheHelper));
                        }
                    }
                    // True only when at least one BudgetPeriod member was filtered out and an
                    // offset exists for this member key.
                    boolean budgetPeriodBoolean = rightRuleRightItemDto.getFormulaMemberList().size() > withoutBudgetPeriodFormulaMemberDtoList.size() && integer != null;
                    if (budgetPeriodBoolean || CollectionUtils.isNotEmpty(rightMoreFormulaMemberList)) {
                        RuleErrorDataPojo ruleErrorDataPojo = new RuleErrorDataPojo();
                        ruleErrorDataPojoList.add(ruleErrorDataPojo);

                        ruleErrorDataPojo.setRuleIdLong(ruleDto.getId());
                        ruleErrorDataPojo.setRuleNumberString(ruleDto.getNumber());

                        Map<String, List<FormulaMemberDto>> formulaMemberListMap = new LinkedHashMap<>(1);
                        ruleErrorDataPojo.setFormulaMemberListMap(formulaMemberListMap);

                        List<FormulaMemberDto> finalRightMoreFormulaMemberList;
                        // The start list is the formula without period members when they must be
                        // removed, otherwise the full formula. The added "None" members are
                        // appended after it.
                        if(budgetPeriodBoolean){
                            finalRightMoreFormulaMemberList = new ArrayList<>(withoutBudgetPeriodFormulaMemberDtoList);
                        }else{
                            finalRightMoreFormulaMemberList = new ArrayList<>(rightRuleRightItemDto.getFormulaMemberList());
                        }

                        if(CollectionUtils.isNotEmpty(rightMoreFormulaMemberList)){
                            finalRightMoreFormulaMemberList.addAll(rightMoreFormulaMemberList);
                        }
                        // Results are keyed by member key, so each right item is stored as one row
                        // in the formula account table.
                        formulaMemberListMap.put(rightEntry.getKey(),finalRightMoreFormulaMemberList);
                    }
                }
            }
            if(CollectionUtils.isEmpty(ruleErrorDataPojoList)){
                return;
            }

            // A rule can yield several partial results, one for its leaf feature and one per right
            // item. They are merged by rule id in encounter order, and the first result becomes
            // the holder.
            Map<Long, RuleErrorDataPojo> ruleErrorDataPojoMap = new LinkedHashMap<>(16);
            for (RuleErrorDataPojo ruleErrorDataPojo : ruleErrorDataPojoList) {
                RuleErrorDataPojo itemRuleErrorDataPojo = ruleErrorDataPojoMap.computeIfAbsent(
                        ruleErrorDataPojo.getRuleIdLong(),
                        k -> ruleErrorDataPojo
                );
                LeafFeature leafFeature = ruleErrorDataPojo.getLeafFeature();
                if(leafFeature != null){
                    itemRuleErrorDataPojo.setLeafFeature(leafFeature);
                }

                // Later formula-condition lists replace earlier ones for the same rule rather than
                // being combined.
                if(CollectionUtils.isNotEmpty(ruleErrorDataPojo.getFormulaConditionList())){
                    itemRuleErrorDataPojo.setFormulaConditionList(ruleErrorDataPojo.getFormulaConditionList());
                }

                if(MapUtils.isNotEmpty(ruleErrorDataPojo.getFormulaMemberListMap())) {
                    Map<String, List<FormulaMemberDto>> formulaMemberListMap = itemRuleErrorDataPojo.getFormulaMemberListMap();
                    if (formulaMemberListMap == null) {
                        itemRuleErrorDataPojo.setFormulaMemberListMap(ruleErrorDataPojo.getFormulaMemberListMap());
                    }else{
                        // Member-key maps are merged. A repeated key keeps the last list.
                        itemRuleErrorDataPojo.getFormulaMemberListMap().putAll(ruleErrorDataPojo.getFormulaMemberListMap());
                    }
                }
            }

            // Each kind of fix goes to its own column: execute range for the leaf feature, use
            // scope for the left conditions, and the fixed-dimension JSON per rule and member key.
            // A rule appears only in the batches it needs.
            DbBatchPojo executerangeDbBatchPojo = new DbBatchPojo();
            executerangeDbBatchPojo.setDbRoute(DBRoute.of("epm"));
            executerangeDbBatchPojo.setSqlString("update t_eb_bizruleset set fexecuterange=? where fid=?");
            executerangeDbBatchPojo.setParamArrayList(new ArrayList<>(16));

            DbBatchPojo usescopeDbBatchPojo = new DbBatchPojo();
            usescopeDbBatchPojo.setDbRoute(DBRoute.of("epm"));
            usescopeDbBatchPojo.setSqlString("update t_eb_bizruleset set fusescope=? where fid=?");
            usescopeDbBatchPojo.setParamArrayList(new ArrayList<>(16));

            DbBatchPojo bizruleformulaaccDbBatchPojo = new DbBatchPojo();
            bizruleformulaaccDbBatchPojo.setDbRoute(DBRoute.of("epm"));
            bizruleformulaaccDbBatchPojo.setSqlString("update t_eb_bizruleformulaacc set fdimenstionjsonfix=? where fruleid=? and fmemberkey=?");
            bizruleformulaaccDbBatchPojo.setParamArrayList(new ArrayList<>(16));

            for (RuleErrorDataPojo ruleErrorDataPojo : ruleErrorDataPojoMap.values()) {
                Long ruleIdLong = ruleErrorDataPojo.getRuleIdLong();
                LeafFeature leafFeature = ruleErrorDataPojo.getLeafFeature();
                if(leafFeature != null){
                    // The leaf feature is stored by its number, not by the enum name.
                    executerangeDbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(leafFeature.getNumber(),ruleIdLong));
                }

                List<FormulaCondition> formulaConditionList = ruleErrorDataPojo.getFormulaConditionList();
                if(CollectionUtils.isNotEmpty(formulaConditionList)){
                    usescopeDbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(JsonUtils.getJsonString(formulaConditionList),ruleIdLong));
                }

                Map<String, List<FormulaMemberDto>> formulaMemberListMap = ruleErrorDataPojo.getFormulaMemberListMap();
                if(!MapUtils.isEmpty(formulaMemberListMap)){
                    for (Map.Entry<String, List<FormulaMemberDto>> formulaMemberListMapEntry : formulaMemberListMap.entrySet()) {
                        bizruleformulaaccDbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(SerializationUtils.toJsonString(formulaMemberListMapEntry.getValue()),ruleIdLong,formulaMemberListMapEntry.getKey()));
                    }
                }
            }
            // All three batches run inside the same transaction as phase 1, so either every
            // rewrite is committed or none is.
            DbUtils.executeBatch(executerangeDbBatchPojo,usescopeDbBatchPojo,bizruleformulaaccDbBatchPojo);
        }catch (Exception e){
            log.error(e);
            tx.markRollback();
            throw e;
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
    }

    /**
     * 为规则公式中缺少的维度补充缺省成员None，并更新规则的使用范围及右公式成员。
     */
    public static void addDimensionNone(Long modelIdLong){
        // The cached model is dropped before it is rebuilt, so the dimensions, views and members
        // read below reflect the current model rather than a stale cache entry.
        ModelCacheContext.removeModel(modelIdLong);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        DatasetServiceHelper.getInstance();

        // Every change this method makes runs in one required transaction. Any failure marks it
        // for rollback, so the two table updates are applied together or not at all.
        try (TXHandle tx = TX.required()) {
            try {
                //删除缓存中模型的规则数据
                RuleService.getInstance().deleteRuleFromCacheByModel(modelIdLong);

                //规则错误信息列表
                List<RuleErrorDataPojo> ruleErrorDataPojoList = new ArrayList<>(16);

                //查询模型下状态为1且规则类型不为1的规则
                QFilter qFilter = new QFilter("model", "=", modelIdLong).and(new QFilter("status", "=", "1"))
                        .and(new QFilter("ruletype", "!=", "1"));
                // Only rules with status 1 whose rule type is not 1 are examined. The same filter
                // is used by checkRuleEnlarge.
                List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(qFilter, true, null);
                for(RuleDto ruleDto : ruleDtoList){
                    //获取规则左公式维度成员
                    Map<String,Set<String>> leftMemberNumberStringMap = ruleDto.getLeftMembers();
                    //获取左公式科目成员编码
                    Set<String> leftAccountMemberNumberStringSet = leftMemberNumberStringMap.get(SysDimensionEnum.Account.getNumber());
                    // A rule with no account member on the left side has no dataset to compare
                    // against, so it is skipped.
                    if(CollectionUtils.isEmpty(leftAccountMemberNumberStringSet)){
                        continue;
                    }
                    //获取科目成员
                    Member leftAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),null,
                            leftAccountMemberNumberStringSet.iterator().next());
                    if(leftAccountMember == null){
                        continue;
                    }
                    //获取数据集下的维度
                    List<Dimension> leftDimensionList = modelCacheHelper.getDimensionList(leftAccountMember.getDatasetId());
                    // These are the dimension numbers of the left side's dataset. They are
                    // compared with each right side's dataset below.
                    Set<String> leftDimensionNumberStringSet = leftDimensionList.stream().map(item -> item.getNumber()).collect(Collectors.toSet());

                    //获取规则右公式维度
                    Map<String, Map<String, Set<String>>> rightMemberNumberStringMap = ruleDto.getRightMembers();
                    //遍历规则右公式
                    for(Map.Entry<String, Map<String, Set<String>>> rightEntry : rightMemberNumberStringMap.entrySet()){
                        //获取右公式科目
                        Set<String> accountMemberNumberStringSet = rightEntry.getValue().get(SysDimensionEnum.Account.getNumber());
                        // A right-hand item without an account member has no dataset, so it is
                        // skipped.
                        if(CollectionUtils.isEmpty(accountMemberNumberStringSet)){
                            continue;
                        }
                        String accountMemberNumberString = accountMemberNumberStringSet.iterator().next();
                        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),null,
                                accountMemberNumberString);
                        if(accountMember == null){
                            continue;
                        }
                        Long datasetId = accountMember.getDatasetId();
                        //获取数据集下所有视图，维度 编码 -> 视图 id
                        Map<String, Long> viewsByDataSet = modelCacheHelper.getViewsByDataSet(datasetId);
                        //获取数据集下的维度
                        List<Dimension> rightDimensionList = modelCacheHelper.getDimensionList(datasetId);
                        Set<String> rightDimensionNumberStringSet = rightDimensionList.stream().map(item -> item.getNumber()).collect(Collectors.toSet());

                        //获取左右一致的维度编码集合
                        Collection<String> intersectionDimensionNumberStringSet = CollectionUtils.intersection(
                                leftDimensionNumberStringSet,rightDimensionNumberStringSet);
                        //获取左边多出的维度编码
                        Collection<String> leftMoreDimensionNumberStringSet =
                                CollectionUtils.subtract(leftDimensionNumberStringSet,intersectionDimensionNumberStringSet);
                        // These dimensions exist in the left dataset but not in the right one. If
                        // the rule does not already restrict them, the use scope is widened with
                        // their None member.
                        if(CollectionUtils.isNotEmpty(leftMoreDimensionNumberStringSet)){
                            List<FormulaCondition> leftFormulaConditionList = new ArrayList<>(16);
                            for(String leftMoreDimensionNumberString : leftMoreDimensionNumberStringSet){
                                // A dimension that already has members chosen on the left needs no
                                // default, so it is skipped.
                                if(CollectionUtils.isNotEmpty(leftMemberNumberStringMap.get(leftMoreDimensionNumberString))){
                                    continue;
                                }
                                Dimension dimension = modelCacheHelper.getDimension(leftMoreDimensionNumberString);
                                if(dimension == null){
                                    continue;
                                }
                                Long viewId = viewsByDataSet.get(dimension.getNumber());
                                // The default member's number is the dimension short number
                                // followed by "None". Dimensions without such a member are skipped
                                // silently.
                                Member member = dimension.getMember(viewId, dimension.getShortNumber() + "None");
                                if(member == null){
                                    continue;
                                }
                                FormulaCondition formulaCondition = new FormulaCondition();
                                leftFormulaConditionList.add(formulaCondition);
                                formulaCondition.setDimension(dimension.getId());
                                formulaCondition.setDimensionNumber(dimension.getNumber());
                                formulaCondition.setDimShortNumber(dimension.getShortNumber());
                                List<MemberCondition> memberConditionList = new ArrayList<>(1);
                                formulaCondition.setMemberList(memberConditionList);
                                MemberCondition memberCondition = new MemberCondition();
                                memberConditionList.add(memberCondition);
                                memberCondition.setId(member.getId());
                                memberCondition.setNumber(member.getNumber());
                                memberCondition.setName(member.getName());
                                memberCondition.setLongnumber(member.getLongNumber());
                                // The range is ONLY, so the condition selects the None member
                                // itself and not its descendants.
                                memberCondition.setRange(RangeEnum.ONLY.getIndex() + "");
                            }

                            // If no None member was found, there is nothing to add to the scope.
                            // This also skips the right-side handling for this entry.
                            if(CollectionUtils.isEmpty(leftFormulaConditionList)){
                                continue;
                            }
                            // The stored use scope is parsed from JSON, and the new conditions are
                            // appended after the existing ones.
                            List<FormulaCondition> formulaConditionList = JsonUtils.readValue(ruleDto.getUseScope(),
                                    new TypeReference<List<FormulaCondition>>() {});
                            // One pojo is created per right entry, so a rule can produce several.
                            // They are merged by rule id after the loop.
                            RuleErrorDataPojo ruleErrorDataPojo = new RuleErrorDataPojo();
                            ruleErrorDataPojoList.add(ruleErrorDataPojo);
                            ruleErrorDataPojo.setRuleIdLong(ruleDto.getId());
                            ruleErrorDataPojo.setRuleNumberString(ruleDto.getNumber());
                            formulaConditionList.addAll(leftFormulaConditionList);
                            ruleErrorDataPojo.setFormulaConditionList(formulaConditionList);
                        }

                        // The right item is matched on the same member key as this right entry.
                        // Without a match there is no stored formula list to extend.
                        RuleRightItemDto rightRuleRightItemDto =LambdaUtils.getTarget(ruleDto.getRuleRightItemDto(),
                                item -> item.getMemberKey().equals(rightEntry.getKey()));
                        if(rightRuleRightItemDto == null){
                            continue;
                        }
                        // These dimensions exist in the right dataset but not in the left one.
                        // Each one the entry leaves unrestricted gets its None member added to the
                        // right formula.
                        Collection<String> rightMoreDimensionNumberStringSet =
                                CollectionUtils.subtract(rightDimensionNumberStringSet,intersectionDimensionNumberStringSet);
                        List<FormulaMemberDto> rightMoreFormulaMemberList = new ArrayList<>(16);
                        if(CollectionUtils.isNotEmpty(rightMoreDimensionNumberStringSet)){

                            for(String rightMoreDimensionNumberString : rightMoreDimensionNumberStringSet){
                                if(CollectionUtils.isNotEmpty(rightEntry.getValue().get(rightMoreDimensionNumberString))){
                                    continue;
                                }
                                Dimension dimension = modelCacheHelper.getDimension(rightMoreDimensionNumberString);
                                if(dimension == null){
                                    continue;
                                }
                                Long viewId = viewsByDataSet.get(dimension.getNumber());
                                Member member = dimension.getMember(viewId, dimension.getShortNumber() + "None");
                                if(member == null){
                                    continue;
                                }
                                rightMoreFormulaMemberList.add(memberToFormulaMemberDto(member,modelCacheHelper));
                            }
                        }

                        // If no None member was collected for the right side, no right-formula
                        // update is recorded for this entry.
                        if(CollectionUtils.isEmpty(rightMoreFormulaMemberList)){
                            continue;
                        }

                        RuleErrorDataPojo ruleErrorDataPojo = new RuleErrorDataPojo();
                        ruleErrorDataPojoList.add(ruleErrorDataPojo);
                        ruleErrorDataPojo.setRuleIdLong(ruleDto.getId());
                        ruleErrorDataPojo.setRuleNumberString(ruleDto.getNumber());
                        //构建右公式内容
                        Map<String, List<FormulaMemberDto>> formulaMemberListMap = new LinkedHashMap<>(1);
                        ruleErrorDataPojo.setFormulaMemberListMap(formulaMemberListMap);
                        // The stored formula member list is copied before the new members are
                        // appended, so the RuleDto's own list is left unchanged.
                        List<FormulaMemberDto> finalRightMoreFormulaMemberList = new ArrayList<>(rightRuleRightItemDto.getFormulaMemberList());
                        if(CollectionUtils.isNotEmpty(rightMoreFormulaMemberList)){
                            finalRightMoreFormulaMemberList.addAll(rightMoreFormulaMemberList);
                        }
                        // The key is the right entry's member key. It becomes fmemberkey in the
                        // update of t_eb_bizruleformulaacc.
                        formulaMemberListMap.put(rightEntry.getKey(),finalRightMoreFormulaMemberList);
                    }
                }

                // If no rule needs changes, the method returns without issuing any update.
                if(CollectionUtils.isEmpty(ruleErrorDataPojoList)){
                    return;
                }

                // Pojos are merged per rule id and the first pojo for each id is kept. A
                // LinkedHashMap keeps rules in their discovery order.
                Map<Long,RuleErrorDataPojo> ruleErrorDataPojoMap = new LinkedHashMap<>(16);
                for(RuleErrorDataPojo ruleErrorDataPojo : ruleErrorDataPojoList){
                    RuleErrorDataPojo itemRuleErrorDataPojo = ruleErrorDataPojoMap.computeIfAbsent(ruleErrorDataPojo.getRuleIdLong(),
                            k-> ruleErrorDataPojo);
                    LeafFeature leafFeature = ruleErrorDataPojo.getLeafFeature();
                    if(leafFeature != null){
                        itemRuleErrorDataPojo.setLeafFeature(leafFeature);
                    }

                    // For the use scope, a later non-empty list replaces the earlier one instead
                    // of being merged with it.
                    if(CollectionUtils.isNotEmpty(ruleErrorDataPojo.getFormulaConditionList())){
                        itemRuleErrorDataPojo.setFormulaConditionList(ruleErrorDataPojo.getFormulaConditionList());
                    }

                    // Right-formula maps are merged by member key. A later entry with the same key
                    // replaces the earlier one.
                    if(MapUtils.isNotEmpty(ruleErrorDataPojo.getFormulaMemberListMap())){
                        Map<String,List<FormulaMemberDto>> formulaMemberListMap = itemRuleErrorDataPojo.getFormulaMemberListMap();
                        if(formulaMemberListMap == null){
                            itemRuleErrorDataPojo.setFormulaMemberListMap(ruleErrorDataPojo.getFormulaMemberListMap());
                        }else{
                            itemRuleErrorDataPojo.getFormulaMemberListMap().putAll(ruleErrorDataPojo.getFormulaMemberListMap());
                        }
                    }
                }

                //更新表：bizruleset -> fusescope  ,bizruleformulaacc -> fdimenstionjsonfix
                DbBatchPojo usescopeDbBatchPojo = new DbBatchPojo();
                // Both batches use the "epm" route, and each parameter array must follow its SQL
                // placeholder order.
                usescopeDbBatchPojo.setDbRoute(DBRoute.of("epm"));
                usescopeDbBatchPojo.setSqlString("update t_eb_bizruleset set fusescope=? where fid=?");
                usescopeDbBatchPojo.setParamArrayList(new ArrayList<>(16));

                DbBatchPojo bizruleformulaaccDbBatchPojo = new DbBatchPojo();
                bizruleformulaaccDbBatchPojo.setDbRoute(DBRoute.of("epm"));
                bizruleformulaaccDbBatchPojo.setSqlString("update t_eb_bizruleformulaacc set fdimenstionjsonfix=? where fruleid=? and fmemberkey=?");
                bizruleformulaaccDbBatchPojo.setParamArrayList(new ArrayList<>(16));
                for(RuleErrorDataPojo ruleErrorDataPojo : ruleErrorDataPojoMap.values()){
                    Long ruleIdLong = ruleErrorDataPojo.getRuleIdLong();
                    List<FormulaCondition> formulaConditionList = ruleErrorDataPojo.getFormulaConditionList();
                    //更新使用范围
                    if(CollectionUtils.isNotEmpty(formulaConditionList)){
                        // The parameters are the scope JSON and then the rule id, matching
                        // fusescope=? and fid=?.
                        usescopeDbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(JsonUtils.getJsonString(formulaConditionList),
                                ruleIdLong));
                    }

                    //更新右公式
                    Map<String,List<FormulaMemberDto>> formulaMemberListMap = ruleErrorDataPojo.getFormulaMemberListMap();
                    if(MapUtils.isNotEmpty(formulaMemberListMap)){
                        for(Map.Entry<String,List<FormulaMemberDto>> formulaMemberListMapEntry : formulaMemberListMap.entrySet()){
                            // The parameters are the formula JSON, the rule id and the member key,
                            // matching the three placeholders in order.
                            bizruleformulaaccDbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(SerializationUtils.toJsonString(
                                    formulaMemberListMapEntry.getValue()),ruleIdLong,formulaMemberListMapEntry.getKey()));
                        }
                    }
                }
                // Both batches are executed in one call inside the transaction opened above.
                DbUtils.executeBatch(usescopeDbBatchPojo,bizruleformulaaccDbBatchPojo);

            } catch (Exception e) {
                // The error is logged and the transaction marked for rollback before rethrowing,
                // so no partial update is committed. The caller receives an
                // IllegalArgumentException that wraps the cause.
                log.error(e);
                //回滚事务
                tx.markRollback();
                //抛出异常
                throw new IllegalArgumentException(e);
            }

        }
    }

    /**
     * 校验规则是否有数据放大
     */
    public static void checkRuleEnlarge(IFormView formView, Long modelId) {
        // The same rule filter as addDimensionNone is used, so both methods look at the same set
        // of rules.
        QFilter qFilter = new QFilter("model","=",modelId).and( new QFilter("status", "=", "1"))
                .and(new QFilter("ruletype", "!=", "1"));
        List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(qFilter,false,null);
        // With no matching rules, the method returns without showing any notification.
        if(CollectionUtils.isEmpty(ruleDtoList)){
            return;
        }

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        // Messages are grouped by the rule's dataset id, and one alert section is shown per
        // dataset.
        Map<Long, List<String>> datasetPartErrorMsgMap = new HashMap<>();
        for (RuleDto ruleDto : ruleDtoList) {
            IExpress expr;
            try {
                String formulaString = ruleDto.getFormulaString();
                Parse2RPN parse2RPN = new Parse2RPN(formulaString);
                parse2RPN.parse();
                expr = parse2RPN.getExpr();
            }catch (Exception e){
                // One rule that cannot be parsed ends the whole check. Messages already collected
                // for other rules are not shown.
                formView.showErrorNotification("parse rule ["+ ruleDto.getNumber() +"] error,please check the rule.");
                return;
            }

            Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
            Set<String> leftAccountMembers = leftMembers.get(SysDimensionEnum.Account.getNumber());
            String next = leftAccountMembers.iterator().next();
            Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(),null,next);
            // The dimensions of the left account member's dataset are the ones the evaluator
            // checks against the right-hand formula.
            Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(accountMember.getDatasetId());

            Map<String, Long> viewMap = modelCache.getViewsByDataSet(accountMember.getDatasetId());
            //需要使用的维度
            Set<String> dimNumbers = dimensionMap.keySet();
            RuleEnlargeEvaluator evaluator = new RuleEnlargeEvaluator(ruleDto, dimNumbers, modelCache);
            Set<String> notDims;
            try {
                // The parsed rule is expected to be a binary expression, and only its right-hand
                // side is checked. A cast or evaluation failure becomes a localized business
                // exception.
                BinaryExpr binaryExpr = (BinaryExpr) expr;
                notDims = binaryExpr.getRight().checkRuleEnlarge(evaluator);
            }catch (Exception e) {
                log.error("checkRuleEnlargeError:",e);
                throw new KDBizException(ResManager.loadKDString("校验规则放大倍数出错，请联系管理员。","RuleUtils_3",
                        "epm-eb-formplugin",new Object[0]));
            }

            // notDims holds the dimensions through which the right side enlarges the data. The
            // enlargement factor is the product of a count for each such dimension.
            if (CollectionUtils.isNotEmpty(notDims)) {
                // BigInteger keeps the product from overflowing. For example, a dimension with 3
                // members selected on the left and one absent from the left with a detail range of
                // 5 give a factor of 3 × 5 = 15.
                BigInteger sum = BigInteger.ONE;
                for (String notDim: notDims) {
                    Set<String> selectMembers = leftMembers.get(notDim);
                    // A dimension not named on the left contributes its detail range from
                    // getDetailRange. A named dimension contributes the number of members
                    // selected.
                    if (selectMembers == null) {
                        int detailRange = getDetailRange(modelCache, viewMap, notDim);
                        sum = sum.multiply(BigInteger.valueOf(detailRange));
                    } else {
                        sum = sum.multiply(BigInteger.valueOf(selectMembers.size()));
                    }
                }

                // Dimension names are collected into a set for the message, so their order in the
                // text is not fixed.
                Set<String> notDimNames = notDims.stream().map(dim -> modelCache.getDimension(dim).getName()).collect(Collectors.toSet());
                List<String> errorMessageStringList = datasetPartErrorMsgMap.computeIfAbsent(ruleDto.getDataSetId(),
                        v -> new LinkedList<>());
                errorMessageStringList.add(ResManager.loadResFormat("%1规则数据放大，放大维度为%2，放大倍数为%3倍。","RuleErrorInfo_27",
                        "epm-eb-formplugin",ruleDto.getNumber(),notDimNames,sum));
            }

        }
        // A success notification is shown only when every rule parsed and none enlarged data.
        if(MapUtils.isEmpty(datasetPartErrorMsgMap)){
            formView.showSuccessNotification(ResManager.loadResFormat("不存在数据放大的规则。", "RuleErrorInfo_28",
                    "epm-eb-formplugin",new Object[0]));
            return;
        }
        DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
        List<String> errorMessageStringList = Lists.newLinkedList();
        for(Map.Entry<Long,List<String>> entry : datasetPartErrorMsgMap.entrySet()){
            Long datasetId = entry.getKey();
            Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(datasetId);
            errorMessageStringList.add(ResManager.loadResFormat("数据集[%1]的放大规则如下","RuleErrorInfo_34","epm-eb-formplugin",dataSet.getName()));
            List<String> errMsg = entry.getValue();
            errorMessageStringList.addAll(errMsg);
            // A blank line separates the message groups of different datasets in the alert.
            errorMessageStringList.add(" ");
        }
        dynamicAlertPojo.setMessageString(String.join("\n",errorMessageStringList));
        // The alert uses the "know" operation type, so it offers an acknowledgement only.
        dynamicAlertPojo.setOperationTypeString("know");
        dynamicAlertPojo.setTitleString(ResManager.loadKDString("校验规则放大倍数","RuleErrorInfo_92","epm-eb-formplugin",new Object[0]));
        DynamicAlertUtils.openDynamicAlert(formView,dynamicAlertPojo);
    }

    public static List<RuleEnlargePojo> getRuleEnlargePojoList(List<RuleDto> ruleDtoList) {
        return ruleDtoList.stream().map(RuleUtils::getRuleEnlargePojo).filter(Objects::nonNull).collect(Collectors.toList());
    }

    public static RuleEnlargePojo getRuleEnlargePojo(RuleDto ruleDto) {
        final IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(ruleDto.getModelId());
        String formulaString = ruleDto.getFormulaString();
        Parse2RPN parse2RPN = new Parse2RPN(formulaString);
        parse2RPN.parse();
        IExpress expr = parse2RPN.getExpr();
        Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
        Set<String> leftAccountMembers = leftMembers.get(SysDimensionEnum.Account.getNumber());
        // If the left side has no Account members, the dataset cannot be resolved and the rule is
        // skipped. The list method then drops the resulting null.
        if(CollectionUtils.isEmpty(leftAccountMembers)){
            return null;
        }
        // Only the first left-side Account member is used to find the dataset, so all left-side
        // accounts are taken to share its dimensions and views.
        String next = leftAccountMembers.iterator().next();
        Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, next);
        Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(accountMember.getDatasetId());
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(accountMember.getDatasetId());
        Set<String> dimNumbers = dimensionMap.keySet();
        RuleEnlargeEvaluator evaluator = new RuleEnlargeEvaluator(ruleDto, dimNumbers, modelCache);
        Set<String> notDims;
        try {
            // 只需校验公式的右侧
            notDims = ((BinaryExpr)expr).getRight().checkRuleEnlarge(evaluator);
        } catch (Exception e) {
            log.error("checkRuleEnlargeError:" + ruleDto.getNumber(), e);
            throw new KDBizException(ResManager.loadKDString("校验规则放大倍数出错，请联系管理员。", "RuleUtils_3", "epm-eb-formplugin", new Object[0]));
        }
        // If the right side covers every dimension, nothing is enlarged and no pojo is produced.
        if (CollectionUtils.isEmpty(notDims)) {
            return null;
        }
        // The factor starts at one and multiplies one count per dimension that the right side does
        // not fix. For example, 3 selected members times 20 leaf members gives 60. BigInteger is
        // used so the product cannot overflow however many dimensions are multiplied.
        BigInteger sum = BigInteger.ONE;
        for (String notDim : notDims) {
            // 获取维度数量
            Set<String> selectMembers = leftMembers.get(notDim);
            // A dimension absent from the left-side members has no explicit selection, so it
            // counts every leaf member of the dimension's view in this dataset.
            if (selectMembers == null) {
                // 按明细放大
                // 先获取明细成员个数
                int detailRange = getDetailRange(modelCache, viewMap, notDim);
                sum = sum.multiply(BigInteger.valueOf(detailRange));
            } else {
                sum = sum.multiply(BigInteger.valueOf(selectMembers.size()));
            }
        }

        // The pojo records dimension names rather than numbers, and it is a set, so two dimensions
        // with the same name appear only once.
        Set<String> notDimNames = notDims.stream().map(dim -> modelCache.getDimension(dim).getName()).collect(Collectors.toSet());
        RuleEnlargePojo ruleEnlargePojo = new RuleEnlargePojo();
        ruleEnlargePojo.setRuleIdLong(ruleDto.getId());
        ruleEnlargePojo.setRuleNumberString(ruleDto.getNumber());
        ruleEnlargePojo.setMagnificationTimesBigInteger(sum);
        ruleEnlargePojo.setDimensionNumberStringSet(notDimNames);
        return ruleEnlargePojo;
    }

    /**
     * 获取维度的明细成员个数
     *
     * @param modelCache 模型缓存 执行端
     * @param viewMap  数据集的视图元数据id信息
     * @param dimNumber     维度编码
     */
    public static int getDetailRange(IModelCacheHelper modelCache,Map<String, Long> viewMap, String dimNumber) {
        // 获取维度
        Dimension dimension = modelCache.getDimension(dimNumber);
        Long viewId = viewMap.get(dimension.getNumber());
        List<Member> allMembers = dimension.getAllMembers(viewId);
        // Leaves are de-duplicated by number, so a member that appears more than once in the view
        // counts once. A null view id is passed on unchanged when the dataset has no view for this
        // dimension.
        Set<String> collect = allMembers.stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toSet());
        return collect.size();
    }

    /**
     * 获取关注的
     * @param focusRuleIdLongString
     */
    public static RuleManageRowPojo getFocusRuleManageRowPojo(String focusRuleIdLongString,ModelPojo modelPojo) {
        // This compares by id string and returns whatever LambdaUtils.getTarget yields when no row
        // matches.
        return LambdaUtils.getTarget(modelPojo.getRuleManageRowPojoList(), item -> focusRuleIdLongString.equals(item.getIdString()));
    }

    public static RuleManageRowPojo getFocusRuleManageRowPojo(ModelPojo modelPojo){
        if(modelPojo==null){
            return null;
        }
        String focusIdString = modelPojo.getFocusIdString();
        // A missing model or a blank focus id returns null instead of searching the rows.
        if(StringUtils.isBlank(focusIdString)){
            return null;
        }
        return getFocusRuleManageRowPojo(focusIdString,modelPojo);
    }

    /**
     * 获取规则引用成员
     * @param modelIdLong
     * @param ruleIdLongList
     */
    public static List<RuleRefMember> getRuleRefMember2(Long modelIdLong, List<Long> ruleIdLongList) {
        // Empty input and an empty query result both return null rather than an empty list, so
        // callers must check for null.
        if (CollectionUtils.isEmpty(ruleIdLongList)) {
            return null;
        }
        List<RuleManageRowPojo> originRuleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(ruleIdLongList);
        if(CollectionUtils.isEmpty(originRuleManageRowPojoList)){
            return null;
        }
        List<RuleRefMember> ruleRefMemberList = new ArrayList<>(ruleIdLongList.size());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        for (RuleManageRowPojo ruleManageRowPojo : originRuleManageRowPojoList) {
            //先找到所有的成员引用
            List<MemberQuoteDao> memberQuoteDaoList = getMemberQuoteDaoList(Lists.newArrayList(ruleManageRowPojo));
            if (memberQuoteDaoList==null || memberQuoteDaoList.isEmpty()) {
                continue;
            }
            // Only references of type MEMBER are kept. A rule left with none gets no entry in the
            // result.
            memberQuoteDaoList = memberQuoteDaoList.stream().filter(item -> MemberTypeEnum.MEMBER == item.getMemberType()).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(memberQuoteDaoList)){
                continue;
            }
            RuleRefMember ruleRefMember = new RuleRefMember(ObjUtils.getLong(ruleManageRowPojo.getIdString()));
            ruleRefMemberList.add(ruleRefMember);
            Map<String, RuleRefMember.RuleViewRefMember> refMemberMap = ruleRefMember.getRefMemberMap();
            //遍历所有成员,根据维度归类
            for (MemberQuoteDao memberQuoteDao : memberQuoteDaoList) {
                Dimension dimension = modelCacheHelper.getDimension(memberQuoteDao.getDimensionId());
                if (dimension == null){
                    continue;
                }
                // The view is resolved per reference from its own dataset, but entries are grouped
                // by dimension number only. The first view id seen for a dimension is the one
                // stored for it.
                Map<String, Long> viewsByBusModel = modelCacheHelper.getViewsByBusModel(memberQuoteDao.getDatasetId());
                Long viewIdLong = viewsByBusModel.get(dimension.getNumber());
                Member member = dimension.getMember(viewIdLong,memberQuoteDao.getResourceId());
                if (member == null) {
                    continue;
                }
                RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(), v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), viewIdLong));
                ruleViewRefMember.getMembers().add(member.getNumber());
            }
        }
        return ruleRefMemberList;
    }

    /**
     * 查询规则引用成员
     *
     * @param modelIdLong 模型ID
     * @param ruleIdLongList 指定规则查询
     * @return 规则引用成员列表
     */
    @Deprecated
    public static List<RuleRefMember> getRuleRefMember(Long modelIdLong, List<Long> ruleIdLongList) {
        // Returns null, not an empty list, for empty input or when no rule matches the model;
        // callers must check for null.
        if (CollectionUtils.isEmpty(ruleIdLongList)) {
            return null;
        }

        // Rules are filtered by model here, but accounting formulas and functions below are
        // fetched by rule ID only; results are still built only for rules found in this map.
        Map<Long/*规则id*/, EbBizruleset> ebBizrulesetMap = OrmBuilder.clazz(EbBizruleset.class)
                .field("fid", "fusescope", "fperiodoffset", "fnumber", "fbizctrlrangeid")
                .where("{} = {} and {} in {}", "fmodel", modelIdLong, "fid", DbUtils.getInValueString(ruleIdLongList))
                .toLongRowMap("fid");
        if (MapUtils.isEmpty(ebBizrulesetMap)) {
            return null;
        }

        Map<Long/*规则id*/, List<EbBizruleformulaacc> /*辅助核算公式*/> ebBizruleformulaaccMap = OrmBuilder.clazz(
                        EbBizruleformulaacc.class)
                .field("fruleid", "fmemberkey", "fdimenstionjsonfix")
                .whereIn("fruleid", ruleIdLongList)
                .toRowList()
                .stream()
                .collect(Collectors.groupingBy(EbBizruleformulaacc::getRuleidLong));

        // 规则函数信息
        List<EbRulefunction> ebRulefunctionList = OrmBuilder.clazz(EbRulefunction.class)
                .field("fruleid", "ffunctionkey", "fid", "ffunctionshowstr", "ffunctiontype", "ffunctioninfostr")
                .whereIn("fruleid", ruleIdLongList)
                .toRowList();
        Map<Long/*规则id*/, List<FormulaPojo>/*规则函数*/> functionFormulaPojoMap = getFunctionFormulaPojoMap(
                modelIdLong, ebRulefunctionList);

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        // 最终结果返回
        List<RuleRefMember> ruleRefMemberList = Lists.newArrayListWithExpectedSize(ebBizrulesetMap.size());
        // 维度-视图
        Map<Long/*维度id*/, Map<String/*视图编码*/, Long>> dimViewMap = DimensionViewServiceHelper.getInstance()
                .queryDimViewMap(modelIdLong);

        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelIdLong);
        // One RuleRefMember is added per rule found, even if no section adds a member, so the
        // result size equals the number of matching rules.
        for (Map.Entry<Long, EbBizruleset> ebBizrulesetEntry : ebBizrulesetMap.entrySet()) {
            // 创建规则引用成员
            RuleRefMember ruleRefMember = new RuleRefMember(ebBizrulesetEntry.getKey());
            ruleRefMemberList.add(ruleRefMember);

            // Keyed by dimension number: all sections of one rule merge members of the same
            // dimension into a single entry.
            Map<String, RuleRefMember.RuleViewRefMember> refMemberMap = ruleRefMember.getRefMemberMap();

            EbBizruleset ebBizruleset = ebBizrulesetEntry.getValue();

            // 业务模型
            Long bizmodelId = ebBizruleset.getBizctrlrangeidLong();
            // Views are per business model, so they are looked up for each rule rather than once
            // for the model.
            Map<String/*维度编码*/, Long/*维度视图ID*/> viewsByBusModel = modelCacheHelper.getViewsByBusModelIncludeBase(
                    bizmodelId);

            // 解析使用范围
            LambdaUtils.run(() -> {
                String usescopeString = ebBizruleset.getUsescopeString();
                if (StringUtils.isBlank(usescopeString)) {
                    return;
                }
                List<FormulaCondition> formulaConditionList = JsonUtils.readValue(usescopeString,
                        new TypeReference<List<FormulaCondition>>() {
                        });
                if (CollectionUtils.isEmpty(formulaConditionList)) {
                    return;
                }

                // 过滤维度成员 填充规则引用成员中
                for (FormulaCondition formulaCondition : formulaConditionList) {
                    Dimension dimension = modelCacheHelper.getDimension(formulaCondition.getDimensionNumber());
                    if (dimension == null) {
                        continue;
                    }
                    List<MemberCondition> memberConditionList = formulaCondition.getMemberList();
                    if (CollectionUtils.isEmpty(memberConditionList)) {
                        continue;
                    }

                    for (MemberCondition memberCondition : memberConditionList) {
                        if (memberCondition.isProp()) {
                            // 属性处理 需要找到对应的成员才行.
                            Set<String> memberNumberStringSet = MemberPropCache.getMembersByPropValues(
                                    memberPropCache, dimension.getNumber(), memberCondition.getLongnumber());
                            if (CollectionUtils.isEmpty(memberNumberStringSet)) {
                                continue;
                            }
                            // Only the first condition to touch a dimension fixes its view ID;
                            // later conditions on the same dimension, from any section, add
                            // members but keep that first view.
                            RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(
                                    dimension.getNumber(),
                                    v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(),
                                            memberCondition.getViewIdLong()));
                            ruleViewRefMember.getMembers().addAll(memberNumberStringSet);
                            continue;
                        }

                        Member member = dimension.getMember(memberCondition.getViewIdLong(), memberCondition.getNumber());
                        if (member == null) {
                            continue;
                        }

                        RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(
                                dimension.getNumber(),
                                v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(),
                                        memberCondition.getViewIdLong()));
                        ruleViewRefMember.getMembers().add(member.getNumber());
                    }
                }
            });

            // 解析辅助核算
            LambdaUtils.run(() -> {
                List<EbBizruleformulaacc> ebBizruleformulaaccList = ebBizruleformulaaccMap.get(
                        ebBizrulesetEntry.getKey());

                if (CollectionUtils.isEmpty(ebBizruleformulaaccList)) {
                    return;
                }
                // 填充规则引用成员中
                for (EbBizruleformulaacc ebBizruleformulaacc : ebBizruleformulaaccList) {
                    String dimenstionjsonfixString = ebBizruleformulaacc.getDimenstionjsonfixString();
                    if (StringUtils.isBlank(dimenstionjsonfixString)) {
                        continue;
                    }
                    List<FormulaMemberDto> formulaMemberDtoList = JSON.parseArray(dimenstionjsonfixString,
                            FormulaMemberDto.class);
                    if (CollectionUtils.isEmpty(formulaMemberDtoList)) {
                        continue;
                    }

                    for (FormulaMemberDto formulaMemberDto : formulaMemberDtoList) {
                        // Variable members name no fixed member, so they are not recorded as
                        // references.
                        if (Boolean.TRUE.equals(formulaMemberDto.getVariable())) {
                            // 去除辅助核算内的变量成员
                            continue;
                        }
                        // 过滤维度成员 填充规则引用成员中
                        Dimension dimension = modelCacheHelper.getDimension(formulaMemberDto.getDimNumber());
                        if (dimension == null) {
                            continue;
                        }

                        Member member = dimension.getMember(formulaMemberDto.getViewId(), formulaMemberDto.getNumber());
                        if (member == null) {
                            continue;
                        }

                        RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(
                                dimension.getNumber(),
                                v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(),
                                        formulaMemberDto.getViewId()));
                        ruleViewRefMember.getMembers().add(member.getNumber());
                    }
                }
            });

            // 解析规则函数
            LambdaUtils.run(() -> {
                // The map holds functions of every requested rule, so emptiness here means no rule
                // has functions at all; the per-rule check follows.
                if (MapUtils.isEmpty(functionFormulaPojoMap)) {
                    return;
                }

                Long ruleId = ebBizruleset.getIdLong();
                List<FormulaPojo> formulaPojoList = functionFormulaPojoMap.get(ruleId);
                if (CollectionUtils.isEmpty(formulaPojoList)) {
                    return;
                }
                for (FormulaPojo formulaPojo : formulaPojoList) {
                    // Only "function" parts are scanned; new-style functions add their quoted
                    // members first, then all function types fall through to the sub-formula
                    // checks below.
                    if (!"function".equals(formulaPojo.getTypeString())) {
                        continue;
                    }

                    // 引用对象
                    if (formulaPojo.isNewFun()) {
                        // The rule ID is set before the conversion so the resulting function is
                        // tied to this rule.
                        formulaPojo.setRuleId(ruleId);
                        IRuleFunction ruleFunction = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper,
                                formulaPojo);
                        List<MemberQuoteDao> funQuoteList = ruleFunction.genFunctionRefQuote(modelIdLong,
                                ebBizruleset.getBizctrlrangeidLong(), ruleId, dimViewMap);
                        Map<String, Object> allValues = ruleFunction.getAllVals();
                        if (CollectionUtils.isNotEmpty(funQuoteList)) {
                            for (MemberQuoteDao memberQuoteDao : funQuoteList) {
                                Dimension dimension = modelCacheHelper.getDimension(memberQuoteDao.getDimensionId());
                                if (dimension == null) {
                                    continue;
                                }

                                Set<Long> memberIdLongSet = memberQuoteDao.getMemberIds();
                                if (CollectionUtils.isEmpty(memberIdLongSet)) {
                                    continue;
                                }

                                // The default view is the one the business model assigns to this
                                // dimension; it is replaced only when the function's values carry
                                // "allvals_view_number", in which case the dimension's view-number
                                // map is passed along to resolve it.
                                Long viewId = viewsByBusModel.get(dimension.getNumber());
                                if (allValues.containsKey("allvals_view_number")) {
                                    Map<String, Long> viewNumberMap = dimViewMap.get(dimension.getId());
                                    viewId = RuleFunctionUtils.getDimensionViewId(allValues, dimension.getNumber(), viewsByBusModel, "allvals_view_number", modelIdLong, viewNumberMap);
                                }
                                for (Long memberIdLong : memberIdLongSet) {
                                    Member member = dimension.getMember(viewId, memberIdLong);
                                    if (member == null) {
                                        continue;
                                    }

                                    // The lambda below needs an effectively final copy because
                                    // viewId may be reassigned above.
                                    Long finalViewId = viewId;
                                    RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(
                                            dimension.getNumber(),
                                            v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(),
                                                    finalViewId));
                                    ruleViewRefMember.getMembers().add(member.getNumber());
                                }
                            }
                        }
                    }

                    // 子公式内的成员
                    List<FormulaPojo> subFormulaPojoList = formulaPojo.getSubFormulaPojoList();
                    if (CollectionUtils.isEmpty(subFormulaPojoList)) {
                        continue;
                    }

                    String toolEnumKeyString = formulaPojo.getToolEnumKeyString();
                    if (RuleFunctionEnum.IsChild.name().equals(toolEnumKeyString)) {
                        // 子公式共6段: 下标2为维度, 下标4为成员
                        if (subFormulaPojoList.size() != 6) {
                            continue;
                        }

                        // IsChild sub-formulas must have exactly six parts, with the dimension at
                        // index 2 and the member at index 4; any other shape, or a wrong part
                        // type, skips the whole function.
                        FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
                        if (!"indivisible".equals(dimensionFormulaPojo.getTypeString())) {
                            continue;
                        }

                        FormulaPojo memberFormulaPojo = subFormulaPojoList.get(4);
                        if (!"member".equals(memberFormulaPojo.getTypeString())) {
                            continue;
                        }
                        Dimension dimension = modelCacheHelper.getDimension(dimensionFormulaPojo.getNumberString());
                        if (dimension == null) {
                            continue;
                        }

                        Long viewId = IDUtils.toLong(memberFormulaPojo.getViewIdString());
                        Member member = dimension.getMember(viewId, memberFormulaPojo.getNumberString());
                        if (member == null) {
                            continue;
                        }

                        RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(
                                dimension.getNumber(),
                                v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), viewId));
                        ruleViewRefMember.getMembers().add(member.getNumber());
                    } else if (RuleFunctionEnum.Count.name().equals(toolEnumKeyString)) {
                        // 子公式: 下标2为维度, 下标4起为成员
                        if (subFormulaPojoList.size() < 6) {
                            continue;
                        }

                        FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
                        if (!"indivisible".equals(dimensionFormulaPojo.getTypeString())) {
                            continue;
                        }

                        // Count takes every "member" part from index 4 to the end, so one function
                        // can add several members of the same dimension.
                        for (int i = 4; i < subFormulaPojoList.size(); i++) {
                            FormulaPojo memberFormulaPojo = subFormulaPojoList.get(i);
                            if (!"member".equals(memberFormulaPojo.getTypeString())) {
                                continue;
                            }

                            String memberNumberString = memberFormulaPojo.getNumberString();
                            if (StringUtils.isBlank(memberNumberString)) {
                                continue;
                            }

                            // 去掉成员编码最后一段的范围后缀
                            String split = "\\.";
                            String[] memberNumberRangeStringArray = memberNumberString.split(split);

                            if (ArrayUtils.isEmpty(memberNumberRangeStringArray)) {
                                continue;
                            }

                            // Removes the last dot-separated segment and its dot to get the real
                            // member number; e.g. "A01.A0101.All" gives split length 3, last
                            // segment "All" (3 chars), so substring(0, 13 - 3 - 1) = "A01.A0101".
                            // A number with no dot yields one segment of full length, so the end
                            // index is -1 and substring throws.
                            String realMemberNumberString = memberNumberString.substring(0,
                                    memberNumberString.length() - memberNumberRangeStringArray[memberNumberRangeStringArray.length
                                            - 1].length() - 1);

                            Dimension dimension = modelCacheHelper.getDimension(dimensionFormulaPojo.getNumberString());
                            if (dimension == null) {
                                continue;
                            }

                            Long viewId = IDUtils.toLong(memberFormulaPojo.getViewIdString());
                            Member member = dimension.getMember(viewId, realMemberNumberString);
                            if (member == null) {
                                continue;
                            }

                            RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(
                                    dimension.getNumber(),
                                    v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), viewId));
                            ruleViewRefMember.getMembers().add(member.getNumber());
                        }
                    } else if (RuleFunctionEnum.RecognitionP.name().equals(toolEnumKeyString) || RuleFunctionEnum.RecognitionPC.name().equals(toolEnumKeyString) || RuleFunctionEnum.RecognitionSP.name().equals(toolEnumKeyString)) {
                        // 科目级函数 -- 科目 + 辅助维度
                        Dimension accountDim = modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber());
                        for (FormulaPojo subFormulaPojo : subFormulaPojoList) {
                            if (subFormulaPojo == null) {
                                continue;
                            }

                            if (!"member".equals(subFormulaPojo.getTypeString())) {
                                continue;
                            }

                            Long viewId = IDUtils.toLong(subFormulaPojo.getViewIdString());
                            Member member = accountDim.getMember(viewId, subFormulaPojo.getNumberString());

                            if (member != null) {
                                RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(
                                        accountDim.getNumber(),
                                        v -> new RuleRefMember.RuleViewRefMember(accountDim.getNumber(),
                                                viewId));
                                ruleViewRefMember.getMembers().add(member.getNumber());
                            }

                            // 辅助维度信息
                            List<FormulaMembPojo> notMainMemberList = subFormulaPojo.getNotMainMemberList();
                            if (CollectionUtils.isEmpty(notMainMemberList)) {
                                continue;
                            }

                            for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                                Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
                                if (dimension == null) {
                                    continue;
                                }

                                Long _viewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
                                // Reuses the member variable from the account lookup; the account
                                // member was already added above, so overwriting it here loses
                                // nothing.
                                member = dimension.getMember(_viewId, formulaMembPojo.getNumberString());
                                if (member == null) {
                                    continue;
                                }

                                RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(), v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), _viewId));
                                ruleViewRefMember.getMembers().add(member.getNumber());
                            }
                        }
                    }
                }
            });
        }

        return ruleRefMemberList;
    }

    /**
     * <p>key为规则id，value为对应的解析出的规则函数</p>
     *
     */
    public static Map<Long/*规则id*/, List<FormulaPojo>/*规则函数*/> getFunctionFormulaPojoMap(Long modelIdLong, List<EbRulefunction> ebRulefunctionList) {
        Map<Long/*规则id*/, List<FormulaPojo>/*规则函数*/> functionFormulaPojoMap = Maps.newHashMap();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        for (EbRulefunction ebRulefunction : ebRulefunctionList) {
            RuleFunction ruleFunction = RuleFunctionFactory.getFunction(ebRulefunction.getFunctionkeyString(),
                    ebRulefunction.getFunctioninfostrString(), ebRulefunction.getFunctiontypeString());
            ruleFunction.setBizRuleId(ebRulefunction.getRuleidLong());
            ruleFunction.setFunctionShowStr(ebRulefunction.getFunctionshowstrString());
            FormulaPojo formulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, ruleFunction);
            // Initial capacity is only a size hint; there is no limit on functions per rule.
            functionFormulaPojoMap.computeIfAbsent(ebRulefunction.getRuleidLong(), item -> new ArrayList<>(16)).add(formulaPojo);
        }

        return functionFormulaPojoMap;
    }

    /**
     * 根据左侧科目成员编码获取 数据集
     *
     * @param ruleManageRowPojo 规则行
     */
    public static Long getLeftDataSetIdLong(RuleManageRowPojo ruleManageRowPojo) {
        Long leftDataSet = 0L;
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));

        // A null view makes the lookup use no specific view, matching by number in the Account
        // dimension only.
        Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, getLeftAccountNumberString(ruleManageRowPojo));
        if (member != null) {
            leftDataSet = member.getDatasetId();
        }

        return leftDataSet;
    }

    /**
     * 获取左侧科目成员编码
     */
    public static String getLeftAccountNumberString(RuleManageRowPojo ruleManageRowPojo) {
        // 看看是否遗漏的规则
        checkLeftAccountMember(ruleManageRowPojo);

        if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
            // Assumes an Account row has at least one formula part; an empty list throws here.
            return ruleManageRowPojo.getFormulaPojoList().get(0).getNumberString();
        }

        // 科目范围
        List<RuleRangePojo> accountRuleRangePojoList = ruleManageRowPojo.getRuleRangePojoList().stream()
                .filter(item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()))
                .collect(Collectors.toList());

        if (CollectionUtils.isNotEmpty(accountRuleRangePojoList)) {
            RuleRangePojo ruleRangePojo = accountRuleRangePojoList.get(0);
            List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
            if (CollectionUtils.isNotEmpty(ruleRangMemberPojoList)) {
                return ruleRangMemberPojoList.get(0).getNumberString();
            }
        }

        return null;
    }

    /**
     * 规则左等式必须为成员类型。
     * <p>
     * 成员维度不为总账科目时，适用范围中的总账科目成员必须属于同一数据集，否则报错。
     */
    public static void checkLeftAccountMember(RuleManageRowPojo ruleManageRowPojo) {
        // Row label used in error messages: the row number when it is positive, otherwise the rule
        // number, otherwise empty.
        String messageString = LambdaUtils.get(() -> {
            if (ruleManageRowPojo.getOrderNumberInteger() != null && ruleManageRowPojo.getOrderNumberInteger() > 0) {
                return ResManager.loadResFormat("第%1行", "RuleManagePlugin3_39", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger());
            }
            if (StringUtils.isNotBlank(ruleManageRowPojo.getNumberString())) {
                return ruleManageRowPojo.getNumberString();
            }
            return "";
        });

        if (CollectionUtils.isEmpty(ruleManageRowPojo.getFormulaPojoList())) {
            throw new KDBizException(ResManager.loadResFormat("请填写%1规则。", "RuleManagePlugin3_21", "epm-eb-formplugin", messageString));
        }

        // The first formula entry is taken as the left-hand side of the rule.
        if (!"member".equals(ruleManageRowPojo.getFormulaPojoList().get(0).getTypeString())) {
            throw new KDBizException(ResManager.loadResFormat("%1规则左等式不为成员类型，请检查。", "RuleManagePlugin3_62", "epm-eb-formplugin", messageString));

        }
        // The dataset check applies only when the rule's own dimension is not Account and its
        // range lists Account members.
        LambdaUtils.run(() -> {
            // 维度为总账科目
            if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                return;
            }

            RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
            if (ruleRangePojo == null || CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
                return;
            }

            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
            //总账科目成员所在数据集
            Set<Long> dataSetIdLongSet = ruleRangePojo.getRuleRangMemberPojoList().stream()
                    .map(item -> modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, item.getNumberString()).getDatasetId()).collect(Collectors.toSet());


            // Also fails if the listed members span several datasets. The member lookup is assumed
            // to succeed for each range member number.
            if (dataSetIdLongSet.size() != 1) {
                throw new KDBizException(ResManager.loadResFormat("请检查规则“%1”适用范围中的所有科目成员是否属于同一数据集。",
                        "RuleManagePlugin3_40", "epm-eb-formplugin", messageString));
            }

        });

    }

    /**
     * 检查规则左等式的成员范围是否与其他规则重复
     *
     * @param ruleDtoList 规则列表
     */
    public static void checkScopeOfApplicationOverlap(final List<RuleDto> ruleDtoList, Collection<Long> modRuleIds) {
        List<RuleDto> modDtoList = ruleDtoList;
        if (CollectionUtils.isNotEmpty(modRuleIds)) {
            modDtoList =
                    ruleDtoList.stream().filter(e -> modRuleIds.contains(e.getId())).collect(Collectors.toList());
        }
        // 4个一组
        List<List<RuleDto>> pageList = Lists.partition(modDtoList, 4);
        for (List<RuleDto> sub : pageList) {
            // Futures report nothing because every exception inside a task is caught and collected
            // here; the set is concurrent because up to four tasks add to it at once.
            ConcurrentHashSet<String> errorMsg = new ConcurrentHashSet(16);
            // 多线程校验
            List<Future<Void>> futures = Lists.newArrayListWithExpectedSize(sub.size());
            for (RuleDto ruleDto : sub) {
                Future<Void> future = EpmThreadPools.CommPools.submit(() -> {
                    // Set inside the worker thread because thread-local state from the calling
                    // thread is not carried into the pool.
                    EpmThreadLocalUtils.setDimNoCheckVersion(ruleDto.getModelId());
                    try {
                        Map<String, Set<String>> leftDimensionAndMemberSetNumberStringMap = ruleDto.getLeftMembers();

                        if (MapUtils.isEmpty(leftDimensionAndMemberSetNumberStringMap)) {
                            return null;
                        }

                        // 当前规则的左等式
                        Set<String> ruleAuditPojoNumberStringSet = leftDimensionAndMemberSetNumberStringMap.keySet();
                        // Each modified rule is compared against the full list, not just the
                        // modified subset, so an edit is checked against unchanged rules too. A
                        // pair of modified rules is compared twice, once from each side.
                        for (RuleDto previousRuleDto : ruleDtoList) {
                            if (ruleDto.getId().equals(previousRuleDto.getId())) {
                                continue;
                            }
                            // 叶子规则与非叶子规则之间跳过校验
                            if ((kd.epm.eb.algo.olap.LeafFeature.LEAF == ruleDto.getLeafFeature() && kd.epm.eb.algo.olap.LeafFeature.NOTLEAF == previousRuleDto.getLeafFeature()) ||
                                    (kd.epm.eb.algo.olap.LeafFeature.LEAF == previousRuleDto.getLeafFeature() && kd.epm.eb.algo.olap.LeafFeature.NOTLEAF == ruleDto.getLeafFeature())) {
                                continue;
                            }

                            Map<String, Set<String>> previousLeftDimensionAndMemberSetNumberStringMap = previousRuleDto.getLeftMembers();

                            if (MapUtils.isEmpty(previousLeftDimensionAndMemberSetNumberStringMap)) {
                                continue;
                            }

                            // 取维度交集
                            Collection<String> ruleAuditPojoNumberStringIntersectionSet = ruleAuditPojoNumberStringSet.stream()
                                    .filter(previousLeftDimensionAndMemberSetNumberStringMap.keySet()::contains)
                                    .collect(Collectors.toSet());

                            if (CollectionUtils.isEmpty(ruleAuditPojoNumberStringIntersectionSet)) {
                                continue;
                            }

                            boolean existEmptyMemberNumberStringIntersectionSet = false;
                            // 维度交集不为空，判断成员的交集是否都不为空的
                            for (String ruleAuditPojoNumberString : ruleAuditPojoNumberStringIntersectionSet) {
                                Set<String> memberNumberStringSet = leftDimensionAndMemberSetNumberStringMap.get(ruleAuditPojoNumberString);
                                Set<String> previousMemberNumberStringSet = previousLeftDimensionAndMemberSetNumberStringMap.get(ruleAuditPojoNumberString);
                                // A dimension where either side has no members cannot prove the
                                // rules are disjoint, so it is skipped. If every shared dimension
                                // is empty on one side, the rules count as overlapping.
                                if (CollectionUtils.isEmpty(memberNumberStringSet) || CollectionUtils.isEmpty(previousMemberNumberStringSet)) {
                                    continue;
                                }

                                // One shared dimension whose member sets are disjoint is enough to
                                // separate the two rules. For example, A={1,2} and B={3} on
                                // dimension Entity means no overlap, whatever other dimensions
                                // share.
                                if (memberNumberStringSet.stream().noneMatch(previousMemberNumberStringSet::contains)) {
                                    existEmptyMemberNumberStringIntersectionSet = true;
                                    break;
                                }
                            }

                            // 存在交集的情况下，都不存在空的交集
                            if (!existEmptyMemberNumberStringIntersectionSet) {
                                throw new KDBizException(ResManager.loadResFormat("请检查%1与%2规则的适用范围是否重复。",
                                        "RuleErrorInfo_32", "epm-eb-formplugin", ruleDto.getNumber(), previousRuleDto.getNumber()));
                            }
                        }
                    } catch (Exception e) {
                        // The exception is swallowed here and its message kept; the batch then
                        // fails once with all messages joined, in no fixed order.
                        log.error("业务规则处理后继出错", e);
                        errorMsg.add(e.getMessage() + "");
                    }
                    return null;
                });
                futures.add(future);
            }
            for (Future<Void> future : futures) {
                // Waits for the whole batch. A failure here means the task itself could not run,
                // since in-task errors never escape the lambda.
                try {
                    future.get();
                } catch (Exception e) {
                    log.error(e);
                    throw new KDBizException(ResManager.loadKDString("业务规则多线程处理后继出错。",
                            "RuleGraphService_41", "epm-eb-business", new Object[0]));
                }
            }

            if (errorMsg.isEmpty()) {
                continue;
            }

            StringBuilder msgString = new StringBuilder();
            for (String msg : errorMsg) {
                msgString.append(msg);
            }
            throw new KDBizException(msgString.toString());
        }
    }

    /**
     * 深克隆对象，默认值:
     * id=新生成的id
     * number=null
     * isenable=false
     * savedFlag=false
     * 公式及子公式的uuid重新生成
     */
    public static RuleManageRowPojo getDeepCloneRuleManageRowPojo(RuleManageRowPojo ruleManageRowPojo) {
        // Copied through JSON, so the clone shares no objects with the source and the fields below
        // can be reset safely.
        RuleManageRowPojo deepCloneRuleManageRowPojo = JsonUtils.deepClone(ruleManageRowPojo);

        /* id值 */
        deepCloneRuleManageRowPojo.setIdString(ObjUtils.getString(GlobalIdUtil.genGlobalLongId()));

        /* 是否为只读 */
        deepCloneRuleManageRowPojo.setReadOnlyBoolean(null);

        /* 激活状态 */
        deepCloneRuleManageRowPojo.setEnableBoolean(false);

        /* 规则编号 */
        deepCloneRuleManageRowPojo.setNumberString(null);

        /* 保存标志 */
        deepCloneRuleManageRowPojo.setSavedInDbBoolean(false);

        /* 类型 */
        deepCloneRuleManageRowPojo.setTypeString(null);

        // 公式uuid（必填） uuidString
        List<FormulaPojo> formulaPojoList = deepCloneRuleManageRowPojo.getFormulaPojoList();
        // Every formula and first-level sub-formula gets a new uuid, so references are not shared
        // with the source. Deeper nesting levels are left unchanged.
        if (CollectionUtils.isNotEmpty(formulaPojoList)) {
            for (FormulaPojo formulaPojo : formulaPojoList) {
                formulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
                List<FormulaPojo> subFormulaPojoList = formulaPojo.getSubFormulaPojoList();
                if (CollectionUtils.isEmpty(subFormulaPojoList)) {
                    continue;
                }
                for (FormulaPojo subFormulaPojo : subFormulaPojoList) {
                    subFormulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
                }
            }
        }


        return deepCloneRuleManageRowPojo;
    }

    /**
     * 在字符串的末尾拼接.edit获取，如果为空，则返回空
     */
    public static String addEditSuffixString(String numberString) {
        // Blank input, including whitespace-only, gives null rather than ".edit".
        if (StringUtils.isBlank(numberString)) {
            return null;
        }
        return numberString + ".edit";
    }

    public static List<EbBizruleset> getEditGroupEbBizrulesetList(List<Long> ruleIdLongList) {
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field("fid", "fmodel", "fbizctrlrangeid", "fnumber", "fstatus")
                .whereIn("fid", ruleIdLongList)
                .toRowList();
        // Fails only when none of the ids exist; ids that are partly missing are silently dropped.
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            throw new KDBizException(ResManager.loadResFormat("业务规则“%1”不存在。",
                    "RuleManagePlugin3_9", "epm-eb-formplugin", StrUtils.join(",", ruleIdLongList)));
        }


        LambdaUtils.run(() -> {
            Set<String> numberStringSet = ebBizrulesetList.stream()
                    .map(item -> {
                        // Maps each rule number to its paired name: "R1.edit" gives "R1" and "R1"
                        // gives "R1.edit", so the query finds the other half of each edit pair.
                        if (item.getNumberString().endsWith(".edit")) {
                            return item.getNumberString().substring(0, item.getNumberString().length() - ".edit".length());
                        }
                        return addEditSuffixString(item.getNumberString());
                    })
                    .collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(numberStringSet)) {
                return;
            }

            // The model and control range are taken from the first row only, so all given rules
            // are assumed to share them.
            EbBizruleset ebBizruleset = ebBizrulesetList.get(0);
            List<EbBizruleset> extraEbBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                    .field("fid", "fnumber", "fstatus")
                    .whereEqual("fmodel", ebBizruleset.getModelLong())
                    .whereEqual("fbizctrlrangeid", ebBizruleset.getBizctrlrangeidLong())
                    .whereIn("fnumber", numberStringSet)
                    .toRowList();
            if (CollectionUtils.isEmpty(extraEbBizrulesetList)) {
                return;
            }

            // The returned list may hold both halves of a pair, and a rule twice if both its ids
            // were passed in.
            ebBizrulesetList.addAll(extraEbBizrulesetList);

        });

        return ebBizrulesetList;
    }

    /**
     * 删除规则，并同步更新子模型数据
     */
    public static void deleteRule(Long modelIdLong, Set<Long> needDeleteRuleIdLongSet) {
        if (CollectionUtils.isEmpty(needDeleteRuleIdLongSet)) {
            return;
        }
        // Sub-model sync signs must be updated before deletion, while the rule ids can still be
        // resolved to sub-model data.
        mainSubUpdateSign(modelIdLong, needDeleteRuleIdLongSet);
        deleteRule(needDeleteRuleIdLongSet);
    }

    /**
     * Dependent rows are deleted before the rule set itself, then member references of both rule
     * and rule-list type are removed. This overload does not update sub-models.
     */
    public static void deleteRule(Set<Long> needDeleteRuleIdLongSet) {
        DeleteServiceHelper.delete("eb_bizrulesetacc", CollUtils.getArray(
                new QFilter[]{new QFilter("ruleid", "in", needDeleteRuleIdLongSet)}));
        DeleteServiceHelper.delete("eb_rulefunctionsentity", CollUtils.getArray(
                new QFilter[]{new QFilter("ruleid", "in", needDeleteRuleIdLongSet)}));
        DeleteServiceHelper.delete("eb_bizruleset", CollUtils.getArray(
                new QFilter[]{new QFilter("id", "in", needDeleteRuleIdLongSet)}));
        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete",
                new Object[]{MemberQuoteResourceEnum.BizRule.getType(), needDeleteRuleIdLongSet});
        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete",
                new Object[]{MemberQuoteResourceEnum.BizRuleList.getType(), needDeleteRuleIdLongSet});
        log.info("Delete rule:" + JsonUtils.getJsonString(needDeleteRuleIdLongSet));
    }

    /**
     * 主模型删除规则时，更新子模型中对应数据的同步标记
     */
    public static void mainSubUpdateSign(Long modelIdLong, Set<Long> needDeleteRuleIdLongSet) {
        if (modelIdLong == null || CollectionUtils.isEmpty(needDeleteRuleIdLongSet)) {
            return;
        }
        Set<Long> allSubIds = BgmdMainSubControlHelper.getInstance().getAllSubIds(modelIdLong);
        if (CollectionUtils.isEmpty(allSubIds)) {
            return;
        }
        // Only rules actually copied into sub-models are updated; if none were, nothing changes.
        Set<Long> allSubDataIds = BgmdMainSubControlHelper.getInstance().getDataIdsByIds("eb_bizruleset", needDeleteRuleIdLongSet, allSubIds);
        if (CollectionUtils.isEmpty(allSubDataIds)) {
            return;
        }
        // Marks the matching sub-model rule data with sign "2".
        BgmdMainSubControlHelper.getInstance().updateSubSign("eb_bizruleset", "2", allSubDataIds);
    }

    public static List<RuleReleaseChangePojo> release(Collection<Long> ruleIdLongCollection) {
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            throw new KDBizException(
                ResManager.loadKDString("待发布的规则为空", "DynamicEntryEntityUtils_7", "epm-eb-formplugin", new Object[0]));
        }
        // The model and control range of the first requested rule scope every later query and the
        // whole release, so all requested rules are expected to share them.
        EbBizruleset firstEbBizruleset =
                OrmBuilder.clazz(EbBizruleset.class).field("fmodel", "fbizctrlrangeid").whereEqual("fid", ruleIdLongCollection.iterator().next())
                        .getTarget();
        if (firstEbBizruleset == null) {
            throw new KDBizException(
                ResManager.loadKDString("待发布的规则为空", "DynamicEntryEntityUtils_7", "epm-eb-formplugin", new Object[0]));
        }
        // key:发布前规则id value:规则发布前后的变动
        Map<Long, RuleReleaseChangePojo> ruleReleaseChangePojoMap = new HashMap<>(16);
        // 待发布的规则行
        List<EbBizruleset> ebBizrulesetList =
                OrmBuilder.clazz(EbBizruleset.class).field("fid", "fmodel", "fbizctrlrangeid", "fnumber", "fstatus", "frulebatch")
                        .whereIn("fid", ruleIdLongCollection).toRowList();
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            throw new KDBizException(
                ResManager.loadKDString("待发布的规则为空", "DynamicEntryEntityUtils_7", "epm-eb-formplugin", new Object[0]));
        }
        // 待发布的规则行明细
        List<Long> _ruleIdLongCollection = Lists.newArrayList(ruleIdLongCollection);
        List<RuleManageRowPojo> ruleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(_ruleIdLongCollection);
        if (CollectionUtils.isNotEmpty(ruleManageRowPojoList)) {
            Map<Long, RuleManageRowPojo> ruleManageRowPojoMap =
                    ruleManageRowPojoList.stream().collect(Collectors.toMap(e -> IDUtils.toLong(e.getIdString()), v -> v, (v1, v2) -> v1));

            List<RuleManageRowPojo> _ruleManageRowPojoList = new ArrayList<>(16);
            // This rebuilds the detail list in the caller's id order. Ids with no detail row are
            // dropped, and if an id appears twice, toMap above keeps the first row.
            for (Long ruleId : _ruleIdLongCollection) {
                RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoMap.get(ruleId);
                if (ruleManageRowPojo == null) {
                    continue;
                }
                _ruleManageRowPojoList.add(ruleManageRowPojo);
            }
            ruleManageRowPojoList = _ruleManageRowPojoList;
        }
        ModelPojo modelPojo = new ModelPojo();

        modelPojo.setRuleManageRowPojoList(ruleManageRowPojoList);
        checkAndReorganize(null, modelPojo);

        LambdaUtils.run(() -> {
            String mutexMessageString = getMutexMessageString(_ruleIdLongCollection);
            if (StringUtils.isNotBlank(mutexMessageString)) {
                throw new KDBizException(mutexMessageString);
            }
        });
        // 存在同组规则
        List<List<EbBizruleset>> groupEbBizrulesetList =
                ebBizrulesetList.stream().collect(Collectors.groupingBy(item -> StringUtils.substringBeforeLast(item.getNumberString(), ".edit")))
                        .values().stream().filter(item -> item.size() > 1).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(groupEbBizrulesetList)) {
            String messageString = groupEbBizrulesetList.stream()
                    .map(itemEbBizrulesetList -> itemEbBizrulesetList.stream().map(EbBizruleset::getNumberString)
                            .collect(Collectors.joining(",", "[", "]"))).collect(Collectors.joining(","));
            throw new KDBizException(ResManager.loadResFormat("待发布的规则中，%1是同组规则。",
                "DynamicEntryEntityUtils_8", "epm-eb-formplugin", new Object[] { messageString }));
        }
        // 存在状态为已发布的规则
        List<EbBizruleset> enableEbBizrulesetList =
                ebBizrulesetList.stream().filter(item -> EbBizrulesetStatusEnum.ENABLE.getDbStatusString().equals(item.getStatusString()))
                        .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(enableEbBizrulesetList)) {
            String contentString = enableEbBizrulesetList.stream().map(EbBizruleset::getNumberString).collect(Collectors.joining(","));
            throw new KDBizException(ResManager.loadResFormat("待发布的规则中“%1”是已发布状态。", "DynamicEntryEntityUtils_9",
                "epm-eb-formplugin", new Object[] { contentString }));
        }
        // 存在重复的规则编码
        List<EbBizruleset> repetitiveEbBizrulesetList =
                OrmBuilder.clazz(EbBizruleset.class).field("fid", "fnumber").whereEqual("fmodel", firstEbBizruleset.getModelLong())
                        .whereEqual("fbizctrlrangeid", firstEbBizruleset.getBizctrlrangeidLong())
                        .whereIn("fnumber", ebBizrulesetList.stream().map(item -> item.getNumberString()).collect(Collectors.toSet()))
                        .whereNotIn("fid", ebBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet())).toRowList();

        if (CollectionUtils.isNotEmpty(repetitiveEbBizrulesetList)) {
            String contentString = repetitiveEbBizrulesetList.stream().map(itemEbBizrulesetList -> repetitiveEbBizrulesetList.stream()
                    .map(EbBizruleset::getNumberString).collect(Collectors.joining(",", "[", "]"))).collect(Collectors.joining(","));
            throw new KDBizException(ResManager.loadResFormat("同一体系的同一业务模型下存在相同编码的规则：%1。",
                "RuleReleasePlugin_19", "epm-eb-formplugin", new Object[] { contentString }));
        }
        // 需要删除的具备相同.edit编码的规则
        Set<Long> _needDeleteRuleIdLongSet = new HashSet<>(ebBizrulesetList.size());
        List<EbBizruleset> needDeleteEbBizrulesetList =
                LambdaUtils.get(() -> {
                    // This maps each requested number to its counterpart. For example, "A.edit"
                    // maps to "A", and "A" maps to addEditSuffixString("A"). The counterparts,
                    // together with the requested numbers themselves, are the rows replaced by
                    // this release.
                    Set<String> needDeleteRuleNumberStringSet = ebBizrulesetList.stream()
                            .map(item -> {
                                if (item.getNumberString().endsWith(".edit")) {
                                    return StringUtils.substringBeforeLast(item.getNumberString(), ".edit");
                                }
                                return addEditSuffixString(item.getNumberString());
                            })
                            .collect(Collectors.toSet());
                    if (CollectionUtils.isEmpty(needDeleteRuleNumberStringSet)) {
                        return new ArrayList<>(0);
                    }
                    List<EbBizruleset> _needDeleteEbBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field("fid", "fnumber")
                            .whereEqual("fmodel", firstEbBizruleset.getModelLong())
                            .whereEqual("fbizctrlrangeid", firstEbBizruleset.getBizctrlrangeidLong())
                            .whereIn("fnumber", Sets.union(needDeleteRuleNumberStringSet, ebBizrulesetList.stream().map(item -> item.getNumberString()).collect(Collectors.toSet())))
                            .whereNotIn("fid", ebBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet()))
                            .toRowList();
                    if (CollectionUtils.isEmpty(_needDeleteEbBizrulesetList)) {
                        return new ArrayList<>(0);
                    }
                    // These ids are collected outside the lambda so the transaction below can
                    // delete them before the released rows are renamed, which keeps numbers and
                    // ids free.
                    _needDeleteRuleIdLongSet.addAll(_needDeleteEbBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet()));
                    return _needDeleteEbBizrulesetList;
                });

        DbUtils.txHandle(() -> {
            log.info("Delete rule:" + JsonUtils.getJsonString(_needDeleteRuleIdLongSet));
            // The counterpart rows are deleted first. The renames and the id swap further down
            // depend on those numbers and ids no longer being taken.
            RuleUtils.deleteRule(firstEbBizruleset.getModelLong(), _needDeleteRuleIdLongSet);
            // key:原始编码 value:需要删除的规则
            Map<String, EbBizruleset> ebBizrulesetMap =
                    needDeleteEbBizrulesetList.stream().filter(item -> !item.getNumberString().endsWith(".edit"))
                            .collect(Collectors.toMap(item -> item.getNumberString(), item -> item));
            List<RuleDto> prepareRules = RuleService.getInstance().listRule(firstEbBizruleset.getBizctrlrangeidLong(), false, ebBizrulesetList.stream().map(EbBizruleset::getIdLong).collect(Collectors.toList()));
            // A prepared ".edit" rule takes the id of the original it replaces. The overlap check
            // and the successor graph then treat it as the same rule instead of a new one.
            for (RuleDto prepareRule : prepareRules) {
                String ruleNumber = prepareRule.getNumber();
                if (ruleNumber.endsWith(".edit")) {
                    EbBizruleset originEbBizruleset = ebBizrulesetMap.get(StringUtils.substringBeforeLast(ruleNumber, ".edit"));
                    if (originEbBizruleset != null) {
                        prepareRule.setId(originEbBizruleset.getIdLong());
                    }
                }
            }
            prepareRules.forEach(x -> x.setStatus(true));
            // This list holds the already published rules plus the prepared ones marked as
            // enabled, so the scope check sees the rule set as it will be after release.
            List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(firstEbBizruleset.getBizctrlrangeidLong(), true, null);
            ruleDtoList.addAll(prepareRules);
            // 校验适用范围是否重叠
            checkScopeOfApplicationOverlap(ruleDtoList, ruleIdLongCollection);

            // 获取后继图
            Set<Long> affectedRuleIdLongSet = ebBizrulesetList.stream().map(EbBizruleset::getIdLong).collect(Collectors.toSet());
            // The deleted originals are added to the affected ids so the graph also updates the
            // nodes that depended on them.
            if (CollectionUtils.isNotEmpty(needDeleteEbBizrulesetList)) {
                affectedRuleIdLongSet.addAll(needDeleteEbBizrulesetList.stream().map(EbBizruleset::getIdLong).collect(Collectors.toSet()));
            }
            List<GraphNode> graphNodes = RuleGraphService.getInstance().getGraphNodes(firstEbBizruleset.getBizctrlrangeidLong(), ruleDtoList,
                    affectedRuleIdLongSet, firstEbBizruleset.getModelLong());

            LambdaUtils.run(() -> {
                for (EbBizruleset ebBizruleset : ebBizrulesetList) {
                    RuleReleaseChangePojo ruleReleaseChangePojo = new RuleReleaseChangePojo();
                    ruleReleaseChangePojo.setInputRuleIdLong(ebBizruleset.getIdLong());
                    ruleReleaseChangePojo.setInputRuleNumberString(ebBizruleset.getNumberString());
                    ruleReleaseChangePojo.setOutputRuleIdLong(ebBizruleset.getIdLong());
                    ruleReleaseChangePojoMap.put(ruleReleaseChangePojo.getInputRuleIdLong(), ruleReleaseChangePojo);
                    // Each released row becomes enabled and drops its ".edit" suffix. For example,
                    // "A.edit" becomes "A", the number freed by the delete above.
                    OrmBuilder.clazz(EbBizruleset.class).setSqlString("fstatus=?,fnumber=?")
                            .param(Lists.newArrayList(EbBizrulesetStatusEnum.ENABLE.getDbStatusString(),
                                    StringUtils.substringBeforeLast(ebBizruleset.getNumberString(), ".edit")))
                            .whereEqual("fid", ebBizruleset.getIdLong())
                            .update();
                }

                // When no row was replaced, there are no ids to redirect, so the successors are
                // saved straight away.
                if (CollectionUtils.isEmpty(needDeleteEbBizrulesetList)) {
                    RuleGraphService.getInstance().saveSuccessors(firstEbBizruleset.getBizctrlrangeidLong(), graphNodes);
                    return;
                }
                // 将编辑版规则以及其关联的公式、自定义函数指向原始规则的id
                List<EbBizruleset> editEbBizrulesetList = ebBizrulesetList.stream().filter(item -> item.getNumberString().endsWith(".edit")).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(editEbBizrulesetList)) {
                    return;
                }
                for (EbBizruleset ebBizruleset : editEbBizrulesetList) {
                    EbBizruleset originEbBizruleset = ebBizrulesetMap.get(StringUtils.substringBeforeLast(ebBizruleset.getNumberString(),
                            ".edit"));
                    if (originEbBizruleset == null) {
                        continue;
                    }
                    // This entry always exists, because the loop above puts one for every
                    // requested row.
                    RuleReleaseChangePojo ruleReleaseChangePojo = ruleReleaseChangePojoMap.get(ebBizruleset.getIdLong());
                    ruleReleaseChangePojo.setOutputRuleIdLong(originEbBizruleset.getIdLong());

                    // 规则的ID替换为目标规则的ID
                    OrmBuilder.clazz(EbBizruleset.class).setColumnString("fid").param(Lists.newArrayList(originEbBizruleset.getIdLong()))
                            .whereEqual("fid", ebBizruleset.getIdLong()).update();
                    // 公式的规则ID替换为目标规则的ID
                    OrmBuilder.clazz(EbBizruleformulaacc.class).setColumnString("fruleid")
                            .param(Lists.newArrayList(originEbBizruleset.getIdLong())).whereEqual("fruleid", ebBizruleset.getIdLong())
                            .update();
                    // 自定义函数的规则ID替换为目标规则的ID
                    OrmBuilder.clazz(EbRulefunction.class).setColumnString("fruleid").param(Lists.newArrayList(originEbBizruleset.getIdLong()))
                            .whereEqual("fruleid", ebBizruleset.getIdLong()).update();
                    // 对原始编码规则上的成员进行引用
                    List<RuleManageRowPojo> originRuleManageRowPojoList =
                            RuleManageQueryOp.getRuleManageRowPojoList(Lists.newArrayList(originEbBizruleset.getIdLong()));
                    List<MemberQuoteDao> memberQuoteDaoList = getMemberQuoteDaoList(originRuleManageRowPojoList);
                    if (CollectionUtils.isEmpty(memberQuoteDaoList)) {
                        continue;
                    }
                    QuoteSave.get().save(memberQuoteDaoList);
                }
                // The successors are saved only after every id swap, so the graph is stored
                // against the final ids.
                RuleGraphService.getInstance().saveSuccessors(firstEbBizruleset.getBizctrlrangeidLong(), graphNodes);
                // 需要删除成员引用的规则
                Set<Long> needDeleteRuleIdLongSet = editEbBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet());
                RuleUtils.mainSubUpdateSign(firstEbBizruleset.getModelLong(), needDeleteRuleIdLongSet);
                DispatchServiceHelper.invokeBizService("epm", "eb",
                        "MemberQuoteService", "delete", new Object[] { MemberQuoteResourceEnum.BizRule.getType(), needDeleteRuleIdLongSet });
            });

            LambdaUtils.run(() -> {
                // 删除所涉规则批次中未发布的规则
                List<EbBizruleset> ruleBatchEbBizrulesetList =
                        ebBizrulesetList.stream().filter(item -> ObjUtils.notNullOrZero(item.getRulebatchLong())).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(ruleBatchEbBizrulesetList)) {
                    return;
                }
                Set<Long> ruleBatchIdLongSet =
                        ruleBatchEbBizrulesetList.stream().map(item -> item.getRulebatchLong()).collect(Collectors.toSet());
                for (Long ruleBatchIdLong : ruleBatchIdLongSet) {
                    OrmBuilder.clazz(EbBizruleset.class).whereEqual("fmodel", firstEbBizruleset.getModelLong())
                            .whereEqual("frulebatch", ruleBatchIdLong)
                            .whereEqual("fstatus", EbBizrulesetStatusEnum.NOT_ENABLE)
                            .delete();
                }
            });
        });
        // The cache is cleared after the transaction finishes, so readers reload the committed
        // rules.
        RuleCacheService.getInstance().clearCache(firstEbBizruleset.getBizctrlrangeidLong());
        // The result has one entry per released row, mapping the input id to its final id. The
        // final id is the original's id when an edit version replaced it.
        return new ArrayList<>(ruleReleaseChangePojoMap.values());
    }

    public static void cancelRelease(Collection<Long> ruleIdLongCollection) {
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            throw new KDBizException(ResManager.loadKDString("取消发布的规则为空。","RuleManagePlugin3_26","epm-eb-formplugin"));
        }
        // The org model and business control range come only from the first rule. Every rule in
        // the collection is treated as belonging to that same range.
        Long firstRuleIdLong = ruleIdLongCollection.iterator().next();
        //获取第一个规则的机构模型
        EbBizruleset firstEbBizruleset = OrmBuilder.clazz(EbBizruleset.class).field("fmodel","fbizctrlrangeid").whereEqual("fid",firstRuleIdLong).getTarget();
        if (firstEbBizruleset == null) {
            throw new KDBizException(ResManager.loadResFormat("找不到ID为%1的规则。","RuleManagePlugin3_34", "epm-eb-formplugin",firstRuleIdLong));
        }
        //取数
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field("fid","fmodel","fbizctrlrangeid","fnumber","fstatus").whereIn("fid",ruleIdLongCollection).toRowList();
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            throw new KDBizException(ResManager.loadResFormat("找不到ID为%1的规则。","RuleManagePlugin3_34", "epm-eb-formplugin", StrUtils.join(",",ruleIdLongCollection)));
        }
        // Only rules currently in the ENABLE state are cancelled. Others are silently skipped. If
        // none qualify, the whole call is rejected.
        ebBizrulesetList = ebBizrulesetList.stream().filter(item -> EbBizrulesetStatusEnum.ENABLE.getDbStatusString().equals(item.getStatusString())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            throw new KDBizException(ResManager.loadKDString("选择的规则为未发布状态。","RuleManagePlugin3_33", "epm-eb-formplugin"));
        }
        //判断是否存在编辑态的规则
        checkHasEditStatusRule(ebBizrulesetList);
        Set<Long> enableRuleIdLongSet = ebBizrulesetList.stream().map(item -> ObjUtils.getLong(item.getIdLong())).collect(Collectors.toSet());
        //更新状态
        OrmBuilder.clazz(EbBizruleset.class).field("fstatus")
                .param(ObjUtils.getObjectArray(EbBizrulesetStatusEnum.NOT_ENABLE.getDbStatusString()))
                .whereIn("fid",enableRuleIdLongSet)
                .update();
        // The status update, the relation disable and the case refresh run in this order with no
        // surrounding transaction shown, so a failure part way leaves the earlier steps applied.
        RuleRelationService.getInstance().disableRules(firstEbBizruleset.getBizctrlrangeidLong(),enableRuleIdLongSet);

        RuleCaseService.getInstance().updateStatus(firstEbBizruleset.getModelLong(),firstEbBizruleset.getBizctrlrangeidLong());

        log.info("cancelRelease_rule:" + JsonUtils.getJsonString(enableRuleIdLongSet));
    }

    public static void checkHasEditStatusRule(List<EbBizruleset> ebBizRuleSetList) {
        if (ebBizRuleSetList == null || ebBizRuleSetList.isEmpty()) {return;}
        EbBizruleset ebBizruleset = ebBizRuleSetList.get(0);
        Long modelLong = ebBizruleset.getModelLong();
        // An edit-state copy of a rule is stored as a separate row whose number is the original
        // number plus ".edit". The query looks for such rows within the first rule's model.
        Set<String> editRuleNumSet = ebBizRuleSetList.stream().map(item -> item.getNumberString() + ".edit").collect(Collectors.toSet());

        QFilter qFilter = new QFilter("model", "=", modelLong);
        qFilter.and("number" , "in" , editRuleNumSet);
        DynamicObjectCollection editRuleList = QueryServiceHelper.query("eb_bizruleset", "number", new QFilter[]{qFilter});
        if (CollectionUtils.isNotEmpty(editRuleList)) {
            // The ".edit" suffix is stripped so the message lists the original rule numbers.
            Set<String> hasEditRuleNumberSet = editRuleList.stream().map(item -> StringUtils.substringBeforeLast(item.getString("number"), ".edit")).collect(Collectors.toSet());
            throw new KDBizException(ResManager.loadResFormat("规则%1存在编辑态的规则不允许取消发布。","RuleManagePlugin3_64","epm-eb-formplugin",StrUtils.join(",",hasEditRuleNumberSet)));
        }
    }

    /**
     * Returns null when there are no locks, or when every lock is held by the current user.
     * Otherwise it returns one message per lock held by another user, joined by commas.
     */
    public static String getMutexMessageString(List<Long> ruleIdLongList) {
        List<MutexPojo> mutexPojoList = getRuleMutexPojoList(ruleIdLongList);
        if (CollectionUtils.isEmpty(mutexPojoList)) {
            return null;
        }
        RequestContext requestContext = RequestContext.get();
        long currUserIdLong = requestContext.getCurrUserId();
        List<MutexPojo> notCurrentUserMutexPojoList = mutexPojoList.stream().filter(item -> currUserIdLong != item.getUserIdLong()).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(notCurrentUserMutexPojoList)) {
            return null;
        }
        //判断和当前用户是否一致
        //获取不为当前用户的被编辑的信息
        return notCurrentUserMutexPojoList.stream()
                .map(item -> ResManager.loadResFormat("%1正在被%2编辑。","RuleManagePlugin3_29", "epm-eb-formplugin",item.getParamString(),item.getUserNameString())).collect(Collectors.joining(","));
    }

    public static List<MutexPojo> getRuleMutexPojoList(List<Long> ruleIdLongList) {
        return LockUtils.getMutexList(LockUtils.getPrefixKeyStringList("RULE_MUTEX_KEY_STRING", ruleIdLongList));
    }

    /**
     * Locks are keyed by rule id under the RULE_MUTEX_KEY_STRING prefix and tagged with the
     * current user. The map value, the rule number, becomes the display text used in the conflict
     * message.
     */
    public static List<MutexPojo> setRuleMutexPojoList(Map<Long, String> ruleIdAndNumberMap) {
        RequestContext requestContext  = RequestContext.get();
        List<MutexPojo> mutexPojoList = ruleIdAndNumberMap.entrySet().stream().map(item -> {
            MutexPojo mutexPojo = new MutexPojo();
            mutexPojo.setOriginKeyString(ObjUtils.getString(item.getKey()));
            mutexPojo.setKeyString(LockUtils.getPrefixKeyString("RULE_MUTEX_KEY_STRING", mutexPojo.getOriginKeyString()));
            mutexPojo.setUserIdLong(requestContext.getCurrUserId());
            mutexPojo.setUserNameString(requestContext.getUserName());
            mutexPojo.setParamString(item.getValue());
            return mutexPojo;
        }).collect(Collectors.toList());
        return LockUtils.setMutexList(mutexPojoList);
    }

    public static void removeRuleMutexPojoList(Long modelIdLong ,List<Long> ruleIdLongList) {
        // Nothing is removed when the model id is null or 0, or when the id list is empty.
        if (ObjUtils.nullOrZero(modelIdLong) || CollectionUtils.isEmpty(ruleIdLongList)) {return;}
        LockUtils.removeMutexPojoList(ObjUtils.getString(modelIdLong),LockUtils.getPrefixKeyStringList("RULE_MUTEX_KEY_STRING", ruleIdLongList));
    }

    /**
     * Builds and saves an execution case covering the selected rules plus every rule downstream of
     * them, in dependency order. Its number is "ZD-" followed by the new id, and the name is the
     * same as the number.
     */
    public static EbExecutecase createExecuteCase(Collection<Long> ruleIdLongCollection) {
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            throw new KDBizException(ResManager.loadKDString("参数不可为空","RuleManagePlugin3_31","epm-eb-formplugin"));
        }
        Long firstRuleIdLong = ruleIdLongCollection.iterator().next();
        //获取第一个规则的机构模型
        EbBizruleset firstEbBizruleset = OrmBuilder.clazz(EbBizruleset.class).field("fmodel").whereEqual("fid",firstRuleIdLong).getTarget();
        if (firstEbBizruleset == null) {
            throw new KDBizException(ResManager.loadResFormat("找不到ID为%1的规则。","RuleManagePlugin3_34", "epm-eb-formplugin",firstRuleIdLong));
        }
        //取数
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field("fid","fmodel","fbizctrlrangeid","fusescope").whereIn("fid",ruleIdLongCollection).toRowList();
        // This checks the input collection again, not the query result. An empty result therefore
        // fails at get(0) below instead of raising this message.
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            throw new KDBizException(ResManager.loadKDString("参数不可为空","RuleManagePlugin3_31", "epm-eb-formplugin"));
        }
        Set<Long> ruleIdLongSet = ebBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet());
        // Model and business model are taken from the first loaded row, so all rules are assumed
        // to share one business model.
        EbBizruleset ebBizruleset = ebBizrulesetList.get(0);
        //获取所有的依赖树
        MutableGraph<GraphNode> graph = RuleGraphService.getInstance().getDagGraphByBizmodel(ebBizruleset.getBizctrlrangeidLong());
        //将节点类型转为String
        MutableGraph<String> mutableGraph = GraphBuilder.directed().allowsSelfLoops(false).build();
        for (GraphNode graphNode : graph.nodes()) {
            mutableGraph.addNode(ObjUtils.getString(graphNode.getNodeId()));
        }
        for (EndpointPair<GraphNode> edge : graph.edges()) {
            mutableGraph.putEdge(ObjUtils.getString(edge.nodeU().getNodeId()),ObjUtils.getString(edge.nodeV().getNodeId()));
        }
        //获取到选中的规则以后所能到达的节点以及自身节点
        Set<String> reachableNodeSet = ruleIdLongSet.stream().map(item -> Graphs.reachableNodes(mutableGraph, ObjUtils.getString(item))).flatMap(item -> item.stream()).collect(Collectors.toSet());
        //转换为图
        MutableGraph<String> subGraph = Graphs.inducedSubgraph(mutableGraph, reachableNodeSet);
        RelationGraphNodePojoTree relationGraphNodePojoTree = RelationGraphUtils.getRelationGraphNodePojoTree(subGraph);

        List<String> ruldIdStringList = ruleIdLongCollection.stream().map(item -> ObjUtils.getString(item)).collect(Collectors.toList());
        // Sort key order: first by depth in the dependency tree, then by the caller's own
        // selection order, then by the tree's node order. Rules pulled in only as downstream
        // dependents are not in the caller's list, so they get Integer.MAX_VALUE and sort after
        // the chosen rules of the same depth.
        Comparator<RelationGraphNodePojoTree> relationGraphNodePojoTreeComparator = Comparator.comparing(RelationGraphNodePojoTree::getDeepInteger).thenComparing(item -> {
            int indexInt = ruldIdStringList.indexOf(item.getCurrentString());
            if (indexInt < 0) {
                return Integer.MAX_VALUE;
            }
            // The index is shifted by one so that chosen rules rank 1..n, and all of them rank
            // before the MAX_VALUE given to rules that were not chosen.
            return indexInt + 1;
        }).thenComparing((Function<RelationGraphNodePojoTree, Integer>) RelationGraphNodePojoTree::getOrderInteger);
        //获取到的规则已经排好顺序的RuleIdStringList
        List<Long> sortedNodeIdLongList = RelationGraphUtils.getItemRelationGraphNodePojoTreeList(relationGraphNodePojoTree).stream().filter(item -> !"DEFAULT_ROOT_NODE_ID_STRING".equals(item.getCurrentString()))
                .sorted(relationGraphNodePojoTreeComparator)
                .map(item -> ObjUtils.getLong(item.getCurrentString()))
                .collect(Collectors.toList());
        //找出没有被选中的规则
        List<EbBizruleset> needSortEbBizrulesetList = LambdaUtils.get(() -> {
            //没有被包含的Id
            List<Long> extraRuleIdLongList = sortedNodeIdLongList.stream().filter(item -> !ruleIdLongSet.contains(item)).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(extraRuleIdLongList)) {
                //没有多出的情况
                return ebBizrulesetList;
            }
            List<EbBizruleset> extraEbBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field("fid","fmodel","fbizctrlrangeid","fusescope").whereIn("fid",extraRuleIdLongList).toRowList();
            if (CollectionUtils.isEmpty(extraEbBizrulesetList)) {
                return ebBizrulesetList;
            }
            // The union keeps the selected rules first and then the extra dependents. The stream
            // sort below sets the final order.
            return ListUtils.union(ebBizrulesetList,extraEbBizrulesetList);
        });
        needSortEbBizrulesetList = needSortEbBizrulesetList.stream()
                .sorted(Comparator.comparing(item -> sortedNodeIdLongList.indexOf(item.getIdLong()) + 1))
                .collect(Collectors.toList());
        //获取到对应的规则顺序，创建对应的执行方案
        EbExecutecase ebExecutecase = new EbExecutecase();
        ebExecutecase.setIdLong(GlobalIdUtil.genGlobalLongId());
        ebExecutecase.setNumberString("ZD-" + ebExecutecase.getIdLong());
        ebExecutecase.setNameString(ebExecutecase.getNumberString());
        ebExecutecase.setModelidLong(ebBizruleset.getModelLong());
        ebExecutecase.setBusinessmodelidLong(ebBizruleset.getBizctrlrangeidLong());
        // The count includes the downstream rules that were added, not only the selected ones.
        ebExecutecase.setRuleamountLong(ObjUtils.getLong(needSortEbBizrulesetList.size()));
        List<EbExecutecaseRule> ebExecutecaseRuleList = needSortEbBizrulesetList.stream().map(item -> {
            EbExecutecaseRule ebExecutecaseRule1 = new EbExecutecaseRule();
            ebExecutecaseRule1.setEntryidLong(GlobalIdUtil.genGlobalLongId());
            ebExecutecaseRule1.setIdLong(ebExecutecase.getIdLong());
            ebExecutecaseRule1.setBizruleidLong(item.getIdLong());
            ebExecutecaseRule1.setScopeString(item.getUsescopeString());
            return ebExecutecaseRule1;
        }).collect(Collectors.toList());
        //保存数据
        Date date = TimeServiceHelper.now();
        Long userIdLong = UserUtils.getUserId();
        DynamicObject bizruledimfilterDynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_bizruledimfilter");
        bizruledimfilterDynamicObject.set("id",ebExecutecase.getIdLong());
        bizruledimfilterDynamicObject.set("name",ebExecutecase.getNameString());
        bizruledimfilterDynamicObject.set("number",ebExecutecase.getNumberString());
        bizruledimfilterDynamicObject.set("model",ebExecutecase.getModelidLong());
        bizruledimfilterDynamicObject.set("businessmodel",ebExecutecase.getBusinessmodelidLong());
        bizruledimfilterDynamicObject.set("ruleamount",ebExecutecase.getRuleamountLong());
        bizruledimfilterDynamicObject.set("createtime",date);
        bizruledimfilterDynamicObject.set("modifytime",date);
        bizruledimfilterDynamicObject.set("creator",userIdLong);
        bizruledimfilterDynamicObject.set("modifier",userIdLong);
        DynamicObjectCollection ruleentityDynamicObjectCollection = bizruledimfilterDynamicObject.getDynamicObjectCollection("ruleentity");
        // The case is a new object, so clearing makes sure the entry rows hold only the rules
        // added below.
        ruleentityDynamicObjectCollection.clear();
        for (int i = 0; i < ebExecutecaseRuleList.size(); i++) {
            EbExecutecaseRule ebExecutecaseRule = ebExecutecaseRuleList.get(i);
            DynamicObject dynamicObject = ruleentityDynamicObjectCollection.addNew();
            dynamicObject.set("bizrule",ebExecutecaseRule.getBizruleidLong());
            dynamicObject.set("scope",ebExecutecaseRule.getScopeString());
            // Sequence numbers are 1-based and follow the sorted list order. For example, three
            // rules get seq 1, 2 and 3.
            dynamicObject.set("seq",ObjUtils.getLong(i + 1));
        }
        SaveServiceHelper.save(new DynamicObject[]{bizruledimfilterDynamicObject});
        return ebExecutecase;
    }

    /**
     * Asks the coding rule service for sizeInt numbers at once, one placeholder object per number,
     * all bound to the model. A non-positive sizeInt sends an empty list, and an empty result
     * raises the "failed" error.
     */
    public static List<Long> getRuleAutoIncrementNumberLongList(Long modelIdLong,int sizeInt) {
        if (ObjUtils.nullOrZero(modelIdLong)) {
            throw new KDBizException(ResManager.loadResFormat("请填写体系ID。","RuleErrorInfo_31","epm-eb-formplugin"));
        }
        List<DynamicObject> dynamicObjectList = new ArrayList<>(sizeInt);
        for (int i = 0; i < sizeInt; i++) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("epm_rule_auto_increment");
            dynamicObject.set("modelid",modelIdLong);
            dynamicObjectList.add(dynamicObject);
        }
        List<String> numberStringList = CodeRuleServiceUtils.getNumberStringList("epm_rule_auto_increment", dynamicObjectList);
        if (CollectionUtils.isEmpty(numberStringList)) {
            throw new KDBizException(ResManager.loadResFormat("业务规则自增序号获取失败。","RuleErrorInfo_30","epm-eb-formplugin"));
        }
        return numberStringList.stream().map(item -> {
            // A blank number in the result fails the whole batch instead of being skipped.
            if (StringUtils.isBlank(item)) {
                throw new KDBizException(ResManager.loadResFormat("业务规则自增序号获取失败。","RuleErrorInfo_30","epm-eb-formplugin"));
            }
            // Leading zeros are stripped before parsing, so a code such as "000123" becomes 123.
            // NumberUtils.isCreatable treats a leading 0 as octal, so "010" would otherwise fail
            // or parse to the wrong value. A code made only of zeros becomes empty here and is
            // rejected on the next line.
            item = item.replaceAll("^(0+)", "");
            if (!NumberUtils.isCreatable(item)) {
                throw new KDBizException(ResManager.loadResFormat("业务规则自增序号获取失败。","RuleErrorInfo_30","epm-eb-formplugin"));
            }
            return NumberUtils.createLong(item);
        }).collect(Collectors.toList());
    }

    /**
     * 获取是否是子模型
     *
     * 模型层级大于1即为子模型；
     * 子模型的规则编码前拼接模型编码，以":"分隔
     */
    public static boolean getSubModelBoolean(Long modelIdLong){
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        // A null level counts as not a sub-model; the level is compared only after the null check
        // to avoid unboxing a null.
        return modelCacheHelper.getModelobj().getLevelLong() != null
                && modelCacheHelper.getModelobj().getLevelLong() > 1;
    }

    /**
     * 按维度顺序排序公式中的非主成员
     *
     * @param formulaPojo null-排序整个公式 notnull-仅排序此公式
     */
    public static void sortFormulaPojo(RuleManageRowPojo ruleManageRowPojo, FormulaPojo formulaPojo){
        List<FormulaPojo> formulaPojoList = LambdaUtils.get(()->{
            if(formulaPojo == null){
                return ruleManageRowPojo.getFormulaPojoList();
            }else{
                return Lists.newArrayList(formulaPojo);
            }
        });
        if(CollectionUtils.isEmpty(formulaPojoList)){
            return ;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(getLeftDataSetIdLong(ruleManageRowPojo));
        // The account dimension is left out of the default ordering, so a formula without an
        // account member sorts its other members by the remaining dimensions only.
        List<Dimension> leftDimensionList = dimensionList.stream().filter(e->!SysDimensionEnum.Account.getNumber().equals(e.getNumber())).collect(Collectors.toList());
        for (FormulaPojo itemFormulaPojo : formulaPojoList) {
            //非成员赋值类型不做处理
            if(!"member".equals(itemFormulaPojo.getTypeString())){
                continue;
            }
            List<FormulaMembPojo> notMainMemberList = itemFormulaPojo.getNotMainMemberList();
            //成员为空不做处理
            if(CollectionUtils.isEmpty(notMainMemberList)){
                continue;
            }
            String currentFormulaPojoAccountMemberNumberString = notMainMemberList.stream()
                    .filter(item->SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()))
                    .map(item->item.getNumberString())
                    .findFirst()
                    .orElse(null);
            List<Dimension> rightDimensionList = LambdaUtils.get(() -> {
                if (StringUtils.isBlank(currentFormulaPojoAccountMemberNumberString)) {
                    return leftDimensionList;
                } else {
                    // With an account member present, the dimension order comes from that member's
                    // own dataset, which can differ from the left-hand dataset.
                    Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, currentFormulaPojoAccountMemberNumberString);
                    List<Dimension> rdimensionList = modelCacheHelper.getDimensionList(accountMember.getDatasetId());
                    return rdimensionList;
                }
            });
            //根据右侧报表维度顺序排序
            List<Dimension> scopeOfMemberDimensionList = rightDimensionList.stream().sorted(Comparator.comparingInt(BaseCache::getSeq)).collect(Collectors.toList());
            List<String> scopeOfMemberDimensionNumberStringList = scopeOfMemberDimensionList.stream().map(item -> item.getNumber()).collect(Collectors.toList());
            // Members whose dimension is absent from the ordering get index -1 and therefore sort
            // before all known dimensions; the sort is stable, so such members keep their relative
            // order.
            notMainMemberList = notMainMemberList.stream().sorted(Comparator.comparing(item -> scopeOfMemberDimensionNumberStringList.indexOf(item.getDimNumber()))).collect(Collectors.toList());
            itemFormulaPojo.setNotMainMemberList(notMainMemberList);
        }
    }

    /**
     * 获取数据集ID
     */
    public static Long getDatesetIdLong(Long modelIdLong, RuleManageRowPojo ruleManageRowPojo){
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        //维度公式
        if(SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())){
            // A dimension formula takes the dataset from the first formula's account member; an
            // empty formula list or an unknown member number fails here rather than returning
            // null.
            String accountMemberNumberString = ruleManageRowPojo.getFormulaPojoList().get(0).getNumberString();
            return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountMemberNumberString).getDatasetId();
        }
        //范围公式
        RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(
                ruleManageRowPojo.getRuleRangePojoList(),
                item->SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
        if(ruleRangePojo != null && !CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())){
            // Only the first member of the account range decides the dataset; an unknown member
            // yields null instead of an exception.
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, ruleRangePojo.getRuleRangMemberPojoList().get(0).getNumberString());
            if(member == null){
                return null;
            }
            return member.getDatasetId();
        }
        return null;
    }

    /***
     * 获取带自增序号的规则编码
     */
    public static String getAutoIncrementRuleNumberString(RuleManageRowPojo ruleManageRowPojo){
        // Reads the first element, so this relies on the list method returning at least one code
        // for a size of 1.
        return getAutoIncrementRuleNumberStringList(ruleManageRowPojo, 1).get(0);
    }

    /**
     * 获取基本编码（取第一个公式）
     *
     * 基本编码为编码字符串的公共部分
     */
    public static String getBaseNumberString(RuleManageRowPojo ruleManageRowPojo){
        // Only the first formula drives the code; an empty formula list fails here with an index
        // error.
        return getBaseNumberString(ruleManageRowPojo, ruleManageRowPojo.getFormulaPojoList().get(0));
    }

    /**
     * 获取带自增序号的规则编码列表
     */
    public static List<String> getAutoIncrementRuleNumberStringList(RuleManageRowPojo ruleManageRowPojo, Integer sizeInteger){
        String baseNumberString = getBaseNumberString(ruleManageRowPojo);
        // Size is taken from sizeInteger; a null argument fails on unboxing here.
        List<String> ruleNumberStringList = new ArrayList<>(sizeInteger);
        for(int i = 0;i < sizeInteger;i++){
            ruleNumberStringList.add(baseNumberString);
        }
        List<Long> ruleAutoIncrementNumberLongList = getSkipExistNumberRuleAutoIncrementNumberLongList(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()), ruleNumberStringList);
        // Every code in the batch shares the same base and differs only by its sequence number,
        // e.g. base "Account:A1:" with numbers [12, 13] yields "Account:A1:12", "Account:A1:13".
        return LambdaUtils.getList(sizeInteger,indexInteger->baseNumberString+ruleAutoIncrementNumberLongList.get(indexInteger));

    }

    /**
     * 获取规则自增序号列表（跳过已存在的编码）
     * @param modelIdLong 模型
     * @param ruleBaseNumberStringList 规则编码基础前段的列表
     */
    public static List<Long> getSkipExistNumberRuleAutoIncrementNumberLongList(Long modelIdLong, List<String> ruleBaseNumberStringList){
        // A missing model or an empty base list is treated as a failure rather than returning an
        // empty list, so callers always get exactly one number per base code.
        if(IDUtils.isEmptyLong(modelIdLong) || CollectionUtils.isEmpty(ruleBaseNumberStringList)){
            throw new KDBizException(ResManager.loadResFormat("业务规则自增序号获取失败。","RuleErrorInfo_30","epm-eb-formplugin"));
        }
        int ruleBaseNumberStringListSizeInt = ruleBaseNumberStringList.size();
        List<Long> ruleAutoIncrementNumberLongList = getRuleAutoIncrementNumberLongList(modelIdLong, ruleBaseNumberStringListSizeInt);
        List<String> ruleNumberStringList = new ArrayList<>(ruleBaseNumberStringListSizeInt);
        for(int i = 0;i < ruleBaseNumberStringListSizeInt;i++){
            // Codes pair by position: base i gets sequence number i, e.g. bases ["Account:A1:",
            // "Account:A1:"] with numbers [7, 8] give "Account:A1:7" and "Account:A1:8".
            ruleNumberStringList.add(ruleBaseNumberStringList.get(i) + ruleAutoIncrementNumberLongList.get(i));
        }
        QFilter qFilter1 = new QFilter("model", "=", modelIdLong);
        QFilter qFilter2 = new QFilter("number", "in", ruleNumberStringList);
        //是否存在重复的
        boolean existBoolean = QueryServiceHelper.exists("eb_bizruleset", new QFilter[]{qFilter1, qFilter2});
        if(existBoolean){
            //调用此方法跳过一批自增序号
            getRuleAutoIncrementNumberLongList(modelIdLong, 100);
            // The retry re-reads a fresh block of sequence numbers and checks again; it only stops
            // once none of the candidate codes exist, so a persistently colliding model keeps
            // recursing and consuming a batch of 100 numbers per round.
            return getSkipExistNumberRuleAutoIncrementNumberLongList(modelIdLong, ruleBaseNumberStringList);
        }else{
            return ruleAutoIncrementNumberLongList;
        }
    }

    /**
     * 获取基本编码
     *
     * 基本编码为编码字符串的公共部分
     */
    public static String getBaseNumberString(RuleManageRowPojo ruleManageRowPojo, FormulaPojo formulaPojo){
        String baseNumberString = getBaseNumberWithoutModelNumberString(ruleManageRowPojo, formulaPojo);
        //子模型前拼接模型编码
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
        if(getSubModelBoolean(modelIdLong)){
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
            // For a sub-model the model code is prefixed, e.g. model "M2" gives "M2:Account:A1:",
            // so codes stay distinct across models.
            return modelCacheHelper.getModelobj().getNumber() + ":" + baseNumberString;
        }else{
            return baseNumberString;
        }
    }

    /**
     * 获取基本编码（不拼接模型编码）
     */
    public static String getBaseNumberWithoutModelNumberString(RuleManageRowPojo ruleManageRowPojo, FormulaPojo formulaPojo){
        // The base code always ends with ":", so an appended sequence number follows directly,
        // e.g. dimension "Account" and formula number "A1" give "Account:A1:".
        return ruleManageRowPojo.getDimensionNumberString()+":"+formulaPojo.getNumberString()+":";
    }

    /**
     * 获取规则范围引用的成员
     */
    public static List<MemberQuoteDao> getScopeOfApplicationMemberQuoteDaoList(List<RuleManageRowPojo> ruleManageRowPojoList){
        if(CollectionUtils.isEmpty(ruleManageRowPojoList))
            return Collections.emptyList();
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojoList.get(0).getModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelIdLong);
        List<EbPeriodvariable> ebPeriodvariableList = RuleHelper.getEbPeriodvariableList(modelIdLong);

        List<List<MemberQuoteDao>> scopeOfApplicationMemberQuoteDaoList = RuleUtils.getScopeOfApplicationMemberQuoteDaoList(ruleManageRowPojoList, modelCacheHelper, memberPropCache, ebPeriodvariableList, true);
        return scopeOfApplicationMemberQuoteDaoList.stream().flatMap(item->item.stream()).collect(Collectors.toList());
    }

    /**
     * 获取规则范围引用的成员
     * @param includeRemoveBoolean 是否包括移除项 true：包括 false：不包括
     */
    public static List<List<MemberQuoteDao>> getScopeOfApplicationMemberQuoteDaoList(List<RuleManageRowPojo> ruleManageRowPojoList,
                                                                                     IModelCacheHelper modelCacheHelper,
                                                                                     MemberPropCache memberPropCache,
                                                                                     List<EbPeriodvariable> ebPeriodvariableList,
                                                                                     boolean includeRemoveBoolean){
        if(CollectionUtils.isEmpty(ruleManageRowPojoList))
            return Collections.emptyList();
        List<List<MemberQuoteDao>> memberQuoteDaoListList = new LinkedList<>();
        Long modelIdLong = modelCacheHelper.getModelobj().getId();
        for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList){
            List<MemberQuoteDao> memberQuoteDaoList = new LinkedList<>();
            // The inner list is added before any filtering, so the result always has one entry per
            // rule row, in input order, even when a row has no range.
            memberQuoteDaoListList.add(memberQuoteDaoList);
            Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap();
            Long businessModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());
            Long ruleIdLong = ObjUtils.getLong(ruleManageRowPojo.getIdString());
            List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
            if(CollectionUtils.isEmpty(ruleRangePojoList))
                continue;
            for (RuleRangePojo ruleRangePojo : ruleRangePojoList){
                List<List<RuleRangMemberPojo>> ruleRangMemberPojoListList = Lists.newArrayListWithExpectedSize(2);
                ruleRangMemberPojoListList.add(ruleRangePojo.getRuleRangMemberPojoList());
                if(includeRemoveBoolean){
                    // Removed range members are reported as references too when requested, since
                    // the member is still named by the rule.
                    ruleRangMemberPojoListList.add(ruleRangePojo.getRemoveRuleRangMemberPojoList());
                }
                for(List<RuleRangMemberPojo> ruleRangMemberPojoList : ruleRangMemberPojoListList){
                    if(CollectionUtils.isEmpty(ruleRangMemberPojoList))
                        continue;
                    Dimension dimension = dimensionMap.get(ruleRangePojo.getNumberString());
                    for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList){
                        if (Boolean.TRUE.equals(ruleRangMemberPojo.getPropBoolean())){
                            // 属性
                            RuleRangMemberPojo propRuleRangMemberPojo = ruleRangMemberPojo.getPropRuleRangMemberPojo();
                            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(ruleRangePojo.getNumberString(), propRuleRangMemberPojo.getNumberString(), ruleRangMemberPojo.getNumberString());
                            memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, businessModelIdLong, dimension.getId(),propertyValue.getId(), MemberTypeEnum.ATTRIBUTEVALUE, MemberQuoteResourceEnum.BizRule,ruleIdLong));
                        } else if (Boolean.TRUE.equals(ruleRangMemberPojo.getVariable())){
                            // 转储期间变量
                            Long dimensionIdLong = dimension.getId();
                            for (EbPeriodvariable ebPeriodvariable : ebPeriodvariableList) {
                                if(!dimensionIdLong.equals(ebPeriodvariable.getDimensionidLong())){
                                    continue;
                                }
                                // Besides the variable that matches by number, every "@BaseY"
                                // variable on the same dimension is also recorded, so one variable
                                // entry can produce two references.
                                if(ebPeriodvariable.getNumberString().equals(ruleRangMemberPojo.getNumberString())){
                                    memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, businessModelIdLong, dimension.getId(),ebPeriodvariable.getIdLong(), MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.BizRule,ruleIdLong));
                                } else if ("@BaseY".equals(ebPeriodvariable.getNumberString())){
                                    // 同维度的@BaseY变量也记为引用
                                    memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, businessModelIdLong, dimension.getId(),ebPeriodvariable.getIdLong(), MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.BizRule,ruleIdLong));
                                }
                            }
                        } else {
                            // 成员
                            Long viewId = IDUtils.toLong(ruleRangMemberPojo.getViewIdString());
                            Member member = modelCacheHelper.getMember(dimension.getNumber(), viewId, ruleRangMemberPojo.getNumberString());
                            // Members that no longer resolve in the cache are skipped silently
                            // rather than failing the whole list.
                            if(member != null) {
                                MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelIdLong, businessModelIdLong, dimension.getId(), member.getId(), MemberQuoteResourceEnum.BizRule,ruleIdLong);
                                // The view id is stored alongside the reference so the same member
                                // seen through different views can be told apart later.
                                RuleFunctionUtils.putMemberQuoteViewMap(member.getId(),viewId,memberQuoteDao);
                                memberQuoteDaoList.add(memberQuoteDao);
                            }
                        }
                    }
                }
            }
        }
        return memberQuoteDaoListList;
    }

    /**
     * 获取公式引用的成员
     */
    public static List<MemberQuoteDao> getFormulaMemberQuoteDaoList(List<RuleManageRowPojo> ruleManageRowPojoList){
        // Unlike the scope variant, there is no empty-list guard, so a null or empty list fails
        // here; the model of the first row is assumed for all rows.
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojoList.get(0).getModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        List<EbPeriodvariable> ebPeriodvariableList = RuleHelper.getEbPeriodvariableList(modelIdLong);
        Map<Long, Map<String, Long>> dimIdVarNumberVarIdMap = DimensionViewServiceHelper.getInstance().queryDimViewMap(modelIdLong);
        List<List<MemberQuoteDao>> formulaMemberQuoteDaoListList = getFormulaMemberQuoteDaoList(ruleManageRowPojoList, modelCacheHelper, ebPeriodvariableList, dimIdVarNumberVarIdMap);
        return formulaMemberQuoteDaoListList.stream().flatMap(item->item.stream()).collect(Collectors.toList());
    }

    /**
     * 获取规则表达式成员引用关系集合
     *
     * @param ruleManageRowPojoList
     * @param modelCacheHelper
     * @param ebPeriodvariableList
     * @param dimViewMap
     * @return
     */
    public static List<List<MemberQuoteDao>> getFormulaMemberQuoteDaoList(List<RuleManageRowPojo> ruleManageRowPojoList, IModelCacheHelper modelCacheHelper, List<EbPeriodvariable> ebPeriodvariableList, Map<Long, Map<String, Long>> dimViewMap) {
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return Collections.emptyList();
        }
        List<List<MemberQuoteDao>> memberQuoteDaoListList = new ArrayList<>(16);
        Long modelIdLong = modelCacheHelper.getModelobj().getId();
        for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
            List<MemberQuoteDao> memberQuoteDaoList = new LinkedList<>();
            // The list is added before any check that may skip the row, which is what keeps the
            // result aligned with the input rows.
            memberQuoteDaoListList.add(memberQuoteDaoList);

            Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap();
            Dimension mainDimension = dimensionMap.get(ruleManageRowPojo.getDimensionNumberString());
            // A row whose dimension number is not in the model gets no quotes, and its empty list
            // stays in the result.
            if (mainDimension == null) {
                continue;
            }
            Long businessModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());

            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                continue;
            }

            Long ruleIdLong = ObjUtils.getLong(ruleManageRowPojo.getIdString());
            for (FormulaPojo formulaPojo : formulaPojoList) {
                if (formulaPojo == null || StringUtils.isBlank(formulaPojo.getTypeString())) {
                    continue;
                }
                // Besides "member" and "function", any other formula type adds nothing to the
                // quote list.
                if ("member".equals(formulaPojo.getTypeString())) {
                    Long viewId = IDUtils.toLong(formulaPojo.getViewIdString());
                    //公式主维度
                    Member member = modelCacheHelper.getMember(mainDimension.getNumber(), viewId, formulaPojo.getNumberString());
                    if (member != null) {
                        MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                mainDimension.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong);
                        // Each quote is registered with the view it was resolved under. The same
                        // member id can then be found again through that view.
                        RuleFunctionUtils.putMemberQuoteViewMap(member.getId(), viewId, memberQuoteDao);
                        memberQuoteDaoList.add(memberQuoteDao);
                    }

                    //公式除主维度外的其他维度
                    List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
                    if (CollectionUtils.isEmpty(notMainMemberList)) {
                        continue;
                    }
                    for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                        // Entries whose member id is not a number string are skipped before any
                        // dimension or member lookup.
                        if (formulaMembPojo == null || !NumberUtils.isCreatable(formulaMembPojo.getMemberIdString())) {
                            continue;
                        }
                        Dimension notMainDimension = dimensionMap.get(formulaMembPojo.getDimNumber());
                        if (notMainDimension == null) {
                            continue;
                        }
                        // 判断是否为可变维成员
                        if (Boolean.TRUE.equals(formulaMembPojo.isVariable())) {
                            Long dimensionIdLong = notMainDimension.getId();
                            // This match calls equals on each variable's number, so a variable
                            // with a null number would throw here.
                            EbPeriodvariable ebPeriodvariable = LambdaUtils.getTarget(ebPeriodvariableList, item -> dimensionIdLong.equals(item.getDimensionidLong())
                                    && item.getNumberString().equals(formulaMembPojo.getNumberString()));
                            if (ebPeriodvariable == null) {
                                continue;
                            }
                            MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                    notMainDimension.getId(), ebPeriodvariable.getIdLong(), MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.BizRule, ruleIdLong);
                            memberQuoteDaoList.add(memberQuoteDao);
                            continue;
                        }
                        Long _viewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
                        // This reuses the variable from the main-dimension lookup. It is
                        // reassigned on each pass, so it no longer holds the main-dimension member
                        // afterwards.
                        member = modelCacheHelper.getMember(notMainDimension.getNumber(), _viewId, formulaMembPojo.getNumberString());
                        if (member != null) {
                            MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                    notMainDimension.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong);
                            RuleFunctionUtils.putMemberQuoteViewMap(member.getId(), _viewId, memberQuoteDao);
                            memberQuoteDaoList.add(memberQuoteDao);
                        }
                    }

                    //公式类型函数
                } else if ("function".equals(formulaPojo.getTypeString())) {
                    //如果是使用新的函数公式，应该使用新的类型，解析出具体的函数实体，然后将实体中需要保存的成员在返回
                    if(formulaPojo.isNewFun()) {
                        // The rule id is set on the formula before it is converted to a function
                        // object.
                        formulaPojo.setRuleId(ruleIdLong);
                        IRuleFunction iRuleFunction = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, formulaPojo);
                        List<MemberQuoteDao> funQuoteList = iRuleFunction.genFunctionRefQuote(modelIdLong, businessModelIdLong, ruleIdLong, dimViewMap);
                        if (funQuoteList != null) {
                            memberQuoteDaoList.addAll(funQuoteList);
                        }
                    }

                    //其他老的函数公式
                    List<FormulaPojo> subFormulaPojoList = formulaPojo.getSubFormulaPojoList();
                    if (CollectionUtils.isEmpty(subFormulaPojoList)) {
                        continue;
                    }
                    String toolEnumKeyString = formulaPojo.getToolEnumKeyString();
                    if (RuleFunctionEnum.IsChild.name().equals(toolEnumKeyString)) {
                        // IsChild is only handled when there are exactly six sub-formulas. Index 2
                        // must be the dimension, given as an "indivisible" token, and index 4 must
                        // be the member. Any other shape is skipped.
                        if (subFormulaPojoList.size() != 6) {
                            continue;
                        }
                        FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
                        if (!"indivisible".equals(dimensionFormulaPojo.getTypeString())) {
                            continue;
                        }
                        FormulaPojo memberFormulaPojo = subFormulaPojoList.get(4);
                        if (!"member".equals(memberFormulaPojo.getTypeString())) {
                            continue;
                        }
                        // The dimension lookup result is used without a null check. An unknown
                        // dimension number would throw at the next line.
                        Dimension dimension = dimensionMap.get(dimensionFormulaPojo.getNumberString());
                        Long viewId = IDUtils.toLong(memberFormulaPojo.getViewIdString());
                        Member member = modelCacheHelper.getMember(dimension.getNumber(), viewId, memberFormulaPojo.getNumberString());
                        if (member != null) {
                            MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                    dimension.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong);
                            RuleFunctionUtils.putMemberQuoteViewMap(member.getId(), viewId, memberQuoteDao);
                            memberQuoteDaoList.add(memberQuoteDao);
                        }
                    } else if (RuleFunctionEnum.Count.name().equals(toolEnumKeyString)) {
                        // Count needs at least six sub-formulas. Its dimension is at index 2, and
                        // every "member" entry from index 4 onward is treated as a member
                        // reference.
                        if (subFormulaPojoList.size() < 6) {
                            continue;
                        }
                        FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
                        if (!"indivisible".equals(dimensionFormulaPojo.getTypeString())) {
                            continue;
                        }
                        for (int i = 4; i < subFormulaPojoList.size(); i++) {
                            FormulaPojo memberFormulaPojo = subFormulaPojoList.get(i);
                            if (!"member".equals(memberFormulaPojo.getTypeString())) {
                                continue;
                            }
                            String memberNumberString = memberFormulaPojo.getNumberString();
                            if (StringUtils.isBlank(memberNumberString)) {
                                continue;
                            }
                            // A member number here carries a trailing dot-separated suffix, which
                            // is stripped before the lookup. For example, "A100.x" gives "A100",
                            // and "A.B.x" gives "A.B". With no dot at all, the substring length
                            // becomes -1 and substring throws.
                            String[] memberNumberRangeStringArray = memberNumberString.split("\\.");
                            if (ArrayUtils.isEmpty(memberNumberRangeStringArray)) {
                                continue;
                            }
                            String realMemberNumberString = memberNumberString.substring(0, memberNumberString.length() - memberNumberRangeStringArray[memberNumberRangeStringArray.length - 1].length() - 1);
                            Dimension dimension = dimensionMap.get(dimensionFormulaPojo.getNumberString());
                            Long viewId = IDUtils.toLong(memberFormulaPojo.getViewIdString());
                            Member member = modelCacheHelper.getMember(dimension.getNumber(), viewId, realMemberNumberString);
                            if (member != null) {
                                MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                        dimension.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong);
                                RuleFunctionUtils.putMemberQuoteViewMap(member.getId(), viewId, memberQuoteDao);
                                memberQuoteDaoList.add(memberQuoteDao);
                            }
                        }
                    } else if (RuleFunctionEnum.RecognitionP.name().equals(toolEnumKeyString) || RuleFunctionEnum.RecognitionPC.name().equals(toolEnumKeyString) || RuleFunctionEnum.RecognitionSP.name().equals(toolEnumKeyString)) {
                        // The recognition functions always resolve their main members in the
                        // Account dimension. If the model has no Account dimension, accountDim is
                        // null and the getNumber call inside the loop throws.
                        Dimension accountDim = dimensionMap.get(SysDimensionEnum.Account.getNumber());
                        for (FormulaPojo subFormulaPojo : subFormulaPojoList) {
                            if (subFormulaPojo == null || !"member".equals(subFormulaPojo.getTypeString())) {
                                continue;
                            }
                            //取出公式成员主维度
                            Long viewId = IDUtils.toLong(subFormulaPojo.getViewIdString());
                            Member member = modelCacheHelper.getMember(accountDim.getNumber(), viewId, subFormulaPojo.getNumberString());
                            if (member != null) {
                                MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                        accountDim.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong);
                                RuleFunctionUtils.putMemberQuoteViewMap(member.getId(), viewId, memberQuoteDao);
                                memberQuoteDaoList.add(memberQuoteDao);
                            }
                            //取出除外维度的成员
                            List<FormulaMembPojo> notMainMemberList = subFormulaPojo.getNotMainMemberList();
                            if (CollectionUtils.isEmpty(notMainMemberList)) {
                                continue;
                            }
                            // Unlike the "member" branch above, these entries get no null or
                            // numeric-id check and no variable-member handling.
                            for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                                Dimension dimension = dimensionMap.get(formulaMembPojo.getDimNumber());
                                if (dimension == null) {
                                    continue;
                                }
                                Long _viewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
                                member = modelCacheHelper.getMember(dimension.getNumber(), _viewId, formulaMembPojo.getNumberString());
                                if (member != null) {
                                    MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                            dimension.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong);
                                    RuleFunctionUtils.putMemberQuoteViewMap(member.getId(), _viewId, memberQuoteDao);
                                    memberQuoteDaoList.add(memberQuoteDao);
                                }
                            }
                        }
                    }
                }
            }
        }

        return memberQuoteDaoListList;
    }

    /**
     * 获取模型下所有规则中引用的成员集合，整理为成员引用关系集合
     *
     * @param ruleManageRowPojoList
     * @return
     */
    public static List<MemberQuoteDao> getMemberQuoteDaoList(List<RuleManageRowPojo> ruleManageRowPojoList) {

        if(CollectionUtils.isEmpty(ruleManageRowPojoList)){
            return null;
        }
        //规则和报表应用范围的成员集合
        List<MemberQuoteDao> scopeOfApplicationMemberQuoteDaoList = getScopeOfApplicationMemberQuoteDaoList(ruleManageRowPojoList);

        //规则表达式中的成员集合
        List<MemberQuoteDao> formulaMemberQuoteDaoList = getFormulaMemberQuoteDaoList(ruleManageRowPojoList);

        List<MemberQuoteDao> memberQuoteDaoList = new LinkedList<>();

        if (CollectionUtils.isNotEmpty(scopeOfApplicationMemberQuoteDaoList)) {
            memberQuoteDaoList.addAll(scopeOfApplicationMemberQuoteDaoList);
        }
        if (CollectionUtils.isNotEmpty(formulaMemberQuoteDaoList)) {
            memberQuoteDaoList.addAll(formulaMemberQuoteDaoList);
        }

        return memberQuoteDaoList;
    }

    /**
     * 保存
     * 先检查并重新组织规则，再汇总并保存规则相关数据
     *
     * @param ruleManageRowPojoList
     */
    public static void saveRuleManageRowPojoList(List<RuleManageRowPojo> ruleManageRowPojoList) {
        ModelPojo modelPojo = new ModelPojo();
        modelPojo.setRuleManageRowPojoList(ruleManageRowPojoList);
        // A null first argument is passed for the check step.
        checkAndReorganize(null, modelPojo);

        RuleGatherPojo ruleGatherPojo = getRuleGatherPojo(ruleManageRowPojoList);

        saveRuleGatherPojo(ruleGatherPojo);
    }

    /**
     * Builds every persisted form of the given rows: the rule objects, the formula-member objects,
     * the function-derived member objects, the function objects and the member quotes. All of them
     * are wrapped in a single audit model so each extractor reads the same rows.
     */
    public static RuleGatherPojo getRuleGatherPojo(List<RuleManageRowPojo> ruleManageRowPojoList) {
        RuleAuditPojo ruleAuditPojo = new RuleAuditPojo();
        ModelPojo modelPojo = new ModelPojo();
        modelPojo.setRuleManageRowPojoList(ruleManageRowPojoList);

        ruleAuditPojo.setModelPojo(modelPojo);

        List<DynamicObject> ruleDojList = getRuleDynamicObjectList(ruleAuditPojo);
        List<DynamicObject> formulaMemberDojList = getFormulaMemberDynamicObjectList(ruleAuditPojo);
        List<DynamicObject> formulaMemberDojByFunction = getFormulaMemberDojByFunction(ruleAuditPojo);
        // getFunctionList is streamed directly, so this relies on it never being null once the
        // extractors above have run.
        List<DynamicObject> functionDojList = ruleAuditPojo.getFunctionList().stream().map(item -> item.toDynamicObj()).collect(Collectors.toList());

        List<MemberQuoteDao> memberQuoteDaoList = getMemberQuoteDaoList(ruleAuditPojo);

        RuleGatherPojo ruleGatherPojo = new RuleGatherPojo();
        ruleGatherPojo.setRuleDojList(ruleDojList);
        ruleGatherPojo.setFormulaMemberDojList(formulaMemberDojList);
        ruleGatherPojo.setFormulaMemberDojByFunction(formulaMemberDojByFunction);
        ruleGatherPojo.setFunctionDojList(functionDojList);
        ruleGatherPojo.setMemberQuoteDaoList(memberQuoteDaoList);
        return ruleGatherPojo;
    }

    /**
     * Saves each non-empty group synchronously, in this order: rules, formula members, functions,
     * function-derived members. A null gather object is ignored.
     */
    public static void saveRuleGatherPojo(RuleGatherPojo ruleGatherPojo) {
        if (ruleGatherPojo == null) {
            return;
        }

        if (CollectionUtils.isNotEmpty(ruleGatherPojo.getRuleDojList())) {
            SaveServiceHelper.save(ruleGatherPojo.getRuleDojList().toArray(new DynamicObject[0]));
        }

        if (CollectionUtils.isNotEmpty(ruleGatherPojo.getFormulaMemberDojList())) {
            SaveServiceHelper.save(ruleGatherPojo.getFormulaMemberDojList().toArray(new DynamicObject[0]));
        }

        if (CollectionUtils.isNotEmpty(ruleGatherPojo.getFunctionDojList())) {
            SaveServiceHelper.save(ruleGatherPojo.getFunctionDojList().toArray(new DynamicObject[0]));

        }

        if (CollectionUtils.isNotEmpty(ruleGatherPojo.getFormulaMemberDojByFunction())) {
            SaveServiceHelper.save(ruleGatherPojo.getFormulaMemberDojByFunction().toArray(new DynamicObject[0]));
        }

        if (CollectionUtils.isNotEmpty(ruleGatherPojo.getMemberQuoteDaoList())) {
            // Member quotes are saved asynchronously on a shared pool through a dispatched service
            // call. That save may finish after this method returns, and its failures do not reach
            // the caller.
            EpmThreadPools.CommPools.execute(() -> {
                DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{ruleGatherPojo.getMemberQuoteDaoList()});
            });
        }
    }

    /**
     * Converts each member in order, one DTO per member. Passing no members yields an empty list,
     * and a null array throws.
     */
    public static List<FormulaMemberDto> getFormulaMemberDtoList(IModelCacheHelper modelCacheHelper, Member... memberArray) {
        List<FormulaMemberDto> formulaMemberDtoList = new ArrayList<>(10);
        for (Member member : memberArray) {
            FormulaMemberDto formulaMemberDto = memberToFormulaMemberDto(member, modelCacheHelper);
            formulaMemberDtoList.add(formulaMemberDto);
        }
        return formulaMemberDtoList;
    }

    public static FormulaMemberDto memberToFormulaMemberDto(Member member, IModelCacheHelper modelCacheHelper) {
        FormulaMemberDto formulaMemberDto = new FormulaMemberDto();
        formulaMemberDto.setId(member.getId());
        formulaMemberDto.setNumber(member.getNumber());
        formulaMemberDto.setLongNumber(member.getLongNumber());
        formulaMemberDto.setName(member.getName());
        formulaMemberDto.setDimNumber(member.getDimension().getNumber());
        formulaMemberDto.setDimShortNumber(member.getDimension().getShortNumber());
        // Only view members get view fields. Plain members leave the view id and view number
        // unset.
        if (member instanceof ViewMember) {
            Long viewId = ((ViewMember) member).getViewId();
            formulaMemberDto.setViewId(viewId);
            formulaMemberDto.setViewNumber(getViewNumber(modelCacheHelper, formulaMemberDto.getDimNumber(), viewId));
        }
        return formulaMemberDto;
    }

    /**
     * rulepojo对象转化成业务规则实体
     * 该方法的作用是根据业务规则对象获取用到到成员
     */
    public static List<DynamicObject> getFormulaMemberDojByFunction(RuleAuditPojo ruleAuditPojo) {

        List<DynamicObject> formulaMemberDynamicObjectList = new ArrayList<>(16);

        List<IRuleFunction> functionList = ruleAuditPojo.getFunctionList();

        // Rows are keyed by their id string parsed to Long; two rows with the same id make toMap
        // throw IllegalStateException.
        Map<Long, RuleManageRowPojo> ruleManageRowPojoMap = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList().stream()
                .collect(Collectors.toMap(item -> ObjUtils.getLong(item.getIdString()), item -> item));

        for (IRuleFunction ruleFunction : functionList) {

            RuleFunctionEnum functionEnum = RuleFunctionEnum.getFunctionEnumByName(ruleFunction.getFunctionName());
            Map<String, Object> allValues = ruleFunction.getAllVals();

            // The row can be null when no row matches the function's rule id; it is read in
            // formulaMemberPojoToDoj only when reference members exist.
            RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoMap.get(ruleFunction.getBizRuleId());

            // Each recognition branch parses the "account" JSON into a member, records its
            // generated memberkey back into the function's values as "accountmemberkey", and tags
            // the row with the FINANCE aggregation type.
            if (RuleFunctionEnum.RecognitionP == functionEnum) {
                String account = (String) allValues.get("account");
                FormulaMemberPojo accountMemberPojo = JsonUtils.readValue(account, FormulaMemberPojo.class);
                accountMemberPojo.setRuleId(ruleFunction.getBizRuleId());
                DynamicObject bizruleformulaaccDynamicObject = formulaMemberPojoToDoj(ruleManageRowPojo, accountMemberPojo);
                allValues.put("accountmemberkey", bizruleformulaaccDynamicObject.getString("memberkey"));
                bizruleformulaaccDynamicObject.set("aggtype", AggType.FINANCE.getIndex());
                formulaMemberDynamicObjectList.add(bizruleformulaaccDynamicObject);
            } else if (RuleFunctionEnum.RecognitionSP == functionEnum) {
                String account = (String) allValues.get("account");
                FormulaMemberPojo accountMemberPojo = JsonUtils.readValue(account, FormulaMemberPojo.class);
                accountMemberPojo.setRuleId(ruleFunction.getBizRuleId());
                DynamicObject bizruleformulaaccDynamicObject = formulaMemberPojoToDoj(ruleManageRowPojo, accountMemberPojo);
                allValues.put("accountmemberkey", bizruleformulaaccDynamicObject.getString("memberkey"));
                bizruleformulaaccDynamicObject.set("aggtype", AggType.FINANCE.getIndex());
                formulaMemberDynamicObjectList.add(bizruleformulaaccDynamicObject);
            } else if (RuleFunctionEnum.RecognitionPC == functionEnum) {
                String account = (String) allValues.get("account");
                FormulaMemberPojo accountMemberPojo = JsonUtils.readValue(account, FormulaMemberPojo.class);
                accountMemberPojo.setRuleId(ruleFunction.getBizRuleId());
                DynamicObject bizruleformulaaccDynamicObject = formulaMemberPojoToDoj(ruleManageRowPojo, accountMemberPojo);
                allValues.put("accountmemberkey", bizruleformulaaccDynamicObject.getString("memberkey"));
                bizruleformulaaccDynamicObject.set("aggtype", AggType.FINANCE.getIndex());
                formulaMemberDynamicObjectList.add(bizruleformulaaccDynamicObject);

                // RecognitionPC also stores the return-period member, keeping the default
                // aggregation type from the new object.
                String returnperiod = (String) allValues.get("returnperiod");
                FormulaMemberPojo returnperiodMemberPojo = JsonUtils.readValue(returnperiod, FormulaMemberPojo.class);
                returnperiodMemberPojo.setRuleId(ruleFunction.getBizRuleId());
                DynamicObject doj = formulaMemberPojoToDoj(ruleManageRowPojo, returnperiodMemberPojo);
                allValues.put("returnperiodmemberkey", doj.getString("memberkey"));
                formulaMemberDynamicObjectList.add(doj);

            } else if (RuleFunctionEnum.YearValue == functionEnum) {
                String account = (String) allValues.get("account");
                FormulaMemberPojo accountMemberPojo = JsonUtils.readValue(account, FormulaMemberPojo.class);
                accountMemberPojo.setRuleId(ruleFunction.getBizRuleId());
                DynamicObject bizruleformulaaccDynamicObject = formulaMemberPojoToDoj(ruleManageRowPojo, accountMemberPojo);
                // YearValue account members use the YEARVALUE aggregation type instead of FINANCE.
                bizruleformulaaccDynamicObject.set("aggtype", AggType.YEARVALUE.getIndex());
                allValues.put("accountmemberkey", bizruleformulaaccDynamicObject.getString("memberkey"));
                formulaMemberDynamicObjectList.add(bizruleformulaaccDynamicObject);

            } else if (RuleFunctionEnum.Member == functionEnum
                    || RuleFunctionEnum.Left == functionEnum
                    || RuleFunctionEnum.Right == functionEnum
                    || RuleFunctionEnum.Concat == functionEnum) {
                String dimGroupStr = (String) allValues.get(FunctionItemEnum.DIMGROUP.getKey());
                // Dimension-group parameters are optional for these functions; blank values add no
                // member row and no memberkey entry.
                if (StringUtils.isNotBlank(dimGroupStr)) {
                    FormulaMemberPojo dimGroupMemberPojo = JsonUtils.readValue(dimGroupStr, FormulaMemberPojo.class);
                    dimGroupMemberPojo.setRuleId(ruleFunction.getBizRuleId());
                    DynamicObject bizruleformulaaccDynamicObject = formulaMemberPojoToDoj(ruleManageRowPojo, dimGroupMemberPojo);
                    bizruleformulaaccDynamicObject.set("aggtype", AggType.SUM.getIndex());
                    allValues.put("dimgroupmemberkey", bizruleformulaaccDynamicObject.getString("memberkey"));
                    formulaMemberDynamicObjectList.add(bizruleformulaaccDynamicObject);
                }

                String dimGroup2Str = (String) allValues.get(FunctionItemEnum.DIMGROUP2.getKey());
                if (StringUtils.isNotBlank(dimGroup2Str)) {
                    FormulaMemberPojo dimGroupMemberPojo = JsonUtils.readValue(dimGroup2Str, FormulaMemberPojo.class);
                    dimGroupMemberPojo.setRuleId(ruleFunction.getBizRuleId());
                    DynamicObject bizruleformulaaccDynamicObject = formulaMemberPojoToDoj(ruleManageRowPojo, dimGroupMemberPojo);
                    bizruleformulaaccDynamicObject.set("aggtype", AggType.SUM.getIndex());
                    allValues.put("dimgroup2memberkey", bizruleformulaaccDynamicObject.getString("memberkey"));
                    formulaMemberDynamicObjectList.add(bizruleformulaaccDynamicObject);
                }
            }
            // allValues is written back so the added memberkey entries persist on the function.
            ruleFunction.setAllVals(allValues);
        }

        // Returns one unsaved eb_bizrulesetacc object per referenced member, in function order;
        // functions of other types contribute nothing.
        return formulaMemberDynamicObjectList;
    }

    /**
     * Builds one unsaved eb_bizrulesetacc object with a fresh global id; the reference dimensions
     * are stored as JSON in "dimenstionjsonfix", as "[]" when there are none.
     */
    public static DynamicObject formulaMemberPojoToDoj(RuleManageRowPojo ruleManageRowPojo,
                                                       FormulaMemberPojo accountMemberPojo) {
        DynamicObject bizruleformulaaccDynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_bizrulesetacc");
        bizruleformulaaccDynamicObject.set("id", DBServiceHelper.genGlobalLongId());
        bizruleformulaaccDynamicObject.set("memberkey", accountMemberPojo.getMemberKey());
        bizruleformulaaccDynamicObject.set("ruleid", accountMemberPojo.getRuleId());
        bizruleformulaaccDynamicObject.set("memberid", accountMemberPojo.getMainDimMemberId());
        // isleft is always set to '0' here.
        bizruleformulaaccDynamicObject.set("isleft", '0');

        List<FormulaMemberDto> formulaMemberDtoList = new ArrayList<>(16);

        List<DimMemberPojo> refDimMembers = accountMemberPojo.getRefDimMembers();
        if (CollectionUtils.isNotEmpty(refDimMembers)) {
            // The model cache is opened only when reference members exist, so a null row is
            // tolerated for members without references.
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(
                    ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
            // The views returned for the business model are discarded; only the call itself
            // happens here.
            modelCacheHelper.getViewsByBusModel(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));

            for (DimMemberPojo dimMember : refDimMembers) {
                // Each reference member is looked up by dimension number, view id and member
                // number in the model cache.
                Member member = modelCacheHelper.getMember(dimMember.getDimNumber(), dimMember.getViewId(), dimMember.getNumber());
                formulaMemberDtoList.add(memberToFormulaMemberDto(member, modelCacheHelper));
            }
        }
        bizruleformulaaccDynamicObject.set("dimenstionjsonfix", SerializationUtils.toJsonString(formulaMemberDtoList));
        return bizruleformulaaccDynamicObject;
    }

    /**
     * 校验规则适用范围中的维度是否已选择成员
     *
     * @return DynamicAlertPojo 提示对象
     */
    public static DynamicAlertPojo checkRange(ModelPojo modelPojo) {

        // 不包含关联维度的信息
        List<String> dimensionTipStringList = new ArrayList<>(16);

        for (int i = 0; i < modelPojo.getRuleManageRowPojoList().size(); i++) {

            RuleManageRowPojo ruleManageRowPojo = modelPojo.getRuleManageRowPojoList().get(i);
            // Read-only rows are skipped entirely and keep their order number unchanged.
            if (Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
                continue;
            }
            // A missing or non-positive order number is replaced by the 1-based list position so
            // the message can name a row, e.g. index 2 becomes row 3.
            if (ruleManageRowPojo.getOrderNumberInteger() == null || ruleManageRowPojo.getOrderNumberInteger() <= 0) {
                ruleManageRowPojo.setOrderNumberInteger(i + 1);
            }

            Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
            Set<String> dimensionNumberStringSet = getDimensionNumberStringSet(modelIdLong, ruleManageRowPojo.getDimensionNumberString(), ruleManageRowPojo);
            // A null or empty set means every required range dimension already has a member, so
            // the row adds no message.
            if (dimensionNumberStringSet == null || dimensionNumberStringSet.isEmpty()) {
                continue;
            }

            // 拼接维度名称
            String dimensionTipString = dimensionNumberStringSet.stream()
                    .map(item -> modelCacheHelper.getDimension(item).getName())
                    .collect(Collectors.joining(","));

            // Produces one message line per row, listing the unselected dimension names separated
            // by commas.
            dimensionTipStringList.add(ResManager.loadResFormat(
                    "第%1行规则适用范围中%2未选择成员。请先选择成员。",
                    "RuleErrorInfo_57", "epm-eb-formplugin",
                    ruleManageRowPojo.getOrderNumberInteger(), dimensionTipString));
        }

        // Returns null rather than an empty alert when every row passes.
        if (CollectionUtils.isEmpty(dimensionTipStringList)) {
            return null;
        }
        DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();

        dynamicAlertPojo.setTitleString(ResManager.loadResFormat("提醒信息", "RuleErrorInfo_36", "epm-eb-formplugin"));
        dynamicAlertPojo.setMessageString(String.join("\n", dimensionTipStringList));
        // The operation type "know" marks the alert as an acknowledgement only.
        dynamicAlertPojo.setOperationTypeString("know");

        return dynamicAlertPojo;
    }

    /**
     * 规则公式校验范围是否存在关联维度
     *
     * @param modelIdLong                模型id
     * @param mainDimensionNumberString  主维度编码
     * @param ruleManageRowPojo          规则管理记录
     */
    public static  List<CheckRangeItemPojo> getCheckRangeItemPojoList(Long modelIdLong, String mainDimensionNumberString, RuleManageRowPojo ruleManageRowPojo) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        // 是账户维度
        boolean accountDimensionBoolean = SysDimensionEnum.Account.getNumber().equals(mainDimensionNumberString);
        // 规则适用范围
        List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();

        // 左侧公式取值关联的账户维度
        String leftAccountMemberNumberString = LambdaUtils.get(() -> {
            if (accountDimensionBoolean) {
                List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
                if (CollectionUtils.isEmpty(formulaPojoList)) {
                    return null;
                }
                FormulaPojo formulaPojo = formulaPojoList.get(0);
                if (formulaPojo == null) {
                    return null;
                }
                return formulaPojo.getNumberString();
            }
            RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleRangePojoList, item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
            if (ruleRangePojo == null) {
                return null;
            }
            RuleRangMemberPojo ruleRangMemberPojo = LambdaUtils.getTarget(ruleRangePojo.getRuleRangMemberPojoList(), item -> item != null);
            if (ruleRangMemberPojo == null) {
                return null;
            }
            return ruleRangMemberPojo.getNumberString();
        });

        // 左侧账户取值
        Member leftAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, leftAccountMemberNumberString);

        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        List<CheckRangeItemPojo> checkRangeItemPojoList = Lists.newArrayList();

        // Scanning starts at index 2, so the first two formula entries are never checked here;
        // only right-hand items are compared with the left account's dataset dimensions.
        for (int j = 2; j < formulaPojoList.size(); j++) {
            FormulaPojo formulaPojo = formulaPojoList.get(j);
            // 是YearValue函数
            boolean yearValueFunc = "function".equals(formulaPojo.getTypeString()) && RuleFunctionEnum.YearValue.getName().equals(formulaPojo.getToolEnumKeyString());
            // 部分公式是关联取值函数
            boolean relationFunc = "function".equals(formulaPojo.getTypeString()) && RuleFunctionEnum.isRelationFunction(formulaPojo.getToolEnumKeyString());

            boolean isMember = "member".equals(formulaPojo.getTypeString());
            boolean checkFlag = isMember || yearValueFunc || relationFunc;
            if (checkFlag) {
                List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
                if (yearValueFunc) {
                    // 取第三个参数的非主维度成员
                    notMainMemberList = formulaPojo.getSubFormulaPojoList().get(2).getNotMainMemberList();
                }
                List<FormulaMembPojo> finalNotMainMemberList = notMainMemberList;
                // 获取右侧账户取值
                Member rightAccountMember = LambdaUtils.get(() -> {
                    if (accountDimensionBoolean) {
                        return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, formulaPojo.getNumberString());
                    }
                    if (CollectionUtils.isEmpty(finalNotMainMemberList)) {
                        return null;
                    }
                    FormulaMembPojo formulaMembPojo = LambdaUtils.getTarget(finalNotMainMemberList, item -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));
                    if (formulaMembPojo == null) {
                        return null;
                    }
                    return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, formulaMembPojo.getNumberString());
                });

                // When no account can be read from the right-hand item, the left account stands
                // in, so the check compares the left dataset with itself.
                if (rightAccountMember == null) {
                    rightAccountMember = leftAccountMember;
                }

                // 校验维度：左侧账户取值的维度 交叉 右侧账户取值维度
                List<Dimension> leftDimensionList = modelCacheHelper.getDimensionList(leftAccountMember.getDatasetId());
                List<Dimension> rightDimensionList = modelCacheHelper.getDimensionList(rightAccountMember.getDatasetId());


                List<String> leftDimensionNumberStringList = leftDimensionList.stream().map(item -> item.getNumber()).collect(Collectors.toList());
                List<String> rightDimensionNumberStringList = rightDimensionList.stream().map(item -> item.getNumber()).collect(Collectors.toList());

                // Only dimensions shared by both datasets need a range member, e.g. left {Account,
                // Entity, Period} and right {Account, Entity} share {Account, Entity}.
                Collection<String> intersectionDimensionNumberStringCollection = CollectionUtils.intersection(leftDimensionNumberStringList, rightDimensionNumberStringList);
                if (CollectionUtils.isEmpty(intersectionDimensionNumberStringCollection)) {
                    continue;
                }
                // 去掉主维度
                intersectionDimensionNumberStringCollection.remove(mainDimensionNumberString);
                // 去掉指标
                intersectionDimensionNumberStringCollection.remove(SysDimensionEnum.Metric.getNumber());

                if (CollectionUtils.isEmpty(intersectionDimensionNumberStringCollection)) {
                    continue;
                }

                // 成员公式处理,
                if (CollectionUtils.isNotEmpty(notMainMemberList) && (isMember || yearValueFunc)) {
                    for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                        if (formulaMembPojo == null) {
                            continue;
                        }
                        // Variable members and dimensions outside the shared set never produce a
                        // range item.
                        if (formulaMembPojo.isVariable()
                                || !intersectionDimensionNumberStringCollection.contains(formulaMembPojo.getDimNumber())) {
                            continue;
                        }

                        RuleRangePojo ruleRangePojo =
                                LambdaUtils.getTarget(ruleRangePojoList, item -> item.getNumberString().equals(formulaMembPojo.getDimNumber()));
                        // A member is reported only when the rule range has no row for its
                        // dimension or that row has no members selected.
                        if (ruleRangePojo != null && CollectionUtils.isNotEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
                            continue;
                        }
                        CheckRangeItemPojo checkRangeItemPojo = new CheckRangeItemPojo();
                        checkRangeItemPojo.setFormulaPojo(formulaPojo);
                        checkRangeItemPojo.setFormulaMembPojo(formulaMembPojo);
                        checkRangeItemPojoList.add(checkRangeItemPojo);
                    }

                    // YearValue函数的子公式
                    FormulaPojo childFormulaPojo = formulaPojo.getChildFormulaPojo();
                    // The YearValue child formula is checked against the left dimensions through
                    // the same path used for relation functions.
                    if (yearValueFunc && childFormulaPojo != null) {

                        checkRelationFuncRangeItem(modelCacheHelper, ruleRangePojoList, checkRangeItemPojoList, childFormulaPojo, leftDimensionNumberStringList);
                    }

                }
                // Relation functions go only through checkRelationFuncRangeItem; their own
                // non-main members are not scanned in the loop above.
                if (relationFunc) {
                    checkRelationFuncRangeItem(modelCacheHelper, ruleRangePojoList, checkRangeItemPojoList, formulaPojo, leftDimensionNumberStringList);
                }
            }
        }

        return checkRangeItemPojoList;
    }

    /**
     * 校验RULEJS（关联属性值、)，校验右侧数值源中方案维度参与计算的关联属性是否在范围
     *
     * @param ruleRangePojoList           规则适用范围
     * @param checkRangeItemPojoList      需要校验的数值源
     * @param formulaPojo                 需要校验的函数公式
     * @param leftDimensionNumberStringList 左侧所有参与计算的方案维度Number
     */
    private static void checkRelationFuncRangeItem(IModelCacheHelper modelCacheHelper,
                                                   List<RuleRangePojo> ruleRangePojoList,
                                                   List<CheckRangeItemPojo> checkRangeItemPojoList,
                                                   FormulaPojo formulaPojo,
                                                   List<String> leftDimensionNumberStringList) {
        // The function names from the whole nested tree are gathered, so a CurrMBR found at any
        // depth exempts the formula.
        IRuleFunction ruleFunction = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, formulaPojo);
        Set<String> funSet = new HashSet<>(16);
        funSet.add(ruleFunction.getFunctionName());
        putInChildFun(funSet, ruleFunction);
        Map<String, Object> allValues = ruleFunction.getAllVals();
        String dimNumber = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        // Only dimensions that also take part on the left side are checked, and a formula using
        // CurrMBR is taken as already bound to the current member.
        if (!funSet.contains(RuleFunctionEnum.CurrMBR.getName())
                && leftDimensionNumberStringList.contains(dimNumber)) {
            RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleRangePojoList, item -> item.getNumberString().equals(dimNumber));
            // If the rule range already lists members for this dimension, the value source is
            // covered and nothing is recorded.
            if (ruleRangePojo != null && CollectionUtils.isNotEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
                return;
            }
            // An uncovered dimension is appended to the caller's list rather than thrown, so all
            // gaps can be reported together.
            CheckRangeItemPojo checkRangeItemPojo = new CheckRangeItemPojo();
            checkRangeItemPojo.setFormulaPojo(formulaPojo);
            FormulaMembPojo formulaMembPojo = new FormulaMembPojo();
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            formulaMembPojo.setDimNumber(dimension.getNumber());
            formulaMembPojo.setDimensionNameString(dimension.getName());
            checkRangeItemPojo.setFormulaMembPojo(formulaMembPojo);
            checkRangeItemPojoList.add(checkRangeItemPojo);
        }
    }

    /**
     * 取出所有的嵌套公式递归
     */
    public static void putInChildFun(Set<String> ruleFunSet, IRuleFunction ruleFunction) {
        Map<String, Object> allValues = ruleFunction.getAllVals();
        // Nesting is only followed when the childIsFun key is present, and the check is on the key
        // itself, not its value.
        if (allValues.containsKey("childIsFun")) {
            // The dimmember, dimmemberrange and relation-function slots may each hold a nested
            // function as JSON; each non-empty slot is parsed and its own children are collected
            // recursively.
            String funStr = (String) allValues.get("dimmember");
            if (StringUtils.isNotEmpty(funStr)) {
                RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
                ruleFunSet.add(childFun.getFunctionName());
                putInChildFun(ruleFunSet, childFun);
            }
            funStr = (String) allValues.get("dimmemberrange");
            if (StringUtils.isNotEmpty(funStr)) {
                RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
                ruleFunSet.add(childFun.getFunctionName());
                putInChildFun(ruleFunSet, childFun);
            }
            String relationfun = FunctionItemEnum.RELATIONFUN.getKey();
            funStr = (String) allValues.get(relationfun);
            if (StringUtils.isNotEmpty(funStr)) {
                RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
                ruleFunSet.add(childFun.getFunctionName());
                putInChildFun(ruleFunSet, childFun);
            }
        }
    }

    /**
     * 得到RULEJS、条件汇总左侧所有参与计算的方案维度Number
     */
    public static Set<String> getDimensionNumberStringSet(Long modelIdLong,
                                                          String mainDimensionNumberString,
                                                          RuleManageRowPojo ruleManageRowPojo) {
        List<CheckRangeItemPojo> checkRangeItemPojoList =
                getCheckRangeItemPojoList(modelIdLong, mainDimensionNumberString, ruleManageRowPojo);
        // Returns null rather than an empty set when there is nothing to check, so callers must
        // handle null.
        if (CollectionUtils.isEmpty(checkRangeItemPojoList)) {
            return null;
        }
        return checkRangeItemPojoList.stream().map(item -> item.getFormulaMembPojo().getDimNumber()).collect(Collectors.toSet());
    }

    /**
     * 校验左右侧科目所在数据集维度是否一致
     *
     * @param formulaMembs       左右侧成员
     * @param conditions         左侧的适用范围
     * @param modelCacheHelper   缓存
     * @param ruleManageRowPojo  规则对象
     */
    public static void checkLeftRightAccountDimRange(List<FormulaMemberPojo> formulaMembs,
                                                     List<FormulaCondition> conditions,
                                                     IModelCacheHelper modelCacheHelper,
                                                     RuleManageRowPojo ruleManageRowPojo) {

        // With fewer than two members there is no right side to compare against, so the check is
        // skipped.
        if (formulaMembs == null || formulaMembs.size() < 2) {
            return;
        }
        // 左侧成员
        FormulaMemberPojo leftMember = formulaMembs.get(0);
        // 右侧成员参考维度
        Set<String> rightMembRangeDimNums = new HashSet<>(16);
        // 公式左侧已选择适用范围维度
        Set<String> leftMembRangeDimNums = new HashSet<>(conditions.size());
        conditions.forEach(rangeDim -> leftMembRangeDimNums.add(rangeDim.getDimensionNumber()));

        // This assumes the left account member resolves, because its dataset id is read right
        // after with no null check.
        Member leftAccountMemb =
                modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, leftMember.getMainDimMemberId());
        // 数据集缓存
        Map<Long, Map<String, Dimension>> cacheDataSet = new HashMap<>();
        // 左侧数据集维度
        Map<String, Dimension> leftMembAllDims = getRefDims(leftAccountMemb.getDatasetId(), cacheDataSet, modelCacheHelper);

        // 从下标1开始处理
        for (int i = 1; i < formulaMembs.size(); i++) {
            FormulaMemberPojo rightMember = formulaMembs.get(i);
            Member rightAccountMemb =
                    modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, rightMember.getMainDimMemberId());
            // A right member whose account cannot be resolved is skipped rather than reported.
            if (null == rightAccountMemb) {
                continue;
            }
            // 和左侧科目的数据集不同才会校验
            if (leftAccountMemb.getDatasetId().equals(rightAccountMemb.getDatasetId())) {
                continue;
            }

            // The set is reused across iterations, so it is cleared before it is filled with this
            // right member's dimensions.
            rightMembRangeDimNums.clear();
            rightMember.getRefDimMembers().forEach(memb -> rightMembRangeDimNums.add(memb.getDimNumber()));

            // 右侧成员数据集维度
            Map<String, Dimension> rigthMembAllDims =
                    getRefDims(rightAccountMemb.getDatasetId(), cacheDataSet, modelCacheHelper);

            kd.epm.eb.common.model.Pair<Boolean, Dimension> missDimInfo =
                    checkBizModelDimContain(leftMembRangeDimNums, rightMembRangeDimNums, leftMembAllDims, rigthMembAllDims);
            // The flag picks which member is named in the message, the left one when true and the
            // right one when false; either way the first mismatch ends validation with an
            // exception.
            if (missDimInfo != null) {
                if (missDimInfo.getKey()) {
                    String error = ResManager.loadResFormat("第%1行规则中，%2的维度%3是右侧科目所在数据集没有的维度，请手动指定适用范围。", "RuleErrorInfo_48", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(), toStringFormulaMemb(leftMember), missDimInfo.getValue().getName());
                    throw new KDBizException(error);
                }
                String error = ResManager.loadResFormat("第%1行规则中，%2的维度%3是右侧科目所在数据集没有的维度，请手动指定适用范围。", "RuleErrorInfo_49", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(), toStringFormulaMemb(rightMember), missDimInfo.getValue().getName());
                throw new KDBizException(error);
            }
        }
    }

    /**
     * 下属数据集对应的引用维度不包含科目维度
     */
    public static Map<String, Dimension> getRefDims(Long bizModelId,
                                                    Map<Long, Map<String, Dimension>> cacheDataSet,
                                                    IModelCacheHelper modelCacheHelper) {
        // Caches per dataset id so each dataset's dimension map is fetched and filtered only once
        // per check; a later lookup for the same id returns the same map instance.
        return cacheDataSet.computeIfAbsent(bizModelId, v -> {
            Map<String, Dimension> dimensionMap =
                    modelCacheHelper.getDimensionMap(bizModelId);
            // 去除科目维度
            Map<String, Dimension> notAccdimensionMap = Maps.newLinkedHashMapWithExpectedSize(dimensionMap.size() - 1);
            dimensionMap.forEach((k, dim) -> {
                if (!SysDimensionEnum.Account.getNumber().equals(k)) {
                    notAccdimensionMap.put(k, dim);
                }
            });
            return notAccdimensionMap;
        });
    }

    /**
     * 判断左右侧科目对应数据集维度是否一致，不匹配的情况下返回不匹配的维度信息
     *
     * @param leftMembRangeDimNums  公式左侧已选择的适用范围维度
     * @param rightMembRangeDimNums 右侧成员引用的维度
     * @param leftMembAllDims       左侧科目所在数据集的维度信息
     * @param rigthMembAllDims      右侧科目所在数据集的维度信息
     * @return 不匹配的维度信息（是否为左侧维度、维度），一致时返回null
     */
    public static kd.epm.eb.common.model.Pair<Boolean, Dimension> checkBizModelDimContain(Set<String> leftMembRangeDimNums,
                                                                   Set<String> rightMembRangeDimNums,
                                                                   Map<String, Dimension> leftMembAllDims,
                                                                   Map<String, Dimension> rigthMembAllDims) {

        // Every non-Account dimension of the left dataset must exist in the right dataset or be
        // listed in the left-side range; the first one that fails is returned with true.
        for (Map.Entry<String, Dimension> dim : leftMembAllDims.entrySet()) {
            // 要么数据集存在，要么选择了这个维度
            if (!(rigthMembAllDims.containsKey(dim.getKey()) || leftMembRangeDimNums.contains(dim.getKey()))) {
                return new kd.epm.eb.common.model.Pair<>(true, dim.getValue());
            }
        }
        // 右侧数据集作为参考
        for (Map.Entry<String, Dimension> dim : rigthMembAllDims.entrySet()) {
            if (!(leftMembAllDims.containsKey(dim.getKey()) || rightMembRangeDimNums.contains(dim.getKey()))) {
                return new kd.epm.eb.common.model.Pair<>(false, dim.getValue());
            }
        }
        // A null result means both passes found every dimension covered, so the caller raises no
        // error.
        return null;
    }

    /**
     * 科目维度成员 拼接 字符串 名称(编码)
     */
    public static String toStringFormulaMemb(FormulaMemberPojo formulaMemberInfo) {
        StringBuilder showVal = new StringBuilder();
        // Only Account references are shown, in the form name(number); a member with several
        // Account references has them all joined together.
        formulaMemberInfo.getRefDimMembers().forEach(dimMemberPojo -> {
            String dimNumber = dimMemberPojo.getDimNumber();
            if (dimNumber != null && dimNumber.equals(SysDimensionEnum.Account.getNumber())) {
                showVal.append(dimMemberPojo.getName()).append("(").append(dimMemberPojo.getNumber()).append(")");
            }
        });
        // A member with no Account reference has nothing to display, which is raised as a business
        // error.
        if (showVal.length() == 0) {
            throw new KDBizException(ResManager.loadKDString("成员信息返回出错。", "RuleManagePlugin2_68", "epm-eb-formplugin"));
        }
        return showVal.toString();
    }

    /**
     * 获取数据库方案规则集 业务对象
     *
     * @param ruleDynamicObject 已有的规则集对象，为空时新建
     */
    public static DynamicObject getRuleDynamicObj(DynamicObject ruleDynamicObject, Long idLong, Long modelId) {
        // Id, creation date and creator are set only when a new object is built, so an existing
        // rule set keeps its original values; the model and modifier fields are refreshed every
        // time.
        if (ruleDynamicObject == null) {
            ruleDynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_bizruleset");
            ruleDynamicObject.set("id", idLong);
            ruleDynamicObject.set("createdate", TimeServiceHelper.now());
            ruleDynamicObject.set("creater", RequestContext.get().getCurrUserId());
        }
        ruleDynamicObject.set("model", modelId);
        ruleDynamicObject.set("modifydate", TimeServiceHelper.now());
        ruleDynamicObject.set("modifier", RequestContext.get().getCurrUserId());
        return ruleDynamicObject;
    }

    /**
     * 公式字符串，获取String类型含义（显示用的）
     */
    public static String getFormulaShowString(List<FormulaPojo> formulaPojoList) {
        StringBuilder stringBuilder = new StringBuilder();
        for (FormulaPojo formulaPojo : formulaPojoList) {
            String valueString = formulaPojo.getValueString();
            // The pieces are joined with no separator, so each valueString must already carry its
            // own spacing.
            stringBuilder.append(valueString);
        }
        return stringBuilder.toString();
    }

    /**
     * 获取规则集中某些规则维度成员的引用关系（排除掉只读规则）
     *
     * @param ruleAuditPojo 规则集对象
     * @return 这些规则（可被修改）引用的所有信息List
     */
    public static List<MemberQuoteDao> getMemberQuoteDaoList(RuleAuditPojo ruleAuditPojo) {
        // 排除掉只读规则，只需要添加可修改规则的引用关系
        List<RuleManageRowPojo> ruleManageRowPojoList =
                ruleAuditPojo.getModelPojo().getRuleManageRowPojoList().stream().filter(item -> !Boolean.TRUE.equals(item.getReadOnlyBoolean())).collect(Collectors.toList());
        return getMemberQuoteDaoList(ruleManageRowPojoList);
    }

    /**
     * @description 获取规则对应的动态对象列表，根据页面数据构造
     */
    public static List<DynamicObject> getRuleDynamicObjectList(RuleAuditPojo ruleAuditPojo){
        List<RuleManageRowPojo> ruleManageRowPojoList = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList();

        //获取所有的规则id
        List<Long> ruleIdLongList = ruleManageRowPojoList.stream()
                .map(item -> ObjUtils.getLong(item.getIdString()))
                .collect(Collectors.toList());

        //从数据库中读取对应的规则对象，并放入map中
        Map<Long,DynamicObject> ruleDynamicObjectMap = LambdaUtils.get(()->{
            DynamicObject[] ruleDynamicObjectArray = BusinessDataServiceHelper.load(
                    ruleIdLongList.toArray(),
                    EntityMetadataCache.getDataEntityType("eb_bizruleset")
            );
            if (ArrayUtils.isEmpty(ruleDynamicObjectArray)){
                return Collections.emptyMap();
            }
            return Arrays.stream(ruleDynamicObjectArray).collect(Collectors.toMap(ruleDynamicObject->ruleDynamicObject.getLong("id"), ruleDynamicObject->ruleDynamicObject));
        });

        List<DynamicObject> ruleDynamicObjectList = new ArrayList<>(16);

        ruleAuditPojo.setFunctionList(new ArrayList<>(16));
        // The first row alone supplies the model and business model for every row, so all rows are
        // assumed to share them; an empty row list fails here with an index exception.
        RuleManageRowPojo firstRuleManageRowPojo = ruleManageRowPojoList.get(0);
        Long modelIdLong = ObjUtils.getLong(firstRuleManageRowPojo.getModelIdLongString());
        Long businessModelIdLong = ObjUtils.getLong(firstRuleManageRowPojo.getBusinessModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        List<EbPeriodvariable> ebPeriodvariableList = OrmBuilder.clazz(EbPeriodvariable.class)
                .field(new String[]{"fid", "fnumber", "fdimensionid", "fmodelid", "fgrouptype"})
                .whereEqual("fmodelid", modelIdLong)
                .toRowList();
        int sizeInt = ruleManageRowPojoList.size();
        for (int i = 0; i < sizeInt; i++) {
            RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
            // Read-only rows are skipped entirely: they are neither returned nor validated, and
            // their functions and conditions are not collected.
            if(Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())){
                continue;
            }
            // Order numbers are 1-based positions in the full list, so read-only rows still
            // consume a number; with rows [readonly, editable], the editable one gets 2 and error
            // messages cite rule 2.
            ruleManageRowPojo.setOrderNumberInteger(i+1);
            Dimension mainDimension = modelCacheHelper.getDimension(ruleManageRowPojo.getDimensionNumberString());
            Long ruleIdLong = ObjUtils.getLong(ruleManageRowPojo.getIdString());
            DynamicObject ruleDynamicObject = ruleDynamicObjectMap.get(ruleIdLong);
            // An id with no stored rule gets a new object carrying a default defined config; a
            // config sent with the row overrides that default just below.
            if(ruleDynamicObject==null){
                //如果该对象不存在，则新增该对象
                ruleDynamicObject = getRuleDynamicObj(ruleDynamicObject, ruleIdLong, modelIdLong);
                //===================== 初始化一些动态改变的值 =====================
                ruleDynamicObject.set("definedconfig", getRuleDefinedConfigString());
            }

            RuleDefinedConfig ruleDefinedConfig = ruleManageRowPojo.getRuleDefinedConfig();
            if(ruleDefinedConfig!=null){
                ruleDynamicObject.set("definedconfig", SerializationUtils.toJsonString(ruleDefinedConfig));
            }
            ruleDynamicObjectList.add(ruleDynamicObject);
            String numberString = ruleManageRowPojo.getNumberString();
            ruleDynamicObject.set("number", numberString);
            ruleDynamicObject.set("bizctrlrange", businessModelIdLong);

            // The name is validated only after number and business model have been set, so a
            // failure leaves the object partly updated; the limit is 50 characters, counted as
            // Java string length.
            if (StringUtils.isBlank(ruleManageRowPojo.getNameString())
                    ||ruleManageRowPojo.getNameString().length()>50){
                throw new KDBizException(ResManager.loadResFormat(
                        "第%1规则的名称不允许为空，且不允许超过50个字符。",
                        "RuleErrorInfo_62",
                        "epm-eb-formplugin",
                        ruleManageRowPojo.getOrderNumberInteger()
                ));
            }
            ruleDynamicObject.set("name", ruleManageRowPojo.getNameString());
            ruleDynamicObject.set("description", ruleManageRowPojo.getNoteString());
            ruleDynamicObject.set("status", ruleManageRowPojo.getEnableBoolean());
            String executeRangeString = ruleManageRowPojo.getExecuterangeString();
            ruleDynamicObject.set("executerange", executeRangeString);
            //===================== 初始化一些动态改变的值 =====================
            ruleDynamicObject.set("maindimension", mainDimension.getId());
            ruleDynamicObject.set("bizmodels",ObjUtils.getString(getDatesetIdLong(modelIdLong,ruleManageRowPojo)));
            //set批次
            ruleDynamicObject.set("rulebatch", ObjUtils.getLong(ruleManageRowPojo.getRuleBatchIdString()));

            List<FormulaCondition> formulaConditionList = getFormulaConditionList(modelCacheHelper, ruleManageRowPojo.getRuleRangePojoList());
            ruleDynamicObject.set("usescope", JsonUtils.getJsonString(formulaConditionList));

            //显示顺序
            Map<String, String> ruleView = ruleManageRowPojo.getRuleView();
            if (ruleView != null && !ruleView.isEmpty()){
                ruleDynamicObject.set("ruleview", JsonUtils.getJsonString(ruleView));
            }
            //自定义叶子维
            List<String> notLeafStoreDimStringList = ruleManageRowPojo.getNotLeafStoreDimStringList();
            LeafFeature leafFeature = LeafFeature.of(executeRangeString);
            if (CollectionUtils.isNotEmpty(notLeafStoreDimStringList) &&
                    (leafFeature == LeafFeature.ALL || leafFeature == LeafFeature.NOTLEAF)){
                ruleDynamicObject.set("notleafstoredim", SerializationUtils.toJsonString(notLeafStoreDimStringList));
            }

            //定义原始公式字符串和用于解析的公式字符串
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            StringBuilder formulaStringBuilder = new StringBuilder();
            StringBuilder formulaStringBuilderForParse = new StringBuilder();
            // 公式项key : 期间变量id
            Map<String,Long> periodOffset = new HashMap<>(16);
            //定义公式项map
            Map<String, FormulaMemberPojo> formulaMemberPojos = new LinkedHashMap<>(16);
            //定义规则所包含的函数map，函数名 : RuleFunction
            Map<String, IRuleFunction> functionMap = new HashMap<>(16);

            //通过formulaPojoList构建公式字符串
            Long ruleId = IDUtils.toLong(ruleManageRowPojo.getIdString());
            for (FormulaPojo formulaPojo : ruleManageRowPojo.getFormulaPojoList()) {
                String typeString = formulaPojo.getTypeString();
                if ("member".equals(typeString)){
                    // Each save gives every member item a fresh global id, so its key
                    // "formult`<id>" changes every time and any key held from an earlier save no
                    // longer matches.
                    formulaPojo.setIdString(ObjUtils.getString(GlobalIdUtil.genGlobalLongId()));
                    //成员，获取成员对应的formulaMemberPojo对象
                    formulaPojo.setKeyString(StrUtils.format("formult`{}", formulaPojo.getIdString()));
                    FormulaMemberPojo memberPojo = new FormulaMemberPojo();
                    memberPojo.setMemberKey(formulaPojo.getKeyString());

                    String mainMemberIdString = formulaPojo.getMainMemberIdString();
                    memberPojo.setMainDimMemberId(Convert.toLong(mainMemberIdString));
                    List<DimMemberPojo> dimMemberPojoList = new ArrayList<>(16);
                    memberPojo.setRefDimMembers(dimMemberPojoList);
                    LambdaUtils.run(()->{
                        //=============== 获取并添加主维度成员 ===============
                        Dimension dimension = modelCacheHelper.getDimension(ruleManageRowPojo.getDimensionNumberString());
                        Member member = modelCacheHelper.getMember(ruleManageRowPojo.getDimensionNumberString(), IDUtils.toLong(formulaPojo.getViewIdString()), formulaPojo.getNumberString());
                        if(member==null){
                            throw new KDBizException(ResManager.loadResFormat("规则“%1”中ID为“%2”的维度成员不存在。", "RuleBatchModifyPlugin_4", "epm-eb-formplugin", numberString, memberPojo.getMainDimMemberId()));
                        }
                        // The dataset number is filled only for the Account dimension; for other
                        // dimensions it stays null.
                        String dataModelNumber = null;
                        if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())){
                            DynamicObject dynamicObject = DatasetServiceHelper.loadDatasets(member.getDatasetId());
                            dataModelNumber = dynamicObject.getString("number");
                        }
                        dimMemberPojoList.add(new DimMemberPojo(
                                member.getId(),
                                member.getNumber(),
                                member.getLongNumber(),
                                member.getName(),
                                ruleManageRowPojo.getDimensionNumberString(),
                                dimension.getShortNumber(),
                                dataModelNumber
                        ));
                    });
                    formulaMemberPojos.put(formulaPojo.getKeyString(), memberPojo);

                    //=============== 获取成员对应的参照维 ===============
                    List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
                    //非主维度的维度及成员集合
                    if (CollectionUtils.isNotEmpty(notMainMemberList)){
                        for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                            // Budget-period variables are stored by period-variable id rather than
                            // as a member, and add no entry to the referenced dimension members.
                            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(formulaMembPojo.getDimNumber()) && formulaMembPojo.isVariable()){
                                //预算期间维的成员为变量，单独处理
                                //设置保存的formulaMembPojo对应的id字段值
                                LambdaUtils.run(()->{
                                    Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
                                    if(dimension==null){
                                        //维度不存在时跳过
                                        return;
                                    }
                                    // Variables are matched on both dimension id and number
                                    // against the model's period variables, loaded once before the
                                    // row loop; an unmatched variable is skipped silently and
                                    // keeps its old member id.
                                    EbPeriodvariable ebPeriodvariable = LambdaUtils.getTarget(ebPeriodvariableList, item -> dimension.getId().equals(item.getDimensionidLong()) && item.getNumberString().equals(formulaMembPojo.getNumberString()));
                                    if (ebPeriodvariable == null){
                                        return;
                                    }
                                    //保存成员id
                                    formulaMembPojo.setMemberIdString(ObjUtils.getString(ebPeriodvariable.getIdLong()));
                                    //如果该变量为年变量，不需要添加
                                    if (EbPeriodvariableGroupTypeEnum.YEAR.getValueStringList().contains(ebPeriodvariable.getGrouptypeString())){
                                        return;
                                    }
                                    //保存此键及其期间变量id
                                    periodOffset.put(formulaPojo.getKeyString(), ebPeriodvariable.getIdLong());
                                });
                                // This skips the ordinary-dimension handling below, so a variable
                                // period is never looked up as a regular member.
                                continue;
                            }
                            //如果不是预算期间维度的变量，作为普通维度创建
                            LambdaUtils.run(()->{
                                Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
                                // Blank member numbers are rejected before lookup so the error
                                // names the dimension instead of reporting a missing member.
                                if(StringUtils.isBlank(formulaMembPojo.getNumberString())){
                                    throw new KDBizException(ResManager.loadResFormat("规则“%1”的公式项：成员范围“%2”的维度“%3”中维度成员不存在，请重新选择。", "RuleBatchModifyPlugin_5", "epm-eb-formplugin", numberString, formulaPojo.getValueString(), dimension.getName()));
                                }
                                Member member = modelCacheHelper.getMember(formulaMembPojo.getDimNumber(), IDUtils.toLong(formulaMembPojo.getViewIdString()), formulaMembPojo.getNumberString());
                                if(member==null){
                                    throw new KDBizException(ResManager.loadResFormat("规则“%1”的公式项：成员范围“%2”的维度“%3”中维度成员“%4”不存在，请重新选择。", "RuleBatchModifyPlugin_3", "epm-eb-formplugin", numberString, formulaPojo.getValueString(), dimension.getName(), formulaMembPojo.getNumberString()));
                                }
                                String dataModelNumber = null;
                                if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())){
                                    DynamicObject dynamicObject = DatasetServiceHelper.loadDatasets(member.getDatasetId());
                                    dataModelNumber = dynamicObject.getString("number");
                                }
                                dimMemberPojoList.add(new DimMemberPojo(
                                        member.getId(),
                                        member.getNumber(),
                                        member.getLongNumber(),
                                        member.getName(),
                                        formulaMembPojo.getDimNumber(),
                                        dimension.getShortNumber(),
                                        dataModelNumber
                                ));
                            });
                        }
                    }
                    formulaStringBuilder.append(StrUtils.format("MBR:[{}]", formulaPojo.getKeyString()));
                    formulaStringBuilderForParse.append(StrUtils.format("MBR:[{}]", formulaPojo.getKeyString()));
                }else if("text".equals(typeString)){
                    //文字，直接值添加
                    formulaStringBuilder.append(formulaPojo.getValueString());
                    formulaStringBuilderForParse.append(formulaPojo.getValueString());
                }  else if ("logic".equals(typeString)) {
                    // Logic items are appended verbatim to both strings, the same as text and
                    // other items; an item of any other type is dropped from both.
                    formulaStringBuilder.append(formulaPojo.getValueString());
                    formulaStringBuilderForParse.append(formulaPojo.getValueString());
                } else if ("function".equals(typeString)){
                    //函数选中后，设置规则id
                    formulaPojo.setRuleId(ruleId);
                    IRuleFunction ruleFunction = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, formulaPojo);
                    ruleFunction.setBizRuleId(ruleIdLong);
                    functionMap.put(ruleFunction.getFunctionKey(),ruleFunction);
                    //获取并添加子函数（嵌套下的函数调用）
                    RuleFunctionUtils.putInChildFun(functionMap,ruleFunction);
                    // New-style functions put their own generated parse text into the parse string
                    // while the stored string keeps only the key reference, so the two strings
                    // differ for these items.
                    if (formulaPojo.isNewFun()){
                        formulaStringBuilderForParse.append(ruleFunction.genNewFunParseStr());
                    } else {
                        formulaStringBuilderForParse.append(StrUtils.format("MBR:[{}]", formulaPojo.getKeyString()));
                    }
                    formulaStringBuilder.append(StrUtils.format("MBR:[{}]", formulaPojo.getKeyString()));
                } else if("other".equals(typeString)){
                    //其他，直接值添加
                    formulaStringBuilder.append(formulaPojo.getValueString());
                    formulaStringBuilderForParse.append(formulaPojo.getValueString());
                }
            }
            //给规则设置生成好的公式
            String canParseFormula = formulaStringBuilderForParse.toString();
            //根据规则中已配置的公式项构建map，其中key为 formult`id ，值为formultpojo对象
            Map<String, FormulaPojo> formulaPojoMap = formulaPojoList.stream().filter(filter -> StringUtils.isNotBlank(filter.getKeyString())).collect(Collectors.toMap(FormulaPojo::getKeyString, v -> v));
            // A formula made only of blank or unhandled items yields an empty parse string and is
            // rejected here.
            if (StringUtils.isBlank(canParseFormula)){
                throw new KDBizException(ResManager.loadKDString("输入的公式有错误。", "RuleManagePlugin2_98", "epm-eb-formplugin"));
            }

            //校验公式格式，并获取被依赖的公式项key集合
            Long datasetIdLong = getLeftDataSetIdLong(ruleManageRowPojo);
            // The format check receives the 0-based loop index, while messages above use the
            // 1-based order number.
            CheckEnvironment checkEnvironment = RuleSaveUtils.checkFormulaFormat(i,
                    ruleManageRowPojo,
                    modelIdLong,
                    ruleManageRowPojo.getDimensionNumberString(),
                    datasetIdLong, canParseFormula,
                    formulaPojoMap,
                    functionMap);
            Set<String> dependFormulaPojoKeyStringSet = checkEnvironment.getRightMemberKeys();
            //记录该公式项是否被依赖
            for (FormulaPojo formulaPojo : formulaPojoList) {
                // Only items whose key appears among the check's right-hand member keys are
                // flagged; other items keep their existing flag, which is never reset to false
                // here.
                if (dependFormulaPojoKeyStringSet.contains(formulaPojo.getKeyString())){
                    formulaPojo.setNeedDependBoolean(true);
                }
            }

            //判断是否存在“不等于/不包含”的符号
            ruleDynamicObject.set("ifhasnotparam", checkEnvironment.isIfHasNotParam());
            //设置规则内各个字段的值
            ruleDynamicObject.set("formulastring", formulaStringBuilder.toString());//存id的公式字符串
            ruleDynamicObject.set("formulastringforparse", canParseFormula);
            ruleDynamicObject.set("formulashow", getFormulaShowString(formulaPojoList));
            ruleDynamicObject.set("periodoffset", JsonUtils.getJsonString(periodOffset));

            //判断规则是否启用,若启用做产生影响的科目校验
            if (Boolean.TRUE.equals(ruleManageRowPojo.getEnableBoolean())) {
                //主维度为科目时，校验左右两边的科目范围
                if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())){
                    // The range check runs only when the main dimension is Account, using the
                    // member items collected in formula order.
                    checkLeftRightAccountDimRange(new ArrayList<>(formulaMemberPojos.values()),
                            formulaConditionList, modelCacheHelper, ruleManageRowPojo);
                }
                ruleAuditPojo.getAllFormulaConditionMap().put(ruleIdLong, formulaConditionList);
            }
            //向批量校验POJO中添加函数集合
            ruleAuditPojo.getFunctionList().addAll(functionMap.values());
        }
        // The returned list holds one object per non-read-only row, in row order; nothing is
        // persisted here.
        return ruleDynamicObjectList;
    }

    /**
     * This is the default config stored with a new rule: no paging, a custom page value of 1, and
     * the cart page set to the one-million option.
     */
    public static String getRuleDefinedConfigString() {
        RuleDefinedConfig ruleDefinedConfig = new RuleDefinedConfig();
        ShrekPageTypeConfig shrekPageTypeConfig = new ShrekPageTypeConfig();
        shrekPageTypeConfig.setShrekPageType(ShrekPageTypeEnum.NOT_PAGE.getValue());
        shrekPageTypeConfig.setCustomShrekPage(1);
        shrekPageTypeConfig.setCustomShrekCartPage(ShrekCartPageTypeEnum.ONE_MILLION.getValue());
        ruleDefinedConfig.setShrekPageTypeConfig(shrekPageTypeConfig);
        return SerializationUtils.toJsonString(ruleDefinedConfig);
    }

    public static List<FormulaCondition> getFormulaConditionList(IModelCacheHelper modelCacheHelper, List<RuleRangePojo> ruleRangePojoList) {
        List<FormulaCondition> formulaConditionList = new ArrayList<>(ruleRangePojoList.size());
        for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {
            Dimension dimension = modelCacheHelper.getDimension(ruleRangePojo.getNumberString());
            FormulaCondition formulaCondition = new FormulaCondition();
            formulaCondition.setDimension(dimension.getId());
            String dimensionNumber = dimension.getNumber();
            formulaCondition.setDimensionNumber(dimensionNumber);
            formulaCondition.setDimShortNumber(dimension.getShortNumber());
            // Each range becomes one condition; an unknown dimension number makes getDimension
            // return nothing, and dimension.getId() then fails.
            formulaCondition.setMemberList(new ArrayList<>(16));

            // A null result leaves the member list empty rather than failing.
            List<MemberCondition> memberConditionList = getMemberConditionList(ruleRangePojo, ruleRangePojo.getRuleRangMemberPojoList(), modelCacheHelper, null);
            if (CollectionUtils.isNotEmpty(memberConditionList)) {
                formulaCondition.getMemberList().addAll(memberConditionList);
            }

            // Excluded members go into the same list as included ones, after them, and are told
            // apart only by the remove flag.
            List<MemberCondition> removeMemberConditionList = getMemberConditionList(ruleRangePojo, ruleRangePojo.getRemoveRuleRangMemberPojoList(), modelCacheHelper, null);
            if (removeMemberConditionList != null && !removeMemberConditionList.isEmpty()) {
                removeMemberConditionList.forEach(item -> {
                    if (item != null) {
                        item.setRemoveBoolean(true);
                    }
                });
                formulaCondition.getMemberList().addAll(removeMemberConditionList);
            }

            formulaConditionList.add(formulaCondition);
        }
        return formulaConditionList;
    }

    public static List<DynamicObject> getFormulaMemberDynamicObjectList(RuleAuditPojo ruleAuditPojo) {
        List<RuleManageRowPojo> ruleManageRowPojoList = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList();
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return new ArrayList<>();
        }

        List<DynamicObject> formulaMemberDynamicObjectList = new ArrayList<>(16);

        for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
            // Read-only rows and rows without formulas produce no records, so a model with only
            // such rows returns an empty list, the same as when there are no rows at all.
            if (Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
                continue;
            }
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                continue;
            }
            Long ruleIdLong = ObjUtils.getLong(ruleManageRowPojo.getIdString());
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
            for (int i = 0; i < formulaPojoList.size(); i++) {
                FormulaPojo formulaPojo = formulaPojoList.get(i);
                // Only formulas of type "member" produce a row; constants, operators and other
                // tokens are skipped, but they still count in the index i, so a left formula that
                // is not a member yields no row marked '1'.
                if (!"member".equals(formulaPojo.getTypeString())) {
                    continue;
                }
                // The record is added to the result before its fields are set, so it is returned
                // even if a later step fails for this formula.
                DynamicObject bizruleformulaaccDynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_bizrulesetacc");
                formulaMemberDynamicObjectList.add(bizruleformulaaccDynamicObject);
                bizruleformulaaccDynamicObject.set("id", GlobalIdUtil.genGlobalLongId());
                bizruleformulaaccDynamicObject.set("memberkey", formulaPojo.getKeyString());
                bizruleformulaaccDynamicObject.set("ruleid", ruleIdLong);
                // 公式成员，关联主成员ID
                bizruleformulaaccDynamicObject.set("memberid", ObjUtils.getLong(formulaPojo.getMainMemberIdString()));
                bizruleformulaaccDynamicObject.set("aggtype", formulaPojo.getAggType());
                bizruleformulaaccDynamicObject.set("periodshift", formulaPojo.getPeriodShift());
                // The first formula of a row is always the left side of the rule; any later
                // formula of type member is a right side, and its dependence on the left comes
                // from the formula's own flag.
                if (i == 0) {
                    bizruleformulaaccDynamicObject.set("isleft", '1');  // 表示为规则左公式
                } else {
                    if (Boolean.TRUE.equals(formulaPojo.getNeedDependBoolean())) {
                        bizruleformulaaccDynamicObject.set("isleft", '0');  // 表示为规则右公式,需依赖左公式
                    } else {
                        bizruleformulaaccDynamicObject.set("isleft", '2');  // 表示为规则右公式,不需要依赖左公式
                    }
                }
                // Only a view id parsed from each formula's own view string is used below; the
                // views this call returns are not read, so dropping it changes nothing here unless
                // the call has side effects on the cache.
                modelCacheHelper.getViewsByBusModel( ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
                List<FormulaMemberDto> formulaMemberDtoList = LambdaUtils.get(() -> {
                    Long viewId = IDUtils.toLong(formulaPojo.getViewIdString());
                    Member member = modelCacheHelper.getMember(ruleManageRowPojo.getDimensionNumberString(), viewId, formulaPojo.getNumberString());
                    // The main member becomes the first element of the list, and the other members
                    // are appended after it in their given order.
                    return RuleUtils.getFormulaMemberDtoList(modelCacheHelper, Lists.newArrayList(member).toArray(new Member[0]));
                });


                List<FormulaMembPojo> notMainMemberIdStringList =  formulaPojo.getNotMainMemberList();
                if (CollectionUtils.isNotEmpty(notMainMemberIdStringList)) {
                    for (FormulaMembPojo formulaMembPojo : notMainMemberIdStringList) {
                        // Variable members are not looked up in the model cache; their number,
                        // name and id are copied as given, with the flag marking them as
                        // variables.
                        if (!formulaMembPojo.isVariable()) {
                            Long viewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
                            Member member = modelCacheHelper.getMember(formulaMembPojo.getDimNumber(), viewId,
                                formulaMembPojo.getNumberString());
                            formulaMemberDtoList.add(RuleUtils.memberToFormulaMemberDto(member, modelCacheHelper));
                        } else {
                            FormulaMemberDto formulaMemberDto = new FormulaMemberDto();
                            formulaMemberDto.setVariable(true);
                            formulaMemberDto.setYearOffsetVar(formulaMembPojo.isYearOffsetVar());
                            formulaMemberDto.setDimNumber(formulaMembPojo.getDimNumber());
                            formulaMemberDto.setId(ObjUtils.getLong(formulaMembPojo.getMemberIdString()));
                            formulaMemberDto.setNumber(formulaMembPojo.getNumberString());
                            formulaMemberDto.setName(formulaMembPojo.getNameString());
                            formulaMemberDtoList.add(formulaMemberDto);
                        }
                    }
                }
                // All members, main member first, are stored as one JSON array on the record.
                bizruleformulaaccDynamicObject.set("dimenstionjsonfix", SerializationUtils.toJsonString(formulaMemberDtoList));
            }
        }
        return formulaMemberDynamicObjectList;
    }

    public static void checkAndReorganize(OpenRulePojo openRulePojo, ModelPojo modelPojo){
        // The model id is taken from the first row only, so the list must hold at least one row,
        // and all rows are assumed to share that model.
        Long modelIdLong = ObjUtils.getLong(modelPojo.getRuleManageRowPojoList().get(0).getModelIdLongString());
        List<EbPeriodvariable> ebPeriodvariableList = RuleHelper.getEbPeriodvariableList(modelIdLong);
        checkAndReorganize(openRulePojo, modelPojo, ebPeriodvariableList);
    }

    /**
     * 公式排序、检查
     */
    public static void checkAndReorganize(OpenRulePojo rulePojoOpen, ModelPojo pojo, List<EbPeriodvariable> ebPeriodvariableList) {
        // 所有规则须来自同一体系的同一业务模型
        LambdaUtils.run(() -> {
            List<RuleManageRowPojo> rowPojoList = pojo.getRuleManageRowPojoList();
            if (CollectionUtils.isEmpty(rowPojoList)) {
                return;
            }
            RuleManageRowPojo firstRowPojo = rowPojoList.get(0);
            LambdaUtils.run(() -> {
                if (rowPojoList.size() == 1) {
                    return;
                }
                List<RuleManageRowPojo> otherModelRowPojoList = rowPojoList.stream()
                        .filter(rowPojo -> !rowPojo.getModelIdLongString().equals(firstRowPojo.getModelIdLongString())
                                || !rowPojo.getBusinessModelIdLongString().equals(firstRowPojo.getBusinessModelIdLongString()))
                        .collect(Collectors.toList());
                if (CollectionUtils.isEmpty(otherModelRowPojoList)) {
                    return;
                }
                throw new KDBizException(ResManager.loadKDString("规则应来自同一体系的同一业务模型。", "RuleManagePlugin2_118", "epm-eb-formplugin"));
            });
        });
        // The same-model check above runs even when results are ignored. Every later check,
        // including the dynamic alert, is skipped once the ignore flag is set.
        if (rulePojoOpen != null && Boolean.TRUE.equals(rulePojoOpen.getIgnoreCheckResultBoolean())) {
            return;
        }
        List<RuleManageRowPojo> ruleManageRowPojoList = pojo.getRuleManageRowPojoList();
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            throw new KDBizException(ResManager.loadKDString("请先添加规则。", "RuleManagePlugin2_73", "epm-eb-formplugin"));
        }
        // The model id is taken from the first row. The check at the start guarantees every row
        // shares it, so one cache helper, property cache and report-variable map serve all rows.
        Long bizModelId = ObjUtils.getLong(ruleManageRowPojoList.get(0).getModelIdLongString());
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(bizModelId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(bizModelId);
        Map<String, Map<String, Set<String>>> reportVarRulePojoValuesMap = ReportVarUtil.getVarValuesByRule(ProcessTypeEnum.RULE.getIndex(), bizModelId);
        Dimension periodDim = cacheHelper.getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
        //  过滤出期间期间
        List<EbPeriodvariable> ebPeriodVariableList = ebPeriodvariableList.stream().filter(periodVariable -> periodDim.getId().equals(periodVariable.getDimensionidLong())).collect(Collectors.toList());

        boolean isIntersection = CustomAttributeRelationTypeEnum.intersection == KdUtils.getCustomAttributeRelationTypeEnum(bizModelId);

        //校验规则
        for (int i = 0; i < ruleManageRowPojoList.size(); i++) {
            RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
            // A blank number becomes an empty string, so the substring call in the left-side check
            // never runs on null.
            if (StringUtils.isBlank(ruleManageRowPojo.getNumberString())) {
                ruleManageRowPojo.setNumberString("");
            }
            // A missing or non-positive order number falls back to the 1-based row position, for
            // example the third row gets 3. Every error message below reports this value, so it
            // must be set before any check.
            if (ruleManageRowPojo.getOrderNumberInteger() == null || ruleManageRowPojo.getOrderNumberInteger() <= 0) {
                ruleManageRowPojo.setOrderNumberInteger(i + 1);
            }

            AssertUtils.isBlank(ruleManageRowPojo.getNameString(),
                    ResManager.loadResFormat("第%1行规则名称不允许为空。", "RuleErrorInfo_29", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
            AssertUtils.maxLength(ResManager.loadResFormat("第%1行规则名称", "RuleErrorInfo_50", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()), 100, ruleManageRowPojo.getNameString());
            AssertUtils.maxLength(ResManager.loadResFormat("第%1行规则注释", "RuleErrorInfo_51", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()), 300, ruleManageRowPojo.getNoteString());

            //校验适用范围 给值和必填
            List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
            if (CollectionUtils.isEmpty(ruleRangePojoList)) {
                throw new KDBizException(ResManager.loadResFormat("请为第%1行规则适用范围选择维度成员。",
                        "RuleErrorInfo_58", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
            }
            LeafFeature leafFeature = LeafFeature.of(ruleManageRowPojo.getExecuterangeString());
            // 过滤维度管理成员为空的维度
            ruleRangePojoList = ruleRangePojoList.stream().filter(ruleRangePojo -> ruleRangePojo != null && CollectionUtils.isNotEmpty(ruleRangePojo.getRuleRangMemberPojoList())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(ruleRangePojoList)) {
                throw new KDBizException(ResManager.loadResFormat("请为第%1行规则适用范围选择维度成员。",
                        "RuleErrorInfo_58", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
            }
            ruleManageRowPojo.setRuleRangePojoList(ruleRangePojoList);

            String dimensionNumber = ruleManageRowPojo.getDimensionNumberString();
            // The metric range is required unless the main dimension is itself the metric.
            if (!SysDimensionEnum.Metric.getNumber().equals(dimensionNumber)) {
                LambdaUtils.run(() -> {
                    RuleRangePojo metricRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), ruleRangePojo -> SysDimensionEnum.Metric.getNumber().equals(ruleRangePojo.getNumberString()));
                    if (metricRangePojo == null || CollectionUtils.isEmpty(metricRangePojo.getRuleRangMemberPojoList())) {
                        throw new KDBizException(ResManager.loadResFormat("请为第%1行规则适用范围中“度量”维度选择成员。",
                                "RuleErrorInfo_56", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                    }
                });
            }
            // When the main dimension is not the account, the account range must have members.
            // This guarantee is what lets the left-side account lookup below take the first member
            // without a null check.
            if (!SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
                LambdaUtils.run(() -> {
                    RuleRangePojo accountRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), ruleRangePojo -> SysDimensionEnum.Account.getNumber().equals(ruleRangePojo.getNumberString()));

                    if (accountRangePojo == null || CollectionUtils.isEmpty(accountRangePojo.getRuleRangMemberPojoList())) {
                        throw new KDBizException(ResManager.loadResFormat("请在第%1行规则适用范围中选择科目成员。",
                                "RuleErrorInfo_59", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                    }
                    //科目的适用范围不能跨数据集
                    Set<Long> accountDataSetId = CollUtils.getMergeList(accountRangePojo.getRuleRangMemberPojoList(),
                                    accountRangePojo.getRemoveRuleRangMemberPojoList()).stream()
                            .map(ruleRangMemberPojo ->
                                    cacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, ruleRangMemberPojo.getNumberString()).
                                            getDatasetId()).collect(Collectors.toSet());
                    if (accountDataSetId.size() != 1) {
                        throw new KDBizException(ResManager.loadResFormat("请检查第%1行规则适用范围中的所有“科目”成员是否属于同一个数据集。",
                                "RuleErrorInfo_60", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                    }
                });
            }

            //检查公式是否为空
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                throw new KDBizException(ResManager.loadKDString("请先添加规则。", "RuleManagePlugin2_73", "epm-eb-formplugin"));
            }
            //过滤无效的公式数据
            formulaPojoList = formulaPojoList.stream().filter(formulaPojo -> {
                if (formulaPojo == null) {
                    return false;
                }
                if ("text".equals(formulaPojo.getTypeString())) {
                    return !StringUtils.isBlank(formulaPojo.getValueString());
                }

                return true;
            }).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                throw new KDBizException(ResManager.loadKDString("请先添加规则。", "RuleManagePlugin2_73", "epm-eb-formplugin"));
            }
            ruleManageRowPojo.setFormulaPojoList(formulaPojoList);
            LambdaUtils.run(() -> {
                // UUIDs must be unique across top-level formulas and their sub-formulas together,
                // so a sub-formula reusing a parent's UUID also fails. Blank UUIDs are not
                // checked.
                Set<String> formulaPojoUuidSet = new HashSet<>(16);
                for (FormulaPojo formulaPojo : ruleManageRowPojo.getFormulaPojoList()) {
                    if (StringUtils.isBlank(formulaPojo.getUuidString())) {
                        continue;
                    }
                    if (formulaPojoUuidSet.contains(formulaPojo.getUuidString())) {
                        throw new KDBizException(ResManager.loadResFormat("第%1行规则公式项不允许复制。", "RuleManagePlugin2_122", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                    }
                    formulaPojoUuidSet.add(formulaPojo.getUuidString());

                    List<FormulaPojo> subFormulaPojoList = formulaPojo.getSubFormulaPojoList();
                    if (CollectionUtils.isEmpty(subFormulaPojoList)) {
                        continue;
                    }
                    for (FormulaPojo subFormulaPojo : subFormulaPojoList) {
                        if (StringUtils.isBlank(subFormulaPojo.getUuidString())) {
                            continue;
                        }
                        if (formulaPojoUuidSet.contains(subFormulaPojo.getUuidString())) {
                            throw new KDBizException(ResManager.loadResFormat("第%1行规则公式项不允许复制。", "RuleManagePlugin2_122", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                        }
                        formulaPojoUuidSet.add(subFormulaPojo.getUuidString());
                    }
                }
            });

            // The first formula item is the left side of the equation. It is safe to read because
            // the list was checked for emptiness just above.
            FormulaPojo leftFormulaPojo = formulaPojoList.get(0);
            //校验左等式是否维度成员
            if (!"member".equals(leftFormulaPojo.getTypeString())) {
                throw new KDBizException(ResManager.loadResFormat("第%1行规则左等式不为成员类型，请检查",
                        "RuleErrorInfo_39", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
            }
            //判断规则编码与左等式是否匹配，左等式不允许修改
            String ruleNumber = ruleManageRowPojo.getNumberString();
            // The rule number is cut after its last colon and the prefix must end with the base
            // number built from the left side, so any change to the left member after numbering
            // fails here. A number with no colon gives an empty prefix, which passes only when the
            // base number is empty as well.
            if (!ruleNumber.substring(0, ruleNumber.lastIndexOf(":") + 1).endsWith(getBaseNumberWithoutModelNumberString(ruleManageRowPojo, leftFormulaPojo))) {
                throw new KDBizException(ResManager.loadResFormat("第%1行规则的左等式不允许修改。", "RuleErrorInfo_61", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
            }
            //判断左等式维度是否存在
            //所属视图的scope 不在范围的成员不能选择
            Map<String, Long> businessModelViewMap = cacheHelper.getViewsByBusModel(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
            // The left member is looked up in the main dimension using the view it was picked
            // from.
            Member leftFormulaPojoActualMember = cacheHelper.getMember(dimensionNumber, IDUtils.toLong(leftFormulaPojo.getViewIdString()), leftFormulaPojo.getNumberString());
            if (leftFormulaPojoActualMember == null) {
                throw new KDBizException(ResManager.loadResFormat("第%1行规则左等式成员不存在，请修改规则。",
                        "RuleErrorInfo_83", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
            }
            //流水维度不允许使用“BudgetOccupation”
            if (SysDimensionEnum.AuditTrail.getNumber().equals(dimensionNumber) && "BudgetOccupation".equals(leftFormulaPojoActualMember.getNumber())) {
                throw new KDBizException(ResManager.loadResFormat("第%1行规则左等式成员不允许选择在途占用预算，请修改规则。",
                        "RuleErrorInfo_86", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
            }
            //取左等式对应的科目成员
            boolean accountDim = SysDimensionEnum.Account.getNumber().equals(dimensionNumber);
            // The account member fixes the left side's dataset. When the main dimension is the
            // account, it is the left member itself. Otherwise it is the first selected account
            // range member, which is safe because the account range was required non-empty above.
            Member leftFormulaPojoAccountMember = LambdaUtils.get(() -> {
                if (accountDim) {
                    return leftFormulaPojoActualMember;
                }
                //如果主键维不是科目，那么科目维的数据集就等于适用范围科目的第一个成员的数据集
                RuleRangePojo accountRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
                return cacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountRangePojo.getRuleRangMemberPojoList().get(0).getNumberString());
            });
            // 校验所有等式符合规范
            int formulaPojoSieze = formulaPojoList.size();
            // Index 0 is the left side. Only member items on the right are validated, and
            // operators or text are skipped.
            for (int j = 1; j < formulaPojoSieze; j++) {
                FormulaPojo rightPojo = formulaPojoList.get(j);
                if (!"member".equals(rightPojo.getTypeString())) {
                    continue;
                }
                //公式结算维度成员不存在
                Member rightPojoActualMember = cacheHelper.getMember(dimensionNumber, IDUtils.toLong(rightPojo.getViewIdString()), rightPojo.getNumberString());
                if (rightPojoActualMember == null) {
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则右等式 %2(%3) 不存在，请检查。",
                            "RuleErrorInfo_67", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(), rightPojo.getValueString(), rightPojo.getNumberString()));
                }

                List<FormulaMembPojo> notMainMemberList = rightPojo.getNotMainMemberList();
                if (CollectionUtils.isEmpty(notMainMemberList)) {
                    continue;
                }
                //取右等式对应的科目成员
                Member rightFormulaPojoAccountMember = LambdaUtils.get(() -> {
                    if (accountDim) {
                        return rightPojoActualMember;
                    }
                    // This test can never be true, because empty lists were already skipped by the
                    // continue above.
                    if (CollectionUtils.isEmpty(notMainMemberList)) {
                        return null;
                    }
                    FormulaMembPojo accountMemberPojo = LambdaUtils.getTarget(notMainMemberList, item -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));
                    if (accountMemberPojo == null) {
                        return null;
                    }
                    return cacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountMemberPojo.getNumberString());
                });
                long datasetIdLong = leftFormulaPojoAccountMember.getDatasetId();
                if (rightFormulaPojoAccountMember != null) {
                    datasetIdLong = rightFormulaPojoAccountMember.getDatasetId();
                }
                Set<String> dimensionNumberSet = cacheHelper.getDimensionMap(datasetIdLong).keySet();
                for (FormulaMembPojo rightNotMainFormulaMembPojo : notMainMemberList) {
                    // Blank numbers and numbers starting with "@" are not looked up as members.
                    if (StringUtils.isBlank(rightNotMainFormulaMembPojo.getNumberString()) || rightNotMainFormulaMembPojo.getNumberString().startsWith("@")) {
                        continue;
                    }
                    if (StringUtils.isBlank(rightNotMainFormulaMembPojo.getDimNumber()) || StringUtils.isBlank(rightNotMainFormulaMembPojo.getNumberString())) {
                        continue;
                    }
                    Member dimensionMember = cacheHelper.getMember(rightNotMainFormulaMembPojo.getDimNumber(), IDUtils.toLong(rightNotMainFormulaMembPojo.getViewIdString()), rightNotMainFormulaMembPojo.getNumberString());
                    if (dimensionMember == null) {
                        throw new KDBizException(
                                ResManager.loadResFormat("第%1行规则右等式 %2(%3) 成员范围 %4(%5)维度 %6(%7)维度成员 不存在，请检查。",
                                        "RuleErrorInfo_68",
                                        "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(), rightPojo.getValueString(), rightPojo.getNumberString(),
                                        rightNotMainFormulaMembPojo.getDimensionNameString(), rightNotMainFormulaMembPojo.getDimNumber(),
                                        rightNotMainFormulaMembPojo.getNameString(), rightNotMainFormulaMembPojo.getNumberString()));
                    }
                    // 如果算子里的维度在当前数据集中不存在，提示用户
                    if (!SysDimensionEnum.Account.getNumber().equals(rightNotMainFormulaMembPojo.getDimNumber()) && !dimensionNumberSet.contains(rightNotMainFormulaMembPojo.getDimNumber())) {
                        String formulaNumber = StrUtils.format("{}({})", rightPojo.getValueString(), rightPojo.getNumberString());
                        String dimNumberName = StrUtils.format("{}({})",
                                LambdaUtils.get(() -> {
                                    // A dimension missing from the cache is shown with an empty
                                    // name, so the message still shows its number.
                                    Dimension dimension = cacheHelper.getDimension(rightNotMainFormulaMembPojo.getDimNumber());
                                    if (dimension == null) {
                                        return "";
                                    }
                                    return dimension.getName();
                                }), rightNotMainFormulaMembPojo.getDimNumber());
                        throw new KDBizException(ResManager.loadResFormat("第%1行规则“%2”成员范围中的“%3”维度在当前数据集中不存在，请检查。",
                                "RuleErrorInfo_40", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(), formulaNumber, dimNumberName));
                    }
                }
            }

            //度量下存在聚合类型
            if (SysDimensionEnum.Metric.getNumber().equals(dimensionNumber)) {
                // An aggregated metric can be computed only on detail members, so the executing
                // range must be LEAF.
                if (leftFormulaPojoActualMember.hasAgg() && LeafFeature.LEAF != leafFeature) {
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则左等式为聚合类型，适用成员类型只能为“仅明细”。",
                            "RuleErrorInfo_41", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                }
            } else {
                LambdaUtils.run(() -> {
                    RuleRangePojo metricRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
                            ruleRangePojo -> SysDimensionEnum.Metric.getNumber().equals(ruleRangePojo.getNumberString()));
                    if (metricRangePojo == null) {
                        return;
                    }

                    List<RuleRangMemberPojo> metricRuleRangMemberPojoList = metricRangePojo.getRuleRangMemberPojoList();
                    // When the main dimension is not the metric, the metric range must hold
                    // exactly one member. The aggregation test below reads only that member.
                    if (metricRuleRangMemberPojoList == null || metricRuleRangMemberPojoList.size() != 1) {

                        throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中度量的维度成员应仅有一个。", "RuleErrorInfo_66", "epm-eb-formplugin",
                                ruleManageRowPojo.getOrderNumberInteger()));
                    }
                    // The metric member is resolved in the business model's metric view, not in
                    // the view stored on the range.
                    Member metricMember = cacheHelper.getMember(SysDimensionEnum.Metric.getNumber(),
                            businessModelViewMap.get(SysDimensionEnum.Metric.getNumber()),
                            metricRuleRangMemberPojoList.get(0).getNumberString());

                    if (metricMember.hasAgg() && LeafFeature.LEAF != leafFeature) {
                        throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中，度量的成员为聚合类型，适用成员类型只能为“仅明细”。",
                                "RuleErrorInfo_42", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                    }
                });
            }
            // 注意，科目可能还代表主键维，所以需要单独处理一下
            List<Dimension> dimensionList = cacheHelper.getDimensionList(leftFormulaPojoAccountMember.getDatasetId());
            Set<String> dimNumberSet = dimensionList.stream().map(BaseCache::getNumber)
                    .filter(number -> !SysDimensionEnum.Account.getNumber().equals(number)).collect(Collectors.toSet());

            for (RuleRangePojo rangePojo : ruleRangePojoList) {
                // Every range dimension must be the account or a dimension of the left side's
                // dataset. A range on a dimension outside the dataset fails.
                if (SysDimensionEnum.Account.getNumber().equals(rangePojo.getNumberString()) || dimNumberSet.contains(rangePojo.getNumberString())) {
                    continue;
                }
                // 当主键维不为account维度时,走到这里，存在两种情况
                // 1、主键维为维度，此时适用范围中没有自己
                // 2、主键维不为维度，独立主键维。此时适用范围中不能有自己
                throw new KDBizException(ResManager.loadResFormat("第%1行规则的适用范围中%2维度在当前数据集不存在。", "RuleErrorInfo_16", "epm-eb-formplugin",
                        ruleManageRowPojo.getOrderNumberInteger(), rangePojo.getNameString()));
            }
            //检查视图管理中非末级的成员值
            checkNotLeafStoreDim(cacheHelper, memberPropCache, reportVarRulePojoValuesMap, isIntersection, ruleManageRowPojo, businessModelViewMap, dimensionList);
            // 应该选择的视图成员
            Set<String> selectedRuleRangDimNum = ruleRangePojoList.stream().map(RuleRangePojo::getNumberString).collect(Collectors.toSet());
            // Each dataset dimension must have a range. The main dimension and dimensions without
            // views are exempt. Missing ones are collected so that all of them are reported in one
            // message.
            Set<String> shouldAddDimsString = new HashSet<>(dimNumberSet.size());
            for (String noChaiseDim : dimNumberSet) {
                if (!dimensionNumber.equals(noChaiseDim) && !selectedRuleRangDimNum.contains(noChaiseDim) && !View.NoViewDimNums.contains(noChaiseDim)) {
                    Dimension dimension = cacheHelper.getDimension(noChaiseDim);
                    shouldAddDimsString.add(dimension.getName() + "(" + dimension.getNumber() + ")");
                }
            }
            if (CollectionUtils.isNotEmpty(shouldAddDimsString)) {
                throw new KDBizException(ResManager.loadResFormat("第%1行规则的“%2”维度需在适用范围指定对应视图成员，请添加。",
                        "RuleErrorInfo_79", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(), StringUtils.join(shouldAddDimsString, ",")));
            }

            //对于涉及期间偏移的规则，提示用户其适用范围未选择期间维度
            if (!selectedRuleRangDimNum.contains(SysDimensionEnum.BudgetPeriod.getNumber())) {
                //对于适用范围未选择期间的情况 右等式不允许使用期间偏移
                boolean hasPeriodOffset = ruleHasOffset(ruleManageRowPojo);
                if (hasPeriodOffset) {
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则涉及期间偏移，适用范围期间维度需指定对应成员，请添加。",
                            "RuleErrorInfo_82", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(), StringUtils.join(shouldAddDimsString, ",")));

                }
            }

            // Offsets in both directions within one rule are rejected. Only budget period
            // variables are considered, as filtered before the loop.
            if (ruleHasForwardAndReverseOffset(ruleManageRowPojo, ebPeriodVariableList)) {
                throw new KDBizException(ResManager.loadResFormat("第%1行规则同时出现向前偏移和向后偏移的计算因子，仅允许偏移一个方向，请修改对应规则。",
                        "RuleErrorInfo_84", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
            }

            //校验规则数据成员类型是否匹配
            if (LeafFeature.NOTLEAF == leafFeature) {
                // 左等式为明细时，适用范围成员中至少有一个非明细成员
                if (ruleRangePojoList.size() == dimNumberSet.size() && leftFormulaPojoActualMember.isLeaf()) {
                    Boolean hasNotLeafRange = LambdaUtils.get(()->{
                        for (RuleRangePojo rule : ruleManageRowPojo.getRuleRangePojoList()) {
                            // Ranges that resolve to no members are skipped, and null members are
                            // ignored. A single non-leaf member in any range is enough.
                            Set<Member> members = getRuleRangePojoDelegateMemberSet(ruleManageRowPojo, rule, cacheHelper,
                                    memberPropCache, reportVarRulePojoValuesMap, businessModelViewMap, isIntersection);
                            if (CollectionUtils.isEmpty(members)) {
                                continue;
                            }
                            for (Member member : members) {
                                if(member!=null  && ! member.isLeaf()){
                                    return  true;
                                }
                            }
                        }
                        return false;
                    });
                    if(! Boolean.TRUE.equals(hasNotLeafRange)){
                        throw new KDBizException(ResManager.loadResFormat("第%1行规则适用成员类型为“仅非明细”。左等式或适用范围成员必须包含非明细成员。",
                                "RuleErrorInfo_44", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                    }
                }
            } else if (LeafFeature.LEAF == leafFeature) {
                // 左等式须为明细，每个适用范围中至少有一个明细成员
               if(! leftFormulaPojoActualMember.isLeaf()){
                   throw new KDBizException(ResManager.loadResFormat("第%1行规则适用成员类型为“仅明细”，左等式只能为明细成员。",
                           "RuleErrorInfo_45", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
               }
               LambdaUtils.run(()->{
                   for (RuleRangePojo rule : ruleManageRowPojo.getRuleRangePojoList()) {
                       Set<Member> members = getRuleRangePojoDelegateMemberSet(ruleManageRowPojo, rule, cacheHelper,
                               memberPropCache, reportVarRulePojoValuesMap, businessModelViewMap, isIntersection);
                       if (CollectionUtils.isEmpty(members)) {
                           continue;
                       }
                       Member leafMember = LambdaUtils.getTarget(members, item -> item != null && item.isLeaf());
                       if (leafMember == null) {
                           throw new KDBizException(ResManager.loadResFormat("第%1行规则适用成员类型为“仅明细”，适用范围成员只能为明细成员。错误项：%2。",
                                   "RuleErrorInfo_46", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(),rule.getNameString()));
                       }
                   }
               });
            }
            //校验“科目”维度的适用范围数据成员范围不能为空
            LambdaUtils.run(() -> {
                // This check applies only when the account is not the main dimension. After
                // removals, the account range must still resolve to at least one member, otherwise
                // the rule covers no accounts.
                if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
                    return;
                }
                RuleRangePojo accountRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
                if (accountRangePojo == null) {
                    return;
                }
                Set<Member> members = getRuleRangePojoDelegateMemberSet(ruleManageRowPojo, accountRangePojo, cacheHelper,
                        memberPropCache, reportVarRulePojoValuesMap, businessModelViewMap, isIntersection);

                if (CollectionUtils.isEmpty(members)) {
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中‘科目’维度下维度成员经Remove后为空，请重新选择。",
                            "RuleErrorInfo_63", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                }
            });
        }

        // Checks across all rows run only after every row has passed its own validation, and they
        // see the filtered ranges and formulas written back above.
        RuleJsUtils.checkScopeOfMember(pojo, cacheHelper);
        RuleJsUtils.checkYearValueDimContainLeftDataSet(pojo);
        //校验在单个规则中维度成员是否与左等式所选成员在同一数据集中
        RuleJsUtils.checkDifferentDataSetFunc(pojo, ebPeriodvariableList, cacheHelper);
        // checkRange runs only after every hard check has passed. A non-null result is raised as a
        // DynamicAlertException rather than a KDBizException, and checkDifferentView runs only
        // when no alert was raised.
        DynamicAlertPojo dynamicAlertPojo = checkRange(pojo);
        LambdaUtils.run(() -> {
            if (dynamicAlertPojo == null) {
                return;
            }
            // Repeats the ignore-flag test from the start of the method, so an alert is never
            // raised when the caller asked to ignore check results.
            if (rulePojoOpen != null && BooleanUtils.isTrue(rulePojoOpen.getIgnoreCheckResultBoolean())) {
                return;
            }
            throw new DynamicAlertException(dynamicAlertPojo);
        });

        RuleJsUtils.checkDifferentView(pojo, ebPeriodvariableList, cacheHelper);
    }

    private static void checkNotLeafStoreDim(IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache,
                                             Map<String, Map<String, Set<String>>> varValueMap, boolean intersectionBoolean,
                                             RuleManageRowPojo ruleManageRowPojo, Map<String, Long> viewMap
                                             , List<Dimension> leftDimensionList) {
        // The check applies only to the ALL and NOTLEAF execution ranges; LEAF, or any other
        // value, returns without validating.
        LeafFeature leafFeature = LeafFeature.of(ruleManageRowPojo.getExecuterangeString());
        if (leafFeature != LeafFeature.ALL
                && leafFeature != LeafFeature.NOTLEAF) {
            return;
        }
        List<String> notLeafStoreDimStringList = ruleManageRowPojo.getNotLeafStoreDimStringList();
        if (CollectionUtils.isEmpty(notLeafStoreDimStringList)) {
            String err = ResManager.loadResFormat("第%1行规则的非明细存储维度需选择对应维度，请添加。",
                    "RuleErrorInfo_89", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger());
            throw new KDBizException(err);
        }
        // The row's own dimension is removed from the candidate set, so naming it as a non-leaf
        // storage dimension is reported as not present in the data set.
        Set<String> dimensionNumberStringSet2 = leftDimensionList.stream()
                .map(BaseCache::getNumber)
                .filter(number -> !ruleManageRowPojo.getDimensionNumberString().equals(number))
                .collect(Collectors.toSet());
        List<String> notInLeftDims = new ArrayList<>(dimensionNumberStringSet2.size());
        for (String dim : notLeafStoreDimStringList) {
            if (!dimensionNumberStringSet2.contains(dim)) {
                // Assumes every listed dimension number resolves in the model cache; getName is
                // called on the result without a null check.
                Dimension dimension = modelCacheHelper.getDimension(dim);
                notInLeftDims.add(dimension.getName());
            }
        }
        if (!notInLeftDims.isEmpty()) {
            String err = ResManager.loadResFormat("第%1行规则的非明细存储维度中%2维度在当前数据集不存在。",
                    "RuleErrorInfo_87", "epm-eb-formplugin",
                    ruleManageRowPojo.getOrderNumberInteger(), StringUtils.join(notInLeftDims, ","));
            throw new KDBizException(err);
        }
        Set<String> notLeafStoreDimStringSet = new HashSet<>(notLeafStoreDimStringList);
        List<String> needAddDims = new ArrayList<>(ruleManageRowPojo.getRuleRangePojoList().size());
        for (RuleRangePojo ruleRangePojo : ruleManageRowPojo.getRuleRangePojoList()) {
            String rangePojoNumberString = ruleRangePojo.getNumberString();
            // Dimensions already declared as non-leaf storage need no leaf member, so their range
            // is not resolved.
            if (notLeafStoreDimStringSet.contains(rangePojoNumberString)) {
                continue;
            }
            Set<Member> ruleRangePojoDelegateMemberSet = getRuleRangePojoDelegateMemberSet(ruleManageRowPojo
                    , ruleRangePojo, modelCacheHelper, memberPropCache, varValueMap, viewMap, intersectionBoolean);
            // A range that resolves to no members at all is passed over, not reported.
            if (ruleRangePojoDelegateMemberSet == null || ruleRangePojoDelegateMemberSet.isEmpty()) {
                continue;
            }
            Set<Member> members = ruleRangePojoDelegateMemberSet.stream()
                    .filter(member -> member != null && member.isLeaf())
                    .collect(Collectors.toSet());
            // A dimension whose range holds no leaf member must be declared as non-leaf storage;
            // all such dimensions are gathered and reported in one error.
            if (members.isEmpty()) {
                Dimension dimension = modelCacheHelper.getDimension(rangePojoNumberString);
                needAddDims.add(dimension.getName());
            }
        }
        if (!needAddDims.isEmpty()) {
            String err = ResManager.loadResFormat("第%1行规则适用成员类型为“%2”，非明细存储维度没有指定该维度，错误项：%3。",
                    "RuleErrorInfo_88", "epm-eb-formplugin"
                    , ruleManageRowPojo.getOrderNumberInteger(), leafFeature.getName()
                    , StringUtils.join(needAddDims, ","));
            throw new KDBizException(err);
        }
        // The list is limited by its JSON length, including brackets and quotes, not by the number
        // of dimensions; more than 2000 characters is rejected.
        String notLeafStoreDimStr = SerializationUtils.toJsonString(notLeafStoreDimStringList);
        if (notLeafStoreDimStr.length() > 2000) {
            throw new KDBizException(ResManager.loadResFormat("第%1行规则的非明细存储维度序列化后字符串长度超出2000，请减少选择的维度。", "RuleErrorInfo_90", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
        }
    }

    /**
     * 规则是否存在偏移：
     * 1-表达式存在跨期引用（@PeriodShift）
     * 2-表达式存在yearvalue函数
     * 3-表达式的成员中预算期间维度成员为以@开头的期间变量
     */
    private static boolean ruleHasOffset(RuleManageRowPojo ruleManageRowPojo) {
        if (ruleManageRowPojo == null) {
            return false;
        }
        if (Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
            return false;
        }
        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        if (CollectionUtils.isEmpty(formulaPojoList) || formulaPojoList.size() <= 2) {
            return false;
        }
        FormulaPojo formulaPojo;
        // Formula entries 0 and 1 are skipped and scanning starts at index 2; a list of two or
        // fewer entries has nothing to check and returns false early.
        for (int j = 2; j < formulaPojoList.size(); j++) {
            formulaPojo = formulaPojoList.get(j);
            // Matches the text anywhere in the value, regardless of the formula type.
            if (formulaPojo.getValueString().contains("@PeriodShift")) {
                return true;
            }
            // 是否存在yearvalue函数
            boolean yearValueExist = "function".equals(formulaPojo.getTypeString())
                    && RuleFunctionEnum.YearValue.getName().equals(formulaPojo.getToolEnumKeyString());
            if (yearValueExist) {
                return true;
            }
            if (!"member".equals(formulaPojo.getTypeString())) {
                continue;
            }
            FormulaMembPojo bpFormulaMembPojo = LambdaUtils.getTarget(formulaPojo.getNotMainMemberList()
                    , item -> item != null && SysDimensionEnum.BudgetPeriod.getNumber().equals(item.getDimNumber()));
            // Only the budget-period member is examined; a leading "@" marks it as a period
            // variable.
            if (bpFormulaMembPojo != null && bpFormulaMembPojo.getNumberString().startsWith("@")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 规则内是否存在正向偏移以及逆向偏移的情况
     */
    private static boolean ruleHasForwardAndReverseOffset(RuleManageRowPojo ruleManageRowPojo, List<EbPeriodvariable> ebPeriodVariableList) {
        if (ruleManageRowPojo == null) {
            return false;
        }
        if (Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
            return false;
        }
        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        if (CollectionUtils.isEmpty(formulaPojoList) || formulaPojoList.size() <= 2) {
            return false;
        }
        // Capacities are sized to the formula count as an upper bound; each set holds distinct
        // offset values only.
        Set<Long> offsetSet = Sets.newHashSetWithExpectedSize(formulaPojoList.size());
        Set<Long> reverseOffsetSet = Sets.newHashSetWithExpectedSize(formulaPojoList.size());
        Set<Long> priorOffsetSet = Sets.newHashSetWithExpectedSize(formulaPojoList.size());
        Set<Long> priorReverseOffsetSet = Sets.newHashSetWithExpectedSize(formulaPojoList.size());
        Set<String> offsetDimSet = Sets.newHashSetWithExpectedSize(formulaPojoList.size());
        for (int j = 2; j < formulaPojoList.size(); j++) {
            Long offsetLong = 0L;
            FormulaPojo formulaPojo = formulaPojoList.get(j);
            if ("function".equals(formulaPojo.getTypeString())) {
                if (RuleFunctionEnum.YearValue.getName().equals(formulaPojo.getToolEnumKeyString())) {
                    // The yearvalue offset is read from sub-formula index 4, which must parse as a
                    // long; a non-numeric value throws NumberFormatException rather than a
                    // business error.
                    FormulaPojo subFormulaPojo = formulaPojo.getSubFormulaPojoList().get(4);
                    offsetLong = Long.parseLong(subFormulaPojo.getValueString());
                } else if (RuleFunctionEnum.Date.getName().equals(formulaPojo.getToolEnumKeyString())) {
                    // A Date function with a child formula is skipped, so its offset is never
                    // counted.
                    if (formulaPojo.getChildFormulaPojo() != null) {
                        continue;
                    }
                    StringBuilder memberNumber = new StringBuilder();
                    List<FormulaPojo> subFormulaPojoList = formulaPojo.getSubFormulaPojoList();
                    // Member numbers from index 2 on are joined with commas, so the result matches
                    // a period variable only when exactly one member is present; with two, "@A,@B"
                    // finds no variable and the offset stays 0.
                    for (int i = 2; i < subFormulaPojoList.size(); i++) {
                        FormulaPojo memberFormulaPojo = subFormulaPojoList.get(i);
                        if ("member".equals(memberFormulaPojo.getTypeString())) {
                            memberNumber.append(memberFormulaPojo.getNumberString()).append(",");
                        }
                    }
                    if (memberNumber.length() > 0) {
                        memberNumber.setLength(memberNumber.length() - 1);
                    }
                    String memberNumStr = memberNumber.toString();
                    if (!memberNumStr.startsWith("@")) {
                        continue;
                    }
                    EbPeriodvariable ebPeriodvariable = LambdaUtils.getTarget(ebPeriodVariableList
                            , item -> item.getNumberString().equals(memberNumStr));
                    if (ebPeriodvariable != null) {
                        offsetLong = ebPeriodvariable.getOffsetLong();
                    }
                } else if (RuleFunctionEnum.Prior.getName().equals(formulaPojo.getToolEnumKeyString())) {
                    List<FormulaPojo> subFormulaPojoList = formulaPojo.getSubFormulaPojoList();
                    FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
                    String dimNumber = dimensionFormulaPojo.getNumberString();
                    offsetDimSet.add(dimNumber);
                    FormulaPojo offsetFormulaPojo = subFormulaPojoList.get(4);
                    // Convert.toInt may give null for an unparseable value, and longValue would
                    // then throw; the offset must be at index 4 and the dimension at index 2.
                    Integer offset = Convert.toInt(offsetFormulaPojo.getValueString());
                    addOffsetSet(priorOffsetSet, priorReverseOffsetSet, offset.longValue());
                }
            } else if ("member".equals(formulaPojo.getTypeString())) {
                FormulaMembPojo bpFormulaMemPojo = LambdaUtils.getTarget(formulaPojo.getNotMainMemberList()
                        , item -> item != null && SysDimensionEnum.BudgetPeriod.getNumber().equals(item.getDimNumber()));
                if (bpFormulaMemPojo == null || !bpFormulaMemPojo.getNumberString().startsWith("@")) {
                    continue;
                }
                EbPeriodvariable ebPeriodvariable = LambdaUtils.getTarget(ebPeriodVariableList
                        , item -> item.getNumberString().equals(bpFormulaMemPojo.getNumberString()));
                if (ebPeriodvariable == null) {
                    continue;
                }
                offsetLong = ebPeriodvariable.getOffsetLong();
            }
            // Reached for every formula not skipped by continue, including Prior and other
            // functions; offsetLong stays 0 for those, so addOffsetSet ignores them here.
            addOffsetSet(offsetSet, reverseOffsetSet, offsetLong);
        }
        // 收集了偏移，默认有BudgetPeriod维度
        if (!offsetSet.isEmpty() || !reverseOffsetSet.isEmpty()) {
            offsetDimSet.add(SysDimensionEnum.BudgetPeriod.getNumber());
        }
        // 如果存在偏移维度不是同一个，报错
        if (offsetDimSet.size() > 1) {
            throw new KDBizException(ResManager.loadResFormat("第%1行规则出现两个及以上的偏移维度，请修改对应规则。",
                    "RuleErrorInfo_93", "epm-eb-formplugin",
                    ruleManageRowPojo.getOrderNumberInteger()));
        }
        // Returns true only when one source mixes signs: negative and positive period-variable or
        // yearvalue offsets, or negative and positive Prior offsets. Offsets from the two groups
        // are never compared with each other, so a -1 yearvalue and a +1 Prior return false.
        return (!offsetSet.isEmpty() && !reverseOffsetSet.isEmpty())
                || (!priorOffsetSet.isEmpty() && !priorReverseOffsetSet.isEmpty());
    }

    /**
     * Positive offsets go to reverseOffsetSet and negative ones to offsetSet; zero is dropped, so
     * a formula with no offset never counts toward either direction.
     */
    private static void addOffsetSet(Set<Long> offsetSet, Set<Long> reverseOffsetSet, Long offsetLong) {
        if (offsetLong > 0L) {
            reverseOffsetSet.add(offsetLong);
        } else if (offsetLong < 0L) {
            offsetSet.add(offsetLong);
        }
    }

    /**
     * 格式化名称(编码)
     */
    public static String formatNameAndNum(String name, String number) {
        StringBuilder sb = new StringBuilder();
        if (name != null) {
            sb.append(name);
        }
        if (number != null) {
            sb.append('(').append(number).append(')');
        }
        // When both inputs are null this returns null rather than an empty string. A name with a
        // null number gives just the name, and a null name gives "(number)".
        if (sb.length() == 0) {
            return null;
        }
        return sb.toString();
    }

    public static void setExecuterangePojoList(ModelPojo modelPojo) {
        if (modelPojo == null) {
            return;
        }
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return;
        }
        for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
            ruleManageRowPojo.setExecuterangePojoList(RuleJsUtils.getExecuterangePojoList(ruleManageRowPojo));
            // Must run after the range list is set, since the default is chosen from that new
            // list.
            ruleManageRowPojo.setExecuterangeString(defaultExecuterangeString(ruleManageRowPojo));
        }
    }

    /**
     * 构建全部、明细、非明细三个可用的执行范围{@link ExecuterangePojo}
     */
    public static Map<String, ExecuterangePojo> getExecuterangePojoMap() {
        // A LinkedHashMap keeps the ALL, LEAF, NOTLEAF order, which getExecuterangePojoList and
        // the first-available default both depend on.
        Map<String, ExecuterangePojo> executerangePojoMap = new LinkedHashMap<>(3);
        ExecuterangePojo allExecuterangePojo = new ExecuterangePojo();
        allExecuterangePojo.setValueString(LeafFeature.ALL.name());
        allExecuterangePojo.setDisabledBoolean(false);
        executerangePojoMap.put(allExecuterangePojo.getValueString(), allExecuterangePojo);

        ExecuterangePojo leafExecuterangePojo = new ExecuterangePojo();
        leafExecuterangePojo.setValueString(LeafFeature.LEAF.name());
        leafExecuterangePojo.setDisabledBoolean(false);
        executerangePojoMap.put(leafExecuterangePojo.getValueString(), leafExecuterangePojo);

        ExecuterangePojo noleafExecuterangePojo = new ExecuterangePojo();
        noleafExecuterangePojo.setValueString(LeafFeature.NOTLEAF.name());
        noleafExecuterangePojo.setDisabledBoolean(false);
        executerangePojoMap.put(noleafExecuterangePojo.getValueString(), noleafExecuterangePojo);
        return executerangePojoMap;
    }

    /**
     * 得到默认执行范围：当前执行范围可用则保留，否则取第一个可用的执行范围
     */
    public static String defaultExecuterangeString(RuleManageRowPojo ruleManageRowPojo) {
        if (ruleManageRowPojo == null) {
            return null;
        }
        List<ExecuterangePojo> executerangePojoList = ruleManageRowPojo.getExecuterangePojoList();
        if (CollectionUtils.isEmpty(executerangePojoList)) {
            return null;
        }
        // Disabled entries are left out. On a duplicate value the first entry is kept, and
        // insertion order is kept so that the fallback below takes the first enabled entry in list
        // order.
        Map<String, ExecuterangePojo> executerangePojoMap = executerangePojoList.stream()
                .filter(executerangePojo -> !Boolean.TRUE.equals(executerangePojo.getDisabledBoolean()))
                .collect(Collectors.toMap(ExecuterangePojo::getValueString, executerangePojo -> executerangePojo,
                        (oldVal, newVal) -> oldVal, LinkedHashMap::new));
        // Checked before the emptiness test; a null current value gives false here with a
        // LinkedHashMap, so evaluation falls through.
        if (executerangePojoMap.containsKey(ruleManageRowPojo.getExecuterangeString())) {
            return ruleManageRowPojo.getExecuterangeString();
        }
        if (MapUtils.isEmpty(executerangePojoMap)) {
            return null;
        }
        return executerangePojoMap.values().iterator().next().getValueString();
    }

    /**
     * 以列表形式返回全部、明细、非明细三个执行范围{@link ExecuterangePojo}
     */
    public static List<ExecuterangePojo> getExecuterangePojoList() {
        return new ArrayList<>(getExecuterangePojoMap().values());
    }

    /**
     * 根据ShowTypeEnum得到参数Map   {"text":{"zh_CN":中文内容,"en_US":英文内容}}
     */
    public static Map<String, Object> getParamMap(ShowTypeEnum showTypeEnum) {
        Map<String, Object> paramMap = new HashMap<>(1);
        // zh_CN is always filled; en_US is set only for the four listed show types, so any other
        // type yields a map with zh_CN alone.
        Map<String, Object> languageMap = new HashMap<>(5);
        languageMap.put("zh_CN", ResManager.loadResFormat("显示%1", "RuleManagePlugin2_90", "epm-eb-formplugin", showTypeEnum.getName()));
        if (ShowTypeEnum.NAME == showTypeEnum) {
            languageMap.put("en_US", "Display Name");
        } else if (ShowTypeEnum.NUMBER == showTypeEnum) {
            languageMap.put("en_US", "Display Code");
        } else if (ShowTypeEnum.NUMNAME == showTypeEnum) {
            languageMap.put("en_US", "Display Code Name");
        } else if (ShowTypeEnum.ALL == showTypeEnum) {
            languageMap.put("en_US", "Display All");
        }
        paramMap.put("text", languageMap);
        return paramMap;
    }

   /**
    * 打开动态实体
    * @param formView
    * @param customEventArgs
    */
   public static void openPropDynamicEntryEntity(IFormView formView, CustomEventArgs customEventArgs){
      JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
      RuleManageRowPojo ruleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
      Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
      RuleRangMemberPojo ruleRangMemberPojo = JsonUtils.readValue(jsonNode.get(FrontUtils.getNameString(RuleRangMemberPojo.class)), RuleRangMemberPojo.class);
      RuleRangePojo ruleRangePojo = JsonUtils.readValue(jsonNode.get(FrontUtils.getNameString(RuleRangePojo.class)), RuleRangePojo.class);
      RuleRangMemberPojo propRuleRangMemberPojo = ruleRangMemberPojo.getPropRuleRangMemberPojo();

      IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
      MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelIdLong);
      Long viewIdLong = modelCacheHelper.getViewByBusModelAndDimNumber(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()), ruleRangePojo.getNumberString());
      // Lists the members of the dimension whose custom property holds the clicked value, within
      // the view tied to the business model.
      List<Member> memberList = MemberPropCache.getMembersByPropValues(modelCacheHelper, memberPropCache, viewIdLong, ruleRangePojo.getNumberString(), propRuleRangMemberPojo.getNumberString(), ruleRangMemberPojo.getNumberString());

      // The title reads "(range-property-value)" followed by a message, built by joining with an
      // empty separator.
      List<String> pageTitleStringList = new ArrayList<>(16);
      pageTitleStringList.add("(");
      pageTitleStringList.add(ruleRangePojo.getNameString());
      pageTitleStringList.add("-");
      pageTitleStringList.add(propRuleRangMemberPojo.getNameString());
      pageTitleStringList.add("-");
      pageTitleStringList.add(ruleRangMemberPojo.getNameString());
      pageTitleStringList.add(")");

      // An empty result shows the title as a tip notification, and no dialog is opened.
      if(CollectionUtils.isEmpty(memberList)){
         pageTitleStringList.add(ResManager.loadKDString("自定义属性值包含的维度成员为空。",
                 "RuleManagePlugin3_5", "epm-eb-formplugin"));
         formView.showTipNotification(String.join("", pageTitleStringList));
         return;
      }

      // 动态实体
      DynamicEntryEntityPojo dynamicEntryEntityPojo = new DynamicEntryEntityPojo();

      // 标题
      pageTitleStringList.add(ResManager.loadKDString("自定义属性值包含的维度成员", "RuleManagePlugin3_4", "epm-eb-formplugin"));
      dynamicEntryEntityPojo.setPageTitleString(String.join("", pageTitleStringList));

      // 表头
      Map<String, String> headerMap = new LinkedHashMap<>(16);
      headerMap.put("number", ResManager.loadKDString("编码", "DimensionCombinationPlugin_3", "epm-eb-formplugin"));
      headerMap.put("name", ResManager.loadKDString("名称", "DimensionCombinationPlugin_4", "epm-eb-formplugin"));
      dynamicEntryEntityPojo.setHeaderMap(headerMap);
      // 行数据
      List<Map<String, String>> rowMapList = new ArrayList<>(16);
      // The list is attached before it is filled, so the rows added below go into the same
      // instance.
      dynamicEntryEntityPojo.setRowMapList(rowMapList);

      for (Member member : memberList){
         Map<String, String> rowMap = new LinkedHashMap<>(2);
         rowMap.put("number", member.getNumber());
         rowMap.put("name", member.getName());
         rowMapList.add(rowMap);
      }

      // The dialog has only a close button, so it is for viewing only.
      dynamicEntryEntityPojo.setOnlyCloseButtonBoolean(true);
      DynamicEntryEntityUtils.openDynamicEntryEntity(formView, dynamicEntryEntityPojo, null);
   }

   /**
    * 选择模糊匹配的成员
    * @param customControl 自定义控件
    * @param customEventArgs 事件参数
    */
   public static void selectFuzzyMatchingMember(CustomControl customControl, CustomEventArgs customEventArgs){
      String eventArgsString = customEventArgs.getEventArgs();
      if(StringUtils.isBlank(eventArgsString)){
         return;
      }
      JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
      ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
      if(modelPojo == null){
         return;
      }

      try {
         // Clears the popup before anything else, so that even a rejected selection closes the
         // fuzzy-matching list on the client.
         modelPojo.setFuzzyMatchingPojo(null);
         FuzzyMatchingMemberPojo fuzzyMatchingMemberPojo = JsonUtils.readValue(jsonNode.get("fuzzyMatchingMemberPojo"), FuzzyMatchingMemberPojo.class);
         if(fuzzyMatchingMemberPojo == null){
            return;
         }

         RuleManageRowPojo ruleManageRowPojo = getFocusRuleManageRowPojo(modelPojo);
         if(ruleManageRowPojo == null){
            return;
         }

         List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
         if(CollectionUtils.isEmpty(formulaPojoList)){
            return;
         }
         // 最后计算的节点
         String lastComputeNodeUuidString = modelPojo.getLastComputeNodeUuidString();
         if(StringUtils.isBlank(lastComputeNodeUuidString)){
            return;
         }

         // 已计算节点
         Integer lastComputeFormulaPojoIndexInteger = null;
         // 下一个节点
         Integer nextNodeFormulaPojoIndexInteger = null;
         String nextNodeUuidString = modelPojo.getNextNodeUuidString();
         if(StringUtils.isBlank(nextNodeUuidString)){
            // With no next node, the matching range runs up to the end of the formula list.
            nextNodeFormulaPojoIndexInteger = formulaPojoList.size() - 1;
         }
         int formulaPojoListSizeInt = formulaPojoList.size();
         for(int i=0; i<formulaPojoListSizeInt; i++){
            FormulaPojo itemFormulaPojo = formulaPojoList.get(i);
            if(StringUtils.isNotBlank(lastComputeNodeUuidString) && lastComputeNodeUuidString.equals(itemFormulaPojo.getUuidString())){
               lastComputeFormulaPojoIndexInteger = i;
            }
            if(StringUtils.isNotBlank(nextNodeUuidString) && nextNodeUuidString.equals(itemFormulaPojo.getUuidString())){
               nextNodeFormulaPojoIndexInteger = i;
            }
         }
         // 参数错误
         if(lastComputeFormulaPojoIndexInteger == null || nextNodeFormulaPojoIndexInteger == null || lastComputeFormulaPojoIndexInteger > nextNodeFormulaPojoIndexInteger){
            return;
         }

         // 选择的模糊匹配的成员信息
         IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
         // The return value of this call is not used; the member is looked up with the view id
         // carried in the selected fuzzy-matching member.
         BusinessModelServiceHelper.getInstance().getViewId(
                 ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()),
                 ruleManageRowPojo.getDimensionNumberString(), modelCacheHelper.getModelobj().getId());
         Member member = modelCacheHelper.getMember(ruleManageRowPojo.getDimensionNumberString(), IDUtils.toLong(fuzzyMatchingMemberPojo.getViewIdString()), fuzzyMatchingMemberPojo.getNumberString());
         FormulaPojo newFormulaPojo = new FormulaPojo();
         newFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
         newFormulaPojo.setCallbackMethodNameString("showMembRange");
         newFormulaPojo.setMainMemberIdString(ObjUtils.getString(member.getId()));
         newFormulaPojo.setMainMemberNumberString(member.getNumber());
         newFormulaPojo.setValueString(member.getName());
         newFormulaPojo.setNumberString(member.getNumber());
         newFormulaPojo.setShowNumberString(member.getShowNumber());
         newFormulaPojo.setTypeString("member");

         List<FormulaPojo> newFormulaPojoList = new ArrayList<>(16);
         for(int i=0; i<formulaPojoList.size(); i++){
            // Drops the typed text between the last computed node and the next node; the selected
            // member takes its place. Example: with last computed index 1 and next index 4, items
            // 2 and 3 are removed and the new member goes right after item 1.
            if(i > lastComputeFormulaPojoIndexInteger && i < nextNodeFormulaPojoIndexInteger){
               continue;
            }
            // With no next node the end index was set to the last formula item, and that item is
            // dropped here as well. Example: with 5 items and last computed index 2, items 3 and 4
            // are removed.
            if(StringUtils.isBlank(nextNodeUuidString) && i == nextNodeFormulaPojoIndexInteger){
               continue;
            }

            newFormulaPojoList.add(formulaPojoList.get(i));

            // The member is added only right after the last computed node, and never more than
            // once.
            if(i == lastComputeFormulaPojoIndexInteger){
               newFormulaPojoList.add(newFormulaPojo);
            }
         }

         // Removes null items and text items with a blank value left around the inserted member;
         // every other type is kept even when its value is blank.
         newFormulaPojoList = newFormulaPojoList.stream().filter((formulaPojo)->{
            if(formulaPojo == null){
               return false;
            }
            if("text".equals(formulaPojo.getTypeString())){
               return StringUtils.isNotBlank(formulaPojo.getValueString());
            }
            return true;
         }).collect(Collectors.toList());
         ruleManageRowPojo.setFormulaPojoList(newFormulaPojoList);
      } finally {
         // Runs on every exit path, including the early returns, so the client always receives the
         // model back; it reaches the client with the fuzzy-matching popup already cleared.
         RuleJsUtils.invokeCustom(customControl, "updateModelPojo", modelPojo, null);
      }
   }

   /**
    * 模糊匹配
    * @param customControl 自定义控件
    * @param customEventArgs 事件参数
    */
   public static void fuzzyMatching(CustomControl customControl, CustomEventArgs customEventArgs){
      String eventArgsString = customEventArgs.getEventArgs();
      if(StringUtils.isBlank(eventArgsString)){
         return;
      }
      JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
      ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
      if(modelPojo == null){
         return;
      }

      RuleManageRowPojo ruleManageRowPojo = getFocusRuleManageRowPojo(modelPojo);
      if(ruleManageRowPojo == null){
         return;
      }

      SelectionPojo selectionPojo = modelPojo.getSelectionPojo();
      // Position and height are needed to place the popup; without them nothing is sent back to
      // the client.
      if(selectionPojo == null || selectionPojo.getClientHeightInteger() == null || selectionPojo.getActualTopInteger() == null || selectionPojo.getActualLeftInteger() == null){
         return;
      }

      try {
         FuzzyMatchingPojo fuzzyMatchingPojo = new FuzzyMatchingPojo();
         fuzzyMatchingPojo.setUuidString(StrUtils.getSimpleUuidIdString());
         fuzzyMatchingPojo.setShowBoolean(true);
         // 计算样式数据
         fuzzyMatchingPojo.setStylePojo(RuleFuzzyMatchingUtils.getStylePojo(selectionPojo));
         // The popup is attached before any validation, so the client shows it even when the
         // member list ends up empty.
         modelPojo.setFuzzyMatchingPojo(fuzzyMatchingPojo);

         // 最后计算的节点
         String lastComputeNodeUuidString = modelPojo.getLastComputeNodeUuidString();
         if(StringUtils.isBlank(lastComputeNodeUuidString)){
            return;
         }

         List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
         if(CollectionUtils.isEmpty(formulaPojoList)){
            return;
         }
         // 下一个节点
         String nextNodeUuidString = modelPojo.getNextNodeUuidString();

         // 已计算节点
         Integer lastComputeFormulaPojoIndexInteger = null;
         // 下一个节点
         Integer nextNodeFormulaPojoIndexInteger = null;
         if(StringUtils.isBlank(nextNodeUuidString)){
            nextNodeFormulaPojoIndexInteger = formulaPojoList.size() - 1;
         }
         int formulaPojoListSizeInt = formulaPojoList.size();
         for(int i=0; i<formulaPojoListSizeInt; i++){
            FormulaPojo itemFormulaPojo = formulaPojoList.get(i);
            if(StringUtils.isNotBlank(lastComputeNodeUuidString) && lastComputeNodeUuidString.equals(itemFormulaPojo.getUuidString())){
               lastComputeFormulaPojoIndexInteger = i;
            }
            if(StringUtils.isNotBlank(nextNodeUuidString) && nextNodeUuidString.equals(itemFormulaPojo.getUuidString())){
               nextNodeFormulaPojoIndexInteger = i;
            }
         }
         // 参数错误
         if(lastComputeFormulaPojoIndexInteger == null || nextNodeFormulaPojoIndexInteger == null || lastComputeFormulaPojoIndexInteger > nextNodeFormulaPojoIndexInteger){
            return;
         }

         List<FormulaPojo> fuzzyMatchingFormulaPojoList;
         if(StringUtils.isBlank(nextNodeUuidString)){
            // With no next node the search text is everything after the last computed node to the
            // end of the list; otherwise it stops just before the next node. subList gives a view
            // of the original list, not a copy.
            fuzzyMatchingFormulaPojoList = formulaPojoList.subList(lastComputeFormulaPojoIndexInteger+1, formulaPojoList.size());
         } else {
            fuzzyMatchingFormulaPojoList = formulaPojoList.subList(lastComputeFormulaPojoIndexInteger+1, nextNodeFormulaPojoIndexInteger);
         }
         if(CollectionUtils.isEmpty(fuzzyMatchingFormulaPojoList)){
            return;
         }
         // 只保留类型为text并且值不为空的元素
         fuzzyMatchingFormulaPojoList = fuzzyMatchingFormulaPojoList.stream().filter((formulaPojo)->{
            if(formulaPojo == null){
               return false;
            }
            if(!"text".equals(formulaPojo.getTypeString())){
               return false;
            }
            return StringUtils.isNotBlank(formulaPojo.getValueString());
         }).collect(Collectors.toList());
         if(CollectionUtils.isEmpty(fuzzyMatchingFormulaPojoList)){
            return;
         }
         // Text fragments are joined in formula order with no separator. Example: "ab" and "c"
         // give the search text "abc".
         String fuzzyMatchingString = fuzzyMatchingFormulaPojoList.stream().map(FormulaPojo::getValueString).collect(Collectors.joining(""));
         if (StringUtils.isBlank(fuzzyMatchingString)) {
            return;
         }
         // 全部成员
         Long bizModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());
         IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
         Long viewIdLong = IDUtils.toLong(ruleManageRowPojo.getMainDimViewIdString());
         List<Member> memberList = modelCacheHelper.getMembers(viewIdLong, ruleManageRowPojo.getDimensionNumberString());
         List<Long> dataSetIdLongList = null;
         // Only the Account dimension is limited to members whose dataset belongs to the business
         // model. Other dimensions leave the list null, which turns the check off.
         if(SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())){
            dataSetIdLongList = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModelIdLong);
         }

         // 匹配后的成员
         List<Member> matchMemberList = new ArrayList<>(16);
         for(Member member : memberList){
            // 集合不为空，并且数据集id不属于数据集id集合
            if(dataSetIdLongList != null && !dataSetIdLongList.contains(member.getDatasetId())){
               continue;
            }
            // 成员编码或者名称包含模糊匹配的字符串
            if(member.getNumber().contains(fuzzyMatchingString) || member.getName().contains(fuzzyMatchingString)){
               matchMemberList.add(member);
            }
         }

         // 指标维度
         if(SysDimensionEnum.Metric.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())){
            List<String> metricDataTypeEnumIndexStringList = Stream.of(MetricDataTypeEnum.CURRENCY, MetricDataTypeEnum.NONMONETARY, MetricDataTypeEnum.RATE).map(MetricDataTypeEnum::getIndex).collect(Collectors.toList());
            matchMemberList = matchMemberList.stream().filter((member)->{
               Map<String, String> propertieMap = member.getProperties();
               // 过滤数据类型
               return MapUtils.isNotEmpty(propertieMap) && metricDataTypeEnumIndexStringList.contains(propertieMap.get("datatype"));
            }).collect(Collectors.toList());
         }
         if(CollectionUtils.isEmpty(matchMemberList)){
            return;
         }

         List<FuzzyMatchingMemberPojo> fuzzyMatchingMemberPojoList = new ArrayList<>(10);
         for (Member member : matchMemberList){
            FuzzyMatchingMemberPojo fuzzyMatchingMemberPojo = new FuzzyMatchingMemberPojo();
            fuzzyMatchingMemberPojoList.add(fuzzyMatchingMemberPojo);
            fuzzyMatchingMemberPojo.setNumberString(member.getNumber());
            fuzzyMatchingMemberPojo.setShowNumberString(member.getShowNumber());
            fuzzyMatchingMemberPojo.setNameString(member.getName());
            // The view is taken from the row's main-dimension view; the selection handler later
            // uses it to look up the member again.
            fuzzyMatchingMemberPojo.setViewIdString(ruleManageRowPojo.getMainDimViewIdString());
            fuzzyMatchingMemberPojo.setViewNumberString(ruleManageRowPojo.getMainDimViewNumberString());
         }
         // 默认选择第一个成员
         fuzzyMatchingMemberPojoList.get(0).setDefalutBoolean(true);
         fuzzyMatchingPojo.setFuzzyMatchingMemberPojoList(fuzzyMatchingMemberPojoList);
      } finally {
         // Runs even on an early return, so the client always gets the popup (made visible and
         // styled above) back, even when there are no candidates.
         RuleJsUtils.invokeCustom(customControl, "updateModelPojo", modelPojo, null);
      }
   }

    /**
     * Builds F7 member conditions from range entries. Returns null, not an empty list, when there
     * are no entries.
     */
    public static List<MemberCondition> getMemberConditionList(RuleRangePojo ruleRangePojo , List<RuleRangMemberPojo> ruleRangMemberPojoList , IModelCacheHelper modelCacheHelper , Map<String,Long> viewMap){
        if(CollectionUtils.isEmpty(ruleRangMemberPojoList)){
            return null;
        }
        List<MemberCondition> memberConditionList = new ArrayList<>(16);
        for(RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList){
            MemberCondition memberCondition = new MemberCondition();
            Long viewId = ObjUtils.getLong(ruleRangMemberPojo.getViewIdString());
            String viewNumber = ruleRangMemberPojo.getViewNumberString();
            if(Boolean.TRUE.equals(ruleRangMemberPojo.getPropBoolean())){
                RuleRangMemberPojo propRuleRangMemberPojo = ruleRangMemberPojo.getPropRuleRangMemberPojo();
                memberCondition.setId(Convert.toLong(ruleRangMemberPojo.getIdString()));
                memberCondition.setName(ruleRangMemberPojo.getNameString());
                memberCondition.setNumber(ruleRangMemberPojo.getNumberString());
                // A property condition has a long number of the form "propertyNumber!valueNumber",
                // for example "Color!Red".
                memberCondition.setLongnumber(propRuleRangMemberPojo.getNumberString() +"!"+ memberCondition.getNumber() );
                memberCondition.setProp(true);
                memberCondition.setViewIdLong(viewId);
                memberCondition.setViewNumber(viewNumber);
            }else if(Boolean.TRUE.equals(ruleRangMemberPojo.getVariable())){
                memberCondition.setId(Convert.toLong(ruleRangMemberPojo.getIdString()));
                memberCondition.setName(ruleRangMemberPojo.getNameString());
                memberCondition.setNumber(ruleRangMemberPojo.getNumberString());
                // A variable condition repeats its own number on both sides, for example "V1!V1".
                // Unlike the other branches, it sets no view.
                memberCondition.setLongnumber(ruleRangMemberPojo.getNumberString() +"!"+ memberCondition.getNumber() );
            }else{
                // Ordinary entries are looked up in the model cache. A member missing from the
                // cache leads to a NullPointerException on the next line.
                Member member = modelCacheHelper.getMember(ruleRangePojo.getNumberString(), IDUtils.toLong(ruleRangMemberPojo.getViewIdString()),ruleRangMemberPojo.getNumberString());
                memberCondition.setId(member.getId());
                memberCondition.setName(member.getName());
                memberCondition.setNumber(member.getNumber());
                memberCondition.setLongnumber(member.getLongNumber());
                memberCondition.setViewIdLong(viewId);
                memberCondition.setViewNumber(viewNumber);
            }
            memberCondition.setRange(ruleRangMemberPojo.getScopeString());
            memberConditionList.add(memberCondition);
        }
        return memberConditionList;
    }

    /**
     * Resolves a rule range to concrete members: the included entries minus the removed entries.
     * Both lists are resolved with the same intersection rule.
     */
    public static Set<Member> getRuleRangePojoDelegateMemberSet(RuleManageRowPojo ruleManageRowPojo , RuleRangePojo ruleRangePojo , IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache ,
                                                                Map<String, Map<String, Set<String>>> varValueMap , Map<String, Long> viewMap,
                                                                Boolean intersectionBoolean) {
        Set<Member> normalMemberSet = getRuleRangMemberPojoListDelegateMemberSet(ruleManageRowPojo,ruleRangePojo,ruleRangePojo.getRuleRangMemberPojoList(),modelCacheHelper,memberPropCache,
                varValueMap,viewMap,intersectionBoolean);
        // A null or empty include set is returned unchanged, and the removal list is only
        // evaluated when there is something to subtract from.
        if(normalMemberSet == null || CollectionUtils.isEmpty(normalMemberSet) || CollectionUtils.isEmpty(ruleRangePojo.getRemoveRuleRangMemberPojoList())){
            return normalMemberSet;
        }
        Set<Member> removeMemberSet = getRuleRangMemberPojoListDelegateMemberSet(ruleManageRowPojo,ruleRangePojo,ruleRangePojo.getRemoveRuleRangMemberPojoList(),modelCacheHelper,memberPropCache,
                varValueMap,viewMap,intersectionBoolean);
        if(removeMemberSet == null || CollectionUtils.isEmpty(removeMemberSet)){
            return normalMemberSet;
        }
        Set<String> memberNumberStringSet = removeMemberSet.stream().map(item -> item.getNumber()).collect(Collectors.toSet());

        // Members are matched against the removal set by number only, so a removal entry also
        // drops a same-numbered member that came from a different view.
        return normalMemberSet.stream().filter(item -> !memberNumberStringSet.contains(item.getNumber())).collect(Collectors.toSet());
    }

    /**
     * @param intersectionBoolean 是否交集,true:取交集,false:取并集
     */
    public static Set<Member> getRuleRangMemberPojoListDelegateMemberSet(RuleManageRowPojo ruleManageRowPojo , RuleRangePojo ruleRangePojo , List<RuleRangMemberPojo>ruleRangMemberPojoList, IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache ,
                                                                         Map<String, Map<String, Set<String>>> varValueMap , Map<String, Long> viewMap,
                                                                          Boolean intersectionBoolean) {

        // Returns null for an empty list, so callers must check for null as well as for emptiness.
        if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
            return null;
        }
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());

        // The left list holds entries whose prop flag is not TRUE; the right list holds
        // custom-property entries. They are resolved in different ways and combined afterwards.
        Pair<List<RuleRangMemberPojo>, List<RuleRangMemberPojo>> matchedAndNotMatchedListPair = LambdaUtils.getMatchedAndNotMatchedListPair(ruleRangMemberPojoList, item -> !Boolean.TRUE.equals(item.getPropBoolean()));
        //不包含自定义属性及表达式成员
        List<RuleRangMemberPojo> normalRuleRangMemberPojoList = matchedAndNotMatchedListPair.getLeft();
        Set<Member> normalMemberSet = normalRuleRangMemberPojoList.stream()
                .map(item -> {
                    Long viewId = IDUtils.toLong(item.getViewIdString());
                    if(Boolean.TRUE.equals(item.getVariable())){
                        String messageString = ruleManageRowPojo.getNumberString();
                        if(StringUtils.isBlank(messageString)){
                            messageString = "";
                        }
                        // This overwrites the row-number text built just above, so the message
                        // passed on is always the localized template.
                        messageString = ResManager.loadKDString("请在规则列表中为%1$s维度的%2$s变量赋值。", "RuleRangeJsAction_1", "epm-eb-formplugin");
                        Set<String> memberNumberStringSet1 = ReportVarUtil.getRealDimByVar(modelIdLong, item.getNumberString(), ruleRangePojo.getNumberString(), varValueMap, messageString);
                        // Each value a variable resolves to is expanded with the entry's scope, so
                        // a variable can contribute members from several real members. Scope text
                        // that is not an integer throws NumberFormatException.
                        return memberNumberStringSet1.stream().map(memberNumberString -> modelCacheHelper.getMember(ruleRangePojo.getNumberString(), viewId, memberNumberString, Integer.parseInt(item.getScopeString()))).flatMap(Collection::stream)
                                .collect(Collectors.toSet());
                    }else{
                        return modelCacheHelper.getMember(ruleRangePojo.getNumberString(), viewId, item.getNumberString(), Integer.parseInt(item.getScopeString()));
                    }

                })
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());

        //包含自定义属性及表达式成员
        List<RuleRangMemberPojo> propRuleRangMemberPojoList = matchedAndNotMatchedListPair.getRight();
        if (CollectionUtils.isEmpty(propRuleRangMemberPojoList)) {
            return normalMemberSet;
        }
        Set<Member> propMemberSet = propRuleRangMemberPojoList.stream().map(item -> {
            Long viewIdLong = IDUtils.toLong(item.getViewIdString());
            List<Member> propMemberList = MemberPropCache.getMembersByPropValues(modelCacheHelper, memberPropCache, viewIdLong, ruleRangePojo.getNumberString(), item.getPropRuleRangMemberPojo().getNumberString(), item.getNumberString());
            // A property value that matches no member is an error rather than an empty
            // contribution. The message names the rule row and the "property.value" pair, for
            // example "Color.Red".
            if (CollectionUtils.isEmpty(propMemberList)) {
                throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中“%2”维度的“%3”自定义属性至少选择一个成员。",
                        "RuleErrorInfo_47", "epm-eb-formplugin",
                        (new Object[]{
                                ruleManageRowPojo.getOrderNumberInteger(),
                                ruleRangePojo.getNameString(),
                                item.getPropRuleRangMemberPojo().getNameString() + "." + item.getNameString(),
                        })));
            }
            return propMemberList;
        }).flatMap(Collection::stream).collect(Collectors.toSet());

        // When only property entries exist, their members are returned directly, whatever
        // intersectionBoolean says.
        if (CollectionUtils.isEmpty(normalRuleRangMemberPojoList)) {
            return propMemberSet;
        } else {
            // Intersection keeps the normal members whose number appears among the property
            // members. Otherwise the two sets are unioned into normalMemberSet.
            if(Boolean.TRUE.equals(intersectionBoolean)) {
                //取交集
                Set<String> memberNumberStringSet = propMemberSet.stream().map(item -> item.getNumber()).collect(Collectors.toSet());
                normalMemberSet = normalMemberSet.stream().filter(item -> memberNumberStringSet.contains(item.getNumber())).collect(Collectors.toSet());

                return normalMemberSet;
            }else{
                //取并集
                normalMemberSet.addAll(propMemberSet);
                return normalMemberSet;
            }
        }
    }

    /**
     * 计划公式中的工具设置描述
     */
    public static void setTipString(ToolEnum toolEnum,FormulaPojo formulaPojo){
        // Sets the hint text shown for a formula tool. Tools not listed here leave the tip
        // unchanged.
        if(toolEnum == null || formulaPojo == null){
            return;
        }
        if(ToolEnum.PeriodShift == toolEnum){
            formulaPojo.setTipString(ResManager.loadKDString("PeriodShift(请选择主维度成员，请手工录入整数值或者选择返回数值的函数和主维度成员)", "RuleManagePlugin3_55", "epm-eb-formplugin"));
            return;
        }
        if(ToolEnum.ABS == toolEnum){
            formulaPojo.setTipString(ResManager.loadKDString("ABS(请选择主维度成员或手动录入数值)", "RuleManagePlugin3_47", "epm-eb-formplugin"));
            return;
        }
        if(ToolEnum.AVGRange == toolEnum){
            formulaPojo.setTipString(ResManager.loadKDString("AVGRange(请选择主维度成员,请选择关系函数)", "RuleManagePlugin3_48", "epm-eb-formplugin"));
            return;
        }
        if(ToolEnum.AVGRangeS == toolEnum){
            formulaPojo.setTipString(ResManager.loadKDString("AVGRangeS(请选择主维度成员,请选择关系函数)", "RuleManagePlugin3_49", "epm-eb-formplugin"));
            return;
        }
        if(ToolEnum.MaxRange == toolEnum){
            formulaPojo.setTipString(ResManager.loadKDString("MaxRange(请选择主维度成员,请选择关系函数)", "RuleManagePlugin3_50", "epm-eb-formplugin"));
            return;
        }
        if(ToolEnum.MinRange == toolEnum){
            formulaPojo.setTipString(ResManager.loadKDString("MinRange(请选择主维度成员,请选择关系函数)", "RuleManagePlugin3_51", "epm-eb-formplugin"));
            return;
        }
        if(ToolEnum.SumRange == toolEnum){
            formulaPojo.setTipString(ResManager.loadKDString("SumRange(请选择主维度成员,请选择关系函数)", "RuleManagePlugin3_54", "epm-eb-formplugin"));
            return;
        }
        if(ToolEnum.Max == toolEnum){
            formulaPojo.setTipString(ResManager.loadKDString("Max(请选择主维度成员或者手工录入数值，请选择主维度成员或者手工录入数值)", "RuleManagePlugin3_52", "epm-eb-formplugin"));
            return;
        }
        if(ToolEnum.Min == toolEnum){
            formulaPojo.setTipString(ResManager.loadKDString("Min(请选择主维度成员或者手工录入数值，请选择主维度成员或者手工录入数值)", "RuleManagePlugin3_53", "epm-eb-formplugin"));
            return;
        }
        // Unlike the branches above, the Date branch does not return. This is harmless only
        // because the DateDif check that follows cannot also match.
        if(ToolEnum.Date == toolEnum){
            formulaPojo.setTipString(ResManager.loadKDString("Date(请输入日期)","RuleManagePlugin3_56","epm-eb-formplugin"));
        }
        if(ToolEnum.DateDif == toolEnum){
            formulaPojo.setTipString(ResManager.loadKDString("DateDif(开始日期，结束日期，D：计算天数；M：计算月数；Y：计算年数)","RuleManagePlugin3_58","epm-eb-formplugin"));
        }
    }

    /**
     * 成员条件转 公式pojo List
     */
    public static List<FormulaPojo> convertMemberConditionListToFormulaPojoList(IModelCacheHelper modelCacheHelper , String dimensionNumberString, List<kd.epm.eb.common.dao.formula.MemberCondition> memberConditionList){
        List<FormulaPojo> subFormulaPojoList = new ArrayList<>(16);
        Long modelId = modelCacheHelper.getModelobj().getId();
        Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
        DimensionViewServiceHelper instance = DimensionViewServiceHelper.getInstance();
        Map<Long, Map<String, Long>> dimViewMap = instance.queryDimViewMap(modelId);
        // If the dimension has no view map, every member falls back to view id 0. A view number
        // missing from the map also maps to 0.
        Map<String, Long> viewMap = dimViewMap.get(dimension.getId());
        int sizeInt = memberConditionList.size();
        for(int i =0; i< sizeInt; i++){
            kd.epm.eb.common.dao.formula.MemberCondition memberCondition = memberConditionList.get(i);
            Long viewId = viewMap == null? Long.valueOf(0L) : viewMap.getOrDefault(memberCondition.getViewNumber(),Long.valueOf(0L));

            Member member = modelCacheHelper.getMember(dimensionNumberString, viewId, memberCondition.getNumber());
            FormulaPojo memberFormulaPojo = new FormulaPojo();
            memberFormulaPojo.setRemoveBoolean(memberCondition.getRemoveBoolean());
            memberFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
            memberFormulaPojo.setViewIdString(IDUtils.toString(viewId));
            memberFormulaPojo.setViewNumberString(getViewNumber(modelCacheHelper, dimensionNumberString, viewId));
            // A condition that resolves to no member still yields a pojo with its uuid, view and
            // removal flag, but without id, number or display text.
            if(member != null){//成员非变量，正常显示成员名。
                memberFormulaPojo.setMainMemberIdString(ObjUtils.getString(member.getId()));
                memberFormulaPojo.setMainMemberNumberString(member.getNumber());
                RangeEnum rangeEnum = RangeEnum.getRangeByVal(Convert.toInt(memberCondition.getRange()));
                // The display text joins the member with its range, for example "Sales.Children"
                // for the value and "S01.<range number>" for the number.
                memberFormulaPojo.setValueString(member.getName()  + "." + rangeEnum.getName());
                memberFormulaPojo.setNumberString(member.getNumber() + "." + rangeEnum.getNumber());
                memberFormulaPojo.setShowNumberString(member.getShowNumber() + "." + rangeEnum.getNumber());
            }
            memberFormulaPojo.setTypeString("member");
            // The separator goes before every member except the first, so the list never starts or
            // ends with a comma.
            if(i != 0){
                subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
            }
            subFormulaPojoList.add(memberFormulaPojo);
        }

        return subFormulaPojoList;
    }

    /**
     * yearValue 处理显示类型
     */
    public static void handleYearValueDisplayType(String showTypeEnumValueString, ModelPojo modelPojo, Long modelId) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        StringBuilder numberSb = new StringBuilder();
        StringBuilder showNumberSb = new StringBuilder();
        StringBuilder nameSb = new StringBuilder();
        StringBuilder stringBuilder = new StringBuilder();
        List<String> numberList = new ArrayList<>(16); //为分隔符显示时用
        List<String> nameList = new ArrayList<>(16); //为分隔符显示时用
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            for (FormulaPojo formulaPojo : formulaPojoList) {
                if (!"function".equals(formulaPojo.getTypeString())) {
                    continue;
                }
                if (!RuleFunctionEnum.YearValue.getName().equals(formulaPojo.getToolEnumKeyString())) {
                    continue;
                }
                // 重置
                numberSb.setLength(0);
                showNumberSb.setLength(0);
                nameSb.setLength(0);
                stringBuilder.setLength(0);
                numberList.clear();
                nameList.clear();
                // The account part of a yearValue formula is always read from index 2 of its sub
                // formulas; a shorter list throws IndexOutOfBoundsException.
                FormulaPojo accountFormPojo = formulaPojo.getSubFormulaPojoList().get(2);
                String mainDimNumber = accountFormPojo.getMainDimNumber();
                if (mainDimNumber == null) {
                    // With no main dimension on the account formula, the Account system dimension
                    // is assumed.
                    mainDimNumber = SysDimensionEnum.Account.getNumber();
                }
                Member mainMember = modelCacheHelper.getMember(mainDimNumber,
                        IDUtils.toLong(accountFormPojo.getViewIdString()), IDUtils.toLong(accountFormPojo.getMainMemberIdString()));
                List<FormulaMembPojo> notMainMemberList = accountFormPojo.getNotMainMemberList();
                numberSb.append(mainMember.getNumber()).append("|");
                showNumberSb.append(mainMember.getShowNumber()).append("|");
                nameSb.append(mainMember.getName()).append("|");
                numberList.add(mainMember.getNumber());
                nameList.add(mainMember.getName());
                // 循环数组
                for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                    numberSb.append(formulaMembPojo.getNumberString()).append("|");
                    showNumberSb.append(formulaMembPojo.getShowNumberString()).append("|");
                    nameSb.append(formulaMembPojo.getNameString()).append("|");
                    numberList.add(formulaMembPojo.getNumberString());
                    nameList.add(formulaMembPojo.getNameString());
                }
                // numberSb showNumberSb nameSb  去掉末尾的 "|"
                numberSb.setLength(numberSb.length() - 1);
                showNumberSb.setLength(showNumberSb.length() - 1);
                nameSb.setLength(nameSb.length() - 1);
                // Types 1 and 2 keep number, show number and name as parallel "|"-joined strings;
                // types 3 and 4 clear the numbers and store "name(number)" pairs, e.g.
                // "Sales(S1)|East(E1)"; any other value leaves the pojo untouched.
                switch (showTypeEnumValueString) {
                    case "1":
                    case "2":
                        accountFormPojo.setNumberString(numberSb.toString());
                        accountFormPojo.setShowNumberString(showNumberSb.toString());
                        accountFormPojo.setValueString(nameSb.toString());
                        break;
                    case "3":
                    case "4":
                        accountFormPojo.setNumberString("");
                        accountFormPojo.setShowNumberString("");
                        // The name and number lists are filled together, so the same index always
                        // refers to the same member.
                        for (int i = 0; i < nameList.size(); i++) {
                            stringBuilder.append(nameList.get(i)).append("(").append(numberList.get(i)).append(")").append("|");
                        }
                        stringBuilder.setLength(stringBuilder.length() - 1);
                        accountFormPojo.setValueString(stringBuilder.toString());
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 处理yearValue 特殊通用规则范围的取值
     */
    public static void handleYearValueSelRuleRangePageCache(IRuleFunction ruleFunction, Long modelId, IPageCache pageCache) {
        //类型为yearValue的时进行处理
        if (ruleFunction == null || !RuleFunctionEnum.YearValue.getName().equals(ruleFunction.getFunctionName())) {
            return;
        }
        Map<String, Object> allValues = ruleFunction.getAllVals();
        String accountStr = (String) allValues.get(FunctionItemEnum.ACCOUNT.getKey());
        String relationStr = (String) allValues.get(FunctionItemEnum.RELATIONFUN.getKey());
        List<String> rangeDimNumberList = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(accountStr)) {
            FormulaMemberPojo formulaMemberInfo = SerializationUtils.fromJsonString(accountStr, FormulaMemberPojo.class);
            List<DimMemberPojo> refDimMembers = formulaMemberInfo.getRefDimMembers();
            for (int i = 0; i < refDimMembers.size(); i++) {
                // Index 0 is skipped so only the referenced dimensions after the first member
                // become range dimensions.
                if (i == 0) {
                    continue;
                }
                DimMemberPojo memberPojo = refDimMembers.get(i);
                rangeDimNumberList.add(memberPojo.getDimNumber());
            }
        }
        if (StringUtils.isNotEmpty(relationStr)) {
            RuleFunction relationFun = RuleFunctionFactory.fromJsonString(relationStr);
            Set<String> funSet = new HashSet<>(16);
            funSet.add(relationFun.getFunctionName());
            putInChildFun(funSet, relationFun);
            // When CurrMBR appears anywhere in the relation function or its children, no dimension
            // is added, since the member follows the current cell rather than a fixed dimension.
            if (!funSet.contains(RuleFunctionEnum.CurrMBR.getName())) {
                Map<String, Object> relAllValues = relationFun.getAllVals();
                String relDimNumStr = (String) relAllValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
                rangeDimNumberList.add(relDimNumStr);
            }
        }
        // When nothing was collected, the cache is left unchanged, so any earlier
        // "selRuleRangeByYv" value remains.
        if (CollectionUtils.isEmpty(rangeDimNumberList)) {
            return;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<RuleRangePojo> ruleRangePojoList = getRuleRangePojos(rangeDimNumberList, modelCacheHelper);
        // 打包存储到缓存，行所在的根据根据类型来判断
        pageCache.put("selRuleRangeByYv", SerializationUtils.serializeToBase64(ruleRangePojoList));
    }

    /**
     * 处理关联函数 通用规则范围的取值
     */
    public static void handleRelationSelRuleRangePageCache(IRuleFunction ruleFunction, Long modelId, IPageCache pageCache) {
        //类型为关联函数的时候进行处理
        if (ruleFunction == null || !RuleFunctionEnum.isRelationFunction(ruleFunction.getFunctionName())) {
            return;
        }
        Map<String, Object> allValues = ruleFunction.getAllVals();
        // Only relation functions that carry a view number store a range; without one, the cache
        // is left as it is.
        if (!allValues.containsKey("allvals_view_number")) {
            return;
        }
        String dimensionNumber = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<RuleRangePojo> ruleRangePojoList = getRuleRangePojos(Collections.singletonList(dimensionNumber), modelCacheHelper);
        // 打包存储到缓存，行所在的根据根据类型来判断
        pageCache.put("selRuleRangeByRelation", SerializationUtils.serializeToBase64(ruleRangePojoList));
    }

    /**
     * The dimensions come back in the order and filter the model cache gives, not one per input
     * number, so unknown numbers are dropped.
     */
    public static List<RuleRangePojo> getRuleRangePojos(List<String> rangeDimNumberList, IModelCacheHelper modelCacheHelper) {
        String[] rangeDimArr = rangeDimNumberList.toArray(new String[0]);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(rangeDimArr);
        List<RuleRangePojo> ruleRangePojoList = new ArrayList<>(dimensionList.size());
        for (Dimension dimension : dimensionList) {
            RuleRangePojo ruleRangePojo = new RuleRangePojo();
            ruleRangePojo.setIdString(ObjUtils.getString(dimension.getId()));
            ruleRangePojo.setNumberString(dimension.getNumber());
            ruleRangePojo.setNameString(dimension.getName());
            ruleRangePojoList.add(ruleRangePojo);
        }
        return ruleRangePojoList;
    }

    /**
     * 处理当切换函数类型时，添加通用范围
     */
    public static void handleRuleFunctionChangeAddRuleRange(RuleManageRowPojo ruleManageRowPojo, IPageCache pageCache) {
        if (ruleManageRowPojo == null) {
            return;
        }
        Set<String> hasIdStringSet = new HashSet<>(16);
        List<RuleRangePojo> allSelRuleRanges = new ArrayList<>(16);
        // 年取值
        handleSelRangeByCache(pageCache, hasIdStringSet, allSelRuleRanges, "selRuleRangeByYv");
        // 关联函数
        handleSelRangeByCache(pageCache, hasIdStringSet, allSelRuleRanges, "selRuleRangeByRelation");
        if (CollectionUtils.isNotEmpty(allSelRuleRanges)) {
            // 左侧维度 在添加范围的时候进行过滤操作
            Long dataSetId = getLeftDataSetIdLong(ruleManageRowPojo);
            // With no left data set on the row, the batch left data set kept in the page cache is
            // used instead; if that is also absent, the id stays empty.
            if (IDUtils.isEmptyLong(dataSetId)) {
                //如果左值维度为空 且缓存里面批量的左值维度有的时候,直接使用这个左值维度
                String batchLeftDataset = pageCache.get("batchLeftDataset");
                if (StringUtils.isNotEmpty(batchLeftDataset)) {
                    dataSetId = IDUtils.toLong(batchLeftDataset);
                }
            }
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
            List<Dimension> dimensionList = modelCacheHelper.getDimensionList(dataSetId);
            Set<Long> dimIdSet = dimensionList.stream().map(BaseCache::getId).collect(Collectors.toSet());
            List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
            Set<String> idStringSet = ruleRangePojoList.stream().map(RuleRangePojo::getIdString).collect(Collectors.toSet());
            // loop
            for (RuleRangePojo selRuleRange : allSelRuleRanges) {
                String idString = selRuleRange.getIdString();
                // A cached range is added only if the row lacks that id and the dimension belongs
                // to the left data set, so ranges outside the target data set never get in.
                if (!idStringSet.contains(idString) && dimIdSet.contains(IDUtils.toLong(idString))) {
                    ruleRangePojoList.add(selRuleRange);
                }
            }
        }

    }

    private static void handleSelRangeByCache(IPageCache pageCache, Set<String> hasIdStringSet, List<RuleRangePojo> allSelRuleRanges, String cacheKey) {
        String selRuleRangeStrByRel = pageCache.get(cacheKey);
        if (StringUtils.isNotEmpty(selRuleRangeStrByRel)) {
            List<RuleRangePojo> selRuleRanges = (List<RuleRangePojo>) SerializationUtils.deSerializeFromBase64(selRuleRangeStrByRel);
            for (RuleRangePojo selRuleRange : selRuleRanges) {
                String idString = selRuleRange.getIdString();
                // The shared set drops an id already taken from an earlier cache key, so the
                // yearValue ranges win over relation ranges with the same id.
                if (hasIdStringSet.contains(idString)) {
                    continue;
                }
                hasIdStringSet.add(idString);
                allSelRuleRanges.add(selRuleRange);
            }
            // 获取完移除缓存
            pageCache.remove(cacheKey);
        }
    }

    /**
     * 处理 年取值 中的规则范围
     * 从公式中处理规则范围
     */
    public static void handleYearValueRuleRange(ModelPojo modelPojo) {
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        // 取第一行的模型
        Long modelId = IDUtils.toLong(ruleManageRowPojoList.get(0).getModelIdLongString());
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        //自动提取的规则范围处理
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
            // An explicit true skips the row; when the flag is unset, a read-only row is skipped
            // too, and an explicit false always takes part.
            if (Boolean.TRUE.equals(ruleManageRowPojo.getDisableCommonScopeBoolean())) {
                continue;
            }
            if (ruleManageRowPojo.getDisableCommonScopeBoolean() == null) {
                if (Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
                    continue;
                }
            }
            List<String> rangeDimNumberList = new ArrayList<>(16);
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            // 获取出规则id
            Long ruleId = IDUtils.toLong(ruleManageRowPojo.getIdString());
            for (FormulaPojo formulaPojo : formulaPojoList) {
                if (!formulaPojo.getTypeString().equals("function")) {
                    continue;
                }
                if (!formulaPojo.getToolEnumKeyString().equals(RuleFunctionEnum.YearValue.getName())) {
                    continue;
                }
                // 账户公式中非主维成员的维度加入范围
                List<FormulaPojo> subFormulaPojoList = formulaPojo.getSubFormulaPojoList();
                FormulaPojo accountFormula = subFormulaPojoList.get(2);
                List<FormulaMembPojo> notMainMemberList = accountFormula.getNotMainMemberList();
                if (CollectionUtils.isNotEmpty(notMainMemberList)) {
                    rangeDimNumberList.addAll(notMainMemberList.stream().map(FormulaMembPojo::getDimNumber).collect(Collectors.toList()));
                }
                // 子函数处理
                FormulaPojo childFormulaPojo = formulaPojo.getChildFormulaPojo();
                if (childFormulaPojo != null) {
                    // 需要设置下 ruleId
                    childFormulaPojo.setRuleId(ruleId);
                    IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, childFormulaPojo);
                    Set<String> funSet = new HashSet<>(16);
                    funSet.add(childFun.getFunctionName());
                    putInChildFun(funSet, childFun);
                    // As above, a CurrMBR anywhere in the child function tree adds no dimension.
                    if (!funSet.contains(RuleFunctionEnum.CurrMBR.getName())) {
                        Map<String, Object> allValues = childFun.getAllVals();
                        rangeDimNumberList.add((String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey()));
                    }
                }
            }
            if (CollectionUtils.isEmpty(rangeDimNumberList)) {
                continue;
            }
            //左侧维度 在添加范围的时候进行过滤操作
            Long dataSetId = getLeftDataSetIdLong(ruleManageRowPojo);
            List<Dimension> dimensionList = modelCacheHelper.getDimensionList(dataSetId);
            Set<String> dimNumberSet = dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            // 判断下 是否已经选择范围
            List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
            Set<String> numberStringSet = ruleRangePojoList.stream().map(RuleRangePojo::getNumberString).collect(Collectors.toSet());
            // 个性化范围中已有的维度也要排除
            List<RuleRangePojo> individualRuleRangePojoList = ruleManageRowPojo.getIndividualRuleRangePojoList();
            if (CollectionUtils.isNotEmpty(individualRuleRangePojoList)) {
                // Dimensions already in the individual ranges are treated as taken, so the same
                // dimension is never added to both scopes.
                numberStringSet.addAll(individualRuleRangePojoList.stream().map(RuleRangePojo::getNumberString).collect(Collectors.toSet()));
            }
            List<RuleRangePojo> selRuleRangePojoList = getRuleRangePojos(rangeDimNumberList, modelCacheHelper);
            // loop
            for (RuleRangePojo selRuleRange : selRuleRangePojoList) {
                String numberString = selRuleRange.getNumberString();
                // Matching here is by dimension number, while the cached merge matches by id.
                if (!numberStringSet.contains(numberString) && dimNumberSet.contains(numberString)) {
                    ruleRangePojoList.add(selRuleRange);
                }
            }
        }
    }

    //主维视图 变化事件处理
    public static void handleMainDimViewChange(PropertyChangedArgs e, CustomControl customControl) {
        //新旧值都有时，通知前端保存并切换主维视图
        Object oldVal = e.getChangeSet()[0].getOldValue();//修改前的值
        Object newVal = e.getChangeSet()[0].getNewValue();//修改后的值
        // A first assignment or a clearing of the value only changes the field; the front end is
        // asked to save and switch the view only when both values exist.
        if (oldVal == null || newVal == null) {
            return;
        }
        RuleJsUtils.invokeCustom(customControl, "saveModelPojo", null, "changeMainDimensionView");
    }

    //设置主维度视图过滤条件
    public static void setMainDimViewF7Filter(BeforeF7SelectEvent event, BasedataEdit control, Long modelId, Long bizModelId, String mainDimNumber) {
        if (event.getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            // 设置主维度视图过滤条件
            List<QFilter> qFilterList = control.getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            //缓存中查视图
            List<Long> viewsByDimNumber = modelCache.getViewGroupViewsByBusModelAndDimNumber(bizModelId, mainDimNumber);
            // If the cache returns no views, the "in" filter with an empty list leaves the F7 list
            // with nothing to show.
            qFilterList.add(new QFilter("id", "in", viewsByDimNumber));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    /**
     * Only the first member of each view group gets the view number and name; the others in that
     * group are left as they are.
     */
    public static void setFirstRuleRangeMemberView(Dimension dimension, List<RuleRangMemberPojo> ruleRangMemberPojoList) {
        if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
            return;
        }
        Map<String, List<RuleRangMemberPojo>> memberCollect = ruleRangMemberPojoList.stream().collect(Collectors.groupingBy(RuleRangMemberPojo::getViewIdString));
        for (Map.Entry<String, List<RuleRangMemberPojo>> entry : memberCollect.entrySet()) {
            String viewIdStr = entry.getKey();
            Long viewId = IDUtils.toLong(viewIdStr);
            // Members with an empty view id, or a view the dimension does not know, are skipped.
            if (IDUtils.isEmptyLong(viewId)) {
                continue;
            }
            View view = dimension.getView(viewId);
            if (view == null) {
                continue;
            }
            List<RuleRangMemberPojo> tempRuleRangeMemList = entry.getValue();
            RuleRangMemberPojo ruleRangMemberPojo = tempRuleRangeMemList.get(0);
            ruleRangMemberPojo.setViewNumberString(view.getNumber());
            ruleRangMemberPojo.setViewNameString(view.getName());
        }
    }

    /**
     * 获取viewNumber
     */
    public static String getViewNumber(IModelCacheHelper modelCacheHelper, String dimNumber, Long viewId) {
        // An empty string is returned, never null, for a missing input or an unknown view.
        if (modelCacheHelper == null || StringUtils.isEmpty(dimNumber) || IDUtils.isEmptyLong(viewId)) {
            return "";
        }
        Dimension dimension = modelCacheHelper.getDimension(dimNumber);
        // The dimension is used without a null check, so an unknown dimension number throws here.
        View view = dimension.getView(viewId);
        return view == null ? "" : view.getNumber();
    }

    public static String getNewPropertyValueLongNumber(String dimNumber, String propertyValueLongNumber) {
        if (StringUtils.isBlank(dimNumber) || StringUtils.isBlank(propertyValueLongNumber)) {
            return propertyValueLongNumber;
        }
        String resultPropLongNumber = propertyValueLongNumber;
        String[] split = propertyValueLongNumber.split("!");
        // Example: dimNumber "Entity" and "Entity!A!B" gives "A!B"; "Other!A" is returned
        // unchanged, and "Entity" alone gives an empty string.
        if (dimNumber.equals(split[0])) {
            //首先以 ! 符号分割， 如果第一个就是此维度，那么去掉第一个
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < split.length; i++) {
                if (i != 0) {
                    stringBuilder.append(split[i]).append("!");
                }
            }
            // The guard matters when the input is just the dimension number: nothing was appended,
            // so there is no trailing "!" to drop.
            if (stringBuilder.length() > 0) {
                stringBuilder.setLength(stringBuilder.length() - 1);
            }
            resultPropLongNumber = stringBuilder.toString();
        }
        return resultPropLongNumber;
    }

	/**
	 * Obtain the ruleViewMap.
	 *
	 * @param modelCacheHelper
	 * @param dimViewMap       所有维度的视图数据, key:维度编码, value:该维度的视图id集合
	 * @return 需要视图的维度的视图编码,如果维度无视图报错,</br>
	 * key:维度编码,value:视图编码
	 */
	public static Map<String, String> getRuleViewMap(IModelCacheHelper modelCacheHelper,
													 Map<String, Set<Long>> dimViewMap) {
		// A null or empty input returns an immutable empty map, so callers must not add to the
		// result.
		if(dimViewMap == null || dimViewMap.isEmpty()){
			return Collections.emptyMap();
		}

		Map<String, String> ruleView = new HashMap<>(16);
		for (Map.Entry<String, Set<Long>> entry : dimViewMap.entrySet()) {
			String dimNum = entry.getKey();

			// Blank keys and dimensions listed in View.NoViewDimNums are skipped, so they never
			// appear in the result and never raise the no-view error.
			if (StringUtils.isBlank(dimNum) || View.NoViewDimNums.contains(dimNum)) {
				continue;
			}
			Set<Long> _viewIdSet = entry.getValue();

			if (CollectionUtils.isEmpty(_viewIdSet)) {
				// “%1”维度无视图，请检查。
				throw new KDBizException(ResManager.loadResFormat ("“%1”维度无视图，请检查。",
						"RuleErrorInfo_81", "epm-eb-formplugin",dimNum));
			}
			Dimension dimension = modelCacheHelper.getDimension(dimNum);
			// Only the first id of the set is used, so for a set with several ids the chosen view
			// depends on the set's iteration order.
			View view = dimension.getView(_viewIdSet.iterator().next());
			// A view id the dimension does not know is skipped silently rather than reported.
			if (view != null) {
				ruleView.put(dimNum, view.getNumber());
			}
		}
		return ruleView;
	}

	/**
	 * Get the view number by dimension and view id.
	 *
	 * @param dimension
	 * @param viewId
	 * @return 视图编码,维度或视图不存在时返回""
	 */
	public static String getViewNumberByViewId(Dimension dimension, Long viewId) {
		String viewNum = "";
		if (dimension == null) {
			return viewNum;
		}
		View view = dimension.getView(viewId);
		if (view != null) {
			viewNum = view.getNumber();
		}
		return viewNum;
	}

	/**
	 * 弹出显示自定义属性维度成员面板
	 *
	 * @param formView 当前视图
	 * @param modelCacheHelper modelCache
	 * @param memberPropCache memberPropCache
	 * @param viewIdLong view
	 * @param customPropertyPojo 自定义属性structure
	 */
	public static void openCustomPropertyMemberBox(IFormView formView,
												   IModelCacheHelper modelCacheHelper,
												   MemberPropCache memberPropCache,
												   Long viewIdLong,
												   CustomPropertyPojo customPropertyPojo) {
		List<Member> memberList = MemberPropCache.getMembersByPropValues(modelCacheHelper,
				memberPropCache,
				viewIdLong,
				customPropertyPojo.getDimensionNumberString(),
				customPropertyPojo.getCustomPropertyNumberString(),
				customPropertyPojo.getCustomPropertyValueNumberString());
		// The title pieces are joined with no separator, e.g. "(" + dimension + "-" + property +
		// "-" + value + ")" followed by the message text.
		List<String> pageTitleStringList = new LinkedList<>();
		pageTitleStringList.add("(");
		pageTitleStringList.add(customPropertyPojo.getDimensionNameString());
		pageTitleStringList.add("-");

		pageTitleStringList.add(customPropertyPojo.getCustomPropertyNameString());
		pageTitleStringList.add("-");
		pageTitleStringList.add(customPropertyPojo.getCustomPropertyValueNameString());
		pageTitleStringList.add(")");
		// With no members only a tip is shown and no entry page is opened.
		if (CollectionUtils.isEmpty(memberList)) {
			pageTitleStringList.add(ResManager.loadKDString("自定义属性值包含的维度成员为空。",
					"RuleManagePlugin3_5",
					"epm-eb-formplugin", new Object[0]));
			formView.showTipNotification ( String.join ( "",
					pageTitleStringList ) );
			return;
		}

		DynamicEntryEntityPojo dynamicEntryEntityPojo = new DynamicEntryEntityPojo();
		pageTitleStringList.add(ResManager.loadKDString("自定义属性值包含的维度成员",
				"RuleManagePlugin3_4",
				"epm-eb-formplugin", new Object[0]));
		dynamicEntryEntityPojo.setPageTitleString ( String.join ( "",
				pageTitleStringList ) );
		Map<String, String> headerMap = new LinkedHashMap<> ( 16 );
		headerMap.put("number", ResManager.loadKDString("编码", "DimensionCombinationPlugin_3", "epm-eb-formplugin", new Object[0]));
		headerMap.put("name", ResManager.loadKDString("名称", "DimensionCombinationPlugin_4", "epm-eb-formplugin", new Object[0]));
		dynamicEntryEntityPojo.setHeaderMap ( headerMap );
		List<Map<String, String>> rowMapList = new LinkedList<> (  );
		dynamicEntryEntityPojo.setRowMapList ( rowMapList );
		for(Member member : memberList) {
			// Row keys must match the headerMap keys "number" and "name" for the columns to be
			// filled.
			Map<String, String> rowMap = new LinkedHashMap< > ( 2 );
			rowMap.put ( "number",
					member.getNumber () );
			rowMap.put ( "name",
					member.getName () );
			rowMapList.add ( rowMap );
		}
		dynamicEntryEntityPojo.setOnlyCloseButtonBoolean ( true );
		DynamicEntryEntityUtils.openDynamicEntryEntity(formView,
				dynamicEntryEntityPojo,
				null);
	}

	/**
	 * 按编辑位置处理规则数据集
	 *
	 * @param uuidString         编辑公式的uuid
	 * @param ruleManageRowPojo 编辑行行对象
	 */
	public static Long getRangeDatasetId(String uuidString, RuleManageRowPojo ruleManageRowPojo) {
		// Returns 0 for a null row, an empty formula list, or when no member entry follows the
		// Range.
		Long rangeDatasetId = 0L;
		if (ruleManageRowPojo == null) {
			return rangeDatasetId;
		}
		int index = 0;
		List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
		if (CollectionUtils.isEmpty(formulaPojoList)) {
			return rangeDatasetId;
		}
		if (StringUtils.isNotBlank(uuidString)) {
			for (int i = 0; i < formulaPojoList.size(); i++) {
				FormulaPojo pojo = formulaPojoList.get(i);
				if (pojo.getUuidString().equals(uuidString)) {
					index = i;
					break;
				}
			}
		} else {
			// With no uuid the edit position is taken as the last formula entry. An unmatched uuid
			// leaves index at 0.
			index = formulaPojoList.size() - 1;
		}
		int indexRange = 0;
		// 向前查找编辑位置所在的Range()
		for (int i = index; i > 0; i--) {
			FormulaPojo pojo = formulaPojoList.get(i);
			if (pojo.getValueString().contains("Range")) {
				indexRange = i;
				break;
			}
		}
		// Only the first "member" entry after the Range decides the result; the loop breaks after
		// it even when no account member is resolved, leaving 0.
		for (int i = indexRange + 1; i < formulaPojoList.size(); i++) {
			FormulaPojo pojo = formulaPojoList.get(i);
			if (pojo == null || !pojo.getTypeString().equals("member")) {
				continue;
			}
			String accountMemNum = "";
			// 如果科目放在行上
			if (ruleManageRowPojo.getDimensionNumberString().equals(SysDimensionEnum.Account.getNumber())) {
				accountMemNum = pojo.getNumberString();
			} else {
				// 如果科目放在列上
				List<FormulaMembPojo> notMainMemberList = pojo.getNotMainMemberList();
				if (CollectionUtils.isNotEmpty(notMainMemberList)) {
					for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
						if (formulaMembPojo.getDimNumber().equals(SysDimensionEnum.Account.getNumber())) {
							accountMemNum = formulaMembPojo.getNumberString();
							break;
						}
					}
				}
			}
			// 取Range()后第一个成员的科目所属数据集
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
			// If no account number was found, accountMemNum stays "" and the lookup is made with
			// that value.
			Member member = modelCacheHelper.getMember ( SysDimensionEnum.Account.getNumber (), null, accountMemNum);
			if (member != null) {
                rangeDatasetId = member.getDatasetId();
            }
            break;
		}
		return rangeDatasetId;
	}

	/**
	 * 设置成员是否为变量，期间变量另设置是否为年偏移
	 *
	 * @param formulaMembPojo 模板
	 * @param modelId         体系ID
	 * @param numberString    维度成员编码
	 */
	public static void handleFormulaMembPojoVariable(FormulaMembPojo formulaMembPojo, Long modelId, String numberString) {
		// 效验传入参数
		if (formulaMembPojo == null || IDUtils.isEmptyLong(modelId)) {
			// Both a null pojo and an empty model id are rejected before any flag is changed.
			throw new KDBizException("Invalid input parameters.");
		} else {
			// 设置是否是变量
			boolean variable = StringUtils.isNotBlank(numberString)
					&& numberString.startsWith("@");
			formulaMembPojo.setVariable(variable);
            //设置是否是年偏移变量
			if(SysDimensionEnum.BudgetPeriod.getNumber().equals(formulaMembPojo.getDimNumber()) && variable){
				QFilter qFilter = new QFilter("model", "=", modelId);
				qFilter.and("number", "=", numberString);
				DynamicObjectCollection periodVars = QueryServiceHelper.query("eb_periodvariable",
						"offsettype", qFilter.toArray());
				if(CollectionUtils.isNotEmpty(periodVars)){
					DynamicObject periodVar = periodVars.get(0);
					formulaMembPojo.setYearOffsetVar(OffsetTypeEnum.YEAR_OFFSET.getKey().equals(periodVar.getString("offsettype")));
				}
			}
		}
	}

	/**
	 * 显示维度选择页面，预选已设置的非叶子存储维度
	 *
	 * @param formView 当前视图
	 */
	public static void showEpmDimensionPage(IFormPlugin plugin, IFormView formView, RuleManageRowPojo ruleManageRowPojo, List<Dimension> dimensions, List<QFilter> qFilterList) {
		//动态实体
		ListShowParameter showParameter = new ListShowParameter();
		//页面id
		showParameter.setFormId("bos_listf7");
		// 页面标识
		showParameter.setBillFormId("epm_dimension");
		showParameter.setLookUp(true);
		//关闭回调
		showParameter.setCloseCallBack(new CloseCallBack(plugin, "backShowNotLeafStoreDim"));
		StyleCss styleCss = new StyleCss();
		styleCss.setWidth("950");
		styleCss.setHeight("600");
		showParameter.getOpenStyle().setInlineStyleCss(styleCss);
		// 按dseq排序
		showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, "dseq"));
		showParameter.setShowTitle(false);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		//弹窗名称
		showParameter.setCaption(ResManager.loadKDString("请选择维度", "RuleRangeJsAction_2", "epm-eb-formplugin", new Object[]{}));
		List<String> notLeafStoreDimStringList = ruleManageRowPojo.getNotLeafStoreDimStringList();
		if (CollectionUtils.isNotEmpty(notLeafStoreDimStringList)) {
			// On duplicate dimension numbers the first dimension wins. Numbers not in the list are
			// skipped, so they are not preselected.
			Map<String, Dimension> dimensionMap = dimensions.stream().collect(Collectors.toMap(BaseCache::getNumber, v -> v, (v1, v2) -> v1));
			Set<Long> selDimSet = new HashSet<>(notLeafStoreDimStringList.size());
			for(String dimNum:notLeafStoreDimStringList){
				Dimension dimension = dimensionMap.get(dimNum);
				if(dimension==null){
					continue;
				}
				selDimSet.add(dimension.getId());
			}
			showParameter.setSelectedRows(selDimSet.toArray());
		}
		formView.showForm(showParameter);
	}

	/**
	 * 处理选中的非叶子存储维度信息
	 * @param returnData 返回数据
	 * @param ruleManageRowPojo 行数据对象
	 */
	public static void handleNotLeafStoreDims(ListSelectedRowCollection returnData, RuleManageRowPojo ruleManageRowPojo){
		// Selected rows are mapped to dimension ids; ids not in the business model's dimensions
		// are dropped, so the number list and the name list stay aligned.
		List<Long> selectDims = returnData.stream().map(e -> IDUtils.toLong(e.getPrimaryKeyValue())).collect(Collectors.toCollection(Lists::newArrayList));
		long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
		long businessModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
		List<Dimension> dimensions = modelCacheHelper.getDimensionListByBusModel(businessModelIdLong);
		Map<Long, Dimension> dimensionMap = dimensions.stream().collect(Collectors.toMap(BaseCache::getId, v -> v, (v1, v2) -> v1));
		List<String> selectDimNums = new ArrayList<>(selectDims.size());
		List<String> selectDimNames = new ArrayList<>(selectDims.size());
		for(Long selectDim:selectDims){
			Dimension dimension = dimensionMap.get(selectDim);
			if(dimension==null){
				continue;
			}
			selectDimNums.add(dimension.getNumber());
			selectDimNames.add(dimension.getName());
		}
		ruleManageRowPojo.setNotLeafStoreDimStringList(selectDimNums);
		// Names are stored as one comma-joined string in selection order, e.g. names A and B give
		// "A,B".
		ruleManageRowPojo.setNotLeafStoreDimListString(StringUtils.join(selectDimNames, ","));
	}

	/**
	 * 获取任务表单
	 * @param paramMap 参数
	 * @param taskClassName 类名
	 * @param caption 标题
	 * @param closeCallBack callback
	 * @return 任务表单信息
	 */
	public static JobFormInfo getJobFormInfo (Map<String, Object> paramMap, String taskClassName,
		String caption, CloseCallBack closeCallBack) {
		JobInfo jobInfo = new JobInfo();
		// Each call gets a new random job id, so repeated calls create separate jobs.
		jobInfo.setId(UUID.randomUUID().toString());
		jobInfo.setRunByLang(Lang.get());
		jobInfo.setFailNotify(true);
		jobInfo.setSuccessNotify(true);
		// The job timeout is 600000 ms (10 minutes); the form timeout below is 10000, a separate
		// value on the form.
		jobInfo.setTimeout(600000);
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setRunByUserId(UserUtils.getUserId());
		jobInfo.setTaskClassname(taskClassName);
		jobInfo.setParams(paramMap);
		JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
		jobFormInfo.setTimeout(10000);
		jobFormInfo.setCaption(caption);
		jobFormInfo.setCloseCallBack(closeCallBack);
		return jobFormInfo;
	}

	/**
	 * 保存单据规则定义配置
	 * @param ruleIds
	 * @param ruleDefinedConfig
	 * @param ruleDefinedConfigEnum
	 */
	public static void saveRuleDefinedConfig( List< Long > ruleIds,  RuleDefinedConfig ruleDefinedConfig, RuleDefinedConfigEnum ruleDefinedConfigEnum ){
		// Nothing is loaded or saved for an empty id list or a null config.
		if(CollectionUtils.isEmpty(ruleIds) || ruleDefinedConfig == null) {
			return;
		}
		QFilter qFilter = new QFilter("id", "in", ruleIds);
		DynamicObject[] ruleDynList = BusinessDataServiceHelper.load("eb_bizruleset", "modifier,modifydate,definedconfig", qFilter.toArray());
		if (ruleDynList == null || ruleDynList.length == 0) {
			return;
		}
		Long userId = UserUtils.getUserId();
		// One user id and one timestamp are shared by every rule saved in this call.
		Date now = TimeServiceHelper.now();
		for(DynamicObject ruleDyn:ruleDynList){
			String definedConfigStr = ruleDyn.getString("definedconfig");
			// A rule with no stored config takes the whole incoming config, whatever the enum
			// says.
			if(StringUtils.isEmpty(definedConfigStr)){
				// 无已存配置时直接保存入参配置
				ruleDyn.set("definedconfig", SerializationUtils.toJsonString(ruleDefinedConfig));
			}else{
				RuleDefinedConfig dbRuleDefinedConfig = SerializationUtils.fromJsonString( definedConfigStr, RuleDefinedConfig.class);
				// With a stored config, only the part named by the enum is merged into it; for any
				// other enum value, or null, the stored config is written back unchanged apart
				// from modifier and date.
				if(ruleDefinedConfigEnum == RuleDefinedConfigEnum.SHREK_PAGE_TYPE){
                    // 如果当前入参是页面类型配置
                    ShrekPageTypeConfig shrekPageTypeConfig = ruleDefinedConfig.getShrekPageTypeConfig();
                    ShrekPageTypeConfig dbShrekPageTypeConfig = dbRuleDefinedConfig.getShrekPageTypeConfig();
                    // The stored page type config is updated field by field, so any of its fields
                    // not copied here are kept.
                    if(dbShrekPageTypeConfig != null){
                        dbShrekPageTypeConfig.setShrekPageType(shrekPageTypeConfig.getShrekPageType());
                        dbShrekPageTypeConfig.setCustomShrekPage(shrekPageTypeConfig.getCustomShrekPage());
                        dbShrekPageTypeConfig.setCustomShrekCartPage(shrekPageTypeConfig.getCustomShrekCartPage());
                    }else{
                        dbRuleDefinedConfig.setShrekPageTypeConfig(shrekPageTypeConfig);
                    }
                }else if(ruleDefinedConfigEnum == RuleDefinedConfigEnum.SHREK_REALNUMCALC){
					Boolean shrekRealNumCalc = ruleDefinedConfig.getShrekRealNumCalc();
					dbRuleDefinedConfig.setShrekRealNumCalc(shrekRealNumCalc);
				}else if(ruleDefinedConfigEnum == RuleDefinedConfigEnum.ALGO_EXEC_OLAP_RULE){
					// isAlgoExecOlapRule returns a primitive, so the stored flag is always
					// overwritten, false included.
					boolean algoExecOlapRule = ruleDefinedConfig.isAlgoExecOlapRule();
                    dbRuleDefinedConfig.setAlgoExecOlapRule(algoExecOlapRule);
				}
				// 保存
				ruleDyn.set("definedconfig", SerializationUtils.toJsonString(dbRuleDefinedConfig));
			}
			ruleDyn.set("modifier", userId);
            ruleDyn.set("modifydate", now);
		}
		// All loaded rules are saved in a single call after every change has been made.
		SaveServiceHelper.save(ruleDynList);
	}

	/**
	 * 异步将规则重新绑定到模板上
	 * @param ruleReleasePojo
	 * @param ruleIdLongList
	 * @param traceId
	 */
	public static void syncRuleReleaseBindTemplate(RuleReleasePojo ruleReleasePojo, List<Long> ruleIdLongList, String traceId) {
		// Runs on the common pool and returns at once. The caller gets no result or exception, so
		// the trace id is passed explicitly to keep the worker's request context linked.
		EpmThreadPools.CommPools.execute(() -> {
			ruleReleaseBindTemplate(ruleReleasePojo, ruleIdLongList, traceId);
		});
	}

	/**
	 * 重新创建规则与模板的关联关系
	 * @param ruleReleasePojo 包含体系ID和业务模型ID
	 * @param ruleIdLongList
	 * @param traceId
	 */
	public static void ruleReleaseBindTemplate(RuleReleasePojo ruleReleasePojo, List<Long> ruleIdLongList, String traceId) {
		// The thread-local flag and trace id are set on the running thread before the relation
		// calls, which then run under them.
		EpmThreadLocalUtils.setDimNoCheckVersion(ruleReleasePojo.getModelIdLong());
		RequestContext.getOrCreate().setTraceId(traceId);
		/*
		 * 按业务控制范围重新关联规则与模板
		 */
		RuleRelationService.getInstance()
				.reassignRuleToTemplateByBizctrlrange(ruleReleasePojo.getBusinessModelIdLong(),
						Sets.newHashSet(ruleIdLongList),
						true);
		/*
		 * 重新关联规则与应用模板
		 */
		RuleRelationService.getInstance()
				.reassignRuleToApplyTemplate(ruleReleasePojo.getBusinessModelIdLong(),
						ruleReleasePojo.getModelIdLong(),
						true);
	}

	/**
	 * 获取符合条件的规则编码
	 * @param qFilter 规则筛选条件
	 * @return	规则编码组成的组
	 */
	public static String getRuleNumStr(QFilter qFilter){
		// A null filter returns "" without querying.
		if(qFilter == null){
			return "";
		}
		DynamicObjectCollection releaseRules = QueryServiceHelper
				.query( "eb_bizruleset",
						"id,number",
						qFilter.toArray() );
		if(CollectionUtils.isEmpty(releaseRules)){
			return "";
		}
		// The numbers keep query order and are joined with ",", e.g. rules R1 and R2 give "R1,R2";
		// no matching rule gives "".
		List<String> ruleNumbers = releaseRules.stream()
				.map(e -> e.getString("number"))
				.collect(Collectors.toList());
		return StringUtils.join(ruleNumbers, ",");
	}

}
