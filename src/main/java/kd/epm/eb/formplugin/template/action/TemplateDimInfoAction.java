/*
 * Drives the dimension panels of a template designer page: it builds one text-field control per
 * dimension placed in the page, row or column area, keeps the members chosen for each in the page
 * cache, and writes them back into the ITemplateModel. Shared state lives in the page cache:
 * "allPoint" maps control key to dimension info, "<sign>_<partKey>" holds member JSON with
 * "viewId" and "_propsetting" siblings, and "all_row_part_keys"/"all_col_part_keys" list partition
 * tabs. buildTemplateDimPanel loads model into cache and controls; fillBack2TemplateModel
 * validates the cache and rebuilds the model. Drag-drop, partition edits and popup callbacks
 * mutate the cache, then call refreshByAuto.
 */
package kd.epm.eb.formplugin.template.action;

import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.enums.template.TemplateAreaEnum;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.helper.template.TemplateProcessHelper;
import kd.epm.eb.common.member.f7.F7Constant;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.model.Area;
import kd.epm.eb.common.pageinteraction.model.Page;
import kd.epm.eb.common.pageinteraction.model.TextEditElement;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.template.pojo.TemplatePartPojo;
import kd.epm.eb.common.template.pojo.TemplateRowColReadOnlySettingPojo;
import kd.epm.eb.common.template.style.SetFilterDimensionPojo;
import kd.epm.eb.common.utils.DataEntityUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.CollUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.report.designer.ReportDesignerUtils;
import kd.epm.eb.formplugin.report.query.ReportQueryHelper;
import kd.epm.eb.formplugin.rulemanage.dynamic.DynamicEntryEntityUtils;
import kd.epm.eb.formplugin.template.helper.DynamicTemplateDesignerHelper;
import kd.epm.eb.formplugin.template.templateview.DynamicTemplateProcess2;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.formplugin.utils.TemplateModelHelper;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.TemplatePropHelper;
import kd.epm.eb.spread.template.TemplateRemoveHelper;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.headerarea.DefaultHeaderAreaSetting;
import kd.epm.eb.spread.template.headerarea.HeaderAreaInfo;
import kd.epm.eb.spread.template.headerarea.HeaderInfo;
import kd.epm.eb.spread.template.headerarea.IHeaderAreaSetting;
import kd.epm.eb.spread.template.metric.DefaultMetricDimMmeber;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.DefaultPartitionSetting;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.PartitionInfo;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.partition.TimeOffset;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class TemplateDimInfoAction extends TemplateAction implements DynamicPage {

	/**
	 * Logger; the only message it writes is when the property-setting callback returns dimensions
	 * without a panel.
	 */
	private static Log log = LogFactory.getLog(TemplateDimInfoAction.class);

    //是否为回调
    private boolean isFromCallBack = false;

	/**
	 * The plugin supplies the tab and panel controls, the model id and refreshSpread; every helper
	 * in this class reaches the form through it.
	 */
	public TemplateDimInfoAction(DynamicTemplateProcess2 plugin) {
		super(plugin);
	}

	public TemplateDimInfoAction() {}

	/**
	 * Order matters: the model id is cached first, then the model is copied into the page cache,
	 * then dynamic fields are registered, the panels rendered, and finally the labels filled from
	 * the cache. With needRefresh, the spreadsheet is redrawn only when a silent, non-empty
	 * write-back succeeds.
	 */
	public void buildTemplateDimPanel(boolean needRefresh) {
		getPageCache().put("model", IDUtils.toString(getTemplateModel().getTemplateBaseInfo().getModelID()));
		loadPageInfoByTemplateModel(getTemplateModel());
		this.bindCtrlMapping();
		this.loadDimPanelData();
		this.loadPartitionData();
		if (needRefresh && this.fillBack2TemplateModel(false, false)) {
			this.getPlugin().refreshSpread();
		}
	}

	/**
	 * Recreates the dynamic text fields for every dimension in "allPoint": it reads the runtime
	 * form and entity metadata, removes earlier dynamic properties from the entity type so a
	 * rebind after a drag or callback does not add the same name twice, then adds one field per
	 * dimension to its panel.
	 */
	public void bindCtrlMapping() {

		Map<String, Map<String, String>> pointEntry = this.getPointEntry();
		if(pointEntry == null || pointEntry.isEmpty()) {
			return;
		}

		// The entity type's property collection is the one the dynamic TextProps are added to and
		// removed from, so model values can be set by control key.
		MainEntityType mainEntityType = this.getModel().getDataEntityType();
		DataEntityPropertyCollection props = mainEntityType.getProperties();

		String tableid = mainEntityType.getName();
		// Resolves the form id from the entity name so the runtime form metadata, and through it
		// the entity metadata, can be read for the new TextField definitions.
		String table_id = MetadataDao.getIdByNumber(tableid, MetaCategory.Form);

		FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(table_id, MetaCategory.Form);

		EntityMetadata entityMeta = (EntityMetadata)
				MetadataDao.readRuntimeMeta(formMeta.getEntityId(),MetaCategory.Entity);

		DataEntityUtils.makeUnmodifiable(mainEntityType);
		if (mainEntityType.getParent() != null) {
			DataEntityUtils.makeUnmodifiable(mainEntityType.getParent());
		}

		//remove old dim controls info on model
		if(CollectionUtils.isNotEmpty(props)) {

			//remove old dim prop
			props.removeIf(e->e.getName().startsWith("dim_ebf7_")
					|| e.getName().startsWith("eb_customproperty"));

		}

		// Each value holds "sign" (the control key), "type" ("Dimension" or "Property"), "panel"
		// and "number"; the sign decides the target panel.
		pointEntry.values().forEach(dimInfo ->{
			String f7Key = dimInfo.get("sign");
			String type = dimInfo.get("type");

			// Suffix checks run before the type check, so a key ending in "row", "col" or "page"
			// is placed by its suffix; only other keys fall through to the Property branch, which
			// uses the stored "panel" value instead.
			if(f7Key.endsWith("row")
				|| f7Key.endsWith("col")) {
				String panel = f7Key.endsWith("row") ? "rowdimpanel" : "coldimpanel";

				addTextFieldToMainEntity((Container)this.getPlugin().getControl(panel),
						mainEntityType, entityMeta, f7Key, this.getModel(), this.getView());

				// The control index is rebuilt after each add so the view can find the newly
				// appended control by key.
				this.getView()
						.createControlIndex(((Container)this.getPlugin().getControl(panel)).getItems());

			}else if(f7Key.endsWith("page")) {

				addTextFieldToMainEntity((Container)this.getPlugin().getControl("pagedimpanel"),
						mainEntityType, entityMeta, f7Key, this.getModel(), this.getView());

				this.getView()
						.createControlIndex(((Container)this.getPlugin().getControl("pagedimpanel")).getItems());
			} else if ("Property".equals(type)) {
				// Property entries store either the short ("rowpanel") or long ("rowdimpanel")
				// panel name; both are mapped to the long container key.
				String panelInfo = dimInfo.get("panel");


				String panel = null;
				if (panelInfo.equals("rowdimpanel") || panelInfo.equals("rowpanel")) {
					panel = "rowdimpanel";
				} else if (panelInfo.equals("coldimpanel") || panelInfo.equals("colpanel")) {
					panel = "coldimpanel";
				} else if (panelInfo.equals("pagedimpanel") || panelInfo.equals("pagepanel")) {
					panel = "pagedimpanel";
				}

				addTextFieldToMainEntity((Container)this.getPlugin().getControl(panel),
					mainEntityType, entityMeta, f7Key, this.getModel(), this.getView());

				this.getView()
					.createControlIndex(((Container)this.getPlugin().getControl(panel)).getItems());
				// 如果是属性维度 则不可编辑
				this.getView().setEnable(false, f7Key);
			}

		});

	}

	public void registerDynamicProps(MainEntityType mainEntityType) {
		// Adds a bare text property named after each cached control key to the given entity type,
		// so field values set by those keys have a property to land on; with no cached dimensions
		// nothing is registered.
		Map<String, Map<String, String>> pointEntry = getPointEntry();
		if(pointEntry == null || pointEntry.isEmpty()) {
			return;
		}
		Collection<Map<String, String>> values = pointEntry.values();
		for (Map<String, String> value : values) {
			registerSimplePropWithId(mainEntityType, value.get("sign"));
		}
	}

	private void registerSimplePropWithId(EntityType entityType, String fieldKey) {
		TextProp textProp = new TextProp();
		textProp.setName(fieldKey);
		entityType.addProperty(textProp);
	}

	/**
	 *  返回所有维度
	 */
	private Map<String,Map<String,String>> getPointEntry(){
		// Cache first: when "allPoint" is present its JSON is returned; otherwise the helper
		// derives the dimension map from the template model and, as a side effect, fills propInfo
		// with the selected dimension properties. An empty result is not cached, so the next call
		// derives it again.
		Map<String, Map<String, String>> result = new LinkedHashMap<>();
		String allStr = getPageCache().get("allPoint");
		if(StringUtils.isNotEmpty(allStr)){
			// The returned map is a fresh deserialization; callers that edit it must write it back
			// (interChange and propertySettingCallBack do, through "allPoint").
			result = SerializationUtils.fromJsonString(allStr, Map.class);
			return result;
		}
		List<Map<String, String>> propInfo = new ArrayList<>(16);

		Map<String, Map<String, String>> pointEntryFromTemplateModel
				= DynamicTemplateDesignerHelper.getInstance()
				.getPointEntryFromTemplateModel(getTemplateModel(), propInfo);

		if(!pointEntryFromTemplateModel.isEmpty()){
			getPageCache().put("allPoint",SerializationUtils.toJsonString(pointEntryFromTemplateModel));
		}

		if(CollectionUtils.isNotEmpty(propInfo)){
			String f7dimPropertyJson = SerializationUtils.toJsonString(propInfo);
			// Selected properties are cached under "CacheDimPropertySelected", which
			// fillBack2TemplateModel, setDimProperty and the drag handlers read later.
			getPageCache().put("CacheDimPropertySelected", f7dimPropertyJson);
		}

		return pointEntryFromTemplateModel;
	}

	/**
	 * Returns the dimension entries of one area, given as "row", "col" or "page": an entry is
	 * taken when its key ends with that suffix, and Property entries are also taken when their
	 * "panel" names the matching row, column or page panel. Throws a business exception when no
	 * dimensions are known at all, since the panels cannot be rebuilt then.
	 */
	private List<Map<String, String>> getPointEntry(String panel) {
		Map<String, Map<String, String>> pointEntry = this.getPointEntry();
		if(pointEntry.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("面板维度获取失败，请重新进入页面。", "ReportQueryDesigner_13",
					"epm-eb-formplugin", new Object[0]));
		}

		List<Map<String, String>> dimList = new ArrayList<>(10);

		for (Map.Entry<String, Map<String, String>> entry : pointEntry.entrySet()) {
			String key = entry.getKey();
			Map<String, String> dimInfo = entry.getValue();

			// Example: with panel "row", a key such as "dim_ebf7_account_row" matches by suffix.
			if(key.endsWith(panel)) {
				dimList.add(dimInfo);
			}

			String type = dimInfo.get("type");

			if ("Property".equals(type)) {
				String panel1 = dimInfo.get("panel");

				if (panel.equals("row") && (panel1.equals("rowpanel") || panel1.equals("rowdimpanel"))) {
					dimList.add(dimInfo);
				} else if (panel.equals("col") && (panel1.equals("colpanel") || panel1.equals("coldimpanel"))) {
					dimList.add(dimInfo);
				} else if (panel.equals("page") && (panel1.equals("pagepanel") || panel1.equals("pagedimpanel"))) {
					dimList.add(dimInfo);
				}
			}

		}

		return dimList;
	}

	private Map<String, String> getAllDimF7KeyMap() {
		// Builds one map that works both ways: control key to dimension number and dimension
		// number to control key, e.g. "dim_ebf7_account_row" to "Account" and back. When two
		// controls share a number, the later one in "allPoint" order wins the number lookup.
		Map<String, String> f7KeyMap = new LinkedHashMap<>(16);
		Map<String, Map<String, String>> pointEntry = this.getPointEntry();
		pointEntry.forEach((f7key, dimInfo)-> {
			f7KeyMap.put(f7key,dimInfo.get("number"));
			f7KeyMap.put(dimInfo.get("number"), f7key);
		});
		return f7KeyMap;
	}

	public void doF7Click(EventObject evt, String signKey) {
		// Writes current selections into the model, allowing empty areas and showing no tips, so
		// the F7 popup receives the latest state.
		this.fillBack2TemplateModel(false, true);
		ITemplateModel templateModel = this.getTemplateModel();
		String partNumber = "";
		// Page is the default area and leaves partNumber empty, because page dimensions have no
		// partitions; row and column keys take the currently selected partition tab.
		String templateArea = TemplateAreaEnum.PAGE.getNumber();
		if (signKey.endsWith("row")) {
			partNumber = this.getCurRowColTabKey(true);
			templateArea = TemplateAreaEnum.ROW.getNumber();
		}
		if (signKey.endsWith("col")) {
			partNumber = this.getCurRowColTabKey(false);
			templateArea = TemplateAreaEnum.COL.getNumber();
		}
		String dimNumber = this.getDimNumByCtrlKey(signKey);

		// The current row and column tabs are cached so toAddNewTab can reselect them after the
		// callback rebuilds the tabs.
		Tab tab = (Tab) this.getPlugin().getControl("rowtabap");
		if (tab != null) {
			this.getPageCache().put("currentRowTab", tab.getCurrentTab());
		}
		tab = (Tab) this.getPlugin().getControl("coltabap");
		if (tab != null) {
			this.getPageCache().put("currentColTab", tab.getCurrentTab());
		}

		openTemplateF7(templateModel, templateArea, partNumber, dimNumber);
	}


	private void openTemplateF7(ITemplateModel templateModel, String templateArea, String partNumber,
								String dimNumber) {
		// Opens the template F7 popup modally with the area, partition and dimension it was opened
		// for, plus the whole model as JSON.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("eb_templatef7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("model", getPlugin().getModelId());
		showParameter.setCustomParam("template", templateModel.getTemplateBaseInfo().getId());
		showParameter.setCustomParam("templateArea", templateArea);
		showParameter.setCustomParam("partNumber", partNumber);
		showParameter.setCustomParam("dimNumber", dimNumber);
		showParameter.setCustomParam("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
		
		// Maps each partition number to its view index, "r0", "r1" for rows and "c0", "c1" for
		// columns, the same suffixes fillBack2TemplateModel uses for dimension view keys. Example:
		// row partitions [rowpart1, rowpart3] give {rowpart1: r0, rowpart3: r1}.
		Map<String, String> rowViewIndexMap = new HashMap<>(16);
		Map<String, String> colViewIndexMap = new HashMap<>(16);
		List<RowColPartition> rowPartition = templateModel.getPartitionSetting().getRowPartition();
		if (CollectionUtils.isNotEmpty(rowPartition)) {
			int index = 0;
			for (RowColPartition rowColPartition : rowPartition) {
				rowViewIndexMap.put(rowColPartition.getRowColNumber(),
						"r" + index++);
			}
		}
		List<RowColPartition> colPartition = templateModel.getPartitionSetting().getColPartition();
		if (CollectionUtils.isNotEmpty(colPartition)) {
			int index = 0;
			for (RowColPartition rowColPartition : colPartition) {
				colViewIndexMap.put(rowColPartition.getRowColNumber(),
						"c" + index++);
			}
		}
		showParameter.setCustomParam("rowViewIndexMap", rowViewIndexMap);
		showParameter.setCustomParam("colViewIndexMap", colViewIndexMap);
		
		// The callback id "templateModelF7" is what the plugin receives when the popup closes.
		CloseCallBack closeCallBack = new CloseCallBack(this.getPlugin(), "templateModelF7");
		showParameter.setCloseCallBack(closeCallBack);
		getView().showForm(showParameter);
	}

	public boolean closeCallBackTemplateF7(ClosedCallBackEvent event) {
		// A null return means the popup closed without confirming; nothing is changed and false is
		// returned.
		Object returnData = event.getReturnData();
		if (returnData == null) {
			return false;
		}

		// TemplateModel已经变化，需要刷新面板
		this.getPageCache().put("TemplateModel", (String) returnData);

		// The returned JSON has just replaced the cached model, so this reads the edited model.
		ITemplateModel templateModel = this.getTemplateModel();
		// 视点中有组织维度时，记录在hideDimStringList 直接赋值给模板模型
		List<IViewPointDimensionEntry> viewpointmembentry = templateModel.getViewpointmembentry();
		// Keeps the hidden list in step with the viewpoint: when an Entity viewpoint exists,
		// Entity is added to the hidden list once; when it does not, Entity is removed from an
		// existing list. The model is recached only in this branch.
		if(CollectionUtils.isNotEmpty(viewpointmembentry)){
			Optional<IViewPointDimensionEntry> first = viewpointmembentry.stream()
					.filter(x -> x.getDimension().getNumber().equals(SysDimensionEnum.Entity.getNumber())).findFirst();
			List<String> hideDimStringList = templateModel.getHideDimStringList();
			if (first.isPresent()) {
				if(CollectionUtils.isEmpty(hideDimStringList)){
					hideDimStringList = new ArrayList<>(16);
				}
				if(!hideDimStringList.contains(SysDimensionEnum.Entity.getNumber())){
					hideDimStringList.add(SysDimensionEnum.Entity.getNumber());
				}
				templateModel.setHideDimStringList(hideDimStringList);
			}else if(CollectionUtils.isNotEmpty(hideDimStringList)){
				hideDimStringList.remove(SysDimensionEnum.Entity.getNumber());
			}
			this.cacheTemplateModel();
		}
		// The panel is rebuilt without its own refresh; "partChange" is then flagged and
		// refreshByAuto refreshes once if delayed refresh is off.
		this.buildTemplateDimPanel(false);
		this.getPageCache().put("partChange", "true");
		refreshByAuto();
		return true;
	}

    /**
     * 将维度设定信息添加到对应缓存
     * @param needTip - 是否弹提示
     * @param canEmpty - 是否可为空
     * @return 校验是否通过
     */
    public boolean fillBack2TemplateModel(boolean  needTip, boolean canEmpty) {
        // With tips on, hidden page dimensions are checked first; checkHideDim throws when one of
        // them lacks a single scope-10 member, so nothing below runs.
        if (needTip) {
            checkHideDim(getTemplateModel().getHideDimStringList());
        }
        //默认先清空
        ITemplateModel templateModel = getTemplateModel();
        // The model is rebuilt from scratch: dimension views, viewpoint, page entries and
        // row/column dimension and header lists are cleared here and refilled below. An early
        // false return skips the cacheTemplateModel call at the end.
        templateModel.getDimemsionViews().clear();
        templateModel.getDimensionView().clear();

        Long datasetID = templateModel.getTemplateBaseInfo().getDatasetID();

        // Buckets for the areas: page dimensions, row dimensions, "rank" for column dimensions,
        // and hidden dimensions that become viewpoint entries.
        List<Map<String, String>> page = new ArrayList<>(16);
        List<Map<String, String>> row = new ArrayList<>(16);
        List<Map<String, String>> rank = new ArrayList<>(16);
        List<Map<String, String>> hidden = new ArrayList<>(16);
        templateModel.getViewpointmembentry().clear();
        templateModel.getPagemembentry().clear();
        templateModel.getAreaRangeEntry().getRowdimensions().clear();
        templateModel.getAreaRangeEntry().getColdimensions().clear();
        templateModel.getAreaRangeEntry().getRowHeaders().clear();
        templateModel.getAreaRangeEntry().getColHeaders().clear();
        boolean hasCurrency = false;
        Map<String, Map<String, String>> allDimMap = getPointEntry();
        List<Map<String, String>> valueList = new ArrayList<>(allDimMap.values());
        // Holds the last entry whose sign starts with "dim_ebf7_metric"; fillDimInfo reads its
        // sign to find metric members per partition.
        Map<String, String> metricDimMap = null;
        //获取到行列分组数组
        List<String> curRowTabKeys = getRowColPartTabKeys(true);
        List<String> curColTabKeys = getRowColPartTabKeys(false);
        List<String> hideDimStringList = templateModel.getHideDimStringList();
        // Both caches are fetched once and shared by every partition check in the loop.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(templateModel.getModelId());
        //遍历所有的维度设置
        for (Map<String, String> map : valueList) {
            // "sign" is null-checked because this map may come from deserialized JSON.
            if(null!=map.get("sign") && map.get("sign").startsWith("dim_ebf7_metric")){
                metricDimMap = map;
            }

            // Page dimension: a missing, empty or "{}" cache value is handled by haneldDimInPage,
            // which returns true when the check fails and empty is not allowed.
            if ("pagepanel".equals(map.get("panel")) || "pagedimpanel".equals(map.get("panel"))) {
                //若是页面维
                String value = getPageCache().get(map.get("sign"));
                String dimNumber = map.get("number");
                if (value == null || StringUtils.isEmpty(value) || "{}".equals(value)) {
                    //缓存中没有选择成员,此时需要单独判断
                    if(haneldDimInPage(needTip,canEmpty,page,map,	dimNumber)){
                        return false;
                    }
                } else {
                    //已经选择了成员，说明要么不是隐藏的,要么是隐藏的但是选择了单成员
                    List<Map<String,String>> values = (List<Map<String, String>>) SerializationUtils.fromJsonString(value, List.class);

                    // A hidden dimension with exactly one member of scope "10" goes to the hidden
                    // bucket (viewpoint); any other selection stays a page dimension. Example:
                    // hidden Version with [{scope:"10"}] goes to hidden, with two members it stays
                    // on the page.
                    boolean ispage =true;
                    //隐藏维度只选了一个成员且范围为10时，作为隐藏维度处理
                    if (CollectionUtils.isNotEmpty(values) && values.size()==1){
                        if (CollectionUtils.isNotEmpty(hideDimStringList)&&hideDimStringList.contains(dimNumber)){
                            Map<String, String> map1 = values.get(0);
                            String scope = map1.get("scope");
                            if ("10".equals(scope)){
                                ispage=false;
                            }
                        }
                    }
                    if (ispage){
                        page.add(map);
                    }else {
                        hidden.add(map);
                    }
                }
            }
            // Column dimension: Property entries join the column list without checks; real
            // dimensions are checked in every column partition before being kept.
            if ("colpanel".equals(map.get("panel") ) ||  "coldimpanel".equals(map.get("panel"))) {
                String type = map.get("type");
                if ("Property".equals(type)) {
                    //属性维度
                    rank.add(map);
                    continue;
                }
                int i = 0;
                // Partition records are loaded so failure tips can name the partition by its
                // stored name.
                List<TemplatePartPojo> templatePartPojoList = TemplateHelper.queryTemplatePartByTemplateId(getPlugin().getModelId(), getTemplateModel().getTemplateBaseInfo().getId(), TemplateAreaEnum.COL.getNumber());
                for (String partKey : curColTabKeys) {
                    // i is the 1-based partition index used in tip texts.
                    i = i+1;
                    // Per-partition cache key, e.g. "dim_ebf7_account_col" plus "_colpart1".
                    String partF7Key = map.get("sign")+"_"+partKey;
                    //需要校验这个DimElement
                    List<Map<String, Object>> memberMapList = TemplateRemoveHelper.getInstance().getMemberMapListFromPageCache(getPageCache().get(partF7Key));
                    // Returns false at the first partition whose selection is missing or resolves
                    // to no members, unless canEmpty lets it through.
                    if(unpassCheckPartElementScope(needTip, canEmpty, curColTabKeys, map, i, templatePartPojoList, true, partKey, memberMapList, datasetID, modelCacheHelper, memberPropCache, partF7Key)){
                    	return false;
                    }
                }
                rank.add(map);
            }

            // Row dimensions follow the same rules as columns, using row partitions.
            if ("rowpanel".equals(map.get("panel") ) ||  "rowdimpanel".equals(map.get("panel"))) {
                String type = map.get("type");
                if ("Property".equals(type)) {
                    //属性维度
                    row.add(map);
                    continue;
                }
                int i = 0;
                List<TemplatePartPojo> templatePartPojoList = TemplateHelper.queryTemplatePartByTemplateId(getPlugin().getModelId(), getTemplateModel().getTemplateBaseInfo().getId(), TemplateAreaEnum.ROW.getNumber());
                for (String partKey : curRowTabKeys) {
                    i = i+1;
                    String partF7Key = map.get("sign")+"_"+partKey;
                    //需要校验这个DimElement
                    List<Map<String, Object>> memberMapList = TemplateRemoveHelper.getInstance().getMemberMapListFromPageCache(getPageCache().get(partF7Key));
                    if(unpassCheckPartElementScope(needTip, canEmpty, curRowTabKeys, map, i, templatePartPojoList, false, partKey, memberMapList, datasetID, modelCacheHelper, memberPropCache, partF7Key)){
                        return false;
                    }
                }
                row.add(map);
            }

            if(map.get("number").equals(SysDimensionEnum.Currency.getNumber()))
            {
                hasCurrency = true;
            }
        }
        //行列维度至少需要一个非度量维度
        if (row.size() < 1 || (row.size()==1 && SysDimensionEnum.Metric.getNumber().equals(row.get(0).get("number")))) {
            if (needTip) {
                getView().showTipNotification(
                        ResManager.loadKDString("请设置至少一个非度量维度作为行维度。", "ReportQueryDesigner_7", "epm-eb-formplugin",
                                new Object[]{}));
            }
            if (!canEmpty) {
                return false;
            }
        }
        // The same rule applies to the column list.
        if (rank.size() < 1 ||  (rank.size()==1 && SysDimensionEnum.Metric.getNumber().equals(rank.get(0).get("number")))) {
            if (needTip) {
                getView().showTipNotification(
                        ResManager.loadKDString("请设置至少一个非度量维度作为列维度。", "ReportQueryDesigner_8", "epm-eb-formplugin",
                                new Object[]{}));
            }
            if (!canEmpty) {
                return false;
            }
        }

        //页面维度(首先执行)
        for (Map<String, String> entry : page) {
            // Each page entry keeps dimension id, name, number and sequence from the cached
            // dimension info.
            IPageDimensionEntry dimensionEntry = new DefaultPageDimensionEntry();
            dimensionEntry.setDimension(new DefaultDimension(Long.valueOf(entry.get("id") + ""),
                    entry.get("name"),
                    entry.get("number"),
                    Integer.valueOf(entry.get("seq"))));

            String dimNumber = entry.get("number");
            // Entity is added with no members and no dimension view here.
            if(SysDimensionEnum.Entity.getNumber().equals(dimNumber))
            {
                templateModel.addPagemembentry(dimensionEntry);
                continue;
            }

            String cacheValue = getPageCache().get(entry.get("sign"));
            // With no cache value, the dimension is kept (without members) only when canEmpty
            // allows it.
            if(cacheValue == null){
                if(canEmpty){
                    templateModel.addPagemembentry(dimensionEntry);
                }
                continue;
            }
            List<Map<String, Object>> valueDy = (List<Map<String, Object>>) SerializationUtils.fromJsonString(cacheValue, List.class);
            // The view id comes from the page key's "viewId" cache or else from the dataset's view
            // for this dimension.
            long dimViewId = getDimViewId(entry.get("sign"), entry.get("number"), datasetID);
            for (Map<String, Object> map : valueDy) {
                // Scope defaults to 10 when missing; the member type is copied only when present.
                Integer scope = getScope(map);
                DefaultDimMember member = new DefaultDimMember(IDUtils.toLong(map.get("id")), map.get("name") + "", map.get("number") + "", scope);
                if(map.get("type")!=null){
                    member.setType((String) map.get("type"));
                }
                dimensionEntry.addOneMember(member);
            }
            templateModel.addPagemembentry(dimensionEntry);
            // Only four member-tree kinds record a view (see setDimensionViews), keyed by the
            // plain dimension number for page dimensions.
            setDimensionViews(templateModel, entry.get("entity"), entry.get("number"), dimViewId);

        }
        //行列维度
        IAreaRangeEntry dimensionEntry = templateModel.getAreaRangeEntry();
        // Metric position comes from which metric control key exists: true for row, false for
        // column, null if none.
        Boolean isInRow = getMetricPosition();
        dimensionEntry.setMetricInRow(isInRow);

        // Properties are resolved for all row and column dimensions, then narrowed to those
        // selected in the page cache.
        Map<Long, List<PropertyObj>> allDimPropertys = TemplateModelHelper.getDimensionPropertys(templateModel.getModelId(),row,rank);
        Map<Long, List<PropertyObj>> dimPropertys = DynamicTemplateDesignerHelper.getInstance().getDimPropertys(getPageCache(),allDimPropertys);

        // Selected properties cached by the property dialog; setDimProperty copies those of each
        // dimension onto it.
        String propertyCacheStr = getPageCache().get("CacheDimPropertySelected");
        List<Map<String, String>> propertyCache = new ArrayList<>(16);
        if (!StringUtils.isEmpty(propertyCacheStr)) {
            propertyCache = (List<Map<String, String>>) SerializationUtils.fromJsonString(propertyCacheStr, List.class);
        }

        // Every row entry, Property ones included, gets a HeaderInfo in order; only "Dimension"
        // entries are added as row dimensions and get view keys per partition.
        for (Map<String, String> entry : row) {

            DefaultDimension dimEntity = new DefaultDimension(Long.valueOf(entry.get("id") + ""),
                    entry.get("name"),
                    entry.get("number"),
                    Integer.valueOf(entry.get("seq")));

            String type = entry.get("type");
            if ("Dimension".equals(type)) {
                DynamicTemplateDesignerHelper.getInstance().setDimProperty(dimEntity, propertyCache);
                dimensionEntry.addRowdimension(dimEntity);
                // View keys are "<number>_r<index>", e.g. Account in two row partitions yields
                // "Account_r0" and "Account_r1", matching openTemplateF7's index map.
                for (int i =0; i<curRowTabKeys.size();i++) {
                    //增加取数
                    setDimensionViews(templateModel, entry.get("entity"), entry.get("number")+"_"+"r" +i, getDimViewId(getCurPartF7Key(entry.get("sign"), curRowTabKeys.get(i)), entry.get("number"), datasetID));
                }
            }
            HeaderInfo headerInfo = new HeaderInfo(IDUtils.toLong(entry.get("id")), entry.get("number"), entry.get("name"), entry.get("type"), entry.get("refDim"), entry.get("sign"));
            dimensionEntry.getRowHeaders().add(headerInfo);
        }
        for (Map<String, String> entry : rank) {

            DefaultDimension dimEntity = new DefaultDimension(Long.valueOf(entry.get("id") + ""),
                    entry.get("name"),
                    entry.get("number"),
                    Integer.valueOf(entry.get("seq")));

            String type = entry.get("type");
            if ("Dimension".equals(type)) {
                DynamicTemplateDesignerHelper.getInstance().setDimProperty(dimEntity, propertyCache);
                dimensionEntry.addColdimension(dimEntity);
                // Column view keys use "c<index>", e.g. "Account_c0".
                for (int i=0; i<curColTabKeys.size(); i++) {
                    //增加取数，用number作为key
                    setDimensionViews(templateModel, entry.get("entity"), entry.get("number")+"_"+"c"+i, getDimViewId(getCurPartF7Key(entry.get("sign"), curColTabKeys.get(i)), entry.get("number"), datasetID));
                }
            }
            HeaderInfo headerInfo = new HeaderInfo(IDUtils.toLong(entry.get("id")), entry.get("number"), entry.get("name"), entry.get("type"), entry.get("refDim"), entry.get("sign"));
            dimensionEntry.getColHeaders().add(headerInfo);
        }

        // 分区
        IPartitionSetting partitionSetting = new DefaultPartitionSetting();
        // A new partition setting replaces the old one; fillDimInfo fills its row and column
        // partitions below.
        templateModel.setPartitionSetting(partitionSetting);
        // "firstgrid" is the starting cell of the first partition.
        String fg = (String) getModel().getValue("firstgrid"); // 首个分区

        //添加上时间偏移的默认值
        String tf = "0";
        // Time offset is always written as 0 with 10, from these two strings.
        String tfc = "10";

        PartitionInfo partitionInfo = new PartitionInfo(fg, null);
        partitionInfo.setTimeOffset(new TimeOffset(Integer.parseInt(tf), Integer.parseInt(tfc)));
        partitionSetting.setPartitionInfo(partitionInfo);

        // 表头区域
        IHeaderAreaSetting headerAreaSetting = new DefaultHeaderAreaSetting();
        // The header area is reset to an empty table on every write-back.
        HeaderAreaInfo headerAreaInfo = new HeaderAreaInfo();
        Map<String, Object> headerTable = new HashMap<>(16);
        headerAreaSetting.setHeaderTable(headerTable);
        headerAreaSetting.setHeaderAreaInfo(headerAreaInfo);
        templateModel.setHeadAreaSetting(headerAreaSetting);

        // Columns are filled before rows, and both run even if the first fails, so a tip can show
        // for each area before false is returned.
        boolean existError1 = fillDimInfo(partitionSetting, "colpanel", rank, metricDimMap,dimPropertys, datasetID, canEmpty,needTip);
        boolean existError2 = fillDimInfo(partitionSetting, "rowpanel", row, metricDimMap,dimPropertys, datasetID, canEmpty,needTip);
        if (existError1 || existError2) {
            if(!canEmpty) {
                return false;
            }
        }

        //校验是否有选中的币种
        checkSysCurVar(templateModel, canEmpty);

        //隐藏维度
        for (Map<String, String> entry : hidden) {
            // Hidden dimensions are added last, as viewpoint entries appended after the page and
            // partition data.
            buildOneHiddenMember(templateModel, datasetID, entry);
        }

        // Only a fully passed write-back reaches this point and stores the rebuilt model in the
        // cache.
        cacheTemplateModel();

        return true;
    }

    private void buildOneHiddenMember(ITemplateModel templateModel, Long datasetID, Map<String, String> entry) {
        // Builds one viewpoint entry from the page cache; when the dimension has no cached value
        // the method returns before the entry is added to the model.
        DefaultViewPointDimensionEntry defaultViewPointDimensionEntry = new DefaultViewPointDimensionEntry();
        IDimension dimension = new DefaultDimension();
        dimension.setId(Long.parseLong(entry.get("id")));
        dimension.setNumber(entry.get("number"));
        dimension.setShortNumber(entry.get("shortnumber"));
        dimension.setName(entry.get("name"));
        dimension.setDSeq(Integer.parseInt(entry.get("seq")));
        defaultViewPointDimensionEntry.setDimension(dimension);

        String cacheValue = getPageCache().get(entry.get("sign"));
        if(cacheValue == null){
            return ;
        }
        List<Map<String, Object>> valueDy = (List<Map<String, Object>>) SerializationUtils.fromJsonString(cacheValue, List.class);
        long dimViewId = getDimViewId(entry.get("sign"), entry.get("number"), datasetID);
        // setMember keeps only the last member; the hidden bucket only receives single-member
        // lists, so one member is set in practice.
        for (Map<String, Object> map : valueDy) {
            Integer scope = getScope(map);
            DefaultDimMember member = new DefaultDimMember(IDUtils.toLong(map.get("id")), map.get("name") + "", map.get("number") + "", scope);
            if(map.get("type")!=null){
                member.setType((String) map.get("type"));
            }
            defaultViewPointDimensionEntry.setMember(member);
        }
        // View recorded under the plain dimension number, as for page dimensions.
        setDimensionViews(templateModel, entry.get("entity"), entry.get("number"), dimViewId);
        templateModel.getViewpointmembentry().add(defaultViewPointDimensionEntry);
    }

	/**
     * 检查分区元素范围
     */
    @SuppressWarnings("unchecked")
	public boolean unpassCheckPartElementScope(boolean needTip, boolean canEmpty, List<String> curColTabKeys, Map<String, String> map, int i, List<TemplatePartPojo> templatePartPojoList, boolean isColPart, String partKey, List<Map<String, Object>> memberMapList, Long datasetID, IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache, String partF7Key) {
        // Returns true when the check fails. partIndex is blank when there is one partition, so
        // tips read without a number; with several it is the 1-based index.
        String partIndex = curColTabKeys.size() == 1 ? "" : String.valueOf(i);
        // Non-empty selection: resolve every item to members and see whether anything survives
        // exclusions.
        if (CollectionUtils.isNotEmpty(memberMapList)) {
            // 选成员的并集
            List<Member> memberList = new ArrayList<>(16);
            // 选属性的并集
            List<Member> propMemberList = new ArrayList<>(16);
            // 判断是否存在成员，属性
            boolean containMemberBoolean = false;
            boolean containPropBoolean = false;
            // Numbers of members taken from excluded items, removed from the result at the end.
            Set<String> removeMemberNumberStringSet = new HashSet<>(16);
            String dimensionNumberString = map.get("number");
            // 类型多选判断：取对应的缓存
            String curPartF7Key = getCurPartF7Key(map.get("sign"), dimensionNumberString);
            // 原始维度
            long dimViewId = getDimViewId(curPartF7Key, dimensionNumberString, datasetID);
            for (Map<String, Object> memberMap : memberMapList) {
                // An empty type counts as a plain member.
                String type = memberMap.get("type") + "";
                if (StringUtils.isEmpty(type)) {
                    type = RangeF7PropertyCataEnum.Member.getIndex();
                }
                List<Member> itemMemberList;
                if (RangeF7PropertyCataEnum.Member.getIndex().equals(type)) {
                    if (!containMemberBoolean) {
                        containMemberBoolean = true;
                    }
                    // Member items expand through the model cache by number and scope in the
                    // dimension's view.
                    itemMemberList = modelCacheHelper.getMember(dimensionNumberString, dimViewId, ObjUtils.getString(memberMap.get("number")), getScope(memberMap));
                } else if (RangeF7PropertyCataEnum.Property.getIndex().equals(type)) {
                    if (!containPropBoolean) {
                        containPropBoolean = true;
                    }
                    Long propId = IDUtils.toLong(memberMap.get("id"));
                    // Property items expand to the members holding that property value, by value
                    // id or number.
                    itemMemberList = TemplatePropHelper.getInstance().getByPropValueIdOrNumberPropMemberList(memberPropCache, modelCacheHelper, dimensionNumberString, dimViewId, propId, ObjUtils.getString(memberMap.get("number")),datasetID);
                } else {
                    // Any other item type ends the check as passed without resolving further.
                    return false;
                }
                // Items resolving to nothing are skipped; they neither add nor exclude.
                if (CollectionUtils.isEmpty(itemMemberList)) {
                    continue;
                }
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
            // Without exclusions the check passes here; only excluded items can empty the
            // selection in this method.
            if (CollectionUtils.isEmpty(removeMemberNumberStringSet)) {
                return false;
            }
            // 判断取交集还是并集
            boolean intersectionBoolean = "intersection".equals(getCachePropSetting(partF7Key));
            // Intersection applies only when the partition's cached propsetting is "intersection"
            // and both members and properties were chosen; then members are kept only if some
            // property also yields them. Otherwise the two lists are joined.
            if (intersectionBoolean && containMemberBoolean && containPropBoolean) {
                Set<String> propMemberNumberStringSet = propMemberList.stream().map(item -> item.getNumber()).collect(Collectors.toSet());
                memberList = memberList.stream().filter(item -> propMemberNumberStringSet.contains(item.getNumber())).collect(Collectors.toList());
            } else {
                memberList.addAll(propMemberList);
            }
            // Example: members {A,B,C}, property {B,C,D}, excluded {C}. Intersection gives {B,C}
            // then {B}; union gives A,B,C,B,C,D then A,B,B,D. Either way the check passes.
            if (CollectionUtils.isNotEmpty(memberList) && CollectionUtils.isNotEmpty(removeMemberNumberStringSet)) {
                memberList.removeIf(item -> removeMemberNumberStringSet.contains(item.getNumber()));
            }
            if (CollectionUtils.isNotEmpty(memberList)) {
                return false;
            }
            if (needTip) {
                // The tip names the area and index; a stored partition name, when found, replaces
                // both.
                String resFormat = isColPart ? ResManager.loadResFormat("[列区%1]的[%2]解析后成员为空，请重新选择。", "ReportQueryDesigner_22", "epm-eb-formplugin", partIndex, map.get("name")) : ResManager.loadResFormat("[行区%1]的[%2]解析后成员为空，请重新选择。", "ReportQueryDesigner_23", "epm-eb-formplugin", partIndex, map.get("name"));
                TemplatePartPojo templatePartPojo = LambdaUtils.getTarget(templatePartPojoList, item -> item.getNumber().equals(partKey));
                if (templatePartPojo != null) {
                    resFormat = ResManager.loadResFormat("[%1$s]的[%2$s]解析后成员为空，请重新选择。", "ReportQueryDesigner_24", "epm-eb-formplugin", templatePartPojo.getName(), map.get("name"));
                }
                getView().showTipNotification(resFormat);
            }

            // Returning !canEmpty lets a permissive write-back continue past an empty partition.
            return !canEmpty;
        } else {
            // No selection at all: tip asks the user to choose members for that partition.
            if (needTip) {
                String resFormat = isColPart ? ResManager.loadResFormat("请选择[列区%1]的[%2]成员。", "ReportQueryDesigner_5", "epm-eb-formplugin", partIndex, map.get("name")) : ResManager.loadResFormat("请选择[行区%1]的[%2]成员。", "ReportQueryDesigner_6", "epm-eb-formplugin", partIndex, map.get("name"));
                TemplatePartPojo templatePartPojo = LambdaUtils.getTarget(templatePartPojoList, item -> item.getNumber().equals(partKey));
                if (templatePartPojo != null) {
                    resFormat = ResManager.loadResFormat("请选择[%1$s]的[%2$s]成员。", "TemplateDimInfoAction_8", "epm-eb-formplugin", templatePartPojo.getName(), map.get("name"));
                }
                getView().showTipNotification(resFormat);
            }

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
        // Returns true when the write-back must stop. A non-Entity page dimension with no members
        // tips with the dimension name and fails unless canEmpty; when allowed it is kept without
        // members. Entity is always kept.
        if (!SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
            Dimension dimension = getModelCacheHelper().getDimension(dimNumber);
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
        // Skipped when empty areas are allowed or no system-current dimensions are set.
        List<String> sysCurVarDims = templateModel.getSysCurVarDims();
        if(canEmpty || CollectionUtils.isEmpty(sysCurVarDims)){
            return;
        }
        IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
        List<RowColPartition> rowPartition = partitionSetting.getRowPartition();
        // Rows are scanned first; columns only if rows held no system variable.
        boolean hasSysCurMember = checkRowAndColHasSysCurVar(sysCurVarDims, rowPartition);
        if (!hasSysCurMember) {
            List<RowColPartition> colPartition = partitionSetting.getColPartition();
            hasSysCurMember = checkRowAndColHasSysCurVar(sysCurVarDims, colPartition);
        }
        // With no partition using the system variable, the model's list is cleared, so the setting
        // does not outlive its members.
        if (!hasSysCurMember){
            templateModel.getSysCurVarDims().clear();
        }
    }

    /**
     * 检查行列是否含有系统当前维度
     */
    private boolean checkRowAndColHasSysCurVar(List<String> sysCurVarDims, List<RowColPartition> rowPartition ) {
        // True when any partition has, in a dimension listed in sysCurVarDims, a member whose id
        // equals F7Constant.ENTITY_SYSTEM_VAR_ID. Once found, the outer loop stops at its next
        // pass.
        boolean hasSysCurMember = false;
        for (RowColPartition rowColPartition : rowPartition) {
            if (hasSysCurMember) {
                break;
            }
            for (IRowColDimensionEntry rowColDimensionEntry : rowColPartition.getRowColDimensionEntries()) {
                if (sysCurVarDims.contains(rowColDimensionEntry.getDimension().getNumber()) && !hasSysCurMember) {
                    // 存在系统维度变量[Current]
                    for (IDimensionMember member : rowColDimensionEntry.getMembers()) {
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

    /**
     * Reads the "scope" field: an Integer is used as is, a String is parsed, and anything else,
     * null included, gives 10. A non-numeric string throws NumberFormatException.
     */
    @NotNull
    private Integer getScope(Map<String, Object> map) {
        Object scopet;
        Integer scope = 10;
        scopet = map.get("scope");
        if (scopet instanceof Integer) scope = (Integer) scopet;
        else if (scopet instanceof String) scope = Integer.parseInt(scopet.toString());
        return scope;
    }

    /**
     * Rebuilds one area's partitions in the given setting: one RowColPartition per cached tab key,
     * each with an entry per real dimension and members from "<sign>_<tabKey>". Returns true only
     * when a member-property dimension ends with no usable member and empty is not allowed; all
     * other paths return false.
     */
    private boolean fillDimInfo(IPartitionSetting partitionSetting, String panel, List<Map<String, String>> dimtypeMap, Map<String, String> metricDim,
                                Map<Long, List<PropertyObj>> dimPropertys,Long datasetID,boolean canEmpty,boolean needTip) {
        List<RowColPartition> rowColPartition =  new ArrayList<>(10);
        // The new list is attached before it is filled, so the setting sees entries as they are
        // added.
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
                // Metric and Property entries get no dimension entry; metric members are attached
                // to the partition separately below.
                if(key.contains("ebf7_metric_row") || key.contains("ebf7_metric_col") || "Property".equals(type1)) {
                } else {
                    rcde = new DefaultRowColDimensionEntry();
                    pe.add(rcde);
                    String number = dimtype.get("number");
                    dimEntity = new DefaultDimension(Long.valueOf(dimtype.get("id") + ""),
                            dimtype.get("name"), number, Integer.valueOf(dimtype.get("seq")));
                    rcde.setDimension(dimEntity);

                    // Copies the selected properties of this dimension onto its entity.
                    TemplateModelHelper.setDimProperty(dimEntity, dimPropertys);

                    List<IDimensionMember> members = new ArrayList<IDimensionMember>(16);
                    rcde.setMembers(members);
                    // Cache key for this dimension in this partition, e.g.
                    // "dim_ebf7_account_row_rowpart2".
                    String curPartF7Key = getCurPartF7Key(key, tabKey);
                    // 原始维度
                    long dimViewId = getDimViewId(curPartF7Key, number, datasetID);
                    // 类型多选设置
                    String propSettingString = getCachePropSetting(curPartF7Key);
                    if (StringUtils.isNotBlank(propSettingString)) {
                        // The propsetting string ("intersection" or other) is carried into the
                        // model only when set.
                        rcde.setPropSettingString(propSettingString);
                    }
                    Long modelId = getPlugin().getModelId();
                    if (getPageCache().get(curPartF7Key) != null && StringUtils.isNotEmpty(getPageCache().get(curPartF7Key))) {
                        List<Map<String, Object>> dimMaps = SerializationUtils.fromJsonString(getPageCache().get(curPartF7Key), List.class);
                        List<Long> memIds = new ArrayList<>(10);
                        String memModel = dimtype.get("entity") + "";
                        // Entity and non-system dimensions take the branch that understands
                        // property items; other system dimensions take the plain branch.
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
                                // valid turns false only for a property item that resolves to no
                                // member; such items are still added to members but not counted in
                                // memIds.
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
                                        // Property members are first looked up by the item id as a
                                        // property-value id; if none, the id is read as a property
                                        // id, its value is found by dimension, property number and
                                        // item number, and the lookup is retried with that value's
                                        // id.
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
                                            // Names of properties that yielded no member are
                                            // gathered for one error tip.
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
                                // "isexclude" is kept as a flag; only the string "true" marks an
                                // exclusion.
                                dimMember.setExclude("true".equals(map.get("isexclude")));
                                members.add(dimMember);
                                if (valid) {
                                    memIds.add(id);
                                }
                            }
                            // No valid item: an error lists the empty properties (only if any were
                            // recorded), and the method reports failure unless canEmpty.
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
                            // Plain branch: every item is a member; an item with empty type
                            // becomes SysVar when its id equals F7Constant.ENTITY_SYSTEM_VAR_ID,
                            // otherwise Member.
                            memIds = dimMaps.stream().map(mem -> IDUtils.toLong(mem.get("id"))).collect(Collectors.toList());
                            for (Map<String, Object> map : dimMaps) {
                                Integer scope = getScope(map);
                                DefaultDimMember dimMember = new DefaultDimMember(IDUtils.toLong(map.get("id") + ""),
                                        map.get("name") + "", map.get("number") + "", scope);
                                String type = map.get("type") + "";
                                if (StringUtils.isEmpty(type)) {
                                    type = RangeF7PropertyCataEnum.Member.getIndex();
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
                    // Metric members go to the partition of the area holding the metric. This runs
                    // once per dimension entry, each time rebuilding the list from the same cache
                    // key.
                    if ((isMetricInRow != null && isMetricInRow && panel.equalsIgnoreCase("rowpanel")) || (isMetricInRow != null && !isMetricInRow && panel.equalsIgnoreCase("colpanel"))) {
                        List<IMetricDimMmeber> metricmembers = new ArrayList<IMetricDimMmeber>(16);
                        p.setMetricDimMmebers(metricmembers);
                        // Metric cache key is the metric control sign plus "_" plus tab key; the
                        // sign's suffix tells row from column metric.
                        String cacheValue = getPageCache().get(metricDim.get("sign") + "_" + tabKey); // sign 要用来区分 行指标维度还是列指标维度
                        // Without cached metric members the partition keeps an empty metric list.
                        if (cacheValue == null) continue;
                        List<Map<String, Object>> metricMaps = SerializationUtils.fromJsonString(cacheValue, List.class);
                        List<Long> memIds = metricMaps.stream().map(mem -> IDUtils.toLong(mem.get("id"))).collect(Collectors.toList());
                        for (Map<String, Object> map : metricMaps) {
                            IMetricDimMmeber metricmem = new DefaultMetricDimMmeber();
                            metricmem.setId(Long.valueOf(map.get("id") + ""));
                            metricmem.setNumber(map.get("number") + "");
                            metricmem.setName(map.get("name") + "");
                            // Decimal places default to "2" when not set.
                            String decimalnum = (map.get("decimalnum") == null) ? "2" : map.get("decimalnum") + "";
                            metricmem.setDecimalnum(decimalnum);
                            metricmem.setShowNumber(map.get("showNumber") + "");
                            metricmembers.add(metricmem);
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * 获取维度视图ID：优先取页面缓存，否则取数据集下的维度视图
     *
     * @param sign
     * @param dimNumber
     * @param dataSetId
     * @return
     */
    protected long getDimViewId(String sign, String dimNumber, long dataSetId) {
        // Looks up "<sign>viewId" in the page cache first, e.g.
        // "dim_ebf7_account_row_rowpart1viewId". A missing or zero value falls back to the view
        // assigned to the dimension number in the dataset; 0 is returned when neither exists.
        long viewId = 0;
        if (sign != null && getPageCache().get(sign + "viewId") != null) {
            viewId = Long.parseLong(getPageCache().get(sign + "viewId"));
        }
        if (viewId == 0) {
            Map<String, Long> viewGroupViewsByDataSet = getModelCacheHelper()
                    .getViewsByDataSet(dataSetId);
            if (viewGroupViewsByDataSet.containsKey(dimNumber)) {
                viewId = viewGroupViewsByDataSet.get(dimNumber);
            }
        }
        return viewId;
    }

    /**
     * 设置维度视图信息。
     *
     * @param templateModel
     * @param memberTree
     * @param sign
     * @param viewId
     */
    private void setDimensionViews(ITemplateModel templateModel, String memberTree, String sign, Long viewId) {
        // Records a dimension view only for entity, user-defined, change-type and IC member trees;
        // other trees leave the map untouched. An empty view id removes the key, so a reset
        // selection drops a stale view.
        if (templateModel == null || sign == null) {
            return;
        }
        if ("epm_entitymembertree".equals(memberTree)
                || "epm_userdefinedmembertree".equals(memberTree)
                || "epm_changetypemembertree".equals(memberTree)
                || "epm_icmembertree".equals(memberTree)) {
            if (IDUtils.isNotEmptyLong(viewId)) {
                templateModel.getDimemsionViews().put(sign, viewId);
            } else {
                templateModel.getDimemsionViews().remove(sign);
            }
        }
    }

    /**
     * 获取指标位置：行返回true，列返回false，未找到返回null
     */
    private Boolean getMetricPosition() {
        // True when the row metric control exists, false for the column one, null if neither or no
        // dimensions are cached; the row key is checked first.
        Map<String, Map<String, String>> pointEntry = getPointEntry();
        if (pointEntry.isEmpty()) {
            return null;
        }
        Set<String> f7Keys = pointEntry.keySet();
        if (f7Keys.contains("dim_ebf7_metric_row")) {
            return true;
        } else if (f7Keys.contains("dim_ebf7_metric_col")) {
            return false;
        }
        return null;
    }

    public void setFilterDimension() {
        // Offers row and column dimensions as filter candidates, leaving out Property entries.
        SetFilterDimensionPojo setFilterDimensionPojo = new SetFilterDimensionPojo();
        List<Map<String, String>> dimensionNumberNameMapList = getPointEntry("row");
        dimensionNumberNameMapList.addAll(getPointEntry("col"));
        List<Map<String, String>> mapList = dimensionNumberNameMapList.stream().filter(x -> !"Property".equals(x.get("type"))).collect(Collectors.toList());
        ITemplateModel templateModel = getTemplateModel();
        List<String> sysCurVarDims = templateModel.getSysCurVarDims();
        List<String> filterDimensionStringList = templateModel.getFilterDims();
        // System-current dimensions cannot be filters: they are removed from the candidates and,
        // in place, from the model's own filter list.
        if (CollectionUtils.isNotEmpty(sysCurVarDims)) {
            mapList.removeIf(x -> sysCurVarDims.contains(x.get("number")));
            // 移除系统内置版本时期组合中不支持的筛选维度
            filterDimensionStringList.removeAll(sysCurVarDims);
        }
        setFilterDimensionPojo.setDimensionNumberNameMapList(mapList);
        if (CollectionUtils.isNotEmpty(filterDimensionStringList)) {
            setFilterDimensionPojo.setFilterDimensionNumberStringList(filterDimensionStringList);
        }
        // The dialog answer returns to the plugin under "callback_setfilterdim".
        CloseCallBack closeCallBack = new CloseCallBack(getPlugin(), "callback_setfilterdim");
        TemplateProcessHelper.open(getView(), setFilterDimensionPojo, closeCallBack);
    }

    /**
     * 设置维度属性
     *
     * @param suffix
     */
    public void setDimProperty(String suffix) {
        // rangeSign is the localized area label; the row text is the default and the column text
        // replaces it for "col".
        String rangeSign = ResManager.loadKDString("\u884c", "BgTemplatePartitionSettingPlugin_7", "epm-eb-formplugin", new Object[0]);
        if (suffix.equals("col")) {
            rangeSign = ResManager.loadKDString("\u5217", "BgTemplatePartitionSettingPlugin_8", "epm-eb-formplugin", new Object[0]);
        }
        FormShowParameter showParam = null;
        showParam = new FormShowParameter();
        // 获取当前区域内的维度
        List<Map<String, String>> rangeDims = getRangeDim(suffix);
        if (rangeDims.size() == 0) {
            String errStr = ResManager.loadResFormat("\u8bf7\u6309\u8981\u6c42\u586b\u5199\u201c%1\u201d\u7684\u7ef4\u5ea6\u5c5e\u6027\u3002", "BgTemplatePartitionSettingPlugin_28", "epm-eb-formplugin", new Object[]{rangeSign});
            getView().showErrorNotification(errStr);
            return;
        }
        String caption = ResManager.loadResFormat("%1\u7ef4\u5ea6\u5c5e\u6027\u8bbe\u7f6e", "BgTemplatePartitionSettingPlugin_29", "epm-eb-formplugin", new Object[]{rangeSign});
        showParam.setCaption(caption);
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        showParam.setFormId("eb_dimpropertysetting");
        Map<String, Object> params = new HashMap<String, Object>(16);
        params.put("model", this.getPlugin().getModelId());
        params.put("dimMaps", SerializationUtils.toJsonString(rangeDims));
        // Properties already chosen for these dimensions are passed so the dialog opens with them
        // selected; an empty string is sent when there are none.
        List<Map<String, String>> f7Items = getF7itemsByDim(rangeDims, true);
        String propertyMapsCache = "";
        if (f7Items.size() > 0) {
            propertyMapsCache = SerializationUtils.toJsonString(f7Items);
        }
        params.put("propertyMaps", propertyMapsCache);
        showParam.setCustomParams(params);
        showParam.setCustomParam("showMustInput", "false");
        // The dialog answer returns under "propertySetting" and is handled by
        // propertySettingCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(getPlugin(), "propertySetting");
        showParam.setCloseCallBack(closeCallBack);
        getView().showForm(showParam);
    }

    /**
     * 获取指定区域的维度
     *
     * @param suffix
     * @return
     */
    private List<Map<String, String>> getRangeDim(String suffix) {
        // 组织、科目及自定义维度的成员树类型
        List<String> needDims = Arrays.asList("epm_entitymembertree", "epm_accountmembertree", "epm_userdefinedmembertree");
        // The area suffix ("row", "col" or "page") selects entries through getPointEntry, then the
        // member-tree filter keeps the three qualifying kinds.
        List<Map<String, String>> pointEntry = getPointEntry(suffix);
        List<Map<String, String>> rangeDims = pointEntry.stream().filter(map -> needDims.contains(map.get("entity"))).collect(Collectors.toList());
        return rangeDims;
    }

    /**
     * 根据给定维度，从缓存的属性选择中过滤出属性项
     *
     * @param curDims
     * @param isExists
     * @return
     */
    private List<Map<String, String>> getF7itemsByDim(List<Map<String, String>> curDims, Boolean isExists) {
        // Reads the cached property selection and filters it by the given dimensions; callers pass
        // true to get the items of those dimensions and false to get the rest. Empty when nothing
        // is cached.
        List<Map<String, String>> curF7Items = new ArrayList<>(16);
        String propertyMapsCache = getPageCache().get("CacheDimPropertySelected");
        if (!StringUtils.isEmpty(propertyMapsCache)) {
            List<Map<String, String>> allF7Items = SerializationUtils.fromJsonString(propertyMapsCache, List.class);
            curF7Items = TemplateHelper.filterF7itemsByDim(allF7Items, curDims, isExists);
        }

        return curF7Items;
    }

    public void switchRowColPart(String selectedPartKey) {
        // Any partition key containing "row" reloads the row labels; every other key reloads the
        // column labels.
        String rowColPanel = selectedPartKey.contains("row") ? "rowpanel" : "colpanel";
        initRowColDimData("rowpanel".equals(rowColPanel));
    }

    /**
     * 删除分区
     *
     * @param isRowPart
     * @param toDelPartKey
     */
    public void delRowColPart(boolean isRowPart, String toDelPartKey) {
        String tabControlKey = isRowPart ? "rowtabap" : "coltabap";
        List<String> tabKeys = getRowColPartTabKeys(isRowPart);
        Tab tab = (Tab) getPlugin().getControl(tabControlKey);
        // The key must name a partition (contain "part"), and at least one partition must remain;
        // either failure shows a tip and changes nothing.
        if (StringUtil.isEmptyString(toDelPartKey) || !toDelPartKey.contains("part")) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u5206\u533a\uff0c\u518d\u8fdb\u884c\u64cd\u4f5c\u3002", "ReportQueryDesigner_15", "epm-eb-formplugin", new Object[0]));
            return;
        }
        if (tabKeys.size() <= 1) {
            getView().showTipNotification(ResManager.loadResFormat("\u8bf7\u4fdd\u7559\u81f3\u5c11%1\u4e2a\u5206\u533a\uff0c\u65e0\u6cd5\u7ee7\u7eed\u5173\u95ed\u3002", "ReportQueryDesigner_16", "epm-eb-formplugin", 1));
            return;
        }
        // Order: remove the tab control, drop the key, delete the stored partition record, flag
        // "partChange", rebuild the tabs from the remaining keys, then clear the deleted
        // partition's caches and save the key list.
        tab.deleteControls(new String[]{toDelPartKey});
        tabKeys.remove(toDelPartKey);

        TemplateHelper.deleteTemplatePartByNumber(getPlugin().getModelId(), getTemplateModel().getTemplateBaseInfo().getId(), toDelPartKey);
        getPageCache().put("partChange", "true");
        // 按剩余的分区重建tab页
        toAddNewTab(tabKeys, isRowPart);
        clearCurPartCache(toDelPartKey);
        cachePartTabKeys(isRowPart, tabKeys);
        // Read-only member settings of the deleted partition are dropped so they cannot apply to a
        // later partition.
        clearPartReadOnlyCache(toDelPartKey);
        refreshByAuto();
    }

    // 清理当前分区所有过滤条件下的只读成员缓存
    public void clearPartReadOnlyCache(String toDelPartKey) {
        // Read-only settings are a Base64-serialized list; nothing to do when none are cached.
        String readOnlyInfo = getPageCache().get("readonly_member_map");
        if (readOnlyInfo == null) {
            return;
        }
        List<TemplateRowColReadOnlySettingPojo> pojoList = (List<TemplateRowColReadOnlySettingPojo>) SerializationUtils.deSerializeFromBase64(readOnlyInfo);
        pojoList.removeIf(p -> StringUtil.equals(p.getPartNumber(), toDelPartKey));
        getPageCache().put("readonly_member_map", SerializationUtils.serializeToBase64(pojoList));
    }

    public void refreshByAuto() {
        // "delayrefresh" lets the user postpone redraws. When off, a silent, non-empty write-back
        // is tried; only on success is the spreadsheet refreshed and the "partChange" and
        // data-changed flags reset. On failure both flags stay set.
        boolean delayRefresh = (boolean) getModel().getValue("delayrefresh");
        if (!delayRefresh) {
            if (fillBack2TemplateModel(false, false)) {
                getPlugin().refreshSpread();
                getPageCache().remove("partChange");
                getModel().setDataChanged(false);
            }
        }
    }

    public void addRowColPart(boolean isRow) {
        // 行或列分区的tab页key集合
        List<String> allRowOrColTabKeys = getRowColPartTabKeys(isRow);
        // 添加一个分区，复制最后一个分区的内容
        String lastPartKey = allRowOrColTabKeys.get(allRowOrColTabKeys.size() - 1);
        String templateArea = isRow ? TemplateAreaEnum.ROW.getNumber() : TemplateAreaEnum.COL.getNumber();
        Long modelId = getPlugin().getModelId();
        Long templateId = getTemplateModel().getTemplateBaseInfo().getId();
        // 新增templatePart并生成key
        TemplatePartPojo templatePartPojo = TemplateHelper.addTemplatePart(modelId, templateId, templateArea);
        getPageCache().put("partChange", "true");
        String newPartKey = templatePartPojo.getNumber();
        allRowOrColTabKeys.add(newPartKey);
        // 根据keys添加分区
        toAddNewTab(allRowOrColTabKeys, isRow);
        cachePartTabKeys(isRow, allRowOrColTabKeys);
        // 复制维度视图信息，维度属性，维度本身信息，维度过滤的成员信息一同复制
        updateRowColPartAfterAddPart(isRow, newPartKey, lastPartKey);
        // Reloads labels, since the rebuilt tabs may select a different current partition.
        loadPartitionData();
        refreshByAuto();
    }

    /**
     * 添加一个新的分区后，从上一分区复制缓存信息到新分区
     *
     * @param isRowPart
     * @param newPartKey
     * @param lastPartKey
     */
    public void updateRowColPartAfterAddPart(boolean isRowPart, String newPartKey, String lastPartKey) {
        // 新分区要复制老分区的属性
        List<String> lastPartF7Keys = getCurPartF7Keys(lastPartKey);
        // For every control key of the last partition a new key is made by replacing the partition
        // key, e.g. "dim_ebf7_account_row_rowpart1" becomes "dim_ebf7_account_row_rowpart2".
        // String.replace changes every occurrence of the old key.
        List<String> newPartF7Keys = new ArrayList<>(10);
        for (String lastPartF7Key : lastPartF7Keys) {
            // 生成新key
            String newPartF7Key = lastPartF7Key.replace(lastPartKey, newPartKey);
            // 复制属性设置
            cachePropSetting(newPartF7Key, getCachePropSetting(lastPartF7Key));

            // 所有的f7key
            newPartF7Keys.add(newPartF7Key);

            // 复制f7选择信息
            String cacheValue = getPageCache().get(lastPartF7Key);
            // Members are copied only when some were chosen; the view id is read through
            // getDimViewId, so a dataset default view is written as an explicit "viewId" for the
            // new key.
            if (StringUtils.isNotEmpty(cacheValue)) {
                List<Map<String, String>> dimMaps = (List<Map<String, String>>) SerializationUtils.fromJsonString(cacheValue, List.class);
                if (CollectionUtils.isNotEmpty(dimMaps)) {
                    // 拷贝维度视图信息
                    Map<String, String> map = dimMaps.get(0);
                    String number = map.get("number");
                    getPageCache().put(newPartF7Key, cacheValue);
                    long dimViewId = getDimViewId(lastPartF7Key, number, getTemplateModel().getTemplateBaseInfo().getDatasetID());
                    if (IDUtils.isNotNull(dimViewId)) {
                        cacheCurPartDimViewId(newPartF7Key, dimViewId);
                    }
                }
            }
        }
        // 缓存新分区f7的Key信息
        cacheCurPartF7Keys(newPartKey, newPartF7Keys);
    }

    /**
     * 重建分区Tab页
     *
     * @param rowColPartTabKeys
     * @param isRowPart         是否行分区
     */
    private void toAddNewTab(List<String> rowColPartTabKeys, boolean isRowPart) {
        // Builds fresh tab metadata, one page per key in list order, and pushes it to the client,
        // which replaces the existing tab pages.
        Tab tabEdit = (Tab) getPlugin().getControl("coltabap");
        if (isRowPart) {
            tabEdit = (Tab) getPlugin().getControl("rowtabap");
        }
        TabAp tabap = new TabAp();
        tabap.setKey(tabEdit.getKey());
        tabap.setGrow(0);
        for (int i = 0; i < rowColPartTabKeys.size(); i++) {
            String tabKey = rowColPartTabKeys.get(i);
            TabPageAp page = createNewTabPageAp(tabKey, isRowPart, i + 1, rowColPartTabKeys.size());
            tabap.getItems().add(page);
        }
        Map<String, Object> features = tabap.createControl();
        Map<String, Object> busyTips = new HashMap(1);
        // The busy tip is given only in the zh_CN locale.
        busyTips.put("zh_CN", ResManager.loadKDString("\u6570\u636e\u52a0\u8f7d\u4e2d\uff0c\u8bf7\u7a0d\u4faf\u3002", "ReportQueryProcess_52", "epm-eb-formplugin", new Object[0]));
        features.put("busyTip", busyTips);
        getView().updateControlMetadata(tabap.getKey(), features);

        // The cached current tab of this axis is reselected when it still exists; otherwise the
        // last tab is selected, which after addRowColPart is the new one.
        String currentColTab = getPageCache().get("currentColTab");
        if (isRowPart) {
            currentColTab = getPageCache().get("currentRowTab");
        }
        if (StringUtils.isNotEmpty(currentColTab)
                && rowColPartTabKeys.contains(currentColTab)) {
            // 选中缓存的当前tab页
            tabEdit.selectTab(currentColTab);
            tabEdit.activeTab(currentColTab);
        } else {
            tabEdit.selectTab(rowColPartTabKeys.get(rowColPartTabKeys.size() - 1));
            tabEdit.activeTab(rowColPartTabKeys.get(rowColPartTabKeys.size() - 1));
        }
        // Tabs can be closed only when more than one exists, matching the guard in delRowColPart.
        Map<String, Object> closeMap = new HashMap(16);
        closeMap.put("closable", rowColPartTabKeys.size() > 1);
        rowColPartTabKeys.forEach(key -> getView().updateControlMetadata(key, closeMap));
    }

    /**
     * 创建Tab页
     *
     * @param tabKey
     * @param isRowPart
     * @param index
     * @param tabCount
     * @return
     */
    private TabPageAp createNewTabPageAp(String tabKey, boolean isRowPart, int index, int tabCount) {
        // The title defaults to the localized column or row area label, and a stored partition
        // name, when found, replaces it.
        String part = ResManager.loadKDString("\u5217\u533a", "IReportQueryDesigner_01", "epm-eb-formplugin", new Object[0]);
        if (isRowPart) {
            part = ResManager.loadKDString("\u884c\u533a", "IReportQueryDesigner_02", "epm-eb-formplugin", new Object[0]);
        }

        ITemplateModel templateModel = getTemplateModel();
        TemplatePartPojo templatePartPojo = TemplateHelper.queryTemplatePartByNumber(templateModel.getModelId(), templateModel.getTemplateBaseInfo().getId(), tabKey);
        if (templatePartPojo != null) {
            part = templatePartPojo.getName();
        }

        TabPageAp page = new TabPageAp();
        page.setKey(tabKey);
        page.setName(new LocaleString(part));
        return page;
    }

    public void closeCallBackBySetFilterDim(ClosedCallBackEvent evt) {
        if (evt.getReturnData() == null) {
            return;
        }
        // Only a non-empty string answer is processed; anything else leaves filters unchanged.
        if (!(evt.getReturnData() instanceof String) || !kd.epm.eb.common.utils.StringUtils.isNotEmpty((String) evt.getReturnData())) {
            return;
        }
        String returnData = (String) evt.getReturnData();
        List<String> filterDimensionNumberStringList = (List<String>) SerializationUtils.fromJsonString(returnData, List.class);
        // A permissive write-back runs first so current selections are in the model before the
        // filter list is set.
        fillBack2TemplateModel(false, true);
        ITemplateModel templateModel = getTemplateModel();
        // An empty list clears the filters by setting null.
        if (filterDimensionNumberStringList != null && filterDimensionNumberStringList.size() > 0) {
            templateModel.setFilterDims(filterDimensionNumberStringList);
        } else {
            templateModel.setFilterDims(null);
        }
        cacheTemplateModel();
        // Rebuilding the panels updates the filter icons.
        buildTemplateDimPanel(false);
    }

    /**
     * Handles the property dialog answer, a map with "f7items" (chosen properties) and "dims" (the
     * dimensions shown); a missing answer or no dimensions changes nothing.
     */
    public void propertySettingCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }

        if (closedCallBackEvent.getReturnData() instanceof Map) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            List<Map<String, String>> returnF7items = (List<Map<String, String>>) returnData.get("f7items");
            List<Map<String, String>> dims = (List<Map<String, String>>) returnData.get("dims");
            if (dims == null || dims.size() == 0) {
                return;
            }
            List<Map<String, String>> allF7items = new ArrayList<>(16);
            // 取缓存中不属于本次弹窗维度的属性
            allF7items = getF7itemsByDim(dims, Boolean.FALSE);
            // Starts from cached properties of other dimensions and adds the returned ones, so
            // choices for other areas survive.
            allF7items.addAll(returnF7items);

            // The area comes from the first returned dimension; without it nothing is saved.
            String panel = dims.get(0).get("panel");
            // 如果区域为空不保存
            if (StringUtils.isEmpty(panel)) {
                log.info("return panel is null");
                return;
            }

            this.getModel().getDataEntity();
            // 取所有点中的维度/科目属性出来
            Map<String, Map<String, String>> allSource = getPointEntry();
            // all and allSource are the same deserialized map; edits to it are written back to
            // "allPoint" at the end.
            Map<String, Map<String, String>> all = allSource;
            // Drops Property entries the user unselected, from the map and from the item list.
            removeProperty2All(allF7items, panel, all, returnF7items);

            // With no properties left the cached selection is removed entirely.
            if (allF7items == null || allF7items.size() <= 0) {
                getPageCache().remove("CacheDimPropertySelected");
            } else {
                allF7items = allF7items.stream().distinct().collect(Collectors.toList());
                // 把选中的属性加入all
                Map<String, String> f7item;
                for (int i = 0; i < allF7items.size(); i++) {
                    f7item = allF7items.get(i);
                    if (CollectionUtils.isNotEmpty(returnF7items)) {
                        // Each kept property is added to the dimension map for this area when the
                        // dialog returned any properties.
                        DynamicTemplateDesignerHelper.getInstance().addSelProperty2All(panel, all, f7item);
                    }
                }
                allF7items.addAll(returnF7items);
                // 缓存弹窗值
                allF7items = allF7items.stream().distinct().collect(Collectors.toList());
                String f7dimPropertyJson = SerializationUtils.toJsonString(allF7items);
                getPageCache().put("CacheDimPropertySelected", f7dimPropertyJson);
            }
            // Writes the map and rebuilds fields and panels so added or removed property controls
            // appear.
            getPageCache().put("allPoint", SerializationUtils.toJsonString(all));
            this.bindCtrlMapping();
            this.loadDimPanelData();
        }
    }

    private void removeProperty2All(List<Map<String, String>> allF7items, String panel, final Map<String, Map<String, String>> all, List<Map<String, String>> returnInfo) {
        if (allF7items == null || all == null) {
            return;
        }
        // Panel name maps to an area suffix; anything other than a column or page panel counts as
        // row.
        String suffix = "row";
        if ("colpanel".equals(panel) || "coldimpanel".equals(panel)) {
            suffix = "col";
        } else if ("pagepanel".equals(panel) || "pagedimpanel".equals(panel)) {
            suffix = "page";
        }
        List<Map<String, String>> rangeDims = getRangeDim(suffix);
        // Properties currently selected for this area's dimensions are the candidates to remove.
        List<Map<String, String>> selF7Items = getF7itemsByDim(rangeDims, true);
        Set<String> removePropertyNumbers = new HashSet<>(16);
        Set<String> allF7itemNumbers = allF7items.stream().map(e -> e.get("number")).collect(Collectors.toSet());
        for (Map<String, String> selF7Item : selF7Items) {
            // With nothing returned, every candidate is removed; otherwise one is removed when it
            // is absent from the returned list or from allF7items. Example: selected {P1,P2},
            // returned {P1} gives removal of P2.
            if (CollectionUtils.isEmpty(returnInfo)) {
                removePropertyNumbers.add(selF7Item.get("number"));
                continue;
            }
            Optional<Map<String, String>> first = returnInfo.stream().filter(x -> x.get("number").equals(selF7Item.get("number"))).findFirst();
            if (!first.isPresent() || !allF7itemNumbers.contains(selF7Item.get("number"))) {
                removePropertyNumbers.add(selF7Item.get("number"));
            }
        }
        Map<String, String> needRemoveKey = new HashMap<>(16);
        for (Map.Entry<String, Map<String, String>> stringMapEntry : all.entrySet()) {
            // Only Property entries whose number is in the removal set are dropped from the
            // dimension map; matching items are also dropped from allF7items.
            if ("Property".equals(stringMapEntry.getValue().get("type")) && removePropertyNumbers.contains(stringMapEntry.getValue().get("number"))) {
                needRemoveKey.put(stringMapEntry.getKey(), stringMapEntry.getValue().get("number"));
            }
        }
        if (!needRemoveKey.isEmpty()) {
            for (Map.Entry<String, String> entry : needRemoveKey.entrySet()) {
                all.remove(entry.getKey());
                if (CollectionUtils.isNotEmpty(allF7items)) {
                    List<Map<String, String>> needRemove = new ArrayList<>(16);
                    for (Map<String, String> allF7item : allF7items) {
                        if (entry.getValue().equals(allF7item.get("number"))) {
                            needRemove.add(allF7item);
                        }
                    }
                    allF7items.removeAll(needRemove);
                }
            }
        }
    }

    private String getDimNumByCtrlKey(String ctrlKey) {
        String dimNum = "";
        // Maps the control key's base part to a dimension number through the helper map; an
        // unknown key gives "".
        Map<String, String> baseKeyMap = DynamicTemplateDesignerHelper.getInstance().getAllF7Map(this.getPlugin().getModelId(), this.getTemplateModel().getTemplateBaseInfo().getDatasetID(), true);
        String baseCtrlKey = ReportQueryHelper.getF7BaseKey(ctrlKey);
        if (baseKeyMap.containsKey(baseCtrlKey)) {
            dimNum = baseKeyMap.get(baseCtrlKey);
        }
        return dimNum;
    }

    /**
     * 处理维度拖拽事件
     *
     * @param e 拖拽事件参数
     */
    public void doDropEvent(CustomEventArgs e) {
        // 获取拖拽数据
        String eventArgs = e.getEventArgs();
        // The event text decodes to [target, source]: where the field was dropped and which field
        // was dragged.
        String[] msg = ReportDesignerUtils.translateMessage(eventArgs);
        // 滴放目标，也就是我要移到哪里去
        String target = msg[0];
        // 拖拽源，也就是我自己
        String source = msg[1];
        getView().showLoading(new LocaleString(ResManager.loadKDString("处理中...", "TemplateDimInfoAction_5", "epm-eb-formplugin", new Object[0])));
        // Only sources the helper accepts are moved; the loading mask is hidden in every case.
        if (DynamicTemplateDesignerHelper.getInstance().checkControlKey(source)) {
            // After the move, fields are rebound and panels, labels and spreadsheet refreshed in
            // that order.
            interChange(target, source);
            bindCtrlMapping();
            loadDimPanelData();
            loadPartitionData();
            this.refreshByAuto();
        }
        getView().hideLoading(true);
    }

    private void interChange(String target, String source) {
        String sourcePanel = "";
        String dimNumber = "";
        Map<String, Map<String, String>> dimMap = getPointEntry();
        // Source panel and dimension number come from the cached entry; an unknown source leaves
        // them empty and no move happens.
        if (dimMap.containsKey(source)) {
            sourcePanel = dimMap.get(source).get("panel");
            dimNumber = dimMap.get(source).get("number");
        }
        // Dropping on another field makes that field the anchor and its panel the target; dropping
        // on a parent panel is treated as dropping on its dimension panel.
        boolean targetIsF7Control = target.startsWith("dim_ebf7_") || target.startsWith("eb_customproperty");
        String targetControl = targetIsF7Control ? target : null;
        target = targetIsF7Control ? dimMap.get(target).get("panel") : target;
        target = target.equals("rowparentpanel") ? "rowdimpanel" : target;
        target = target.equals("colparentpanel") ? "coldimpanel" : target;
        // Property controls start with "eb_customproperty"; they may only be reordered within
        // their area.
        boolean isProp = source.startsWith("eb_customproperty");
        if (!kd.bos.util.StringUtils.isEmpty(sourcePanel) && !kd.bos.util.StringUtils.isEmpty(target)) {
            // Parent panels are derived from the key suffixes and compared, so keys and panel
            // names of one area count as the same place.
            String sourceOwner = this.getParentPanel(source);
            String soruceParent = this.getParentPanel(sourcePanel);
            String parentPanel = this.getParentPanel(target);
            // 如果所属区域相同则交换顺序即可
            if (sourcePanel.equals(target) || sourceOwner.equals(parentPanel) || soruceParent.equals(parentPanel)) {
                // Same area with an anchor: source and anchor swap places in the ordered map.
                // Example: [A, S, B, T] with source S on anchor T becomes [A, T, B, S]; the
                // isForward test covers either order.
                Map<String, String> sourceF7Key = dimMap.get(source);
                Map<String, Map<String, String>> newDimMap = new LinkedHashMap<>(16);
                if (targetControl != null) {
                    Map<String, String> targetF7Key = dimMap.get(targetControl);
                    // 字段对换位置
                    String firstFindKey = null;
                    for (Map.Entry<String, Map<String, String>> stringMapEntry : dimMap.entrySet()) {
                        if (stringMapEntry.getKey().equals(source) || stringMapEntry.getKey().equals(targetControl)) {
                            firstFindKey = stringMapEntry.getKey();
                            break;
                        }
                    }
                    boolean isForward = targetControl.equals(firstFindKey);
                    dimMap.forEach((dim, dimInfo) -> {
                        if (isForward) {
                            if (targetControl.equals(dim)) {
                                newDimMap.put(source, sourceF7Key);
                            } else if (source.equals(dim)) {
                                newDimMap.put(targetControl, targetF7Key);
                            } else {
                                newDimMap.put(dim, dimInfo);
                            }
                        } else {
                            if (source.equals(dim)) {
                                newDimMap.put(targetControl, targetF7Key);
                            } else if (targetControl.equals(dim)) {
                                newDimMap.put(source, sourceF7Key);
                            } else {
                                newDimMap.put(dim, dimInfo);
                            }
                        }
                    });
                    dimMap.clear();
                    dimMap.putAll(newDimMap);
                } else {
                    // Same area dropped on the panel: the source is moved to the end.
                    dimMap.remove(source);
                    dimMap.put(source, sourceF7Key);
                }
            } else if (isProp) {
                // A property dropped in another area only shows a tip.
                getView().showTipNotification(ResManager.loadKDString("属性不允许单独移动到其它区域。", "TemplateDimInfoAction_4", "epm-eb-formplugin", new Object[0]));
                return;
            } else if ("pagepanel".equals(target) || "pagedimpanel".equals(target) && !isProp) {
                // To the page area: key becomes "<base>_page", row/column partition caches of the
                // source are cleared, and the dimension leaves the filter list.
                String baseF7Key = ReportQueryHelper.getCtrlKeyPrefix(source);
                String f7Key = baseF7Key + "_" + "page";
                updataDimMap(f7Key, source, target, dimMap, targetControl);
                this.updateRowColPartAfterMoveOut(source);
                updatedimWhenPanelChange(f7Key, getTemplateModel().getFilterDims());
            } else if ("pagedimpanel".equals(sourceOwner) && ("rowdimpanel".equals(target) || "coldimpanel".equals(target)) && !isProp) {
                // 过滤区域移入轴区
                String suffix = "rowdimpanel".equals(target) ? "row" : "col";
                // From page to row or column: new key "<base>_row" or "<base>_col".
                String baseF7Key = ReportQueryHelper.getCtrlKeyPrefix(source);
                String f7Key = baseF7Key + "_" + suffix;
                Map<String, String> dimInfoMap = dimMap.get(source);
                // If a formula exists for the dimension, the user confirms first; the confirm id
                // carries target and dimension number, and clearFormula later replays the drop
                // with isFromCallBack set so this check is skipped.
                if (dimInfoMap != null
                        && TemplateFormulaUtil.hasSetFormula(this.getTemplateModel().getFormulaMap(), dimInfoMap.get("number"))
                        && !isFromCallBack) {
                    String showMsg = TemplateFormulaUtil.getInstance().getShowMsg(getTemplateModel(), dimNumber);
                    getView().showConfirm(showMsg, MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("clearFormular_" + "entityPageView" + target + '!' + dimNumber, getPlugin()));
                    return;
                }
                // The stored panel is the short "rowpanel"/"colpanel" name.
                updataDimMap(f7Key, source, target.contains("row") ? "rowpanel" : "colpanel", dimMap, targetControl);
                // New partition keys are registered; the dimension also leaves the hidden list.
                this.updateRowColPartAfterMoveIn(f7Key);
                updatedimWhenPanelChange(f7Key, getTemplateModel().getHideDimStringList());
            } else if (!isProp && (("rowdimpanel".equals(sourceOwner) && "coldimpanel".equals(target))
                    || ("coldimpanel".equals(sourceOwner) && "rowdimpanel".equals(target)))) {
                // Between row and column: the new key is registered in target partitions and the
                // old key removed from source partitions.
                String suffix = "rowdimpanel".equals(target) ? "row" : "col";
                String baseF7Key = ReportQueryHelper.getCtrlKeyPrefix(source);
                String f7Key = baseF7Key + "_" + suffix;
                updataDimMap(f7Key, source, target, dimMap, targetControl);
                this.updateRowColPartAfterMoveIn(f7Key);
                this.updateRowColPartAfterMoveOut(source);
            }
        }
        // Persists the new map, the base-key mapping, the per-area field lists and read-only
        // cleanup after every kind of move.
        setAllDimCtrlCache(dimMap);
        setAllDimCache(dimMap);
        clearDimReadOnlyCache(source, target, sourcePanel, dimNumber);
    }

    public void clearDimReadOnlyCache(String source, String target, String sourcePanel, String dimNumber) {
        // Nothing to clear without read-only settings or without a known dimension.
        String readOnlySetting = this.getPageCache().get("readonly_member_map");
        if (kd.epm.eb.common.utils.StringUtils.isEmpty(readOnlySetting)) {
            return;
        }
        if (kd.epm.eb.common.utils.StringUtils.isEmpty(dimNumber)) {
            return;
        }
        // Settings are kept when the dimension stays in its area or comes from the page area; only
        // a move between other areas clears them.
        String sourceOwner = this.getParentPanel(source);
        String soruceParent = this.getParentPanel(sourcePanel);
        String parentPanel = this.getParentPanel(target);
        // 只有维度移出过滤区以外的其它区域时才清除该维度的只读设置
        if (sourcePanel.equals(target) || sourceOwner.equals(parentPanel) || soruceParent.equals(parentPanel) || "pagedimpanel".equals(sourcePanel)) {
            return;
        }
        List<TemplateRowColReadOnlySettingPojo> readOnlySettingPojoList = (List<TemplateRowColReadOnlySettingPojo>) SerializationUtils.deSerializeFromBase64(readOnlySetting);
        // The dimension's read-only conditions are removed from every partition's setting, then
        // the list is written back.
        readOnlySettingPojoList.forEach(pojo -> {
            Map<String, List<MemberCondition>> readOnlyInfoMap = pojo.getReadOnlyInfoMap();
            readOnlyInfoMap.remove(dimNumber);
            pojo.setReadOnlyInfoMap(readOnlyInfoMap);
        });
        this.getPageCache().put("readonly_member_map", SerializationUtils.serializeToBase64(readOnlySettingPojoList));
    }

    /**
     * 维度移到其它面板后，从给定的维度编码列表中移除该维度
     *
     * @param f7Key       维度控件标识
     * @param filterDims  维度编码列表
     */
    public void updatedimWhenPanelChange(String f7Key, List<String> filterDims) {
        // Removes, in place, the dimension of the control key from the given list; an unknown key
        // or empty list changes nothing.
        String dimNumByCtrlKey = this.getDimNumByCtrlKey(f7Key);
        if (StringUtils.isNotEmpty(dimNumByCtrlKey)) {
            if (CollectionUtils.isNotEmpty(filterDims)) {
                filterDims.remove(dimNumByCtrlKey);
            }
        }
    }

    /**
     * 拖离源删掉分页信息
     */
    public void updateRowColPartAfterMoveOut(String F7Key) {
        // Keys ending in "_row" use row partitions, all others column partitions. In each,
        // "<key>_<tab>" is dropped from the tab's key list and its member cache removed.
        boolean isRow = F7Key.endsWith("_row");
        List<String> tabKeys = getRowColPartTabKeys(isRow);
        for (String tabKey : tabKeys) {
            List<String> curPartF7Keys = getCurPartF7Keys(tabKey);
            String curPartF7Key = getCurPartF7Key(F7Key, tabKey);
            curPartF7Keys.removeIf(e -> e.equals(curPartF7Key));
            cacheCurPartF7Keys(tabKey, curPartF7Keys);
            getPageCache().remove(curPartF7Key);
        }
    }

    /**
     * 拖至目标区添加分页信息
     */
    public void updateRowColPartAfterMoveIn(String F7Key) {
        // Appends "<key>_<tab>" to every partition of the target axis; no members are cached, so
        // labels stay blank until chosen.
        boolean isRow = F7Key.endsWith("_row");
        List<String> tabKeys = getRowColPartTabKeys(isRow);
        for (String tabKey : tabKeys) {
            String newPartF7Key = getCurPartF7Key(F7Key, tabKey);
            List<String> curPartF7Keys = getCurPartF7Keys(tabKey);
            curPartF7Keys.add(newPartF7Key);
            cacheCurPartF7Keys(tabKey, curPartF7Keys);
        }
    }

    /**
     * Groups control keys by suffix and stores them as "pagedimFields", "rowdimFields" and
     * "coldimFields".
     */
    private void setAllDimCache(Map<String, Map<String, String>> allDimMap) {
        /** 将各拖拽区域维度归入集合 */
        List<String> pageFields = new ArrayList<>(16);
        List<String> rowFields = new ArrayList<>(16);
        List<String> colFields = new ArrayList<>(16);
        String f7Key;
        for (Map.Entry<String, Map<String, String>> entry : allDimMap.entrySet()) {
            Map<String, String> map = entry.getValue();
            f7Key = map.get("sign");
            String suffix = ReportQueryHelper.getCtrlKeySuffix(f7Key);
            switch (suffix) {
                case "page":
                    pageFields.add(f7Key);
                    break;
                case "row":
                    rowFields.add(f7Key);
                    break;
                case "col":
                    colFields.add(f7Key);
                    break;
                default:
                    break;
            }
        }

        /** 拖拽区域拖拽赋值 */
        setFieldCache("coldim", colFields);
        setFieldCache("rowdim", rowFields);
        setFieldCache("pagedim", pageFields);
    }

    private void setFieldCache(String type, List<String> fields) {
        // An empty group removes its cache entry instead of storing "[]".
        if (fields.size() > 0) {
            String fieldsJson = SerializationUtils.toJsonString(fields);
            this.getPageCache().put(type + "Fields", fieldsJson);
        } else {
            this.getPageCache().remove(type + "Fields");
        }
    }

    private void setAllDimCtrlCache(Map<String, Map<String, String>> ctlsMap) {
        // The map is saved under "allPoint" and the base-key mapping is rebuilt from its keys.
        getPageCache().put("allPoint", SerializationUtils.toJsonString(ctlsMap));
        setBaseF7Mapping(ctlsMap);
    }

    private void setBaseF7Mapping(Map<String, Map<String, String>> allDimMap) {
        // Maps each key's prefix to the full key under "f7_basemapping_cache"; a later key with
        // the same prefix replaces an earlier one.
        Map<String, String> allDimCtrlMap = new LinkedHashMap<>(16);
        Set<String> f7CtrlSet = allDimMap.keySet();
        for (String f7Ctrl : f7CtrlSet) {
            String baseF7Key = ReportQueryHelper.getCtrlKeyPrefix(f7Ctrl);
            allDimCtrlMap.put(baseF7Key, f7Ctrl);
        }
        getPageCache().put("f7_basemapping_cache", SerializationUtils.toJsonString(allDimCtrlMap));
    }

    /**
     * 获取模板上角行列当前选中的分区
     */
    public String getCurRowColTabKey(boolean isRowPartTab) {
        // Reads the selected tab of the row or column tab control; may be null before a tab
        // exists.
        if (isRowPartTab) {
            Tab tab = (Tab) getPlugin().getControl("rowtabap");
            return tab.getCurrentTab();
        } else {
            Tab tab = (Tab) getPlugin().getControl("coltabap");
            return tab.getCurrentTab();
        }
    }

    /**
     * 获取缓存的行列所有的分区Key
     */
    public List<String> getRowColPartTabKeys(boolean isRow) {
        // Returns a new deserialized list, empty when nothing is cached; changes reach the cache
        // only through cachePartTabKeys.
        List<String> allTabKeys = new ArrayList<>(10);
        String allPartTabKeys = getPageCache().get("all_col_part_keys");
        if (isRow) {
            allPartTabKeys = getPageCache().get("all_row_part_keys");
        }
        if (allPartTabKeys != null) {
            allTabKeys = SerializationUtils.fromJsonString(allPartTabKeys, List.class);
        }
        return allTabKeys;
    }

    /**
     * 清理当前角行某个分区缓存
     */
    public void clearCurPartCache(String currentTab) {
        // Clears the view id and property setting of every key of the partition, then the member
        // caches themselves.
        List<String> curPartF7Keys = getCurPartF7Keys(currentTab);
        if (CollectionUtils.isNotEmpty(curPartF7Keys)) {
            for (String curPartF7Key : curPartF7Keys) {
                // 清理旧的allDim
                clearCurPartDimViewId(curPartF7Key);
                // 清理分区 属性缓存
                clearPropSetting(curPartF7Key);
            }
        }
        getPageCache().batchRemove(curPartF7Keys);
    }

    /**
     * 缓存角行列部分
     */
    public void cachePartTabKeys(boolean isRow, List<String> tabKeys) {
        if (isRow) {
            getPageCache().put("all_row_part_keys", SerializationUtils.toJsonString(tabKeys));
        } else {
            getPageCache().put("all_col_part_keys", SerializationUtils.toJsonString(tabKeys));
        }
    }

    /**
     * 获取当前分区缓存的维度F7Key
     */
    public List<String> getCurPartF7Keys(String partTabKey) {
        // The tab key itself is the cache key for the JSON list of that partition's control keys;
        // an empty list is returned when absent.
        String cache = getPageCache().get(partTabKey);
        if (cache != null) {
            return SerializationUtils.fromJsonString(cache, List.class);
        }
        return new ArrayList<>(10);
    }

    /**
     * 构建当前分区某个拖拽F7Key
     */
    public String getCurPartF7Key(String key, String tabKey) {
        // Example: "dim_ebf7_account_col" and "colpart2" give "dim_ebf7_account_col_colpart2".
        return key + "_" + tabKey;
    }

    /**
     * 缓存当前分区的维度F7Key
     */
    public void cacheCurPartF7Keys(String partTabKey, List<String> curPartF7Keys) {
        getPageCache().put(partTabKey, SerializationUtils.toJsonString(curPartF7Keys));
    }

    private void cacheCurPartDimViewId(String curPartCacheF7Key, Object viewId) {
        // Stored as "<key>viewId" with no separator; a null id writes nothing.
        if (viewId != null) {
            getPageCache().put(curPartCacheF7Key + "viewId", String.valueOf(viewId));
        }
    }

    private void clearCurPartDimViewId(String curPartCacheF7Key) {
        getPageCache().remove(curPartCacheF7Key + "viewId");
    }

    /**
     * 缓存维度的属性设置
     */
    public void cachePropSetting(String curPartCacheF7Key, Object propSettingObject) {
        // Stored as "<key>_propsetting"; getCachePropSetting and clearPropSetting use the same
        // key.
        getPageCache().put(curPartCacheF7Key + "_" + "propsetting", ObjUtils.getString(propSettingObject));
    }

    /**
     * 清理维度的属性设置
     */
    public void clearPropSetting(String curPartCacheF7Key) {
        getPageCache().remove(curPartCacheF7Key + "_" + "propsetting");
    }

    /**
     * 从缓存中获取维度的属性设置
     */
    public String getCachePropSetting(String curPartCacheF7Key) {
        return getPageCache().get(curPartCacheF7Key + "_" + "propsetting");
    }

    /**
     * Moves one dimension to a new key and panel: selected properties move or are dropped, the
     * cached members and map entry move through addDimMap, hidden and filter lists are updated,
     * and the old key is removed last because those updates still read the entry under the old
     * key.
     */
    private void updataDimMap(String f7Key, String sourceF7Key, String newCacheKey, Map<String, Map<String, String>> dimInfoMap,
                              String anchorF7Key) {
        //update属性存值
        String propertyMapsCache = getPageCache().get("CacheDimPropertySelected");
        if (!StringUtils.isEmpty(propertyMapsCache)) {
            List<Map<String, String>> datacollect = SerializationUtils.fromJsonString(propertyMapsCache, List.class);
            // Properties of the source dimension are cut from the cached selection before being
            // re-added or dropped.
            List<Map<String, String>> curF7Items = TemplateHelper.filterF7itemsByDim(datacollect,
                    Collections.singletonList(dimInfoMap.get(sourceF7Key)),
                    Boolean.TRUE);
            datacollect.removeAll(curF7Items);
            // Into the page, the dimension's Property controls are dropped, since page dimensions
            // carry no properties.
            if ("pagedimpanel".equals(newCacheKey) || "pagepanel".equals(newCacheKey)) {
                // 行列拖放到页面处理
                if (curF7Items.size() > 0) {
                    // 移除行列-基础属性
                    Map<String, String> map = dimInfoMap.get(sourceF7Key);
                    List<String> removePropKey = new ArrayList<>(curF7Items.size());
                    for (Map.Entry<String, Map<String, String>> stringMapEntry : dimInfoMap.entrySet()) {
                        if (stringMapEntry.getValue().get("type").equals("Property") && stringMapEntry.getValue().get("refDim").equals(map.get("number"))) {
                            removePropKey.add(stringMapEntry.getKey());
                        }
                    }
                    // 清理基础属性F7
                    if (CollectionUtils.isNotEmpty(removePropKey)) {
                        for (String key : removePropKey) {
                            dimInfoMap.remove(key);
                        }
                    }
                }
            } else {
                // Into a row or column, its properties and Property controls take the new panel.
                if (curF7Items.size() > 0) {
                    // 不同选择处理方式
                    for (Map<String, String> curF7Item : curF7Items) {
                        curF7Item.put("panel", newCacheKey);
                    }
                    datacollect.addAll(curF7Items);
                    // 拖拽到行列时，关联基础属性需要一起拖拽
                    Map<String, String> map = dimInfoMap.get(sourceF7Key);
                    for (Map.Entry<String, Map<String, String>> stringMapEntry : dimInfoMap.entrySet()) {
                        if (stringMapEntry.getValue().get("type").equals("Property") && stringMapEntry.getValue().get("refDim").equals(map.get("number"))) {
                            stringMapEntry.getValue().put("panel", newCacheKey);
                        }
                    }
                }
            }
            // An empty selection removes the cache entry rather than storing "[]".
            if (datacollect.size() > 0) {
                getPageCache().put("CacheDimPropertySelected", SerializationUtils.toJsonString(datacollect));
            } else {
                getPageCache().remove("CacheDimPropertySelected");
            }
        }
        addDimMap(f7Key, sourceF7Key, newCacheKey, dimInfoMap, anchorF7Key);
        updateHideDim(f7Key, sourceF7Key, dimInfoMap);

        // 所有非行列维度移到其他不可做为过滤维度
        updateFilterDim(f7Key, sourceF7Key, dimInfoMap);

        dimInfoMap.remove(sourceF7Key);
    }

    public void updateFilterDim(String f7Key, String sourceF7Key, Map<String, Map<String, String>> dimInfoMap) {
        ITemplateModel templateModel = getTemplateModel();
        List<String> hideDimList = templateModel.getFilterDims();
        // Nothing to do without filter dimensions.
        if (CollectionUtils.isEmpty(hideDimList)) {
            return;
        }
        Map<String, String> map = dimInfoMap.get(sourceF7Key);
        String dimNumberString = map.get("number");
        String sourceParentPanel = getParentPanel(sourceF7Key);
        String targetParentPanel = getParentPanel(f7Key);

        // Only a move from a row or column into the page area removes the filter mark; the model
        // is recached after.
        switch (sourceParentPanel) {
            case "rowdimpanel":
            case "coldimpanel":
                if ("pagedimpanel".equals(targetParentPanel)) {
                    hideDimList.remove(dimNumberString);
                }
                break;
        }
        cacheTemplateModel();
    }

    public void updateHideDim(String f7Key, String sourceF7Key, Map<String, Map<String, String>> dimInfoMap){
        ITemplateModel templateModel = getTemplateModel();
        List<String> hideDimList=templateModel.getHideDimStringList();
        // Nothing to do without hidden dimensions.
        if(CollectionUtils.isEmpty(hideDimList)){
            return;
        }
        Map<String, String> map = dimInfoMap.get(sourceF7Key);
        String dimNumberString=map.get("number");
        String sourceParentPanel = getParentPanel(sourceF7Key);
        String targetParentPanel = getParentPanel(f7Key);

        // Row/column into page removes the hidden mark except for Entity keys. The row/column case
        // has no break, so it continues into the page case, which removes the mark when the target
        // is a row or column, including a row-to-column move.
        switch (sourceParentPanel) {
            case "rowdimpanel":
            case "coldimpanel":
                if ("pagedimpanel".equals(targetParentPanel)) {
                    // 场景维度移入页面时保留隐藏设置
                    if(!f7Key.contains(SysDimensionEnum.Entity.getNumber().toLowerCase(Locale.ROOT))) {
                        hideDimList.remove(dimNumberString);
                    }
                }
            case "pagedimpanel":
                if("rowdimpanel".equals(targetParentPanel) || "coldimpanel".equals(targetParentPanel)){
                    hideDimList.remove(dimNumberString);
                }
        }
        cacheTemplateModel();
    }

    /**
     * 缓存数据移动
     *
     * @param f7Key        目标F7
     * @param sourceF7Key  源f7
     * @param newCacheKey  目标维度面板
     * @param dimInfoMap   所有维度
     * @param anchorF7Key  拖拽落点f7KEY
     */
    private void addDimMap(String f7Key, String sourceF7Key, String newCacheKey, Map<String, Map<String, String>> dimInfoMap,
                           String anchorF7Key) {
        // Moves cached selections from the source key to the target key or keys, then updates the
        // entry's panel and sign and its place in the ordered map.
        Map<String, String> map = dimInfoMap.get(sourceF7Key);

        String curPartCacheF7Key = sourceF7Key;
        // 源页签KEY
        List<String> sourcePartTabKeys = new ArrayList<>(16);
        String sourceF7Value = null;
        // A page source keeps its members under its own key; a row or column source is read from
        // the current tab's key.
        if (!sourceF7Key.endsWith("row") && !sourceF7Key.endsWith("col")) {
            sourceF7Value = getPageCache().get(curPartCacheF7Key);
        } else {
            // 行列维度缓存到页面时key为：[rptrowN/col]_行列分页签ID 用getCurPartF7Key方法转换后才能取到值
            String tabId = getCurRowColTabKey(sourceF7Key.endsWith("row"));
            if (StringUtils.isNotEmpty(tabId)) {
                curPartCacheF7Key = getCurPartF7Key(sourceF7Key, tabId);
            }
            sourcePartTabKeys = getRowColPartTabKeys(sourceF7Key.endsWith("row"));
            sourceF7Value = getPageCache().get(curPartCacheF7Key);
            // When dropped into the page, the exclude flags are stripped, since page selections do
            // not exclude.
            if(!StringUtils.isBlank(sourceF7Value) && ("pagepanel".equals(newCacheKey) || "pagedimpanel".equals(newCacheKey))){
                List<Map<String, String>> list = SerializationUtils.fromJsonString(sourceF7Value, List.class);
                list.forEach(item ->{
                    String s = item.remove("isexclude");
                });
                sourceF7Value = SerializationUtils.toJsonString(list);
            }
        }
        // View id of the source, from its cache or the dataset default.
        long sourceViewId = getDimViewId(curPartCacheF7Key, map.get("number"), getTemplateModel().getTemplateBaseInfo().getDatasetID());
        // 目标F7Key处，先移到对应页签即可
        List<String> rowOrColTargetTabKeyStringList = new ArrayList<>(16);
        if (f7Key.endsWith("col") || f7Key.endsWith("row")) {
            rowOrColTargetTabKeyStringList = getRowColPartTabKeys(f7Key.endsWith("row"));
        }

        // 基础属性
        String cachePropSetting = getCachePropSetting(curPartCacheF7Key);
        // 删除旧页签缓存
        for (String tabKey : sourcePartTabKeys) {
            // Every partition cache of a row or column source is removed with its view id and
            // property setting.
            getPageCache().remove(sourceF7Key + "_" + tabKey);
            // 清空原数据
            clearCurPartDimViewId(sourceF7Key + "_" + tabKey);
            clearPropSetting(sourceF7Key + "_" + tabKey);
        }

        // 页面维度清空缓存数据
        if (sourceF7Key.endsWith("page")) {
            // A page source loses its member cache and view id.
            getPageCache().remove(curPartCacheF7Key);
            // 清空原数据
            clearCurPartDimViewId(curPartCacheF7Key);
        }

        if (sourceF7Value != null) {
            // 添加新页签缓存
            for (String tabKey : rowOrColTargetTabKeyStringList) {
                // Every target partition receives the same members, view id and property setting,
                // taken from the source's current tab.
                getPageCache().put(f7Key + "_" + tabKey, sourceF7Value);
                cacheCurPartDimViewId(f7Key + "_" + tabKey, sourceViewId);

                cachePropSetting(f7Key + "_" + tabKey, cachePropSetting);
            }

            // Into the page, Entity is handled separately; other dimensions keep only acceptable
            // items.
            if (f7Key.endsWith("page")) {
                // 场景维度单独处理，其它页面维度过滤后缓存
                if(f7Key.contains(SysDimensionEnum.Entity.getNumber().toLowerCase(Locale.ROOT))){
                    handleEntityDrop(f7Key, sourceF7Value, sourceViewId);
                } else {
                    handleOtherDimErop(f7Key, sourceF7Value, sourceViewId);
                }
            }
        }
        // Without an anchor the entry goes to the end of the map; with one it is inserted before
        // the anchor by rebuilding the ordered map.
        map.put("panel", newCacheKey);
        map.put("sign", f7Key);
        if (anchorF7Key == null) {
            dimInfoMap.put(f7Key, map);
        } else {
            Map<String, Map<String, String>> newDimMap = new LinkedHashMap<>(16);
            dimInfoMap.forEach((dim, dimInfo) -> {
                if (anchorF7Key.equals(dim)) {
                    newDimMap.put(f7Key, map);
                }
                newDimMap.put(dim, dimInfo);
            });
            dimInfoMap.clear();
            dimInfoMap.putAll(newDimMap);
        }

        // 添加同名基础属性
        String number = map.get("number");
        // Property entries tied to this dimension are removed and re-added through the helper
        // under the new panel, so they follow it.
        List<Map<String, String>> propList = new ArrayList<>(16);
        List<String> needRemovePropKey = new ArrayList<>(16);
        for (Map.Entry<String, Map<String, String>> entry : dimInfoMap.entrySet()) {
            if (entry.getValue().get("type").equals("Property") && entry.getValue().get("refDim").equals(number)) {
                propList.add(entry.getValue());
                needRemovePropKey.add(entry.getKey());
            }
        }
        // 清理F7基础属性
        if (CollectionUtils.isNotEmpty(needRemovePropKey)) {
            for (String key : needRemovePropKey) {
                dimInfoMap.remove(key);
            }
        }

        // 同步同名基础属性
        if (CollectionUtils.isNotEmpty(propList)) {
            for (Map<String, String> prop : propList) {
                Map<String, String> temp = new HashMap<>(16);
                temp.put("id", prop.get("id"));
                temp.put("number", prop.get("number"));
                temp.put("name", prop.get("name"));
                temp.put("dimnum", prop.get("refDim"));
                temp.put("dseq", prop.get("seq"));
                temp.put("type", prop.get("type"));
                DynamicTemplateDesignerHelper.getInstance().addSelProperty2All(newCacheKey, dimInfoMap, temp);
            }
        }
    }

    private void handleOtherDimErop(String f7Key, String sourceF7Value, long sourceViewId) {
        // Keeps items whose type is not "2" and caches them with the view id under the page key;
        // when none remain nothing is cached.
        List<Map<String,String>> list = SerializationUtils.fromJsonString(sourceF7Value, List.class);
        List<Map<String, String>> result = new ArrayList<>(list.size());
        if(CollectionUtils.isNotEmpty(list)){
            for (Map<String, String> entry : list) {
                if (!("2".equals(entry.get("type")))) {
                    result.add(entry);
                }
            }
        }
        if(CollectionUtils.isNotEmpty(result)){
            getPageCache().put(f7Key, SerializationUtils.toJsonString(result));
            cacheCurPartDimViewId(f7Key, sourceViewId);
        }
    }

    private void handleEntityDrop(String f7Key, String sourceF7Value, long sourceViewId) {
        // Only a single-item selection is kept. Scope ONLY with a type other than "2" caches the
        // view id; a SysVar item clears the key and the Entity system-current mark, any other item
        // is cached and Entity added to the hidden list.
        List<Map<String,String>> list = SerializationUtils.fromJsonString(sourceF7Value, List.class);
        if(CollectionUtils.isNotEmpty(list) && list.size() == 1){
            Map<String, String> map1 = list.get(0);
            RangeEnum scope = RangeEnum.getRangeByVal(String.valueOf(map1.get("scope")));
            if(scope != null && scope == RangeEnum.ONLY && !("2".equals(map1.get("type")))){
                cacheCurPartDimViewId(f7Key, sourceViewId);
                // 直接缓存页面时，需要移除变量，并隐藏层级
                if (RangeF7PropertyCataEnum.SysVar.getIndex().equals(map1.get("type"))) {
                    // 行列内[场景]移入页面[场景]，删除原变量
                    removeEntityInfoByEntityFromRowToPage(f7Key);
                } else {
                    getPageCache().put(f7Key, sourceF7Value);
                    // 存储隐藏维度
                    List<String> hideDimList = this.getTemplateModel().getHideDimStringList();
                    if(CollectionUtils.isEmpty(hideDimList)){
                        hideDimList = new ArrayList<>(16);
                    }
                    if (!hideDimList.contains(SysDimensionEnum.Entity.getNumber())) {
                        hideDimList.add(SysDimensionEnum.Entity.getNumber());
                    }
                    this.getTemplateModel().setHideDimStringList(hideDimList);
                }

            } else if(RangeF7PropertyCataEnum.SysVar.getIndex().equals(map1.get("type"))){
                // 行列移到页面放前只保持单选时，选择场景变量，行列内[场景]移入页面[场景]，删除原变量
                removeEntityInfoByEntityFromRowToPage(f7Key);
            }
        }
    }

    /**
     * 行列内[场景]移入页面[场景]，删除原变量
     */
    private void removeEntityInfoByEntityFromRowToPage(String f7Key) {
        // Removes the page cache entry and takes Entity out of the system-current list.
        getPageCache().remove(f7Key);
        List<String> sysCurVarDims = this.getTemplateModel().getSysCurVarDims();
        if(CollectionUtils.isNotEmpty(sysCurVarDims) && sysCurVarDims.contains(SysDimensionEnum.Entity.getNumber())) {
            sysCurVarDims.remove(SysDimensionEnum.Entity.getNumber());
        }
    }

    private String getParentPanel(String source) {
        // Maps a key or panel name to its dimension panel by suffix: "page…" to page, "row…" to
        // row, "col…" to column, anything else "".
        String result = "";
        if(kd.bos.util.StringUtils.isEmpty(source)) {
            return result;
        }
        String suffix = ReportQueryHelper.getCtrlKeySuffix(source);
        if(suffix.startsWith("page")) {
            result = "pagedimpanel";
        } else if (suffix.startsWith("row")) {
            result = "rowdimpanel";
        } else if (suffix.startsWith("col")) {
            result = "coldimpanel";
        }
        return result;
    }

    /**
     *  动态创建文本字段和实体属性
     */
    private void addTextFieldToMainEntity(Container targContainer, MainEntityType targetEntity, EntityMetadata entityMeta,
                                     String numCtrl, IDataModel model,
                                     IFormView view) {

        // Adds a text property to the entity type, a TextField to the entity metadata, and a
        // runtime control bound to model and view to the container, all under the same key.
        TextProp fieldprop = new TextProp();
        fieldprop.setName(numCtrl);
        targetEntity.addProperty(fieldprop);
        FieldAp field = new FieldAp();
        field.setName(new LocaleString(numCtrl));
        field.setKey(numCtrl);

        TextField textFiled = new TextField();
        textFiled.setKey(numCtrl);
        textFiled.setEntityMetadata(entityMeta);
        entityMeta.getItems().add(textFiled);
        field.setField(textFiled);

        Control control = field.buildRuntimeControl();
        control.setModel(model);
        control.setView(view);
        targContainer.getItems().add(control);
    }

    /**
     * 所有页签数据
     */
    private void loadPartitionData() {
        // Fills row and column labels for the current tabs, then page labels from the page cache.
        List<Map<String, String>> pageDimList = getPointEntry("page");

        initRowColDimData(true);
        initRowColDimData(false);

        Long datasetId = getDatasetId();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();

        for (Map<String, String> dimInfo : pageDimList) {
            String sign = dimInfo.get("sign");
            String cache = getPageCache().get(sign);
            // An empty or "[]" cache clears the field.
            if (StringUtils.isEmpty(cache) || cache.equals("[]")) {
                getModel().setValue(sign, "");
                continue;
            }

            String numner = dimInfo.get("number");
            //获取维度版本ID
            long dimViewId = getDimViewId(sign, numner, datasetId);
            List<Map<String, String>> list = SerializationUtils.fromJsonString(cache, List.class);
            List<String> names = new ArrayList<>(list.size());

            Boolean isOnlySelf = true;
            // Labels read "Name:m1,m2", with the scope name appended to members whose scope is not
            // ONLY. Example: one ONLY member Plan gives "Version:Plan".
            for (Map<String, String> map : list) {
                String name = getMemberName(modelCacheHelper, numner, dimViewId, map);
                RangeEnum scope = RangeEnum.getRangeByVal(String.valueOf(map.get("scope")));
                if (scope != null && scope != RangeEnum.ONLY) {
                    names.add(name + scope.getName());
                    isOnlySelf = false;
                } else {
                    names.add(name);
                }
            }
            Dimension dimension = getModelCacheHelper().getDimension(numner);
            //场景仅支持单选且只选本成员，否则清空页面上的场景
            if (SysDimensionEnum.Entity.getNumber().equals(numner)
                    && (!isOnlySelf || CollectionUtils.isNotEmpty(list) && list.size() > 1)) {
                getModel().setValue(sign, "");
                getPageCache().remove(sign);
                clearCurPartDimViewId(sign);
            } else {
                getModel().setValue(sign, dimension.getName() + ":" + String.join(",", names));
            }

        }

        getView().updateView("pagedimpanel");
    }

    private String getMemberName(IModelCacheHelper modelCacheHelper, String number, long dimViewId, Map<String, String> map) {
        // Uses the member's current name from the model cache, falling back to the stored name.
        String name = map.get("name");
        Member member = modelCacheHelper.getMember(number, dimViewId, map.get("number"));
        if (member != null) {
            name = member.getName();
        }
        return name;
    }

    private Long getDatasetId() {
        // 0 when the template has no base info.
        Long datasetId = 0L;
        BgTemplate templateBaseInfo = getTemplateModel().getTemplateBaseInfo();
        if (templateBaseInfo != null) {
            datasetId = templateBaseInfo.getDatasetID();
        }
        return datasetId;
    }

    /**
     * 初始化行列分页签F7上的维度成员。
     *
     * @param isRow 是否行
     */
    private void initRowColDimData(boolean isRow) {
        // 行列组合
        Tab tab = (Tab) this.getPlugin().getControl(isRow ? "rowtabap" : "coltabap");
        // With no selected tab only the panel is refreshed.
        String currentTab = tab.getCurrentTab();
        if (currentTab == null) {
            getView().updateView(isRow ? "rowdimpanel" : "coldimpanel");
            return;
        }

        Long datasetId = getDatasetId();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();

        // 保存前缓存到指定的页签上的KEY
        List<String> curPartF7Keys = getCurPartF7Keys(currentTab);
        // Each key of the current tab maps back to its field key by removing "_<tab>".
        for (String curPartF7Key : curPartF7Keys) {
            String cache = getPageCache().get(curPartF7Key);
            // 缓存的KEY转换为F7上的KEY
            String f7key = curPartF7Key.replace("_" + currentTab,  "");

            String dimNumByCtrlKey = getDimNumByCtrlKey(f7key);
            long viewId = getDimViewId(curPartF7Key, dimNumByCtrlKey, datasetId);
            // 维度标签格式为【维度名：已选项】
            // 重点：采用了缓存curPartF7Key，说明维度成员是放到缓存中的，而不是放到f7的标签中的
            if(cache != null && StringUtils.isNotEmpty(cache)) {
                List<Map<String, String>> list = SerializationUtils.fromJsonString(cache, List.class);
                List<String> names = new ArrayList<>(list.size());
                List<String> removeNames = new ArrayList<>(16);
                for (Map<String, String> map : list) {
                    String name = getMemberName(modelCacheHelper, dimNumByCtrlKey, viewId, map);
                    RangeEnum scope = RangeEnum.getRangeByVal(String.valueOf(map.get("scope")));
                    if(scope != null && scope != RangeEnum.ONLY){
                        name += scope.getName();
                    }
                    // Excluded members are listed apart; the helper joins them with the included
                    // names for the label.
                    if("true".equals(map.get("isexclude"))){
                        removeNames.add(name);
                    } else {
                        names.add(name);
                    }
                }

                String dimName = "";
                if (StringUtils.isNotEmpty(dimNumByCtrlKey)) {
                    Dimension dimension = modelCacheHelper.getDimension(dimNumByCtrlKey);
                    if (dimension != null) {
                        dimName = dimension.getName();
                    }
                }
                // An empty list clears the field.
                if(CollectionUtils.isNotEmpty(list)) {
                    getModel().setValue(f7key, dimName + ":" + TemplateRemoveHelper.getInstance().getShowNameString(names, removeNames));
                } else {
                    getModel().setValue(f7key, "");
                }
            } else {
                getModel().setValue(f7key, "");
            }
        }

        getView().updateView(isRow ? "rowdimpanel" : "coldimpanel");
    }

    protected void loadPageInfoByTemplateModel(ITemplateModel templateModel){

        // A template without both row and column partitions is new: defaults are cached and one
        // partition record per axis is created.
        if(templateModel == null || templateModel.getPartitionSetting() == null || templateModel.getPartitionSetting().getColPartition().size() == 0
                || templateModel.getPartitionSetting().getRowPartition().size() == 0){
            List<Map<String,String>> pointEntry = getPointEntry("page");
            List<Map<String,String>> pageInfo = new ArrayList<>(1);
            // New templates start at cell A1.
            getModel().setValue("firstgrid", "A1");
            for(Map<String,String>map:pointEntry){
                pageInfo.clear();
                // Version and DataType default to the member whose number equals the dimension
                // number, with scope ALL_EXCLUDE; Entity gets no default.
                if(SysDimensionEnum.Version.getNumber().equals(map.get("number"))
                        || SysDimensionEnum.DataType.getNumber().equals(map.get("number"))){
                    Member member = getModelCacheHelper().getMember(map.get("number"), 0L, map.get("number"));
                    if(member == null) {
                    }else {
                        Map<String,String> temp=new LinkedHashMap<>(16);
                        temp.put("id",member.getId().toString());
                        temp.put("scope",RangeEnum.ALL_EXCLUDE.getIndStr());
                        temp.put("number",member.getNumber());
                        temp.put("name",member.getName());
                        temp.put("pid","");
                        temp.put("type", RangeF7PropertyCataEnum.Member.getIndex());
                        pageInfo.add(temp);
                    }
                }else if(SysDimensionEnum.Entity.getNumber().equals(map.get("number"))){
                }else{
                    setPageDimDefaultValue(templateModel, pageInfo, map);
                }
                // The cleared list is cached for each page dimension, so Entity gets "[]".
                getPageCache().put(map.get("sign"), SerializationUtils.toJsonString(pageInfo));
            }

            List<Map<String,String>> pointEntryrow = getPointEntry("row");
            if(CollectionUtils.isNotEmpty(pointEntryrow)) {
                // Partition records need a saved template id; the new record's number becomes the
                // partition key for all row or column fields.
                if (templateModel != null && templateModel.getTemplateBaseInfo() != null && IDUtils.isNotNull(templateModel.getTemplateBaseInfo().getId())) {
                    TemplatePartPojo templatePartPojo = TemplateHelper.addTemplatePart(templateModel.getTemplateBaseInfo().getModelID(),
                            templateModel.getTemplateBaseInfo().getId(), TemplateAreaEnum.ROW.getNumber());
                    List<String> sign = pointEntryrow.stream().map(x -> x.get("sign") + "_" + templatePartPojo.getNumber()).collect(Collectors.toList());
                    cacheCurPartF7Keys(templatePartPojo.getNumber(), sign);
                }
            }

            List<Map<String,String>> pointEntrycol = getPointEntry("col");
            if(CollectionUtils.isNotEmpty(pointEntrycol)) {
                if (templateModel != null && templateModel.getTemplateBaseInfo() != null && IDUtils.isNotNull(templateModel.getTemplateBaseInfo().getId())) {
                    TemplatePartPojo templatePartPojo = TemplateHelper.addTemplatePart(templateModel.getTemplateBaseInfo().getModelID(),
                            templateModel.getTemplateBaseInfo().getId(), TemplateAreaEnum.COL.getNumber());
                    List<String> sign = pointEntrycol.stream().map(x -> x.get("sign") + "_" + templatePartPojo.getNumber()).collect(Collectors.toList());
                    cacheCurPartF7Keys(templatePartPojo.getNumber(), sign);
                }
            }

            return;
        }else {
            // Existing templates: partitions for both axes first, then page members, viewpoint
            // members, and finally the tabs.
            IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
            getModel().setValue("firstgrid", partitionSetting.getPartitionInfo().getStartposition());
            buildPartitionInfo(templateModel, true);
            buildPartitionInfo(templateModel, false);
            List<IPageDimensionEntry> pageDimList = templateModel.getPagemembentry();
            buildPageDimPanelInfo(templateModel, pageDimList);
            List<IViewPointDimensionEntry> viewpointmembentry = templateModel.getViewpointmembentry();
            buildViewPointMemberEntry(templateModel, viewpointmembentry);
            toAddNewTab();
        }
    }

    /**
     * Picks a default member through the helper and caches it with scope ONLY; the dimension is
     * then added to the hidden list and the model recached, even if no default was found.
     */
    private void setPageDimDefaultValue(ITemplateModel templateModel, List<Map<String, String>> pageInfo, Map<String, String> map) {
        //页面维度设置默认值

        Dimension dimension = getModelCacheHelper().getDimension(map.get("number"));
        IDimension dim = new DefaultDimension();
        dim.setId(dimension.getId());
        dim.setNumber(dimension.getNumber());
        dim.setShortNumber(dimension.getShortNumber());
        dim.setName(dimension.getName());
        dim.setDSeq(dimension.getSeq());
        dim.setMemberModel(dimension.getMemberModel());
        String number = DynamicTemplateDesignerHelper.getInstance().getDefaultDimMember(dim, map.get("number"));
        if(StringUtils.isNotEmpty(number)){
            Member member = getModelCacheHelper().getMember(dim.getNumber(), 0L, number);
            if (member != null) {
                Map<String,String> temp=new LinkedHashMap<>(16);
                temp.put("id",member.getId().toString());
                temp.put("scope",RangeEnum.ONLY.getIndStr());
                temp.put("number",member.getNumber());
                temp.put("name",member.getName());
                temp.put("pid","");
                temp.put("type", RangeF7PropertyCataEnum.Member.getIndex());
                pageInfo.add(temp);
            }
        }

        if(templateModel != null){
            List<String> hideDimStringList = templateModel.getHideDimStringList();
            if(hideDimStringList == null){
                hideDimStringList = new ArrayList<>(16);
                templateModel.setHideDimStringList(hideDimStringList);
            }
            hideDimStringList.add(map.get("number"));
            cacheTemplateModel();
        }

    }

    protected void toAddNewTab(){
        // Rebuilds row tabs then column tabs from the cached keys.
        toAddNewTab(getRowColPartTabKeys(true), true);
        toAddNewTab(getRowColPartTabKeys(false), false);
    }

    /**
     * Copies each viewpoint member into the page cache under its field key and marks the dimension
     * hidden.
     */
    protected void buildViewPointMemberEntry(ITemplateModel templateModel,List<IViewPointDimensionEntry> viewPointDimensionEntryList){
        if (CollectionUtils.isEmpty(viewPointDimensionEntryList)) {
            return;
        }
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Map<String, String> allF7Map = getAllDimF7KeyMap();
        List<String> hideDimStringList = templateModel.getHideDimStringList();
        if(CollectionUtils.isEmpty(hideDimStringList)){
            hideDimStringList = new ArrayList<>(16);
        }
        for (IViewPointDimensionEntry viewPointDimensionEntry : viewPointDimensionEntryList) {
            IDimension dimension = viewPointDimensionEntry.getDimension();
            String dimNumber = dimension.getNumber();
            IDimensionMember member = viewPointDimensionEntry.getMember();
            String f7Key =allF7Map.get(dimNumber);
            Long dimViewId = templateModel.getDimemsionViews().get(dimNumber);
            List<Map<String, String>> pageInfo = new ArrayList<>(1);
            if (member != null) {
                // A member is kept when it exists in the view or its number starts with "@";
                // otherwise the whole dimension is skipped and not marked hidden.
                if(modelCacheHelper.getMember(dimNumber, dimViewId, member.getNumber()) != null || member.getNumber().startsWith("@")) {
                    Map<String, String> map = new LinkedHashMap<>(16);
                    map.put("id", member.getId().toString());
                    // Scope 0 is stored as 10.
                    map.put("scope", String.valueOf(member.getScope() == 0 ? 10 : member.getScope()));
                    map.put("number", member.getNumber());
                    map.put("name", member.getName());
                    map.put("pid", "");
                    pageInfo.add(map);
                }else {
                    continue;
                }
            }
            // A viewpoint without a member caches "[]" and is still marked hidden.
            getPageCache().put(f7Key,  SerializationUtils.toJsonString(pageInfo) );
            if(!hideDimStringList.contains(dimNumber)){
                hideDimStringList.add(dimNumber);
            }
            if(IDUtils.isNotNull(dimViewId)){
                getPageCache().put(f7Key+"viewId",  dimViewId+"" );
            }
        }
        templateModel.setHideDimStringList(hideDimStringList);
    }

    /**
     * Copies page members into the cache under each dimension's field key; members missing from
     * the view are skipped one by one, but members starting with "@" are kept.
     */
    protected void buildPageDimPanelInfo(ITemplateModel templateModel,List<IPageDimensionEntry> pageDimList){
        if (CollectionUtils.isEmpty(pageDimList)) {
            return;
        }
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Map<String, String> allF7Map = getAllDimF7KeyMap();

        for (IPageDimensionEntry pageDimensionEntry : pageDimList) {
            IDimension dimension = pageDimensionEntry.getDimension();
            String dimNumber = dimension.getNumber();
            List<IDimensionMember> members = pageDimensionEntry.getMembers();
            String f7Key = allF7Map.get(dimNumber);
            Long dimViewId = templateModel.getDimemsionViews().get(dimNumber);
            List<Map<String,String>> pageInfo=new ArrayList<>(16);
            if(CollectionUtils.isNotEmpty(members) && members.size()>0){
                for (IDimensionMember member : members){
                    if(modelCacheHelper.getMember(dimNumber, dimViewId, member.getNumber()) != null || member.getNumber().startsWith("@")) {
                        Map<String,String> map=new LinkedHashMap<>(16);
                        map.put("id",member.getId().toString());
                        map.put("scope",String.valueOf(member.getScope() == 0 ? 10:member.getScope()) );
                        map.put("number",member.getNumber());
                        map.put("name",member.getName());
                        map.put("pid","");
                        pageInfo.add(map);
                    }else {
                        continue;
                    }
                }
                // View ids are cached only when the dimension had members.
                if(IDUtils.isNotNull(dimViewId)){
                    getPageCache().put(f7Key+"viewId",  dimViewId+"" );
                }
            }
            // The list is always cached, even empty.
            getPageCache().put(f7Key,  SerializationUtils.toJsonString(pageInfo) );
        }
    }

    private void buildPartitionInfo(ITemplateModel templateModel,boolean isRowPart) {

        List<RowColPartition> rowColPartitions = templateModel.getPartitionSetting().getColPartition();
        if (isRowPart) {
            rowColPartitions = templateModel.getPartitionSetting().getRowPartition();
        }

        // Without partitions a tip shows and no tab keys are cached for this axis.
        if (rowColPartitions.size()<1) {
            getView().showTipNotification(ResManager.loadKDString("获取行列分区信息失败。", "ReportQueryDesigner_1", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Set<String> rowColTabKeys = new LinkedHashSet(10);
        String pre_part = isRowPart?"rowpart":"colpart";
        int i = 0;
        Map<String, String> allF7Map = getAllDimF7KeyMap();
        List<TemplatePartPojo> templatePartPojoList = TemplateHelper.queryTemplatePartByTemplateId(templateModel.getModelId(), templateModel.getTemplateBaseInfo().getId(),
                isRowPart ? TemplateAreaEnum.ROW.getNumber() : TemplateAreaEnum.COL.getNumber());
        Set<String> dbPartNumbers = new HashSet<>(16);
        if(CollectionUtils.isNotEmpty(templatePartPojoList)){
            dbPartNumbers = templatePartPojoList.stream().map(x->x.getNumber()).collect(Collectors.toSet());
        }
        // Partition records are reconciled before the loop using the model's numbers, and again
        // after it with the generated keys too.
        resolvePartDelAndNew(templateModel, isRowPart, rowColPartitions, rowColTabKeys, templatePartPojoList, dbPartNumbers);
        int templatePartSeq = -1;
        for (RowColPartition rowColPartition : rowColPartitions) {
            i = i + 1;
            String rowColPartTabKey = "";
            // Key is the partition's own number; otherwise "rowpart<i>"/"colpart<i>". When records
            // exist and this key is not among them, the stored sequence gives the number,
            // incremented for each further partition.
            if(StringUtils.isNotEmpty(rowColPartition.getRowColNumber())){
                rowColPartTabKey = rowColPartition.getRowColNumber();
            }else {
                rowColPartTabKey = pre_part + i;
                if(CollectionUtils.isNotEmpty(dbPartNumbers)){
                    //分区编号不在库中时按分区序号重新编号
                    if(!dbPartNumbers.contains(rowColPartTabKey)){
                        if(templatePartSeq == -1){
                            templatePartSeq = TemplateHelper.getTemplatePartSeq(templateModel.getModelId(), templateModel.getTemplateBaseInfo().getId(), isRowPart ? TemplateAreaEnum.ROW.getNumber() : TemplateAreaEnum.COL.getNumber());
                        }else {
                            templatePartSeq = templatePartSeq + 1;
                        }
                        rowColPartTabKey = pre_part + templatePartSeq;
                    }
                }
            }
            rowColTabKeys.add(rowColPartTabKey);

            List<IRowColDimensionEntry> rowColDimensionEntries = rowColPartition.getRowColDimensionEntries();
            List<IMetricDimMmeber> metricDimMmebers = rowColPartition.getMetricDimMmebers();

            // A partition without entries keeps its key but caches no fields.
            if(CollectionUtils.isEmpty(rowColDimensionEntries)) continue;

            List<String> curPartCacheF7Keys = new ArrayList<>(10);
            for (IRowColDimensionEntry iRowColDimensionEntry : rowColDimensionEntries) {
                IDimension dimension = iRowColDimensionEntry.getDimension();
                String dimNumber = dimension.getNumber();
                // Metric entries are skipped; metric members are cached separately below.
                if ("Metric".equals(dimNumber)) {
                    continue;
                }

                List<IDimensionMember> members = new ArrayList<>(10);
                if (CollectionUtils.isNotEmpty(iRowColDimensionEntry.getMembers())) {
                    members = iRowColDimensionEntry.getMembers();
                }

                // Members neither found in the view nor a variable are removed from the model's
                // own list.
                Iterator<IDimensionMember> iterator = members.iterator();
                IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getPlugin().getModelId());
                // View id is read from the model's view map by dimension and "r<i-1>"/"c<i-1>",
                // the keys fillBack2TemplateModel writes.
                Long viewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), dimNumber, isRowPart ? "r" + (i - 1) : "c" + (i - 1));
                while (iterator.hasNext()) {
                    IDimensionMember next = iterator.next();
                    String type = RangeF7PropertyCataEnum.Member.getIndex();
                    if (StringUtils.isNotEmpty(((DefaultDimMember) next).getType()))
                        type = ((DefaultDimMember) next).getType();
                    Boolean isVar = TemplateVarCommonUtil.checkIsVar(next.getNumber(), dimNumber);
                    if (RangeF7PropertyCataEnum.Member.getIndex().equals(type) && (orCreate.getMember(dimNumber, viewId, next.getNumber()) == null && !isVar)) {
                        iterator.remove();
                    }
                }

                String f7Key = allF7Map.get(dimNumber);
                String curPartCacheF7Key = getCurPartF7Key(f7Key, rowColPartTabKey);
                List<Map<String, String>> list = new ArrayList<>(members.size());

                for (IDimensionMember member : members) {
                    Map<String, String> map = new HashMap<>(16);
                    map.put("id", IDUtils.toString(member.getId()));
                    map.put("scope", String.valueOf(member.getScope()));
                    map.put("number", member.getNumber());
                    map.put("name", member.getName());
                    map.put("type", member.getType());
                    // isexclude is stored as a string, matching the "true" test used on reading.
                    map.put("isexclude", String.valueOf(member.getIsExclude()));
                    list.add(map);
                }

                getPageCache().put(curPartCacheF7Key, SerializationUtils.toJsonString(list));

                curPartCacheF7Keys.add(curPartCacheF7Key);
                cacheCurPartDimViewId(curPartCacheF7Key, viewId);
                cachePropSetting(curPartCacheF7Key, iRowColDimensionEntry.getPropSettingString());
            }

            Boolean metricInRow = getTemplateModel().getAreaRangeEntry().isMetricInRow();
            // Metric members are cached for the axis that holds the metric, typed Var or Member by
            // number.
            if ((isRowPart && metricInRow != null && metricInRow)
                    || (!isRowPart && metricInRow != null && !metricInRow)) {
                String f7Key = allF7Map.get(SysDimensionEnum.Metric.getNumber());
                String curPartCacheF7Key = getCurPartF7Key(f7Key, rowColPartTabKey);
                List<Map<String, String>> list = new ArrayList<>(metricDimMmebers.size());
                if (metricDimMmebers.size() > 0) {
                    for (IMetricDimMmeber metricDimMmeber : metricDimMmebers) {
                        Map<String, String> map = new HashMap<>(16);
                        map.put("id", IDUtils.toString(metricDimMmeber.getId()));
                        map.put("scope", String.valueOf(metricDimMmeber.getScope()));
                        map.put("number", metricDimMmeber.getNumber());
                        map.put("name", metricDimMmeber.getName());
                        map.put("type", TemplateVarCommonUtil.checkIsVar(metricDimMmeber.getNumber(), SysDimensionEnum.Metric.getNumber()) ? RangeF7PropertyCataEnum.Var.getIndex() : RangeF7PropertyCataEnum.Member.getIndex());
                        list.add(map);
                    }

                    rowColPartition.setMetricDimMmebers(metricDimMmebers);
                }

                curPartCacheF7Keys.add(curPartCacheF7Key);
                getPageCache().put(curPartCacheF7Key, SerializationUtils.toJsonString(list));
            }

            cacheCurPartF7Keys(rowColPartTabKey, curPartCacheF7Keys);
        }

        resolvePartDelAndNew(templateModel, isRowPart, rowColPartitions, rowColTabKeys, templatePartPojoList, dbPartNumbers);

        // Keys are cached in partition order; the set drops repeats.
        cachePartTabKeys(isRowPart, new ArrayList(rowColTabKeys));
    }

	// 对比模板中的行/列分区与库中已有的分区，删除多余的并新增缺少的
	private void resolvePartDelAndNew(ITemplateModel templateModel, boolean isRowPart,
			List<RowColPartition> rowColPartitions, Set<String> rowColTabKeys,
			List<TemplatePartPojo> templatePartPojoList, Set<String> dbPartNumbers) {
		// Three cases: model partitions without numbers replace all stored records with the tab
		// keys; no stored records adds all tab keys; otherwise stored records missing from the
		// model are deleted and numbers neither stored nor yet added are created.
		Set<String> templatePartNumbers = rowColPartitions.stream().map(x -> x.getRowColNumber()).collect(Collectors.toSet());
		templatePartNumbers.remove(null);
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
				dbPartNumbers.removeAll(templatePartNumbers);
			}
			if (CollectionUtils.isNotEmpty(dbPartNumbers)) {
				TemplateHelper.deleteTemplatePartByNumbers(templateModel.getModelId(),
						templateModel.getTemplateBaseInfo().getId(), dbPartNumbers);
			}
			dbPartNumbers = templatePartPojoList.stream().map(x -> x.getNumber()).collect(Collectors.toSet());
			templatePartNumbers.addAll(rowColTabKeys);
			templatePartNumbers.removeAll(dbPartNumbers);
			if (CollectionUtils.isNotEmpty(templatePartNumbers) && CollectionUtils.isNotEmpty(rowColTabKeys)) {
				TemplateHelper.addTemplateParts(templateModel.getModelId(), templateModel.getTemplateBaseInfo().getId(),
						isRowPart ? TemplateAreaEnum.ROW.getNumber() : TemplateAreaEnum.COL.getNumber(),
						new ArrayList<>(templatePartNumbers));
			}
		}
	}

	/**
	 * Builds the three areas from the cached dimensions, renders them, then makes everything
	 * droppable.
	 */
	protected void loadDimPanelData() {
		Page page = new Page(); 
		buildUpdateAreaPanel(getPointEntry("row")  ,page,"rowdimpanel");
		buildUpdateAreaPanel(getPointEntry("col")  ,page,"coldimpanel");
		buildUpdateAreaPanel(getPointEntry("page") ,page,"pagedimpanel");
		
		
		setPage(this.getView(), page);
		page.updatePage(getView());
		allDrag(getView(),page);
		List<String> rowPartTabKeys = getRowColPartTabKeys(true);
		// Guarantees one partition key per axis, "rowpart1" and "colpart1" when none are cached.
		cachePartTabKeys(true, CollectionUtils.isNotEmpty(rowPartTabKeys) ? rowPartTabKeys : Collections.singletonList("rowpart1"));
		List<String> colPartTabKeys = getRowColPartTabKeys(false);
		cachePartTabKeys(false, CollectionUtils.isNotEmpty(colPartTabKeys) ? colPartTabKeys : Collections.singletonList("colpart1"));
	}

	/**
	 * Panels accept drops and every field can be dragged and dropped onto.
	 */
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
				view.getControl(e.getSign()).setDraggable(isDrop);
			});
		});
	}

	/**
	 * Creates one text element per dimension, using the model cache name when found.
	 */
	public void buildUpdateAreaPanel(List<Map<String,String>> pageDimList,Page page,String areaPanel) {
        Area area =new Area(areaPanel);
		Style sl = getStyle();
		
		List<String> filterDims = getTemplateModel().getFilterDims();
		List<String> hideDimStringList = getTemplateModel().getHideDimStringList();
		
		for(Map<String,String> dimInfo : pageDimList) {
			if (dimInfo == null) {
				continue;
			}
			String number = dimInfo.get("number");
			Dimension dimension = getModelCacheHelper().getDimension(number);
			String name = dimension != null ? dimension.getName() : dimInfo.get("name");
	        String sign = dimInfo.get("sign");
	        TextEditElement f7=    new TextEditElement(name,sign,SysDimensionEnum.getMemberTreemodelByNumber(number));
	        
			String type = dimInfo.get("type");
			// A Property field shows "RefDimName:PropertyName" as its value; dimensions show their
			// name as placeholder.
			if ("Property".equals(type)) {
				String refDim = dimInfo.get("refDim");
				dimension = getModelCacheHelper().getDimension(refDim);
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
	        // Filter dimensions get a filter icon; a hidden dimension's icon and shaded background
	        // replace it.
	        if(CollectionUtils.isNotEmpty(filterDims) && filterDims.contains(number)) {
	        	f7.setIcon("kdfont kdfont-guolv_mian");
	        }
	        f7.setFieldBackColor("#FFFFFF");
	        if (CollectionUtils.isNotEmpty(hideDimStringList) && hideDimStringList.contains(number)){
	        	//设置不可编辑颜色
				f7.setFieldBackColor("#EFF3FD");
				f7.setIcon("kdfont kdfont-yincang");
			}
			// Property fields always get the shaded background, since they cannot be edited.
			if ("Property".equals(type)) {
				//设置不可编辑颜色
				f7.setFieldBackColor("#EFF3FD");
			}
	        area.addElement(f7);
		}
		page.addArea(area);
	}

	/**
	 * Margins of 10px top and right, 5px bottom and left for every dimension field.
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

	/**
	 * Lists the dimensions of one area that may be hidden, with those already hidden preselected.
	 */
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
		// A failed strict write-back has already shown its tip, so the dialog is not opened.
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
					// Only single-member page dimensions qualify; except for Entity, the member's
					// scope must be ONLY.
					if (CollectionUtils.isNotEmpty(members) && members.size() == 1){
						if (!SysDimensionEnum.Entity.getNumber().equals(entry.getDimension().getNumber()) &&
								members.get(0).getScope() != RangeEnum.ONLY.getIndex()){ // 非公司维的成员范围必须是仅选中成员
							continue;
						}
						String dimNumberString = entry.getDimension().getNumber();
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
			// Every viewpoint dimension is listed as a page dimension.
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
			// Row and column areas list non-property dimensions found in the model cache.
			List<Map<String, String>> rowPointEntry = this.getPointEntry("row");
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
		if (CollectionUtils.isEmpty(dimensionNumberNameMapList)){
			getView().showTipNotification(ResManager.loadKDString("当前区域没有符合条件的维度可设置为隐藏维。",
				"TemplateDimInfoAction_7", "epm-eb-formplugin"));
			return;
		}
		dynamicEntryEntityPojo.setRowMapList(dimensionNumberNameMapList);
		dynamicEntryEntityPojo.setMultiBoolean(true);
		// 都是按照维编码进行标记，因为名称无法确定唯一性
		List<String> hideDimStringList = templateModel.getHideDimStringList();
		// Selection is by row index, matched by dimension number.
		if (CollectionUtils.isNotEmpty(hideDimStringList)){
			List<Integer> inputSelectRowIndexIntegerList = new ArrayList<>(16);
			int dimensionNumberNameMapListSizeInt = dimensionNumberNameMapList.size();
			for (int j=0;j<dimensionNumberNameMapListSizeInt;j++){
				if (hideDimStringList.contains(dimensionNumberNameMapList.get(j).get("number"))){
					inputSelectRowIndexIntegerList.add(j);
				}
			}
			dynamicEntryEntityPojo.setInputSelectRowIndexIntegerList(inputSelectRowIndexIntegerList);
		}
		CloseCallBack closeCallBack = new CloseCallBack(this.getPlugin(), "HIDE_DIMENSION_CLOSE_CALL_BACK");
		DynamicEntryEntityUtils.openDynamicEntryEntity(getView(),dynamicEntryEntityPojo,closeCallBack);
	}

	public void closeCallBackByHideDimension(ClosedCallBackEvent closedCallBackEvent) {
		// A blank answer changes nothing.
		String jsonString = ObjUtils.getString(closedCallBackEvent.getReturnData());
		if (StringUtils.isBlank(jsonString)){
			return;
		}
		DynamicEntryEntityPojo dynamicEntryEntityPojo = JsonUtils.readValue(jsonString, DynamicEntryEntityPojo.class);
		List<Integer> outputSelectRowIndexIntegerList = dynamicEntryEntityPojo.getOutputSelectRowIndexIntegerList();
		ITemplateModel templateModel = this.getTemplateModel();
		Set<String> currentAreaDim = dynamicEntryEntityPojo.getRowMapList().stream().map(x -> x.get("number")).collect(Collectors.toSet());
		// No selection clears the hidden marks of this area. Otherwise the list becomes old marks
		// minus this area plus the selection. Example: old {Version, Account}, area {Account,
		// Entity}, selected {Entity} gives {Version, Entity}.
		if (CollectionUtils.isEmpty(outputSelectRowIndexIntegerList) && CollectionUtils.isNotEmpty(currentAreaDim)){
			clearHiddenInfo(templateModel, currentAreaDim);
		}else {
			List<Map<String, String>> rowMapList = dynamicEntryEntityPojo.getRowMapList();
			List<String> dimensionNumberStringList = outputSelectRowIndexIntegerList.stream().map(item -> rowMapList.get(item).get("number")).collect(Collectors.toList());
			// 看 原来的部分是哪些，如果没有原来的数据，问题不大，但是有原来的就需要将旧的数据 减去当前的数据 与 新的数据相加，才是最后的数据
			// 都是按照维编码进行标记，因为名称无法确定唯一性
			List<String> hideDimStringList = templateModel.getHideDimStringList();
			if (CollectionUtils.isNotEmpty(hideDimStringList)){
				hideDimStringList.removeAll(currentAreaDim);
				hideDimStringList.addAll(dimensionNumberStringList);
			}else {
				hideDimStringList = dimensionNumberStringList;
			}
			templateModel.setHideDimStringList(hideDimStringList);
		}
		// A permissive write-back, caching, panel rebuild and refresh follow.
		this.fillBack2TemplateModel(false, true);
		this.cacheTemplateModel();
		this.buildTemplateDimPanel(false);
		refreshByAuto();
	}

	private void clearHiddenInfo(ITemplateModel templateModel, Set<String> currentAreaDim) {
		// Removes only this area's dimensions from the hidden list.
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
		// Throws a business exception naming every hidden page dimension, other than Entity, that
		// does not have exactly one member with scope "10".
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
				String scopeListJsonString = this.getPageCache().get(item.getValue().get("sign"));
				if (StringUtils.isBlank(scopeListJsonString)) {
					return true;
				}
				List<Map<String, String>> valueList = SerializationUtils.fromJsonString(scopeListJsonString, List.class);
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
				String messageString = notOneValuePageMap.keySet().stream().map(item -> modelCacheHelper.getDimension(item).getName()).collect(Collectors.joining(","));
				throw new KDBizException(ResManager.loadResFormat("设置隐藏维度，对应的维度成员必须设置唯一的成员：%1",
						"TemplateDimInfoAction_6", "epm-eb-formplugin", messageString));
			}
		}
		
	}

	public void setHideDimBackColor(Collection<String> needHideDimCollectionList, List<Map<String, String>> pagePointEntry,
									   List<Map<String, String>> rowPointEntry
			, List<Map<String, String>> colPointEntry) {
        // Shades hidden dimensions' fields and resets all others to white.
        Collection<Map<String, String>> mergePointEntryCollection = CollUtils.getMergeList(pagePointEntry, rowPointEntry, colPointEntry);
        for (Map<String, String> pointEntryMap : mergePointEntryCollection) {
            String dimensionNumberString = pointEntryMap.get("number");
            String signString = pointEntryMap.get("sign");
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
        // Only a cleared value is handled; other changes return here.
        if (changeSet[0].getNewValue() != "" && changeSet[0].getNewValue() != null) {
            //清空(删除)的时候才去处理
            return;
        }
        // Row keys end with "_row"; all others use the column tab, while page fields use their own
        // key.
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
            // Clearing a hidden page dimension unmarks it, recaches the model and redraws the
            // panels.
            if (CollectionUtils.isNotEmpty(hideDimStringList) && hideDimStringList.contains(dimNum)){
                hideDimStringList.remove(dimNum);
                cacheTemplateModel();//修改了模板model需要缓存
                loadDimPanelData();
            }
        }
    }

    public void clearFormula(String parax, String type) {

        String sign = null;

        // Finds the page field of dimension type.
        for (Map<String, String> map : getPointEntry("page")) {
            if (map == null)
                continue;
            if (type.equals(map.get("number"))) {
                sign = map.get("sign");
                break;
            }
        }
        if (sign != null){
            // Replays the drop with the page field as source so the confirmed move runs past the
            // formula check.
            isFromCallBack = true;
            doDropEvent(new CustomEventArgs(this,"","drop","[\""+parax.replaceAll("clearFormular_entityPageView","")+"\",\""+sign+"\"]"));

        }

    }

    public void setSysCurVar(String itemKeyString) {
        // Pending edits are written back permissively before the dialog opens.
        boolean ischange = this.getModel().getDataChanged();
        if (ischange){
            //先进行保存数据
            fillBack2TemplateModel(false, true);
        }
        ITemplateModel templateModel = getTemplateModel();
        List<String> filterDimensionStringList = templateModel.getFilterDims();
        List<String> sysCurVarDims = templateModel.getSysCurVarDims();
        if(CollectionUtils.isEmpty(sysCurVarDims)){
            sysCurVarDims = new ArrayList<>(16);
        }
        SetFilterDimensionPojo setFilterDimensionPojo = new SetFilterDimensionPojo();
        setFilterDimensionPojo.setFilterDimensionNumberStringList( sysCurVarDims);
        //设置维度列表
        if (CollectionUtils.isEmpty(filterDimensionStringList) || !filterDimensionStringList.contains(SysDimensionEnum.Entity.getNumber())) {
            // When Entity is not a filter, the dialog offers Entity only if it is in rows or
            // columns; otherwise the system-current list is cleared.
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
        // The dialog is told whether any partition already uses the system variable.
        IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
        boolean templateHasSysCurVar = false;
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
        // Sends the axis, the current tab and each partition's member conditions,
        // Base64-serialized.
        boolean isRow = itemString.contains("row");
        params.put("isRow", isRow);

        Map<String, Map<String, List<MemberCondition>>> partDimMemMap = getPartDimMemMap(isRow);
        params.put("partDimMemMap", SerializationUtils.serializeToBase64(partDimMemMap));

        params.put("currentTab", getCurRowColTabKey(isRow));

        TemplateProcessHelper.openReadOnlySetting(this.getView(), closeCallBack, isRow, params);
    }

    public void closeCallBackBySetReadOnlyMem(ClosedCallBackEvent evt) {
        if (evt.getReturnData() == null)
            return;
        // The returned Base64 string is stored unchanged under "readonly_member_map".
        if (evt.getReturnData() instanceof String
                && kd.epm.eb.common.utils.StringUtils.isNotEmpty((String) evt.getReturnData())) {
            String returnData = (String) evt.getReturnData();
            this.getPageCache().put("readonly_member_map", returnData);
        }
    }

	private boolean checkTemplateHasSysCurVar(List<RowColPartition> colPartition) {
		// True when any partition has a member "@SYS_CUR" typed SysVar; once found, further
		// partitions are skipped.
		boolean templateHasSysCurVar = false;
		for (RowColPartition rowColPartition : colPartition) {
            List<IRowColDimensionEntry> rowColDimensionEntries = rowColPartition.getRowColDimensionEntries();
            if (CollectionUtils.isEmpty(rowColDimensionEntries) || templateHasSysCurVar) {
                continue;
            }
            for (IRowColDimensionEntry rowColDimensionEntry : rowColDimensionEntries) {
                List<IDimensionMember> members = rowColDimensionEntry.getMembers();
                if (CollectionUtils.isEmpty(members)) {
                    continue;
                }
                for (IDimensionMember member : members) {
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
            // An empty list clears the setting; "partChange" is flagged for the next refresh.
            if (filterDimensionNumberStringList != null && filterDimensionNumberStringList.size() > 0) {
                //已选择

				templateModel.setSysCurVarDims(filterDimensionNumberStringList);
            } else {
                templateModel.setSysCurVarDims(null);
            }
            cacheTemplateModel();
            this.getPageCache().put("partChange", "true");
        }
    }

    /**
     * 含行、列所有分区的维度成员
     */
    public Map<String, Map<String, List<MemberCondition>>> getAllPartDimMemMap() {
        // Column results are merged after row results.
        Map<String, Map<String, List<MemberCondition>>> allPartDimMemMap = new HashMap<>(16);
        allPartDimMemMap.putAll(getPartDimMemMap(true));
        allPartDimMemMap.putAll(getPartDimMemMap(false));
        return allPartDimMemMap;
    }

    /**
     * 获取行或列各分区的维度成员
     */
    public Map<String, Map<String, List<MemberCondition>>> getPartDimMemMap(boolean isRow) {
        // Per partition tab, maps dimension number to member conditions; a tab gets an entry only
        // when one of its dimensions has a non-empty selection.
        Map<String, Map<String, List<MemberCondition>>> partDimMemMap = new LinkedHashMap<>();
        Long datasetId = getDatasetId();
        Map<String, Map<String, String>> allDimMap = getPointEntry();
        List<Map<String, String>> valueList = new ArrayList<>(allDimMap.values());
        String panel = isRow ? "rowdimpanel" : "coldimpanel";
        List<String> rowColPartTabKeys = getRowColPartTabKeys(isRow);
        for (Map<String, String> map : valueList) {
            // Only entries whose panel belongs to this axis are read.
            if (kd.epm.eb.common.utils.StringUtils.notEquals(panel, getParentPanel(map.get("panel")))) {
                continue;
            }
            for (String tabKey : rowColPartTabKeys) {
                Map<String, List<MemberCondition>> dimMemMap = partDimMemMap.getOrDefault(tabKey, new LinkedHashMap<>());
                String dimNumber = map.get("number");
                String curPartF7Key = getCurPartF7Key(map.get("sign"), tabKey);
                long dimViewId = getDimViewId(curPartF7Key, dimNumber, datasetId);
                String cachestr = getPageCache().get(curPartF7Key);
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
        // Entity and non-system dimensions accept member and property items; a missing or "null"
        // type means member; other types are skipped. Other dimensions treat every item as a
        // member. The dimension's conditions replace any earlier ones.
        boolean isMemberProp = SysDimensionEnum.Entity.getNumber().equals(dimNumber) || !SysDimensionEnum.include(dimNumber, false);
        List<MemberCondition> conditions = new ArrayList<>();
        if (isMemberProp) {
            for (Map<String, Object> map : dimInfoMaps) {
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
        partDimMemMap.put(dimNumber, conditions);
    }

}
