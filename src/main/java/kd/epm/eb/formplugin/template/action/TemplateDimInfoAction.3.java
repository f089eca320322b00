package kd.epm.eb.formplugin.template.action;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.member.f7.F7Constant;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.template.pojo.TemplatePartPojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.utils.TemplateModelHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplatePropHelper;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.metric.DefaultMetricDimMmeber;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Builds and checks the row and column partition settings of a template from F7 selections kept in
 * the page cache.
 */
public class TemplateDimInfoAction extends TemplateAction implements DynamicPage {
     
 
	/**
     * 检查分区元素范围
     */
    @SuppressWarnings("unchecked")
	public boolean unpassCheckPartElementScope(boolean needTip, boolean canEmpty, List<String> curColTabKeys, Map<String, String> map, int i, List<TemplatePartPojo> templatePartPojoList, boolean isColPart, String partKey, List<Map<String, Object>> memberMapList, Long datasetID, IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache, String partF7Key) {
        // With a single tab the index is left blank, so the tip shows the area without a number.
        String partIndex = curColTabKeys.size() == 1 ? "" : String.valueOf(i);
        if (CollectionUtils.isNotEmpty(memberMapList)) {
            // 选成员的并集
            List<Member> memberList = new ArrayList<>(16);
            // 选属性的并集
            List<Member> propMemberList = new ArrayList<>(16);
            // 判断是否存在成员，属性
            boolean containMemberBoolean = false;
            boolean containPropBoolean = false;
            Set<String> removeMemberNumberStringSet = new HashSet<>(16);
            String dimensionNumberString = map.get("number");
            // 类型多选判断：取对应的缓存
            String curPartF7Key = getCurPartF7Key(map.get("sign"), dimensionNumberString);
            // 原始维度
            long dimViewId = getDimViewId(curPartF7Key, dimensionNumberString, datasetID);
            for (Map<String, Object> memberMap : memberMapList) {
                // Concatenating with "" turns a missing type into the text "null", not an empty
                // string, so the Member default below applies only to an explicitly empty type;
                // the same holds wherever a map value is joined with "".
                String type = memberMap.get("type") + "";
                if (StringUtils.isEmpty(type)) {
                    type = RangeF7PropertyCataEnum.Member.getIndex();
                }
                List<Member> itemMemberList;
                if (RangeF7PropertyCataEnum.Member.getIndex().equals(type)) {
                    if (!containMemberBoolean) {
                        containMemberBoolean = true;
                    }
                    itemMemberList = modelCacheHelper.getMember(dimensionNumberString, dimViewId, ObjUtils.getString(memberMap.get("number")), getScope(memberMap));
                } else if (RangeF7PropertyCataEnum.Property.getIndex().equals(type)) {
                    if (!containPropBoolean) {
                        containPropBoolean = true;
                    }
                    Long propId = IDUtils.toLong(memberMap.get("id"));
                    itemMemberList = TemplatePropHelper.getInstance().getByPropValueIdOrNumberPropMemberList(memberPropCache, modelCacheHelper, dimensionNumberString, dimViewId, propId, ObjUtils.getString(memberMap.get("number")),datasetID);
                } else {
                    // Any type other than Member or Property ends the check at once and reports
                    // the part as passing.
                    return false;
                }
                if (CollectionUtils.isEmpty(itemMemberList)) {
                    continue;
                }
                // Exclusion entries only collect numbers to subtract; they never add to either
                // union.
                if ("true".equals(memberMap.get("isexclude"))) {
                    removeMemberNumberStringSet.addAll(itemMemberList.stream().map(item -> item.getNumber()).collect(Collectors.toSet()));
                } else {
                    if (RangeF7PropertyCataEnum.Member.getIndex().equals(type)) {
                        memberList.addAll(itemMemberList);
                    } else {
                        propMemberList.addAll(itemMemberList);
                    }
                }
            }
            if (CollectionUtils.isEmpty(removeMemberNumberStringSet)) {
                return false;
            }
            // 判断取交集还是并集
            boolean intersectionBoolean = "intersection".equals(getCachePropSetting(partF7Key));
            // Intersection applies only when the setting asks for it and both plain members and
            // property entries were chosen. Otherwise property hits are appended without removing
            // duplicates. Example: members {A,B} and property hits {B,C} give {B} as an
            // intersection and {A,B,B,C} as a union.
            if (intersectionBoolean && containMemberBoolean && containPropBoolean) {
                Set<String> propMemberNumberStringSet = propMemberList.stream().map(item -> item.getNumber()).collect(Collectors.toSet());
                memberList = memberList.stream().filter(item -> propMemberNumberStringSet.contains(item.getNumber())).collect(Collectors.toList());
            } else {
                memberList.addAll(propMemberList);
            }
            if (CollectionUtils.isNotEmpty(memberList) && CollectionUtils.isNotEmpty(removeMemberNumberStringSet)) {
                // Exclusion matches on member number, so a member reached both directly and
                // through a property is removed in both places.
                memberList.removeIf(item -> removeMemberNumberStringSet.contains(item.getNumber()));
            }
            // A non-empty result after exclusion means the range resolves to members, and the
            // check passes.
            if (CollectionUtils.isNotEmpty(memberList)) {
                return false;
            }
            if (needTip) {
                String resFormat = isColPart ? ResManager.loadResFormat("[列区%1]的[%2]解析后成员为空，请重新选择。", "ReportQueryDesigner_22", "epm-eb-formplugin", partIndex, map.get("name")) : ResManager.loadResFormat("[行区%1]的[%2]解析后成员为空，请重新选择。", "ReportQueryDesigner_23", "epm-eb-formplugin", partIndex, map.get("name"));
                // A part matching partKey replaces the indexed wording with the part's own name.
                TemplatePartPojo templatePartPojo = LambdaUtils.getTarget(templatePartPojoList, item -> item.getNumber().equals(partKey));
                if (templatePartPojo != null) {
                    resFormat = ResManager.loadResFormat("[%1$s]的[%2$s]解析后成员为空，请重新选择。", "ReportQueryDesigner_24", "epm-eb-formplugin", templatePartPojo.getName(), map.get("name"));
                }
                getView().showTipNotification(resFormat);
            }

            // True means the check failed. With canEmpty an empty result only shows the tip and
            // does not block.
            return !canEmpty;
        } else {
            if (needTip) {
                String resFormat = isColPart ? ResManager.loadResFormat("请选择[列区%1]的[%2]成员。", "ReportQueryDesigner_5", "epm-eb-formplugin", partIndex, map.get("name")) : ResManager.loadResFormat("请选择[行区%1]的[%2]成员。", "ReportQueryDesigner_6", "epm-eb-formplugin", partIndex, map.get("name"));
                TemplatePartPojo templatePartPojo = LambdaUtils.getTarget(templatePartPojoList, item -> item.getNumber().equals(partKey));
                if (templatePartPojo != null) {
                    resFormat = ResManager.loadResFormat("请选择[%1$s]的[%2$s]成员。", "TemplateDimInfoAction_8", "epm-eb-formplugin", templatePartPojo.getName(), map.get("name"));
                }
                getView().showTipNotification(resFormat);
            }

            // Same rule as above when nothing was selected for the dimension: the tip is shown,
            // and the check blocks only when empty is not allowed.
            return !canEmpty;
        }
    }
    /**
     * 页面维,检查是否有选择值,
     *
     * @return true-未通过校验； false-校验通过
     */
    private boolean haneldDimInPage(boolean needTip, boolean canEmpty,
                                  List<Map<String, String>> page, Map<String, String> map, String dimNumber ) {
        // An Entity page dimension is added without a tip. Any other dimension shows a tip and
        // blocks unless empty is allowed.
        if (!SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
            Dimension dimension = getModelCacheHelper().getDimension(dimNumber);
            // A dimension missing from the cache gives an empty name in the tip instead of an
            // exception.
            String dimName = dimension != null ? dimension.getName() : "";
            if (needTip) {
                getView()
                        .showTipNotification(ResManager.loadResFormat("请选择页面维[%1]成员。",
                                "ReportQueryDesigner_4", "epm-eb-formplugin", dimName));
            }
            if (!canEmpty) {
                return true;
            }
            page.add(map);
        } else {
            page.add(map);
        }
        return false;
    }
    private void checkSysCurVar(ITemplateModel templateModel, boolean canEmpty) {
        List<String> sysCurVarDims = templateModel.getSysCurVarDims();
        // Nothing to check when empty is allowed or no system current-variable dimensions are
        // recorded.
        if(canEmpty || CollectionUtils.isEmpty(sysCurVarDims)){
            return;
        }
        IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
        List<RowColPartition> rowPartition = partitionSetting.getRowPartition();
        boolean hasSysCurMember = checkRowAndColHasSysCurVar(sysCurVarDims, rowPartition);
        if (!hasSysCurMember) {
            List<RowColPartition> colPartition = partitionSetting.getColPartition();
            hasSysCurMember = checkRowAndColHasSysCurVar(sysCurVarDims, colPartition);
        }
        // When no row or column member is the system variable, the list returned by the model is
        // cleared.
        if (!hasSysCurMember){
            templateModel.getSysCurVarDims().clear();
        }
    }
    /**
     * 检查行列是否含有系统当前维度
     */
    private boolean checkRowAndColHasSysCurVar(List<String> sysCurVarDims, List<RowColPartition> rowPartition ) {
        boolean hasSysCurMember = false;
        for (RowColPartition rowColPartition : rowPartition) {
            // Scanning stops at the first partition with a hit. The inner loop still runs, but its
            // condition skips the members once a hit is found.
            if (hasSysCurMember) {
                break;
            }
            for (IRowColDimensionEntry rowColDimensionEntry : rowColPartition.getRowColDimensionEntries()) {
                if (sysCurVarDims.contains(rowColDimensionEntry.getDimension().getNumber()) && !hasSysCurMember) {
                    // 存在系统维度变量[Current]
                    for (IDimensionMember member : rowColDimensionEntry.getMembers()) {
                        // compareTo compares the ids by value.
                        if (F7Constant.ENTITY_SYSTEM_VAR_ID.compareTo(member.getId()) == 0) {
                            hasSysCurMember = true;
                            break;
                        }
                    }
                }

            }
        }
        return hasSysCurMember;
    }

