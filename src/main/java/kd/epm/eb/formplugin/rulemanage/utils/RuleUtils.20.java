package kd.epm.eb.formplugin.rulemanage.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IPageCache;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleUtils {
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
}
