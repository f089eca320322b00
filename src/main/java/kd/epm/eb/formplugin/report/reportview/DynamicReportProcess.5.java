package kd.epm.eb.formplugin.report.reportview;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.adjrecord.AdjustRecordCacheHelper;
import kd.epm.eb.common.adjrecord.AdjustRecordParam;
import kd.epm.eb.common.adjrecord.AdjustSaveDto;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.template.templateview.DynamicTemplateProcess;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.service.OlapReportService;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.domain.view.js.SpreadProperties;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;

@SuppressWarnings("rawtypes")
public class DynamicReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ISpreadRightClickSupport,
		ApproveBillEditSupport {

	private static Log log = LogFactory.getLog(DynamicReportProcess.class);

	@SuppressWarnings("static-access")
	private Log logger = LogFactory.getLog(DynamicTemplateProcess.class);
	/**
	 * 单位切换
	 * @param sheet
	 * @param oldunit
	 * @param newunit
	 */
	@SuppressWarnings("unchecked")
	private void refreshDataWhenUnitChange(ISheet sheet, String oldunit, String newunit, boolean needSendToView) {
		// Scale factor between two units given as powers of ten: old "4", new "8" gives 10^8 /
		// 10^4 = 10000. Both strings must be non-negative integers, since Integer.parseInt and
		// BigDecimal.pow reject anything else. The division is always exact because both operands
		// are powers of ten.
		BigDecimal changebigdecimal = BigDecimal.TEN.pow(Integer.parseInt(newunit)).divide(BigDecimal.TEN.pow(Integer.parseInt(oldunit)));

		Map<String, Pair<Boolean, BigDecimal>> unitSettings = OlapQuerySync.getUnitSettings(getTemplateModel());

		IEbSpreadManager ebSpreadManager = this.getSpreadManager();

		List<Map<String, Object>> parameters = new ArrayList<Map<String, Object>>(16);
		boolean isMetricInPageView = false;
		String metricNumber = null;
		// When the metric is a page-view dimension, one metric number applies to every cell, so
		// the per-cell lookup below is skipped.
		PageViewDimMember pageViewMetric = ((PageViewDimMember) ebSpreadManager.getPageViewDims().get(SysDimensionEnum.Metric.getNumber()));
		if (pageViewMetric != null && ebSpreadManager.getMetricDatatypeMap() != null) {
			metricNumber = pageViewMetric.getNumber();
			isMetricInPageView = true;
		}
		// 循环所有分区
		for (int row = sheet.getValueAreaRowStart(); row <= sheet.getRealMaxRows(); row++) {
			Map<String, CellDimMember> rowdims = ebSpreadManager.getRowpartitionDimMemsByRow(row);
			if (rowdims == null || rowdims.size() == 0) {
				continue;
			}
			for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
				Map<String, CellDimMember> coldims = ebSpreadManager.getColpartitionDimMemsByCol(col);

				if (coldims == null || coldims.size() == 0) {
					continue;
				}
				// 指标判断
				if (!isMetricInPageView) {
					// Reset for each cell so a metric found for an earlier cell is not carried
					// over. The column loop runs second, so a column metric wins over a row
					// metric.
					metricNumber = null;
					for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : rowdims.entrySet()) {
						CellDimMember cellDimMember = stringCellDimMemberEntry.getValue();
						if (cellDimMember instanceof MetricCellDimMember) {
							metricNumber = ((MetricCellDimMember) cellDimMember).getDimMemberNumber();
						}
					}

					for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : coldims.entrySet()) {
						CellDimMember cellDimMember = stringCellDimMemberEntry.getValue();
						if (cellDimMember instanceof MetricCellDimMember) {
							metricNumber = ((MetricCellDimMember) cellDimMember).getDimMemberNumber();
						}
					}
				}
				// 单位转换
				ECell cell = sheet.getECellNotAdd(row, col);
				if (cell != null) {
					Object value = cell.getValue();
					// 需判断是否是数值
					if (value instanceof Long || value instanceof BigDecimal) {
						Pair<Boolean, BigDecimal> unitSetting = unitSettings.get(metricNumber);
						// The cell is converted unless its metric has a setting whose flag is
						// explicitly FALSE. A metric with no setting, or a null metric number, is
						// still converted.
						if (unitSetting == null || !Boolean.FALSE.equals(unitSetting.p1)) {
							if (value instanceof Long) {
								BigDecimal oldBigDecimal = BigDecimal.valueOf((Long) value);
								value = oldBigDecimal.multiply(changebigdecimal);
							} else if (value instanceof BigDecimal) {
								// Example: 1234.5 with a factor of 10000 becomes 0.12345. No scale
								// or rounding is given, and the result stays exact because the
								// divisor is a power of ten.
								value = ((BigDecimal) value).divide(changebigdecimal);
							}
						}
					}
					// Non-numeric values are written back unchanged, but they are still sent to
					// the view.
					cell.setValue(value);
					if (needSendToView) {
						Map<String, Object> valMap = new HashMap<String, Object>(16);
						valMap.put(SpreadProperties.UpdataValueMethod.R.k(), row);
						valMap.put(SpreadProperties.UpdataValueMethod.C.k(), col);
						valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
						parameters.add(valMap);
					}
				}

			}
		}
		if (needSendToView) {
			// All changed cells go to the view in one batch, and the spread manager is then
			// re-cached so it holds the converted values.
			this.getspreadContainer().updateCellValue(parameters);
			cacheSpreadManager();
		}
	}

	@Override
	public boolean beginSaveReportData() {
		try {
			BgTemplate bgTemplate = getTemplateBaseInfo();
			resolveSpreadLock();
			Boolean flag = wholePageIsLocked();
			// When the whole page is locked, nothing is written, but the operation log and success
			// notice below still run.
			if (flag) {
				logger.info("wholePageIsLocked " + getProcessId());

			} else {
				IEbSpreadManager ebSpreadManager = getSpreadManager();
				Map<String, String> pageViewMemberMap = new HashMap<String, String>(16);
				for (Map.Entry<String, PageViewDimMember> pageviewdim : ebSpreadManager.getPageViewDims().entrySet()) {
					pageViewMemberMap.put(pageviewdim.getKey(), pageviewdim.getValue().getNumber());
				}

				doSaveReportData(pageViewMemberMap);
			}
			MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("报表保存", "DynamicReportProcess_8", "epm-eb-formplugin");
			MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("报表%1$s保存成功。", "DynamicReportProcess_9", "epm-eb-formplugin");
			writeLog(bgTemplate == null ? null : bgTemplate.getNumber(), "save", opNameBridge, opDescBridge, new String[]{bgTemplate == null ? "" : bgTemplate.getName()});
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DynamicReportProcess_7", "epm-eb-formplugin", new Object[0]));
			return true;
		} catch (KDBizException e) {
			// This error code is shown as a tip and the method returns false. Every other
			// KDBizException is logged and rethrown wrapped. Other exception types are not caught
			// here.
			if (e.getErrorCode().getCode().equals("EB070001")) {
				this.getView().showTipNotification(e.getMessage());
				return false;
			}
			logger.error(e);
			MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("报表保存", "DynamicReportProcess_8", "epm-eb-formplugin");
			MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("OLAP保存失败。", "DynamicReportProcess_10", "epm-eb-formplugin");
			writeLog(null, "save", opNameBridge, opDescBridge, null);
			throw new KDBizException(ResManager.loadResFormat("Olap保存失败。%1", "DynamicReportProcess_11_repair", "epm-eb-formplugin", ThrowableHelper.getMessage(e)));
		}
	}

	public boolean doSaveReportData(Map<String, String> pageViewMemberMap) {
		BgTemplate templateBaseInfo = getTemplateModel().getTemplateBaseInfo();

		BigDecimal unit = null;
		BigDecimal templateUnit = OlapQuerySync.getDataUnit(templateBaseInfo.getDataunit());

		Map<String, Pair<Boolean, BigDecimal>> unitSettings = OlapQuerySync.getUnitSettings(getTemplateModel());

		IEbSpreadManager ebSpreadManager = this.getSpreadManager();
		Long modelId = ebSpreadManager.getModelobj().getId();
		Long datasetId = templateBaseInfo.getDatasetID();
		Long currentOrgId = IDUtils.toLong(this.getPageCache().get("current_org"));
		Long templateId = templateBaseInfo.getId();

		List<Dimension> dimensions = getModelCacheHelper().getDimensionList(datasetId);

		ISheet sheet = ebSpreadManager.getEbook().getSheet(0);

		// Row and column indexes hidden on the page are read from the page cache and left out of
		// the save.
		String hiddenInfo = getPageCache().get("hiddenRowAndColInfo");
		List<Integer> hiddenRow = new ArrayList(16);
		List<Integer> hiddenCol = new ArrayList(16);
		if (StringUtils.isNotEmpty(hiddenInfo)) {
			Map<String, List<Integer>> map = (Map<String, List<Integer>>) SerializationUtils.fromJsonString(hiddenInfo, Map.class);
			if (CollectionUtils.isNotEmpty(map.get("row"))) {
				hiddenRow = (List<Integer>) map.get("row");
			}
			if (CollectionUtils.isNotEmpty(map.get("col"))) {
				hiddenCol = (List<Integer>) map.get("col");
			}
		}

		Map<String, List<BGCell>> partitionCells = new LinkedHashMap<String, List<BGCell>>(10);
		Map<String, BGCell> cellMap = new HashMap<String, BGCell>(128);
		Map<String, Set<Object>> invalidEnumValues = new HashMap(16);
		// 循环所有分区
		for (int row = sheet.getValueAreaRowStart(); row <= sheet.getRealMaxRows(); row++) {
			Map<String, CellDimMember> rowdims = ebSpreadManager.getRowpartitionDimMemsByRow(row);
			if (rowdims == null || rowdims.size() == 0 || hiddenRow.contains(row)) {
				continue;
			}
			for (int col = sheet.getValueAreaColStart(); col <= sheet.getRealMaxCols(); col++) {
				Map<String, CellDimMember> coldims = ebSpreadManager.getColpartitionDimMemsByCol(col);
				if (coldims == null || coldims.size() == 0 || hiddenCol.contains(col)) {
					continue;
				}
				ECell cell = sheet.getECellNotAdd(row, col);
				// A cell marked for deletion is saved even when it holds no value, so a null value
				// is sent for that position.
				boolean isdelete = ebSpreadManager.getToDeleteData().contains(row + ebSpreadManager.getDeleteSepar() + col);

				// Locked cells are never saved, even when they are marked for deletion.
				if ((isdelete || (cell != null && cell.getValue() != null)) && !this.isLockedCell(row, col)) {
					String rowPartition = "";
					String colPartition = "";

					// Each cell starts from a copy of the page-view members. Row and column
					// members then overwrite any entry with the same key.
					BGCell data = new BGCell(new HashMap(pageViewMemberMap));
					String metricNumber = null;
					// Cells with no metric member default to CURRENCY, so the enum check below
					// does not apply to them.
					MetricDataTypeEnum metricDataTypeEnum = MetricDataTypeEnum.CURRENCY;
					for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : rowdims.entrySet()) {
						CellDimMember cellDimMember = stringCellDimMemberEntry.getValue();
						if (cellDimMember instanceof MetricCellDimMember) {
							metricNumber = String.valueOf(cellDimMember.getDimMemberNumber());
							metricDataTypeEnum = MetricDataTypeEnum.getByIndex(((MetricCellDimMember) cellDimMember).getDatatype() + "");
						}

						data.getMemberMap().put(stringCellDimMemberEntry.getKey(), (String) cellDimMember.getDimMemberNumber());
						rowPartition = cellDimMember.getPartition();
					}

					for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : coldims.entrySet()) {
						CellDimMember cellDimMember = stringCellDimMemberEntry.getValue();
						if (cellDimMember instanceof MetricCellDimMember) {
							metricNumber = String.valueOf(cellDimMember.getDimMemberNumber());
							metricDataTypeEnum = MetricDataTypeEnum.getByIndex(((MetricCellDimMember) cellDimMember).getDatatype() + "");
						}
						data.getMemberMap().put(stringCellDimMemberEntry.getKey(), (String) cellDimMember.getDimMemberNumber());
						colPartition = cellDimMember.getPartition();
					}

					// Cells are grouped per "rowPartition@colPartition" in first-seen order. The
					// key is split on "@" further down, so both partition names must be non-empty
					// and must not contain "@".
					List<BGCell> cells = partitionCells.computeIfAbsent(rowPartition + "@" + colPartition, k -> new ArrayList<>(16));
					Object value = cell != null ? cell.getValue() : null;
					// Only BigDecimal values are scaled back to stored units, and Long values pass
					// through as they are. Example: 1.5 with a unit of 10000 is saved as 15000. A
					// metric setting with a FALSE flag and its own unit replaces the template
					// unit.
					if (value instanceof BigDecimal) {
						unit = templateUnit;
						Pair<Boolean, BigDecimal> unitSetting = unitSettings.get(metricNumber);
						if (unitSetting != null && Boolean.FALSE.equals(unitSetting.p1) && unitSetting.p2 != null) {
							unit = unitSetting.p2;
						}
						if (unit != null) {
							value = ((BigDecimal) value).multiply(unit);
						}
					}
					data.setValue(value);

					if (cell != null) {
						data.setUpdateTime(IDUtils.toLong(cell.getUserObject("ut")));
						data.setMi("true".equals(cell.getUserObject("mi", "false")));
					}
					String cellKey = data.getKey2(dimensions);
					// The same dimension coordinate can appear at several sheet positions. The
					// newest update time wins: an older cell takes the newer value, and a newer
					// cell replaces the map entry. On equal times, each cell keeps its own value.
					BGCell otherCell = cellMap.computeIfAbsent(cellKey, k -> data);
					//当前单元跟保存缓存的单元更新时间不一致，取最新的时间的数据
					if (otherCell.getUpdateTime() > data.getUpdateTime()) {
						data.setValue(otherCell.getValue());
						data.setUpdateTime(otherCell.getUpdateTime());
						data.setMi(otherCell.isMi());
					} else if (otherCell.getUpdateTime() < data.getUpdateTime()) {
						cellMap.put(cellKey, data);
					}
					
					// The cell's own value is checked, not one taken over from a newer duplicate.
					if (metricDataTypeEnum == MetricDataTypeEnum.ENUM && value != null && !checkEnumValueIsValid(metricNumber, value)) {
						Set<Object> invalids = invalidEnumValues.computeIfAbsent(metricNumber, f -> new HashSet(16));
						invalids.add(value);
					}
					cells.add(data);
				}
			}
		}

		putInSaveDataContext(templateBaseInfo);
		//是否审批调整
		DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache("eb_reportprocess", "status",
				new QFilter[]{new QFilter("id", "=", this.getProcessId())});
		// Adjustment records are kept only when the model enables approval adjustment and the
		// process status is incomplete or underway.
		Boolean isAdjust = CommonUtils.approveAdjust(this.getModelId())
				&& dy != null && Arrays.asList(BgTaskStateEnum.INCOMPLETE.getNumber(),BgTaskStateEnum.UNDERWAY.getNumber()).contains(dy.getString("status"));
		List<SaveRequest> saveRequestList = partitionCells.entrySet().stream().map(entry -> {
			String[] partition = entry.getKey().split("@");
			String rowPart = partition[0];
			String colPart = partition[1];
			List<BGCell> cells1 = entry.getValue();
			if (CollectionUtils.isEmpty(cells1)) {
				return null;
			}
			Map<String, Long> viewMap = new HashMap<>(20);
			viewMap.putAll(DimensionViewServiceHelper.getViewIds(ebSpreadManager.getDimemsionViews(), rowPart));
			viewMap.putAll(DimensionViewServiceHelper.getViewIds(ebSpreadManager.getDimemsionViews(), colPart));
			getCells(cells1);

			return new SaveRequest(modelId, datasetId, cells1, viewMap);
		}).filter(Objects::nonNull).collect(Collectors.toList());

		// Invalid enum values are gathered for the whole sheet first and reported together, per
		// metric, before anything is written.
		if (!invalidEnumValues.isEmpty()) {
			StringBuilder stringBuilder = new StringBuilder();
			for (Map.Entry<String, Set<Object>> entry : invalidEnumValues.entrySet()) {
				stringBuilder.append(ResManager.loadResFormat("%1不在度量枚举%2范围内。",
						"FixReportProcess_42", 
						"epm-eb-formplugin", new Object[] { entry.getValue(), entry.getKey() }));
			}
			throw new KDBizException(stringBuilder.toString());
		}

		if (CollectionUtils.isNotEmpty(saveRequestList)) {
			if (isAdjust) {
				try {
					List<SaveRequest> adjustSaveRequest = new ArrayList(saveRequestList.size());
					// In the incomplete state, adjustment records leave out aggregated metrics
					// whose cells carry the mi flag. The copies get new data lists, so the OLAP
					// save below still receives every cell. If a copy fails, it is logged and the
					// copy is kept without data.
					if (BgTaskStateEnum.INCOMPLETE.getNumber().equals(dy.getString("status"))) {
						//待提交的时候保存的数据需要剔除已汇总的度量
						Set<String> metricNumberHasAgg = MetricUtils.getMetricNumberHasAgg(this.getModelId());
						if (CollectionUtils.isNotEmpty(metricNumberHasAgg)) {
							for (SaveRequest saveRequest : saveRequestList) {
								SaveRequest adjustSave = new SaveRequest();
								try {
									BeanUtils.copyProperties(adjustSave, saveRequest);
								} catch (Exception e) {
									log.error("copyproperties error:", e);
								}
								adjustSaveRequest.add(adjustSave);
								if (CollectionUtils.isNotEmpty(saveRequest.getDatas())) {
									List<BGCell> adjustData = new ArrayList(16);
									for (BGCell data : saveRequest.getDatas()) {
										String metricNumber = data.getMemberMap().get(SysDimensionEnum.Metric.getNumber());
										if (metricNumberHasAgg.contains(metricNumber) && data.isMi()) {
											continue;
										}
										adjustData.add(data);
									}
									adjustSave.setDatas(adjustData);
								}
							}
						}
					}
					//取缓存里面的调整记录对象集合
					List<AdjustSaveDto> saveCaches = AdjustRecordCacheHelper.getAdjustRecordCache(this.getView().getPageId() + "#" + getProcessId());
					//保存调整记录
					AdjustRecordHelper.saveAdjustRecords(this.getTemplateModel(), saveCaches, CollectionUtils.isNotEmpty(adjustSaveRequest) ? adjustSaveRequest : saveRequestList, getProcessId(), this.isImportData());
					//保存调整和分录
					if (!this.isImportData()) {
						AdjustRecordHelper.saveAdjusts(saveCaches, this.getTemplateModel(), this.getSpreadManager(), this.getModelCacheHelper(), this);
					}
				} catch (Exception e) {
					// When adjustment saving fails, the adjustment cache and the modified flag are
					// cleared, and the error is rethrown before any OLAP write.
					log.error("saveAdjust-error",e);
					AdjustRecordCacheHelper.clearCache(this.getView().getPageId() + "#" + getProcessId());
					setModified(false);
					throw e;
				}
			}
			// Data is written only after the adjustment records have been saved.
			OlapReportService.getInstance().reportSave(new RuleTemplateInfo(modelId, templateId, currentOrgId ,ebSpreadManager.getAlldimensionWithMembers()), saveRequestList);
			handleDataSave(saveRequestList, dy != null ? dy.getString("status") : "");
		}

		// Failures while syncing the adjustment-record page are swallowed, so a completed save
		// still returns true.
		try{
			//从调整记录打开的报表页，同步更新调整记录那边的页面数据
			if(getPageCache().get("adjPageModel_" + getProcessId()) != null){
				IFormPlugin parentPlugin = this.getParentPlugin();
				String json = null;
				if (parentPlugin instanceof BgTaskExecutePlugin) {
					ReportPreparationListPlugin plugin = (ReportPreparationListPlugin) parentPlugin;
					json = plugin.getView().getPageCache().get("basePageJson_" + getProcessId());
				}else if(parentPlugin instanceof ReportPreparationListPlugin){
					ReportPreparationListPlugin plugin = (ReportPreparationListPlugin) parentPlugin;
					json = plugin.getView().getPageCache().get("basePageJson_" + getProcessId());
				}
				AdjustRecordParam adjustRecordParam = null;
				if(json != null){
					Map<String,String> pageJson = JSONUtils.parse(json,HashMap.class);
					Map<String,String> rowColMaps = new HashMap<String, String>();
					adjustRecordParam = AdjustRecordHelper.buildAdjParam(this, pageJson.get("pageModel"),"true".equals(pageJson.get("isShowAll")),rowColMaps);
				}
				CommandParam cmd = new CommandParam("bgm_rptpreparation", "eb_adjustrecord", "afterSave", new Object[] { adjustRecordParam, pageViewMemberMap });
				this.sendMsg(this.getView(), cmd);
			}
		}catch (Exception e){
			//ignore
		}
		// Reached only when nothing above threw. It clears the adjustment cache, the pending
		// deletions and the changed flag, so the next save starts clean.
		AdjustRecordCacheHelper.clearCache(this.getView().getPageId() + "#" + getProcessId());
		getSpreadManager().getToDeleteData().clear();
		getSpreadManager().getEbook().getSheet(0).setIsdatachanged(false);
		return true;
	}
}
