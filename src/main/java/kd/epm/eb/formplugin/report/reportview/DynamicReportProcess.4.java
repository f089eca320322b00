package kd.epm.eb.formplugin.report.reportview;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.ebBusiness.template.multilang.helper.TemplateFormulaSettingHelper;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.dynamic.EbSpreadManagerHelper;
import kd.epm.eb.spread.template.spreadmanager.dynamic.EbSpreadManagerV2;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.MergerIntegrationUtils;
import kd.epm.eb.spread.utils.SpreadConfigUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * Spread plugin for dynamic reports. It checks each metric cell edit against the metric's data
 * type, records adjustments while the report is still open for editing, and hides menu and toolbar
 * items that would change the sheet layout.
 */
public class DynamicReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ISpreadRightClickSupport, ApproveBillEditSupport {
	private static Log log = LogFactory.getLog(DynamicReportProcess.class);

	private ITemplateModel templateModel = null;

	private Map<String,List<Long>> approveBillDimMembers;

	@Override
	public void cellValueUpdate(CellValueEvent cellValueEvent) {
		super.cellValueUpdate(cellValueEvent);
		MetricCellDimMember metricCellDimMember = getMetricMemberByCell(cellValueEvent.getCell());
		if (metricCellDimMember == null) {
			return;
		}
		String metricMember = metricCellDimMember.getDimMemberNumber();
		MetricDataTypeEnum datatype = MetricDataTypeEnum
				.getByIndex(metricCellDimMember.getDatatype().intValue());
		boolean changed = false;
		if (MetricDataTypeEnum.DATE == datatype) {
			// 日期型
			changed = checkDataIsDate(cellValueEvent);
		} else if (MetricDataTypeEnum.RATE == datatype
				|| MetricDataTypeEnum.CURRENCY == datatype
				|| MetricDataTypeEnum.NONMONETARY == datatype) {
			// 比率型，金额型（货币、非货币）
			changed = checkDataIsDouble(cellValueEvent);
		} else if (MetricDataTypeEnum.ENUM == datatype) {
			// 枚举型
			if (isExcelClient() || checkEnumValueIsValid(
					metricCellDimMember.getDimMemberNumber(),
					cellValueEvent.getNewValue())) {
				changed = true;
			} else {
				// An invalid enum value clears the cell rather than cancelling the edit. The Excel
				// client skips enum validation entirely.
				cellValueEvent.setSetValueNull(true);
			}
		} else if (MetricDataTypeEnum.TEXT == datatype) {
			// 文本型
			changed = checkTextIsValid(cellValueEvent);
		}
		if (changed && !isImportData()) {
			IEbSpreadManager spreadManager = getSpreadManager();
			ECell cell = cellValueEvent.getCell();
			Object newValue =cellValueEvent.getNewValue();
			// Text longer than 600 characters is not recorded as typed; the event's reset value is
			// recorded instead.
			if(MetricDataTypeEnum.TEXT == datatype && newValue!=null && newValue.toString().length()>600){
                newValue = cellValueEvent.getResetValue();
            }

			Map<String, String> memberMap = getMemberMapByCell(cell.getRow(), cell.getCol());
			if (memberMap != null && memberMap.size() > 0) {
                // Cells in rows or columns listed as hidden in the cached "row"/"col" JSON are
                // validated but never recorded. An empty or absent cache entry means nothing is
                // hidden.
                String hiddenInfo = getPageCache().get("hiddenRowAndColInfo");
                List<Integer> hiddenRow = new ArrayList<>(16);
                List<Integer> hiddenCol = new ArrayList<>(16);
                if (StringUtils.isNotEmpty(hiddenInfo)) {
                    Map<String, List<Integer>> map = SerializationUtils.fromJsonString(hiddenInfo, Map.class);
                    if (CollectionUtils.isNotEmpty(map.get("row"))) {
                        hiddenRow = map.get("row");
                    }
                    if (CollectionUtils.isNotEmpty(map.get("col"))) {
                        hiddenCol = map.get("col");
                    }
                }
                if (hiddenRow.contains(cell.getRow()) || hiddenCol.contains(cell.getCol())) {
                    return;
                }

				String metric = metricMember;
				// The merge-integration check is cached per metric number, so it runs at most once
				// per metric for this plugin instance.
				Boolean mergerIntergation = mergerIntegrationMap.computeIfAbsent(metricMember, k ->
						MergerIntegrationUtils.canMergerIntegration(getSpreadManager(), metric, getView()));
				if(isImportData()){
					mergerIntergation=false;
				}
				boolean isMergerInterfation = false;
				if (mergerIntergation) {
					try {
						// The aggregated-metric list is loaded lazily and is reloaded on every
						// edit while it stays empty.
						if(CollectionUtils.isEmpty(hasAggMertic)) {
							hasAggMertic=MetricUtils.getMetricNumberHasAgg(getModelId());
						}
						Set<DynamicObject> currentEntityOffsetChildren = getCurrentEntityOffsetChildren(memberMap.get(SysDimensionEnum.Entity.getNumber()));
						boolean result = MergerIntegrationUtils.checkCellCanMergerIntergationDynamic(memberMap, getSpreadManager(), getModelCacheHelper(),
								cell.getRow(), cell.getCol(),hasAggMertic,currentEntityOffsetChildren);
						if (result) {
							cell.setUserObject("mi", "true");
							isMergerInterfation = true;
						}
					} catch (KDException e) {
						String cacheErrorMsg = getPageCache().get("cacheErrorMsg");
						Set<String> errorMsg;
						if (StringUtils.isEmpty(cacheErrorMsg)) {
							errorMsg = new HashSet<>(16);
						}else{
							errorMsg = SerializationUtils.fromJsonString(cacheErrorMsg, Set.class);
						}
						errorMsg.add(e.getMessage());
						getPageCache().put("cacheErrorMsg", SerializationUtils.toJsonString(errorMsg));
						cellValueEvent.setCancel(true);
						return;

					} catch (Exception e) {
						log.error("checkCellMergerIngergation error :", e);
						throw new KDBizException(e.getMessage());
					}
				}
				String cacheKey = getView().getPageId() + "#" + getProcessId();
				// Adjustments are recorded only for cells that are not merge-integration cells,
				// and only while the report status is INCOMPLETE or UNDERWAY.
				if (!isMergerInterfation && (BgTaskStateEnum.INCOMPLETE.getNumber().equals(getPageCache().get("current_report_status"))
						|| BgTaskStateEnum.UNDERWAY.getNumber().equals(getPageCache().get("current_report_status")))) {

					this.getDimenDataLocalCache(getTemplateModel().getTemplateBaseInfo().getDatasetID(),
							cell.getRow(), cell.getCol());
					Object value = getUnitValue(cellValueEvent.getNewValue(), datatype,
												memberMap.get(SysDimensionEnum.Metric.getNumber()));
					Object oldValue = getUnitValue(cellValueEvent.getOldValue(), datatype,
												   memberMap.get(SysDimensionEnum.Metric.getNumber()));
					// The cell key is the member map as JSON, after custom-dimension "none"
					// members are removed.
					String jsonKey = JSON.toJSONString(AdjustServiceHelper.removeCustomDimNoneMember(memberMap,	getModelCacheHelper()));
					String pos = ExcelUtils.xy2Pos(cell.getCol(), cell.getRow());
					AdjustRecordHelper.saveAdjCellsCache(cacheKey, pos, jsonKey, oldValue, value);
					// The adjustment page is updated only when its model is cached for this
					// process. Otherwise the change lives only in the adjustment cache.
					if(getView().getPageCache().get("adjPageModel_" + getProcessId()) != null){
						CommandParam cmd = new CommandParam("bgm_rptpreparation", "eb_adjustrecord", "updateValue",
								new Object[]{pos, jsonKey, oldValue, value});
						sendMsg(getView(), cmd);
					}

				}
				// Any valid edit that reaches this point marks the single sheet as changed, even
				// if no adjustment was recorded.
				spreadManager.getEbook().getSheet(0).setIsdatachanged(true);
			}
			// For enum metrics the event's origin value is written back into the cell after the
			// edit is handled.
			if(MetricDataTypeEnum.ENUM == datatype){
                cell.setValue(cellValueEvent.getOriginValue());
            }
		}

	}

