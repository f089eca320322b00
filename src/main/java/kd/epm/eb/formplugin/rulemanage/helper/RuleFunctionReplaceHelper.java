/*
 * Rewrites the settings of one rule function so that their dimension, view, member, property and
 * variable references point to the mapped numbers and ids of the ReceiveSchemeContext carried by
 * an ErpRuleReplacePojo. Each replace method reads its entry from the settings map through
 * getValueString, maps it and writes the result back under the same key, so the caller's map is
 * changed in place. A blank or absent entry leaves the map untouched. Nested functions are stored
 * as JSON, member ranges as a Base64-serialized condition list, and formula members as JSON; each
 * is decoded, mapped and re-encoded in the same format. replaceAttribute returns the mapped
 * attribute number, which replaceAttributeValue takes as the scope for mapping the attribute
 * value.
 */
package kd.epm.eb.formplugin.rulemanage.helper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.business.erp.dto.ErpRuleReplacePojo;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.erp.service.ErpRuleFormpluginService;
import kd.epm.eb.formplugin.rulemanage.functionEdit.convert.IFunctionConvert;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no state; every method works only on the map and the context passed to it.
 */
public class RuleFunctionReplaceHelper {

    /**
     * Uses the DIMENSIONLIST key of FunctionItemEnum as the entry to replace.
     */
    public static String replaceDimensionlist(ErpRuleReplacePojo erpRuleReplacePojo, Map<String, Object> allValues){
       return replaceDimensionlist(erpRuleReplacePojo,  allValues, FunctionItemEnum.DIMENSIONLIST.getKey());
    }


    /**
     * Returns the dimension number as it was before mapping, or null when the entry is blank, in
     * which case the map is not written.
     */
    public static String replaceDimensionlist(ErpRuleReplacePojo erpRuleReplacePojo, Map<String, Object> allValues, String key) {
        String dimNumber=getValueString( allValues, key);
        if( StringUtils.isBlank(dimNumber)){
            return null;
        }
        // The dimension number is looked up in the EB_DIMENSION entity mapping and overwrites the
        // entry, while the old value is what the method returns.
        String newdimNumber= erpRuleReplacePojo.getContext().getNumberMapping(
                BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(),dimNumber
        );
        allValues.put(key,newdimNumber);
        return dimNumber;
    }

    /**
     * Uses the fixed key "allvals_view_number" as the entry to replace.
     */
    public static void replaceAllvalsViewNumber(ErpRuleReplacePojo erpRuleReplacePojo,  Map<String, Object> allValues){
        replaceAllvalsViewNumber(erpRuleReplacePojo,  allValues,  "allvals_view_number");
    }
    /**
     * Maps a dimension view number through the EB_DIMENSION_VIEW entity; a blank entry is left as
     * is.
     */
    public static void replaceAllvalsViewNumber(ErpRuleReplacePojo erpRuleReplacePojo, Map<String, Object> allValues,String key) {
        String viewNumberString=getValueString( allValues, key);
        if( StringUtils.isBlank(viewNumberString)){
            return ;
        }
        String newViewNumberString= erpRuleReplacePojo.getContext().getNumberMapping(
                BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(),viewNumberString
        );
        allValues.put(key,newViewNumberString);
    }

    /**
     * Returns null for an empty or null map, a missing key, or a blank or whitespace-only value,
     * so callers need only one blank check; a value that is not a String fails on the cast.
     */
    public static String getValueString(Map<String, Object> allValues,String key) {
        if (MapUtils.isEmpty(allValues)){
            return null;
        }
        String viewNumberString=(String)allValues.get(key);
        if( StringUtils.isBlank(viewNumberString)){
            return null;
        }
        return viewNumberString;
    }
    /**
     * Reads the "childIsFun" flag of the settings map.
     */
    public static boolean childIsFunBoolean(Map<String, Object> allValues) {
        return childIsFunBoolean(allValues,"childIsFun");
    }

