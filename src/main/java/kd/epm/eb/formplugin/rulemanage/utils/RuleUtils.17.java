package kd.epm.eb.formplugin.rulemanage.utils;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.rule.edit.ExecuterangePojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.olap.service.LeafFeature;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleUtils {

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


}
