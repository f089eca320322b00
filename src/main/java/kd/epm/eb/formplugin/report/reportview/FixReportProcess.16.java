package kd.epm.eb.formplugin.report.reportview;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.common.utils.adjustdecompose.BasedataUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.utils.ReportAdjustUtils;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import org.apache.commons.collections4.CollectionUtils;

@SuppressWarnings("unchecked")
public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ApproveBillEditSupport, IRptMutexSupport {
	protected ITemplateModel templateModel = null;
	/**
	 * 日志
	 */
	private Log logger = LogFactory.getLog(FixReportProcess.class);

	/**
	 * 自定义排序
	 * 
	 * @param param
	 */
	public void orderByCustom(Object param) {
		Map<String, Object> sortMap = getSortDimnumber(true);

		// Proceeds only when the map holds exactly two entries and "dimList" is non-empty;
		// otherwise the sort form is not opened and nothing happens.
		if (sortMap != null && sortMap.size() == 2 && CollectionUtils.isNotEmpty((List<Map<String, String>>) sortMap.get("dimList"))) {
			FormShowParameter form = new FormShowParameter();
			form.setFormId("eb_report_customsort");
			form.getOpenStyle().setShowType(ShowType.Floating);
			// The close callback goes to parentPlugin under the id "customSort", so the result of
			// the sort form is handled there, not in this class.
			CloseCallBack closeCallBack = new CloseCallBack(parentPlugin, "customSort");
			form.setCloseCallBack(closeCallBack);

			String historyInfo = getPageCache().get(getSortInfoKey());
			if (StringUtils.isNotEmpty(historyInfo)) {
				// 读取页面缓存已有的自定义排序信息，传给自定义设置也页面
				Map<String, List<Map<String, Object>>> sortInfoMap = (Map<String, List<Map<String, Object>>>) SerializationUtils.fromJsonString(historyInfo, Map.class);
				// Sort history is keyed by area index, so each area keeps its own sort settings.
				List<Map<String, Object>> sortInfo = sortInfoMap.get(sortMap.get("areaIndex"));

				if (CollectionUtils.isNotEmpty(sortInfo)) {
					// 只取自定义的作为填充
					List<Map<String, Object>> temp = new ArrayList<>(sortInfo.size());
					for (Map<String, Object> map : sortInfo) {
						// Only entries flagged "custom" are passed on as history; other stored
						// entries for the area are left out.
						if (map.containsKey("custom") && (Boolean) map.get("custom")) {
							temp.add(map);
						}
					}
					if (temp.size() > 0) {
						// 根据排序序号重新排序
						temp.sort((a, b) -> {
							return Integer.compare((int) a.get("index"), (int) b.get("index"));
						});
						form.setCustomParam("historyInfo", SerializationUtils.toJsonString(temp));
					}
				}
			}

			form.setCustomParam("sortMap", SerializationUtils.toJsonString(sortMap));
			form.setCustomParam("modelid", getModelId());
			form.setCaption(ResManager.loadKDString("排序设置", "FixReportProcess_33", "epm-eb-formplugin"));
			getView().showForm(form);
		}
	}

	/**
	 * 降序排序
	 * 
	 * @param param
	 */
	public void orderByDesc(Object param) {
		// Descending needs both "dimList" and a non-empty "areaIndex"; if either is missing, the
		// cache is left unchanged and nothing is refreshed.
		Map<String, Object> sortMap = getSortDimnumber(false);
		String sortInfo = getPageCache().get(getSortInfoKey());
		if (sortMap != null && sortMap.size() == 2) {
			List<String> dimList = (List<String>) sortMap.get("dimList");
			String areaIndex = (String) sortMap.get("areaIndex");
			if (CollectionUtils.isNotEmpty(dimList) && StringUtils.isNotEmpty(areaIndex)) {
				List<FixReportSortDiminfoDto> sortDtoList = new ArrayList<>(dimList.size());
				// 降序按照维度在界面的显示顺序（即选择维度窗口的顺序）即可
				for (int i = 0; i < dimList.size(); i++) {
					FixReportSortDiminfoDto temp = new FixReportSortDiminfoDto("1", "0", i, dimList.get(i), false);
					sortDtoList.add(temp);
				}
				if (StringUtils.isNotEmpty(sortInfo)) {
					Map<String, List<FixReportSortDiminfoDto>> map = (Map<String, List<FixReportSortDiminfoDto>>) SerializationUtils.fromJsonString(sortInfo, Map.class);
					// Only this area's entry is replaced; sort settings stored for other areas are
					// kept.
					map.put(areaIndex, sortDtoList);
					getPageCache().put(getSortInfoKey(), SerializationUtils.toJsonString(map));
				} else {
					Map<String, List<FixReportSortDiminfoDto>> map = new HashMap<>(16);
					map.put(areaIndex, sortDtoList);
					getPageCache().put(getSortInfoKey(), SerializationUtils.toJsonString(map));
				}

				// spread中刷新排序
				refreshBySortChange();
			}
		}
	}

	/**
	 * 打开调整日志页面
	 * 
	 * @param param
	 */
	public void openAdjuestmementLogPage(Object param) {
		showAdjustTrialPage(true, true);
	}

	/**
	 * 显示调整试算页面
	 * 
	 * @param isExecCheck
	 */
	public void showAdjustTrialPage(boolean isExecCheck, boolean isRecord) {
		try {
			Long modelId = getModelId();

			BgTemplate templateBaseInfo = getTemplateBaseInfo();
			// The parent-entity approval check runs only for adjustments, not for the log view
			// (isRecord). A missing template is checked as id 0.
			if (!isRecord && ApproveOptimization.getInstance().isParentEntityInApprove(getView(), templateBaseInfo != null ? templateBaseInfo.getId() : 0L,
					modelId)) {
				throw new KDBizException(ResManager.loadKDString("上级组织报表已提交，不允许审批调整。", "Fn_25", "epm-eb-formplugin"));
			}

			FormShowParameter parameter = new FormShowParameter();

			if (isExecCheck) {
				// 动态维度数据
				ReportAdjustUtils.loadDynamicDimenData(parameter, modelId, getTemplateModel());

				parameter.setCustomParam("reportProcessId", getProcessId());
				Long approveBillId = getApproveBillId();
				// With no approve bill id on this view, the id is looked up from the report
				// process.
				if (IDUtils.isNull(approveBillId)) {
					approveBillId = getApproveBillIdByReportProcessId(getProcessId());
				}
				parameter.setCustomParam("approveBillId", approveBillId);
				parameter.setCustomParam("taskApproveBill", approveBillId);
				// 获取本次调整的格子的数据
				loadTableData(parameter, isRecord);
			}

			// 公共参数
			visitNewPage(parameter, isRecord, (parentPlugin == null ? this : parentPlugin));

		} catch (KDBizException e) {
			// Any business error, including one from loadTableData, is shown as a tip and the page
			// is not opened.
			getView().showTipNotification(e.getMessage());
		}
	}

	/**
	 * 获取选中的数据
	 * 
	 * @param parameter
	 */
	private void loadTableData(FormShowParameter parameter, boolean isRecord) {
		IModelCacheHelper modelCacheHelper = getModelCacheHelper();
		// 获取选择的数据
		Long modelId = getSpreadManager().getModelobj().getId();
		Long bizModelId = 0L;
		Long datasetId = 0L;
		BgTemplate templateBaseInfo = getTemplateBaseInfo();
		if (templateBaseInfo != null) {
			bizModelId = templateBaseInfo.getBizModel();
			datasetId = templateBaseInfo.getDatasetID();
		}
		int startCol = getSpreadSelector().getStartCol();
		int endCol = getSpreadSelector().getEndCol();

		int startRow = getSpreadSelector().getStartRow();
		int endRow = getSpreadSelector().getEndRow();
		List<Map<String, String>> selectedDimensions = new ArrayList<>(10);
		List<Map<String, String>> selectedDimViewMap = new ArrayList<>(10);
		AdjustParam adjustParam = CommonUtils.getAdjustParam(modelId);

		Set<String> rowSet = new LinkedHashSet<>(10);
		Set<String> colSet = new LinkedHashSet<>(10);

		// Every cell in the selected rectangle is visited, with both ends included. The first
		// invalid cell aborts the whole selection, and the message is prefixed with that cell's
		// position.
		for (int i = startRow; i <= endRow; i++) {
			for (int j = startCol; j <= endCol; j++) {
				// 判断是否是多维区域

				AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(i, j);
				indexName = BasedataUtil.loadIndexName(j, i) + ":";

				if (areaInfo == null || areaInfo.getMultiAreaManager() == null) {
					String msg = ResManager.loadKDString("无效数据区域", "Fn_19", "epm-eb-formplugin");
					throw new KDBizException(indexName + msg);
				}
				// 获取行维信息
				List<String> rowpartitionDims = areaInfo.getMultiAreaManager().getRowpartitionDims();
				// Rows and columns are converted to offsets from the area's start before the
				// dimension members are looked up.
				Map<String, CellDimMember> rowpartitionDimMems = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(i - areaInfo.getRow_start());
				if (rowpartitionDims == null || rowpartitionDims.size() == 0 || rowpartitionDimMems == null || rowpartitionDimMems.isEmpty()) {
					String msg = ResManager.loadKDString("缺少行维数据", "FixReportProcess_18", "epm-eb-formplugin");
					throw new KDBizException(indexName + msg);
				}
				// 获取列维信息
				List<String> colpartitionDims = areaInfo.getMultiAreaManager().getColpartitionDims();
				Map<String, CellDimMember> colpartitionDimMems = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(j - areaInfo.getCol_start());
				if (colpartitionDims == null || colpartitionDims.size() == 0 || colpartitionDimMems == null || colpartitionDimMems.isEmpty()) {
					String msg = ResManager.loadKDString("缺少列维数据", "FixReportProcess_17", "epm-eb-formplugin");
					throw new KDBizException(indexName + msg);
				}
				Map<String, String> dimenData = getDimenDataLocalCache(datasetId, i, j);
				if (dimenData == null || dimenData.isEmpty()) {
					String msg = ResManager.loadKDString("无效数据区域", "Fn_19", "epm-eb-formplugin");
					throw new KDBizException(indexName + msg);
				}

				/**
				 * 当前行列下的视图维度的成员编码
				 */
				Map<String, Long> dimemsionViews = templateModel.getDimensionView();
				Map<String, String> dimViewMap = ReportAdjustUtils.getDimViewMapFix(dimemsionViews, dimenData, modelCacheHelper, areaInfo.getMultiAreaManager()
						.getAreaIndex());

				// The log view (isRecord) skips the adjustability and dimension-relation checks
				// and only collects the cell data.
				if (!isRecord) {
					try {

						// 校验单元格是否可调整，异常信息前拼接单元格位置
						ReportAdjustUtils.canAdjust(modelCacheHelper, bizModelId, datasetId, dimViewMap, dimenData, adjustParam, getSpreadManager().getReportProcessId());

						ReportAdjustUtils.checkDimsRelation(getView(), modelCacheHelper, dimenData, getSpreadManager());

					} catch (KDBizException e) {
						throw new KDBizException(indexName + e.getMessage());
					}
				}

				selectedDimensions.add(dimenData);
				selectedDimViewMap.add(dimViewMap);

				// The linked sets drop duplicate dimensions across cells and keep them in
				// first-seen order.
				rowSet.addAll(rowpartitionDims);
				colSet.addAll(colpartitionDims);
			}
		}

		// This check compares the selected cells with each other. The message is prefixed with the
		// position of the last cell visited.
		if (!isRecord && AdjustServiceHelper.hasRelationShip(modelId, selectedDimensions, templateModel.getDimensionView())) {
			String fn9 = ResManager.loadKDString("单元格之间存在上下级关系，不允许调整。", "Fn_9", "epm-eb-formplugin");
			throw new KDBizException(indexName + fn9);
		}

		Map<String, List<String>> rowAndCol = new HashMap<>(16);
		rowAndCol.put("cols", new ArrayList<>(colSet));
		rowAndCol.put("rows", new ArrayList<>(rowSet));

		// When trylocks returns true, the locks in dLockList are released and the method returns
		// before the adjustment data is added to the parameter.
		if (!isRecord && ReportAdjustUtils.trylocks(modelId, selectedDimensions, selectedDimViewMap, this::addLockKey)) {
			// 获取锁，解锁
			ReportAdjustUtils.unlock(dLockList);
			return;
		}
		// 处理下多单元调整一起显示的参数
		ReportAdjustUtils.dealAdjustParameter(parameter, selectedDimensions, selectedDimViewMap, rowAndCol, getDataUnit());

	}

	/**
	 * Cached per dataset, page-view members and cell. For example, dataset 12, page member numbers
	 * "P1" and "M2", and cell row 3, column 4 give the key "12_P1M2_3_4". Member numbers are
	 * joined without a separator.
	 */
	public Map<String, String> getDimenDataLocalCache(Long datasetId, int i, int j) {
		Map<String, PageViewDimMember> pageViewDims = getSpreadManager().getPageViewDims();
		String dimenStr = pageViewDims.values().stream().map(pageViewDimMember -> pageViewDimMember.getNumber()).collect(Collectors.joining());
		String join = String.join("_", datasetId.toString(), dimenStr, String.valueOf(i), String.valueOf(j));

		Map<String, String> dimenData = (Map<String, String>) cacheDimenData.get(join);
		// An empty cached map counts as a miss, so cells with no members are looked up again on
		// every call.
		if (dimenData == null || dimenData.size() == 0) {
			dimenData = getMemberMapByCell(i, j);
			cacheDimenData.put(join, dimenData);
		}
		return dimenData;
	}

	/**
	 * 重复单元格确认保存的动作
	 */
	private String repeatConfirmAction = "";
	/**
	 * 是否需要刷新报表控件
	 */
	private boolean needRefreshSpread = true;
	/**
	 * 是否需要检核
	 */
	private boolean needCheckRepeatAndComplete = false;

	public void setRepeatConfirmAction(String repeatConfirmAction) {
		this.repeatConfirmAction = repeatConfirmAction;
	}

	public void setNeedRefreshSpread(boolean needRefreshSpread) {
		this.needRefreshSpread = needRefreshSpread;
	}

	public void setNeedCheckRepeatAndComplete(boolean needCheckRepeatAndComplete) {
		this.needCheckRepeatAndComplete = needCheckRepeatAndComplete;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String key = messageBoxClosedEvent.getCallBackId();
		logger.info("FixReportProcess.confirmCallBack {}", key);

		// 重复保存确认
		if ("repeat_confirm".equals(key)) {
			MessageBoxResult result = messageBoxClosedEvent.getResult();

			// 取消动作
			if ((result.getValue() == MessageBoxResult.Cancel.getValue())) {
				// 回退样式
				String areaStyleListStr = getView().getPageCache().get("areaStyleListCacheKey");
				if (StringUtils.isEmpty(areaStyleListStr)) {
					// If no saved style is cached, the method returns early and the three pending
					// save entries stay in the cache.
					return;
				}
				List<AreasStyle> areasStyleList = (List<AreasStyle>) SerializationUtils.deSerializeFromBase64(areaStyleListStr);
				getView().getPageCache().remove("areaStyleListCacheKey");
				// 设置单元格样式
				spreadContainer.setCellStyle(areasStyleList);

				// 回退缓存
				getPageCache().remove("confirm_save_float_member_CacheKey");
				getPageCache().remove("confirm_save_cell_data_CacheKey");
				getPageCache().remove("confirm_save_cell_tag_CacheKey");
			}
			// 确定动作
			else if (result.getValue() == MessageBoxResult.Yes.getValue()) {
				// Any result other than Yes or Cancel leaves the pending save data in the cache.
				confirmSave();
			}
		}

		else if ("confirmSort".equals(key)) {
			MessageBoxResult result = messageBoxClosedEvent.getResult();

			// 按确定排序保存
			if ((result.getValue() == MessageBoxResult.Yes.getValue())) {
				// Yes saves and then refreshes. Any other answer clears the modified flag, so the
				// unsaved edits are dropped on refresh.
				super.saveReportData();
				refreshSperadView();
			} else {
				setModified(false);
				refreshSperadView();
			}
		}

	}

	/**
	 * 重复报表重复保存确认后保存
	 */
	private void confirmSave() {
		// The three pending entries are read back in the form they were cached before the repeat
		// prompt.
		try {
			List<FloatRows> floatRows = (List<FloatRows>) SerializationUtils
					.deSerializeFromBase64(getPageCache().get("confirm_save_float_member_CacheKey"));
			Map<String, List<BGCell>> partitionDatas = (Map<String, List<BGCell>>) SerializationUtils
					.deSerializeFromBase64(getPageCache().get("confirm_save_cell_data_CacheKey"));
			Map<MembersKey, Long> needUpdateCellTag = (Map<MembersKey, Long>) SerializationUtils
					.deSerializeFromBase64(getPageCache().get("confirm_save_cell_tag_CacheKey"));

			doSave(floatRows, partitionDatas, needUpdateCellTag);
		} catch (Exception e) {
			// Any failure is logged and written to the operation log, then raised again as a
			// business error. No refresh or success message follows it.
			logger.error(e.getMessage(), e);
			MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("报表保存", "FixReportProcess_4", "epm-eb-formplugin");
			MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("OLAP保存失败。", "FixReportProcess_7", "epm-eb-formplugin");
			writeLog(null, "save", opNameBridge, opDescBridge, null);
			// 提示异常信息
			throw new KDBizException(
					ResManager.loadResFormat("olap保存失败，%1", "FixReportProcess_8", "epm-eb-formplugin", ThrowableHelper.getMessage(e)));
		}
		// needRefreshSpread defaults to true, so the report is refreshed unless a caller turns
		// this off.
		if (needRefreshSpread) {
			refreshSpreadAfterSave();
		}
		getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "FixReportProcess_0", "epm-eb-formplugin"));
	}

	/**
	 * 快捷新增
	 * 
	 * @param param
	 */
	public void quickAddNew(Object param) {
		// Only a map whose "cell" value is itself a map is handled; any other input is ignored
		// without notice.
		if (param instanceof Map && ((Map<?, ?>) param).get("cell") instanceof Map) {
			Map<String, String> cell = (Map<String, String>) ((Map<?, ?>) param).get("cell");
			doQuickAddNew(cell);
		}
	}

}
