package kd.epm.eb.formplugin.rulemanage.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class RuleUtils {


    /**
     * Builds F7 member conditions from range entries. Returns null, not an empty list, when there
     * are no entries.
     */
    public static List<MemberCondition> getMemberConditionList(RuleRangePojo ruleRangePojo , List<RuleRangMemberPojo> ruleRangMemberPojoList , IModelCacheHelper modelCacheHelper , Map<String,Long> viewMap){
        if(CollectionUtils.isEmpty(ruleRangMemberPojoList)){
            return null;
        }
        List<MemberCondition> memberConditionList = new ArrayList<>(16);
        for(RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList){
            MemberCondition memberCondition = new MemberCondition();
            Long viewId = ObjUtils.getLong(ruleRangMemberPojo.getViewIdString());
            String viewNumber = ruleRangMemberPojo.getViewNumberString();
            if(Boolean.TRUE.equals(ruleRangMemberPojo.getPropBoolean())){
                RuleRangMemberPojo propRuleRangMemberPojo = ruleRangMemberPojo.getPropRuleRangMemberPojo();
                memberCondition.setId(Convert.toLong(ruleRangMemberPojo.getIdString()));
                memberCondition.setName(ruleRangMemberPojo.getNameString());
                memberCondition.setNumber(ruleRangMemberPojo.getNumberString());
                // A property condition has a long number of the form "propertyNumber!valueNumber",
                // for example "Color!Red".
                memberCondition.setLongnumber(propRuleRangMemberPojo.getNumberString() +"!"+ memberCondition.getNumber() );
                memberCondition.setProp(true);
                memberCondition.setViewIdLong(viewId);
                memberCondition.setViewNumber(viewNumber);
            }else if(Boolean.TRUE.equals(ruleRangMemberPojo.getVariable())){
                memberCondition.setId(Convert.toLong(ruleRangMemberPojo.getIdString()));
                memberCondition.setName(ruleRangMemberPojo.getNameString());
                memberCondition.setNumber(ruleRangMemberPojo.getNumberString());
                // A variable condition repeats its own number on both sides, for example "V1!V1".
                // Unlike the other branches, it sets no view.
                memberCondition.setLongnumber(ruleRangMemberPojo.getNumberString() +"!"+ memberCondition.getNumber() );
            }else{
                // Ordinary entries are looked up in the model cache. A member missing from the
                // cache leads to a NullPointerException on the next line.
                Member member = modelCacheHelper.getMember(ruleRangePojo.getNumberString(), IDUtils.toLong(ruleRangMemberPojo.getViewIdString()),ruleRangMemberPojo.getNumberString());
                memberCondition.setId(member.getId());
                memberCondition.setName(member.getName());
                memberCondition.setNumber(member.getNumber());
                memberCondition.setLongnumber(member.getLongNumber());
                memberCondition.setViewIdLong(viewId);
                memberCondition.setViewNumber(viewNumber);
            }
            memberCondition.setRange(ruleRangMemberPojo.getScopeString());
            memberConditionList.add(memberCondition);
        }
        return memberConditionList;
    }


    /**
     * Resolves a rule range to concrete members: the included entries minus the removed entries.
     * Both lists are resolved with the same intersection rule.
     */
    public static Set<Member> getRuleRangePojoDelegateMemberSet(RuleManageRowPojo ruleManageRowPojo , RuleRangePojo ruleRangePojo , IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache ,
                                                                Map<String, Map<String, Set<String>>> varValueMap , Map<String, Long> viewMap,
                                                                Boolean intersectionBoolean) {
        Set<Member> normalMemberSet = getRuleRangMemberPojoListDelegateMemberSet(ruleManageRowPojo,ruleRangePojo,ruleRangePojo.getRuleRangMemberPojoList(),modelCacheHelper,memberPropCache,
                varValueMap,viewMap,intersectionBoolean);
        // A null or empty include set is returned unchanged, and the removal list is only
        // evaluated when there is something to subtract from.
        if(normalMemberSet == null || CollectionUtils.isEmpty(normalMemberSet) || CollectionUtils.isEmpty(ruleRangePojo.getRemoveRuleRangMemberPojoList())){
            return normalMemberSet;
        }
        Set<Member> removeMemberSet = getRuleRangMemberPojoListDelegateMemberSet(ruleManageRowPojo,ruleRangePojo,ruleRangePojo.getRemoveRuleRangMemberPojoList(),modelCacheHelper,memberPropCache,
                varValueMap,viewMap,intersectionBoolean);
        if(removeMemberSet == null || CollectionUtils.isEmpty(removeMemberSet)){
            return normalMemberSet;
        }
        Set<String> memberNumberStringSet = removeMemberSet.stream().map(item -> item.getNumber()).collect(Collectors.toSet());

        // Members are matched against the removal set by number only, so a removal entry also
        // drops a same-numbered member that came from a different view.
        return normalMemberSet.stream().filter(item -> !memberNumberStringSet.contains(item.getNumber())).collect(Collectors.toSet());
    }

    /**
     * @param intersectionBoolean 是否交集,true:取交集,false:取并集
     */
    public static Set<Member> getRuleRangMemberPojoListDelegateMemberSet(RuleManageRowPojo ruleManageRowPojo , RuleRangePojo ruleRangePojo , List<RuleRangMemberPojo>ruleRangMemberPojoList, IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache ,
                                                                         Map<String, Map<String, Set<String>>> varValueMap , Map<String, Long> viewMap,
                                                                          Boolean intersectionBoolean) {

        // Returns null for an empty list, so callers must check for null as well as for emptiness.
        if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
            return null;
        }
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());

        // The left list holds entries whose prop flag is not TRUE; the right list holds
        // custom-property entries. They are resolved in different ways and combined afterwards.
        Pair<List<RuleRangMemberPojo>, List<RuleRangMemberPojo>> matchedAndNotMatchedListPair = LambdaUtils.getMatchedAndNotMatchedListPair(ruleRangMemberPojoList, item -> !Boolean.TRUE.equals(item.getPropBoolean()));
        //不包含自定义属性及表达式成员
        List<RuleRangMemberPojo> normalRuleRangMemberPojoList = matchedAndNotMatchedListPair.getLeft();
        Set<Member> normalMemberSet = normalRuleRangMemberPojoList.stream()
                .map(item -> {
                    Long viewId = IDUtils.toLong(item.getViewIdString());
                    if(Boolean.TRUE.equals(item.getVariable())){
                        String messageString = ruleManageRowPojo.getNumberString();
                        if(StringUtils.isBlank(messageString)){
                            messageString = "";
                        }
                        // This overwrites the row-number text built just above, so the message
                        // passed on is always the localized template.
                        messageString = ResManager.loadKDString("请在规则列表中为%1$s维度的%2$s变量赋值。", "RuleRangeJsAction_1", "epm-eb-formplugin");
                        Set<String> memberNumberStringSet1 = ReportVarUtil.getRealDimByVar(modelIdLong, item.getNumberString(), ruleRangePojo.getNumberString(), varValueMap, messageString);
                        // Each value a variable resolves to is expanded with the entry's scope, so
                        // a variable can contribute members from several real members. Scope text
                        // that is not an integer throws NumberFormatException.
                        return memberNumberStringSet1.stream().map(memberNumberString -> modelCacheHelper.getMember(ruleRangePojo.getNumberString(), viewId, memberNumberString, Integer.parseInt(item.getScopeString()))).flatMap(Collection::stream)
                                .collect(Collectors.toSet());
                    }else{
                        return modelCacheHelper.getMember(ruleRangePojo.getNumberString(), viewId, item.getNumberString(), Integer.parseInt(item.getScopeString()));
                    }

                })
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());

        //包含自定义属性及表达式成员
        List<RuleRangMemberPojo> propRuleRangMemberPojoList = matchedAndNotMatchedListPair.getRight();
        if (CollectionUtils.isEmpty(propRuleRangMemberPojoList)) {
            return normalMemberSet;
        }
        Set<Member> propMemberSet = propRuleRangMemberPojoList.stream().map(item -> {
            Long viewIdLong = IDUtils.toLong(item.getViewIdString());
            List<Member> propMemberList = MemberPropCache.getMembersByPropValues(modelCacheHelper, memberPropCache, viewIdLong, ruleRangePojo.getNumberString(), item.getPropRuleRangMemberPojo().getNumberString(), item.getNumberString());
            // A property value that matches no member is an error rather than an empty
            // contribution. The message names the rule row and the "property.value" pair, for
            // example "Color.Red".
            if (CollectionUtils.isEmpty(propMemberList)) {
                throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中“%2”维度的“%3”自定义属性至少选择一个成员。",
                        "RuleErrorInfo_47", "epm-eb-formplugin",
                        (new Object[]{
                                ruleManageRowPojo.getOrderNumberInteger(),
                                ruleRangePojo.getNameString(),
                                item.getPropRuleRangMemberPojo().getNameString() + "." + item.getNameString(),
                        })));
            }
            return propMemberList;
        }).flatMap(Collection::stream).collect(Collectors.toSet());

        // When only property entries exist, their members are returned directly, whatever
        // intersectionBoolean says.
        if (CollectionUtils.isEmpty(normalRuleRangMemberPojoList)) {
            return propMemberSet;
        } else {
            // Intersection keeps the normal members whose number appears among the property
            // members. Otherwise the two sets are unioned into normalMemberSet.
            if(Boolean.TRUE.equals(intersectionBoolean)) {
                //取交集
                Set<String> memberNumberStringSet = propMemberSet.stream().map(item -> item.getNumber()).collect(Collectors.toSet());
                normalMemberSet = normalMemberSet.stream().filter(item -> memberNumberStringSet.contains(item.getNumber())).collect(Collectors.toSet());

                return normalMemberSet;
            }else{
                //取并集
                normalMemberSet.addAll(propMemberSet);
                return normalMemberSet;
            }
        }
    }



    /**
     * 计划公式中的工具设置描述
     */
    public static void setTipString(ToolEnum toolEnum,FormulaPojo formulaPojo){
        // Sets the hint text shown for a formula tool. Tools not listed here leave the tip
        // unchanged.
        if(toolEnum == null || formulaPojo == null){
            return;
        }
        if(ToolEnum.PeriodShift == toolEnum){
            formulaPojo.setTipString(ResManager.loadKDString("PeriodShift(请选择主维度成员，请手工录入整数值或者选择返回数值的函数和主维度成员)", "RuleManagePlugin3_55", "epm-eb-formplugin"));
            return;
        }
        if(ToolEnum.ABS == toolEnum){
            formulaPojo.setTipString(ResManager.loadKDString("ABS(请选择主维度成员或手动录入数值)", "RuleManagePlugin3_47", "epm-eb-formplugin"));
            return;
        }
        if(ToolEnum.AVGRange == toolEnum){
            formulaPojo.setTipString(ResManager.loadKDString("AVGRange(请选择主维度成员,请选择关系函数)", "RuleManagePlugin3_48", "epm-eb-formplugin"));
            return;
        }
        if(ToolEnum.AVGRangeS == toolEnum){
            formulaPojo.setTipString(ResManager.loadKDString("AVGRangeS(请选择主维度成员,请选择关系函数)", "RuleManagePlugin3_49", "epm-eb-formplugin"));
            return;
        }
        if(ToolEnum.MaxRange == toolEnum){
            formulaPojo.setTipString(ResManager.loadKDString("MaxRange(请选择主维度成员,请选择关系函数)", "RuleManagePlugin3_50", "epm-eb-formplugin"));
            return;
        }
        if(ToolEnum.MinRange == toolEnum){
            formulaPojo.setTipString(ResManager.loadKDString("MinRange(请选择主维度成员,请选择关系函数)", "RuleManagePlugin3_51", "epm-eb-formplugin"));
            return;
        }
        if(ToolEnum.SumRange == toolEnum){
            formulaPojo.setTipString(ResManager.loadKDString("SumRange(请选择主维度成员,请选择关系函数)", "RuleManagePlugin3_54", "epm-eb-formplugin"));
            return;
        }
        if(ToolEnum.Max == toolEnum){
            formulaPojo.setTipString(ResManager.loadKDString("Max(请选择主维度成员或者手工录入数值，请选择主维度成员或者手工录入数值)", "RuleManagePlugin3_52", "epm-eb-formplugin"));
            return;
        }
        if(ToolEnum.Min == toolEnum){
            formulaPojo.setTipString(ResManager.loadKDString("Min(请选择主维度成员或者手工录入数值，请选择主维度成员或者手工录入数值)", "RuleManagePlugin3_53", "epm-eb-formplugin"));
            return;
        }
        // Unlike the branches above, the Date branch does not return. This is harmless only
        // because the DateDif check that follows cannot also match.
        if(ToolEnum.Date == toolEnum){
            formulaPojo.setTipString(ResManager.loadKDString("Date(请输入日期)","RuleManagePlugin3_56","epm-eb-formplugin"));
        }
        if(ToolEnum.DateDif == toolEnum){
            formulaPojo.setTipString(ResManager.loadKDString("DateDif(开始日期，结束日期，D：计算天数；M：计算月数；Y：计算年数)","RuleManagePlugin3_58","epm-eb-formplugin"));
        }
    }



    /**
     * 成员条件转 公式pojo List
     */
    public static List<FormulaPojo> convertMemberConditionListToFormulaPojoList(IModelCacheHelper modelCacheHelper , String dimensionNumberString, List<kd.epm.eb.common.dao.formula.MemberCondition> memberConditionList){
        List<FormulaPojo> subFormulaPojoList = new ArrayList<>(16);
        Long modelId = modelCacheHelper.getModelobj().getId();
        Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
        DimensionViewServiceHelper instance = DimensionViewServiceHelper.getInstance();
        Map<Long, Map<String, Long>> dimViewMap = instance.queryDimViewMap(modelId);
        // If the dimension has no view map, every member falls back to view id 0. A view number
        // missing from the map also maps to 0.
        Map<String, Long> viewMap = dimViewMap.get(dimension.getId());
        int sizeInt = memberConditionList.size();
        for(int i =0; i< sizeInt; i++){
            kd.epm.eb.common.dao.formula.MemberCondition memberCondition = memberConditionList.get(i);
            Long viewId = viewMap == null? Long.valueOf(0L) : viewMap.getOrDefault(memberCondition.getViewNumber(),Long.valueOf(0L));

            Member member = modelCacheHelper.getMember(dimensionNumberString, viewId, memberCondition.getNumber());
            FormulaPojo memberFormulaPojo = new FormulaPojo();
            memberFormulaPojo.setRemoveBoolean(memberCondition.getRemoveBoolean());
            memberFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
            memberFormulaPojo.setViewIdString(IDUtils.toString(viewId));
            memberFormulaPojo.setViewNumberString(getViewNumber(modelCacheHelper, dimensionNumberString, viewId));
            // A condition that resolves to no member still yields a pojo with its uuid, view and
            // removal flag, but without id, number or display text.
            if(member != null){//成员非变量，正常显示成员名。
                memberFormulaPojo.setMainMemberIdString(ObjUtils.getString(member.getId()));
                memberFormulaPojo.setMainMemberNumberString(member.getNumber());
                RangeEnum rangeEnum = RangeEnum.getRangeByVal(Convert.toInt(memberCondition.getRange()));
                // The display text joins the member with its range, for example "Sales.Children"
                // for the value and "S01.<range number>" for the number.
                memberFormulaPojo.setValueString(member.getName()  + "." + rangeEnum.getName());
                memberFormulaPojo.setNumberString(member.getNumber() + "." + rangeEnum.getNumber());
                memberFormulaPojo.setShowNumberString(member.getShowNumber() + "." + rangeEnum.getNumber());
            }
            memberFormulaPojo.setTypeString("member");
            // The separator goes before every member except the first, so the list never starts or
            // ends with a comma.
            if(i != 0){
                subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
            }
            subFormulaPojoList.add(memberFormulaPojo);
        }

        return subFormulaPojoList;
    }
}
