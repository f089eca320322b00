package kd.epm.eb.formplugin.rulemanage.utils;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.AggType;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.rule.edit.CheckRangeItemPojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleAuditPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleUtils {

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
                Member rightAccountMember = (Member) LambdaUtils.get(() -> {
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


}
