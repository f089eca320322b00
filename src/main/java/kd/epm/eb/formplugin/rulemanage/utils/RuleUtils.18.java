package kd.epm.eb.formplugin.rulemanage.utils;

import com.fasterxml.jackson.databind.JsonNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.FuzzyMatchingMemberPojo;
import kd.epm.eb.common.rule.edit.FuzzyMatchingPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.edit.SelectionPojo;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.FrontUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.dynamic.DynamicEntryEntityUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Rule-management utilities, among them opening a custom property value's
 * member list and the fuzzy-matching actions on rule formulas.
 */
public class RuleUtils {

   /**
    * 打开动态实体
    * @param formView
    * @param customEventArgs
    */
   public static void openPropDynamicEntryEntity(IFormView formView, CustomEventArgs customEventArgs){
      JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
      RuleManageRowPojo ruleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
      Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
      RuleRangMemberPojo ruleRangMemberPojo = JsonUtils.readValue(jsonNode.get(FrontUtils.getNameString(RuleRangMemberPojo.class)), RuleRangMemberPojo.class);
      RuleRangePojo ruleRangePojo = JsonUtils.readValue(jsonNode.get(FrontUtils.getNameString(RuleRangePojo.class)), RuleRangePojo.class);
      RuleRangMemberPojo propRuleRangMemberPojo = ruleRangMemberPojo.getPropRuleRangMemberPojo();

      IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
      MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelIdLong);
      Long viewIdLong = modelCacheHelper.getViewByBusModelAndDimNumber(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()), ruleRangePojo.getNumberString());
      // Lists the members of the dimension whose custom property holds the clicked value, within
      // the view tied to the business model.
      List<Member> memberList = MemberPropCache.getMembersByPropValues(modelCacheHelper, memberPropCache, viewIdLong, ruleRangePojo.getNumberString(), propRuleRangMemberPojo.getNumberString(), ruleRangMemberPojo.getNumberString());

      // The title reads "(range-property-value)" followed by a message, built by joining with an
      // empty separator.
      List<String> pageTitleStringList = new ArrayList<>(16);
      pageTitleStringList.add("(");
      pageTitleStringList.add(ruleRangePojo.getNameString());
      pageTitleStringList.add("-");
      pageTitleStringList.add(propRuleRangMemberPojo.getNameString());
      pageTitleStringList.add("-");
      pageTitleStringList.add(ruleRangMemberPojo.getNameString());
      pageTitleStringList.add(")");

      // An empty result shows the title as a tip notification, and no dialog is opened.
      if(CollectionUtils.isEmpty(memberList)){
         pageTitleStringList.add(ResManager.loadKDString("自定义属性值包含的维度成员为空。",
                 "RuleManagePlugin3_5", "epm-eb-formplugin"));
         formView.showTipNotification(String.join("", pageTitleStringList));
         return;
      }

      // 动态实体
      DynamicEntryEntityPojo dynamicEntryEntityPojo = new DynamicEntryEntityPojo();

      // 标题
      pageTitleStringList.add(ResManager.loadKDString("自定义属性值包含的维度成员", "RuleManagePlugin3_4", "epm-eb-formplugin"));
      dynamicEntryEntityPojo.setPageTitleString(String.join("", pageTitleStringList));

      // 表头
      Map<String, String> headerMap = new LinkedHashMap<>(16);
      headerMap.put("number", ResManager.loadKDString("编码", "DimensionCombinationPlugin_3", "epm-eb-formplugin"));
      headerMap.put("name", ResManager.loadKDString("名称", "DimensionCombinationPlugin_4", "epm-eb-formplugin"));
      dynamicEntryEntityPojo.setHeaderMap(headerMap);
      // 行数据
      List<Map<String, String>> rowMapList = new ArrayList<>(16);
      // The list is attached before it is filled, so the rows added below go into the same
      // instance.
      dynamicEntryEntityPojo.setRowMapList(rowMapList);

      for (Member member : memberList){
         Map<String, String> rowMap = new LinkedHashMap<>(2);
         rowMap.put("number", member.getNumber());
         rowMap.put("name", member.getName());
         rowMapList.add(rowMap);
      }

      // The dialog has only a close button, so it is for viewing only.
      dynamicEntryEntityPojo.setOnlyCloseButtonBoolean(true);
      DynamicEntryEntityUtils.openDynamicEntryEntity(formView, dynamicEntryEntityPojo, null);
   }


   /**
    * 选择模糊匹配的成员
    * @param customControl 自定义控件
    * @param customEventArgs 事件参数
    */
   public static void selectFuzzyMatchingMember(CustomControl customControl, CustomEventArgs customEventArgs){
      String eventArgsString = customEventArgs.getEventArgs();
      if(StringUtils.isBlank(eventArgsString)){
         return;
      }
      JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
      ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
      if(modelPojo == null){
         return;
      }

      try {
         // Clears the popup before anything else, so that even a rejected selection closes the
         // fuzzy-matching list on the client.
         modelPojo.setFuzzyMatchingPojo(null);
         FuzzyMatchingMemberPojo fuzzyMatchingMemberPojo = JsonUtils.readValue(jsonNode.get("fuzzyMatchingMemberPojo"), FuzzyMatchingMemberPojo.class);
         if(fuzzyMatchingMemberPojo == null){
            return;
         }

         RuleManageRowPojo ruleManageRowPojo = getFocusRuleManageRowPojo(modelPojo);
         if(ruleManageRowPojo == null){
            return;
         }

         List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
         if(CollectionUtils.isEmpty(formulaPojoList)){
            return;
         }
         // 最后计算的节点
         String lastComputeNodeUuidString = modelPojo.getLastComputeNodeUuidString();
         if(StringUtils.isBlank(lastComputeNodeUuidString)){
            return;
         }

         // 已计算节点
         Integer lastComputeFormulaPojoIndexInteger = null;
         // 下一个节点
         Integer nextNodeFormulaPojoIndexInteger = null;
         String nextNodeUuidString = modelPojo.getNextNodeUuidString();
         if(StringUtils.isBlank(nextNodeUuidString)){
            // With no next node, the matching range runs up to the end of the formula list.
            nextNodeFormulaPojoIndexInteger = formulaPojoList.size() - 1;
         }
         int formulaPojoListSizeInt = formulaPojoList.size();
         for(int i=0; i<formulaPojoListSizeInt; i++){
            FormulaPojo itemFormulaPojo = formulaPojoList.get(i);
            if(StringUtils.isNotBlank(lastComputeNodeUuidString) && lastComputeNodeUuidString.equals(itemFormulaPojo.getUuidString())){
               lastComputeFormulaPojoIndexInteger = i;
            }
            if(StringUtils.isNotBlank(nextNodeUuidString) && nextNodeUuidString.equals(itemFormulaPojo.getUuidString())){
               nextNodeFormulaPojoIndexInteger = i;
            }
         }
         // 参数错误
         if(lastComputeFormulaPojoIndexInteger == null || nextNodeFormulaPojoIndexInteger == null || lastComputeFormulaPojoIndexInteger > nextNodeFormulaPojoIndexInteger){
            return;
         }

         // 选择的模糊匹配的成员信息
         IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
         // The return value of this call is not used; the member is looked up with the view id
         // carried in the selected fuzzy-matching member.
         BusinessModelServiceHelper.getInstance().getViewId(
                 ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()),
                 ruleManageRowPojo.getDimensionNumberString(), modelCacheHelper.getModelobj().getId());
         Member member = modelCacheHelper.getMember(ruleManageRowPojo.getDimensionNumberString(), IDUtils.toLong(fuzzyMatchingMemberPojo.getViewIdString()), fuzzyMatchingMemberPojo.getNumberString());
         FormulaPojo newFormulaPojo = new FormulaPojo();
         newFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
         newFormulaPojo.setCallbackMethodNameString("showMembRange");
         newFormulaPojo.setMainMemberIdString(ObjUtils.getString(member.getId()));
         newFormulaPojo.setMainMemberNumberString(member.getNumber());
         newFormulaPojo.setValueString(member.getName());
         newFormulaPojo.setNumberString(member.getNumber());
         newFormulaPojo.setShowNumberString(member.getShowNumber());
         newFormulaPojo.setTypeString("member");

         List<FormulaPojo> newFormulaPojoList = new ArrayList<>(16);
         for(int i=0; i<formulaPojoList.size(); i++){
            // Drops the typed text between the last computed node and the next node; the selected
            // member takes its place. Example: with last computed index 1 and next index 4, items
            // 2 and 3 are removed and the new member goes right after item 1.
            if(i > lastComputeFormulaPojoIndexInteger && i < nextNodeFormulaPojoIndexInteger){
               continue;
            }
            // With no next node the end index was set to the last formula item, and that item is
            // dropped here as well. Example: with 5 items and last computed index 2, items 3 and 4
            // are removed.
            if(StringUtils.isBlank(nextNodeUuidString) && i == nextNodeFormulaPojoIndexInteger){
               continue;
            }

            newFormulaPojoList.add(formulaPojoList.get(i));

            // The member is added only right after the last computed node, and never more than
            // once.
            if(i == lastComputeFormulaPojoIndexInteger){
               newFormulaPojoList.add(newFormulaPojo);
            }
         }

         // Removes null items and text items with a blank value left around the inserted member;
         // every other type is kept even when its value is blank.
         newFormulaPojoList = newFormulaPojoList.stream().filter((formulaPojo)->{
            if(formulaPojo == null){
               return false;
            }
            if("text".equals(formulaPojo.getTypeString())){
               return StringUtils.isNotBlank(formulaPojo.getValueString());
            }
            return true;
         }).collect(Collectors.toList());
         ruleManageRowPojo.setFormulaPojoList(newFormulaPojoList);
      } finally {
         // Runs on every exit path, including the early returns, so the client always receives the
         // model back; it reaches the client with the fuzzy-matching popup already cleared.
         RuleJsUtils.invokeCustom(customControl, "updateModelPojo", modelPojo, null);
      }
   }


   /**
    * 模糊匹配
    * @param customControl 自定义控件
    * @param customEventArgs 事件参数
    */
   public static void fuzzyMatching(CustomControl customControl, CustomEventArgs customEventArgs){
      String eventArgsString = customEventArgs.getEventArgs();
      if(StringUtils.isBlank(eventArgsString)){
         return;
      }
      JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
      ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
      if(modelPojo == null){
         return;
      }

      RuleManageRowPojo ruleManageRowPojo = getFocusRuleManageRowPojo(modelPojo);
      if(ruleManageRowPojo == null){
         return;
      }

      SelectionPojo selectionPojo = modelPojo.getSelectionPojo();
      // Position and height are needed to place the popup; without them nothing is sent back to
      // the client.
      if(selectionPojo == null || selectionPojo.getClientHeightInteger() == null || selectionPojo.getActualTopInteger() == null || selectionPojo.getActualLeftInteger() == null){
         return;
      }

      try {
         FuzzyMatchingPojo fuzzyMatchingPojo = new FuzzyMatchingPojo();
         fuzzyMatchingPojo.setUuidString(StrUtils.getSimpleUuidIdString());
         fuzzyMatchingPojo.setShowBoolean(true);
         // 计算样式数据
         fuzzyMatchingPojo.setStylePojo(RuleFuzzyMatchingUtils.getStylePojo(selectionPojo));
         // The popup is attached before any validation, so the client shows it even when the
         // member list ends up empty.
         modelPojo.setFuzzyMatchingPojo(fuzzyMatchingPojo);

         // 最后计算的节点
         String lastComputeNodeUuidString = modelPojo.getLastComputeNodeUuidString();
         if(StringUtils.isBlank(lastComputeNodeUuidString)){
            return;
         }

         List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
         if(CollectionUtils.isEmpty(formulaPojoList)){
            return;
         }
         // 下一个节点
         String nextNodeUuidString = modelPojo.getNextNodeUuidString();

         // 已计算节点
         Integer lastComputeFormulaPojoIndexInteger = null;
         // 下一个节点
         Integer nextNodeFormulaPojoIndexInteger = null;
         if(StringUtils.isBlank(nextNodeUuidString)){
            nextNodeFormulaPojoIndexInteger = formulaPojoList.size() - 1;
         }
         int formulaPojoListSizeInt = formulaPojoList.size();
         for(int i=0; i<formulaPojoListSizeInt; i++){
            FormulaPojo itemFormulaPojo = formulaPojoList.get(i);
            if(StringUtils.isNotBlank(lastComputeNodeUuidString) && lastComputeNodeUuidString.equals(itemFormulaPojo.getUuidString())){
               lastComputeFormulaPojoIndexInteger = i;
            }
            if(StringUtils.isNotBlank(nextNodeUuidString) && nextNodeUuidString.equals(itemFormulaPojo.getUuidString())){
               nextNodeFormulaPojoIndexInteger = i;
            }
         }
         // 参数错误
         if(lastComputeFormulaPojoIndexInteger == null || nextNodeFormulaPojoIndexInteger == null || lastComputeFormulaPojoIndexInteger > nextNodeFormulaPojoIndexInteger){
            return;
         }

         List<FormulaPojo> fuzzyMatchingFormulaPojoList;
         if(StringUtils.isBlank(nextNodeUuidString)){
            // With no next node the search text is everything after the last computed node to the
            // end of the list; otherwise it stops just before the next node. subList gives a view
            // of the original list, not a copy.
            fuzzyMatchingFormulaPojoList = formulaPojoList.subList(lastComputeFormulaPojoIndexInteger+1, formulaPojoList.size());
         } else {
            fuzzyMatchingFormulaPojoList = formulaPojoList.subList(lastComputeFormulaPojoIndexInteger+1, nextNodeFormulaPojoIndexInteger);
         }
         if(CollectionUtils.isEmpty(fuzzyMatchingFormulaPojoList)){
            return;
         }
         // 只保留类型为text并且值不为空的元素
         fuzzyMatchingFormulaPojoList = fuzzyMatchingFormulaPojoList.stream().filter((formulaPojo)->{
            if(formulaPojo == null){
               return false;
            }
            if(!"text".equals(formulaPojo.getTypeString())){
               return false;
            }
            return StringUtils.isNotBlank(formulaPojo.getValueString());
         }).collect(Collectors.toList());
         if(CollectionUtils.isEmpty(fuzzyMatchingFormulaPojoList)){
            return;
         }
         // Text fragments are joined in formula order with no separator. Example: "ab" and "c"
         // give the search text "abc".
         String fuzzyMatchingString = fuzzyMatchingFormulaPojoList.stream().map(FormulaPojo::getValueString).collect(Collectors.joining(""));
         if (StringUtils.isBlank(fuzzyMatchingString)) {
            return;
         }
         // 全部成员
         Long bizModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());
         IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
         Long viewIdLong = IDUtils.toLong(ruleManageRowPojo.getMainDimViewIdString());
         List<Member> memberList = modelCacheHelper.getMembers(viewIdLong, ruleManageRowPojo.getDimensionNumberString());
         List<Long> dataSetIdLongList = null;
         // Only the Account dimension is limited to members whose dataset belongs to the business
         // model. Other dimensions leave the list null, which turns the check off.
         if(SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())){
            dataSetIdLongList = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModelIdLong);
         }

         // 匹配后的成员
         List<Member> matchMemberList = new ArrayList<>(16);
         for(Member member : memberList){
            // 集合不为空，并且数据集id不属于数据集id集合
            if(dataSetIdLongList != null && !dataSetIdLongList.contains(member.getDatasetId())){
               continue;
            }
            // 成员编码或者名称包含模糊匹配的字符串
            if(member.getNumber().contains(fuzzyMatchingString) || member.getName().contains(fuzzyMatchingString)){
               matchMemberList.add(member);
            }
         }

         // 指标维度
         if(SysDimensionEnum.Metric.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())){
            List<String> metricDataTypeEnumIndexStringList = Stream.of(MetricDataTypeEnum.CURRENCY, MetricDataTypeEnum.NONMONETARY, MetricDataTypeEnum.RATE).map(MetricDataTypeEnum::getIndex).collect(Collectors.toList());
            matchMemberList = matchMemberList.stream().filter((member)->{
               Map<String, String> propertieMap = member.getProperties();
               // 过滤数据类型
               return MapUtils.isNotEmpty(propertieMap) && metricDataTypeEnumIndexStringList.contains(propertieMap.get("datatype"));
            }).collect(Collectors.toList());
         }
         if(CollectionUtils.isEmpty(matchMemberList)){
            return;
         }

         List<FuzzyMatchingMemberPojo> fuzzyMatchingMemberPojoList = new ArrayList<>(10);
         for (Member member : matchMemberList){
            FuzzyMatchingMemberPojo fuzzyMatchingMemberPojo = new FuzzyMatchingMemberPojo();
            fuzzyMatchingMemberPojoList.add(fuzzyMatchingMemberPojo);
            fuzzyMatchingMemberPojo.setNumberString(member.getNumber());
            fuzzyMatchingMemberPojo.setShowNumberString(member.getShowNumber());
            fuzzyMatchingMemberPojo.setNameString(member.getName());
            // The view is taken from the row's main-dimension view; the selection handler later
            // uses it to look up the member again.
            fuzzyMatchingMemberPojo.setViewIdString(ruleManageRowPojo.getMainDimViewIdString());
            fuzzyMatchingMemberPojo.setViewNumberString(ruleManageRowPojo.getMainDimViewNumberString());
         }
         // 默认选择第一个成员
         fuzzyMatchingMemberPojoList.get(0).setDefalutBoolean(true);
         fuzzyMatchingPojo.setFuzzyMatchingMemberPojoList(fuzzyMatchingMemberPojoList);
      } finally {
         // Runs even on an early return, so the client always gets the popup (made visible and
         // styled above) back, even when there are no candidates.
         RuleJsUtils.invokeCustom(customControl, "updateModelPojo", modelPojo, null);
      }
   }
}
