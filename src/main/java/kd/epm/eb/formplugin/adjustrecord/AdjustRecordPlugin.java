/*
 * Runs the adjustment side panel of a report form. In record mode it lists stored decompose-adjust
 * records that touch the current report process. In remark mode it lets the user attach a remark
 * and files to the selected cells. Opening calls pageRefresh, which stores an AdjustRecordDTO in
 * the page cache under basePageJson, sets panel visibility and fills entryentity through
 * dimensionEntryRefresh; most other methods read that DTO back, so initPageView must run first.
 * The parent report sends commands to dealMsg and receives CommandParam messages through sendMsg,
 * while state is shared through page cache keys (the per-flag record lists, reportBackColor,
 * isUploading, showFullScreen) and AdjustRecordCacheHelper entries keyed by parent page id and
 * process id.
 */
package kd.epm.eb.formplugin.adjustrecord;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.BindingContext;
import kd.bos.form.ClientActions;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.builder.ListRowStyleBuilder;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.business.utils.ReportRangeUtils;
import kd.epm.eb.common.adjrecord.AdjustRecordCacheHelper;
import kd.epm.eb.common.adjrecord.AdjustSaveDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.AdjustRecordConstants;
import kd.epm.eb.common.decompose.DecomposeStatus;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.examine.request.CheckRange;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.examine.request.ReportRelation;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.SubPage;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.utils.CommonShowDetail;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.control.DataSpreadContainer;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.ReportEditHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 调整记录
 */
