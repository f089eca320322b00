/*
 * Declares the two-way conversion that every rule function converter implements. It also supplies
 * a reflective lookup that finds the converter for a function name, so a converter is found only
 * if it sits in this package under the shortName + "FunctionConvert" name. getReplaceRuleFunction
 * drives code replacement through each converter's getReplaceValMap.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.erp.dto.ErpRuleReplacePojo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;

import org.apache.commons.collections4.MapUtils;

public interface IFunctionConvert  {


    IRuleFunction convertToFunction(IModelCacheHelper iCache, FormulaPojo functionFormulaPojo);

    FormulaPojo convertToFormulaPojo(IModelCacheHelper iCache,IRuleFunction ruleFunction);


   // 根据函数名称 动态加载转换对象
   static IFunctionConvert getFunctionConvert(final String functionName) {
      // An unknown function name returns null instead of throwing, so callers must check the
      // result.
      final RuleFunctionEnum ruleFunctionEnum = RuleFunctionEnum.getFunctionEnumByNameNoError(functionName);
      if(ruleFunctionEnum == null) {
         return null;
      }

      try {
         // A short name such as "IC" loads ICFunctionConvert; each call creates a new instance.
         final Class<?> clazz = Class.forName("kd.epm.eb.formplugin.rulemanage.functionEdit.convert."+ruleFunctionEnum.getShortName() + "FunctionConvert");
         return (IFunctionConvert) clazz.newInstance();
      } catch (Exception e) {
         // Any failure, such as a missing class, no usable no-arg constructor, or a class that is
         // not an IFunctionConvert, is rethrown as a localized business exception that names the
         // function.
         throw new KDBizException(ResManager.loadResFormat("%1函数转换异常，请检查。",
               "RuleJsUtils_3", "epm-eb-formplugin", ruleFunctionEnum.getName()));
      }
   }


  /**
   * 获取编码替换后的发布函数对象
   */
  default IRuleFunction getReplaceRuleFunction(ErpRuleReplacePojo erpRuleReplacePojo, IRuleFunction ruleFunction) {

      Map<String, Object> allValMap = getReplaceValMap(erpRuleReplacePojo, ruleFunction.getAllVals());
      // An empty map, as the default getReplaceValMap returns, leaves the values untouched; the
      // ruleFunction passed in is changed in place and returned.
      if (MapUtils.isNotEmpty(allValMap)) {
          ruleFunction.setAllVals(allValMap);
      }
      return ruleFunction;
  }


    /**
     * 编码替换
     */
    default  Map<String, Object> getReplaceValMap(ErpRuleReplacePojo erpRuleReplacePojo, Map<String, Object> allValues) {
        // The empty result tells getReplaceRuleFunction to keep the original values.
        return Collections.emptyMap();
    }


}
