package kd.epm.eb.formplugin.template.templateview;

import com.alibaba.fastjson.JSONObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.enums.TemplateStatus;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportRowSeqMuliTextDto;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportTotalTitleMuliTextDto;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.lock.LimiterBizEnum;
import kd.epm.eb.common.utils.lock.LimiterLock;
import kd.epm.eb.ebSpread.util.DataAndJsonTranslator;
import kd.epm.eb.formplugin.report.mob.MobReportHelper;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.formplugin.template.service.FixReportFloatRowSeqService;
import kd.epm.eb.formplugin.template.service.FixReportTotalTitleService;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Spreadsheet plugin for fixed templates. It validates area headers before publishing, runs the
 * follow-up saves after a template is saved, and opens the area, dimension, float, base year and
 * preview dialogs.
 */
public class FixTemplateProcess extends AbstractSpreadPlugin implements ITemplateModelSupport, BeforeF7SelectListener,
        EbMembPerm, BgmdMainSubController, ISpreadRightClickSupport {

	/**
	 * Returns null when the check passes, or a localized message naming the first floating area
	 * whose column-dimension header has an empty cell.
	 */
	private String checkRowColDimMembComplete() {
		ITemplateModel templateModel = getTemplateModel();
		Iterator<IMultiAreaSetting> iterator = templateModel.getAreaRanges().iterator();
		while (iterator.hasNext()) {
			IMultiAreaSetting areaSetting = iterator.next();
			ISheet iSheet = areaSetting.getAreaSheet();
			boolean hasFloat = (areaSetting.getFloatInfos() != null && !areaSetting.getFloatInfos().isEmpty());
			Map<String, List<PropertyObj>> propertyMap = areaSetting.getDimPropertys();
			// Header height is one row per column dimension plus one per property of that
			// dimension. Header width is built the same way from the row dimensions.
			int rowCount = areaSetting.getColdims().size()
					+ FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getColdims());
			int colCount = areaSetting.getRowdims().size()
					+ FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getRowdims());
			// A sheet that is no larger than the header in either direction produces null at once,
			// with no message.
			if (iSheet.getRealMaxRows() <= rowCount || iSheet.getRealMaxCols() <= colCount)
				return null;
			// Each column dimension's header row is pushed down by the property rows of the
			// dimensions above it. With coldims [A, B] and A having 2 properties, A is read at row
			// 0 and B at row 1 + 2 = 3.
			int rowProertyCount = 0;
			for (int r = 0; r < areaSetting.getColdims().size(); r++) {
				String curDim = (String) areaSetting.getColdims().get(r);
				// Only columns to the right of the row-dimension header are scanned.
				for (int c = colCount; c < iSheet.getRealMaxCols(); c++) {
					log.info("string:{}, row:{} , col:{}",
							new Object[] { areaSetting.getAreaRange(), Integer.valueOf(r + rowProertyCount),
									Integer.valueOf(c) });
					ECell cell = iSheet.getECellNotAdd(r + rowProertyCount, c);
					// This applies only to areas with float settings. A cell is incomplete when it
					// is missing, or when it has no value and is not a float cell.
					if (hasFloat && (cell == null || (cell.getValue() == null && !cell.isFloatCell())))
						return ResManager.loadResFormat(
								"浮动数据区域%1中列维成员设置不完整，不允许发布。",
								"FixTemplateProcess_47", "epm-eb-formplugin", new Object[] { areaSetting.getAreaRange() });
				}
				// The property rows of this dimension are added after its own row has been
				// scanned, so they only shift the dimensions that follow.
				if (propertyMap.get(curDim) != null) {
					rowProertyCount += ((List) propertyMap.get(curDim)).size();
				}
			}
		}
		return null;
	}

	/**
	 * Post-save steps. The id written back here is also the one passed to the title, row-sequence
	 * and mobile-config saves below.
	 */
	private void handleAfterTemplateSave(Long tempId, ITemplateModel templateModel, BgTemplate bgTemplate) {

		// 绑定规则
		RuleRelationService.getInstance().asycBindRuleToTemplate(tempId);

		AnalyseReportUtil.getInstance().upRptSection4TempChange(templateModel);

		Long id = templateModel.getTemplateBaseInfo().getId();
		// A newly saved model has no id yet. It takes the saved template id so the saves that
		// follow see the stored template.
		if (IDUtils.isNull(id)) {
			templateModel.getTemplateBaseInfo().setId(tempId);
		}

		saveMemberQuote(templateModel);
		saveF7Propertyitems();
		// 固定模板标题多样保存
		FixReportTotalTitleService.saveFloatTitleInfoToDB(tempId, getModelId(), getPageCache(), kd.epm.eb.common.utils.CollectionUtils.isEmpty(templateModel.getAreaRanges()));
		// 固定模板浮动行次多样保存
		FixReportFloatRowSeqService.saveFloatRowSeqInfo(tempId, getModelId(), getPageCache(), kd.epm.eb.common.utils.CollectionUtils.isEmpty(templateModel.getAreaRanges()));
		//移动弹性报表显示配置
		MobReportHelper.saveConfig(bgTemplate,getPageCache().get("MobReportDisplayConfig"), ModelCacheContext.getOrCreate(templateModel.getModelId()));
	}

    private boolean checkIsClickPublish() {
        // The constant is compared against the cache value, so a missing entry reads as false.
        return "true".equals(this.getPageCache().get("template_publish"));
    }

    private boolean checkTemplateIsPublish() {
        boolean isPlublish = TemplateStatus.PUBLISH.getValue()
                .equals(this.getTemplateModel().getTemplateBaseInfo().getStatus());
        return isPlublish;
    }

	public void showAreaSettingFormSpread(Object data) {
		if (data instanceof Map) {
			// Appending "" turns a missing entry into the text "null" rather than a null
			// reference.
			String spreadserial = ((Map) data).get("data") + "";
			JSONObject spreadJson = DataAndJsonTranslator.fromSpreadJson((String) spreadserial);
			Point point = DataAndJsonTranslator.getSpreadRowAndColCount(spreadJson);
			// Stores the sheet's row and column count as text, or removes the value when no point
			// can be read.
			this.getPageCache().put("point", point == null ? null : point.toString());
		}
	}

	/**
	 * Opens the area dialog. It edits the given area, or creates one from the current selection
	 * when areaSetting is null.
	 */
	private void showAreaSettingForm(IMultiAreaSetting areaSetting) {
		ITemplateModel templateModel = getTemplateModel();
		//先判断是否设置维度，再弹出区域设置定义界面
		if (templateModel == null || templateModel.getRowcolDims() == null || templateModel.getRowcolDims().isEmpty()) {
			getView().showErrorNotification(
					ResManager.loadKDString("请设置维度布局。", "FixTemplateProcess_37",
							"epm-eb-formplugin", new Object[0]));
			return;
		}

		String area = null;
		String startposition = null;
		if (areaSetting != null) {
			area = areaSetting.getAreaRange();
			// The stored start position is relative to the area. It is turned into an absolute
			// cell address for the dialog.
			Point startPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area, areaSetting.getStartPosition());
			startposition = ExcelUtils.xy2Pos(startPoint.x, startPoint.y);
		} else {
			// With no selector or an empty selection, the single cell A1:A1 is used. The start
			// position is then the top-left cell of the range.
			if (getSpreadSelector() == null || StringUtils.isEmpty(area = getSpreadSelector().getRect())) {
				area = "A1:A1";
			}
			if (StringUtils.isNotEmpty(area)) {
				startposition = area.split(":")[0];
			}
		}
		// A snapshot of the model is kept only when an existing area is edited.
		if (areaSetting != null) {
			getPageCache().put("origin_templatemodel", FixtemplateSerializerUtil.toJson(templateModel));
		}
		final String formName = "eb_fixtemplateareasetting";
		CloseCallBack closeCallBack = new CloseCallBack(this, formName);
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(formName);
		formShowParameter.setCloseCallBack(closeCallBack);
		formShowParameter.setParentPageId(getView().getPageId());
		// The page id is the parent's id plus the form name, so it stays the same every time this
		// dialog is opened from the view.
		formShowParameter.setPageId(getView().getPageId() + formName);
		formShowParameter.setCustomParam("area", area);
		formShowParameter.setCustomParam("startposition", startposition);
		formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		formShowParameter.setCaption(ResManager.loadKDString("数据区域设置", "FixTemplateProcess_38",
				"epm-eb-formplugin", new Object[0]));
		formShowParameter.setCustomParam("KEY_MODEL_ID", getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		// The page cache holds the current state. The parameters this form was opened with are
		// used only when the cache has no entry.
		String templateInfoStr = getPageCache().get("bgtemplate_info");
		if (templateInfoStr == null) {
			templateInfoStr = (String) getView().getFormShowParameter().getCustomParam("bgtemplate_info");
		}
		formShowParameter.setCustomParam("bgtemplate_info", templateInfoStr);

		String templateModelStr = getPageCache().get("TemplateModel");
		if (templateModelStr == null) {
			templateModelStr = (String) getView().getFormShowParameter().getCustomParam("TemplateModel");
		}
		formShowParameter.setCustomParam("TemplateModel", templateModelStr);
		getView().showForm(formShowParameter);
	}

	/**
	 * Opens the preview in a new tab, limited by the report-open concurrency lock.
	 */
	public void showPreviewForm(Object data) {
		LimiterLock limiter = null;
		try {
			//并发量校验
			limiter = LimiterLock.acquire("LIMIT_REPORT_OPEN_EPM_EB", LimiterBizEnum.TEMPLATE_OPEN);

		 FormShowParameter formShowParameter = new FormShowParameter();
	        formShowParameter.setCaption(ResManager.loadResFormat("预览固定模板-%1", "FixTemplateProcess_30", "epm-eb-formplugin", getTemplateModel().getTemplateBaseInfo().getName()));
	        formShowParameter.setParentPageId(getView().getPageId());
	        formShowParameter.setCustomParam("KEY_MODEL_ID", getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
	        formShowParameter.setCustomParam("templateid", String.valueOf(getTemplateModel().getTemplateBaseInfo().getId()));
	        formShowParameter.setCustomParam("bgtemplate_info", getView().getFormShowParameter().getCustomParam("bgtemplate_info"));
			// Tells the preview not to save spread JSON when the template has unsaved edits.
			if (isDataChanged())
				formShowParameter.setCustomParam("saveSpreadJson", "false");
			if (StringUtils.isNotEmpty(getPageCache().get("resetOutLineInfo")))
				formShowParameter.setCustomParam("resetOutLineInfo", getPageCache().get("resetOutLineInfo"));
	        if (this.getPageCache().get("TemplateModel") != null) {
	            formShowParameter.setCustomParam("TemplateModel", this.getPageCache().get("TemplateModel"));
	        } else if (getView().getFormShowParameter().getCustomParam("TemplateModel") != null) {
	            formShowParameter.setCustomParam("TemplateModel", getView().getFormShowParameter().getCustomParam("TemplateModel"));
	        }

			if (getTemplateModel() != null && data instanceof Map) {
				String spreadserial = ((Map) data).get("data") + "";
				formShowParameter.setCustomParam("spreadserial", spreadserial);
			}
			formShowParameter.setCustomParam("iserpcontrol",this.getPageCache().get("iserpcontrol"));

		formShowParameter.setFormId("eb_fixtemplatepreview");
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		getView().showForm(formShowParameter);
		}finally {

			// The lock is released in finally, so an error while building the preview does not
			// keep the slot.
			LimiterLock.release(limiter);
		}
	}

	/**
	 * Opens the modal dimension layout dialog. The model and template info come from the page
	 * cache first, then from this form's parameters.
	 */
	private void showDimSettingForm() {
		final String formName = "eb_fixtemplatedimsetting";
		CloseCallBack closeCallBack = new CloseCallBack(this, formName);
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(formName);
		formShowParameter.setCloseCallBack(closeCallBack);
		formShowParameter.setParentPageId(getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCaption(ResManager.loadKDString("维度设置", "FixTemplateProcess_39",
				"epm-eb-formplugin", new Object[0]));
		formShowParameter.setCustomParam("KEY_MODEL_ID", getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		if (getPageCache().get("bgtemplate_info") != null) {
			formShowParameter.setCustomParam("bgtemplate_info", getPageCache().get("bgtemplate_info"));
		} else {
			formShowParameter.setCustomParam("bgtemplate_info", getView().getFormShowParameter().getCustomParam("bgtemplate_info"));
		}
		if (this.getPageCache().get("TemplateModel") != null) {
			formShowParameter.setCustomParam("TemplateModel", this.getPageCache().get("TemplateModel"));
		} else if (getView().getFormShowParameter().getCustomParam("TemplateModel") != null) {
			formShowParameter.setCustomParam("TemplateModel", getView().getFormShowParameter().getCustomParam("TemplateModel"));
		}
		// The exclusive dimension is passed only when one has been cached.
		if (StringUtils.isNotEmpty(getPageCache().get("exclusiveDim")))
			formShowParameter.setCustomParam("exclusiveDim", getPageCache().get("exclusiveDim"));
		getView().showForm(formShowParameter);
	}

	private void showBatchDimemSettingForm() {
		String area = null;
		if (getSpreadSelector() == null || StringUtils.isEmpty(area = getSpreadSelector().getRect())) {
			area = "A1:A1";
		}
		// The selection must match an existing area, otherwise only a tip is shown.
		IMultiAreaSetting currentArea = getTemplateModel().getAreaRangeByArea(area);
		if (currentArea == null) {
			getView().showTipNotification(
					ResManager.loadKDString("请选择一个区域范围。", "FixTemplateProcess_31",
							"epm-eb-formplugin", new Object[0]));
			return;
		}
		// Cached as "range-rowDimCount-colDimCount", for example "B3:F10-2-1" for two row
		// dimensions and one column dimension.
		this.getPageCache().put("current_area", currentArea.getAreaRange() + "-" + currentArea.getRowdims().size() + "-" + currentArea.getColdims().size());
		final String formName = "eb_batchdimemsetting";
		CloseCallBack closeCallBack = new CloseCallBack(this, formName);
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(formName);
		formShowParameter.setCloseCallBack(closeCallBack);
		formShowParameter.setParentPageId(getView().getPageId());
		formShowParameter.setPageId(getView().getPageId() + formName);
		formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		formShowParameter.setCaption(ResManager.loadKDString("维度成员批量设置", "FixTemplateProcess_40",
				"epm-eb-formplugin", new Object[0]));
		formShowParameter.setCustomParam("currentRange", currentArea.getAreaRange());
		formShowParameter.setCustomParam("KEY_MODEL_ID", getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		formShowParameter.setCustomParam("bgtemplate_info", getView().getFormShowParameter().getCustomParam("bgtemplate_info"));
		if (this.getPageCache().get("TemplateModel") != null) {
			formShowParameter.setCustomParam("TemplateModel", this.getPageCache().get("TemplateModel"));
		} else if (getView().getFormShowParameter().getCustomParam("TemplateModel") != null) {
			formShowParameter.setCustomParam("TemplateModel", getView().getFormShowParameter().getCustomParam("TemplateModel"));
		}
		getView().showForm(formShowParameter);
	}

	private void showYearVarSettingForm() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_setbaseyear");
		formShowParameter.setParentPageId(getView().getPageId());
		// Here the template info is byte-serialized from the live model, unlike the cached string
		// passed to the other dialogs.
		formShowParameter.setCustomParam("bgtemplate_info", ObjectSerialUtil.toByteSerialized(getTemplateModel().getTemplateBaseInfo()));
		formShowParameter.setCustomParam("KEY_MODEL_ID", getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The close callback key differs from the form id, so the return is handled under
		// "callBacksetBaseYear".
		CloseCallBack closeCallBack = new CloseCallBack(this, "callBacksetBaseYear");
		formShowParameter.setCloseCallBack(closeCallBack);
		getView().showForm(formShowParameter);
	}

	/**
	 * Opens the float settings dialog for the area under the selection. Only that area's cached
	 * title and row-sequence texts are passed on.
	 */
	private void showFloatSettingForm() {
		String area = null;
		if (getSpreadSelector() == null || StringUtils.isEmpty(area = getSpreadSelector().getRect()))
			area = "A1:A1";
		IMultiAreaSetting currentArea = getTemplateModel().getAreaRangeByArea(area);
		if (currentArea == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择一个区域范围。", "FixTemplateProcess_31", "epm-eb-formplugin", new Object[0]));
			return;
		}
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_floatsetting");
		formShowParameter.setPageId(getView().getPageId() + "eb_floatsetting");
		formShowParameter.setParentPageId(getView().getPageId());
		formShowParameter.setCustomParam("bgtemplate_info", ObjectSerialUtil.toByteSerialized(getTemplateModel().getTemplateBaseInfo()));
		formShowParameter.setCustomParam("KEY_MODEL_ID", getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		if (this.getPageCache().get("TemplateModel") != null) {
			formShowParameter.setCustomParam("TemplateModel", this.getPageCache().get("TemplateModel"));
		} else if (getView().getFormShowParameter().getCustomParam("TemplateModel") != null) {
			formShowParameter.setCustomParam("TemplateModel", getView().getFormShowParameter().getCustomParam("TemplateModel"));
		}
		formShowParameter.setCustomParam("area", currentArea.getAreaRange());
		// 固定报表多样标题 过滤
		String totalTitleMuliInfo = this.getPageCache().get("templateAreaFloatTotalCache");
		if(StringUtils.isNotEmpty(totalTitleMuliInfo)) {
			// The cache maps an area range string to its title texts. The dialog gets only the
			// entry for the current area, and gets nothing when that entry is missing or empty.
			Map<String, Set<FixReportTotalTitleMuliTextDto>> info = SerializationUtils.deSerializeFromBase64(totalTitleMuliInfo);
			Set<FixReportTotalTitleMuliTextDto> value = info.get(currentArea.getAreaRange());
			if(CollectionUtils.isNotEmpty(value)) {
				formShowParameter.setCustomParam("floatTotalTitleInfoCache", SerializationUtils.serializeToBase64(value));
			}
		}
		// 浮动行次字段多样处理
		String floatRowSeqMuliInfo = this.getPageCache().get("templateFloatRowSeqInfoCache_cache");
		if(StringUtils.isNotEmpty(floatRowSeqMuliInfo)) {
			// This is keyed by area range in the same way as the title cache above.
			Map<String, Set<FixReportRowSeqMuliTextDto>> info = SerializationUtils.deSerializeFromBase64(floatRowSeqMuliInfo);
			Set<FixReportRowSeqMuliTextDto> value = info.get(currentArea.getAreaRange());
			if(CollectionUtils.isNotEmpty(value)) {
				formShowParameter.setCustomParam("floatRowSeqInfoCache", SerializationUtils.serializeToBase64(value));
			}
		}
		formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		CloseCallBack closeCallBack = new CloseCallBack(this, "eb_floatsetting");
		formShowParameter.setCloseCallBack(closeCallBack);
		getView().showForm(formShowParameter);
	}
}
