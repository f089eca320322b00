package kd.epm.eb.formplugin.report.reportview;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.GroupNodeTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.perioddistribution.helper.PeriodDistributionHelper;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.lockcell.MemPermStyleController;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellGroupNodeInfo;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.style.HorizontalAlignEnum;
import kd.epm.eb.spread.command.style.VerticalAlignEnum;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.model.ReportMemberModel;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import org.apache.commons.collections4.CollectionUtils;

/**
 * description: 动态报表
 */
public class DynamicReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ISpreadRightClickSupport, ApproveBillEditSupport {

	private static Log log = LogFactory.getLog(DynamicReportProcess.class);

	/**
	 * @param isWhole  true 全部 false 指定范围
	 * @param isRow true 行 false 列
	 * @param index 开始行或列
	 * @param expandCnt 行或列扩展数
	 */
	public Pair<List<Integer>, List<Integer>> getDisAbleMemberCache(Boolean isWhole, boolean isRow, int index, int expandCnt) {
		// The whole-sheet result is cached in the page cache under "disableMemberRowCol" and
		// returned as is on later whole-sheet calls. Ranged calls never read or write this cache.
		// isWhole is unboxed, so it must not be null.
		String disableMemberRowCol = getPageCache().get("disableMemberRowCol");
		if (isWhole&& StringUtils.isNotEmpty(disableMemberRowCol)){
			return SerializationUtils.fromJsonString(disableMemberRowCol, Pair.class);
		}
		// 成员
		IModelCacheHelper modelCache = getModelCacheHelper();
		List<Integer> disableRows = new ArrayList<>();
		List<Integer> disableCols = new ArrayList<>();
		Pair<List<Integer>, List<Integer>> setSetPair = Pair.onePair(disableRows, disableCols);
		IEbSpreadManager spreadManager = getSpreadManager();
		ISheet sheet = spreadManager.getEbook().getSheet(0);
		// With no first sheet, both lists stay empty. In whole mode that empty pair is still
		// cached.
		if(null!=sheet){
			int rStart =sheet.getValueAreaRowStart();
			int rEnd = sheet.getRealMaxRows();
			int cStart = sheet.getValueAreaColStart();
			int cEnd = sheet.getRealMaxCols();

			if(!isWhole){
				if (isRow){
					rStart = index;
					// The end is exclusive, so the scan covers index through index + expandCnt.
					// For example, index 5 and expandCnt 3 scan rows 5 to 8.
					rEnd = index + expandCnt + 1;
				}else {
					cStart= index;
					cEnd = index + expandCnt + 1;
				}
			}

			Map<String, Long> dimemsionViews = ebSpreadManager.getDimemsionViews();

			// A row is added at most once, in ascending order. The scan stops at its first
			// disabled member, whether the model cache's member or the cell's own flag marks it.
			for (int i = rStart; i < rEnd; i++) {
				Map<String, CellDimMember> rowDims = ebSpreadManager.getRowpartitionDimMemsByRow(i);
				for (Map.Entry<String, CellDimMember> entry:rowDims.entrySet()){
					CellDimMember value = entry.getValue();
					if (value==null){
						// 此部分的内容没有行 跳过
						continue;
					}
					Long viewId = DimensionViewServiceHelper.getViewId(dimemsionViews, entry.getKey(), value.getPartition());
					Member member=modelCache.getMember(entry.getKey(), viewId,value.getDimMemberNumber());
					if (member!=null&&member.isDisable()){
						disableRows.add(i);
						break;
					}
					if (value.isDisable()){
						disableRows.add(i);
						break;
					}
				}
			}

			for (int i = cStart; i < cEnd; i++) {
				Map<String, CellDimMember> colDims = ebSpreadManager.getColpartitionDimMemsByCol(i);
				for (Map.Entry<String, CellDimMember> entry:colDims.entrySet()){
					CellDimMember value = entry.getValue();
					if (value==null){
						// 此部分的内容没有行 跳过
						continue;
					}
					Long viewId = DimensionViewServiceHelper.getViewId(dimemsionViews, entry.getKey(), value.getPartition());
					Member member=modelCache.getMember(entry.getKey(), viewId,value.getDimMemberNumber());
					if (member!=null&&member.isDisable()){
						disableCols.add(i);
						break;
					}
					if (value.isDisable()){
						disableCols.add(i);
						break;
					}
				}
			}

		}
		// Only whole-sheet results are stored, so a ranged call cannot overwrite the full cache.
		if (isWhole){
			getPageCache().put("disableMemberRowCol", SerializationUtils.toJsonString(setSetPair));
		}
		return setSetPair;
	}

