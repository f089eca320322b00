package kd.epm.eb.formplugin.template.action;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.helper.template.TemplateProcessHelper;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.template.style.SetFilterDimensionPojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.CollUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;

import org.apache.commons.collections4.CollectionUtils;

public class TemplateDimInfoAction extends TemplateAction implements DynamicPage {
    //是否为回调
    private boolean isFromCallBack = false;

	public void setHideDimBackColor(Collection<String> needHideDimCollectionList, List<Map<String, String>> pagePointEntry,
									   List<Map<String, String>> rowPointEntry
			, List<Map<String, String>> colPointEntry) {
        Collection<Map<String, String>> mergePointEntryCollection = CollUtils.getMergeList(pagePointEntry, rowPointEntry, colPointEntry);
        for (Map<String, String> pointEntryMap : mergePointEntryCollection) {
            String dimensionNumberString = pointEntryMap.get("number");
            String signString = pointEntryMap.get("sign");
            // Dimensions in the hide list get the tinted background. All others are reset to
            // white, so unhiding a dimension restores its color.
            if (needHideDimCollectionList != null && needHideDimCollectionList.contains(dimensionNumberString)) {
                KdUtils.setForeOrBackColor(getView(), signString, null, "#EFF3FD");
                continue;
            }
            KdUtils.setForeOrBackColor(getView(), signString, null, "#FFFFFF");
        }
    }