public class AdjustRecordPlugin extends AbstractFormPlugin implements SubPage, AdjustRecordConstants, RowClickEventListener,
		BeforeAttachmentUploadListener, AttachmentOperaClickListener {

	private static final Log log = LogFactory.getLog(AdjustRecordPlugin.class);

	private static final String ENTRY = "entryentity";

	private static final String CACHE_SAVE_ADJUST_RECORD = "CACHE_SAVE_ADJUST_RECORD";

	/**
	 * Middle part of the page cache key that holds the compressed record list, built as "showAll"
	 * + flag + this + "_" + process id, for example showAlltrueCACHE_ADJUST_RECORDS_42. The
	 * literal keys removed in dealMsg spell out the same composition, so a rename must change
	 * both.
	 */
	private static final String CACHE_ADJUST_RECORDS = "CACHE_ADJUST_RECORDS";

	/**
	 * Formats each computed difference between later and earlier amounts with grouping and two
	 * decimals, for example 1234.5 becomes 1,234.50. When the subtraction fails, the amount is
	 * left unset or empty and is not formatted.
	 */
	private static DecimalFormat df = new DecimalFormat(",###,##0.00");

	/**
	 * Formats the earliest and latest sub-entry times in setsubCol and the adjust date column of
	 * the exported detail sheet.
	 */
	private static DateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private static final DateFormat defaultDateFormate = new SimpleDateFormat("yyyy-MM-dd");

	public static final Map<String, List<AdjustSaveDto>> saveCache = new HashMap<>(16);

	/**
	 * Header row of the exported detail sheet. downloadCheckedFiles sizes each data row by this
	 * array's length and fills the nine cells in exactly this order, so adding a column means
	 * adding both a title here and a value there.
	 */
	public final String[] excelTitle = {
			ResManager.loadKDString("调整前", "AdjustRecordPlugin_5",
											"epm-eb-formplugin"),
			ResManager.loadKDString("调整值", "AdjustRecordPlugin_6",
											"epm-eb-formplugin"),
			ResManager.loadKDString("调整后", "AdjustRecordPlugin_7",
											"epm-eb-formplugin"),
			ResManager.loadKDString("调整说明", "AdjustRecordPlugin_8",
											"epm-eb-formplugin"),
			ResManager.loadKDString("调整人", "AdjustRecordPlugin_9",
											"epm-eb-formplugin"),
			ResManager.loadKDString("调整附件", "AdjustRecordPlugin_10",
											"epm-eb-formplugin"),
			ResManager.loadKDString("调整时间", "AdjustRecordPlugin_11",
											"epm-eb-formplugin"),
			ResManager.loadKDString("详细维度组合", "AdjustRecordPlugin_19",
											"epm-eb-formplugin"),
			ResManager.loadKDString( "状态","AdjustRecordPlugin_20",
					"epm-eb-formplugin")
			};

	/**
	 * Registers the title bar buttons and the detail download button. Each key needs a matching
	 * case in click, otherwise the default branch ignores it.
	 */
	@Override
	public void initialize() {
		super.initialize();
		addClickListeners("btnmin", "btnmax", "btnclose", "btnfloat", "closedetail", "download");
	}

	/**
	 * Wires the record grid to entryRowClick, the detail grid's hyperlinks to hyperLinkClick for
	 * attachment download, and the attachment field to beforeAttachmentUpload, which sets the
	 * isUploading flag that dealMsg checks. The attachment control is used without a null check,
	 * so the form must contain attachmentfield.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid grid = this.getView().getControl(ENTRY);
		if (grid != null) {
			grid.addRowClickListener(this);
		}

		EntryGrid grid2 = this.getView().getControl("adjdetaiilentry");
		if (grid2 != null) {
			grid2.addHyperClickListener(this);
		}
		// 注册批量上传附件的事件
		AttachmentEdit attach = this.getView().getControl("attachmentfield");
		attach.addBeforeUploadListener(this);
	}

	/**
	 * Static display order used by adjDimensionStr. A dimension number not in this list gets index
	 * 2, the same rank as BudgetPeriod. Because the list sort is stable, such a dimension keeps
	 * its input position among other index-2 entries and still sorts ahead of UserDefined, Version
	 * and later items.
	 */
	private List<String> sortDimension = Arrays.asList(SysDimensionEnum.Entity.getNumber(),
			SysDimensionEnum.Account.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber(),
			"UserDefined", SysDimensionEnum.Version.getNumber(), SysDimensionEnum.DataType.getNumber(),
			SysDimensionEnum.AuditTrail.getNumber(), SysDimensionEnum.ChangeType.getNumber(),
			SysDimensionEnum.Metric.getNumber(), SysDimensionEnum.Currency.getNumber(),
			SysDimensionEnum.InternalCompany.getNumber());

	/**
	 * Opening the form triggers the full initialization and the first fill of the grid.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		pageRefresh();
	}

	/**
	 * Collects the context shared by the rest of the plugin from the parent report. The process id
	 * comes from the parent cache key current_report_id. The data unit comes from cacheDataUnit
	 * plus that id, falling back to the template's unit when absent. Unit settings, dataset and
	 * business model are read from the template. The serialized DTO is read back by
	 * getAdjustRecordDTOFromCache. The model, pagemodel and reportprocessid fields set here feed
	 * getCacheKey, getProcessId and isAdjRecordPage. isShowAll is true only for the exact string
	 * true.
	 */
	private void initPageView() {
		ReportEditHelper reportEditHelper = getReportEditHelper();
		ITemplateModel templateModel = reportEditHelper.getTemplateModel();
		// 工号id
		String processId = reportEditHelper.getPageCache().get("current_report_id");
		Long modelId = templateModel.getModelId();
		String unit = reportEditHelper.getPageCache().get("cacheDataUnit" + processId);
		// 业务模型
		BgTemplate templateBaseInfo = templateModel.getTemplateBaseInfo();
		Long businessModel = templateBaseInfo.getBizModel();
		Long dataSetId = templateBaseInfo.getDatasetID();
		unit = (unit == null) ? templateBaseInfo.getDataunit() : unit;
		Map<String, Pair<Boolean, BigDecimal>> unitSettings = OlapQuerySync.getUnitSettings(templateModel);

		String showPageModel = (String) getView().getFormShowParameter().getCustomParam("showPageModel");
		String isShowAll = (String) getView().getFormShowParameter().getCustomParam("isShowAll");

		AdjustRecordDTO adjustRecordDTO = new AdjustRecordDTO(IDUtils.toLong(processId), modelId, unit, unitSettings,
				dataSetId, businessModel, "true".equals(isShowAll), showPageModel);
		getPageCache().put("basePageJson", SerializationUtils.serializeToBase64(adjustRecordDTO));
		getModel().setValue("model", modelId);
		getModel().setValue("pagemodel", showPageModel);
		getModel().setValue("reportprocessid", processId);
	}

	/**
	 * The order matters: initPageView stores the DTO and reportprocessid that both resetVisible
	 * and dimensionEntryRefresh read.
	 */
	private void pageRefresh() {
		initPageView();
		resetVisible();
		dimensionEntryRefresh();
	}

	/**
	 * Hides every mode-specific panel first so that showPanel reveals only those of the current
	 * mode, then updates the title buttons.
	 */
	private void resetVisible() {
		getView().setVisible(false, "adjdetailhead", "adjdetaiilentry", "adjustremarkpanel", "showallrecord",
				"attachmentpanel");
		setTitleButton();
		showPanel();
	}

	/**
	 * Builds one filter from the page view members, the dimension views, the show-all checkbox and
	 * the current process id. It then loads each matching header with the sub-entry fields later
	 * read by setsubCol, ordered by sub-entry modify time, newest first.
	 */
	private DynamicObject[] queryAdjustRecord(IModelCacheHelper modelCache, Long businessModelId, Long dataset) {
		Map<String, String> pagemembers = getPagemembers();
		Boolean isShowAll = (Boolean) getModel().getValue("showallrecord");
		Map<String, Long> dimensionViews = getDimemsionViews();
		QFilter queryFilter = AdjustServiceHelper.getAdjustQfilter(modelCache, businessModelId, dataset,
				Collections.singletonList(pagemembers), dimensionViews, null, isShowAll, getProcessId());
		DynamicObject[] adjustRecordEntitys = BusinessDataServiceHelper.load("eb_decomposeadjust",
				"id,dimensionjson,"
						+ "eb_decomposeadjustsub.pendingtrial,"
						+ "eb_decomposeadjustsub.adjusttrial,"
						+ "eb_decomposeadjustsub.fixtrial,"
						+ "eb_decomposeadjustsub.status,"
						+ "eb_decomposeadjustsub.modifytime,"
						+ "eb_decomposeadjustsub.reportprocess",
				queryFilter.toArray(), "eb_decomposeadjustsub.modifytime desc");
		return adjustRecordEntitys;
	}

	/**
	 * 维度分录刷新
	 */
	private void dimensionEntryRefresh() {
		// Fills entryentity by one of two paths. Remark mode looks at the first selected report
		// cell, keeps stored records whose member map matches it, and builds one row per selected
		// cell through loadReportDimensionEntry. Record mode reuses the compressed list cached for
		// the current show-all flag. If there is none, it rebuilds the list from stored records
		// that either have a sub-entry for this process or whose members fall inside the report's
		// check ranges. Either way, the resulting DTOs are then formatted into grid rows.
		AdjustRecordDTO adjustRecordDTO = getAdjustRecordDTOFromCache();
		Long modelId = adjustRecordDTO.getModelId();
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		Map<String, Long> dimensionViews = getDimemsionViews();
		Long businessModelId = adjustRecordDTO.getBusinessModelId();
		Long dataset = adjustRecordDTO.getDataSetId();
		List<DynamicObject> dynamicObjectList = new ArrayList<>();

		List<AdjustSaveDto> adjustSaveDtos = new ArrayList<>();
		List<ECell> remarkCells = new ArrayList<>();
		ReportEditHelper reportEditHelper = getReportEditHelper();
		// 调整说明页面 格式固定
		if (PageModel.ADJREMARK.getCode().equals(getModel().getValue("pagemodel"))) {
			// With nothing selected, the method returns before the grid is touched, so the
			// previous rows stay.
			List<String> selectedRange = reportEditHelper.getSelectedRange();
			if (selectedRange.isEmpty())
				return;
			Map<String, String> memberMapByCell = reportEditHelper.getMemberMapByCell(selectedRange.get(0));
			// An empty member on any dimension marks a cell outside the data area. The fields are
			// disabled and the DTO list stays empty, so the grid below is cleared.
			if (isNotDataArea(memberMapByCell)) {
				getView().setEnable(Boolean.FALSE, "adjremarkfield", "attachmentfield");
			} else {
				// 先看历史的
				// 获取全部调整记录 有当前processid的
				getView().setEnable(Boolean.TRUE, "adjremarkfield", "attachmentfield");
				DynamicObject[] adjustRecordEntitys = queryAdjustRecord(modelCache, businessModelId, dataset);
				for (DynamicObject dy : adjustRecordEntitys) {
					String dimensionjson = dy.getString("dimensionjson");
					if (StringUtils.isEmpty(dimensionjson))
						continue;
					Map<String, String> memberMap = (Map) JSONUtils.parse(dimensionjson, HashMap.class);
					// The comparison is made from the cell's side, so record dimensions that the
					// cell lacks are not checked.
					if (isSameMemberMap(memberMap, memberMapByCell, modelCache, dimensionViews)) {
						dynamicObjectList.add(dy);
					}
				}

				adjustSaveDtos = loadReportDimensionEntry(dynamicObjectList, modelCache);
				// 备注清空
				getModel().beginInit();
				DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) getModel()
						.getValue("attachmentfield");
				// The uids are read before the collection is cleared because removeAttachment
				// needs them to delete the attachment copies that createAttachments saved when the
				// previous cell's attachments were shown.
				List<String> uids = dynamicObjects.stream().map(k -> k.getString("fbasedataid.uid"))
						.collect(Collectors.toList());
				dynamicObjects.clear();
				getModel().setValue("attachmentfield", dynamicObjects);
				getModel().setValue("adjremarkfield", null);
				removeAttachment(uids);
				getModel().endInit();
				getView().updateView("attachmentfield");
				getView().updateView("adjremarkfield");
			}
		} else {
			Boolean isShowAll = (Boolean) getModel().getValue("showallrecord");
			// 先取页面缓存中组合好的调整记录
			List<AdjustSaveDto> cacheRecords = getCacheDtos("showAll" + isShowAll + CACHE_ADJUST_RECORDS + "_" + getProcessId());
			if (cacheRecords != null && !cacheRecords.isEmpty()) {
				adjustSaveDtos = cacheRecords;
			} else {
				// 获取全部调整记录 有当前processid的
				List<CheckRange> reportMemberRange = null;
				DynamicObject[] adjustRecordEntitys = queryAdjustRecord(modelCache, businessModelId, dataset);
				for (DynamicObject dy : adjustRecordEntitys) {
					// 如果详细记录中有当前的数据 直接展示
					if (dy.get("eb_decomposeadjustsub") != null
							&& !dy.getDynamicObjectCollection("eb_decomposeadjustsub").isEmpty()
							&& dy.getDynamicObjectCollection("eb_decomposeadjustsub").stream()
									.anyMatch(k -> getProcessId().equals(k.getLong("reportprocess")))) {
						dynamicObjectList.add(dy);
					} else {
						String dimensionjson = dy.getString("dimensionjson");
						Map<String, String> memberMap = getMemberFromMemberJson(dimensionjson,
								modelCache.getDimensionList(dataset));
						// Check ranges are computed at most once per refresh, and only when some
						// record lacks a sub-entry for the current process.
						if (reportMemberRange == null)
							reportMemberRange = getCheckRangeList();
						if (checkMemberInReport(reportEditHelper, memberMap, reportMemberRange)) {
							dynamicObjectList.add(dy);
						}
					}
				}

				// loadDimensionEntry also collects the matched report cells into remarkCells for
				// highlighting and writes the rebuilt list back to the page cache.
				adjustSaveDtos = loadDimensionEntry(dynamicObjectList, modelCache, remarkCells);
			}
		}

		EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY);
		IDataModel iDataModel = entryGrid.getModel();
		// Rows are deleted and recreated inside init mode, and updateView then pushes the whole
		// grid to the client once.
		iDataModel.beginInit();
		// 先清空
		iDataModel.deleteEntryData(ENTRY);
		if (!adjustSaveDtos.isEmpty()) {
			iDataModel.batchCreateNewEntryRow(ENTRY, adjustSaveDtos.size());
			Map<String, String> metricStyle = getMetricStyle();
			Map<String, Pair<Boolean, BigDecimal>> unitSettings = adjustRecordDTO.getUnitSettings();
			for (int i = 0; i < adjustSaveDtos.size(); i++) {
				AdjustSaveDto adjustSaveDto = adjustSaveDtos.get(i);
				String fmt = null;
				// The metric format is looked up only when the metric member resolves and a parent
				// view exists. Otherwise fmt stays null and fmtData falls back to unit and
				// metric-style formatting.
				Member metricMember = getMetricMember(adjustSaveDto.getAdjdimensionjson(), modelCache);
				if (metricMember != null) {
					MetricCellDimMember metricCellDimMember = new MetricCellDimMember(metricMember.isLeaf(),
							metricMember.getNumber());
					metricCellDimMember.setDatatype(Integer.valueOf(metricMember.getDatatype()));
					if (this.getView().getParentView() != null) {
						fmt = reportEditHelper.getMetricFmt(metricCellDimMember);
					}
				}
				iDataModel.setValue("id", adjustSaveDto.getId(), i);
				iDataModel.setValue("celllog", adjustSaveDto.getPosStr(), i);
				// 调整维度为选中区域数据的维度
				String posStr = adjustSaveDto.getPosStr();
				if (posStr != null && posStr.contains(";")) {
					posStr = posStr.substring(0, posStr.indexOf(";"));
				}
				List<String> adjDimensions = getAllDimensionNums(posStr);

				iDataModel.setValue("adjdimension",
						adjDimensionStr(adjDimensions, adjustSaveDto.getAdjdimensionjson(), modelCache, businessModelId,
								dimensionViews, true),
						i);
				iDataModel.setValue("adjdimensionjson", adjustSaveDto.getAdjdimensionjson(), i);
				iDataModel.setValue("status", adjustSaveDto.getStatus(), i);
				// The data, adjustment and later columns all use the same metric format and unit,
				// so the three values stay comparable. fmtData returns an empty string for null or
				// empty values.
				iDataModel.setValue("data",
						fmtData(adjustSaveDto.getData(), fmt, metricMember, metricStyle, unitSettings,
								adjustRecordDTO.getUnit()),
						i);
				if (adjustSaveDto.getCreateDate() != null)
					iDataModel.setValue("createtime", adjustSaveDto.getCreateDate(), i);
				if (adjustSaveDto.getUpdateDate() != null)
					iDataModel.setValue("modifytime", adjustSaveDto.getUpdateDate(), i);

				iDataModel.setValue("adjamount",
						fmtData(adjustSaveDto.getAdjAmount(), fmt, metricMember, metricStyle, unitSettings,
								adjustRecordDTO.getUnit()),
						i);
				iDataModel.setValue("lateramount",
						fmtData(adjustSaveDto.getLateramount(), fmt, metricMember, metricStyle, unitSettings,
								adjustRecordDTO.getUnit()),
						i);
			}
		}
		iDataModel.endInit();
		getView().updateView(ENTRY);

		// 点击第一行
		if (!isAdjRecordPage()) {
			this.flushRemarkAndAttachment(0);
			if (entryGrid.getEntryData().getDataEntitys().length > 0) {
				entryGrid.selectRows(new int[] { 0 }, 0);
				entryGrid.focusCell(0, "celllog");
			}
		} else {
			if (!remarkCells.isEmpty()) {
				remarkCell(remarkCells, false);
			}
			getModel().deleteEntryData("adjdetaiilentry");
		}
	}

	/**
	 * Handles three fields. Remark and attachment edits are written into the save cache for the
	 * focused row, and the parent is told adjustRecordHasChanged. Toggling show all drops the list
	 * cached for the other flag value and refreshes, but only when the process has a recent record
	 * in the unsubmit or reject state; otherwise the toggle does not change the grid.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		if ("adjremarkfield".equals(e.getProperty().getName())) {
			cacheSaveRecords((String) getModel().getValue("adjremarkfield"));
			CommandParam cmd = new CommandParam("eb_adjustrecord", getView().getParentView().getFormShowParameter().getFormId(), "adjustRecordHasChanged");
			sendMsg(getView(), cmd);
		} else if ("attachmentfield".equals(e.getProperty().getName())) {
			// 上传完成 清除上传中标识
			getPageCache().remove("isUploading");
			// The first change set entry holds the new attachment collection. Attachment ids
			// listed as JSON under the deleteAttachment cache key are removed from it before
			// caching, so files deleted on the client are not carried into the save cache.
			DynamicObjectCollection attachments = (DynamicObjectCollection) e.getChangeSet()[0].getNewValue();
			if (getPageCache().get("deleteAttachment") != null) {
				List<Long> attachs = (List<Long>) SerializationUtils.fromJsonString(getPageCache().get("deleteAttachment"), List.class);
				if (!attachs.isEmpty()) {
					attachments.removeIf(k -> attachs.contains(k.getLong("fbasedataid.id")));
				}
			}
			cacheSaveRecords(attachments);
			setInvisible();
			CommandParam cmd = new CommandParam("eb_adjustrecord", getView().getParentView().getFormShowParameter().getFormId(), "adjustRecordHasChanged");
			sendMsg(getView(), cmd);
		} else if ("showallrecord".equals(e.getProperty().getName())) {
			// 没有重打回的则不能显示此入口。
			DynamicObject recentRejectRecord = AdjustServiceHelper.recentRejectRecord(getProcessId(),
					Arrays.asList("unsubmit","reject"));
			if(recentRejectRecord == null) {
				return;
			}
			Boolean isShowAll = (Boolean) getModel().getValue("showallrecord");
			// 清理缓存
			getPageCache().remove("showAll" + !isShowAll + CACHE_ADJUST_RECORDS + "_" + getProcessId());
			dimensionEntryRefresh();
		}
	}

	/**
	 * Returns a new empty list when the key is absent; otherwise it decompresses and parses the
	 * JSON list. Callers mutate the result and write it back with compressDetail under the same
	 * key.
	 */
	private List<AdjustSaveDto> getCacheDtos(String cacheKey) {
		String cache = getPageCache().get(cacheKey);
		List<AdjustSaveDto> adjustSaveDtoList = null;
		if (cache == null) {
			adjustSaveDtoList = new ArrayList<>();
		} else {
			adjustSaveDtoList = JSON.parseObject(CommonShowDetail.unCompressDetail(cache), new TypeReference<List<AdjustSaveDto>>() {
			});
		}
		return adjustSaveDtoList;
	}

	/**
	 * Stores attachment changes for the focused row in the save cache shared with the parent
	 * report. With no focused row it falls back to row 0; only an empty grid leaves -1, which
	 * shows a tip. An existing DTO is found by exact posStr. Otherwise a new usage 1 DTO is built,
	 * with amounts scaled back to stored units by getUnitData in w mode. The attachments are
	 * copied into new attachment rows, and those copies are also given to other DTOs that have the
	 * same dimension json but a different posStr.
	 */
	private void cacheSaveRecords(DynamicObjectCollection attachments) {
		EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY);
		AdjustRecordDTO adjustRecordDTO = getAdjustRecordDTOFromCache();
		int focusRow = entryGrid.getEntryState().getFocusRow();
		if (focusRow < 0 && entryGrid.getEntryData().getDataEntitys().length > 0) {
			focusRow = 0;
		}
		if (focusRow == -1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择有效维度成员数据。", "AdjustRecordPlugin_2",
					"epm-eb-formplugin"));
			return;
		}
		DynamicObject entryRowEntity = getModel().getEntryRowEntity(ENTRY, focusRow);

		String posStr = entryRowEntity.getString("celllog");
		AdjustSaveDto dto = null;
		Boolean isNew = Boolean.FALSE;
		List<AdjustSaveDto> adjustSaveDtoList = getSaveDtoFromCache();
		for (AdjustSaveDto adjustSaveDto : adjustSaveDtoList) {
			if (posStr.equals(adjustSaveDto.getPosStr())) {
				dto = adjustSaveDto;
				break;
			}
		}

		Long modelId = ((DynamicObject) getModel().getValue("model")).getLong("id");
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		String dataType = getDataTypeByDimension(entryRowEntity.getString("adjdimensionjson"), modelCache);

		if (dto == null) {
			isNew = Boolean.TRUE;
			dto = new AdjustSaveDto();
			dto.setUsage(1);
			dto.setPosStr(posStr);
			dto.setAdjdimensionjson(entryRowEntity.getString("adjdimensionjson"));
			// w mode multiplies the shown value by ten to the power of the unit, for example 1.50
			// with unit 4 becomes 15000.00. This undoes the division applied when the grid was
			// filled.
			dto.setData(getUnitData(entryRowEntity.getString("data"), dataType, "w", adjustRecordDTO.getUnit()));
			dto.setAdjAmount(getUnitData(entryRowEntity.getString("adjamount"), dataType, "w", adjustRecordDTO.getUnit()));
			dto.setLateramount(
					getUnitData(entryRowEntity.getString("lateramount"), dataType, "w", adjustRecordDTO.getUnit()));
		}

		DynamicObjectCollection attachAttachments = createAttachments(attachments);
		dto.setAttachments(attachAttachments);
		if (isNew) {
			adjustSaveDtoList.add(dto);
		}
		AdjustRecordCacheHelper.saveAdjustRecordCache(getCacheKey(), adjustSaveDtoList);
		//同一个分组的相同值同步缓存值 分组点击时同步页面上的
		for (AdjustSaveDto sameDto : adjustSaveDtoList) {
			if (dto.getAdjdimensionjson().equals(sameDto.getAdjdimensionjson())
					&& !posStr.equals(sameDto.getPosStr())) {
				sameDto.setAttachments(attachAttachments);
			}
		}
	}

	/**
	 * Uses the same lookup and creation as the attachment variant. With no focused row, or a
	 * focused row without an entity, it throws a business exception instead of falling back to row
	 * 0. The remark is copied to every other DTO with the same dimension json before the list is
	 * saved.
	 */
	private void cacheSaveRecords(String adjRemark) {
		EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY);
		AdjustRecordDTO adjustRecordDTO = getAdjustRecordDTOFromCache();
		int[] focusRow = entryGrid.getEntryState().getFocusRows();
		if (focusRow == null || focusRow.length < 1) {
			throw new KDBizException(ResManager.loadKDString("请选择有效维度成员数据。", "AdjustRecordPlugin_2",
					"epm-eb-formplugin"));
		} else {
			DynamicObject entryRowEntity = getModel().getEntryRowEntity(ENTRY, focusRow[0]);
			if (entryRowEntity == null) {
				throw new KDBizException(ResManager.loadKDString("请选择有效维度成员数据。", "AdjustRecordPlugin_2",
						"epm-eb-formplugin"));
			}
			String posStr = entryRowEntity.getString("celllog");
			AdjustSaveDto dto = null;
			Boolean isNew = Boolean.FALSE;
			List<AdjustSaveDto> adjustSaveDtoList = getSaveDtoFromCache();
			for (AdjustSaveDto adjustSaveDto : adjustSaveDtoList) {
				if (posStr.equals(adjustSaveDto.getPosStr())) {
					dto = adjustSaveDto;
					break;
				}
			}

			Long modelId = ((DynamicObject) getModel().getValue("model")).getLong("id");
			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
			String dataType = getDataTypeByDimension(entryRowEntity.getString("adjdimensionjson"), modelCache);

			if (dto == null) {
				isNew = Boolean.TRUE;
				dto = new AdjustSaveDto();
				dto.setUsage(1);
				dto.setPosStr(posStr);
				dto.setAdjdimensionjson(entryRowEntity.getString("adjdimensionjson"));
				dto.setData(getUnitData(entryRowEntity.getString("data"), dataType, "w", adjustRecordDTO.getUnit()));
				dto.setAdjAmount(
						getUnitData(entryRowEntity.getString("adjamount"), dataType, "w", adjustRecordDTO.getUnit()));
				dto.setLateramount(
						getUnitData(entryRowEntity.getString("lateramount"), dataType, "w", adjustRecordDTO.getUnit()));
			}
			dto.setAdjRemark(adjRemark);
			if (isNew) {
				adjustSaveDtoList.add(dto);
			}
			//同一个分组的相同值同步缓存值 分组点击时同步页面上的
			for (AdjustSaveDto sameDto : adjustSaveDtoList) {
				if (dto.getAdjdimensionjson().equals(sameDto.getAdjdimensionjson())
						&& !posStr.equals(sameDto.getPosStr())) {
					sameDto.setAdjRemark(adjRemark);
				}
			}
			AdjustRecordCacheHelper.saveAdjustRecordCache(getCacheKey(), adjustSaveDtoList);
		}
	}

	/**
	 * Copies attachments into newly saved attachment rows bound to this page. Objects that are not
	 * bd_attachment entities are read through the fbasedataid. prefix, as attachment field rows
	 * are. Each copy gets a fresh uid of the form rc-upload-<milliseconds>-<0..99>. The returned
	 * collection holds what saveAttachments returns, so callers store the ids of the copies, not
	 * of the source attachments.
	 */
	private DynamicObjectCollection createAttachments(DynamicObjectCollection dynamicObjects) {
		DynamicObjectCollection attachments = new DynamicObjectCollection();
		List<Map<String, Object>> attas = new ArrayList<>();
		for (DynamicObject dynamicObject : dynamicObjects) {
			String prex = "";
			if (!"bd_attachment".equals(dynamicObject.getDataEntityType().getName())) {
				prex = "fbasedataid.";
			}
			Map<String, Object> atta = new HashMap<>();
			atta.put("size", dynamicObject.getLong(prex + "size"));
			StringBuilder uid = new StringBuilder("rc-upload-");
			SecureRandom random = new SecureRandom();
			uid.append(new Date().getTime()).append("-").append(random.nextInt(100));
			atta.put("uid", uid.toString());
			atta.put("name", dynamicObject.getString(prex + "name"));
			atta.put("description", dynamicObject.getString(prex + "description"));
			atta.put("filesource", dynamicObject.getInt(prex + "filesource"));
			atta.put("url", dynamicObject.getString(prex + "url"));
			atta.put("entityNum", "eb_decomposeadjust");
			atta.put("attKey", "attachmentfield");
			atta.put("status", "success");
			attas.add(atta);
		}
		List<DynamicObject> objs = AttachmentFieldServiceHelper.saveAttachments("", getView().getPageId(), attas);
		objs.forEach(k -> attachments.add(k));
		return attachments;
	}

	/**
	 * Deletes attachment rows by uid. It is used when remark mode clears the attachments shown for
	 * the previous cell.
	 */
	private void removeAttachment(List<String> uids) {
		QFBuilder qfBuilder = new QFBuilder(new QFilter("uid", "in", uids));
		DeleteServiceHelper.delete("bd_attachment", qfBuilder.toArray());
	}

	/**
	 * 加载报表维度分录
	 *
	 * @param adjustRecordEntitys
	 * @param modelCacheHelper
	 * @return
	 */
	private List<AdjustSaveDto> loadReportDimensionEntry(List<DynamicObject> adjustRecordEntitys,
			IModelCacheHelper modelCacheHelper) {

		// Builds one DTO per selected cell that lies in the data area, in selection order. Stored
		// records are indexed by MembersKey, so a cell's member map and a record's dimension json
		// match regardless of key order; when two records share a key, the later one wins. A
		// matched cell takes its values from setsubCol, and an unmatched cell takes its current
		// report value. In both cases, a save cache entry for the same posStr overrides the later
		// amount and the adjustment is recomputed. mergeDto then folds cells with equal dimension
		// json into one row.
		List<AdjustSaveDto> adjustSaveDtos = new ArrayList<>(16);

		ReportEditHelper reportEditHelper = getReportEditHelper();
		Long datasetID = reportEditHelper.getTemplateModel().getTemplateBaseInfo().getDatasetID();
		List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetID);

		List<String> selectedRange = reportEditHelper.getSelectedRange();
		if (selectedRange.isEmpty()) {
			return adjustSaveDtos;
		}
		Map<MembersKey, DynamicObject> dynamicObjectMap = adjustRecordEntitys.stream()
				.collect(Collectors.toMap(k -> getMembersKey(
						(Map<String, String>) JSONUtils.parse(k.getString("dimensionjson"), HashMap.class),
						dimensionList), v -> v, (o1, o2) -> o2));
		for (int i = 0; i < selectedRange.size(); i++) {
			AdjustSaveDto adjustSaveDto = new AdjustSaveDto();
			String posStr = selectedRange.get(i);
			adjustSaveDto.setPosStr(posStr);
			Map<String, String> memberMapByCell = reportEditHelper.getMemberMapByCell(posStr);
			List<AdjustSaveDto> saveRecords = getSaveDtoFromCache();
			Optional<AdjustSaveDto> saveDtoOptional = saveRecords.stream()
					.filter(k -> k.getPosStr().equals(adjustSaveDto.getPosStr())).findAny();
			if (memberMapByCell != null && !isNotDataArea(memberMapByCell)) {
				MembersKey membersKey = getMembersKey(memberMapByCell, dimensionList);
				if (dynamicObjectMap.containsKey(membersKey)) {
					DynamicObject dynamicObject = dynamicObjectMap.get(membersKey);
					adjustSaveDto.setAdjdimensionjson(dynamicObject.getString("dimensionjson"));
					setsubCol(adjustSaveDto, dynamicObject, modelCacheHelper);
					adjustSaveDto.setId(dynamicObject.getLong("id"));
					if (saveRecords != null && saveDtoOptional.isPresent()) {
						AdjustSaveDto saveDto = saveDtoOptional.get();
						String adjAmount = null;
						// The adjustment is the cached later amount minus the stored first value,
						// for example 1200 minus 1000 gives 200.00. If either side is null or
						// non-numeric, the BigDecimal parse fails and the adjustment stays null.
						try {
							adjAmount = df.format(new BigDecimal(String.valueOf(saveDto.getLateramount()))
									.subtract(new BigDecimal(String.valueOf(adjustSaveDto.getData()))));
						} catch (Exception e) {
						}
						adjustSaveDto.setAdjAmount(adjAmount);
						adjustSaveDto.setLateramount(saveDto.getLateramount());
					}
				} else {
					adjustSaveDto.setAdjdimensionjson(JSON.toJSONString(
							AdjustServiceHelper.removeCustomDimNoneMember(memberMapByCell, modelCacheHelper)));
					Map<MembersKey, List<ECell>> cellByMemberMap = reportEditHelper
							.getCellByMemberMap(Collections.singletonList(memberMapByCell));
					// A cell whose members map to no report cell is skipped and gets no row.
					if(cellByMemberMap.get(membersKey) == null || cellByMemberMap.get(membersKey).isEmpty()) {
						continue;
					}
					ECell cell = cellByMemberMap.get(membersKey).get(0);
					if (cellByMemberMap != null && !cellByMemberMap.isEmpty()) {
						adjustSaveDto.setData(cell.getValue());
					}
					if (saveRecords != null && saveDtoOptional.isPresent()) {
						AdjustSaveDto saveDto = saveDtoOptional.get();

						Object lateramount = saveDto.getLateramount();
						adjustSaveDto.setLateramount(lateramount);
						String adjAmount = null;
						try {
							adjAmount = df.format(new BigDecimal(String.valueOf(lateramount))
									.subtract(new BigDecimal(String.valueOf(saveDto.getData()))));
						} catch (Exception e) {
						}
						adjustSaveDto.setAdjAmount(adjAmount);
						// Data is replaced by the value held in the save cache entry, which is the
						// value the adjustment above was computed from.
						adjustSaveDto.setData(saveDto.getData());
					}
				}
				adjustSaveDtos.add(adjustSaveDto);
			}
		}
		return mergeDto(adjustSaveDtos);
	}

	/**
	 * 加载维度分录
	 *
	 * @param adjustRecordEntitys
	 * @param modelCacheHelper
	 * @return
	 */
	private List<AdjustSaveDto> loadDimensionEntry(List<DynamicObject> adjustRecordEntitys,
			IModelCacheHelper modelCacheHelper, List<ECell> cellList) {

		// Turns stored records into record-mode DTOs. Each record's dimension json is completed
		// with none members and matched against report cells. All cells for one record are joined
		// into posStr, for example B3;D3, and every matched cell is added to cellList for
		// highlighting. A record with no matching cell keeps a null posStr. The list is written to
		// the page cache only when there was at least one record.
		Boolean isShowAll = (Boolean) getModel().getValue("showallrecord");
		AdjustRecordDTO adjustRecordDTO = getAdjustRecordDTOFromCache();
		List<Dimension> dimensionList = modelCacheHelper.getDimensionList(adjustRecordDTO.getDataSetId());
		List<AdjustSaveDto> adjustRecordDtos = new ArrayList<>(adjustRecordEntitys.size());
		if (adjustRecordEntitys.size() > 0) {
			List<Map<String, String>> dimensionjsons = adjustRecordEntitys.stream()
					.map(k -> getMemberFromMemberJson(k.getString("dimensionjson"), dimensionList))
					.collect(Collectors.toList());
			ReportEditHelper reportEditHelper = getReportEditHelper();
			Map<MembersKey, List<ECell>> cellsMap = new HashMap<>(dimensionjsons.size());
			// 获取需要高亮的单元格 数量较多时分批获取
			if (dimensionjsons.size() > 1000) {
				for (int index = 0; index < dimensionjsons.size(); index += 999) {
					int endIndex = Math.min(index + 999, dimensionjsons.size());
					cellsMap.putAll(reportEditHelper.getCellByMemberMap(dimensionjsons.subList(index, endIndex)));
				}
			} else {
				cellsMap.putAll(reportEditHelper.getCellByMemberMap(dimensionjsons));
			}
			if (!cellsMap.isEmpty()) {
				cellList.addAll(cellsMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList()));
			}
			for (DynamicObject dynamicObject : adjustRecordEntitys) {
				AdjustSaveDto adjustSaveDto = new AdjustSaveDto();
				adjustSaveDto.setUsage(1);
				setsubCol(adjustSaveDto, dynamicObject, modelCacheHelper);
				adjustSaveDto.setId(dynamicObject.getLong("id"));
				adjustSaveDto.setAdjdimensionjson(dynamicObject.getString("dimensionjson"));
				MembersKey membersKey = getMembersKey(
						(Map<String, String>) JSONUtils.parse(dynamicObject.getString("dimensionjson"), HashMap.class),
						dimensionList);
				// 返回关系关联
				if (cellsMap.containsKey(membersKey) && cellsMap.get(membersKey) != null
						&& !cellsMap.get(membersKey).isEmpty()) {
					List<ECell> cell = cellsMap.get(membersKey);
					String posStr = cell.stream().map(k -> ExcelUtils.xy2Pos(k.getCol(), k.getRow()))
							.collect(Collectors.joining(";"));
					adjustSaveDto.setPosStr(posStr);
				}
				adjustRecordDtos.add(adjustSaveDto);
			}
			getPageCache().put("showAll" + isShowAll + CACHE_ADJUST_RECORDS + "_" + getProcessId(),
					CommonShowDetail.compressDetail(adjustRecordDtos));
		}
		return adjustRecordDtos;
	}

	/**
	 * Renders a dimension json as display text. Empty json gives an empty string, and an empty
	 * dimension list gives the raw json. The dimensions are sorted in place by sortDimension, so
	 * the caller's list order changes. Each dimension takes its member from the json, or its none
	 * member when missing; dimensions unknown to the model are skipped. With isHead true only
	 * member names are shown; with false, Dimension-Member pairs are shown. Unresolved members are
	 * left out, and the parts are joined by semicolons.
	 */
	private String adjDimensionStr(List<String> adjDimensions, String memberMapStr, IModelCacheHelper modelCache,
			Long businessModelId, Map<String, Long> dimensionViews, Boolean isHead) {
		if (StringUtils.isEmpty(memberMapStr)) {
			return "";
		}
		if (adjDimensions == null || adjDimensions.isEmpty()) {
			return memberMapStr;
		}
		Map<String, String> memberMap = (Map<String, String>) JSON.parseObject(memberMapStr, HashMap.class);
		List<String> showAdjDimensions = new LinkedList<>();
		// 先排序 下 序列写死
		Collections.sort(adjDimensions, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				int index1 = sortDimension.indexOf(o1);
				int index2 = sortDimension.indexOf(o2);
				if(index1 == -1) {
					index1 = 2;
				}
				if(index2 == -1) {
					index2 = 2;
				}
				return Integer.compare(index1, index2);
			}
		});
		for (String str : adjDimensions) {
			Dimension dimension = modelCache.getDimension(str);
			String memberNumber = null; 
			if (memberMap != null && memberMap.containsKey(str)) { 
				memberNumber = memberMap.get(str);
			} else {
				if(dimension != null) { 
				// 如果没有获取到 使用none值替换
					memberNumber = dimension.getNoneNumber();
				}else {
					continue;
				}
			}
			Member member = null;
			// A member is looked up in the report's view for its dimension only when a view is
			// known and the dimension uses views. Otherwise any view of the business model is
			// searched.
			if (View.NoViewDimNums.contains(str) || dimensionViews == null || !dimensionViews.containsKey(str)) {
				member = modelCache.getMemberByAnyView(businessModelId, str, memberNumber);
			} else {
				member = modelCache.getMember(str, dimensionViews.get(str), memberNumber);
			}
			 
			if (member != null) {
				if(isHead) { 
					showAdjDimensions.add(member.getName());
				}else {
					showAdjDimensions.add(dimension.getName() + "-" + member.getName());
				}
			} 
		}
		return String.join(";", showAdjDimensions);
	}

	/**
	 * 子分录字段设置
	 *
	 * @param adjustSaveDto
	 * @param dynamicObject
	 */
	private void setsubCol(AdjustSaveDto adjustSaveDto, DynamicObject dynamicObject,
			IModelCacheHelper modelCacheHelper) {
		// Summarizes a record's sub-entries into one DTO. For currency, nonmonetary and rate
		// metrics, all parsable adjusttrial values are summed. The earliest modifytime supplies
		// the create date and its pendingtrial as the before value. The latest supplies the update
		// date and its fixtrial as the later value. On ties, the first entry seen is kept. Status
		// comes from the last sub-entry in collection order. With no sub-entries the DTO is left
		// unchanged.
		DynamicObjectCollection entitys = dynamicObject.getDynamicObjectCollection("eb_decomposeadjustsub");
		if (entitys.isEmpty())
			return;
		Date createTime = null;
		Date lasterModifyTime = null;
		String dataType = getDataTypeByDimension(dynamicObject.getString("dimensionjson"), modelCacheHelper);
		Boolean isNumberic = MetricDataTypeEnum.CURRENCY.getIndex().equals(dataType)
				|| MetricDataTypeEnum.NONMONETARY.getIndex().equals(dataType)
				|| MetricDataTypeEnum.RATE.getIndex().equals(dataType);
		BigDecimal adjAll = BigDecimal.ZERO;
		Object firstOne = null;
		Object lastOne = null;
		for (DynamicObject object : entitys) {
			try {
				// 求调整金额
				if (isNumberic && object.get("adjusttrial") != null) {
					adjAll = adjAll.add(new BigDecimal(object.getString("adjusttrial")));
				}
			} catch (Exception e) {
			}
			// 获取最早的时间
			Date entryTime = object.getDate("modifytime");
			// Entries without a modify time still count in the sum, but they never supply the
			// before value, the later value or a date.
			if (entryTime != null) {
				if (createTime == null || entryTime.before(createTime)) {
					createTime = entryTime;
					firstOne = object.getString("pendingtrial");
				}
				if (lasterModifyTime == null || entryTime.after(lasterModifyTime)) {
					lasterModifyTime = entryTime;
					lastOne = object.getString("fixtrial");
				}
			}
		}

		if (createTime != null) {
			adjustSaveDto.setCreateDate(dateformat.format(createTime));
		}
		if (lasterModifyTime != null) {
			adjustSaveDto.setUpdateDate(dateformat.format(lasterModifyTime));
		}
		DynamicObject lasterRecord = entitys.get(entitys.size() - 1);
		adjustSaveDto.setData(firstOne);
		adjustSaveDto.setLateramount(lastOne);
		if (isNumberic) {
			adjustSaveDto.setAdjAmount(adjAll);
		}
		String status = lasterRecord.getString("status");
		// A numeric record whose last status is 0 and whose adjustments net to zero is shown as
		// status 2, fully offset. For example, +100 and -100 sum to 0.
		if ("0".equals(status) && isNumberic) {
			if(BigDecimal.ZERO.compareTo(adjAll) == 0) {
				status = "2";//全部抵消
			}
		}
		adjustSaveDto.setStatus(status);
	}

	/**
	 * 展示面板 调整记录 调整说明
	 */
	private void showPanel() {
		// Record mode reveals the show-all checkbox, and remark mode reveals the remark and
		// attachment panels. The mode label text comes from the PageModel captions.
		if (isAdjRecordPage()) {
			getView().setVisible(true, "showallrecord");
			((Label) getView().getControl("pagemodelap")).setText(PageModel.getAdjRecord().loadKDString());
		} else {
			getView().setVisible(true, "adjustremarkpanel", "attachmentpanel");
			((Label) getView().getControl("pagemodelap")).setText(PageModel.getAdjRemark().loadKDString());
		}
	}

	/**
	 * Key of the save cache shared with the parent report: the parent page id, a #, then the
	 * report process id, for example P1#42. reportprocessid must be set before this is called.
	 */
	private String getCacheKey() {
		return getView().getParentView().getPageId() + "#"
				+ ((DynamicObject) getModel().getValue("reportprocessid")).getLong("id");
	}

	/**
	 * 从缓存中获取调整汇总信息,
	 * 
	 * @return
	 */
	public List<AdjustSaveDto> getSaveDtoFromCache() {
		// Returns the pending edits stored under getCacheKey. Both cacheSaveRecords variants write
		// back to the same key.
		String key = getCacheKey();
		return AdjustRecordCacheHelper.getAdjustRecordCache(key);
	}

	/**
	 * btnmax and btnmin share one path: doFullScreenEvent reads the current showFullScreen flag
	 * and stores its negation, so each click toggles. btnfloat clears the cell highlights and asks
	 * the parent to reopen the panel in the other show type. It passes the click event, the custom
	 * params, the target float state, a copy of this page cache and the page mode.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case "btnclose":
			doCloseEvent();
			break;
		case "btnmax":
			boolean showFullScreen = Boolean.parseBoolean(getPageCache().get("showFullScreen"));
			doFullScreenEvent(showFullScreen);
			break;
		case "btnmin":
			boolean showFullScreen2 = Boolean.parseBoolean(getPageCache().get("showFullScreen"));
			doFullScreenEvent(showFullScreen2);
			break;
		case "btnfloat":
			// 切换形态前 清除调整标记
			clearReportRemark(new ArrayList<>());
			String formId = getView().getParentView().getFormShowParameter().getFormId();
			CommandParam cmd = new CommandParam("eb_adjustrecord", formId, "switchFloatingAdjustRecord",
					new Object[] { evt, getView().getFormShowParameter().getCustomParams(), !isFloat(),
							getPageCacheMap(), (String) getModel().getValue("pagemodel") });
			sendMsg(getView(), cmd);
			break;
		case "closedetail":
			getView().setVisible(false, "adjdetailhead", "adjdetaiilentry");
			break;
		case "download":
			downloadCheckedFiles();
			break;
		default:
			break;
		}
	}

	/**
	 * Only the first selected row is used. A false result from rowClick means the row has no saved
	 * record id, so a tip is shown instead of selecting cells. Otherwise the parent is asked to
	 * select the first cell of celllog. pos2Point returns x as the column and y as the row, and
	 * the parameters are sent as row then column. Any exception is logged and swallowed, so the
	 * handler does not throw.
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		try {
			EntryGrid entryGrid = (EntryGrid) evt.getSource();
			int[] selectRows = entryGrid.getSelectRows();
			if (selectRows == null || selectRows.length == 0) {
				return;
			}
			int row = selectRows[0];
			if (!rowClick(row)) {
				this.getView().showTipNotification(ResManager.loadKDString("需要保存之后才能查到调整明细。",
						"AdjustRecordPlugin_3", "epm-eb-formplugin"));
				return;
			}
			DynamicObject entryRowEntity = getModel().getEntryRowEntity(ENTRY, row);
			String celllog = entryRowEntity.getString("celllog");
			if (StringUtils.isNotEmpty(celllog)) {
				String[] posStrs = celllog.split(";");
				String posStr = posStrs[0];
				Point point = ExcelUtils.pos2Point(posStr);
				// 单元格选中
				CommandParam cmd = new CommandParam("eb_adjustrecord",
						getView().getParentView().getFormShowParameter().getFormId(), "adjustRecordClick",
						new Object[] { point.y, point.x });
				sendMsg(getView(), cmd);
			}
		} catch (Exception e) {
			log.error("error:", e);
		}
	}

	/**
	 * Record mode loads the record by id and fills the detail grid with one row per sub-entry,
	 * sorted by modify time ascending. Each row shows the before, adjustment and later amounts in
	 * the metric format, plus the remark, the joined attachment names, the operator and the date.
	 * It also shows all dataset dimensions as Dimension-Member text and the status of the clicked
	 * row. Remark mode only reloads the remark and attachments of that row. False is returned only
	 * for a record-mode row without an id.
	 */
	private Boolean rowClick(int row) {
		DynamicObject entryRowEntity = getModel().getEntryRowEntity(ENTRY, row);
		if (isAdjRecordPage()) {
			Long id = entryRowEntity.getLong("id");
			if (IDUtils.isEmptyLong(id)) {
				return Boolean.FALSE;
			}
			AdjustRecordDTO adjustRecordDTO = getAdjustRecordDTOFromCache();
			Map<String, Pair<Boolean, BigDecimal>> unitSettings = adjustRecordDTO.getUnitSettings();

			getView().setVisible(true, "adjdetailhead", "adjdetaiilentry");
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "eb_decomposeadjust");
			DynamicObjectCollection ebDecomposeadjustsub = dynamicObject.getDynamicObjectCollection("eb_decomposeadjustsub");
			EntryGrid detailentryGrid = (EntryGrid) getControl("adjdetaiilentry");
			IDataModel iDataModel = detailentryGrid.getModel();
			// The old detail rows are removed before the size check, so a record with no
			// sub-entries leaves the detail grid visible but empty.
			iDataModel.deleteEntryData("adjdetaiilentry");
			if (ebDecomposeadjustsub.size() > 0) {
				iDataModel.beginInit();
				iDataModel.batchCreateNewEntryRow("adjdetaiilentry", ebDecomposeadjustsub.size());
				// Attachment names are joined per sub-entry id, for example a.pdf,b.xlsx. Keying
				// by id keeps the lookup valid after the sort below.
				Map<Long, String> collectAttachName = ebDecomposeadjustsub.stream()
						.collect(Collectors.toMap(k -> k.getLong("id"),
								v -> v.getDynamicObjectCollection("attachmentfield").stream()
										.map(l -> l.getString("fbasedataid.name")).collect(Collectors.joining(","))));
				Map<String, Long> dimensionViews = getDimemsionViews();

				Long modelId = adjustRecordDTO.getModelId();
				IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
				Long businessModelId = adjustRecordDTO.getBusinessModelId();
				Long dataSetId = adjustRecordDTO.getDataSetId();
				List<String> adjDimensions = modelCache.getDimensionList(dataSetId).stream().map(k -> k.getNumber())
						.collect(Collectors.toList());

				Member metricMember = getMetricMember(dynamicObject.getString("dimensionjson"), modelCache);
				Map<String, String> metricStyle = getMetricStyle();
				// 按修改时间排序
				ebDecomposeadjustsub.sort(new Comparator<DynamicObject>() {
					@Override
					public int compare(DynamicObject o1, DynamicObject o2) {
						return o1.getDate("modifytime").before(o2.getDate("modifytime")) ? -1 : 1;
					}
				});

				String fmt = null;
				if (metricMember != null && this.getView().getParentView() != null) {
					ReportEditHelper reportEditHelper = getReportEditHelper();
					MetricCellDimMember metricCellDimMember = new MetricCellDimMember(metricMember.isLeaf(),
							metricMember.getNumber());
					metricCellDimMember.setDatatype(Integer.valueOf(metricMember.getDatatype()));
					fmt = reportEditHelper.getMetricFmt(metricCellDimMember);
				}
				for (int i = 0; i < ebDecomposeadjustsub.size(); i++) {
					DynamicObject dyn = ebDecomposeadjustsub.get(i);
					iDataModel.setValue("adjago",
							fmtData(dyn.getString("pendingtrial"), fmt, metricMember, metricStyle, unitSettings,
									adjustRecordDTO.getUnit()),
							i);
					iDataModel.setValue("adjvalue",
							fmtData(dyn.getString("adjusttrial"), fmt, metricMember, metricStyle, unitSettings,
									adjustRecordDTO.getUnit()),
							i);
					iDataModel.setValue("adjlater",
							fmtData(dyn.getString("fixtrial"), fmt, metricMember, metricStyle, unitSettings,
									adjustRecordDTO.getUnit()),
							i);
					iDataModel.setValue("adjremark", dyn.getString("adjustexplain"), i);
					iDataModel.setValue("entryid", dyn.getLong("id"), i);
					iDataModel.setValue("detailmember",
							adjDimensionStr(adjDimensions, entryRowEntity.getString("adjdimensionjson"), modelCache,
									businessModelId, dimensionViews, false),
							i);
					if (collectAttachName.containsKey(dyn.getLong("id"))
							&& collectAttachName.get(dyn.getLong("id")) != null) {
						iDataModel.setValue("adjattachment", collectAttachName.get(dyn.getLong("id")), i);
					}
					iDataModel.setValue("operator", dyn.getLong("modifyoperator.id"), i);
					iDataModel.setValue("adjdate", dyn.get("modifytime"), i);
					iDataModel.setValue("decomposestatus", entryRowEntity.getString("status"), i);
				}
				iDataModel.endInit();
				getView().updateView("adjdetaiilentry");
			}
		} else {
			flushRemarkAndAttachment(row);
		}
		return Boolean.TRUE;
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		super.hyperLinkClick(hyperLinkClickEvent);
		int rowIndex = hyperLinkClickEvent.getRowIndex();
		DynamicObject entryRowEntity = getModel().getEntryRowEntity("adjdetaiilentry", rowIndex);
		DynamicObject[] adjustDetail = BusinessDataServiceHelper.load("eb_decomposeadjust",
				"eb_decomposeadjustsub.attachmentfield",
				new QFilter[] { new QFilter("eb_decomposeadjustsub.id", "=", entryRowEntity.getLong("entryid")) });
		if (adjustDetail != null && adjustDetail.length > 0) {
			DynamicObject dynamicObject = adjustDetail[0].getDynamicObjectCollection("eb_decomposeadjustsub").get(0);
			DynamicObjectCollection attachments = dynamicObject.getDynamicObjectCollection("attachmentfield");
			for (DynamicObject d : attachments) {
				// 下载附件
				try {
					String path = d.getString("fbasedataid.url");
					if (path != null) {
						String name = d.getString("fbasedataid.name");
						if (path.contains("/tempfile/download.do?configKey")) {
							getView().getService(IClientViewProxy.class).addAction("download",
									path);
							continue;
						} else if (path.indexOf("path=") != -1) {
							String[] urlsplit = path.split("path=");
							path = urlsplit[1];
						}
						TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
						InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(path);
						String downUrl = cache.saveAsUrl(name, inputStream, 120);
						getView().getService(IClientViewProxy.class).addAction("download",
								downUrl);
					} else {
						return;
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	/**
	 * refreshadjusterecord reruns the full page refresh, clearing highlights first in remark mode.
	 * switchprocess reinitializes from the parent, whose current process may have changed. It then
	 * drops the cached list for that process and the current flag, clears highlights and refills
	 * the grid.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		if (afterDoOperationEventArgs == null)
			return;
		// 刷新按钮
		if ("refreshadjusterecord".equals(afterDoOperationEventArgs.getOperateKey())) {
			// 如果在调整说明界面点击了刷新按钮 在清除标识
			if (PageModel.ADJREMARK.getCode().equals(getView().getFormShowParameter().getCustomParam("showPageModel")))
				clearReportRemark(new ArrayList<>());
			// 刷新页面
			pageRefresh();

		} else if ("switchprocess".equals(afterDoOperationEventArgs.getOperateKey())) {
			initPageView();
			// 清理缓存
			Boolean isShowAll = (Boolean) getModel().getValue("showallrecord");
			getPageCache().remove("showAll" + isShowAll + CACHE_ADJUST_RECORDS + "_" + getProcessId());
			// 清除标记
			clearReportRemark(new ArrayList<>());
			dimensionEntryRefresh();
		}
	}

	/**
	 * Exports the selected detail rows as a sheet headed by excelTitle and sends its download URL.
	 * It then zips every attachment of those sub-entries in memory and sends a second download
	 * when at least one file with a URL was added. With no selection it shows a tip and exports
	 * nothing. The status column converts decomposestatus with Integer.parseInt, so that field
	 * must hold a number.
	 */
	private void downloadCheckedFiles() {
		EntryGrid grid = (EntryGrid) this.getControl("adjdetaiilentry");
		int[] selectRows = grid.getSelectRows();
		if (selectRows == null || selectRows.length < 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择下载的数据。", "AdjustRecordPlugin_4",
					"epm-eb-formplugin"));
			return;
		}
		List<String[]> datas = new ArrayList<>(selectRows.length);
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("adjdetaiilentry");
		List<Long> checkedEntryId = new ArrayList<>(entryEntity.size());
		for (int row : selectRows) {
			String[] data = new String[excelTitle.length];
			int index = 0;
			DynamicObject dynamicObject = entryEntity.get(row);
			data[index++] = dynamicObject.getString("adjago");
			data[index++] = dynamicObject.getString("adjvalue");
			data[index++] = dynamicObject.getString("adjlater");
			data[index++] = dynamicObject.getString("adjremark");
			data[index++] = dynamicObject.getString("operator.name");
			data[index++] = dynamicObject.getString("adjattachment");
			data[index++] = dateformat.format(dynamicObject.getDate("adjdate"));
			data[index++] = dynamicObject.getString("detailmember");
			String decomposestatus = dynamicObject.getString("decomposestatus");
			data[index++] = DecomposeStatus.getTextByValue(Integer.parseInt(decomposestatus));
			datas.add(data);
			checkedEntryId.add(dynamicObject.getLong("entryid"));
		}
		String url = ImportAndExportUtil
				.export(ResManager.loadKDString("调整明细过程", "AdjustRecordPlugin_15", "epm-eb-formplugin"),
						new ThreeTuple[] {
								new ThreeTuple(ResManager.loadKDString("调整明细过程", "AdjustRecordPlugin_15", "epm-eb-formplugin"),
										excelTitle, datas) });
		if (StringUtils.isNotEmpty(url))
			this.getView().getService(IClientViewProxy.class).addAction("download", url);
		FileService fs = FileServiceFactory.getAttachmentFileService();
		DynamicObjectCollection query = QueryServiceHelper.query("eb_decomposeadjust",
				"eb_decomposeadjustsub.attachmentfield,eb_decomposeadjustsub.attachmentfield.fbasedataid.url as atturl,eb_decomposeadjustsub.attachmentfield.fbasedataid.name as attname",
				new QFilter[] { new QFilter("eb_decomposeadjustsub.id", "in", checkedEntryId) });
		if (query.isEmpty())
			return;
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		ZipOutputStream zipOutputStream = new ZipOutputStream(outStream);
		Boolean isEmptyFile = true;
		try {
			for (DynamicObject attObj : query) {
				String atturl = attObj.getString("atturl");
				if (StringUtils.isEmpty(atturl)) {
					continue;
				}
				String name = attObj.getString("attname");
				ImportAndExportUtil.zipFileByUrl(zipOutputStream, atturl, name, fs);
				isEmptyFile = false;
			}
		} catch (Exception e) {
			throw new KDBizException("system is error, please call manager." + e.getMessage());
		} finally {
			try {
				outStream.close();
				zipOutputStream.close();
			} catch (IOException e) {
			}
		}
		if (!isEmptyFile) {
			ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
			String downloadUrl = CacheFactory.getCommonCacheFactory().getTempFileCache()
					.saveAsUrl(ResManager.loadKDString("调整附件.zip", "AdjustRecordPlugin_13",
							"epm-eb-formplugin"), inStream, 10000);
			this.getView().getService(IClientViewProxy.class).addAction("download", downloadUrl);
		}
	}

	/**
	 * Shows the remark and attachments for a grid row. The first save cache entry with the same
	 * posStr or the same dimension json is used, and its attachments are copied again through
	 * createAttachments, so the field gets new ids. Whatever the cache lacks is read from the
	 * stored record's sub-entries written by the current user for the current approve bill and
	 * report process. A row without a saved id stops before that lookup.
	 */
	private void flushRemarkAndAttachment(int index) {
		DynamicObject checkedDynamic = getModel().getEntryRowEntity(ENTRY, index);
		if (checkedDynamic == null)
			return;
		String posStr = checkedDynamic.getString("celllog");
		List<AdjustSaveDto> saveDtoFromCache = getSaveDtoFromCache();
		AdjustSaveDto adjustSaveDto = null;
		if (saveDtoFromCache != null && !saveDtoFromCache.isEmpty()) {
			Optional<AdjustSaveDto> optional = saveDtoFromCache.stream().filter(
					k -> posStr.equals(k.getPosStr()) || checkedDynamic.getString("adjdimensionjson").equals(k.getAdjdimensionjson())).findFirst();
			if (optional.isPresent()) {
				adjustSaveDto = optional.get();
			}
		}
		Boolean cachedAdjremarkfield = Boolean.FALSE;
		Boolean cachedAttachmentfield = Boolean.FALSE;
		if (adjustSaveDto != null) {
			getModel().beginInit();
			if (adjustSaveDto.getAdjRemark() != null) {
				getModel().setValue("adjremarkfield", adjustSaveDto.getAdjRemark());
				cachedAdjremarkfield = Boolean.TRUE;
			}
			if (adjustSaveDto.getAttachments() != null) {
				DynamicObjectCollection showAttachments = createAttachments(adjustSaveDto.getAttachments());
				getModel().setValue("attachmentfield",
						showAttachments.stream().map(k -> k.getLong("id")).collect(Collectors.toList()).toArray(new Object[0]));
				cachedAttachmentfield = Boolean.TRUE;
			}
			getModel().endInit();
			getView().updateView("adjremarkfield");
			getView().updateView("attachmentfield");
			this.setInvisible();
		}
		// This runs when either value was missing from the cache. For example, a cached remark
		// with no attachments keeps the cached remark and loads the attachments from history.
		if (!cachedAdjremarkfield || !cachedAttachmentfield) {
			DynamicObject entryRowEntity = getModel().getEntryRowEntity(ENTRY, index);
			if (entryRowEntity.get("id") == null || entryRowEntity.getLong("id") == 0) {
				return;
			}
			// 看看历史有没有 得从详细分录去找出 根据当前工号+当前人 从详细行取
			Long reportProcessId = ((DynamicObject) getModel().getValue("reportprocessid")).getLong("id");
			Long approveBillId = getApproveBillIdByReportProcessId(reportProcessId);
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entryRowEntity.getLong("id"), "eb_decomposeadjust");
			if (dynamicObject == null) {
				return;
			}
			DynamicObjectCollection ebDecomposeadjustsub = dynamicObject.getDynamicObjectCollection("eb_decomposeadjustsub");
			if (ebDecomposeadjustsub != null && !ebDecomposeadjustsub.isEmpty()) {
				getModel().beginInit();
				for (DynamicObject entryDyn : ebDecomposeadjustsub) {
					if (entryDyn.getLong("modifyoperator.id") == UserUtils.getUserId()
							&& entryDyn.getLong("approvebill") == approveBillId
							&& entryDyn.getLong("reportprocess") == reportProcessId) {
						if(!cachedAdjremarkfield) {
							if (entryDyn.get("adjustexplain") != null) {
								getModel().setValue("adjremarkfield", entryDyn.getString("adjustexplain"));
							}
						}
						if(!cachedAttachmentfield) {
							if (entryDyn.get("attachmentfield") != null
									&& !entryDyn.getDynamicObjectCollection("attachmentfield").isEmpty()) {
								DynamicObjectCollection attachmentfield = createAttachments(entryDyn.getDynamicObjectCollection("attachmentfield"));
								getModel().setValue("attachmentfield", attachmentfield.stream().map(k -> k.getLong("id")).collect(Collectors.toList()).toArray(new Long[0]));
							}
						}
					}
				}
				getModel().endInit();
				getView().updateView("adjremarkfield");
				getView().updateView("attachmentfield");
				this.setInvisible();
			}
		}
	}

	/**
	 * Copies the page cache into a plain map so it can travel in the btnfloat message.
	 */
	private Map<String, String> getPageCacheMap() {
		Map<String, String> cacheMap = new HashMap<>(10);
		for (Map.Entry<String, String> entry : getPageCache().getAll().entrySet()) {
			cacheMap.put(entry.getKey(), entry.getValue());
		}
		return cacheMap;
	}

	/**
	 * Clears the parent's adjust record data for every process id it tracks and restores
	 * highlighted cells before closing; beforeClosed then handles the layout.
	 */
	private void doCloseEvent() {
		Set<String> rpts = AdjustRecordHelper.getAdjustRecordProcessIds(this.getView().getParentView());
		AdjustRecordHelper.clearAdjustRecord(this, rpts);
		clearReportRemark(new ArrayList<>());
		this.getView().close();
	}

	/**
	 * A docked panel restores the parent's full layout through doFullScreenEvent(true), hides the
	 * panel container and drops the adjPageModel entry for this process from the parent cache. A
	 * floating panel returns false to the parent when the isClose flag is true. Otherwise, closing
	 * is treated as a switch back and runs the btnfloat handling.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);

		if (!isFloat()) {
			doFullScreenEvent(true);
			// 调整记录界面
			IFormView parentView = this.getView().getParentView();
			parentView.setVisible(false, "adjustrecordpanel");
			Long reportProcessId = ((DynamicObject) getModel().getValue("reportprocessid")).getLong("id");
			parentView.getPageCache().remove("adjPageModel_" + String.valueOf(reportProcessId));
			getView().sendFormAction(parentView);
		} else {
			// 浮窗关闭
			if (Boolean.parseBoolean(getPageCache().get("isClose"))) {
				getView().returnDataToParent(false);
			} else {
				// 点击调用形态切换
				this.click(new EventObject(this.getControl("btnfloat")));
			}
		}
	}

	/**
	 * When showFullScreen is true, the parent's main container is shown again and the panel is set
	 * to 700px. When it is false, that container is hidden and the panel stretches to 100%. The
	 * container key depends on the parent form id; other forms only get the width change. The
	 * negated flag is stored. For example, an absent flag parses as false, hides the container and
	 * stores true, so the next click restores it.
	 */
	private void doFullScreenEvent(boolean showFullScreen) {
		IFormView parentView = this.getView().getParentView();
		String formId = getView().getParentView().getFormShowParameter().getFormId();
		if ("eb_analysiscanvas_design".equals(formId)) {
			// 区域容器
			parentView.setVisible(showFullScreen, "splitcontainerap");
		} else if ("bgm_rptpreparation".equals(formId) 
				|| "eb_executetask".equals(formId)
				|| "eb_reportquery_new".equals(formId)
				|| "eb_rptpreparation_nbg".equals(formId)) {
			// 伸缩布局
			parentView.setVisible(showFullScreen, "flexpanelap8");
		}

		FlexPanelAp flex = new FlexPanelAp();
		flex.setKey("adjustrecordpanel");
		flex.setGrow(0);
		flex.setShrink(0);
		flex.setDirection("column");
		flex.setWrap(false);
		flex.setWidth(showFullScreen ? new LocaleString("700px") : new LocaleString("100%"));
		parentView.updateControlMetadata("adjustrecordpanel", flex.createControl());
		getPageCache().put("showFullScreen", String.valueOf(!showFullScreen));
		getView().sendFormAction(parentView);
		setTitleButton();
	}

	/**
	 * After a toggle the stored flag is true while the panel is widened, so btnmin shows and
	 * btnfloat and btnmax hide. A floating panel hides all resize buttons and close, and hides the
	 * mode label only in record mode.
	 */
	private void setTitleButton() {
		boolean isFloat = isFloat();
		boolean isMax = Boolean.parseBoolean(getPageCache().get("showFullScreen"));
		getView().setVisible(!isFloat && !isMax, "btnfloat");
		getView().setVisible(!isFloat && !isMax, "btnmax");
		getView().setVisible(!isFloat && isMax, "btnmin");
		getView().setVisible(!isFloat || !isAdjRecordPage(), "pagemodelap");
		getView().setVisible(!isFloat, "btnclose");
	}

	private boolean isFloat() {
		return ShowType.Floating == getView().getFormShowParameter().getOpenStyle().getShowType();
	}

	// 调整记录界面
	private Boolean isAdjRecordPage() {
		// Compares the pagemodel field with code 02; null or any other value counts as remark
		// mode.
		return PageModel.ADJRECORD.getCode().equals(getModel().getValue("pagemodel"));
	}

	/**
	 * 消息交互
	 * 
	 * @param com
	 */
	public void dealMsg(CommandParam com) {
		// Entry point for commands from the parent report. Every command is refused with a tip
		// while an attachment upload is pending.
		if (getPageCache().get("isUploading") != null) {
			this.getView().showTipNotification(ResManager.loadKDString("附件上传中，请等待。", "AdjustRecordPlugin_18",
					"epm-eb-formplugin"));
			return;
		}
		ReportEditHelper reportEditHelper = getReportEditHelper();
		if ("cellClick".equals(com.getOperation())) {
			// cellClick: in record mode, cached rows that cover any selected cell are moved to the
			// top, sorted and cached again. They are then highlighted, and the first one is opened
			// in the detail grid. When none match, the method returns without refreshing. In
			// remark mode the grid is simply rebuilt for the new selection.
			List<String> selectRange = reportEditHelper.getSelectedRange();
			List<AdjustSaveDto> moveBefores = new ArrayList<>(selectRange.size());
			// 先加载调整记录内容
			// 将变色单元格置前
			if (isAdjRecordPage()) {
				Boolean isShowAll = (Boolean) getModel().getValue("showallrecord");
				List<AdjustSaveDto> cacheDtos = getCacheDtos("showAll" + isShowAll + CACHE_ADJUST_RECORDS + "_" + getProcessId());
				for (Iterator<AdjustSaveDto> iterator = cacheDtos.iterator(); iterator.hasNext();) {
					AdjustSaveDto next = iterator.next();
					if (next.getPosStr() != null) {
						if (selectRange.stream()
								.anyMatch(k -> Arrays.stream(next.getPosStr().split(";"))
										.anyMatch(l -> l != null && l.equals(k)))) {
							moveBefores.add(next);
							iterator.remove();
						}
					}
				}
				if(moveBefores.isEmpty()) {
					return;
				}
				// 排序 选中的先排序
				Collections.sort(moveBefores, new Comparator<AdjustSaveDto>() {
					@Override
					public int compare(AdjustSaveDto o1, AdjustSaveDto o2) {
						if (o1.getPosStr() == null || o2.getPosStr() == null) {
							return -1;
						} else {
							// Sorting compares the letters left after removing digits, then the
							// row number of the first cell. For example, B3 sorts before B10 and
							// A7 before B2.
							String row1 = o1.getPosStr().replaceAll("\\d", "");
							String row2 = o2.getPosStr().replaceAll("\\d", "");
							if (!row1.equals(row2)) {
								return row1.compareTo(row2);
							} else {
								String s1 = o1.getPosStr();
								String s2 = o2.getPosStr();
								s1 = s1.contains(";") ? s1.split(";")[0] : s1;
								s2 = s2.contains(";") ? s2.split(";")[0] : s2;
								return Integer.parseInt(s1.replaceAll("[a-zA-Z]", ""))
										- Integer.parseInt(s2.replaceAll("[a-zA-Z]", ""));
							}
						}
					}
				});
				if (!moveBefores.isEmpty()) {
					cacheDtos.addAll(0, moveBefores);
				}
				getPageCache().put("showAll" + isShowAll + CACHE_ADJUST_RECORDS + "_" + getProcessId(),
						CommonShowDetail.compressDetail(cacheDtos));
			}
			// The refresh runs in both modes; in record mode it reads the reordered cache, so the
			// moved rows come first.
			dimensionEntryRefresh();
			if (!moveBefores.isEmpty()) {
				// After the refresh, the moved rows occupy indexes 0 to n-1, so those indexes are
				// tinted.
				int[] indexs = new int[moveBefores.size()];
				int i = 0;
				for (AdjustSaveDto moveBefore : moveBefores) {
					indexs[i] = i;
					i++;
				}
				setBackGroud(ENTRY, indexs);
			}
			if (getModel().getEntryRowCount(ENTRY) > 0){
				if(!moveBefores.isEmpty()){
					this.rowClick(0);
				}
			}

		} else if ("updateValue".equals(com.getOperation())) {
			// 单行更新
			// 获取调整记录缓存内容 进行对比 变更的数据变更数据源 进行高亮
			String posStr = (String) com.getParam().get(0);
			// updateValue: the parameter is the edited cell's position. For every save cache entry
			// at that position, the matching cached row gets the new later amount and a recomputed
			// adjustment. An entry with no row becomes a new row at the top, and in record mode
			// its cell is highlighted.
			Boolean isShowAll = (Boolean) getModel().getValue("showallrecord");

			List<AdjustSaveDto> adjustRecordCache = AdjustRecordCacheHelper.getAdjustRecordCache(this.getCacheKey());
			List<AdjustSaveDto> cacheDtos = getCacheDtos("showAll" + isShowAll + CACHE_ADJUST_RECORDS + "_" + getProcessId());
			Long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
			List<String> newRemarkCells = new ArrayList<>();
			for (AdjustSaveDto cacheDto : adjustRecordCache) {
				if (!posStr.equals(cacheDto.getPosStr())) {
					continue;
				}
				AdjustSaveDto dto = null;
				for (AdjustSaveDto d1 : cacheDtos) {
					if (cacheDto.getPosStr() != null && cacheDto.getPosStr().equals(d1.getPosStr())) {
						dto = d1;
						break;
					}
				}
				if (dto != null) {
					dto.setLateramount(cacheDto.getLateramount());
					String dataType = getDataTypeByDimension(cacheDto.getAdjdimensionjson(), modelCacheHelper);
					Boolean isNumberic = MetricDataTypeEnum.CURRENCY.getIndex().equals(dataType)
							|| MetricDataTypeEnum.NONMONETARY.getIndex().equals(dataType)
							|| MetricDataTypeEnum.RATE.getIndex().equals(dataType);
					if (isNumberic) {
						Object adjAmount = "";
						try {
							adjAmount = df.format(new BigDecimal(String.valueOf(dto.getLateramount()))
									.subtract(new BigDecimal(String.valueOf(dto.getData()))));
						} catch (Exception e) {
						}
						dto.setAdjAmount(adjAmount);
					}
				} else {
					// 新增的调整 加入并标记单元格
					newRemarkCells.add(cacheDto.getPosStr());

					AdjustSaveDto newDto = new AdjustSaveDto();
					newDto.setPosStr(cacheDto.getPosStr());
					newDto.setAdjdimensionjson(cacheDto.getAdjdimensionjson());
					newDto.setData(cacheDto.getData());
					newDto.setUsage(cacheDto.getUsage());
					newDto.setLateramount(cacheDto.getLateramount());

					String dataType = getDataTypeByDimension(newDto.getAdjdimensionjson(), modelCacheHelper);
					Boolean isNumberic = MetricDataTypeEnum.CURRENCY.getIndex().equals(dataType)
							|| MetricDataTypeEnum.NONMONETARY.getIndex().equals(dataType)
							|| MetricDataTypeEnum.RATE.getIndex().equals(dataType);
					if (isNumberic) {
						Object adjAmount = "";
						try {
							// A missing original counts as zero; for example, a later amount of
							// 1500 with empty data gives 1,500.00.
							adjAmount = df.format(new BigDecimal(String.valueOf(newDto.getLateramount()))
									.subtract(newDto.getData() == null || "".equals(newDto.getData()) ? BigDecimal.ZERO
											: new BigDecimal(String.valueOf(newDto.getData()))));
						} catch (Exception e) {
						}
						newDto.setAdjAmount(adjAmount);
					}
					cacheDtos.add(0, newDto);
				}
			}
			getPageCache().put("showAll" + isShowAll + CACHE_ADJUST_RECORDS + "_" + getProcessId(),
					CommonShowDetail.compressDetail(cacheDtos));
			dimensionEntryRefresh();
			if (this.isAdjRecordPage() && !newRemarkCells.isEmpty()) {
				List<ECell> cellList = new ArrayList<>(newRemarkCells.size());
				for (String pos : newRemarkCells) {
					Point point = ExcelUtils.pos2Point(pos);
					cellList.add(new ECell(point.y, point.x));
				}
				remarkCell(cellList, true);
			}

		} else if ("changeMember".equals(com.getOperation())) {
			// 更新多行
			List<Map<String, Object>> updateMembers = (List<Map<String, Object>>) com.getParam().get(0);
			// 获取调整记录缓存内容 进行对比 变更的数据变更数据源 进行高亮
			Boolean isShowAll = (Boolean) getModel().getValue("showallrecord");
			// changeMember: each parameter map carries posStr and memberJson. For a save cache
			// entry that matches a pair, a cached row at the same position with the same json gets
			// its posStr cleared and its amounts updated; only the first row at that position is
			// examined. Unmatched entries become new rows, with an empty posStr when usage is 3.
			// They are collected by inserting at index 0 and then placed ahead of the list, so
			// they appear in reverse order of discovery.
			List<AdjustSaveDto> adjustRecordCache = AdjustRecordCacheHelper.getAdjustRecordCache(this.getCacheKey());
			List<AdjustSaveDto> cacheDtos = getCacheDtos("showAll" + isShowAll + CACHE_ADJUST_RECORDS + "_" + getProcessId());
			Long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

			List<AdjustSaveDto> adjustSaveDtos = new ArrayList<>();
			for (AdjustSaveDto cacheDto : adjustRecordCache) {
				if (updateMembers.stream()
						.anyMatch(k -> cacheDto.getPosStr().equals(k.get("posStr"))
								&& cacheDto.getAdjdimensionjson().equals(k.get("memberJson")))) {
					AdjustSaveDto dto = null;
					for (AdjustSaveDto d1 : cacheDtos) {
						if (!cacheDto.getPosStr().equals(d1.getPosStr())) {
							continue;
						}
						// 单元格位置变更
						if (cacheDto.getAdjdimensionjson().equals(d1.getAdjdimensionjson())) {
							dto = d1;
							dto.setPosStr("");
						}
						break;
					}
					if (dto != null) {
						dto.setLateramount(cacheDto.getLateramount());
						String dataType = getDataTypeByDimension(cacheDto.getAdjdimensionjson(), modelCacheHelper);
						Boolean isNumberic = MetricDataTypeEnum.CURRENCY.getIndex().equals(dataType)
								|| MetricDataTypeEnum.NONMONETARY.getIndex().equals(dataType)
								|| MetricDataTypeEnum.RATE.getIndex().equals(dataType);
						if (isNumberic) {
							Object adjAmount = "";
							try {
								adjAmount = df.format(new BigDecimal(String.valueOf(dto.getLateramount()))
										.subtract(new BigDecimal(String.valueOf(dto.getData()))));
							} catch (Exception e) {
							}
							dto.setAdjAmount(adjAmount);
						}
					} else {
						AdjustSaveDto newDto = new AdjustSaveDto();
						newDto.setPosStr(cacheDto.getPosStr());
						newDto.setAdjdimensionjson(cacheDto.getAdjdimensionjson());
						newDto.setData(cacheDto.getData());
						newDto.setUsage(cacheDto.getUsage());
						newDto.setLateramount(cacheDto.getLateramount());

						String dataType = getDataTypeByDimension(newDto.getAdjdimensionjson(), modelCacheHelper);
						Boolean isNumberic = MetricDataTypeEnum.CURRENCY.getIndex().equals(dataType)
								|| MetricDataTypeEnum.NONMONETARY.getIndex().equals(dataType)
								|| MetricDataTypeEnum.RATE.getIndex().equals(dataType);
						// 当前区域实际没有 只是存在 也需要给值
						if (cacheDto.getUsage() == 3) {
							newDto.setPosStr("");
						}
						if (isNumberic) {
							Object adjAmount = "";
							try {
								adjAmount = df.format(new BigDecimal(String.valueOf(newDto.getLateramount()))
										.subtract(newDto.getData() == null || "".equals(newDto.getData()) ? BigDecimal.ZERO
												: new BigDecimal(String.valueOf(newDto.getData()))));
							} catch (Exception e) {
							}
							newDto.setAdjAmount(adjAmount);
						}
						adjustSaveDtos.add(0, newDto);
					}
				}
			}
			if (!adjustSaveDtos.isEmpty())
				cacheDtos.addAll(0, adjustSaveDtos);
			getPageCache().put("showAll" + isShowAll + CACHE_ADJUST_RECORDS + "_" + getProcessId(),
					CommonShowDetail.compressDetail(cacheDtos));
			dimensionEntryRefresh();
		} else if ("closeadjustpanel".equals(com.getOperation()))
		{
			if (this.getModel()==null) {
				return;
			}
			// closeadjustpanel drops both cached lists before closing; these literal keys match
			// the composed key for true and for false.
			getPageCache().remove("showAlltrueCACHE_ADJUST_RECORDS_" + getProcessId());
			getPageCache().remove("showAllfalseCACHE_ADJUST_RECORDS_" + getProcessId());
			doCloseEvent();
		} else if ("getRangeStyleCallback".equals(com.getOperation())) {
			// 缓存标记单元格原来的背景样式 用于之后清除标记
			Map<String, String> beforeMarks = (Map<String, String>) JSONUtils
					.parse(getPageCache().get("reportBackColor"), HashMap.class);
			// getRangeStyleCallback: the original background colors of cells about to be
			// highlighted are merged into reportBackColor. remarkCell and clearReportRemark use
			// these entries to decide which cells are marked and to restore them.
			if (beforeMarks == null) {
				beforeMarks = new HashMap<>();
			}
			Map<String, String> _beforeStyle = cacheBeforeStyle(com.getParam());
			beforeMarks.putAll(_beforeStyle);
			getPageCache().put("reportBackColor", JSONUtils.toString(beforeMarks));
		} else if ("afterSave".equals(com.getOperation())) {
			// 重新加载
			getPageCache().remove("showAlltrueCACHE_ADJUST_RECORDS_" + getProcessId());
			getPageCache().remove("showAllfalseCACHE_ADJUST_RECORDS_" + getProcessId());
			// afterSave: both cached lists were just dropped, so this refresh reloads from the
			// saved records.
			dimensionEntryRefresh();
		}
	}

	/**
	 * Reads the parent's style reply. The first list element must be a map whose data list holds
	 * maps with r, c and style. Each style's backColor is stored under the key r,c; for example, r
	 * 3, c 1 and backColor #FFFFFF give 3,1 mapped to #FFFFFF. Input of any other shape is ignored
	 * and yields an empty map.
	 */
	private Map<String, String> cacheBeforeStyle(List list) {
		Map<String, String> _beforeStyle = new HashMap<>(10);
		if (CollectionUtils.isNotEmpty(list)) {
			Object map = list.get(0);
			if (map instanceof Map) {
				Object data = ((Map) map).get("data");
				if (data instanceof List) {
					List<Object> dataList = (List) data;
					Map m;
					for (Object obj : dataList) {
						if (obj instanceof Map) {
							m = (Map) obj;
							Object r = m.get("r");
							Object c = m.get("c");
							Object style = ((Map) obj).get("style");
							if (style instanceof Map) {
								String backColor = StringUtils.toNoEmptyString(((Map) style).get("backColor"));
								_beforeStyle.put(r + "," + c, backColor);
							}
						}
					}
				}
			}
		}
		return _beforeStyle;
	}

	/**
	 * Returns 0 when the process or its approve bill cannot be loaded.
	 */
	public Long getApproveBillIdByReportProcessId(Long reportProcessId) {
		DynamicObject dy = BusinessDataServiceHelper.loadSingle("eb_reportprocess", "approvebill",
				new QFilter[] { new QFilter("id", "=", reportProcessId) });
		if (dy != null) {
			DynamicObject approvebill = dy.getDynamicObject("approvebill");
			if (approvebill != null) {
				return approvebill.getLong("id");
			}
		}
		return 0L;
	}

	/**
	 * Reads the attachment field's client binding value and pushes it back with the same visible
	 * code set on every entry, so all shown attachments get identical client-side visibility.
	 */
	private void setInvisible() {
		AttachmentEdit attachmentfield = (AttachmentEdit) this.getControl("attachmentfield");
		// 通过客户端代理对象IClientViewProxy设置附件字段属性
		IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
		DynamicObject dataEntity = getModel().getDataEntity();
		BindingContext bindingContext = new BindingContext(dataEntity);

		List<Map<String, Object>> attachmentDataList = (List<Map<String, Object>>) attachmentfield
				.getBindingValue(bindingContext);
		for (Map<String, Object> attachmentMap : attachmentDataList) {
			attachmentMap.put("visible", "1101");
		}
		clientViewProxy.setFieldProperty("attachmentfield", "v", attachmentDataList);
	}

	/**
	 * Throws the same business error when the field is empty or holds an empty id, so callers can
	 * use the result directly.
	 */
	private Long getProcessId() {
		if (this.getModel().getValue("reportprocessid") == null) {
			throw new KDBizException(ResManager.loadKDString("获取报表实例信息失败，请退出后面板后重新进入。",
					"AdjustRecordPlugin_14", "epm-eb-formplugin"));
		}
		Long processId = ((DynamicObject) this.getModel().getValue("reportprocessid")).getLong("id");
		if (IDUtils.isEmptyLong(processId)) {
			throw new KDBizException(ResManager.loadKDString("获取报表实例信息失败，请退出后面板后重新进入。",
					"AdjustRecordPlugin_14", "epm-eb-formplugin"));
		}
		return processId;
	}
	/**
	 * 根据维度和值、维度类型获取对应的值
	 *
	 * @param data
	 * @param dataType
	 * @param type    保存w，显示r
	 * @param unit
	 * @return
	 */
	private String getUnitData(Object data, String dataType, String type, String unit) {
		// Converts a value between display and stored units; null or empty gives null. For rate
		// metrics, a string already holding % is returned unchanged. Otherwise the value is
		// rounded to two decimals and multiplied by 100, for example 0.1234 becomes 12.00%.
		// Currency and nonmonetary values lose their commas, are divided (r) or multiplied (w) by
		// ten to the unit power, and are rounded to two decimals. For example, 1,234.5 with unit 2
		// in w mode gives 123450.00. Other types, or any parse failure, return the value as text.
		if (data == null || "".equals(data)) {
			return null;
		}
		try {
			if (MetricDataTypeEnum.RATE.getIndex().equals(dataType)) {
				BigDecimal bigDecimal;
				if (data instanceof BigDecimal) {
					bigDecimal = (BigDecimal) data;
				} else {
					String s = data.toString();
					if (s.contains("%")) {
						return s;
					} else {
						bigDecimal = new BigDecimal(data.toString());
					}
				}
				bigDecimal = bigDecimal.setScale(2, RoundingMode.HALF_UP);
				return bigDecimal.multiply(new BigDecimal(100)) + "%";
			} else if (MetricDataTypeEnum.CURRENCY.getIndex().equals(dataType)
					|| MetricDataTypeEnum.NONMONETARY.getIndex().equals(dataType)
					|| MetricDataTypeEnum.RATE.getIndex().equals(dataType)) {
				String showData = "";
				try {
					String ndata = String.valueOf(data).replaceAll(",", "");
					BigDecimal rt;
					if ("r".equals(type)) {
						rt = new BigDecimal(ndata).divide(BigDecimal.TEN.pow(Integer.parseInt(unit)));
					} else {
						rt = new BigDecimal(ndata).multiply(BigDecimal.TEN.pow(Integer.parseInt(unit)));
					}
					return rt.setScale(2, RoundingMode.HALF_UP).toString();
				} catch (Exception e) {
					showData = String.valueOf(data);
				}
				return showData;
			}
		} catch (Exception e) {
			return String.valueOf(data);
		}
		return String.valueOf(data);
	}

	/**
	 * 获取指标的值类型
	 *
	 * @param dimensionStr       维度json
	 * @param modelCacheHelper
	 * @return
	 */
	private String getDataTypeByDimension(String dimensionStr, IModelCacheHelper modelCacheHelper) {
		// Reads the Metric member number from the dimension json and looks it up with view id 0;
		// empty json gives null.
		if (StringUtils.isEmpty(dimensionStr)) {
			return null;
		}
		JSONObject json = JSONObject.parseObject(dimensionStr);
		String metricMember = json.getString("Metric");
		Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), 0L, metricMember);
		return member.getDatatype();
	}

	/**
	 * 获取指标成员
	 *
	 * @param dimensionStr       维度json
	 * @param modelCacheHelper
	 * @return
	 */
	private Member getMetricMember(String dimensionStr, IModelCacheHelper modelCacheHelper) {
		// Does the same lookup as getDataTypeByDimension but returns the member itself, so callers
		// can read its number, leaf flag and data type.
		if (StringUtils.isEmpty(dimensionStr)) {
			return null;
		}
		JSONObject json = JSONObject.parseObject(dimensionStr);
		String metricMember = json.getString("Metric");
		Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), 0L, metricMember);
		return member;
	}

	/**
	 * 金额单位转换，千分位等
	 *
	 * @param data
	 * @param fmt
	 * @param unitSettings
	 * @param unit
	 * @return
	 */
	private String fmtData(Object data, String fmt, Member member, Map<String, String> metricStyleMap,
			Map<String, Pair<Boolean, BigDecimal>> unitSettings, String unit) {
		// With a metric format string, currency and nonmonetary values are parsed with commas
		// removed. They are divided by ten to the unit power unless the unit settings hold an
		// entry for the metric with p1 false. The result is then formatted with the pattern; for
		// example, 1,500,000 with unit 4 and pattern #,##0.00 gives 150.00. Rate values are
		// formatted as they are. Without a format, or for other types, the four-argument overload
		// decides. Any exception, including a null member, returns the raw value as text.
		if (data == null || "".equals(data)) {
			return "";
		}
		String result = null;
		try {
			String datatype = String.valueOf(member.getDatatype());
			if (StringUtils.isNotEmpty(fmt)) {
				// 如果金额 step 1
				if (MetricDataTypeEnum.CURRENCY.getIndex().equals(datatype)
						|| MetricDataTypeEnum.NONMONETARY.getIndex().equals(datatype)) {
					BigDecimal decimal = null;
					if (data instanceof String) {
						decimal = new BigDecimal(((String) data).replaceAll(",", ""));
					} else if (data instanceof BigDecimal) {
						decimal = (BigDecimal) data;
					} else if (data instanceof Integer) {
						decimal = new BigDecimal(((Integer)data).intValue());
					}
					if(decimal != null) {
						// 如果系数没有设置 或者 非逐级计算的乘积 setp 1
						if (unitSettings.get(member.getNumber()) == null
								|| unitSettings.get(member.getNumber()).p1) {
							decimal = decimal.divide(BigDecimal.TEN.pow(Integer.parseInt(unit)));
						}
						result = new DecimalFormat(fmt).format(decimal);
					}
				} else if (MetricDataTypeEnum.RATE.getIndex().equals(datatype)) {
					BigDecimal decimal = null;
					if (data instanceof BigDecimal) {
						decimal = (BigDecimal) data;
					} else if (data instanceof Integer) {
						decimal = new BigDecimal(((Integer)data).intValue());
					} else {
						decimal = new BigDecimal(((String) data).replaceAll(",", ""));
					}
					result = new DecimalFormat(fmt).format(decimal);
				}
			}
			if (result != null) {
				return result;
			}
			return fmtData(data, member, metricStyleMap, unit);
		} catch (Exception e) {
			return String.valueOf(data);
		}
	}

	/**
	 * 按指标设置金额单位和显示格式
	 *
	 * @param data
	 * @param metricMember
	 * @return
	 */
	private String fmtData(Object data, Member metricMember, Map<String, String> metricStyle, String unit) {
		// Fallback formatting from metric styles. Rate values use the metric's pattern when one
		// exists; otherwise they are rounded to two decimals, multiplied by 100 and shown with %.
		// Currency and nonmonetary values are first divided by ten to the unit power, then
		// formatted with the pattern or rounded to two decimals. Date values holding OADate are
		// converted and shown as yyyy-MM-dd. Other types and parse failures come back as text.
		if (data == null || "".equals(data)) {
			return "";
		}
		try {
			// 比例
			if (MetricDataTypeEnum.RATE.getIndex().equals(metricMember.getDatatype())) {
				BigDecimal bigDecimal;
				if (data instanceof BigDecimal) {
					bigDecimal = (BigDecimal) data;
				} else {
					bigDecimal = new BigDecimal(data.toString().replaceAll(",", ""));
				}
				// 根据设置格式进行显示
				if (metricStyle != null && StringUtils.isNotEmpty(metricStyle.get(metricMember.getNumber()))) {
					return new DecimalFormat(metricStyle.get(metricMember.getNumber())).format(bigDecimal);
				}
				bigDecimal = bigDecimal.setScale(2, RoundingMode.HALF_UP);
				return bigDecimal.multiply(new BigDecimal(100)) + "%";
			} else if (MetricDataTypeEnum.CURRENCY.getIndex().equals(metricMember.getDatatype())
					|| MetricDataTypeEnum.NONMONETARY.getIndex().equals(metricMember.getDatatype())
					|| MetricDataTypeEnum.RATE.getIndex().equals(metricMember.getDatatype())) {
				String showData = "";
				try {
					String ndata = String.valueOf(data).replaceAll(",", "");
					// Dividing by a power of ten always terminates, so BigDecimal.divide without a
					// scale does not throw here. A negative unit makes pow throw, and the catch
					// shows the raw value.
					BigDecimal rt = new BigDecimal(ndata).divide(BigDecimal.TEN.pow(Integer.parseInt(unit)));
					if (metricStyle != null && StringUtils.isNotEmpty(metricStyle.get(metricMember.getNumber()))) {
						return new DecimalFormat(metricStyle.get(metricMember.getNumber())).format(rt);
					}
					return rt.setScale(2, RoundingMode.HALF_UP).toString();
				} catch (Exception e) {
					showData = String.valueOf(data);
				}
				return showData;
			} else if (MetricDataTypeEnum.DATE.getIndex().equals(metricMember.getDatatype())) {
				String strDate = (String) data;
				if (strDate.contains("OADate")) {
					Date date = DataSpreadContainer.oaDateToDate(strDate);
					return defaultDateFormate.format(date);
				}
				return strDate;
			}
		} catch (Exception e) {
			return String.valueOf(data);
		}
		return String.valueOf(data);
	}

	/**
	 * 给分录设置颜色
	 * 
	 * @param entry
	 * @param rows
	 */
	private void setBackGroud(String entry, int[] rows) {
		// Tints the given entry rows with one constant color through a client row style action;
		// the row indexes must refer to the current grid rows.
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		ListRowStyleBuilder builder = ClientActions.createRowStyleBuilder();
		builder.setRows(rows);
		builder.setBackColor("#E1D9D9");
		builder.buildStyle();
		builder.build();
		builder.invokeControlMethod(proxy, entry);
	}

	/**
	 * 合并分录数据
	 * 
	 * @param adjustSaveDtos
	 * @return
	 */
	private List<AdjustSaveDto> mergeDto(List<AdjustSaveDto> adjustSaveDtos) {
		// Folds rows with the same dimension json into one row. The positions for each json are
		// sorted by column letters and row number and joined by semicolons. The row whose own
		// posStr is the first of that string keeps it and receives the joined value; the others
		// are dropped. For example, B5 and B3 with equal json become one row B3;B5. Single-cell
		// groups and rows with empty json are left as they are.
		Map<String, String> sortAdjustDtos = adjustSaveDtos.stream()
				.collect(Collectors.groupingBy(AdjustSaveDto::getAdjdimensionjson, Collectors
						.mapping(AdjustSaveDto::getPosStr, Collectors.collectingAndThen(Collectors.toList(), list -> list
								.stream().sorted(new Comparator<String>() {
									@Override
									public int compare(String o1, String o2) {
										String row1 = o1.replaceAll("\\d", "");
										String row2 = o2.replaceAll("\\d", "");
										if (!row1.equals(row2)) {
											return row1.compareTo(row2);
										} else {
											return Integer.parseInt(o1.replaceAll("[a-zA-Z]", ""))
													- Integer.parseInt(o2.replaceAll("[a-zA-Z]", ""));
										}
									}
								}).collect(Collectors.joining(";"))))));
		LinkedList<AdjustSaveDto> adjustSaveDtoLinkedList = new LinkedList<>(adjustSaveDtos);
		for (Iterator<AdjustSaveDto> iterator = adjustSaveDtoLinkedList.iterator(); iterator.hasNext();) {
			AdjustSaveDto dto = iterator.next();
			if(StringUtils.isEmpty(dto.getAdjdimensionjson())) {
				continue;
			}
			// 同一维度组合的多个单元格合并为一行
			String postStr = sortAdjustDtos.get(dto.getAdjdimensionjson());
			if (postStr != null && postStr.contains(";")) {
				if (!postStr.equals(dto.getPosStr()) && !postStr.startsWith(dto.getPosStr() + ";")) {
					iterator.remove();
				} else {
					dto.setPosStr(postStr);
				}
			}
		}
		return adjustSaveDtoLinkedList;
	}

	/**
	 * 维度json转维度，报表维度补全 通过报表获取所有维度，所以存在none存在的情况 所以对于明细缺失维度 均需要补全
	 * 
	 * @param memberJson
	 * @param dimensionList
	 * @return
	 */
	private Map<String, String> getMemberFromMemberJson(String memberJson, List<Dimension> dimensionList) {
		// Parses the json and fills every dataset dimension it lacks with that dimension's none
		// member; for example, {Entity: E1} gains Account mapped to Account's none number. The
		// parsed map itself is returned.
		Map<String, String> m = (Map<String, String>) JSONUtils.parse(memberJson, HashMap.class);
		for (Dimension dimension : dimensionList) {
			if (!m.containsKey(dimension.getNumber())) {
				m.put(dimension.getNumber(), dimension.getNoneNumber());
			}
		}
		return m;
	}

	/**
	 * 校验维度成员是否在校验关系内
	 * 
	 * @param reportEditHelper
	 * @param memberMap
	 * @param checkRangeList
	 * @return
	 */
	private boolean checkMemberInReport(ReportEditHelper reportEditHelper, Map<String, String> memberMap,
			List<CheckRange> checkRangeList) {
		// 1. 首先体现在页签维度上必须匹配
		Map<String, String> pageViewMember = reportEditHelper.getPageViewMember();
		// A record belongs to the report only if it matches every page view member and, for some
		// check range, two conditions hold. Its members on the row dimensions must equal one
		// listed row combination, and its members on the column dimensions must equal one listed
		// column combination. The relation list is read as row first, column second. An empty
		// range list yields false.
		for (Map.Entry<String, String> entry : pageViewMember.entrySet()) {
			if (!memberMap.containsKey(entry.getKey()) || !memberMap.get(entry.getKey()).equals(entry.getValue())) {
				return false;
			}
		}

		// 2. 非页签维度中的维度必须有且能匹配在校验关系里.
		if (CollectionUtils.isNotEmpty(checkRangeList)) {
			for (CheckRange checkRange : checkRangeList) {
				List<ReportRelation> relationList = checkRange.getRelationList();
				ReportRelation rowMemberMap = relationList.get(0);
				ReportRelation colMemberMap = relationList.get(1);
				String[] rowDimNumbers = rowMemberMap.getDimNumbers();
				String[] rowMemberArr = new String[rowDimNumbers.length];
				for (int i = 0; i < rowDimNumbers.length; i++) {
					rowMemberArr[i] = memberMap.get(rowDimNumbers[i]);
				}
				List<String[]> rowMembers = rowMemberMap.getMemberRelationList();
				if (rowMembers.stream().noneMatch(k -> Arrays.equals(rowMemberArr, k))) {
					continue;
				}
				String[] colDimNumbers = colMemberMap.getDimNumbers();
				String[] colMemberArr = new String[colDimNumbers.length];
				for (int i = 0; i < colDimNumbers.length; i++) {
					colMemberArr[i] = memberMap.get(colDimNumbers[i]);
				}
				List<String[]> colMembers = colMemberMap.getMemberRelationList();
				if (colMembers.stream().noneMatch(k -> Arrays.equals(colMemberArr, k))) {
					continue;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Collects the model, process, report entity, entity view and period from the report and
	 * returns the report's check ranges, or an empty list when there are none.
	 */
	private List<CheckRange> getCheckRangeList() {
		ReportEditHelper reportEditHelper = getReportEditHelper();
		Long modelId = reportEditHelper.getTemplateModel().getModelId();
		Long processId = getProcessId();
		Long reportEntityId = reportEditHelper.getReportOrgMem().getId();
		Long reportEntityViewId = reportEditHelper.getReportOrgViewId();
		Long period = reportEditHelper.getReportPeriod();

		// 获取报表校验范围
		ReportCheckRange reportCheckRange = ReportRangeUtils.getReportRange(modelId, processId, reportEntityId,
				reportEntityViewId, period, reportEditHelper.getTemplateModel(),
				reportEditHelper.getSpreadManager(), 
				reportEditHelper.getPageCache());
		List<CheckRange> checkRangeList = CollectionUtils.isNotEmpty(reportCheckRange.getCheckRangeList())
				? reportCheckRange.getCheckRangeList()
				: new ArrayList<>();
		return checkRangeList;
	}

	/**
	 * 添加或者删除调整说明标记
	 * 
	 * @param remarkCells
	 * @param isAdd
	 */
	private void remarkCell(List<ECell> remarkCells, boolean isAdd) {
		// Adds the highlight color to report cells; reportBackColor maps row,col to each marked
		// cell's original color. Unless adding, marked cells absent from the new list are
		// collected for restoration. Cells already recorded with a non-empty original are removed
		// from the caller's list in place, so they are not painted again. The remaining cells get
		// the model's adjustcolor parameter, or #FDAA7B by default. Their current style is
		// requested first, and the reply arrives as getRangeStyleCallback in dealMsg.
		ReportEditHelper reportEditHelper = getReportEditHelper();
		Long modelId = reportEditHelper.getTemplateModel().getModelId();
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		Map<String, String> hisColor = (Map<String, String>) JSONUtils.parse(getPageCache().get("reportBackColor"),
				HashMap.class);
		List<ECell> removeColor = new ArrayList<>();
		if (hisColor != null) {
			if (!isAdd) {
				for (Map.Entry<String, String> entry : hisColor.entrySet()) {
					String[] cellStr = entry.getKey().split(",");
					if (remarkCells.stream().noneMatch(k -> (entry.getKey()).equals((k.getRow() + "," + k.getCol())))) {
						removeColor.add(new ECell(Integer.parseInt(cellStr[0]), Integer.parseInt(cellStr[1])));
					}
				}
			}

			remarkCells.removeIf(
					k -> hisColor.containsKey((k.getRow() + "," + k.getCol())) && StringUtils.isNotEmpty(hisColor.get((k.getRow() + "," + k.getCol()))));
		}
		if (!remarkCells.isEmpty()) {
			String color = ParamQueryServiceHelper.getChildString(modelCache.getModelobj().getId(), ParamEnum.BG010,
					"adjustcolor");
			if (color == null) {
				color = "#FDAA7B";
			}
			// 获取原始背景色
			reportEditHelper.getRangeStyle(remarkCells);
			reportEditHelper.updateCellBkColor(remarkCells, color);
			getView().sendFormAction(getView().getParentView());
		}
		if (!removeColor.isEmpty()) {
			clearReportRemark(
					removeColor.stream().map(k -> k.getRow() + "," + k.getCol()).collect(Collectors.toList()));
		}
	}

	/**
	 * 清除报表内的调整标记
	 */
	private void clearReportRemark(List<String> strList) {
		// Restores the original colors of marked cells. An empty list restores every recorded
		// cell; otherwise only the listed row,col keys are restored. Cells are grouped by original
		// color so each color needs one update; for example, 3,1 and 4,2 both #FFFFFF give one
		// call with two cells. Restored keys are removed from reportBackColor and the remaining
		// entries are written back. With no recorded colors, nothing is sent.
		ReportEditHelper reportEditHelper = getReportEditHelper();
		String colorStr = getPageCache().get("reportBackColor");
		Map<String, String> colorMap = (Map<String, String>) JSONUtils.parse(colorStr, HashMap.class);
		if (kd.epm.eb.common.utils.CollectionUtils.isEmpty(colorMap))
			return;
		Map<String, List<ECell>> remarkReportMap = Maps.newHashMapWithExpectedSize(colorMap.size());
		Set<String> keys = new HashSet<>(colorMap.size());
		for (Map.Entry<String, String> entry : colorMap.entrySet()) {
			if (StringUtils.isEmpty(entry.getKey()) || !entry.getKey().contains(",")) {
				continue;
			}
			if (!CollectionUtils.isNotEmpty(strList) || strList.contains(entry.getKey())) {
				int r = Integer.parseInt(entry.getKey().split(",")[0]);
				int c = Integer.parseInt(entry.getKey().split(",")[1]);
				String color = entry.getValue();
				List<ECell> cellList = remarkReportMap.getOrDefault(color, new ArrayList<>());
				cellList.add(new ECell(r, c));
				remarkReportMap.put(color, cellList);
				keys.add(entry.getKey());
			}
		}
		for (Map.Entry<String, List<ECell>> entry : remarkReportMap.entrySet()) {
			reportEditHelper.updateCellBkColor(entry.getValue(), entry.getKey());
		}
		getView().sendFormAction(getView().getParentView());
		keys.forEach(key -> {
			colorMap.remove(key);
		});
		getPageCache().put("reportBackColor", JSONUtils.toString(colorMap));
	}

	/**
	 * 做非数据区校验，区分行和列为空或者那个区域为空
	 *
	 * @param memberMap
	 * @return
	 */
	private boolean isNotDataArea(Map<String, String> memberMap) {
		// Returns true as soon as any dimension has an empty member; an empty map gives false.
		for (Map.Entry<String, String> entry : memberMap.entrySet()) {
			if (StringUtils.isEmpty(entry.getValue())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断维度成员是不是相同
	 * 
	 * @param memberMap1
	 * @param memberMap2
	 * @param modelCache
	 * @param dimensionViews
	 * @return
	 */
	private boolean isSameMemberMap(Map<String, String> memberMap1, Map<String, String> memberMap2,
			IModelCacheHelper modelCache, Map<String, Long> dimensionViews) {
		// Checks only the cell's side. Each cell dimension must carry the same member in the
		// record json. If the record lacks that dimension, the cell's member must be the
		// dimension's none member. Dimensions present only in the record are not compared.
		for (Map.Entry<String, String> entry : memberMap2.entrySet()) {
			if (!memberMap1.containsKey(entry.getKey())) {
				Member member = modelCache.getMember(entry.getKey(), dimensionViews.get(entry.getKey()),
						entry.getValue());
				Dimension dimension = modelCache.getDimension(entry.getKey());
				if (member == null || !member.getNumber().equals(dimension.getNoneNumber())) {
					return false;
				}
			} else {
				if (memberMap1.get(entry.getKey()) == null || !memberMap1.get(entry.getKey()).equals(entry.getValue())) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Builds a key one longer than the dimension list. Slot 0 stays unset, and slot i+1 holds the
	 * member of the i-th dataset dimension, or its none member when missing or null. Keys built
	 * from cell maps and from stored json therefore line up by dimension order, not by json key
	 * order.
	 */
	private MembersKey getMembersKey(Map<String, String> dimMembers, List<Dimension> dimensions) {
		String[] metaData = new String[dimensions.size() + 1];
		int in = dimensions.size();
		int i = 0;
		while (i < in) {
			Dimension dimension = dimensions.get(i);
			if (dimMembers.containsKey(dimension.getNumber()) && dimMembers.get(dimension.getNumber()) != null) {
				metaData[i + 1] = dimMembers.get(dimension.getNumber());
			} else {
				metaData[i + 1] = dimension.getNoneNumber();
			}
			i++;
		}
		return new MembersKey(metaData);
	}

	/**
	 * Marks an upload in progress. propertyChanged clears the flag when the attachment field
	 * changes, and dealMsg refuses parent commands while it is set.
	 */
	@Override
	public void beforeAttachmentUpload(BeforeAttachmentUploadEvent beforeAttachmentUploadEvent) {
		getPageCache().put("isUploading", "true");
	}

	/**
	 * 从页面缓存获取当前页面的基础信息
	 *
	 * @return
	 */
	private AdjustRecordDTO getAdjustRecordDTOFromCache() {
		// Throws when initPageView has not yet stored the DTO. Each call deserializes a fresh
		// copy, so changes made to the returned object do not reach the cache.
		if (getPageCache().get("basePageJson") != null) {
			String basePageJson = getPageCache().get("basePageJson");
			return (AdjustRecordDTO) SerializationUtils.deSerializeFromBase64(basePageJson);
		}
		throw new KDBizException("init AdjustRecordDTO error.");
	}

	/**
	 * Lists the dimensions shown on rows and columns around a cell. For EBFIX templates they come
	 * from the multi-area containing the cell. In that case an empty position returns an empty
	 * list at once, which makes adjDimensionStr show the raw json. Other templates use the
	 * sheet-wide row and column partition dimensions. When nothing is found, every dataset
	 * dimension is used.
	 */
	private List<String> getAllDimensionNums(String posStr) {
		List<String> allDims = new ArrayList<>();
		ReportEditHelper reportEditHelper = getReportEditHelper();
		IEbSpreadManager spreadManager = reportEditHelper.getSpreadManager();
		if (BgTemplateTypeEnum.EBFIX.getNumber().equals(String.valueOf(reportEditHelper.getTemplateModel().getTemplateBaseInfo().getTemplatetype()))){
			if (StringUtils.isEmpty(posStr)){
				return allDims;
			}
			Point point = ExcelUtils.pos2Point(posStr);
			if (point != null){
				AreaInfo areaInfoByRowCol = spreadManager.getAreaInfoByRowCol(point.y, point.x);
				if (areaInfoByRowCol != null && areaInfoByRowCol.getMultiAreaManager() != null){
					List<String> rowDims = areaInfoByRowCol.getMultiAreaManager().getRowpartitionDims();
					List<String> colDims = areaInfoByRowCol.getMultiAreaManager().getColpartitionDims();
					allDims.addAll(rowDims);
					allDims.addAll(colDims);
				}
			}
		}else{
			allDims.addAll(spreadManager.getRowpartitionDims());
			allDims.addAll(spreadManager.getColpartitionDims());
		}

		if (CollectionUtils.isEmpty(allDims)) {
			Long datasetid = spreadManager.getDatasetid();
			List<Dimension> dimensionList = spreadManager.getModelCacheHelper().getDimensionList(datasetid);
			for (Dimension dimension : dimensionList) {
				allDims.add(dimension.getNumber());
			}
		}
		return allDims;
	}

	/**
	 * Maps each page view dimension's number to its selected member number; the map is empty when
	 * the sheet has no page view dimensions.
	 */
	private Map<String, String> getPagemembers() {
		Map<String, String> pagemembers = new HashMap<>(10);
		ReportEditHelper reportEditHelper = getReportEditHelper();
		Long modelId = reportEditHelper.getTemplateModel().getModelId();
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		IEbSpreadManager spreadManager = reportEditHelper.getSpreadManager();
		if (spreadManager.getPageViewDims() != null) {
			spreadManager.getPageViewDims().entrySet().forEach(f -> {
				pagemembers.put(modelCache.getDimension(f.getKey()).getNumber(),
						f.getValue().getNumber());
			});
		}
		return pagemembers;
	}

	private Map<String, Long> getDimemsionViews() {
		ReportEditHelper reportEditHelper = getReportEditHelper();
		IEbSpreadManager spreadManager = reportEditHelper.getSpreadManager();
		return spreadManager.getDimemsionViews();
	}

	/**
	 * Maps metric numbers to their format patterns, or returns null when the template has no
	 * metric style info. Collectors.toMap throws if two entries share a metric number.
	 */
	private Map<String, String> getMetricStyle() {
		ReportEditHelper reportEditHelper = getReportEditHelper();
		// 获取设置指标格式化
		List<MetricCellStyleInfo> metricCellStyleInfo = reportEditHelper.getTemplateModel().getMetricCellStyleInfo();
		if (metricCellStyleInfo != null) {
			// 指标样式
			Map<String, String> metricStyle = metricCellStyleInfo.stream()
					.collect(Collectors.toMap(MetricCellStyleInfo::getMetricNumber, MetricCellStyleInfo::getFm));
			return metricStyle;
		}
		return null;
	}

	/**
	 * The helper is cached in ThreadCache under a constant key, so repeated calls within that
	 * cache's scope share one helper built on the parent view.
	 */
	private ReportEditHelper getReportEditHelper() {
		return (ReportEditHelper) ThreadCache.get("getReportEditHelper",
				() -> new ReportEditHelper(getView().getParentView()));
	}

	/**
	 * Codes 01 and 02 are the values that pagemodel and the showPageModel parameter hold. desc
	 * carries the localized caption, and showPanel reads the same captions through the static
	 * getters.
	 */
	public enum PageModel {
		ADJREMARK(getAdjRemark(), "01"),
		ADJRECORD(getAdjRecord(), "02");

		private MultiLangEnumBridge desc;
		private String code;

		PageModel(MultiLangEnumBridge desc, String code) {
			this.desc = desc;
			this.code = code;
		}

		private static MultiLangEnumBridge getAdjRecord() {
			return new MultiLangEnumBridge("调整记录", "AdjustRecordPlugin_16", "epm-eb-formplugin");
		}

		private static MultiLangEnumBridge getAdjRemark() {
			return new MultiLangEnumBridge("调整说明", "AdjustRecordPlugin_17", "epm-eb-formplugin");
		}

		public String getCode() {
			return code;
		}

	}
}