    /**
     * Reads the "childIsFun2" flag of the settings map.
     */
    public static boolean childIsFun2Boolean(Map<String, Object> allValues) {
        return childIsFunBoolean(allValues,"childIsFun2");
    }

    /**
     * Only the String "true" counts as set; a Boolean true stored under the key does not equal
     * "true" and yields false, as does an empty map.
     */
    public static boolean childIsFunBoolean(Map<String, Object> allValues,String key) {
        return MapUtils.isNotEmpty(allValues) && "true".equals(allValues.get(key));
    }
    /**
     * The entry under the given key holds a nested function as JSON; it is rebuilt as a
     * RuleFunction, handed to the converter registered for its function name, and the converted
     * function is serialized back to JSON under the same key.
     */
    public static void replaceFunction(ErpRuleReplacePojo erpRuleReplacePojo, Map<String, Object> allValues,String childFunctionString){
        String funStr=getValueString(allValues, childFunctionString);
        if (StringUtils.isBlank(funStr)) {
            return;
        }
        RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
        IFunctionConvert functionConvert = IFunctionConvert.getFunctionConvert(childFun.getFunctionName());
        IRuleFunction replaceRuleFunction = functionConvert.getReplaceRuleFunction(erpRuleReplacePojo,childFun);
        allValues.put(childFunctionString,SerializationUtils.toJsonString(replaceRuleFunction));
    }


