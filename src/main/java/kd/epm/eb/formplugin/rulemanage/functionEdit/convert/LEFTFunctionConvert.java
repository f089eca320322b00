/*
 * Converts a string-truncating rule function between the editor's token tree (FormulaPojo) and a
 * RuleFunction whose value map holds a first argument and a length. convertToFunction reads the
 * argument and length tokens from the sub-token list into the map. convertToFormulaPojo rebuilds
 * the tokens "@name", "(", argument, ",", length, ")" from that map. Both directions share the map
 * keys STRINGFUN with the "childIsFun" flag, FIXSTRING, DIMGROUP and NUMLENGTH. getReplaceValMap
 * rewrites the same map for ERP replacement.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.business.erp.dto.ErpRuleReplacePojo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.MemberFunctionParamEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.helper.RuleFunctionReplaceHelper;

/**
 * The first argument is exactly one of a nested function, a fixed string or a dimension member;
 * the second is an integer length.
 */
public class LEFTFunctionConvert implements IFunctionConvert {
    @Override
    public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo ruleConvertFormulaPojo) {
    	
    	//主函数
    	RuleFunction ruleFunction = RuleFunctionFactory.getFunction(ruleConvertFormulaPojo.getToolEnumKeyString());
    	ruleFunction.setFunctionKey(ruleConvertFormulaPojo.getKeyString());
    	ruleFunction.setFunctionShowStr(ruleConvertFormulaPojo.getValueString());
    	
        Map<String, Object> allValues = new HashMap<String, Object>();
        // The first argument is read from index 2, after the function token and the opening
        // bracket.
        List<FormulaPojo> subFormulaPojoList = ruleConvertFormulaPojo.getSubFormulaPojoList();
        // 存放成员的位置
        FormulaPojo accountPojo = subFormulaPojoList.get(2);
        // A child formula takes precedence over the token at index 2, so a nested function wins
        // even when that token is typed "text".
        if (ruleConvertFormulaPojo.getChildFormulaPojo() != null) {
            //函数作为参数
            FormulaPojo transChildFormulaPojo = ruleConvertFormulaPojo.getChildFormulaPojo();
            IRuleFunction transChildFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, transChildFormulaPojo);
            // The flag is stored as the string "true", not a Boolean, and getReplaceValMap tests
            // it to pick the nested-function branch.
            allValues.put("childIsFun", "true");
            allValues.put(FunctionItemEnum.STRINGFUN.getKey(), SerializationUtils.toJsonString(transChildFun));

        } else if (accountPojo.getTypeString().equals("text")) {
            //固定字符串
            allValues.put(FunctionItemEnum.FIXSTRING.getKey(), accountPojo.getValueString());
        } else {
            //成员作为参数
            FormulaMemberPojo accountMemberPojo = RuleJsUtils.toFormulaMemberPojoByMainDim(modelCacheHelper, accountPojo, ruleConvertFormulaPojo.getRuleId());
            // A member is resolved against the main dimension of this rule and stored as JSON
            // under DIMGROUP, which convertToFormulaPojo reads back.
            allValues.put(FunctionItemEnum.DIMGROUP.getKey(), JsonUtils.getJsonString(accountMemberPojo));
        }

        // 截取长度
        FormulaPojo decimalPojo = subFormulaPojoList.get(subFormulaPojoList.size() - 2);
        Integer decimalOrd = Convert.toInt(decimalPojo.getValueString());
        allValues.put(FunctionItemEnum.NUMLENGTH.getKey(), decimalOrd);
        ruleFunction.setAllVals(allValues);
        return ruleFunction;
    }

    @Override
    public FormulaPojo convertToFormulaPojo(IModelCacheHelper cacheHelper, IRuleFunction ruleFunction) {

        String funcName = ruleFunction.getFunctionName();
        String formulaKey = ruleFunction.getFunctionKey();

        FormulaPojo rootFormulaPojo = new FormulaPojo();
        rootFormulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
        rootFormulaPojo.setTypeString("function");
        rootFormulaPojo.setNewFun(true);
        rootFormulaPojo.setToolEnumKeyString(funcName);
        rootFormulaPojo.setKeyString(formulaKey);
        rootFormulaPojo.setValueString(ruleFunction.getFunctionShowStr());

        List<FormulaPojo> formulaPojoList = new ArrayList<>();
        rootFormulaPojo.setSubFormulaPojoList(formulaPojoList);

        FormulaPojo itemPojo = new FormulaPojo();
        itemPojo.setTypeString("indivisible");
        itemPojo.setCallbackMethodNameString("showFunctionEditPage");
        itemPojo.setValueString("@" + funcName);
        formulaPojoList.add(itemPojo);
        formulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList("("));

        Map<String, Object> allValues = ruleFunction.getAllVals();

        // 第一个参数：成员、函数或固定字符串
        MemberFunctionParamEnum[] dims = MemberFunctionParamEnum.values();
        // Enum values are scanned in declaration order, and the break after the first non-null
        // entry means only one first argument is ever emitted. The matched value itself is not
        // used; the content is re-read under the matching FunctionItemEnum key.
        for (MemberFunctionParamEnum dim : dims) {
            Object val = allValues.get(dim.getMemberKey());
            if (val == null) {
                continue;
            }
                if (dim.getKey().equals(MemberFunctionParamEnum.BTN_DIMGROUP.getKey())) {
                    String dimJson = (String) allValues.get(FunctionItemEnum.DIMGROUP.getKey());
                    FormulaMemberPojo formulaMemberPojo = JsonUtils.readValue(dimJson, FormulaMemberPojo.class);
                    FormulaPojo memberFormula = RuleJsUtils.toFormulaPojoByMainDim(cacheHelper, formulaMemberPojo);
                    // The member token is added without a callback, unlike the function token,
                    // which keeps showFunctionEditPage.
                    memberFormula.setCallbackMethodNameString(null);
                    formulaPojoList.add(memberFormula);
                }else if (MemberFunctionParamEnum.BTN_STRINGFUN.getKey().equals(dim.getKey())){

                    String chidldFunStr = (String) allValues.get(FunctionItemEnum.STRINGFUN.getKey());
                    RuleFunction function = RuleFunctionFactory.fromJsonString(chidldFunStr);
                    FormulaPojo convertFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(cacheHelper, function);
                    // The nested function is kept twice: as the child formula that
                    // convertToFunction checks first, and inlined as display tokens in this list.
                    rootFormulaPojo.setChildFormulaPojo(convertFormulaPojo);
                    formulaPojoList.addAll(convertFormulaPojo.getSubFormulaPojoList());
                } else {
                    // Any other parameter is treated as the fixed string and emitted as a plain
                    // text token.
                    FormulaPojo tempTaxrate = new FormulaPojo();
                    tempTaxrate.setTypeString("text");
                    Object taxrate = allValues.get(FunctionItemEnum.FIXSTRING.getKey());
                    tempTaxrate.setValueString(taxrate.toString());
                    formulaPojoList.add(tempTaxrate);
                }
            break;
        }

        // 逗号
        formulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

        // 截取长度
        FormulaPojo decimalPojo = new FormulaPojo();
        decimalPojo.setTypeString("indivisible");
        // NUMLENGTH holds the Integer stored by convertToFunction, so a length of 3 becomes the
        // token value "3".
        Object numLength = allValues.get(FunctionItemEnum.NUMLENGTH.getKey());
        decimalPojo.setValueString(numLength.toString());
        formulaPojoList.add(decimalPojo);

        formulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));
        return rootFormulaPojo;
    }



    @Override
    public Map<String, Object> getReplaceValMap(ErpRuleReplacePojo erpPojo, Map<String, Object> allValues) {
        // Only one branch applies: a nested function has its serialized JSON under STRINGFUN
        // replaced, otherwise only a DIMGROUP member is replaced and a fixed string passes through
        // untouched.
        if (RuleFunctionReplaceHelper.childIsFunBoolean(allValues)){
            //处理函数参数
            RuleFunctionReplaceHelper.replaceFunction(erpPojo, allValues, FunctionItemEnum.STRINGFUN.getKey());
        }else {
            //选择的成员需要替换，固定字符串不处理
            if (allValues.containsKey(FunctionItemEnum.DIMGROUP.getKey()))
                RuleFunctionReplaceHelper.replaceDimGroup(erpPojo,allValues);
        }
        // The map passed in is returned, not a new one.
        return allValues;
    }
}