	/**
	 * Finds the metric member for a cell. Column partition members are checked first, then row
	 * partition members, then the page view. Returns null when none of them holds a metric.
	 */
	private MetricCellDimMember getMetricMemberByCell(ECell cell) {
		MetricCellDimMember metricCellDimMember = null;
		for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry :
				getSpreadManager().getColpartitionDimMemsByCol(cell.getCol()).entrySet()) {
			CellDimMember dimMember = stringCellDimMemberEntry.getValue();
			if (dimMember.isMetric()) {
				metricCellDimMember = (MetricCellDimMember) dimMember;
				break;
			}
		}
		if (metricCellDimMember == null) {
			for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry :
					getSpreadManager().getRowpartitionDimMemsByRow(cell.getRow()).entrySet()) {
				CellDimMember dimMember = stringCellDimMemberEntry.getValue();
				if (dimMember.isMetric()) {
					metricCellDimMember = (MetricCellDimMember) dimMember;
					break;
				}
			}
		}
		if (metricCellDimMember == null) {
			PageViewDimMember pageViewDimMember = (PageViewDimMember) getSpreadManager().getPageViewDims().get(SysDimensionEnum.Metric.getNumber());
			if (pageViewDimMember != null) {
				// A page-view metric has no cell member, so one is built here. Its data type is
				// taken from the manager's metric type map.
				metricCellDimMember = new MetricCellDimMember(true, pageViewDimMember.getNumber());
				metricCellDimMember.setDatatype(getSpreadManager().getMetricDatatypeMap().get(pageViewDimMember.getNumber()));
			}
		}
		return metricCellDimMember;
	}

	/**
	 * Context menu items hidden on this report, mostly ones that insert, delete, hide or sort
	 * rows, columns, sheets or comments.
	 */
	protected List<ContextMenuItemsEnum> getHideContextMenuItems() {
		return Lists.newArrayList(
				ContextMenuItemsEnum.CLEARCONTENTS,            // 清除内容
				ContextMenuItemsEnum.INSERTROWS,               // 插入行
				ContextMenuItemsEnum.INSERTCOLUMNS,            // 插入列
				ContextMenuItemsEnum.INSERTROWMANY,            // 插入多行
				ContextMenuItemsEnum.INSERTFLOATROWS,          // 插入浮动行
				ContextMenuItemsEnum.INSERTCOLUMNMANY,         // 插入多列
				ContextMenuItemsEnum.DELETEROWS,               // 删除行
				ContextMenuItemsEnum.DELETECOLUMNS,            // 删除列
				ContextMenuItemsEnum.INSERTSHEET,              // 插入工作表
				ContextMenuItemsEnum.DELETESHEET,              // 删除工作表
				ContextMenuItemsEnum.SORT,                     // 排序
				ContextMenuItemsEnum.SLICERSORTASCEND,         // 切片内排序(升序)
				ContextMenuItemsEnum.SLICERSORTDESCEND,        // 切片内排序(降序)
				ContextMenuItemsEnum.INSERTCOMMENT,            // 插入批注
				ContextMenuItemsEnum.RICHTEXT,                 // 富文本
				ContextMenuItemsEnum.EDITCOMMENT,              // 编辑批注
				ContextMenuItemsEnum.DELETECOMMENT,            // 删除批注
				ContextMenuItemsEnum.TOGGLECOMMENT,            // 显示/隐藏批注
				ContextMenuItemsEnum.HIDEROWS,                 // 隐藏行
				ContextMenuItemsEnum.UNHIDEROWS,               // 取消隐藏行
				ContextMenuItemsEnum.HIDECOLUMNS,              // 隐藏列
				ContextMenuItemsEnum.UNHIDECOLUMNS,            // 取消隐藏列
				ContextMenuItemsEnum.HIDESHEET,                // 隐藏工作表
				ContextMenuItemsEnum.UNHIDESHEET,              // 取消隐藏工作表
				ContextMenuItemsEnum.REMOVESLICER,			    // 移除分区式
				ContextMenuItemsEnum.DELETEROWORCOLUMNS,		// 删除行列
				ContextMenuItemsEnum.INSERTROWORCOLUMNS        // 插入行列
		);
	}

	protected List<ToolBarItemsEnum> getHideToolBarItems() {
		return Lists.newArrayList(
				ToolBarItemsEnum.FONTSTYLE,                    // 字体样式
				ToolBarItemsEnum.FONTDECORATION,               // 字体装饰
				ToolBarItemsEnum.FOREANDBACKCOLOR,             // 前景和背景色
				ToolBarItemsEnum.CELLSBORDER,                  // 单元格边框
				ToolBarItemsEnum.CLEARCELLS,                   // 清除单元格
				ToolBarItemsEnum.CELLSFORMAT,                  // 单元格格式
				ToolBarItemsEnum.WORDWRAP,                     // 自动换行
				ToolBarItemsEnum.TEXTALIGN,                    // 文本对齐
				ToolBarItemsEnum.TEXTINDENT,                   // 文本缩进
				ToolBarItemsEnum.LOCKCELLS,                    // 锁定单元格
				ToolBarItemsEnum.MERGECELLS,                   // 合并单元格
				ToolBarItemsEnum.DATAVALIDATION,               // 数据有效性
				ToolBarItemsEnum.INSERTROWANDCOL,              // 插入行列
				ToolBarItemsEnum.SWITCHVIEW,					// 切换视图
				ToolBarItemsEnum.UPLOADFILE,					// 上传文件
				ToolBarItemsEnum.VERTICALALIGN // 垂直对齐
		);
	}

	/**
	 * Returns null rather than an empty list when the layout has no metric column.
	 */
	protected List<Integer> getHideMetricColIndex() {
		Integer metricColIndex = getSpreadManager().getMetricColIndex();
		if (metricColIndex != null) {
			List<Integer> indexList = new ArrayList<>(1);
			indexList.add(metricColIndex);
			return indexList;
		}
		return null;
	}

	/**
	 * Returns null rather than an empty list when the layout has no metric row.
	 */
	protected List<Integer> getHideMetricRowIndex() {
		Integer metricRowIndex = getSpreadManager().getMetricRowIndex();
		if (metricRowIndex != null) {
			List<Integer> indexList = new ArrayList<>(1);
			indexList.add(metricRowIndex);
			return indexList;
		}
		return null;
	}

	/**
	 * Rebuilds the view with dimension numbers and metric numbers hidden, then reapplies cell
	 * indents.
	 */
	protected void rebuildSpreadReportView() {
		IEbSpreadManager ebSpreadManager = buildSpreadManager(false, false);
		dealCellsIndent(ebSpreadManager);
		this.setEbSpreadManager(ebSpreadManager);
	}

	@Override
	protected void beforeResolveStyles() {
		// Report queries only apply cell styles. The parent style handling and the dimension title
		// names are skipped.
		if (isReportQueryProcess()) {
			setCellStyles();
			return;
		}
		super.beforeResolveStyles();
		Map<String, List<String>> rowColDimMemsMap =
				TemplateHelper.getRowColDimMemsMap(templateModel);
		List<String> rowColDims = new ArrayList<>(rowColDimMemsMap.keySet());

		Map<String,List<PropertyObj>> propertyMap = DimensionPropertyServiceHelper.getInstance().queryDimensionPropertysByNum(templateModel.getModelId(),
				rowColDims);
		setTitleDimName(templateModel, propertyMap);
	}

	/**
	 * Builds the manager for the period stored in the page cache under "CURRENT_PERIOD". The book
	 * always has exactly one sheet.
	 */
	protected void initSpreadManager() {
		ITemplateModel templateModel = getTemplateModel();
		EbSpreadManager ebSpreadManager = (EbSpreadManager) EbSpreadManagerHelper.getSpreadManager(templateModel,
				templateModel.getTemplateBaseInfo().getBizModel(), IDUtils
						 .toLong(getPageCache().get("CURRENT_PERIOD")));
		ebSpreadManager.initModelObj(templateModel);
		ebSpreadManager.setApproveBillDimMembers(approveBillDimMembers);
		IEBook ieBook = new EBook(new String[] {
				"Sheet1"
		});
		ebSpreadManager.setEbook(ieBook);
		ieBook.getSheet(0).setStyleCell(true);
		// Report queries render without merged cells or indents and use a default column width of
		// 150.
		if (isReportQueryProcess()) {
			ebSpreadManager.setNeedMergeCells(false);
			ebSpreadManager.setNeedHandleIndents(false);
			Map<String, Object> sheetDefaults = Maps.newHashMapWithExpectedSize(1);
			sheetDefaults.put("colWidth", String.valueOf(150));
			ieBook.getSheet(0).setSheetDefaults(sheetDefaults);
		}
		initFormulaMap(templateModel, ebSpreadManager);
		this.setEbSpreadManager(ebSpreadManager);
	}

	public void initFormulaMap(ITemplateModel templateModel, IEbSpreadManager ebSpreadManager) {
		ebSpreadManager.setFormulaMap(TemplateFormulaSettingHelper.getMultiLangFormulaMap(templateModel));
	}

	/**
	 * The report body is built only when both row and column partitions are non-empty. Otherwise
	 * the manager is returned with just the show-number flags set.
	 */
	private IEbSpreadManager buildSpreadManager(boolean isshowdimnumber, boolean isshowmetricnumber) {
		IEbSpreadManager spreadManager = super.getSpreadManager();
		spreadManager.setShowNumber(isshowdimnumber);
		spreadManager.setShowMetricNumber(isshowmetricnumber);

		if (templateModel.getPartitionSetting() != null
				&& templateModel.getPartitionSetting().getRowPartition().size() > 0
				&& templateModel.getPartitionSetting().getColPartition().size() > 0) {
			setCacheVar(templateModel, SpreadTypeEnum.SPREADTYPE_REPORT.getIndex());
			if (isReportQueryProcess()) {
				// Report queries raise the manager's size limit to 1,000,000.
				this.getSpreadManager().setMaxSize(1000000);
			}
			Map<String, List<MemberCondition>> memberCacheMap = getSysCurVarMemberCache();
			if (MapUtils.isNotEmpty(memberCacheMap)) {
				Map<String, Set<String>> sysCurVarValueMap = new HashMap<>(16);
				Map<String, Long> sysCurVarViewMap = new HashMap<>(16);
				for (Map.Entry<String, List<MemberCondition>> entry : memberCacheMap.entrySet()) {
					String dimNum = entry.getKey();
					List<MemberCondition> memberConditions = entry.getValue();
					// The LinkedHashSet keeps member order and drops duplicate numbers. The view
					// id comes from the first condition only, so each condition list must be
					// non-empty.
					sysCurVarValueMap.put(dimNum, memberConditions.stream().map(MemberCondition::getNumber).collect(Collectors.toCollection(LinkedHashSet::new)));
					sysCurVarViewMap.put(dimNum, IDUtils.toLong(memberConditions.get(0).getViewId()));
				}
				spreadManager.setSysCurVarValueMap(sysCurVarValueMap);
				spreadManager.setSysCurVarViewMap(sysCurVarViewMap);
			}
			spreadManager.buildReportManager(templateModel);

			// Only the V2 manager reports row and column limit overruns. Each overrun shows a tip,
			// and rendering continues truncated.
			if (spreadManager instanceof EbSpreadManagerV2) {
				if (((EbSpreadManagerV2) spreadManager).isOverRowLimit()) {
					getView().showTipNotification(ResManager.loadResFormat(
							"报表行列范围超过最大单元格数: %1，已按最大行数渲染，超出部分不显示。",
							"DynamicReportProcess_40", "epm-eb-formplugin",
							SpreadConfigUtils.getReportTemplateCellSize()));
				}
				if (((EbSpreadManagerV2) spreadManager).isOverColLimit()) {
					getView().showTipNotification(ResManager.loadResFormat(
							"报表列范围超过最大列数: %1，已按最大列数渲染，超出部分不显示。",
							"DynamicReportProcess_41", "epm-eb-formplugin",
							SpreadConfigUtils.getMaxDynamicColSize()));
				}
			}
		}
		return spreadManager;
	}

}