    public void f7PropertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty dataEntityProperty = e.getProperty();
        String nameString = dataEntityProperty.getName();

        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet[0].getNewValue() != "" && changeSet[0].getNewValue() != null) {
            //清空(删除)的时候才去处理
            return;
        }
        String curPartTabKey = getCurRowColTabKey(nameString.endsWith("_row"));
        String cacheF7ValueKey = getCurPartF7Key(nameString, curPartTabKey);
        if (nameString.endsWith("page")){
            //页面维度的F7没有分区
            cacheF7ValueKey = nameString;
        }
        // 清空某行，去除缓存中的数据
        getPageCache().remove(cacheF7ValueKey);
        if (nameString.endsWith("page")) {
            //如果是是页面维度
            List<String> hideDimStringList = getTemplateModel().getHideDimStringList();
            //隐藏维度处理
            String dimNum = getDimNumByCtrlKey(cacheF7ValueKey);
            // The hidden list is reloaded into the panel only if the removed dimension was
            // actually hidden.
            if (CollectionUtils.isNotEmpty(hideDimStringList) && hideDimStringList.contains(dimNum)){
                hideDimStringList.remove(dimNum);
                cacheTemplateModel();//修改了模板model需要缓存
                loadDimPanelData();
            }
        }
    }

    public void clearFormula(String parax, String type) {

        String sign = null;

        // Picks the sign of the first page-dimension entry whose number equals type, skipping null
        // entries. If nothing matches, nothing is cleared.
        for (Map<String, String> map : getPointEntry("page")) {
            if (map == null)
                continue;
            if (type.equals(map.get("number"))) {
                sign = map.get("sign");
                break;
            }
        }
        if (sign != null){
            isFromCallBack = true;
            // The second argument is a two-element JSON array string: the control key with
            // "clearFormular_entityPageView" removed, then the sign. For example,
            // "clearFormular_entityPageViewab" with sign "s1" gives ["ab","s1"]. The flag is set
            // first so the drop handling treats this as a callback.
            doDropEvent(new CustomEventArgs(this,"","drop","[\""+parax.replaceAll("clearFormular_entityPageView","")+"\",\""+sign+"\"]"));

        }

    }



    public void setSysCurVar(String itemKeyString) {
        // Pending edits are written back first so the model read below reflects what is on screen.
        boolean ischange = this.getModel().getDataChanged();
        if (ischange){
            //先进行保存数据
            fillBack2TemplateModel(false, true);
        }
        ITemplateModel templateModel = getTemplateModel();
        List<String> filterDimensionStringList = templateModel.getFilterDims();
        List<String> sysCurVarDims = templateModel.getSysCurVarDims();
        // A null or empty list is replaced by a new list, so the pojo and clear() below never see
        // null.
        if(CollectionUtils.isEmpty(sysCurVarDims)){
            sysCurVarDims = new ArrayList<>(16);
        }
        SetFilterDimensionPojo setFilterDimensionPojo = new SetFilterDimensionPojo();
        setFilterDimensionPojo.setFilterDimensionNumberStringList( sysCurVarDims);
        //设置维度列表
        if (CollectionUtils.isEmpty(filterDimensionStringList) || !filterDimensionStringList.contains(SysDimensionEnum.Entity.getNumber())) {
            List<Map<String, String>> dimensionNumberNameMapList = getPointEntry("row");
            dimensionNumberNameMapList.addAll(getPointEntry("col"));
            Set<String> number = dimensionNumberNameMapList.stream().map(x -> x.get("number")).collect(Collectors.toSet());
            if(number.contains(SysDimensionEnum.Entity.getNumber())){
                //Entity存在才考虑设置维度成员
                List<Map<String, String>> mapList =  dimensionNumberNameMapList.stream()
                        .filter(x -> SysDimensionEnum.Entity.getNumber().equals(x.get("number")))
                        .collect(Collectors.toList());
                setFilterDimensionPojo.setDimensionNumberNameMapList(mapList);
            }else {
                //不存在
                //清理数据
                sysCurVarDims.clear();
            }

        }
        CloseCallBack closeCallBack = new CloseCallBack(this.getPlugin(), "callback_set_syscurvar_dim");
        IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
        boolean templateHasSysCurVar = false;
        // Without a partition setting the flag stays false. Column partitions are checked only
        // when no row partition has the marker.
        if(partitionSetting!=null){
            templateHasSysCurVar = checkTemplateHasSysCurVar(partitionSetting.getRowPartition());
            if(!templateHasSysCurVar){
                templateHasSysCurVar = checkTemplateHasSysCurVar(partitionSetting.getColPartition());
            }
        }
        TemplateProcessHelper.openSysCurVarSetting(this.getView(), setFilterDimensionPojo,closeCallBack, templateHasSysCurVar);
    }

    public void setReadOnlyMem(String itemString) {
        CloseCallBack closeCallBack = new CloseCallBack(this.getPlugin(), "callback_set_readonly_mem");
        Map<String, Object> params = new HashMap<>(1);
        // Row or column is decided by the item key containing "row".
        boolean isRow = itemString.contains("row");
        params.put("isRow", isRow);

        Map<String, Map<String, List<MemberCondition>>> partDimMemMap = getPartDimMemMap(isRow);
        // The nested map is passed as a Base64 string so it fits in the open parameters.
        params.put("partDimMemMap", SerializationUtils.serializeToBase64(partDimMemMap));

        params.put("currentTab", getCurRowColTabKey(isRow));

        TemplateProcessHelper.openReadOnlySetting(this.getView(), closeCallBack, isRow, params);
    }

    public void closeCallBackBySetReadOnlyMem(ClosedCallBackEvent evt) {
        if (evt.getReturnData() == null)
            return;
        // Only a non-empty string replaces the cached read-only map. Anything else leaves the
        // previous value in place.
        if (evt.getReturnData() instanceof String
                && kd.epm.eb.common.utils.StringUtils.isNotEmpty((String) evt.getReturnData())) {
            String returnData = (String) evt.getReturnData();
            this.getPageCache().put("readonly_member_map", returnData);
        }
    }

	private boolean checkTemplateHasSysCurVar(List<RowColPartition> colPartition) {
		boolean templateHasSysCurVar = false;
		for (RowColPartition rowColPartition : colPartition) {
            List<IRowColDimensionEntry> rowColDimensionEntries = rowColPartition.getRowColDimensionEntries();
            // After the marker is found, the remaining partitions are skipped. The break below
            // only leaves the member loop.
            if (CollectionUtils.isEmpty(rowColDimensionEntries) || templateHasSysCurVar) {
                continue;
            }
            for (IRowColDimensionEntry rowColDimensionEntry : rowColDimensionEntries) {
                List<IDimensionMember> members = rowColDimensionEntry.getMembers();
                if (CollectionUtils.isEmpty(members)) {
                    continue;
                }
                for (IDimensionMember member : members) {
                    // A member counts only when its number is "@SYS_CUR" and its type is the
                    // system-variable category. getNumber() is called without a null check.
                    if (member.getNumber().equals("@SYS_CUR") &&
                            RangeF7PropertyCataEnum.SysVar.getIndex().equals(member.getType())) {
                        templateHasSysCurVar = true;
                        break;
                    }
                }
            }
        }
		return templateHasSysCurVar;
	}

    public void closeCallBackBySetSysCurVarDim(ClosedCallBackEvent evt) {
        if (evt.getReturnData() == null)
            return;

        if (evt.getReturnData() instanceof String
                && kd.epm.eb.common.utils.StringUtils.isNotEmpty((String) evt.getReturnData())) {
            String returnData = (String) evt.getReturnData();
            List<String> filterDimensionNumberStringList = SerializationUtils.fromJsonString(returnData, List.class);
            ITemplateModel templateModel = getTemplateModel();
            // An empty selection is stored as null on the model, not as an empty list.
            if (filterDimensionNumberStringList != null && filterDimensionNumberStringList.size() > 0) {
                //已选择

				templateModel.setSysCurVarDims(filterDimensionNumberStringList);
            } else {
                templateModel.setSysCurVarDims(null);
            }
            cacheTemplateModel();
            // Marks the partition data as changed for later processing.
            this.getPageCache().put("partChange", "true");
        }
    }
    /**
     * 含行、列所有分区的维度成员
     */
    public Map<String, Map<String, List<MemberCondition>>> getAllPartDimMemMap() {
        Map<String, Map<String, List<MemberCondition>>> allPartDimMemMap = new HashMap<>(16);
        // Row entries go in first, so a column tab with the same key replaces the row entry.
        allPartDimMemMap.putAll(getPartDimMemMap(true));
        allPartDimMemMap.putAll(getPartDimMemMap(false));
        return allPartDimMemMap;
    }

    /**
     * 获取行或列各分区的维度成员
     */
    public Map<String, Map<String, List<MemberCondition>>> getPartDimMemMap(boolean isRow) {
        Map<String, Map<String, List<MemberCondition>>> partDimMemMap = new LinkedHashMap<>();
        Long datasetId = getDatasetId();
        Map<String, Map<String, String>> allDimMap = getPointEntry();
        List<Map<String, String>> valueList = new ArrayList<>(allDimMap.values());
        String panel = isRow ? "rowdimpanel" : "coldimpanel";
        List<String> rowColPartTabKeys = getRowColPartTabKeys(isRow);
        for (Map<String, String> map : valueList) {
            if (kd.epm.eb.common.utils.StringUtils.notEquals(panel, getParentPanel(map.get("panel")))) {
                continue;
            }
            for (String tabKey : rowColPartTabKeys) {
                Map<String, List<MemberCondition>> dimMemMap = partDimMemMap.getOrDefault(tabKey, new LinkedHashMap<>());
                String dimNumber = map.get("number");
                String curPartF7Key = getCurPartF7Key(map.get("sign"), tabKey);
                long dimViewId = getDimViewId(curPartF7Key, dimNumber, datasetId);
                String cachestr = getPageCache().get(curPartF7Key);
                // Only F7 values cached for this tab and not the empty array "[]" produce an
                // entry. A tab with no such values stays out of the result, because the default
                // map is not stored.
                if (cachestr != null && !cachestr.equals("[]")) {
                    List<Map<String, Object>> dimInfoMaps = SerializationUtils.fromJsonString(cachestr, List.class);
                    setDimMemMap(dimInfoMaps, dimViewId, dimNumber, dimMemMap);
                    partDimMemMap.put(tabKey, dimMemMap);
                }
            }
        }
        return partDimMemMap;
    }

    public void setDimMemMap(List<Map<String, Object>> dimInfoMaps, long dimViewId, String dimNumber,
                             Map<String, List<MemberCondition>> partDimMemMap) {
        // Entity and non-system dimensions read each entry's type. Other system dimensions turn
        // every entry into a member condition and ignore the type.
        boolean isMemberProp = SysDimensionEnum.Entity.getNumber().equals(dimNumber) || !SysDimensionEnum.include(dimNumber, false);
        List<MemberCondition> conditions = new ArrayList<>();
        if (isMemberProp) {
            for (Map<String, Object> map : dimInfoMaps) {
                // A missing type concatenates to the text "null", so that text is treated like an
                // empty type and defaults to member.
                String type = map.get("type") + "";
                if (kd.epm.eb.common.utils.StringUtils.isEmpty(type) || kd.epm.eb.common.utils.StringUtils.equals("null", type))
                    type = RangeF7PropertyCataEnum.Member.getIndex();
                if (RangeF7PropertyCataEnum.Member.getIndex().equals(type)) {
                    Integer scope = getScope(map);
                    MemberCondition condition = new MemberCondition(String.valueOf(map.get("number")),
                            String.valueOf(map.get("name")), scope.toString(), null);
                    condition.setViewIdLong(dimViewId);
                    conditions.add(condition);
                } else {
                    Long propId = IDUtils.toLong(map.get("id"));
                    Integer scope = getScope(map);
                    // Only property entries are kept on this branch. Any other type is dropped
                    // without a condition.
                    if (RangeF7PropertyCataEnum.Property.getIndex().equals(type)) {
                        MemberCondition condition = new MemberCondition(String.valueOf(map.get("number")),
                                String.valueOf(map.get("name")), scope.toString(), null, propId, true);
                        condition.setViewIdLong(dimViewId);
                        conditions.add(condition);
                    }
                }
            }
        } else {
            for (Map<String, Object> map : dimInfoMaps) {
                Integer scope = getScope(map);
                MemberCondition condition = new MemberCondition(String.valueOf(map.get("number")),
                        String.valueOf(map.get("name")), scope.toString(), null);
                condition.setViewIdLong(dimViewId);
                conditions.add(condition);
            }
        }
        // Replaces any earlier list for this dimension. Empty input stores an empty list.
        partDimMemMap.put(dimNumber, conditions);
    }
}