    /**
     * Uses the DIMEMBER key of FunctionItemEnum as the entry to replace.
     */
    public static void replaceDimmember(ErpRuleReplacePojo erpRuleReplacePojo, Map<String, Object> allValues,String dimensionNumberString) {
        replaceDimmember(erpRuleReplacePojo, allValues, dimensionNumberString, FunctionItemEnum.DIMEMBER.getKey());
    }
    /**
     * The entry is a comma-separated list of member numbers; each one is mapped on its own through
     * the member tree model entity of the given dimension, and the list keeps its order, so "A,B"
     * becomes the mapped numbers of A and B joined by a comma. Because String.split drops trailing
     * empty strings, "A,B," also yields two members.
     */
    public static void replaceDimmember(ErpRuleReplacePojo erpRuleReplacePojo, Map<String, Object> allValues, String dimensionNumberString, String key) {
        String dimmember=getValueString( allValues,key);
        if(dimmember==null || StringUtils.isBlank(dimmember) ){
            return;
        }
        String newMemNumber=Arrays.stream(dimmember.split(","))
                .map(item -> erpRuleReplacePojo.getContext().
                        getNumberMapping(SysDimensionEnum.getMemberTreemodelByNumber(dimensionNumberString)
                                , dimensionNumberString, item)).collect(Collectors.joining(","));
        allValues.put(key,newMemNumber);

    }
    /**
     * The DIMEMBERRANGE entry is a Base64-serialized list of MemberCondition; an empty list is
     * left as stored.
     */
    public static void replaceDimmemberrange(ErpRuleReplacePojo erpRuleReplacePojo, Map<String, Object> allValues, String dimensionNumberString) {
        String dimmemberrange=getValueString( allValues, FunctionItemEnum.DIMEMBERRANGE.getKey());
        if( StringUtils.isBlank(dimmemberrange)){
            return ;
        }
        List<MemberCondition> memberConditionList =(List<MemberCondition>)SerializationUtils.deSerializeFromBase64(dimmemberrange);
        if( CollectionUtils.isEmpty(memberConditionList)){
            return ;
        }
        String newdimensionNumberString= erpRuleReplacePojo.getContext().getNumberMapping(
                BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(),dimensionNumberString
        );
        ReceiveSchemeContext context = erpRuleReplacePojo.getContext();
        // Each condition is mapped according to its kind, checked in this order: property value,
        // variable value, otherwise a plain dimension member. Ids go through getMapping as longs
        // and numbers through getNumberMapping, and in every kind the view id and view number are
        // mapped through EB_DIMENSION_VIEW.
        for (MemberCondition condition: memberConditionList){
           if( condition.isProp()){
               condition.setId(ObjUtils.getString(
                       context.getMapping(BizEntityLoadProperty.CUSTOM_PROPERTY_VALUE.getEntityNumber(),
                               ObjUtils.getLong(condition.getId())))
               );
               condition.setNumber(
                       context.getNumberMapping(BizEntityLoadProperty.CUSTOM_PROPERTY_VALUE.getEntityNumber(),condition.getNumber())
               );
               // The long number is rebuilt from the mapped property number and the already mapped
               // value number, joined by "!", so a property mapped to P2 with a value mapped to V2
               // gives "P2!V2". When the mapped property number is blank, the old long number is
               // kept.
               String propNumberString=ErpRuleFormpluginService.getPropNumberString(condition.getLongnumber());
               propNumberString= context.getNumberMapping(BizEntityLoadProperty.CUSTOM_PROPERTY.getEntityNumber(),propNumberString);
               if( !StringUtils.isBlank(propNumberString )){
                   condition.setLongnumber(propNumberString+"!"+condition.getNumber());
               }
               condition.setViewId(ObjUtils.getString(
                       context.getMapping(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(),
                               ObjUtils.getLong(condition.getViewId()))));
               condition.setViewNumber(
                       context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(),condition.getViewNumber())
               );
           }else if ( condition.isVariable()){
               // Variable conditions map their id and number through the VARIABLE_VALUE entity; no
               // long number is rebuilt for them.
               condition.setId(ObjUtils.getString(
                       context.getMapping(BizEntityLoadProperty.VARIABLE_VALUE.getEntityNumber(),
                               ObjUtils.getLong(condition.getId())))
               );
               condition.setNumber(
                       context.getNumberMapping(BizEntityLoadProperty.VARIABLE_VALUE.getEntityNumber(),condition.getNumber())
               );
               condition.setViewId(ObjUtils.getString(
                       context.getMapping(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(),
                               ObjUtils.getLong(condition.getViewId()))));
               condition.setViewNumber(
                       context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(),condition.getViewNumber())
               );
           }else {
               // Plain members use the member tree model entity of the dimension, and their
               // numbers are looked up within that dimension number.
               condition.setId(ObjUtils.getString(
                       context.getMapping(SysDimensionEnum.getMemberTreemodelByNumber(dimensionNumberString),
                               ObjUtils.getLong(condition.getId())))
               );
               condition.setNumber(
                       context.getNumberMapping(SysDimensionEnum.getMemberTreemodelByNumber(dimensionNumberString),
                               dimensionNumberString, condition.getNumber())
               );
               condition.setViewId(ObjUtils.getString(
                       context.getMapping(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(),
                               ObjUtils.getLong(condition.getViewId()))));
               condition.setViewNumber(
                       context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(),condition.getViewNumber())
               );
           }
        }
        // The mapped conditions are serialized back to Base64, so the entry keeps the format it
        // was read in.
        allValues.put(FunctionItemEnum.DIMEMBERRANGE.getKey(),
                SerializationUtils.serializeToBase64(memberConditionList)
        );
    }

    /**
     * Maps the ATTRIBUTE entry through the CUSTOM_PROPERTY entity and returns the new number, or
     * null without writing when the entry is blank.
     */
    public static String replaceAttribute(ErpRuleReplacePojo erpRuleReplacePojo, Map<String, Object> allValues) {
        String attribute=getValueString(allValues, FunctionItemEnum.ATTRIBUTE.getKey());
        if (StringUtils.isBlank(attribute)) {
            return null;
        }
        String newattribute=erpRuleReplacePojo.getContext().getNumberMapping(BizEntityLoadProperty.CUSTOM_PROPERTY.getEntityNumber(),
                attribute);
        allValues.put(FunctionItemEnum.ATTRIBUTE.getKey(),newattribute);
        return newattribute;
    }

    /**
     * The attribute value is looked up within the attribute number passed in, so that number
     * should be the mapped one from replaceAttribute.
     */
    public static void replaceAttributeValue(ErpRuleReplacePojo erpRuleReplacePojo, Map<String, Object> allValues, String newattributeString) {
        String attributeval=getValueString( allValues, FunctionItemEnum.ATTRIBUTEVAL.getKey());
        if (StringUtils.isBlank(attributeval)){
            return ;
        }
        String newattributeval= erpRuleReplacePojo.getContext().
                getNumberMapping(BizEntityLoadProperty.CUSTOM_PROPERTY_VALUE.getEntityNumber(),
                        newattributeString,attributeval);
        allValues.put(FunctionItemEnum.ATTRIBUTEVAL.getKey(),newattributeval);
    }

    /**
     * The DIMGROUP entry is a FormulaMemberPojo stored as JSON.
     */
    public static void replaceDimGroup(ErpRuleReplacePojo erpRuleReplacePojo, Map<String, Object> allValues) {
        replaceFormulaMemberPojo(erpRuleReplacePojo, allValues, FunctionItemEnum.DIMGROUP.getKey());
    }

    public static void replaceFormulaMemberPojo(ErpRuleReplacePojo erpRuleReplacePojo, Map<String, Object> allValues,String key) {
        String valueString=getValueString(allValues, key);
        if ( StringUtils.isBlank(valueString)){
            return;
        }
        // The rule id is set to the target rule before the reference check, so it is rewritten
        // even when there are no referenced members.
        FormulaMemberPojo formulaMemberPojo = JsonUtils.readValue(valueString, FormulaMemberPojo.class);
        formulaMemberPojo.setRuleId(erpRuleReplacePojo.getTargetRuleIdLong());
        ReceiveSchemeContext context = erpRuleReplacePojo.getContext();
        // With no referenced members the pojo is written back at once, which also skips the main
        // member fields below that read the first element.
        if ( CollectionUtils.isEmpty(formulaMemberPojo.getRefDimMembers())){
            allValues.put(key, JsonUtils.getJsonString(formulaMemberPojo));
            return ;
        }
        for (DimMemberPojo dimMemberPojo: formulaMemberPojo.getRefDimMembers()){
            // Member id and number are mapped with the member tree model of the source dimension
            // number, which is why the dimension number itself is mapped only at the end of the
            // loop.
            dimMemberPojo.setId(
                    context.getMapping(SysDimensionEnum.getMemberTreemodelByNumber(dimMemberPojo.getDimNumber()),
                            dimMemberPojo.getId())
            );
            dimMemberPojo.setNumber(
                    context.getNumberMapping(SysDimensionEnum.getMemberTreemodelByNumber(dimMemberPojo.getDimNumber()),
                            dimMemberPojo.getDimNumber(),dimMemberPojo.getNumber())
            );
            dimMemberPojo.setViewId(
                    context.getMapping(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(),
                            dimMemberPojo.getViewId())
            );
            dimMemberPojo.setViewNumber(
                    context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(),
                            dimMemberPojo.getViewNumber())
            );
            dimMemberPojo.setDimNumber(
                    erpRuleReplacePojo.getContext()
                            .getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(),
                                    dimMemberPojo.getDimNumber())
            );
        }
        // After mapping, the main member id, view id and view number are copied from the first
        // referenced member.
        formulaMemberPojo.setMainDimMemberId(
                formulaMemberPojo.getRefDimMembers().get(0).getId()
        );
        formulaMemberPojo.setMainViewId(
                formulaMemberPojo.getRefDimMembers().get(0).getViewId()
        );
        formulaMemberPojo.setMainViewNumber(
                formulaMemberPojo.getRefDimMembers().get(0).getViewNumber()
        );
        allValues.put(key, JsonUtils.getJsonString(formulaMemberPojo));
    }


}