	/**
	 * Marks the first load so refreshCellData shows relation-graph tips and skips
	 * cacheSpreadManager during it.
	 */
	private boolean isFirstRefreshData = false;

	@Override
	protected void firstRefreshData() {
		isFirstRefreshData = true;
		super.firstRefreshData();
		setReportAttachmentContent();
		// The default is 1000 rows. A failed parameter read is logged and the default is kept. A
		// null or zero value also falls back to 1000.
		Integer count = 1000;
		try{
			count = (Integer)ParamQueryServiceHelper.getChildValue(getModelId(), ParamEnum.BG065,"defaultloadrow");
		}catch (Exception e) {
			log.error("load params error:", e);
		};

		if(null == count || count==0){
			count = 1000;
		}
		int rowCount=count;

		// In virtual mode only the configured count is loaded. Otherwise 500000 rows are requested
		// in one pass. Without template info the count is used.
		BgTemplate templateBaseInfo = getTemplateBaseInfo();
		if(null != templateBaseInfo){
			if(templateBaseInfo.getVirtualModeSwitch()){
				// 打开虚拟模式
				rowCount = count;
			}else{
				rowCount = 500000;
			}
		}
		// Requests rows 0 to rowCount and columns 0 to 50 through the virtual-mode callback.
		refreshRows(0, rowCount);
		isFirstRefreshData = false;
	}

	private void setReportAttachmentContent() {
		if(getSpreadManager()==null){
			return ;
		}
		Long taskProId = getProcessId();
		// For report processes the attachment tag is keyed by the current report id from the page
		// cache, not the process id.
		if (ProcessTypeEnum.REPORT.getNumber().equals(getProcessType()))
			taskProId = IDUtils.toLong(getPageCache().get("current_report_id"));
		if (IDUtils.isNotNull(taskProId)) {
			String pageMembersKey = getPageMembersKey();
			setTaskAttachementTag(taskProId, pageMembersKey);
		}
	}

	public void refreshRows(int topRow, int bottomRow) {
		// Linked maps keep the key order topRow, bottomRow, leftCol, rightCol in the payload.
		Map<String, Map<String, Integer>> dataInfo = new LinkedHashMap<>();
		Map<String, Integer> dataMap = new LinkedHashMap<>();
		dataMap.put("topRow", topRow);
		dataMap.put("bottomRow", bottomRow);
		dataMap.put("leftCol", 0);
		dataMap.put("rightCol", 50);
		dataInfo.put("data", dataMap);
		virtualModelCallBack(dataInfo);
	}


	@Override
	protected void afterResolveStyles() {
		setEnumStyle();
		//报表查询进来需要查询节点合并
		if (isReportQueryProcess()) {
			applyGroupNodes();
		}
		// Lock-context styles are applied only when there are any.
		SpreadLockContext spreadContext1 = getSpreadContext();
		if (spreadContext1 != null && CollectionUtils.isNotEmpty(spreadContext1.getAreasStyles())) {
			getspreadContainer().setCellStyle(spreadContext1.getAreasStyles());
		}

		SpreadStyleControlContext spreadStyleControlContext1 = getSpreadStyleControlContext();
		if (spreadStyleControlContext1 != null) {
			getspreadContainer().setCellStyle(spreadStyleControlContext1.getAreasStyles());
		}

		// 公式一次性转换，切换显示类型会转换
		replaceFormulaCellValue(MemberDisplayTypeEnum.NAME.getIndex());

		// 设置关联备注列样式
		setRemarkColStyle("remarkColRel" + getProcessId());

		afterRefreshSpread();

	}

