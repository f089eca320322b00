package kd.epm.eb.formplugin.rulemanage.utils;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.epm.eb.business.quote.QuoteSave;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.orm.EbBizruleformulaacc;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.pojo.DimensionPojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.rule.edit.RuleErrorPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.log.EpmLogFactory;
import kd.epm.eb.formplugin.rulemanage.RuleManageQueryOp;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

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

}
