package kd.epm.eb.formplugin.template.action;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.template.TemplateAreaEnum;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.model.Area;
import kd.epm.eb.common.pageinteraction.model.Page;
import kd.epm.eb.common.pageinteraction.model.TextEditElement;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.template.pojo.TemplatePartPojo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.rulemanage.dynamic.DynamicEntryEntityUtils;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class TemplateDimInfoAction extends TemplateAction implements DynamicPage{

	// 对比模板中的行/列分区与库中已有的分区，删除多余的并新增缺少的
	private void resolvePartDelAndNew(ITemplateModel templateModel, boolean isRowPart,
			List<RowColPartition> rowColPartitions, Set<String> rowColTabKeys,
			List<TemplatePartPojo> templatePartPojoList, Set<String> dbPartNumbers) {
		Set<String> templatePartNumbers = rowColPartitions.stream().map(x -> x.getRowColNumber()).collect(Collectors.toSet());
		// Partitions without a number are dropped. If every partition lacks one, the area is
		// treated as having no numbered parts.
		templatePartNumbers.remove(null);
		// With no numbered parts, every stored part of this area is deleted and recreated from the
		// tab keys alone.
		if (CollectionUtils.isEmpty(templatePartNumbers)) {
			TemplateHelper.deleteTemplatePartByTemplateId(templateModel.getModelId().longValue(),
					templateModel.getTemplateBaseInfo().getId(),
					isRowPart ? TemplateAreaEnum.ROW.getNumber() : TemplateAreaEnum.COL.getNumber());
			TemplateHelper.addTemplateParts(templateModel.getModelId(), templateModel.getTemplateBaseInfo().getId(),
					isRowPart ? TemplateAreaEnum.ROW.getNumber() : TemplateAreaEnum.COL.getNumber(),
					new ArrayList<>(rowColTabKeys));
		} else if (CollectionUtils.isEmpty(templatePartPojoList)) {
			TemplateHelper.addTemplateParts(templateModel.getModelId(), templateModel.getTemplateBaseInfo().getId(),
					isRowPart ? TemplateAreaEnum.ROW.getNumber() : TemplateAreaEnum.COL.getNumber(),
					new ArrayList<>(rowColTabKeys));
		} else {
			if (!CollectionUtils.isEmpty(templatePartNumbers)) {
				// This changes the caller's set in place. Afterwards it holds the stored numbers
				// the template no longer uses, and those get deleted.
				dbPartNumbers.removeAll(templatePartNumbers);
			}
			if (CollectionUtils.isNotEmpty(dbPartNumbers)) {
				TemplateHelper.deleteTemplatePartByNumbers(templateModel.getModelId(),
						templateModel.getTemplateBaseInfo().getId(), dbPartNumbers);
			}
			// Rebuilt from the full stored part list rather than reusing the set reduced above. So
			// a number counts as existing if it was stored before the delete.
			dbPartNumbers = templatePartPojoList.stream().map(x -> x.getNumber()).collect(Collectors.toSet());
			templatePartNumbers.addAll(rowColTabKeys);
			// What is left is needed but not stored. Example: template {A,B}, tab keys {rowpart1},
			// stored {A,C}: C is deleted above, and {B,rowpart1} is added here.
			templatePartNumbers.removeAll(dbPartNumbers);
			// Nothing is added when there are no tab keys, even if some template numbers are
			// missing from storage.
			if (CollectionUtils.isNotEmpty(templatePartNumbers) && CollectionUtils.isNotEmpty(rowColTabKeys)) {
				TemplateHelper.addTemplateParts(templateModel.getModelId(), templateModel.getTemplateBaseInfo().getId(),
						isRowPart ? TemplateAreaEnum.ROW.getNumber() : TemplateAreaEnum.COL.getNumber(),
						new ArrayList<>(templatePartNumbers));
			}
		}
	}
	
	protected void loadDimPanelData() {
		Page page = new Page(); 
		buildUpdateAreaPanel(getPointEntry("row")  ,page,"rowdimpanel");
		buildUpdateAreaPanel(getPointEntry("col")  ,page,"coldimpanel");
		buildUpdateAreaPanel(getPointEntry("page") ,page,"pagedimpanel");
		
		
		setPage(this.getView(), page);
		page.updatePage(getView());
		// Controls are looked up by each element's sign, so this runs after the page is pushed to
		// the view.
		allDrag(getView(),page);
		List<String> rowPartTabKeys = getRowColPartTabKeys(true);
		// Falls back to a single default tab key, so the cache never holds an empty list.
		cachePartTabKeys(true, CollectionUtils.isNotEmpty(rowPartTabKeys) ? rowPartTabKeys : Collections.singletonList("rowpart1"));
		List<String> colPartTabKeys = getRowColPartTabKeys(false);
		cachePartTabKeys(false, CollectionUtils.isNotEmpty(colPartTabKeys) ? colPartTabKeys : Collections.singletonList("colpart1"));
	}
	
	protected void allDrag(IFormView view,Page page) {
		boolean isDrop =true;
		this.getView().getControl("pagedimpanel").setDroppable(isDrop);
		this.getView().getControl("rowdimpanel").setDroppable(isDrop);
		this.getView().getControl("coldimpanel").setDroppable(isDrop);
		this.getView().getControl("rowparentpanel").setDroppable(isDrop);
		this.getView().getControl("colparentpanel").setDroppable(isDrop);
		page.getAreaList().forEach(a->{
			a.getElementListList().forEach(e->{
				view.getControl(e.getSign()).setDroppable(isDrop);
				// Every element is both draggable and droppable. The panels are only made
				// droppable.
				view.getControl(e.getSign()).setDraggable(isDrop);
			});
		});
	}

	public void buildUpdateAreaPanel(List<Map<String,String>> pageDimList,Page page,String areaPanel) {
        Area area =new Area(areaPanel);
		Style sl = getStyle();
		
		List<String> filterDims = getTemplateModel().getFilterDims();
		List<String> hideDimStringList = getTemplateModel().getHideDimStringList();
		
		for(Map<String,String> dimInfo : pageDimList) {
			// Null entries are skipped.
			if (dimInfo == null) {
				continue;
			}
			String number = dimInfo.get("number");
			Dimension dimension = getModelCacheHelper().getDimension(number);
			// Falls back to the entry's own name when the dimension is not in the model cache.
			String name = dimension != null ? dimension.getName() : dimInfo.get("name");
	        String sign = dimInfo.get("sign");
	        TextEditElement f7=    new TextEditElement(name,sign,SysDimensionEnum.getMemberTreemodelByNumber(number));
	        
			String type = dimInfo.get("type");
			if ("Property".equals(type)) {
				String refDim = dimInfo.get("refDim");
				dimension = getModelCacheHelper().getDimension(refDim);
				// A property shows "refDimName:propertyName" as its value. refDim must resolve in
				// the model cache, because the result is dereferenced directly.
				getModel().setValue(sign, dimension.getName() + ":" + dimInfo.get("name"));
			}else {
				f7.setEmptyText(name);
			}
	        
	        f7.setNumber(number);
	        f7.setFieldStyle(2);
	        f7.addUserObject("memList", null);
	        f7.addUserObject("id", dimInfo.get("id"));
	        f7.setHeight(new LocaleString("30px"));
	        f7.setStyle(sl);
	        f7.setWidth(new LocaleString("45%"));
	        f7.setShowLabel(false);
	        f7.setFontSize(12);
	        f7.setFieldTextAlign("left");
	        f7.setLabelDirection("v");
	        if(CollectionUtils.isNotEmpty(filterDims) && filterDims.contains(number)) {
	        	f7.setIcon("kdfont kdfont-guolv_mian");
	        }
	        f7.setFieldBackColor("#FFFFFF");
	        // Set after the filter icon, so a hidden dimension's icon and colour replace the
	        // filter ones.
	        if (CollectionUtils.isNotEmpty(hideDimStringList) && hideDimStringList.contains(number)){
	        	//设置不可编辑颜色
				f7.setFieldBackColor("#EFF3FD");
				f7.setIcon("kdfont kdfont-yincang");
			}
			// A property keeps its icon but always gets the non-editable colour.
			if ("Property".equals(type)) {
				//设置不可编辑颜色
				f7.setFieldBackColor("#EFF3FD");
			}
	        area.addElement(f7);
		}
		// The area is added even when no element was built.
		page.addArea(area);
	}

	
	/**
	 * A new Style on each call, shared by all elements of one area.
	 */
	protected Style getStyle() {
		//添加元素样式
		Style sl = new Style();
        //添加元素边距
        Margin mg = new Margin();
        //设置上下右左
        mg.setTop("10px");
        mg.setBottom("5px");
        mg.setRight("10px");
        mg.setLeft("5px");
        sl.setMargin(mg);
        return sl;
	}

	public void hideDimension( String itemKey) {
		DynamicEntryEntityPojo dynamicEntryEntityPojo = new DynamicEntryEntityPojo();
		dynamicEntryEntityPojo.setPageTitleString(ResManager.loadKDString("设置隐藏", "TemplateInteractAction_1", "epm-eb-formplugin"));
		Map<String, String> headerMap = Maps.newLinkedHashMapWithExpectedSize(3);
		headerMap.put("number", ResManager.loadKDString("维度编码", "TemplateInteractAction_2", "epm-eb-formplugin"));
		headerMap.put("name", ResManager.loadKDString("维度名称", "TemplateInteractAction_3", "epm-eb-formplugin"));
		headerMap.put("part", ResManager.loadKDString("维", "TemplateInteractAction_4", "epm-eb-formplugin"));
		dynamicEntryEntityPojo.setHeaderMap(headerMap);
		// 先把页面上的内容回写到模型中并校验，校验不通过则不打开弹框
		boolean checkResult = this.fillBack2TemplateModel(true, false);
		if (!checkResult){
			return;
		}
		ITemplateModel templateModel = this.getTemplateModel();
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getTemplateBaseInfo().getModelID());
		// 弹框中展示的数据，每行包含维度的编码、名称和所在区域
		List<Map<String, String>> dimensionNumberNameMapList = new ArrayList<>(16);
		if ("hiddendim_page".equals(itemKey)){ // 页面区域展示单成员的页面维和视角
			List<IPageDimensionEntry> pagemembentry = this.getTemplateModel().getPagemembentry();
			if (CollectionUtils.isNotEmpty(pagemembentry)){
				for (IPageDimensionEntry entry : pagemembentry) {
					List<IDimensionMember> members = entry.getMembers();
					if (CollectionUtils.isNotEmpty(members) && members.size() == 1){
						// The entity dimension is accepted with one member whatever its scope.
						// Other dimensions also need the ONLY scope.
						if (!SysDimensionEnum.Entity.getNumber().equals(entry.getDimension().getNumber()) &&
								members.get(0).getScope() != RangeEnum.ONLY.getIndex()){ // 非公司维的成员范围必须是仅选中成员
							continue;
						}
						String dimNumberString = entry.getDimension().getNumber();
						// The cache result is used without a null check here, unlike the row and
						// column branches.
						Dimension dimension = modelCacheHelper.getDimension(dimNumberString);
						Map<String, String> rowMap = Maps.newHashMapWithExpectedSize(3);
						rowMap.put("name", dimension.getName());
						rowMap.put("number", dimension.getNumber());
						rowMap.put("part", ResManager.loadKDString("页面维", "TemplateInteractAction_5", "epm-eb-formplugin"));
						dimensionNumberNameMapList.add(rowMap);
					}
				}
			}
			// 视角
			List<IViewPointDimensionEntry> viewpointmembentry = this.getTemplateModel().getViewpointmembentry();
			// Every viewpoint entry is listed, with no check on member count or scope.
			if (CollectionUtils.isNotEmpty(viewpointmembentry)){
				for (IViewPointDimensionEntry viewPointDimensionEntry : viewpointmembentry) {
					String dimNumberString = viewPointDimensionEntry.getDimension().getNumber();
					Dimension dimension = modelCacheHelper.getDimension(dimNumberString);
					Map<String, String> rowMap = Maps.newHashMapWithExpectedSize(3);
					rowMap.put("name", dimension.getName());
					rowMap.put("number", dimension.getNumber());
					rowMap.put("part", ResManager.loadKDString("页面维", "TemplateInteractAction_5", "epm-eb-formplugin")); // 视角也算作页面维
					dimensionNumberNameMapList.add(rowMap);
				}
			}
		}else if ("hiddendim_row".equals(itemKey)){
			List<Map<String, String>> rowPointEntry = this.getPointEntry("row");
			// Property entries cannot be hidden. Dimensions unknown to the model cache are mapped
			// to null and filtered out below.
			List<Map<String, String>> rowCollect = rowPointEntry.stream().filter(x -> !"Property".equals(x.get("type"))).collect(Collectors.toList());
			dimensionNumberNameMapList.addAll(rowCollect.stream().map(item -> {
				String dimNumberString = item.get("number");
				Dimension dimension = modelCacheHelper.getDimension(dimNumberString);
				if (dimension == null){
					return null;
				}
				Map<String, String> rowMap = Maps.newHashMapWithExpectedSize(3);
				rowMap.put("name", dimension.getName());
				rowMap.put("number", dimension.getNumber());
				rowMap.put("part", ResManager.loadKDString("行维", "TemplateInteractAction_6", "epm-eb-formplugin"));
				return rowMap;
			}).filter(Objects::nonNull).collect(Collectors.toList()));
		}else if ("hiddendim_col".equals(itemKey)){
			List<Map<String, String>> colPointEntry = getPointEntry("col");
			List<Map<String, String>> colCollect = colPointEntry.stream().filter(x -> !"Property".equals(x.get("type"))).collect(Collectors.toList());
			dimensionNumberNameMapList.addAll(colCollect.stream().map(item -> {
				String dimNumberString = item.get("number");
				Dimension dimension = modelCacheHelper.getDimension(dimNumberString);
				if (dimension == null){
					return null;
				}
				Map<String, String> rowMap = Maps.newHashMapWithExpectedSize(3);
				rowMap.put("name", dimension.getName());
				rowMap.put("number", dimension.getNumber());
				rowMap.put("part", ResManager.loadKDString("列维", "TemplateInteractAction_7", "epm-eb-formplugin"));
				return rowMap;
			}).filter(Objects::nonNull).collect(Collectors.toList()));
		}
		// This also covers an unrecognised itemKey, which leaves the list empty. The dialog is not
		// opened.
		if (CollectionUtils.isEmpty(dimensionNumberNameMapList)){
			getView().showTipNotification(ResManager.loadKDString("当前区域没有符合条件的维度可设置为隐藏维。",
				"TemplateDimInfoAction_7", "epm-eb-formplugin"));
			return;
		}
		dynamicEntryEntityPojo.setRowMapList(dimensionNumberNameMapList);
		dynamicEntryEntityPojo.setMultiBoolean(true);
		// 都是按照维编码进行标记，因为名称无法确定唯一性
		List<String> hideDimStringList = templateModel.getHideDimStringList();
		if (CollectionUtils.isNotEmpty(hideDimStringList)){
			List<Integer> inputSelectRowIndexIntegerList = new ArrayList<>(16);
			int dimensionNumberNameMapListSizeInt = dimensionNumberNameMapList.size();
			for (int j=0;j<dimensionNumberNameMapListSizeInt;j++){
				// Preselected indices are positions in the list passed as the row list, so its
				// order must not change after this point. Example: rows [A,P,E] with P hidden
				// gives [1].
				if (hideDimStringList.contains(dimensionNumberNameMapList.get(j).get("number"))){
					inputSelectRowIndexIntegerList.add(j);
				}
			}
			dynamicEntryEntityPojo.setInputSelectRowIndexIntegerList(inputSelectRowIndexIntegerList);
		}
		// This key must match the close-callback dispatch that calls closeCallBackByHideDimension.
		CloseCallBack closeCallBack = new CloseCallBack(this.getPlugin(), "HIDE_DIMENSION_CLOSE_CALL_BACK");
		DynamicEntryEntityUtils.openDynamicEntryEntity(getView(),dynamicEntryEntityPojo,closeCallBack);
	}

	public void closeCallBackByHideDimension(ClosedCallBackEvent closedCallBackEvent) {
		String jsonString = ObjUtils.getString(closedCallBackEvent.getReturnData());
		// Blank return data leaves the model untouched and skips the refresh.
		if (StringUtils.isBlank(jsonString)){
			return;
		}
		DynamicEntryEntityPojo dynamicEntryEntityPojo = JsonUtils.readValue(jsonString, DynamicEntryEntityPojo.class);
		List<Integer> outputSelectRowIndexIntegerList = dynamicEntryEntityPojo.getOutputSelectRowIndexIntegerList();
		ITemplateModel templateModel = this.getTemplateModel();
		Set<String> currentAreaDim = dynamicEntryEntityPojo.getRowMapList().stream().map(x -> x.get("number")).collect(Collectors.toSet());
		// An empty selection clears only the offered dimensions from the hidden list.
		if (CollectionUtils.isEmpty(outputSelectRowIndexIntegerList) && CollectionUtils.isNotEmpty(currentAreaDim)){
			clearHiddenInfo(templateModel, currentAreaDim);
		}else {
			List<Map<String, String>> rowMapList = dynamicEntryEntityPojo.getRowMapList();
			// Selected indices point into the row list returned by the dialog, in the order it was
			// sent.
			List<String> dimensionNumberStringList = outputSelectRowIndexIntegerList.stream().map(item -> rowMapList.get(item).get("number")).collect(Collectors.toList());
			// 看 原来的部分是哪些，如果没有原来的数据，问题不大，但是有原来的就需要将旧的数据 减去当前的数据 与 新的数据相加，才是最后的数据
			// 都是按照维编码进行标记，因为名称无法确定唯一性
			List<String> hideDimStringList = templateModel.getHideDimStringList();
			if (CollectionUtils.isNotEmpty(hideDimStringList)){
				// Only the dimensions offered in this dialog are replaced, so hidden dimensions of
				// other areas survive. Example: hidden [A,X], offered {A,B}, selected B gives
				// [X,B]. No duplicates arise, because selections are a subset of the offered set.
				hideDimStringList.removeAll(currentAreaDim);
				hideDimStringList.addAll(dimensionNumberStringList);
			}else {
				hideDimStringList = dimensionNumberStringList;
			}
			templateModel.setHideDimStringList(hideDimStringList);
		}
		// The model is filled back and cached before the panel is rebuilt and the view refreshed.
		this.fillBack2TemplateModel(false, true);
		this.cacheTemplateModel();
		this.buildTemplateDimPanel(false);
		refreshByAuto();
	}

	/**
	 * The list is edited in place and set back, even when it is null or empty.
	 */
	private void clearHiddenInfo(ITemplateModel templateModel, Set<String> currentAreaDim) {
		List<String> hideDimStringList = templateModel.getHideDimStringList();
		if (CollectionUtils.isNotEmpty(hideDimStringList)){
			hideDimStringList.removeAll(currentAreaDim);
		}
		templateModel.setHideDimStringList(hideDimStringList);
	}

	/**
	 * 检测页面上实际设置了隐藏的维度对应的成员 是不是唯一
	 * @param pageRelateHiddenDimString 需要设置为隐藏的页面上的维度
	 */
	public void checkHideDim(List<String> pageRelateHiddenDimString){
		// No dimensions to hide means nothing to check.
		if (CollectionUtils.isEmpty(pageRelateHiddenDimString)){
			return;
		}
		List<Map<String, String>> pagePointEntry = this.getPointEntry("page");
		// 根据当前需要设置为隐藏维的维度编码，匹配出对应的页面维
		Map<String, Map<String, String>> pageMap = pagePointEntry.stream().filter(item -> pageRelateHiddenDimString.contains(item.get("number"))).collect(Collectors.toMap(item -> item.get("number"), item -> item));
		if (MapUtils.isNotEmpty(pageMap)){
			Map<String, Map<String, String>> notOneValuePageMap = pageMap.entrySet().stream().filter(item -> {
				if (SysDimensionEnum.Entity.getNumber().equals(item.getKey())) {
					return false;//公司维肯定是一个成员的维
				}
				// The page cache holds each element's member scope list as JSON, keyed by the
				// element sign. A missing entry counts as a failure.
				String scopeListJsonString = this.getPageCache().get(item.getValue().get("sign"));
				if (StringUtils.isBlank(scopeListJsonString)) {
					return true;
				}
				List<Map<String, String>> valueList = SerializationUtils.fromJsonString(scopeListJsonString, List.class);
				// An empty list or more than one member fails the check.
				if (CollectionUtils.isEmpty(valueList) || valueList.size() > 1) {
					return true;
				}
				Map<String, String> map = valueList.get(0);
				String scopeString = map.get("scope");
				if ("10".equals(scopeString)) {// 仅选中的成员
					return false;
				}
				return true;
			}).collect(Collectors.toMap(item -> item.getKey(), item -> item.getValue()));
			if (MapUtils.isNotEmpty(notOneValuePageMap)){
				IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getTemplateModel().getModelId());
				// Every failing number must resolve in the model cache, because the name is read
				// without a null check.
				String messageString = notOneValuePageMap.keySet().stream().map(item -> modelCacheHelper.getDimension(item).getName()).collect(Collectors.joining(","));
				// This aborts the caller's operation and names every failing dimension, joined by
				// commas.
				throw new KDBizException(ResManager.loadResFormat("设置隐藏维度，对应的维度成员必须设置唯一的成员：%1",
						"TemplateDimInfoAction_6", "epm-eb-formplugin", messageString));
			}
		}
		
	}
	
}
