package kd.epm.eb.formplugin.template.action;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.template.TemplateAreaEnum;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.utils.DataEntityUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.template.helper.DynamicTemplateDesignerHelper;
import kd.epm.eb.formplugin.template.templateview.DynamicTemplateProcess2;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class TemplateDimInfoAction extends TemplateAction implements DynamicPage {

	private static Log log = LogFactory.getLog(TemplateDimInfoAction.class);

	private boolean isFromCallBack = false;

	public TemplateDimInfoAction(DynamicTemplateProcess2 plugin) {
		super(plugin);
	}

	public TemplateDimInfoAction() {}

	public void buildTemplateDimPanel(boolean needRefresh) {
		getPageCache().put("model", IDUtils.toString(getTemplateModel().getTemplateBaseInfo().getModelID()));
		loadPageInfoByTemplateModel(getTemplateModel());
		this.bindCtrlMapping();
		this.loadDimPanelData();
		this.loadPartitionData();
		// The spread is refreshed only when asked for and when writing the panel back to the model
		// succeeds.
		if (needRefresh && this.fillBack2TemplateModel(false, false)) {
			this.getPlugin().refreshSpread();
		}
	}

	public void bindCtrlMapping() {

		Map<String, Map<String, String>> pointEntry = this.getPointEntry();
		if(pointEntry == null || pointEntry.isEmpty()) {
			return;
		}

		MainEntityType mainEntityType = this.getModel().getDataEntityType();
		DataEntityPropertyCollection props = mainEntityType.getProperties();

		String tableid = mainEntityType.getName();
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

		pointEntry.values().forEach(dimInfo ->{
			String f7Key = dimInfo.get("sign");
			String type = dimInfo.get("type");

			// The suffix is checked before the type. A Property dimension whose sign ends in row,
			// col or page is placed by that suffix, and its "panel" value is ignored.
			if(f7Key.endsWith("row")
				|| f7Key.endsWith("col")) {
				String panel = f7Key.endsWith("row") ? "rowdimpanel" : "coldimpanel";

				addTextFieldToMainEntity((Container)this.getPlugin().getControl(panel),
						mainEntityType, entityMeta, f7Key, this.getModel(), this.getView());

				this.getView()
						.createControlIndex(((Container)this.getPlugin().getControl(panel)).getItems());

			}else if(f7Key.endsWith("page")) {

				addTextFieldToMainEntity((Container)this.getPlugin().getControl("pagedimpanel"),
						mainEntityType, entityMeta, f7Key, this.getModel(), this.getView());

				this.getView()
						.createControlIndex(((Container)this.getPlugin().getControl("pagedimpanel")).getItems());
			} else if ("Property".equals(type)) {
				String panelInfo = dimInfo.get("panel");


				String panel = null;
				// Both the short and the long panel names are accepted for Property dimensions.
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
		Map<String, Map<String, String>> pointEntry = getPointEntry();
		if(pointEntry == null || pointEntry.isEmpty()) {
			return;
		}
		Collection<Map<String, String>> values = pointEntry.values();
		for (Map<String, String> value : values) {
			// The property names must match the sign keys that bindCtrlMapping binds fields to.
			// Otherwise the fields have no backing property.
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
		Map<String, Map<String, String>> result = new LinkedHashMap<>();
		// The dimension map is built once per page and then read from the cache. An empty result
		// is not cached, so it is rebuilt on every call.
		String allStr = getPageCache().get("allPoint");
		if(StringUtils.isNotEmpty(allStr)){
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

		// Property selections are cached only when there are any, so an earlier cached value is
		// not overwritten with an empty list.
		if(CollectionUtils.isNotEmpty(propInfo)){
			String f7dimPropertyJson = SerializationUtils.toJsonString(propInfo);
			getPageCache().put("CacheDimPropertySelected", f7dimPropertyJson);
		}

		return pointEntryFromTemplateModel;
	}

	private List<Map<String, String>> getPointEntry(String panel) {
		Map<String, Map<String, String>> pointEntry = this.getPointEntry();
		if(pointEntry.isEmpty()) {
			// An empty dimension map means the page state is gone, so the method fails instead of
			// returning an empty panel.
			throw new KDBizException(ResManager.loadKDString("面板维度获取失败，请重新进入页面。", "ReportQueryDesigner_13",
					"epm-eb-formplugin", new Object[0]));
		}

		List<Map<String, String>> dimList = new ArrayList<>(10);

		for (Map.Entry<String, Map<String, String>> entry : pointEntry.entrySet()) {
			String key = entry.getKey();
			Map<String, String> dimInfo = entry.getValue();

			// A dimension matches when its key ends with the panel name ("row", "col" or "page").
			// A Property dimension can also match through its "panel" field.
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
		Map<String, String> f7KeyMap = new LinkedHashMap<>(16);
		Map<String, Map<String, String>> pointEntry = this.getPointEntry();
		// Both directions are stored in one map: f7 key to number and number to f7 key. A number
		// that equals some f7 key overwrites that entry.
		pointEntry.forEach((f7key, dimInfo)-> {
			f7KeyMap.put(f7key,dimInfo.get("number"));
			f7KeyMap.put(dimInfo.get("number"), f7key);
		});
		return f7KeyMap;
	}

	public void doF7Click(EventObject evt, String signKey) {
		// Pending panel edits are written to the template model first, so the F7 dialog is opened
		// on the current state.
		this.fillBack2TemplateModel(false, true);
		ITemplateModel templateModel = this.getTemplateModel();
		String partNumber = "";
		// Page is the default area, with an empty part number. Only signs ending in row or col
		// carry a partition tab key.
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
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("eb_templatef7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("model", getPlugin().getModelId());
		showParameter.setCustomParam("template", templateModel.getTemplateBaseInfo().getId());
		showParameter.setCustomParam("templateArea", templateArea);
		showParameter.setCustomParam("partNumber", partNumber);
		showParameter.setCustomParam("dimNumber", dimNumber);
		// Each partition number maps to its position in list order with an "r" or "c" prefix. Row
		// partitions A, B and C give {A: "r0", B: "r1", C: "c"...} only for columns, so rows give
		// {A: "r0", B: "r1", C: "r2"}. A repeated partition number keeps the later index.
		showParameter.setCustomParam("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
		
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
		
		CloseCallBack closeCallBack = new CloseCallBack(this.getPlugin(), "templateModelF7");
		showParameter.setCloseCallBack(closeCallBack);
		getView().showForm(showParameter);
	}

	public boolean closeCallBackTemplateF7(ClosedCallBackEvent event) {
		Object returnData = event.getReturnData();
		// A null return means the dialog closed with no result. The cached model and the panel are
		// then left unchanged.
		if (returnData == null) {
			return false;
		}

		// TemplateModel已经变化，需要刷新面板
		this.getPageCache().put("TemplateModel", (String) returnData);

		ITemplateModel templateModel = this.getTemplateModel();
		// 视点中有组织维度时，记录在hideDimStringList 直接赋值给模板模型
		List<IViewPointDimensionEntry> viewpointmembentry = templateModel.getViewpointmembentry();
		if(CollectionUtils.isNotEmpty(viewpointmembentry)){
			// If the viewpoint holds the Entity dimension, its number is added to the hidden list
			// once. Otherwise it is removed. The model is re-cached only when viewpoint entries
			// exist.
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
		// The panel is rebuilt without a spread refresh. The refresh is left to refreshByAuto
		// after the partChange flag is set.
		this.buildTemplateDimPanel(false);
		this.getPageCache().put("partChange", "true");
		refreshByAuto();
		return true;
	}

}