    @NotNull
    private Integer getScope(Map<String, Object> map) {
        Object scopet;
        // Scope defaults to 10 when the map has none or holds another type. A non-numeric string
        // throws NumberFormatException.
        Integer scope = 10;
        scopet = map.get("scope");
        if (scopet instanceof Integer) scope = (Integer) scopet;
        else if (scopet instanceof String) scope = Integer.parseInt(scopet.toString());
        return scope;
    }

    private boolean fillDimInfo(IPartitionSetting partitionSetting, String panel, List<Map<String, String>> dimtypeMap, Map<String, String> metricDim,
                                Map<Long, List<PropertyObj>> dimPropertys,Long datasetID,boolean canEmpty,boolean needTip) {
        List<RowColPartition> rowColPartition =  new ArrayList<>(10);
        // The new list is attached before it is filled, so it replaces any earlier row or column
        // partitions and is then populated in place.
        if(panel.equals("rowpanel")) partitionSetting.setRowPartition(rowColPartition);
        else partitionSetting.setColPartition(rowColPartition);
        List<String> tabKeys = getRowColPartTabKeys(panel.equals("rowpanel"));
        for(String tabKey : tabKeys) {
            RowColPartition p = new RowColPartition();
            rowColPartition.add(p);
            List<IRowColDimensionEntry> pe = new ArrayList<IRowColDimensionEntry>(16);
            p.setRowColDimensionEntries(pe);
            p.setRowColNumber(tabKey);

            for (Map<String, String> dimtype : dimtypeMap) {
                DefaultDimension dimEntity ;
                IRowColDimensionEntry rcde ;
                String key = dimtype.get("sign");
                String type1 = dimtype.get("type");
                // Metric signs and property-type rows get no dimension entry of their own. Metric
                // members are attached to the partition during each regular dimension's pass
                // below.
                if(key.contains("ebf7_metric_row") || key.contains("ebf7_metric_col") || "Property".equals(type1)) {
                } else {
                    rcde = new DefaultRowColDimensionEntry();
                    pe.add(rcde);
                    String number = dimtype.get("number");
                    // A missing id or seq makes the valueOf call throw NumberFormatException, so
                    // both must be present for every regular dimension.
                    dimEntity = new DefaultDimension(Long.valueOf(dimtype.get("id") + ""),
                            dimtype.get("name"), number, Integer.valueOf(dimtype.get("seq")));
                    rcde.setDimension(dimEntity);

                    TemplateModelHelper.setDimProperty(dimEntity, dimPropertys);

                    List<IDimensionMember> members = new ArrayList<IDimensionMember>(16);
                    rcde.setMembers(members);
                    // The cache key is built from the F7 sign and the tab key, so each row or
                    // column tab keeps its own selection.
                    String curPartF7Key = getCurPartF7Key(key, tabKey);
                    // 原始维度
                    long dimViewId = getDimViewId(curPartF7Key, number, datasetID);
                    // 类型多选设置
                    String propSettingString = getCachePropSetting(curPartF7Key);
                    if (StringUtils.isNotBlank(propSettingString)) {
                        rcde.setPropSettingString(propSettingString);
                    }
                    Long modelId = getPlugin().getModelId();
                    // Without a cached selection for this tab, the entry keeps an empty member
                    // list.
                    if (getPageCache().get(curPartF7Key) != null && StringUtils.isNotEmpty(getPageCache().get(curPartF7Key))) {
                        List<Map<String, Object>> dimMaps = SerializationUtils.fromJsonString(getPageCache().get(curPartF7Key), List.class);
                        List<Long> memIds = new ArrayList<>(10);
                        String memModel = dimtype.get("entity") + "";
                        // Entity, and any number SysDimensionEnum.include rejects, go through the
                        // type-aware branch that resolves property entries. Other dimensions take
                        // the cached members as they are.
                        boolean isMemberProp = SysDimensionEnum.Entity.getNumber().equals(number) || !SysDimensionEnum.include(number, false);
                        Map<Long, List<PropertyObj>> memEntitys = DimensionPropertyServiceHelper.getInstance().queryMembersCustomProperties(memIds, memModel);
                        if (isMemberProp) {
                            List<String> errorInfo = new ArrayList<>(16);
                            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
                            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                            for (Map<String, Object> map : dimMaps) {
                                String type = map.get("type") + "";
                                long id = IDUtils.toLong(map.get("id"));
                                String name = map.get("name") + "";
                                String dimNumber = map.get("number") + "";
                                if (StringUtils.isEmpty(type)) {
                                    type = RangeF7PropertyCataEnum.Member.getIndex();
                                }
                                boolean valid = true;
                                DefaultDimMember dimMember;
                                if (RangeF7PropertyCataEnum.Member.getIndex().equals(type)) {
                                    memIds.add(id);
                                    Integer scope = getScope(map);
                                    dimMember = new DefaultDimMember(IDUtils.toLong(map.get("id") + ""),
                                            map.get("name") + "", map.get("number") + "", scope);
                                    //设置成员type
                                    if(map.get("type")!=null){dimMember.setType((String) map.get("type"));}
                                } else {
                                    Long propId = IDUtils.toLong(map.get("id"));
                                    if (RangeF7PropertyCataEnum.Property.getIndex().equals(type)) {
                                        // The entry id is first read as a property value id. When
                                        // that finds no members, it is read as a property id, and
                                        // the value is looked up by the entry's number under that
                                        // property.
                                        List<Member> propertyMemberSort = memberPropCache.getMembersByPropValues(modelCacheHelper.getDimension(number).getId(), dimViewId, propId);
                                        if (CollectionUtils.isEmpty(propertyMemberSort)) {
                                            // 按属性编码取属性值后再取一次
                                            CustomProperty property = memberPropCache.getProperty(propId);
                                            if (property != null) {
                                                CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(number, property.getNumber(), dimNumber);
                                                propertyMemberSort = memberPropCache.getMembersByPropValues(modelCacheHelper.getDimension(number).getId(), dimViewId, propertyValue.getId());
                                            }
                                        }
                                        // valid: 单独校验的属性存在取不到成员的情况
                                        if (CollectionUtils.isEmpty(propertyMemberSort)) {
                                            errorInfo.add(name);
                                            valid = false;
                                        }
                                    }
                                    Integer scope = getScope(map);
                                    dimMember = new DefaultDimMember(propId,
                                            map.get("name") + "", map.get("number") + "", scope);
                                    //设置成员type
                                    if(map.get("type")!=null){dimMember.setType((String) map.get("type"));}
                                }
                                // 先统一赋值 后面根据 type 解析
                                dimMember.setType(type);
                                TemplateModelHelper.setMemProperty(dimMember, memEntitys, rcde.getDimension().getPropertyEntries());
                                dimMember.setExclude("true".equals(map.get("isexclude")));
                                // An entry whose property resolved to no members is still kept in
                                // the list; it only feeds the error tip.
                                members.add(dimMember);
                                if (valid) {
                                    memIds.add(id);
                                }
                            }
                            if (memIds.isEmpty()) {
                                if (needTip && CollectionUtils.isNotEmpty(errorInfo)) {
                                    getView().showErrorNotification(ResManager.loadResFormat("%1$s维度没有属性为%2$s的维度成员，请重新设置。",
                                            "DynamicTemplateProcess2_11", "epm-eb-formplugin", dimEntity.getName(), String.join(",", errorInfo)));
                                }
                                if (!canEmpty) {
                                    return true; // 提前返回布尔值
                                }
                            }
                        } else {
                            memIds = dimMaps.stream().map(mem -> IDUtils.toLong(mem.get("id"))).collect(Collectors.toList());
                            for (Map<String, Object> map : dimMaps) {
                                Integer scope = getScope(map);
                                DefaultDimMember dimMember = new DefaultDimMember(IDUtils.toLong(map.get("id") + ""),
                                        map.get("name") + "", map.get("number") + "", scope);
                                String type = map.get("type") + "";
                                if (StringUtils.isEmpty(type)) {
                                    type = RangeF7PropertyCataEnum.Member.getIndex();
                                    // Only an entry without a type that carries the system
                                    // variable id is marked SysVar; an explicit type is kept.
                                    if (F7Constant.ENTITY_SYSTEM_VAR_ID.compareTo(IDUtils.toLong(map.get("id"))) == 0) {
                                        type = RangeF7PropertyCataEnum.SysVar.getIndex();
                                    }
                                }
                                dimMember.setType(type);
                                TemplateModelHelper.setMemProperty(dimMember, memEntitys, rcde.getDimension().getPropertyEntries());
                                dimMember.setExclude("true".equals(map.get("isexclude")));
                                members.add(dimMember);
                            }
                        }
                    }
                    //指标维
                    Boolean isMetricInRow = getMetricPosition();
                    // Metric members are attached only on the panel that matches the metric
                    // position. When the position is null, neither panel gets them.
                    if ((isMetricInRow != null && isMetricInRow && panel.equalsIgnoreCase("rowpanel")) || (isMetricInRow != null && !isMetricInRow && panel.equalsIgnoreCase("colpanel"))) {
                        List<IMetricDimMmeber> metricmembers = new ArrayList<IMetricDimMmeber>(16);
                        p.setMetricDimMmebers(metricmembers);
                        String cacheValue = getPageCache().get(metricDim.get("sign") + "_" + tabKey); // sign 要用来区分 行指标维度还是列指标维度
                        // With no cached metric selection for this tab, the partition keeps an
                        // empty metric list and the loop moves on to the next dimension.
                        if (cacheValue == null) continue;
                        List<Map<String, Object>> metricMaps = SerializationUtils.fromJsonString(cacheValue, List.class);
                        List<Long> memIds = metricMaps.stream().map(mem -> IDUtils.toLong(mem.get("id"))).collect(Collectors.toList());
                        for (Map<String, Object> map : metricMaps) {
                            IMetricDimMmeber metricmem = new DefaultMetricDimMmeber();
                            metricmem.setId(Long.valueOf(map.get("id") + ""));
                            metricmem.setNumber(map.get("number") + "");
                            metricmem.setName(map.get("name") + "");
                            // The default of "2" applies only when decimalnum is absent or null. A
                            // missing showNumber is stored as the text "null".
                            String decimalnum = (map.get("decimalnum") == null) ? "2" : map.get("decimalnum") + "";
                            metricmem.setDecimalnum(decimalnum);
                            metricmem.setShowNumber(map.get("showNumber") + "");
                            metricmembers.add(metricmem);
                        }
                    }
                }
            }
        }
        // Failure is reported only by the early return, when a type-aware dimension ends with no
        // ids and empty is not allowed.
        return false;
    }
}