	/**
	 * Plain enum cells and F7 enum cells are sent with different flags. Empty lists are skipped.
	 */
	protected void setEnumStyle() {
		SpreadStyleControlContext spreadStyleControlContext = getSpreadStyleControlContext();
		if (spreadStyleControlContext == null) {
			return;
		}
		if (spreadStyleControlContext.getRowEnumCells().size() > 0) {
			getspreadContainer().setFListCells(spreadStyleControlContext.getRowEnumCells(), true, true);
		}
		if (spreadStyleControlContext.getColEnumCells().size() > 0) {
			getspreadContainer().setFListCells(spreadStyleControlContext.getColEnumCells(), true, true);
		}
		//设置F7样式
		if (spreadStyleControlContext.getRowF7EnumCells().size() >0){
			getspreadContainer().setFListCells(spreadStyleControlContext.getRowF7EnumCells(),true,false);
		}
		if (spreadStyleControlContext.getColF7EnumCells().size() >0){
			getspreadContainer().setFListCells(spreadStyleControlContext.getColF7EnumCells(),true,false);
		}
	}


	public void applyGroupNodes() {
		// The first loop walks every row within the row-header columns. The second loop walks
		// every column within the column-header rows.
		Set<CellGroupNodeInfo> groupNodeInfos = new HashSet<>(16);
		ISheet sheet = getSpreadManager().getEbook().getSheet(0);

		int dRowStart = sheet.getDimRowStart();
		int vRowStart = sheet.getValueAreaRowStart();

		int dColStart = sheet.getDimColStart();
		int vColStart = sheet.getValueAreaColStart();

		int maxRowCount = sheet.getMaxRowCount();
		int maxColCount = sheet.getMaxColumnCount();

		Set<ECell> rowLeafMemberCells = new HashSet<>(16);
		Set<ECell> colLeafMemberCells = new HashSet<>(16);

		List<Integer> groupRow = new ArrayList<>(16);

		for (int r = 0; r < maxRowCount; r++) {
			for (int c = dColStart; c < vColStart; c++) {

				ECell eCell = sheet.getECellNotAdd(r, c);
				if (eCell != null) {
					if (Boolean.FALSE.equals(eCell.getUserObject("isLeaf"))) {

						Integer groupNode = (Integer) eCell.getUserObject("groupNode");
						// A missing group state defaults to EXPEND and is written back to the
						// cell, so later passes read the same state.
						if (groupNode == null) {
							groupNode = GroupNodeTypeEnum.EXPEND.getIndex();
						}
						Integer level = (Integer) eCell.getUserObject("level");
						eCell.setUserObject("groupNode", groupNode);
						groupNodeInfos.add(CellGroupNodeInfo.ofSmallRadix(eCell.getRow(), eCell.getCol(), groupNode, level));
					} else if (Boolean.TRUE.equals(eCell.getUserObject("isLeaf"))) {
						rowLeafMemberCells.add(eCell);
					}
				}
			}

		}

		for (int c = 0; c < maxColCount; c++) {
			for (int r = dRowStart; r < vRowStart; r++) {

				ECell eCell = sheet.getECellNotAdd(r, c);
				if (eCell != null) {
					if (Boolean.FALSE.equals(eCell.getUserObject("isLeaf"))) {
						Integer groupNode = (Integer) eCell.getUserObject("groupNode");
						if (groupNode == null) {
							groupNode = GroupNodeTypeEnum.EXPEND.getIndex();
						}
						Integer level = (Integer) eCell.getUserObject("level");
						eCell.setUserObject("groupNode", groupNode);
						// Column-header levels are passed shifted down by 2 and flagged true,
						// unlike row headers.
						groupNodeInfos.add(CellGroupNodeInfo.ofSmallRadix(eCell.getRow(), eCell.getCol(), groupNode, (level - 2), true));
						// Only expandable column-header rows are collected. The list can hold the
						// same row more than once.
						if (GroupNodeTypeEnum.NONE.getIndex() != groupNode) {
							groupRow.add(eCell.getRow());
						}
					} else if (Boolean.TRUE.equals(eCell.getUserObject("isLeaf"))) {
						colLeafMemberCells.add(eCell);
					}
				}

			}
		}
		// Leaf cells are sent as NONE nodes only when at least one group node exists. With no
		// grouping nothing is sent.
		if (groupNodeInfos.size() > 0) {
			rowLeafMemberCells.forEach(e -> {
				groupNodeInfos.add(CellGroupNodeInfo.ofSmallRadix(e.getRow(), e.getCol(), GroupNodeTypeEnum.NONE.getIndex(), (Integer) e.getUserObject("level")));
			});
			colLeafMemberCells.forEach(e -> {
				groupNodeInfos.add(CellGroupNodeInfo.ofSmallRadix(e.getRow(), e.getCol(), GroupNodeTypeEnum.NONE.getIndex(), (Integer) e.getUserObject("level") - 2));
			});
			getSpreadContainer().setGroupColNode(groupNodeInfos);
		}

		if (groupRow.size() > 0) {
			// Grouped header rows get height 60, with top, centred alignment across the full sheet
			// width.
			getspreadContainer().setRowsHeight(groupRow, 60);
			List<CellArea> cellAreas = new ArrayList<>(16);
			for (Integer integer : groupRow) {
				cellAreas.add(new CellArea(integer, 0, 1, sheet.getMaxColumnCount()));
			}
			spreadContainer.setCellStyle(Collections.singletonList(new AreasStyle(cellAreas, new CellStyleInfo().
					ofVa(VerticalAlignEnum.TOP).ofHa(HorizontalAlignEnum.Center))));
		}
	}




	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent b) {
		// 如果数据已改变必须阻止 打开维度设置

		String key = b.getProperty().getName();
		// Only "ebf7_" fields are guarded. With unsaved sheet changes the F7 is cancelled, and the
		// field key is carried in the confirm callback id "viewdimchange_" + key.
		if (key != null && key.startsWith("ebf7_")) {
			if (getSpreadManager() != null) {
				ISheet defultSheet = getSpreadManager().getEbook().getSheet(0);
				if (defultSheet.isIsdatachanged()) {
					b.setCancel(true);
					getView().showConfirm(ResManager.loadKDString("数据已改变，确认保存数据？","DynamicReportProcess_1","epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("viewdimchange_" + key));
				}
			}
		}
	}

	public void dataUnitChange(String key) {
		String dataunit = getTemplateModel().getTemplateBaseInfo()
				.getDataunit();
		// An empty template unit counts as "0".
		dataunit = kd.bos.util.StringUtils.isEmpty(dataunit) ? "0" : dataunit;
		// The new unit is the key's last character, so a key ending in "3" gives "3". Reselecting
		// the current unit does nothing.
		String changeunit = key.substring(key.length() - 1, key.length());
		if (dataunit.equals(changeunit)) {
			return;
		}
		// The unit is cached before data is recalculated, because the recalculation reads it from
		// the template info.
		cacheDataUnit(changeunit);
		refreshDataWhenUnitChange(getSpreadManager().getEbook().getSheet(0),
				dataunit, changeunit, true);
		TemplateFormulaUtil
				.getInstance()
				.refreshUnitFormulaCell(getSpreadContainer(),
						getTemplateModel().getFormulaMap(), changeunit);
		setStatusBarContent("", "", "");
		IFormPlugin parentPlugin = getParentPlugin();
		
		PeriodDistributionHelper.changeUnit(parentPlugin, this, changeunit);
		// 如果查询了调整记录 也刷新一次
		if(getPageCache().get("adjPageModel_" + getProcessId()) != null){
			// A parent of any other type leaves plugin null, and null is passed on. Failures while
			// reloading records are logged, not thrown.
			AbstractFormPlugin plugin = null;
			if(parentPlugin instanceof BgTaskExecutePlugin){
				plugin = (BgTaskExecutePlugin)parentPlugin;
			}else if(parentPlugin instanceof ReportPreparationListPlugin){
				plugin = (ReportPreparationListPlugin)parentPlugin;
			}
			try {
				AdjustRecordHelper.showAllRecords(plugin, this, null);
			} catch (Exception e) {
				log.error("error", e);
			}
		}
	}

	/**
	 * 数据单位变更后缓存新数据单位：
	 * 缓存数据单位到模板基本信息，重算数据后需要用到 
	 * 缓存数据单位，任务上查询报表的时候，使用
	 */
	void cacheDataUnit(String changeunit) {
		// The new unit goes into both the page-cached template info and the template model. It
		// also goes under a per-process key when a process id exists.
		BgTemplate templateBaseInfo = getTemplateBaseInfo();
		if (templateBaseInfo != null) {
			templateBaseInfo.setDataunit(changeunit);
			getPageCache().put("bgtemplate_info",
					ObjectSerialUtil.toByteSerialized(templateBaseInfo));
		}
		getTemplateModel().getTemplateBaseInfo().setDataunit(changeunit);		
		cacheTemplateModel();
		
		if (IDUtils.isNotNull(getProcessId())) {
			getPageCache().put("cacheDataUnit" + getProcessId(), changeunit);
		}
	}

	protected OlapQuerySync newOlapQuerySnc(OlapQuerySync.ViewArea viewArea, List<Map<String, Set<CellDimMember>>> alldimensionWithMembers, List<Map<String, List<String[]>>> rowMemberRelMap, Map<String, List<String[]>> colMemberRelMap) {
		return new OlapQuerySync(getTemplateModel(), getSpreadManager(), getspreadContainer(), viewArea, getRefreshedRows(), alldimensionWithMembers, rowMemberRelMap, colMemberRelMap, getModelCacheHelper());
	}

	protected void refreshCellData(OlapQuerySync.ViewArea viewArea) {

		if (viewArea == null) {
			return;
		}
		ReportMemberModel reportMemberModel = getAllDimensionMembers(viewArea);
		// 刷新单元格
		if (reportMemberModel != null) {
			List<Map<String, Set<CellDimMember>>> alldimensionWithMembers = reportMemberModel.getMemberList();
			boolean isFormRelationGraph = getRelationGraphPointMemberMap() != null && getRelationGraphPointMemberMap().size() > 0;
			// This return also skips cacheRefreshRows and hideOrShowMenu, so the view area is not
			// recorded as refreshed.
			if (allDataIsRefresh || kd.epm.eb.common.utils.CollectionUtils.isEmpty(alldimensionWithMembers)) {
				return;
			}
			OlapQuerySync olapQuerySync = newOlapQuerySnc(viewArea, alldimensionWithMembers, reportMemberModel.getRowMemberRelList(), reportMemberModel.getColMemberRelMap());
			olapQuerySync.setRptEntityId(IDUtils.toLong(getPageCache().get("current_report_id")));
			olapQuerySync.setProcessId(getTaskProcessId());
			olapQuerySync.setProcessType(getProcessType());
			Set<Long> bizRuleSet = getBizRules();
			if (bizRuleSet != null && bizRuleSet.size() > 0) {
				olapQuerySync.setBizRules(bizRuleSet);
			}
			if (isFormRelationGraph) {
				olapQuerySync.setRelationGraphPointMemberMap(getRelationGraphPointMemberMap());
			}
			olapQuerySync.setIsRuleExecution(isRuleExecution());
			olapQuerySync.setNeedCalcRule(isNeedCalcRule());
			refreshOlapData(olapQuerySync);

			// Locating tips appear only on first load. Above 50 rows the sheet is treated as too
			// large to locate the cell.
			if (isFormRelationGraph && isFirstRefreshData) {
				ISheet sheet = getSpreadManager().getEbook().getSheet(0);
				if (!olapQuerySync.isFindRelationGraphPointCell()) {
					if (sheet.getRealMaxRows() > 50) {
						getView().showTipNotification(ResManager.loadKDString("当前报表数据较多，无法准确定位单元格。", "FixReportProcess_39", "epm-eb-formplugin", new Object[0]));
					} else {
						getView().showTipNotification(ResManager.loadKDString("当前页面维的组合下无法匹配到联查数据，请切换页面维成员。", "FixReportProcess_40", "epm-eb-formplugin", new Object[0]));
					}
				} else if (((OlapQuerySync) olapQuerySync).getRelationGraphAreasStyle() != null) {
					// 缓存关联定位单元格的备注列样式
					cacheRemarkCol("remarkColRel", Collections.singletonList(olapQuerySync.getRelationGraphAreasStyle()));
				}
			}
			// After the first load, each refresh re-caches the spread manager.
			if (!isFirstRefreshData) {
				cacheSpreadManager();
			}
			memPermStyleControl(viewArea);
		}
		cacheRefreshRows(viewArea);
		hideOrShowMenu();
	}

	private void memPermStyleControl(OlapQuerySync.ViewArea viewArea) {
		// A page-cache value of "true" turns off permission styling.
		if ("true".equals(getPageCache().get("spreadLockContextIsStop"))) {
			return;
		}
		new MemPermStyleController(viewArea, getRefreshedRows()).control(getSpreadStyleControlContext());
		if (getSpreadStyleControlContext() != null) {
			getspreadContainer().setCellStyle(getSpreadStyleControlContext().getAreasStyles());
		}
	}

	/**
	 * With the default true, refreshCellData returns before any OLAP query.
	 */
	protected boolean allDataIsRefresh = true;

}
