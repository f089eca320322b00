package kd.epm.eb.formplugin.rulemanage.utils;
import com.google.common.collect.Maps;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.rule.edit.CheckRangeItemPojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleAuditPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleUtils {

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
            RuleRangePojo ruleRangePojo = (RuleRangePojo) LambdaUtils.getTarget(ruleRangePojoList, item -> item.getNumberString().equals(dimNumber));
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
}
