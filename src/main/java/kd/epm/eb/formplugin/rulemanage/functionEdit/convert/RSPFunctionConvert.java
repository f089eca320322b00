/*
 * Converts a tax-refund style function between its editor token tree (a FormulaPojo with a flat
 * list of sub-tokens) and a RuleFunction that holds its arguments in a value map.
 * convertToFunction reads the account member, the tax rate and the refund entries from fixed token
 * positions, and turns each percent string into a fraction. convertToFormulaPojo rebuilds the
 * tokens in this order: function name, "(", account, ",", tax rate, ",", the refund entries
 * separated by commas, then ")". Both directions share the keys "taxrate" (a BigDecimal),
 * "returnentity" (a JSON list of maps) and "account" (a JSON FormulaMemberPojo).
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.business.erp.dto.ErpRuleReplacePojo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.helper.RuleFunctionReplaceHelper;

public class RSPFunctionConvert implements IFunctionConvert {
    @Override
    public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {
        RuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionFormulaPojo.getToolEnumKeyString());
        ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
        ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());

        Map<String, Object> allValues = new HashMap<>();
        List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();

        // 科目点选
        FormulaPojo accountFormulaPojo = subFormulaPojoList.get(2);
        // The account member token is read from position 2 and turned into a member pojo, so it
        // can later be stored as JSON.
        FormulaMemberPojo accountMemberPojo = RuleJsUtils.toFormulaMemberPojo(modelCacheHelper, accountFormulaPojo);

        // 税率
        FormulaPojo taxrateFormulaPojo = subFormulaPojoList.get(4);
        String replace = taxrateFormulaPojo.getValueString().replace("%", "");
        // Strips the percent sign and divides by 100, so "13%" becomes 0.13. A value without a
        // number throws NumberFormatException.
        BigDecimal taxrate = new BigDecimal(replace).divide(new BigDecimal(100));

        // 退税分录
        List<Map<String, String>> returnentityList = new ArrayList<>();
        // Refund entries start at position 6. Only "indivisible" tokens are taken, which skips the
        // comma text tokens between entries.
        for (int i = 6; i < subFormulaPojoList.size(); i++) {
            FormulaPojo formulaPojo = subFormulaPojoList.get(i);
            if ("indivisible".equals(formulaPojo.getTypeString())) {
                replace = formulaPojo.getValueString().replace("%", "");
                // The value has the form "cycle|rate%". The pipe is escaped because split takes a
                // regex. For example, "3|50.00%" gives cycle "3" and rate "50.00", and the rate
                // becomes returnscale "0.50". A value without a pipe fails on split[1].
                String[] split = replace.split("\\|");
                String returncycle = split[0];
                String taxrateString = split[1];
                String returnscale = new BigDecimal(taxrateString).divide(new BigDecimal(100)).toString();
                Map<String, String> map = new HashMap<>(16);
                map.put("returnscale", returnscale);
                map.put("returncycle", returncycle);
                returnentityList.add(map);
            }
        }
        // The tax rate is kept as a BigDecimal, while the entries and the account are stored as
        // JSON strings; convertToFormulaPojo casts and parses them to match.
        allValues.put("taxrate", taxrate);
        allValues.put("returnentity", JsonUtils.getJsonString(returnentityList));
        allValues.put("account", JsonUtils.getJsonString(accountMemberPojo));

        ruleFunction.setAllVals(allValues);
        return ruleFunction;
    }

    @Override
    public FormulaPojo convertToFormulaPojo(IModelCacheHelper modelCacheHelper, IRuleFunction ruleFunction) {
        String functionName = ruleFunction.getFunctionName();
        String functionKey = ruleFunction.getFunctionKey();
        FormulaPojo functionFormulaPojo = new FormulaPojo();
        // Every rebuild gets a fresh uuid, so the token id does not survive a round trip.
        functionFormulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
        functionFormulaPojo.setTypeString("function");
        functionFormulaPojo.setToolEnumKeyString(functionName);
        functionFormulaPojo.setKeyString(functionKey);
        functionFormulaPojo.setValueString(ruleFunction.getFunctionShowStr());

        List<FormulaPojo> subFormulaPojoList = new ArrayList<>();
        functionFormulaPojo.setSubFormulaPojoList(subFormulaPojoList);

        FormulaPojo indivisibleFormulaPojo = new FormulaPojo();
        // The leading "@name" token carries the showFunctionEditPage callback, while the argument
        // tokens added below carry none.
        indivisibleFormulaPojo.setTypeString("indivisible");
        indivisibleFormulaPojo.setCallbackMethodNameString("showFunctionEditPage");
        indivisibleFormulaPojo.setValueString("@" + functionName);
        subFormulaPojoList.add(indivisibleFormulaPojo);

        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList("("));

        Map<String, Object> allValues = ruleFunction.getAllVals();

        // 税率与退税分录
        BigDecimal taxrate = (BigDecimal) allValues.get("taxrate");
        String returnentity = (String) allValues.get("returnentity");
        List<Map<String, String>> returnentityList = JsonUtils.readValue(returnentity, List.class);


        // 科目点选
        String account = (String) allValues.get("account");
        FormulaMemberPojo accountMemberPojo = JsonUtils.readValue(account, FormulaMemberPojo.class);
        FormulaPojo memberFormulaPojo = RuleJsUtils.toFormulaPojo(modelCacheHelper, accountMemberPojo);
        // The member token's callback is cleared, leaving only the function-name token with a
        // callback.
        memberFormulaPojo.setCallbackMethodNameString(null);
        subFormulaPojoList.add(memberFormulaPojo);


        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));


        // 税率
        FormulaPojo taxrateIndivisibleFormulaPojo = new FormulaPojo();
        taxrateIndivisibleFormulaPojo.setTypeString("indivisible");
        // Turns the fraction back into a percent with two decimals: 0.13 gives "13.00%". Because
        // setScale(2) has no rounding mode, a rate needing more than two decimal places in percent
        // throws ArithmeticException.
        taxrateIndivisibleFormulaPojo.setValueString(taxrate.multiply(new BigDecimal(100)).setScale(2).toString() + '%');
        subFormulaPojoList.add(taxrateIndivisibleFormulaPojo);

        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));


        // 退税分录
        for (Map<String, String> map : returnentityList) {
            String returnscale = map.get("returnscale");
            String returncycle = map.get("returncycle");

            BigDecimal rate = new BigDecimal(returnscale).multiply(new BigDecimal(100)).setScale(2);
            FormulaPojo returnIndivisibleFormulaPojo = new FormulaPojo();
            returnIndivisibleFormulaPojo.setTypeString("indivisible");
            // 周期|比率 格式
            returnIndivisibleFormulaPojo.setValueString(returncycle + '|' + rate.toString() + '%');
            subFormulaPojoList.add(returnIndivisibleFormulaPojo);

            subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
        }

        // 去掉末尾多余的逗号
        subFormulaPojoList.remove(subFormulaPojoList.size() - 1);


        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));


        return functionFormulaPojo;
    }

    @Override
    public Map<String, Object> getReplaceValMap(ErpRuleReplacePojo erpRuleReplacePojo, Map<String, Object> allValues) {
        // Only the account entry is rewritten; the tax rate and the refund entries pass through
        // unchanged.
        RuleFunctionReplaceHelper.replaceFormulaMemberPojo(erpRuleReplacePojo, allValues, "account");
        return allValues;
    }

}
