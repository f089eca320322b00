/*
 * Converts a date function between editor tokens and a RuleFunction, in one of two shapes: either
 * a nested child function stored as JSON under the MEMBERFUN key with "childIsFun" set to "true",
 * or plain values with comma-joined member numbers under PERIOD and an indivisible token's text
 * under DATETIME. convertToFormulaPojo renders back just one argument, picked by scanning
 * DateFunctionParamEnum in declaration order. Budget-period arguments are resolved either as
 * report variables of that dimension or as ordinary members. getReplaceValMap only rewrites the
 * nested child function.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.erp.dto.ErpRuleReplacePojo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.variable.VariableDto;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.DateFunctionParamEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.var.ReportVarUtil;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.helper.RuleFunctionReplaceHelper;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

public class DTFunctionConvert implements IFunctionConvert {
    private static final Log log = LogFactory.getLog(DTFunctionConvert.class);

    /**
     * Builds the RuleFunction; the child formula, when present, takes precedence and the sub-token
     * list is then not read at all.
     */
    @Override
    public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {
        RuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionFormulaPojo.getToolEnumKeyString());
        ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
        ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());
        Map<String, Object> allValues = new HashMap<>();

        List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();
        if(functionFormulaPojo.getChildFormulaPojo() != null){// 是嵌套公式
            FormulaPojo childFormulaPojo = functionFormulaPojo.getChildFormulaPojo();
            // The child is converted recursively through RuleJsUtils and stored as JSON, so a
            // nested function can itself contain further nesting.
            IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, childFormulaPojo);
            allValues.put("childIsFun", "true");
            allValues.put(FunctionItemEnum.MEMBERFUN.getKey(),SerializationUtils.toJsonString(childFun));
        }else {
            StringBuilder memberNumber = new StringBuilder();
            // Scanning starts at index 2; member numbers are collected with a trailing comma, and
            // when several indivisible tokens occur, the last one's text overwrites DATETIME.
            for (int i = 2; i < subFormulaPojoList.size(); i++) {
                FormulaPojo memberFormulaPojo = subFormulaPojoList.get(i);
                if ("member".equals(memberFormulaPojo.getTypeString())) {
                    memberNumber.append(memberFormulaPojo.getNumberString()).append(",");
                } else if ("indivisible".equals(memberFormulaPojo.getTypeString())) {
                    allValues.put(FunctionItemEnum.DATETIME.getKey(), memberFormulaPojo.getValueString());
                }
            }
            // For members "p1" and "p2" the builder holds "p1,p2," and is cut to "p1,p2"; with no
            // member tokens, PERIOD is not written at all.
            if (memberNumber.length() > 0) {
                memberNumber.setLength(memberNumber.length() - 1);
                allValues.put(FunctionItemEnum.PERIOD.getKey(), memberNumber.toString());
            }
        }
        ruleFunction.setAllVals(allValues);
        return ruleFunction;
    }

    /**
     * Rebuilds the tokens as the function-name token, "(", a single argument, then ")"; if no
     * DateFunctionParamEnum member key has a value, only the brackets follow the name.
     */
    @Override
    public FormulaPojo convertToFormulaPojo(IModelCacheHelper modelCacheHelper, IRuleFunction ruleFunction) {
        String functionName = ruleFunction.getFunctionName();
        String functionKey = ruleFunction.getFunctionKey();

        FormulaPojo functionFormulaPojo = new FormulaPojo();
        functionFormulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
        functionFormulaPojo.setTypeString("function");
        // Unlike the dimension-member converter, the function token is marked as a new-style
        // function.
        functionFormulaPojo.setNewFun(true);
        functionFormulaPojo.setToolEnumKeyString(functionName);
        functionFormulaPojo.setKeyString(functionKey);
        functionFormulaPojo.setValueString(ruleFunction.getFunctionShowStr());
        List<FormulaPojo> subFormulaPojoList = new ArrayList<>();
        functionFormulaPojo.setSubFormulaPojoList(subFormulaPojoList);

        // 函数上色
        FormulaPojo indivisibleFormulaPojo = new FormulaPojo();
        indivisibleFormulaPojo.setTypeString("indivisible");
        indivisibleFormulaPojo.setCallbackMethodNameString("showFunctionEditPage");
        indivisibleFormulaPojo.setValueString("@" + functionName);
        subFormulaPojoList.add(indivisibleFormulaPojo);
        // (
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList("("));
        Map<String, Object> allValues = ruleFunction.getAllVals();

        // All model variables are loaded up front, keyed as dimension number, ":" and variable
        // number, and used only for variable budget-period arguments.
        Map<String, VariableDto> variableMap = ReportVarUtil.queryAllVariable(modelCacheHelper.getModelobj().getId());
        // Enum order sets priority: the first entry whose member key has a non-null value is
        // rendered and the loop then breaks, so any later keys are ignored.
        for (DateFunctionParamEnum dfpe : DateFunctionParamEnum.values()) {
            Object obj = allValues.get(dfpe.getMemberKey());
            if (obj == null) {
                continue;
            } else {
                // A Date argument is shown as raw text in one indivisible token with no lookup.
                if (dfpe.getKey().equals(DateFunctionParamEnum.Date.getKey())) {
                    FormulaPojo indivisibleFormulaPojo3 = new FormulaPojo();
                    indivisibleFormulaPojo3.setTypeString("indivisible");
                    indivisibleFormulaPojo3.setValueString(obj.toString());
                    subFormulaPojoList.add(indivisibleFormulaPojo3);
                } else {
                    // A CurrMember argument holds a child function's JSON; its tokens are inlined
                    // into this list and the child is also kept on the function token, so
                    // convertToFunction later takes the nested branch.
                    if (DateFunctionParamEnum.CurrMember.getKey().equals(dfpe.getKey())){

                        RuleFunction childFun = RuleFunctionFactory.fromJsonString(obj.toString());
                        FormulaPojo childFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, childFun);
                        functionFormulaPojo.setChildFormulaPojo(childFormulaPojo);
                        subFormulaPojoList.addAll(childFormulaPojo.getSubFormulaPojoList());
                    }else {
                        FormulaPojo memberFormulaPojo = new FormulaPojo();
                        memberFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
                        memberFormulaPojo.setTypeString("member");
                        // Variable values are looked up by "<budget period number>:<value>"; a
                        // variable that is not found stops the conversion with a business
                        // exception naming the dimension and value.
                        if (TemplateVarCommonUtil.checkIsVar(obj.toString(), SysDimensionEnum.BudgetPeriod.getNumber())) {
                            VariableDto dynamicObject = variableMap.get(SysDimensionEnum.BudgetPeriod.getNumber() + ":" + obj);
                            if (dynamicObject == null) {
                                throw new KDBizException(ResManager.loadResFormat("维度“%1”的变量成员“%2”不存在。", "EbExamineEditPlugin_57", "epm-eb-formplugin", SysDimensionEnum.BudgetPeriod.getNumber(), obj.toString()));
                            }

                            memberFormulaPojo.setMainMemberIdString(String.valueOf(dynamicObject.getId()));
                            memberFormulaPojo.setMainMemberNumberString(dynamicObject.getNumber());
                            memberFormulaPojo.setValueString(dynamicObject.getName());
                            memberFormulaPojo.setNumberString(dynamicObject.getNumber());
                            memberFormulaPojo.setShowNumberString(dynamicObject.getNumber());
                        } else {
                            // Ordinary members are looked up in the budget period dimension with a
                            // null view.
                            Member member = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, obj.toString());
                            if (member != null) {
                                memberFormulaPojo.setMainMemberIdString(ObjUtils.getString(member.getId()));
                                memberFormulaPojo.setMainMemberNumberString(member.getNumber());
                                memberFormulaPojo.setValueString(member.getName());
                                memberFormulaPojo.setNumberString(member.getNumber());
                                memberFormulaPojo.setShowNumberString(member.getShowNumber());
                            }
                        }

                        // The member token is added even when the member was not found, in which
                        // case it has only its uuid and type.
                        subFormulaPojoList.add(memberFormulaPojo);
                    }
                }
                break;
            }
        }
        // )
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));

        return functionFormulaPojo;
    }

    @Override
    public Map<String, Object> getReplaceValMap(ErpRuleReplacePojo erpRuleReplacePojo, Map<String, Object> allValues) {
        // Only a nested child function is rewritten, under the MEMBERFUN key; plain date, period
        // and member values are returned as they are.
        if (RuleFunctionReplaceHelper.childIsFunBoolean(allValues)) {
            RuleFunctionReplaceHelper.replaceFunction(erpRuleReplacePojo, allValues, FunctionItemEnum.MEMBERFUN.getKey());
        }
        return allValues;
    }
}
