package kd.epm.eb.formplugin.report.reportview;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;
import kd.epm.eb.common.utils.ApproveAdjustUtils;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.perioddistribution.helper.PeriodDistributionHelper;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.spread.adaptor.FixSpreadJsAction;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.domain.view.js.SpreadProperties;
import kd.epm.eb.spread.fix.FloatPasteInfo;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.AutoFloatHelper;
import kd.epm.eb.spread.utils.adjustdecompose.AdjustDecomposeServiceHelper;
import org.apache.commons.collections4.CollectionUtils;

/**
 * Form plugin for the fixed report sheet. It rescales cell values when the data unit changes and
 * applies what comes back from the cell F7, float paste, insert rows, custom sort and enum
 * selection dialogs.
 */
public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ApproveBillEditSupport, IRptMutexSupport {
	private Log log = LogFactory.getLog(FixReportProcess.class);

	/**
	 * Takes the new unit from the last character of the key, so only single-character units can be
	 * chosen here. An empty template unit counts as "0", and choosing the current unit does
	 * nothing.
	 */
	public void dataUnitChange(String key) {
		// 单位变化修改单元格的值
		String dataunit = getTemplateModel().getTemplateBaseInfo().getDataunit();
		if (kd.bos.util.StringUtils.isEmpty(dataunit)) {
			dataunit = "0";
		}
		String changeunit = key.substring(key.length() - 1);
		if (dataunit.equals(changeunit)) {
			return;
		}

		// The new unit is cached before the cells are rescaled. The formula cells, the period
		// distribution panel and the adjustment record page are then refreshed from the new unit.
		cacheDataUnit(changeunit);

		refreshDataWhenUnitChange(dataunit, changeunit, true);

		TemplateFormulaUtil.getInstance().refreshUnitFormulaCell(this.getSpreadContainer(),this.getSpreadManager().getFormulaMap(), changeunit);
		setStatusBarContent("","","");

		PeriodDistributionHelper.changeUnit(this.getParentPlugin(), this, changeunit);

		// The adjustment record details are rebuilt only while that page is open for this process.
		// A failure there is logged and does not undo the unit change.
		if (getPageCache().get("adjPageModel_" + getProcessId()) != null) {
			IFormPlugin parentPlugin = getParentPlugin();
			AbstractFormPlugin plugin = null;
			if (parentPlugin instanceof BgTaskExecutePlugin) {//填报过程重新生成明细
				plugin = (BgTaskExecutePlugin) parentPlugin;
			} else if (parentPlugin instanceof ReportPreparationListPlugin) {//填报列表批量计算后重新生成明细
				plugin = (ReportPreparationListPlugin) parentPlugin;
			}
			try {
				AdjustRecordHelper.showAllRecords(plugin, this, null);
			} catch (Exception e) {
				log.error("error", e);
			}
		}

	}
	/**
	 * The unit is written to both the cached template base info and the template model, so that
	 * either one read later holds the same value.
	 */
	void cacheDataUnit(String changeunit) {
		BgTemplate templateBaseInfo = getTemplateBaseInfo();
		if(templateBaseInfo != null) {
			templateBaseInfo.setDataunit(changeunit); // 模板上的数据单位也要刷新！
			getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateBaseInfo));
		}

		// 模板缓存中的数据单位也要刷新
		getTemplateModel().getTemplateBaseInfo().setDataunit(changeunit);
		cacheTemplateModel();

		// 把变更后的值放到缓存，以供删除批注时调用接口使用（涉及面板间传值）
		if (IDUtils.isNotNull(getProcessId())) {
			getPageCache().put("cacheDataUnit" + getProcessId(), changeunit);
		}
	}
	/**
	 * Rescales the numeric cells of every area by the unit change. When needSendToView is set, it
	 * also sends all changed cells to the view in one batch and then caches the spread manager.
	 */
	private void refreshDataWhenUnitChange(String oldunit, String newunit, boolean needSendToView) {
		// Factor is 10^new / 10^old. For example, old "0" and new "3" gives 1000, and old "3" and
		// new "1" gives 0.01. Both units must parse as non-negative integers, or parseInt or pow
		// throws.
		BigDecimal changebigdecimal = BigDecimal.TEN.pow(Integer.parseInt(newunit)).divide(BigDecimal.TEN.pow(Integer.parseInt(oldunit)));

		Map<String, Pair<Boolean, BigDecimal>> unitSettings = OlapQuerySync.getUnitSettings(getTemplateModel());

		IEbSpreadManager ebSpreadManager = getSpreadManager();
		if (ebSpreadManager == null) {
			return;
		}

		List<MultiAreaManager> multiAreaManagers = ebSpreadManager.getMultiAreaManager();
		List<Map<String, Object>> parameters = new ArrayList<>(16);

		String metricNumberPageView = getMetricNumberFromPageView();
		String metricNumber = null;
		for (MultiAreaManager multiAreaManager : multiAreaManagers) {
			PageViewDimMember pageViewDimMember = multiAreaManager.getAreaPageViewDims().get(SysDimensionEnum.Metric.getNumber());
			String metricNumberAreaPageView = pageViewDimMember == null ? null : pageViewDimMember.getNumber();

			ISheet sheet = multiAreaManager.getData().getDataSheet();
			MultiAreaManager.ValueArea valueStart = multiAreaManager.getValueAreaStart();
			int valueStartRow = valueStart.getRow_start();
			int valueStartCol = valueStart.getCol_start();

			for (int row = sheet.getValueAreaRowStart(); row <= sheet.getRealMaxRows(); row++) {
				Map<String, CellDimMember> rowdims = multiAreaManager.getRowpartitionDimMemsByRow(row);
				if (rowdims == null || rowdims.size() == 0) {
					continue;
				}

				for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
					Map<String, CellDimMember> coldims = multiAreaManager.getColpartitionDimMemsByCol(col);
					if (coldims == null || coldims.size() == 0) {
						continue;
					}

					// The metric is taken from the page view first, then from the area page view,
					// and last from the row dimensions, falling back to the column dimensions.
					if (metricNumberPageView != null) {
						metricNumber = metricNumberPageView;
					} else if (metricNumberAreaPageView != null) {
						metricNumber = metricNumberAreaPageView;
					} else {
						CellDimMember cellDimMember = rowdims.get(SysDimensionEnum.Metric.getNumber());
						if (cellDimMember == null) {
							cellDimMember = coldims.get(SysDimensionEnum.Metric.getNumber());
						}
						if (cellDimMember instanceof MetricCellDimMember) {
							metricNumber = ((MetricCellDimMember) cellDimMember).getDimMemberNumber();
						}
					}

					if (metricNumber == null) {
						continue;
					}

					ECell cell = sheet.getECellNotAdd(row, col);
					if (cell == null) {
						continue;
					}

					Object value = cell.getValue();
					if (value instanceof Long || value instanceof BigDecimal) {
						Pair<Boolean, BigDecimal> unitSetting = unitSettings.get(metricNumber);
						// A value is scaled unless its metric has a unit setting whose first flag
						// is FALSE. A metric with no setting is scaled.
						if (unitSetting == null || !Boolean.FALSE.equals(unitSetting.p1)) {
							if (value instanceof Long) {
								value = BigDecimal.valueOf(((Long) value).longValue()).multiply(changebigdecimal);
							} else if (value instanceof BigDecimal) {
								value = ((BigDecimal) value).divide(changebigdecimal);
							}
						}
					}

					cell.setValue(value);

					if (needSendToView) {
						Map<String, Object> valMap = new HashMap<>(16);
						// The view expects absolute positions, so the value area's start is added
						// to the row and column.
						valMap.put(SpreadProperties.UpdataValueMethod.R.k(), valueStartRow + row);
						valMap.put(SpreadProperties.UpdataValueMethod.C.k(), valueStartCol + col);
						valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
						parameters.add(valMap);
					}
				}
			}
		}

		if (needSendToView) {

			getspreadContainer().updateCellValue(parameters);

			cacheSpreadManager();
		}
	}

	protected Object getSpreadDataModelService() {
		return new FixSpreadJsAction(this,getSpreadKey());
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(new String[]{"toolbarap"});
	}

	@Override
	public String getSpreadKey() {
		return "report";
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String key = closedCallBackEvent.getActionId();

		SpreadSelector selector = getSpreadSelector();
		ebSpreadManager = getSpreadManager();
		if(ebSpreadManager == null){
			return;
		}
		try {
			// The finally block ends the spread proxy on every path inside this switch, including
			// the early returns.
			switch (key) {
				case "cellF7": {
					Object returndata = closedCallBackEvent.getReturnData();
					if(returndata == null){
						return;
					}
					String spreadF7ClickStr = this.getPageCache().get("spreadF7Click");
					// The cell that opened the dialog was cached when it was clicked. It replaces
					// the current selection, which may have moved since.
					if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(spreadF7ClickStr)) {
						selector = (SpreadSelector) ObjectSerialUtil.deSerializedBytes(spreadF7ClickStr);
					}
					AreaInfo areaInfo = ebSpreadManager.getAreaInfoByRowCol(selector.getStartRow(), selector.getStartCol());
					List<Map<String, Object>> updateMembers = new ArrayList<>();
					if (areaInfo != null) {
						List<Member> insertMembers = getMembersFormReturnData(returndata, areaInfo);
						LinkedHashMap<Integer, Member> prevFloatMembers = null;
						// The selected row already takes the first member, so only size - 1 rows
						// are inserted.
						if (insertMembers != null && insertMembers.size() > 1) { //多个时才插入行
							//left、上表达式浮动处理
							insertFloatRows(selector, insertMembers.size() - 1, insertMembers.get(0).getDimension().getNumber(), false, true);
							// Collected after the rows are inserted. The float members to the left
							// of the selected cell are repeated onto every new row below.
							prevFloatMembers = getPrevFloatMembers(areaInfo);
						}
						AutoFloatHelper autoFloatHelper = new AutoFloatHelper(this.getView(), ebSpreadManager, this.getspreadContainer(), this.getTemplateModel());
						autoFloatHelper.setMemberDisplayType(this.getMemberDisplayType());
						autoFloatHelper.setActionType("cellF7"); //调整的位置
						autoFloatHelper.setValueIntoSpreadManager(insertMembers, areaInfo.getMultiAreaManager(), selector.getStartRow(), selector.getStartCol(), true, updateMembers);
						//上表达式浮动处理
						if (prevFloatMembers != null && !prevFloatMembers.isEmpty()) {
							int size = insertMembers.size();
							for (Map.Entry<Integer, Member> entry : prevFloatMembers.entrySet()) {
								List<Member> members = Lists.newArrayListWithExpectedSize(size);
								for (int i = 0; i < size; i++) {
									members.add(entry.getValue());
								}
								// The key is the distance to the left of the selected column. For
								// example, a key of 2 writes into column startCol - 2.
								autoFloatHelper.setValueIntoSpreadManager(members, areaInfo.getMultiAreaManager(), selector.getStartRow(), selector.getStartCol() - entry.getKey().intValue(), true, updateMembers);
							}
						}

						cacheSpreadManager();

						//如果打开了调整记录页面，需要刷新
						if (!updateMembers.isEmpty()) {
							// The changed members are always kept in the adjustment cache. The
							// open record page is told only when it exists for this process.
							AdjustRecordHelper.saveAdjCellsCache(this.getView().getPageId() + "#" + ebSpreadManager.getReportProcessId(), updateMembers);
							if(this.getView().getPageCache().get("adjPageModel_" + this.getProcessId()) != null){
								CommandParam cmd = new CommandParam("bgm_rptpreparation", "eb_adjustrecord", "changeMember", new Object[]{updateMembers});
								this.sendMsg(this.getView(), cmd);
							}
						} 
						return; 
					}else {
						log.error("cellF7 closedCallBack get areInfo is null, selector=" + selector);		
					}
					break;
				}
				case "floatpasteupdate": {
					Object returndata = closedCallBackEvent.getReturnData();
					if(returndata == null){
						return;
					}

					// The return data is a serialized List<FloatPasteInfo> string, not the list
					// itself.
					List<FloatPasteInfo> floatPasteInfos =  (List<FloatPasteInfo>) ObjectSerialUtil.deSerializedBytes((String)returndata);

					// Member properties are reloaded before the paste is applied, so the pasted
					// members resolve against current properties.
					MemberPropCacheService.rebulid(this.getModelId());//加载成员属性到缓存

					Map<String, Set<String>> dimRelationMap = getDimRelationMap();
					for (FloatPasteInfo floatPasteInfo : floatPasteInfos) {
						// The relation cache is dropped when any pasted dimension takes part in a
						// dimension relation.
						if (dimRelationMap.containsKey(floatPasteInfo.getDimNumber())) {
							removeRelationCache();
						}
					}

					floatPasteUpdate(floatPasteInfos);
					break;
				}
				case "insertFloatRows": {
					Integer count = null;
					if (closedCallBackEvent.getReturnData() != null) {
						try {
							// Anything that is not an integer is turned into a KDBizException.
							// Missing return data leaves count as null.
							count = Integer.valueOf(closedCallBackEvent.getReturnData() + "");
						} catch (Exception e) {
							throw new KDBizException(e.getMessage());
						}
					}
					String dimNumber = this.getPageCache().get("floatDimNumber");
					insertFloatRows(selector, count, dimNumber, true, true);
					break;
				}
				case "customSort": {
					Object returnData = closedCallBackEvent.getReturnData();
					if (returnData != null) {
						Map<String, Object> data = (Map<String, Object>) returnData;
						String sortInfo = this.getPageCache().get(getSortInfoKey());
						// The dialog result is used only when it holds exactly the two entries
						// dimList and areaIndex.
						if (data != null && data.size() == 2) {
							List<FixReportSortDiminfoDto> dimList = (List<FixReportSortDiminfoDto>) data.get("dimList");
							String areaIndex = (String) data.get("areaIndex");
							if (CollectionUtils.isNotEmpty(dimList) && kd.bos.dataentity.utils.StringUtils.isNotEmpty(areaIndex)) {
								//原来有数据说明是更新
								if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(sortInfo)) {
									// The sort settings are one JSON map from area index to the
									// sort dimensions of that area. Saving replaces that area's
									// entry.
									Map<String, List<FixReportSortDiminfoDto>> map = (Map)SerializationUtils.fromJsonString(sortInfo, Map.class);
									map.put(areaIndex, dimList);
									this.getPageCache().put(getSortInfoKey(), SerializationUtils.toJsonString(map));
								} else { //原来没有数据 说明是新增
									Map<String, List<FixReportSortDiminfoDto>> map = new HashMap<>(16);
									map.put(areaIndex, dimList);
									this.getPageCache().put(getSortInfoKey(), SerializationUtils.toJsonString(map));
								}
								//根据排序方案刷新界面
								refreshBySortChange();
							} else if (CollectionUtils.isEmpty(dimList) && kd.bos.dataentity.utils.StringUtils.isNotEmpty(areaIndex)) {
								//原来有数据说明是全部删除
								if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(sortInfo)) {
									// An empty dimList removes the area's sort. The view is
									// refreshed even when nothing was stored.
									Map<String, List<FixReportSortDiminfoDto>> map = (Map)SerializationUtils.fromJsonString(sortInfo, Map.class);
									map.remove(areaIndex);
									this.getPageCache().put(getSortInfoKey(), SerializationUtils.toJsonString(map));	
								}
								//根据排序方案刷新界面
								refreshBySortChange();
							}
						}
					}
					break;
				}
				case "enumSelectCloseCallBack": {
					Object returndata = closedCallBackEvent.getReturnData();
					if (returndata instanceof List) {
						List<String> result = (List<String>) returndata;
						// The selected enum values are stored in the cell as one string joined by
						// ";".
						String join = String.join(";", result);
						String spreadF7ClickStr = this.getPageCache().get("spreadF7Click");
						if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(spreadF7ClickStr)) {
							selector = (SpreadSelector) ObjectSerialUtil.deSerializedBytes(spreadF7ClickStr);
						}
						AreaInfo areaInfo = this.getSpreadManager().getAreaInfoByRowCol(selector.getStartRow(), selector.getStartCol());
						if (areaInfo != null) {
							ECell eCellNotAdd = areaInfo.getMultiAreaManager().getData().getECell(areaInfo.getRelativerow(), areaInfo.getRelativecol());
							if (eCellNotAdd != null) {
								Object oldValue = eCellNotAdd.getValue();
								// Under approval adjustment, the old and new values are recorded
								// in the adjustment cache. Otherwise the cell is only flagged as
								// changed.
								if (ApproveAdjustUtils.getInstance().approveAdjust(getModelId(), getSpreadManager().getReportProcessId(), this.getView(), getApproveBillId())) {
									Map<String, String> memberMap = getMemberMapByCell(eCellNotAdd.getRow() + areaInfo.getRow_start(), eCellNotAdd.getCol() + areaInfo.getCol_start());
									try {
										IModelCacheHelper modelCacheHelper = getSpreadManager().getModelCacheHelper();
										AdjustParam adjustParam = CommonUtils.getAdjustParam(modelCacheHelper.getModelobj().getId());
										Long bizModelId = ebSpreadManager.getBusModelid();
										Long datasetId = ebSpreadManager.getDatasetid();
										Map<String, Long> dimensionViews = ebSpreadManager.getDimemsionViews();
										Map<String, String> dimViewMap = AdjustDecomposeServiceHelper.getDimViewMapFix(dimensionViews, memberMap, modelCacheHelper, areaInfo.getMultiAreaManager().getAreaIndex());
										AdjustServiceHelper.canAdjust(modelCacheHelper, bizModelId, datasetId, dimViewMap, memberMap, adjustParam, getView().getPageCache().get("current_report_status"));
									} catch (KDBizException e) {
										// A rejected adjustment shows the reason and returns
										// before the cell is written.
										getView().showTipNotification(e.getMessage());
										return;
									}
									String jsonKey = JSON.toJSONString(AdjustServiceHelper.removeCustomDimNoneMember(memberMap,getModelCacheHelper()));
									String posStr = ExcelUtils.xy2Pos(eCellNotAdd.getCol() + areaInfo.getCol_start(), eCellNotAdd.getRow() + areaInfo.getRow_start());
									String cacheKey = getView().getPageId() + "#" + getProcessId();
									AdjustRecordHelper.saveAdjCellsCache(cacheKey, posStr, jsonKey, oldValue, join);
									if (this.getView().getPageCache().get("adjPageModel_" + getProcessId()) != null) {
										CommandParam cmd = new CommandParam("bgm_rptpreparation", "eb_adjustrecord", "updateValue", new Object[]{posStr, jsonKey, oldValue, join});
										sendMsg(this.getView(), cmd);
									}
								} else {
									eCellNotAdd.setChangeVal(true);
								}
								eCellNotAdd.setValue(join);
								// The cell gets the "ut" update time, and the sheet is marked as
								// changed, so that the edit is picked up as changed data.
								eCellNotAdd.setUserObject("ut",TimeServiceHelper.now());
								areaInfo.getMultiAreaManager().getData().getDataSheet().setIsdatachanged(true);
								getspreadContainer().updateCellValue2(Collections.singletonList(new ECell(selector.getStartRow(), selector.getStartCol(), join)));
								cacheSpreadManager();
							}
						}
					}
					break;
				}
				default:
					return;
			}
		} finally {
			endSpreadProxy();
		}
	}
	/**
	 * Returns members from float cells left of the selected column in the same row, keyed by their
	 * distance from it. A cell counts only if it has both a value and a "number" user object. The
	 * scan runs from column 0, so the farthest cell comes first. The map is empty when the
	 * selection is in the first column.
	 */
	private LinkedHashMap<Integer, Member> getPrevFloatMembers(AreaInfo areaInfo) {
		LinkedHashMap<Integer,Member> result = new LinkedHashMap<>(16);
		if (areaInfo != null) {
			int relativeRow = areaInfo.getRelativerow(), relativeCol = areaInfo.getRelativecol();
			List<IHeaderInfo> rowHeaders = areaInfo.getMultiAreaManager().getRowHeaders();

			if (relativeCol > 0) {
				ISheet sheet = areaInfo.getMultiAreaManager().getData().getDataSheet();
				Map<String, Long> dimViews = getTemplateModel().getDimemsionViews();
				for (int i = 0; i < relativeCol; i++) {
					ECell eCell = sheet.getECellNotAdd(relativeRow, i);
					if (eCell != null && eCell.isFloatCell()) {
						String memNumber = (String) eCell.getUserObject("number");
						if (eCell.getValue() != null && memNumber != null) {
							// The row headers are indexed by column here, so header i gives the
							// dimension of the float cell in column i.
							IHeaderInfo headerInfo = rowHeaders.get(i);
							if (headerInfo != null) {
								String dimNumber = headerInfo.getNumber();

								Member member = getModelCacheHelper().getMember(dimNumber, DimensionViewServiceHelper.getViewId(dimViews, dimNumber, areaInfo.getMultiAreaManager().getAreaIndex()), memNumber);
								if (member != null) {
									result.put(relativeCol - i, member);
								}
							}
						}
					}
				}
			}
		}
		return result;
	}
}
