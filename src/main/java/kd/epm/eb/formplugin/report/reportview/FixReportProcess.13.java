package kd.epm.eb.formplugin.report.reportview;

import com.alibaba.fastjson.JSON;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.command.ShowInfoCommand;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.MergerIntegrationUtils;
import org.apache.commons.collections4.CollectionUtils;

public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ApproveBillEditSupport, IRptMutexSupport {

	private Log log = LogFactory.getLog(FixReportProcess.class);

	private Log logger = LogFactory.getLog(FixReportProcess.class);

	@Override
	public void cellValueUpdate(CellValueEvent cellValueEvent) {
		super.cellValueUpdate(cellValueEvent);
		ECell cell = cellValueEvent.getCell();
		// Cancels edits while float members are inserted, on property cells and on fixed member
		// cells.
		if (floatMembersInserted() || cell == null || "1".equals(cell.getUserObject("isproperty"))||"true".equals(cell.getUserObject("fixMember"))) {// 维度、属性
			cellValueEvent.setCancel(true);
			return;
		}
		AreaInfo areaInfo = cellValueEvent.getAreaInfo();

		String metricMember = null;
		MetricDataTypeEnum metricDataType = null;
		// The metric comes from the page-view dimensions first, then from the area page-view
		// dimensions, and last from the row or column partition of the cell.
		PageViewDimMember pageViewDimMember = getSpreadManager().getPageViewDims().get(SysDimensionEnum.Metric.getNumber());
		if (pageViewDimMember == null) {
			pageViewDimMember = areaInfo.getMultiAreaManager().getAreaPageViewDims().get(SysDimensionEnum.Metric.getNumber());
		}
		if (pageViewDimMember != null) {// 成员维度
			Member cacheMember = getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), null, pageViewDimMember.getNumber());
			if (cacheMember != null) {
				metricMember = cacheMember.getNumber();
				metricDataType = MetricDataTypeEnum.getByIndex(cacheMember.getDatatype());
			}
		}
		if (metricDataType == null) {// 单元格维度
			MetricCellDimMember metricCellDimMember = getMetricCellDimMember(areaInfo);
			if (metricCellDimMember != null) {
				metricMember = metricCellDimMember.getDimMemberNumber();
				metricDataType = MetricDataTypeEnum.getByIndex(metricCellDimMember.getDatatype());
			}
		}
		boolean changed = false;
		if (metricDataType != null) {
			if (MetricDataTypeEnum.RATE == metricDataType || MetricDataTypeEnum.CURRENCY == metricDataType || MetricDataTypeEnum.NONMONETARY == metricDataType) {// 这三种都是数字类型
				changed = checkDataIsDouble(cellValueEvent);

			} else if (MetricDataTypeEnum.DATE == metricDataType) {
				changed = checkDataIsDate(cellValueEvent);
			} else if (MetricDataTypeEnum.ENUM == metricDataType) {
				// Excel clients skip enum validation. An invalid value is cleared, and changed
				// stays false, so nothing is recorded.
				if (isExcelClient() || checkEnumValueIsValid(metricMember, cellValueEvent.getNewValue())) {// 枚举值校验
					changed = true;
				} else {
					cellValueEvent.setSetValueNull(true);// 设置为空
				}
			} else if (MetricDataTypeEnum.TEXT == metricDataType) {
				changed = checkTextIsValid(cellValueEvent);
			} else {
				changed = true;
			}
			// Imported data is never recorded here.
			if (changed && !isImportData()) {
				Object newValue = cellValueEvent.getNewValue();
				//如果文本类型新值大于最大长度600，用重置值
				if(MetricDataTypeEnum.TEXT == metricDataType&&newValue!=null&&newValue.toString().length()>600){
					newValue = cellValueEvent.getResetValue();
				}
				// Cell row and column are relative to the area, so the area start is added to get
				// sheet coordinates.
				Map<String, String> memberMap = getMemberMapByCell(cell.getRow() + areaInfo.getRow_start(), cell.getCol() + areaInfo.getCol_start());
				if (memberMap != null && !memberMap.isEmpty()) {  //不存在维度不录入
					List<Integer> hiddenRow = new ArrayList<>(16);
					List<Integer> hiddenCol = new ArrayList<>(16);
					int rowStart = areaInfo.getRow_start();
					int colStart = areaInfo.getCol_start();
					String hiddenInfo = getPageCache().get("hiddenRowAndColInfo");
					if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(hiddenInfo)) {
						Map<String, List<Integer>> map = (Map<String, List<Integer>>) SerializationUtils.fromJsonString(hiddenInfo, Map.class);
						if (CollectionUtils.isNotEmpty(map.get("row"))) {
							hiddenRow = map.get("row");
						}
						if (CollectionUtils.isNotEmpty(map.get("col"))) {
							hiddenCol = map.get("col");
						}
					}
					// Hidden rows and columns are cached in sheet coordinates. An edit there
					// returns before the data sheet is marked as changed.
					if (hiddenRow.contains(cell.getRow()+rowStart) || hiddenCol.contains(cell.getCol()+colStart)) {
						return;
					}
					String metric = metricMember;
					//判断是否允许合并录入
					Boolean mergerIntergation = mergerIntegrationMap.computeIfAbsent(metricMember,k -> MergerIntegrationUtils.canMergerIntegration(getSpreadManager(), metric,getView()));
					//导入数据不走合并录入了
					if (isImportData()){
					    mergerIntergation = false;//导入数据不合并录入
                    }
					boolean isMergerInterfation = false;
					if (mergerIntergation) {
						try {
							// Loaded lazily; an empty result is fetched again on the next edit.
							if(CollectionUtils.isEmpty(hasAggMertic)) {
								hasAggMertic = MetricUtils.getMetricNumberHasAgg(getModelId());
							}
							Set<DynamicObject> currentEntityOffsetChildren = getCurrentEntityOffsetChildren(memberMap.get(SysDimensionEnum.Entity.getNumber()));
							boolean result = MergerIntegrationUtils.checkCellCanMergerIntergation(areaInfo, memberMap, getSpreadManager(), getModelCacheHelper(), cell.getRow(), cell.getCol(),hasAggMertic,currentEntityOffsetChildren);
							if (result) {
								cell.setUserObject("mi","true");
								isMergerInterfation = true;
							}
						} catch (KDException e){
							//这里因为单元格修改事件不会添加错误数据可以直接添加
							String cacheErrorMsg = getPageCache().get("cacheErrorMsg");
							Set<String> errorMsg ;
							if(kd.bos.dataentity.utils.StringUtils.isEmpty(cacheErrorMsg)){
								errorMsg=new HashSet<>(16);
							}else {
								errorMsg=(Set<String>)SerializationUtils.fromJsonString(cacheErrorMsg,Set.class);
							}
							errorMsg.add(e.getMessage());
							getPageCache().put("cacheErrorMsg",SerializationUtils.toJsonString(errorMsg));
							cellValueEvent.setCancel(true);
							return;
						} catch (Exception e){
							log.error("checkCellMergerIngergation error :" , e);
							throw new KDBizException(e.getMessage());
						}
					}
					String cacheKey = getView().getPageId() + "#" + getProcessId();
					// Adjustment records are kept only for edits not taken by merged entry and
					// only while the report is incomplete or underway.
					if(!isMergerInterfation && (BgTaskStateEnum.INCOMPLETE.getNumber().equals(getPageCache().get("current_report_status")) || BgTaskStateEnum.UNDERWAY.getNumber().equals(getPageCache().get("current_report_status")))) {
						getDimenDataLocalCache(getTemplateModel().getTemplateBaseInfo().getDatasetID(), cell.getRow() + areaInfo.getRow_start(), cell.getCol() + areaInfo.getCol_start());

						Object value = getUnitValue(cellValueEvent.getNewValue(), metricDataType, memberMap.get(SysDimensionEnum.Metric.getNumber()));
						Object oldValue = getUnitValue(cellValueEvent.getOldValue(), metricDataType,memberMap.get(SysDimensionEnum.Metric.getNumber()));
						String jsonKey = JSON.toJSONString(AdjustServiceHelper.removeCustomDimNoneMember(memberMap,getModelCacheHelper()));
						// xy2Pos takes the column first and the row second.
						String posStr = ExcelUtils.xy2Pos(cell.getCol() + areaInfo.getCol_start(), cell.getRow() + areaInfo.getRow_start());
						AdjustRecordHelper.saveAdjCellsCache(cacheKey, posStr, jsonKey, oldValue, value);
						// The adjustment record page is told only when its page model is cached
						// for this process.
						if (getView().getPageCache().get("adjPageModel_"+getProcessId()) != null) {
							CommandParam cmd = new CommandParam("bgm_rptpreparation", "eb_adjustrecord",
									"updateValue", new Object[]{posStr, jsonKey, oldValue,value});
							sendMsg(getView(), cmd);
						}
					}
					areaInfo.getMultiAreaManager().getData().getDataSheet().setIsdatachanged(true);
				}
				if (MetricDataTypeEnum.ENUM == metricDataType) {
					// Shows the original input, the enum name, again instead of the stored value.
					cell.setValue(cellValueEvent.getOriginValue());//回显名称
				}
			}
		}


	}

	private String getMetricNumberFromPageView() {
		PageViewDimMember pageViewDimMember = getSpreadManager().getPageViewDims().get(SysDimensionEnum.Metric.getNumber());
		if (pageViewDimMember != null) {
			return pageViewDimMember.getNumber();
		}
		return null;
	}

	private MetricCellDimMember getMetricCellDimMember(AreaInfo areaInfo) {
		// Returns null when the area has neither a relative row nor a relative column. The row
		// partition is checked before the column partition.
		if (areaInfo != null && (areaInfo.getRelativerow() >= 0 || areaInfo.getRelativecol() >= 0)) {
			Map<String, CellDimMember> dimMemberMap = null;
			if (areaInfo.getRelativerow() >= 0) {
				dimMemberMap = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
				if (dimMemberMap != null && dimMemberMap.get(SysDimensionEnum.Metric.getNumber()) instanceof MetricCellDimMember) {
					return (MetricCellDimMember) dimMemberMap.get(SysDimensionEnum.Metric.getNumber());
				}
			}
			if (areaInfo.getRelativecol() >= 0) {
				dimMemberMap = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(areaInfo.getRelativecol());
				if (dimMemberMap != null && dimMemberMap.get(SysDimensionEnum.Metric.getNumber()) instanceof MetricCellDimMember) {
					return (MetricCellDimMember) dimMemberMap.get(SysDimensionEnum.Metric.getNumber());
				}
			}
		} else {
			return null;
		}
		return null;
	}

	public void drillthrough(Object param) {
		try {
			IBgTaskExecutePlugin taskPlugin = new BgTaskExecutePlugin();
			taskPlugin.setView(getView());
			taskPlugin.initialize();
			// The task plugin shares this view. It gets the process id, the process type and the
			// cached report pojo before the command runs.
			taskPlugin.getView().getPageCache().put("processId", getProcessId() + "");
			taskPlugin.getView().getPageCache().put("processType", getProcessType());
			CacheUtils.put(taskPlugin.getView().getPageCache(), ReportOrTaskPojo.class.getName(), CacheUtils.get(getPageCache(), ReportOrTaskPojo.class.getName()));

			new ShowInfoCommand("drillthrough").execute(taskPlugin);
		} catch (KDBizException e) {
			getView().showErrorNotification(e.getMessage());
		} catch (Exception e) {
			// Any failure other than a business error is reported as an invalid cell selection.
			getView().showErrorNotification(ResManager.loadKDString("请选择有效的单元格。", "FixReportProcess_14", "epm-eb-formplugin", new Object[0]));
		}

	}

	@Override
	public void virtualModelCallBack(Object dataInfo) {
		// Re-entrancy guard kept in the page cache; the finally block always resets it, unless
		// this early return is taken.
		if("true".equals(this.getPageCache().get("refreshInprogress"))){
			return;
		}
		try {
			if(dataInfo instanceof LinkedHashMap) {
				getPageCache().put("refreshInprogress","true");
				LinkedHashMap<String, Integer> data = (LinkedHashMap<String, Integer>)((LinkedHashMap)dataInfo).get("data");
				String prevTopRow = this.getPageCache().get("prevTopRow");
				Integer topRow = data.get("topRow");
				boolean isUpScore = false;
				if( kd.bos.dataentity.utils.StringUtils.isNotEmpty(prevTopRow) ) {
					int preIndex = Integer.parseInt(prevTopRow);
					// Scrolling counts as upward only when the new top row is above the one stored
					// by the last refresh; on the first call it counts as downward.
					isUpScore = topRow < preIndex;
				}
				OlapQuerySync.ViewArea viewArea = new OlapQuerySync.ViewArea(data.get("topRow"),data.get("bottomRow"),data.get("leftCol"),data.get("rightCol"));
				viewArea = handleFixViewPort(viewArea, data.get("fixedViewport"));
				OlapQuerySync.ViewArea viewAreaToRefresh = viewAreaToRefresh(viewArea,isUpScore);
				if (viewAreaToRefresh != null && getSpreadManager() != null) {
					cacheLastViewArea(viewAreaToRefresh);
					// Stores the start row of the area actually refreshed, not the raw top row, so
					// the next call compares against what was loaded.
					this.getPageCache().put("prevTopRow",viewAreaToRefresh.getStartrow()+"");
					removeRemarkCol();
					refreshCellData(viewAreaToRefresh);
				}else{
					if (getVersionConstrastResultFromCache() != null ||
							kd.bos.dataentity.utils.StringUtils.isNotEmpty((String) getView().getFormShowParameter().getCustomParam("reportfloatrows"+getProcessId()))) {
						updateCellColorByVersionConstrast(null,false);
					}
					// Returning here, or from the catch block, skips the filter and style
					// restoration below.
					return;
				}
			}

		} catch (Exception ex) {
			logger.error(ex);
			getView().showErrorNotification(ThrowableHelper.getMessage(ex));
			return;
		}finally {
			getPageCache().put("refreshInprogress","false");
		}

		//恢复过滤成员并更新表格样式
		String  memberCacheStr = getPageCache().get(this.getProcessId()+"filterMemberCache");
		Map<String, List<MemberCondition>> memberCacheMap = new HashMap<>(16);
		if(kd.bos.util.StringUtils.isNotEmpty(memberCacheStr)){
			memberCacheMap = (Map<String, List<MemberCondition>>)ObjectSerialUtil.deSerializedBytes(memberCacheStr);
		}
		setFilterMemberMap(Collections.singletonList(memberCacheMap));
		handleFilterHidden(getFilterWithFilterAndCentralized());
		updateCellColorByExamineCheckResult(Collections.emptyList(), Collections.emptyMap());
		setRemarkColStyle("remarkColRel" + getProcessId());
		updateCellColorByVersionConstrast(null,false);
		endSpreadProxy();
	}

	@Override
	protected OlapQuerySync.ViewArea viewAreaToRefresh(OlapQuerySync.ViewArea viewArea,boolean isUpScore) {
		OlapQuerySync.ViewArea viewAreaToRefresh = super.viewAreaToRefresh(viewArea, isUpScore);
		return viewAreaToRefresh;
	}

	/**
	 * Widens the rows of the view area to cover the first fixed viewport whose top and bottom rows
	 * are not both refreshed yet; columns stay as they are. For example, a view of rows 50..80
	 * with a fixed viewport of rows 0..3 becomes rows 0..80.
	 */
	private OlapQuerySync.ViewArea handleFixViewPort(OlapQuerySync.ViewArea viewArea, Object fixViewPortObj) {
		if (viewArea != null && fixViewPortObj instanceof ArrayList) {
			ArrayList fixViewPorts = (ArrayList) fixViewPortObj;
			refreshRows = this.getRefreshedRows();
			for (Object vpObject : fixViewPorts) {
				if (vpObject instanceof LinkedHashMap) {
					Integer fixTopRow = (Integer) ((LinkedHashMap<String, Object>) vpObject).get("topRow");
					Integer fixBottomRow = (Integer) ((LinkedHashMap<String, Object>) vpObject).get("bottomRow");
					// A fixed viewport counts as loaded only when both of its edge rows are in the
					// refreshed rows.
					if (refreshRows.contains(fixTopRow) && refreshRows.contains(fixBottomRow)) {
						continue;
					}
					Integer topRow = Math.min(fixTopRow, viewArea.getStartrow());
					Integer bottomRow =  Math.max(fixBottomRow, viewArea.getEndrow());
					logger.info("handleFixViewPort "+vpObject+": "+viewArea+" changed to topRow="+topRow+", bottomRow="+bottomRow);
					return new OlapQuerySync.ViewArea(topRow, bottomRow, viewArea.getStartcol(), viewArea.getEndcol());
				}
			}
		}
		return viewArea;
	}
}
