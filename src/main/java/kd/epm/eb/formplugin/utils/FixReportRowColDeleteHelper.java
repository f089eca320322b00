/*
 * Removes the row and column dimension header bands from each fixed-report area and shifts area
 * ranges, neighbouring areas and formula and hyperlink maps to match. invokeDeleteRowCol is the
 * entry point. It can blank hyperlink cells first, then decides whether whole sheet rows or
 * columns may go when several areas share a line. It then walks the areas from last to first
 * through deleteRowColDimArea, styling float areas and their F7 cells, and can finally reposition
 * multi-language texts. resolveSpread gates the commands sent to the spread container, while area
 * ranges and data sheets in memory are changed either way.
 */
package kd.epm.eb.formplugin.utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.template.FixTemplateHelper;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.business.template.lang.TemplateMultiLangDao;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.formplugin.excel.report.ExcelSpreadContainer;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.formplugin.template.templateview.lang.TemplateMultiLangHelper;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.domain.view.js.SpreadProperties;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.CellHyperLinkPOJO;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.AutoFloatHelper;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class FixReportRowColDeleteHelper {
	private static Log log = LogFactory.getLog(FixReportRowColDeleteHelper.class);
	/**
	 * 处理行列维区域自动行列增减
	 * @param templateModel		templateModel对象
	 * @param spreadManager templateModel的spreadManager对象
	 * @param spreadContainer templateModel的spreadContainer对象
	 */
	public static void invokeDeleteRowCol(ITemplateModel templateModel, IEbSpreadManager spreadManager, ISpreadContainer spreadContainer, IFormView formView,boolean resolveSpread,boolean resolveMultiLang) {
		// Any missing collaborator stops the whole run with nothing changed, after logging which
		// of the four arguments was null.
		if ((templateModel == null) || (spreadManager == null) || (spreadContainer == null) || (formView == null)){
			log.info("template is null {} or spreadManager is null:{},spreadContainer is null:{},formView is null:{}",templateModel == null,spreadManager == null,spreadContainer == null,formView == null);
			return;
		}
		List<IMultiAreaSetting> areaSettings = templateModel.getAreaRanges();
		if (areaSettings == null || areaSettings.size() == 0) {
			return;
		}
		// Hyperlink cell values are blanked only when the page table is being updated.
		if (resolveSpread) {
			hiddenTemplateHyperLink(areaSettings, spreadContainer);
		}
		// Both flags stay false for a single area; for several areas at most one becomes true, and
		// only if every adjacent pair after sorting lies on the same line.
		boolean deleteRow = false, deleteCol = false;
		// 检测是否存在同行、同列, 都不能删除行列
		if (areaSettings.size() > 1) {
			// Sorting in place makes the pairwise check below compare neighbouring areas.
			FixTemplateProcessHelper.sortAreas(areaSettings);
			String overlapType = FixTemplateProcessHelper.checkRowColOverlapOnAreas(templateModel.getAreaRanges());
			if ("col".equals(overlapType)) {
				deleteCol=true;
			} else if ("row".equals(overlapType)) {
				deleteRow=true;
			}
			
			if (deleteCol ||deleteRow) {
				// The first adjacent pair not on the same row (or column) clears the flag and ends
				// the whole loop.
				for (int i=0; i<areaSettings.size()-1; ++i) {
					if(deleteRow){
						deleteRow = isOnSameLine(areaSettings.get(i), areaSettings.get(i+1), true);
						if (!deleteRow)
							break;
					}
					if(deleteCol){
						deleteCol = isOnSameLine(areaSettings.get(i), areaSettings.get(i+1), false);
						if (!deleteCol)
							break;
					}
				}
			}
		}
		// Index 0 is handled last and is the only area given the multi-area flags; the others pass
		// false and rely on the overlap check inside deleteRowColDimArea.
		for (int i=areaSettings.size()-1; i>=0; i--) {
			IMultiAreaSetting areaSetting = areaSettings.get(i);
			// The key is the top-left cell of the range, e.g. "B3:F20" gives "B3"; areas with no
			// manager of that index are skipped.
			String areaIndex = areaSetting.getAreaRange().split(":")[0];
			Optional<MultiAreaManager> first = spreadManager.getMultiAreaManager().stream()
					.filter(a->areaIndex.equals(a.getAreaIndex())).findFirst();
			if ( !first.isPresent() ){
				continue;
			}
			MultiAreaManager areaManager = first.get();
			if(areaManager == null){
				continue;
			}
			
			Map<String,List<PropertyObj>> propertyMap = areaManager.getDimPropertys();
			// Absolute cell where the area's data begins, from the manager's range and the
			// setting's start position.
			Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaManager.getAreaRange().toString(), areaSetting.getStartPosition());
			if (i==0) {
				// The returned point may sit further left than the input (float-in-rows areas with
				// reserved columns), and the float styling below must use it.
				dataPoint = deleteRowColDimArea(templateModel, areaManager, areaSettings, i, dataPoint, propertyMap, deleteRow, deleteCol, formView, spreadManager, spreadContainer,resolveSpread);
			} else {
				dataPoint = deleteRowColDimArea(templateModel, areaManager, areaSettings, i, dataPoint, propertyMap, false, false, formView, spreadManager, spreadContainer,resolveSpread);
			}
			
			//浮动区域联查和控制背景色
			if (areaSetting.getFloatInfos()!=null && areaSetting.getFloatInfos().size()>0) {
				setFloatAreaStyle(areaManager, dataPoint, areaSetting, propertyMap, spreadContainer, resolveSpread, templateModel.getModelId());
				// 批量设置浮动区域联查	
				setFloatCellF7Style(areaManager, dataPoint, spreadContainer,resolveSpread, templateModel.getModelId());
			}
		}
		if (resolveMultiLang) {
			updateMultiLangPos(templateModel, spreadManager, spreadContainer, formView);
		}
	}
	/**
	 * 批量设置浮动区域联查的命令
	 */
	public static void setFloatCellF7Style(MultiAreaManager areaManager, Point dataPoint, ISpreadContainer spreadContainer,
			boolean resolveSpread, Long modelId) {
		// Nothing is built or sent when the page table is not updated.
		if (!resolveSpread) {
			return ;
		}
		//需要变动属性的集合:包括浮动和固定维度
		List<ECell> floatcells = new ArrayList<>(16);
		//浮动维度联查的单元格集合:排除固定维度
		List<ECell> floatF7cells = new ArrayList<>(16);
		//浮动维度新增联查
		List<ECell> floatF7cells_quickAddNew = new ArrayList<>(16);
		// One 1x1 area per float cell, whether or not it holds a value; used for unlocking and
		// text formatting.
		List<CellArea> floatF7Areas = new ArrayList<>(16);
		//固定维度的单元格集合
		List<CellArea> fixMemberAreas = new ArrayList<>(16);
		// Data-sheet cells are relative; e.g. cell (2,1) with dataPoint x=3, y=5 maps to absolute
		// row 7, column 4.
		areaManager.getData().getDataSheet().iteratorECells(cell->{
			if(cell != null){
				int absRow = cell.getRow() + dataPoint.y;
				int absCol = cell.getCol() + dataPoint.x;
				// Property cells get no F7, reset or style treatment.
				if (TemplateHelper.checkPropertyCell(cell)) {
					return;
				}
				if (cell.isFloatCell()) {
					// Only cells with a value are written back through updateCellValue2, but every
					// float cell gets an F7 setting.
					ECell absCell = new ECell(absRow,absCol,cell.getValue());
					if(cell.getValue() != null){
						floatcells.add(absCell);
					}
					// A user object equal to the string "true" routes the cell to the quick-add
					// list, sent with the last setFListCells flag true.
					if ("true".equals(cell.getUserObject("isQuickAddNew"))) {
						floatF7cells_quickAddNew.add(absCell);
					}else{
						floatF7cells.add(absCell);
					}
					floatF7Areas.add(new CellArea(absRow,absCol,1,1));
				} else {
					// Non-float cells are reset as fixed-member cells.
					fixMemberAreas.add(new CellArea(absRow,absCol,1,1));
				}
			}
		});
		boolean isExcelSpread = spreadContainer instanceof ExcelSpreadContainer;
		if ((resolveSpread || isExcelSpread) && floatF7cells.size()>0) {
			spreadContainer.setFListCells(floatF7cells, true,false,false);
		}
		if ((resolveSpread || isExcelSpread) && floatF7cells_quickAddNew.size()>0) {
			spreadContainer.setFListCells(floatF7cells_quickAddNew, true,false,true);
		}
		//固定维度的联查改变属性
		if ((resolveSpread || isExcelSpread) && fixMemberAreas.size()>0) {
			spreadContainer.resetCell(fixMemberAreas);
		}
		AreasStyle areasStyle = new AreasStyle();
		areasStyle.setRange(floatF7Areas);
		CellStyleInfo floatcellstyle = new CellStyleInfo();
		// When the model's report colour type is not "1" the background is set to an empty value;
		// otherwise bkc is left unset.
		j2color:
		{
			if (!"1".equals(CommonUtils.getReportColorType(modelId))) {
				//不显示背景色
				floatcellstyle.setBkc("");
				break j2color;
			}
		}
		// "@" makes the float cells display as text.
		floatcellstyle.setFm("@");//文本格式显示[浮动页面的联查]
		areasStyle.setStyle(floatcellstyle);
		// Values are written first, then the cells unlocked, then the style applied.
		if (resolveSpread || isExcelSpread) {
			spreadContainer.updateCellValue2(floatcells);
			spreadContainer.unlockCells(floatF7Areas);
			spreadContainer.setCellStyle(Lists.newArrayList(areasStyle));
		}
	}
	/**
	 * 浮动区域设置样式:动态行列呈现样式
	 */
	private static void setFloatAreaStyle(MultiAreaManager areaManager, Point dataPoint, IMultiAreaSetting areaSetting,
			Map<String, List<PropertyObj>> propertyMap, ISpreadContainer spreadContainer, boolean resolveSpread,
			Long modelId) {
		if (!resolveSpread) {
			return ;
		}
		// A floatonWhere value of 0 means floating in the row band and 1 in the column band; any
		// other value leaves floatarea null and sends nothing.
		boolean deleterowpartition = areaManager.getFloatonWhere()!=0;
		boolean deletecolpartition = areaManager.getFloatonWhere()!=1;
		// Both counts include property columns found in the property map.
		int coldims = areaManager.getColpartitionDims().size();
		int rowdims = areaManager.getRowpartitionDims().size();
		
		if (propertyMap!=null) {
			coldims += FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getColdims());
			rowdims += FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getRowdims());
		}
		// Row case example: dataPoint y=4, Y_end=10, rowdims=2 gives a 7-row by 2-column area from
		// the data start.
		CellArea floatarea = null;
		if (!deleterowpartition) {
			//浮动在行区
	    	floatarea = new CellArea(dataPoint.y,dataPoint.x,areaManager.getAreaRange().getY_end()-dataPoint.y+1,rowdims);
		} 
	    if (!deletecolpartition) {
	    	//浮动在列区
	    	floatarea = new CellArea(dataPoint.y,dataPoint.x,areaManager.getAreaRange().getX_end()-dataPoint.x+1,coldims);
	    }
	    if (floatarea != null) {
	    	AreasStyle areasStyle = new AreasStyle();
	    	areasStyle.setRange(Lists.newArrayList(floatarea));
	    	CellStyleInfo cellStyle = new CellStyleInfo();
	    	j2color:
	    	{
	    		// Same colour rule as in setFloatCellF7Style: an empty background unless the
	    		// colour type is "1".
	    		if (!"1".equals(CommonUtils.getReportColorType(modelId))) {
					//不显示背景色
	    			cellStyle.setBkc("");
	    			break j2color;
				}
	    	}
	    	
	    	areasStyle.setStyle(cellStyle);
			if (resolveSpread) {
				spreadContainer.setCellStyle(Lists.newArrayList(areasStyle));
			}
	    }
	}
	
	/**
	 * 删除指定固定区域内的行列维区域
	 * @param areaManager	动态区域
	 * @param areaSettings	动态区域列表
	 * @param index			动态区域在列表中的序号
	 * @param dataPoint		固定区列在绝对坐标系中的点坐标
	 * @param propertyMap	固定区的属性字典
	 * @param deleteRow		检测到存在同行同列时，禁用删除行或列的标志，上层传递过来--是否可以删除多行
	 * @param deleteCol		同上--是否可以删除多列
	 * @param resolveSpread  是否同步更新页面表格
	 * @return 删除后的数据起始点
	 */
	protected static Point deleteRowColDimArea(ITemplateModel templateModel, MultiAreaManager areaManager, List<IMultiAreaSetting> areaSettings, int index,
			Point dataPoint, Map<String, List<PropertyObj>> propertyMap, boolean deleteRow, boolean deleteCol, IFormView formView,
			IEbSpreadManager spreadManager, ISpreadContainer spreadContainer,boolean resolveSpread) {
		IMultiAreaSetting areaSetting = areaSettings.get(index);
		// Any floatOnWhere other than 0 or 1 is handled as a fixed area where both header bands
		// are removed.
		boolean isFloat = (areaSetting.getFloatOnWhere() == 0 
				|| areaSetting.getFloatOnWhere() == 1);
		int coldims = areaSetting.getColdims().size(),
				rowdims = areaSetting.getRowdims().size();
		// Row dimensions occupy columns left of the data and column dimensions occupy rows above
		// it; float areas add property columns only to the row-dimension count.
		if (propertyMap!=null) {
			if (!isFloat) {
				coldims += FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getColdims());
			}
			rowdims += FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getRowdims());
		}
		CellArea cellArea = new CellArea(areaSetting.getAreaRange());
		// The helper supplies the overlap check and the lists of areas below or right of this one.
		AutoFloatHelper autoFloatHelper = new AutoFloatHelper(formView, spreadManager, spreadContainer, templateModel);
		// 找到需要增删的行列号
		String overlapType = autoFloatHelper.checkRowColOverlap();
		// A true flag from the caller is kept; otherwise it turns true unless the check reports
		// that type, e.g. false with overlap "col" becomes deleteRow true.
		deleteRow = deleteRow?deleteRow:!"row".equals(overlapType);
		deleteCol = deleteCol?deleteCol:!"col".equals(overlapType);
		Point newDataPoint = dataPoint;
		// Areas floating in columns (value 1) match neither branch and only go through the
		// whole-row and column steps below.
		if (!isFloat) {
			if (resolveSpread) {
				spreadContainer.fieldDeleteRowCol(cellArea, dataPoint.x, rowdims, false);
				spreadContainer.fieldDeleteRowCol(cellArea, dataPoint.y, coldims, true);
			}
			// Example: X_end 12, Y_end 30 with rowdims 2 and coldims 1 become 10 and 29.
			areaManager.getAreaRange().setX_end(areaManager.getAreaRange().getX_end() - rowdims);
			areaManager.getAreaRange().setY_end(areaManager.getAreaRange().getY_end() - coldims);
			cellArea.setCc(cellArea.getCc() - rowdims);
			cellArea.setRc(cellArea.getRc() - coldims);
			// Leading data-sheet columns, then rows, are dropped; the count checks stop removal
			// once the sheet is empty.
			for(int i = 0; i < rowdims; i++){
				if(areaManager.getData().getDataSheet().getMaxColumnCount() > 0){
					areaManager.getData().getDataSheet().delColumn(0);
				}
			}
			for(int i = 0; i < coldims; i++){
				if(areaManager.getData().getDataSheet().getMaxRowCount() > 0){
					areaManager.getData().getDataSheet().delRow(0);
				}
			}
		} else if (areaSetting.getFloatOnWhere() == 0) { // 浮动在行区
			// The first part of startpoint is the column offset compared with and reduced by
			// rowdims; columns are reserved when it is at least rowdims.
			String [] startPointSplit = areaManager.getStartpoint().split(":");
			boolean hasReservedFloatCols = Integer.parseInt(startPointSplit[0])>=rowdims;
			if(hasReservedFloatCols) {
				//区域分为头部和数据两部分, 分别删除行维所占的列
				if (resolveSpread) {
					spreadContainer.fieldDeleteRowCol(cellArea, dataPoint.y, coldims, true);
				}
				// Example: area r=2, c=1, rc=20, cc=8, data at y=5 and rowdims 2 give header
				// (2,3,3,6) and data (5,1,17,8); cellArea's row count is still the original here.
				CellArea cellArea_header = new CellArea(cellArea.getR(), cellArea.getC()+rowdims,
						dataPoint.y - cellArea.getR(), cellArea.getCc() - rowdims);
				CellArea cellArea_data = new CellArea(dataPoint.y, cellArea.getC(),
						cellArea.getRc() - cellArea_header.getRc(), cellArea.getCc());
				if (resolveSpread) {
					spreadContainer.fieldDeleteRowCol(cellArea_header, dataPoint.x, rowdims, false);
					// In data rows the band is removed starting rowdims columns left of
					// dataPoint.x, while in header rows it starts at dataPoint.x.
					spreadContainer.fieldDeleteRowCol(cellArea_data, dataPoint.x-rowdims, rowdims, false);
				}
				areaManager.getAreaRange().setX_end(areaManager.getAreaRange().getX_end() - rowdims);
				areaManager.getAreaRange().setY_end(areaManager.getAreaRange().getY_end() - coldims);
				for(int i = 0; i < coldims; i++){
					if(areaManager.getData().getDataSheet().getMaxRowCount() > 0){
						areaManager.getData().getDataSheet().delRow(0);
					}
				}
				cellArea.setRc(cellArea.getRc() - coldims);
				// E.g. startpoint "3:2" with rowdims 2 becomes "1:2", and the data point moves two
				// columns left.
				areaManager.setStartpoint(Integer.parseInt(startPointSplit[0])-rowdims + ":" + startPointSplit[1]);
				newDataPoint = new Point(dataPoint.x - rowdims ,dataPoint.y);
			} else {
				//没有预留列时只删除列维所占的行，不能删除列
				deleteCol = false;
				if (resolveSpread) {
					spreadContainer.fieldDeleteRowCol(cellArea, dataPoint.y, coldims, true);
				}
				areaManager.getAreaRange().setY_end(areaManager.getAreaRange().getY_end() - coldims);
				for(int i = 0; i < coldims ; i++){
					if(areaManager.getData().getDataSheet().getMaxRowCount() > 0){
						areaManager.getData().getDataSheet().delRow(0);
					}
				}
				cellArea.setRc(cellArea.getRc() - coldims);
			}
		}
		// 根据横纵向标识,处理同行/列的关联关系
		List<Integer> rowIndexes = new ArrayList<>(coldims);
		if (deleteRow) {
			// Indexes of the coldims rows just after the shrunken Y_end, in descending order; e.g.
			// Y_end 29 and coldims 1 give [30].
			for(int i=coldims;i>0;i--) {
				rowIndexes.add(i + areaManager.getAreaRange().getY_end());
			}
			if (resolveSpread) {
				spreadContainer.deleteRowCol(rowIndexes, null);
			}
			//删除同一行时，需要调整下方区域的位置，同列的区域不需要处理
			List<MultiAreaManager> bottomAreas = autoFloatHelper.getListOfBottomAreas(areaManager);
			if(bottomAreas != null){
				for(MultiAreaManager m : bottomAreas){
					m.getAreaRange().setY_start(m.getAreaRange().getY_start() - rowIndexes.size());
					m.getAreaRange().setY_end(m.getAreaRange().getY_end() - rowIndexes.size());
				}
			}
		}
		List<Integer> colIndexes = new ArrayList<>(16);
		if (deleteCol) {
			// Same pattern for columns: the rowdims indexes after the new X_end, with areas to the
			// right moved left.
			for (int i = rowdims; i > 0; i--) {
				colIndexes.add(i + areaManager.getAreaRange().getX_end());
			}
			if (resolveSpread) {
				spreadContainer.deleteRowCol(null, colIndexes);
			}
			List<MultiAreaManager> rightAreas = autoFloatHelper.getListOfRightAreas(areaManager);
			if(rightAreas != null){
				for(MultiAreaManager m : rightAreas){
					m.getAreaRange().setX_start(m.getAreaRange().getX_start() - colIndexes.size());
					m.getAreaRange().setX_end(m.getAreaRange().getX_end() - colIndexes.size());
				}
			}
		}
		areaManager.getData().getDataSheet().iteratorECells(f -> {});
		// Index lists are empty when nothing was deleted, so the maps are then updated with no
		// shifts.
		TemplateFormulaUtil.getInstance().updateFormulaMap(spreadManager.getFormulaMap(), rowIndexes, colIndexes);
		String sourceFrom = formView.getPageCache().get("sourceFrom");
		// Except for pages whose cached sourceFrom is "excel", formulas are cleared in the table
		// before the out-area hyperlink map is shifted.
		if(!"excel".equals(sourceFrom)){
			TemplateFormulaUtil.getInstance().clearAllFormulas(spreadContainer, spreadManager.getOutAreaHyperLink(),false);
		}
		TemplateFormulaUtil.getInstance().updateFormulaMap(spreadManager.getOutAreaHyperLink(), rowIndexes, colIndexes);
		// Equals the input point unless a float-in-rows area with reserved columns moved it left.
		return newDataPoint;
	}
    /**
     * 增删行列后多语言文本单元格点位发生变化，
     * 需要重新计算数据加载到模板多语言文本单元格
     */
	private static void updateMultiLangPos(ITemplateModel templateModel, IEbSpreadManager spreadManager,
			ISpreadContainer spreadContainer, IFormView formView) {
		long modelId = templateModel.getTemplateBaseInfo().getModelID();
		long templateId = templateModel.getTemplateBaseInfo().getId();
		String currLang = TemplateMultiLangHelper.getCurrLang();
		Map<String,Map<String,String>> multiLangMap = Collections.emptyMap();
	    // Preview reads the pending map from the parent view's page cache, and a selected language
	    // there overrides the current one.
	    if (spreadManager.getIsPreview()) {
	    	String cache = formView.getParentView().getPageCache().get("multi_lang_update_key");
	    	if(StringUtils.isNotBlank(cache)) {
	    		multiLangMap = (Map<String,Map<String,String>>) SerializationUtils.deSerializeFromBase64(cache);
	    	}
	    	String selectedLang = formView.getParentView().getPageCache().get("selected_lang");
			if(StringUtils.isNotBlank(selectedLang)){
				currLang = selectedLang;
			}
		}else{
			//根据点位加载数据，点位相同则覆盖
			DynamicObjectCollection dataList = TemplateMultiLangDao.getInstance().queryByLang(modelId, templateId, currLang);
			if(CollectionUtils.isNotEmpty(dataList)) {
				multiLangMap = new HashMap<>(dataList.size());
				Map<String, String> langMap;
				for (DynamicObject dyObj : dataList) {
					String cell = dyObj.getString("cell");
					langMap = multiLangMap.computeIfAbsent(cell, k -> new HashMap<>(1));
					langMap.put(dyObj.getString("langnumber"), dyObj.getString("content"));
				}
			}
		}
        // The helper gives the texts keyed by their positions after the deletions.
        Map<String, Map<String, String>> newMultiLangMap = TemplateMultiLangHelper.updateMultiLangMap(multiLangMap, templateModel, spreadManager);
        if(MapUtils.isNotEmpty(newMultiLangMap)){
			List<Map<String, Object>> parameters = new ArrayList<>(newMultiLangMap.size());
			Map<String, Object> valMap;
			for(Map.Entry<String, Map<String, String>> entry : newMultiLangMap.entrySet()){
				String cell = entry.getKey();
				if(MapUtils.isNotEmpty(entry.getValue())){
					Map<String,String> langMap = entry.getValue();
					String content;
					// Falls back to the "zh_CN" text, e.g. for en_US when only Chinese is stored;
					// no text at all writes an empty string.
					if (!langMap.containsKey(currLang)) {
						content = langMap.get("zh_CN");// 缺省取中文
					}else{
						content = langMap.get(currLang);
					}
					if(content == null){
						content = "";
					}
					// Range keys such as "B3:B5" are written to their top-left cell only.
					if(cell.contains(":")) {
						cell = cell.substring(0, cell.indexOf(":"));
					}
					// The point's y is used as the row and x as the column of the cell update.
					Point point = ExcelUtils.pos2Point(cell);
					valMap = new HashMap<>();
					valMap.put(SpreadProperties.UpdataValueMethod.R.k(), point.y);
					valMap.put(SpreadProperties.UpdataValueMethod.C.k(), point.x);
					valMap.put(SpreadProperties.UpdataValueMethod.V.k(), content);
					parameters.add(valMap);
				}
			}
			// All texts go to the table in one update call.
			spreadContainer.updateCellValue(parameters);
		}
	}
	public static boolean isOnSameLine(IMultiAreaSetting a1, IMultiAreaSetting a2, boolean isRow) {
		// Same-row or same-column test on two area settings, delegated to the template helper.
		return FixTemplateHelper.isOnSameLine(a1, a2, isRow);
	}

	/**
	 * 隐藏单元格超链接
	 */
	public static void hiddenTemplateHyperLink(List<IMultiAreaSetting> areaRanges, ISpreadContainer spreadContainer) {
		// Empty area lists or no container leave every cell unchanged.
		if (CollectionUtils.isEmpty(areaRanges) || spreadContainer == null) {
			return;
		}

		List<ECell> eCells = new ArrayList<>(16);
		for (IMultiAreaSetting areaRange : areaRanges) {
			// Hyperlink positions are relative to the area's data start, so this point offsets
			// them to absolute cells.
			Point absolutePosPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaRange.getAreaRange(), areaRange.getStartPosition());
			Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkInfo = areaRange.getCellHyperLinkMap();
			if (cellHyperLinkInfo == null || cellHyperLinkInfo.size() <= 0) {
				continue;
			}
			ISheet areaSheet = areaRange.getAreaSheet();
			for (Map.Entry<String, Set<CellHyperLinkPOJO>> entry : cellHyperLinkInfo.entrySet()) {
				Set<CellHyperLinkPOJO> value = entry.getValue();
				if (CollectionUtils.isNotEmpty(value)) {
					for (CellHyperLinkPOJO pojo : value) {
						ECell eCell = areaSheet.getECell(pojo.getR() + absolutePosPoint.y, pojo.getC() + absolutePosPoint.x);
						// The value is nulled on the area sheet's own cell object as well as being
						// queued for the table.
						eCell.setValue(null);
						eCells.add(eCell);
					}
				}
			}
		}
		// Sent as one update, and only if at least one hyperlink cell was found.
		if (CollectionUtils.isNotEmpty(eCells)) {
			spreadContainer.updateCellValue2(eCells);
		}
	}
}
