package kd.epm.eb.formplugin.template.templateview;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.template.pojo.TemplateFormulaSettingOpenPojo;
import kd.epm.eb.common.template.pojo.TemplateFormulaSettingReturnPojo;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.SpreadAreaUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebBusiness.template.multilang.helper.TemplateFormulaSettingHelper;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.formplugin.template.templateview.lang.TemplateMultiLangHelper;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.CellHyperLinkPOJO;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

import org.apache.commons.collections4.CollectionUtils;

public class FixTemplateProcess extends AbstractSpreadPlugin implements ITemplateModelSupport, BeforeF7SelectListener, EbMembPerm, BgmdMainSubController, ISpreadRightClickSupport{

    private ITemplateModel templateModel = null;

    /**
     * 区域报表超链接设置
     * @param closedCallBackEvent
     */
	private void setRangeHyperLink(ClosedCallBackEvent closedCallBackEvent) {
        // Only a JSONObject result is handled. Any other close result leaves the sheet and the
        // cached template model untouched.
        Object template = closedCallBackEvent.getReturnData();
        if (template instanceof JSONObject){
            // The result is read for the keys "nu", "na" and "id". An empty map means nothing was
            // picked, so the method returns before any cell is styled or cached.
            LinkedHashMap<String,String> linkedHashMap = JSONObject.parseObject(template.toString(),LinkedHashMap.class);
            if (linkedHashMap.isEmpty()){
                return;
            }
            
            // The branch depends on whether the selection overlaps a configured area. With no
            // overlap, the link is kept in the model's outAreaHyperLink, keyed by the selection
            // rect. Otherwise it goes into the first overlapping area's cellHyperLinkMap.
            List<IMultiAreaSetting> areaSettings = FixTemplateProcessHelper.getListOverlapAreaRange(getSpreadSelector().getRect(), getTemplateModel().getAreaRanges());
            if (CollectionUtils.isEmpty(areaSettings)){
                String text = linkedHashMap.get("na");
                String rect = getSpreadSelector().getRect();
                CellArea e = new CellArea(rect);
                AreasStyle areasStyle = new AreasStyle();
                areasStyle.setRange(Collections.singletonList(e));
                areasStyle.setStyle(FixTemplateProcessHelper.getCellHyperLinkStyleInfo(false));
                getspreadContainer().setCellStyle(Collections.singletonList(areasStyle));

                List<ECell> cells = new ArrayList<>(16);
                // 加上前缀“报表联查：”，区分是否是报表联查--报表跳转
                String name = ResManager.loadResFormat("报表联查：%1", "FixTemplateProcess_64", "epm-eb-formplugin", text);
                // Every cell of the selected rect gets the same prefixed name. A 2x3 selection
                // yields 6 cells.
                for (int i=0; i<e.getRc(); i++){
                    for (int i1=0; i1<e.getCc(); i1++){
                        ECell cell = createCell(e.getR()+i, e.getC()+i1, name);
                        cells.add(cell);
                    }
                }

                // Existing out-of-area links whose rect overlaps the selection are dropped first,
                // so a cell never belongs to two out-of-area links. The keys come back as a
                // separate list, so removing them from the map while looping does not disturb the
                // iteration.
                List<String> curRactHyperLink = getCurRactHyperLink(getSpreadSelector(), getTemplateModel().getOutAreaHyperLink());
                if (CollectionUtils.isNotEmpty(curRactHyperLink)){
                    for (String s : curRactHyperLink) {
                        getTemplateModel().getOutAreaHyperLink().remove(s);
                    }

                }

                // A one-entry map merged with putAll. This replaces any link stored under exactly
                // the same rect.
                Map<String, Map<String, String>> outAreaHyperLink = new HashMap<>(16);
                Map<String, String> resultMap = new HashMap<>(16);
                resultMap.put("number", linkedHashMap.get("nu"));
                resultMap.put("name", name);
                outAreaHyperLink.put(rect, resultMap);
                getTemplateModel().getOutAreaHyperLink().putAll(outAreaHyperLink);
                // The link cells are locked and then given their display text.
                getspreadContainer().lockECells(cells);

                getspreadContainer().updateCellValue2(cells);
            } else {
                // Only the first overlapping area gets the link, even when the selection spans
                // several areas.
                IMultiAreaSetting areaSetting = areaSettings.get(0);
                ISheet areaSheet = areaSetting.getAreaSheet();
                // areaSheet为空，不进行后续操作
                if (areaSheet == null) {
                    // This returns before any cell is changed and before the model is cached.
                    return;
                }
                Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaSetting.getAreaRange(), areaSetting.getStartPosition());
                String text = "[" + linkedHashMap.get("nu") + " " + linkedHashMap.get("na") + "]";
                String rect = getSpreadSelector().getRect();
                CellArea e = new CellArea(rect);
                AreasStyle areasStyle = new AreasStyle();
                areasStyle.setRange(Collections.singletonList(e));
                areasStyle.setStyle(FixTemplateProcessHelper.getCellHyperLinkStyleInfo(false));
                getspreadContainer().setCellStyle(Collections.singletonList(areasStyle));
                List<ECell> cells = new ArrayList<>(16);
                Set<CellHyperLinkPOJO> hyperLinkCellList = new HashSet<>(16);
                for (int i=0; i<e.getRc(); i++){
                    for (int i1=0; i1<e.getCc(); i1++){
                        ECell cell = createCell(e.getR()+i, e.getC()+i1, text);
                        cell.setUserObject("templateId", linkedHashMap.get("id"));
                        cells.add(cell);
                        // Stored positions are relative to the area's absolute start (dataPoint).
                        // With a start at x=2, y=3, the sheet cell at row 5, column 4 is stored as
                        // r=2, c=2.
                        hyperLinkCellList.add(new CellHyperLinkPOJO(e.getR() + i- dataPoint.y, e.getC()+i1- dataPoint.x));
                    }
                }
                getspreadContainer().lockECells(cells);
                getspreadContainer().updateCellValue2(cells);

                // 设置模板超链接--报表跳转
                Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkInfo = areaSetting.getCellHyperLinkMap();
                // The key joins the displayed "[number name]" text with the template id. Links to
                // the same target under the same text share one entry.
                String key = text + linkedHashMap.get("id");
                if (cellHyperLinkInfo != null && cellHyperLinkInfo.size() != 0){
                    Iterator<Map.Entry<String, Set<CellHyperLinkPOJO>>> iterator = cellHyperLinkInfo.entrySet().iterator();
                    while (iterator.hasNext()){
                        Map.Entry<String, Set<CellHyperLinkPOJO>> next = iterator.next();
                        // Each cell belongs to at most one link key. The new cells are added under
                        // the matching key and removed from every other key.
                        if (next.getKey().equals(key)){
                            next.getValue().addAll(hyperLinkCellList);
                        } else {
                            // 其他key的cell组中移除当前设置的单元格
                            if (CollectionUtils.isNotEmpty(next.getValue())){
                                next.getValue().removeAll(hyperLinkCellList);
                                // 如value被设置为空，则移除原key-value数据
                                if (CollectionUtils.isEmpty(next.getValue())){
                                    // An entry emptied by the removal is dropped through the
                                    // iterator, which avoids a concurrent modification of the map
                                    // being walked.
                                    iterator.remove();
                                }
                            }
                        }
                    }
                    // This runs when no entry had the key yet. The new cell set becomes that key's
                    // value.
                    if (!cellHyperLinkInfo.containsKey(key)){
                        cellHyperLinkInfo.put(key,hyperLinkCellList);
                    }
                    areaSetting.setCellHyperLinkMap(cellHyperLinkInfo);
                } else {
                    Map<String, Set<CellHyperLinkPOJO>> temp = new HashMap<>(16);
                    temp.put(key, hyperLinkCellList);
                    areaSetting.setCellHyperLinkMap(temp);
                }
            }
            // The cache is refreshed for both branches, but only when neither early return was
            // taken.
            cacheTemplateModel();
        }
    }

    /**
     * 返回当前要操作的区域Value List
     * @param spreadSelector
     * @param outAreaHyperLink
     * @return
     */
    public List<String> getCurRactHyperLink(SpreadSelector spreadSelector, Map<String, Map<String, String>> outAreaHyperLink) {
        // Returns null, not an empty list, when there is no selector or no stored link. A null map
        // is not handled here.
        if (spreadSelector == null || outAreaHyperLink.isEmpty()){
            return null;
        }
        String rect = spreadSelector.getRect();

        return outAreaHyperLink.keySet().stream().filter(e -> ExcelUtils.isOverlap(rect, e)).collect(Collectors.toList());
    }

    /**
     * 单元格公式设置返回值处理
     * @param formulaMap
     * @param formulaDimMap
     */
    public void handleCellFormulaReturnValue(Map<String, String> formulaMap, Map<String, String> formulaDimMap) {
        // 反序列化公式设置返回信息
        TemplateFormulaSettingReturnPojo templateFormulaSettingReturnPojo = (TemplateFormulaSettingReturnPojo)SerializationUtils.deSerializeFromBase64(formulaMap.remove("templateFormulaSettingReturnPojo"));
        // 设置单元格信息
        TemplateFormulaUtil.getInstance().handleCellFormulaReturnValue(getSpreadSelector(), getspreadContainer(),
                getTemplateModel().getFormulaMap(), formulaMap, formulaDimMap);

        // 更新模板高级公式设置缓存
        TemplateFormulaSettingHelper.updateTemplateFormulaSettingContextCache(getPageCache(), templateFormulaSettingReturnPojo);

        // 清空当前内容
        if (Boolean.TRUE.equals(templateFormulaSettingReturnPojo.getClearBoolean())){
            TemplateFormulaSettingOpenPojo templateFormulaSettingOpenPojo = templateFormulaSettingReturnPojo.getTemplateFormulaSettingOpenPojo();
            if (templateFormulaSettingOpenPojo != null && templateFormulaSettingOpenPojo.getRectString() != null) {
                // Content is refreshed only for a ranged rect such as "A1:C3". The update is sent
                // for its top-left cell only. A single-cell rect without ':' gets no refresh.
                if (templateFormulaSettingOpenPojo.getRectString().contains(":")){
                    String rectString = templateFormulaSettingOpenPojo.getRectString();
                    Point point = ExcelUtils.pos2Point(rectString.split(":")[0]);
                    ECell cell = new ECell();
                    cell.setCol(point.x);
                    cell.setRow(point.y);
                    CellValueEvent cellValueEvent = new CellValueEvent(null, null, cell);
                    ITemplateModel templateModel = getTemplateModel();
                    new TemplateMultiLangHelper(templateModel.getModelId(), templateModel, getView()).updateCellContent(cellValueEvent);
                }
            }
        }
    }
	
    /**
     * 区域设置
     * @param selectedArea
     * @param templateModel
     */
	public void doAreaSetting(String selectedArea, ITemplateModel templateModel) {
		// 1. get Area Setting
        IMultiAreaSetting areaSetting = templateModel.getAreaRangeByArea(selectedArea);
		// Nothing happens unless the area is already registered in the model under this exact
		// range string.
		if (areaSetting == null)
			return;
        // 2. appendRowsCols
        appendRowsAndCols4SelectedArea(selectedArea, templateModel);
        // 3. set CellType
        setF7TypeOnCells(selectedArea, templateModel);
        // 4. set Row & Col Headers
        setRowColHeaders(selectedArea, templateModel);
        // 5. additional Styling on Area
        extraStylingOnArea(selectedArea, templateModel);

        this.templateModel = templateModel;
        cacheTemplateModel();
	}

    /**
	 * 批量设置成员后，相关更新
	 * @param newAreaSet
     * @param oldAreaRange
     */
	public void updateAreaAfterBatMembsSet(IMultiAreaSetting newAreaSet, String oldAreaRange) {
		// The model is re-read from the page so that later steps work on the current state.
		if(newAreaSet == null) return;
		
		this.templateModel = getTemplateModel();

		// 按“维度无属性数”来计算
		String newAreaRange = newAreaSet.getAreaRange();

		// Index 2 and index 3 are used as the end column and end row of the new range.
		int[] newRangeIndex = SpreadAreaUtil.getGreenIndex(newAreaRange);

		int rowDimSize = newAreaSet.getRowdims().size();
		int colDimSize = newAreaSet.getColdims().size();
		Map<String, List<PropertyObj>> propertyMap = newAreaSet.getDimPropertys();
		if (propertyMap != null) {
			rowDimSize += FixTemplateProcessHelper.getPropertyCount(propertyMap, newAreaSet.getRowdims());
			colDimSize += FixTemplateProcessHelper.getPropertyCount(propertyMap, newAreaSet.getColdims());
		}
		int x_end = newRangeIndex[2];
		int y_end = newRangeIndex[3];
		// 扩展后，不带属性字段的结束点
		int noDimX = x_end  - rowDimSize;
		// Each row dimension and each of its properties takes one column, and column dimensions
		// take rows the same way. With x_end=10, two row dimensions and one property, noDimX=7.
		int noDimY = y_end  - colDimSize;

		// 清除原有设置
		int colCount = getColumnCount();
		// The sheet size is read before the old area is cleared.
		int rowCount = getRowCount();
		clearAreaSetting(oldAreaRange);
		boolean needExtendSheet = x_end > colCount || y_end > rowCount;
		if (needExtendSheet) {
			// The sheet grows by the overshoot. With y_end=60 and 50 rows, 10 rows are added.
			int exRowNum = y_end - rowCount;
			int exColNum = x_end - colCount ;
			expendSheet(exRowNum, exColNum);
		}

		String noDimAreaStr = newAreaRange.split(":")[0] +":"+ ExcelUtils.xy2Pos(noDimX, noDimY);
		// The range is rewritten before the area is added, because doAreaSetting looks the area up
		// by this same string and returns early if it is not found.
		newAreaSet.setAreaRange(noDimAreaStr);
		templateModel.addAreaRange(newAreaSet);

		// 进行设置
        doAreaSetting(noDimAreaStr, templateModel);
		// update cells
		updateFixMemberCells(newAreaSet);
		// 缓存
		cacheTemplateModel();
		// 按实际区域结束设置proxy
		getspreadContainer().endProxy();
	}

    private void updateFixMemberCells(IMultiAreaSetting multiAreaSetting) {
        updateFixMemberCells(multiAreaSetting, false);
    }
	
	/**
	 * 更新区域的固定成员单元格
     * @param multiAreaSetting
     * @param needClearHyper boolean
	 */
	private void updateFixMemberCells(IMultiAreaSetting multiAreaSetting, boolean needClearHyper) {
		if(multiAreaSetting == null  || multiAreaSetting.getAreaSheet() == null)
		 		return;

		ISheet areaSheet = multiAreaSetting.getAreaSheet();
		List<ECell> f7Cells = new ArrayList<>(16);
		List<CellArea> spanInfo = new ArrayList<>(16);
		List<AreasStyle> areasStyles = new ArrayList<>(16);
		int spreadShowType = getSpreadShowType();
		// 区域绝对起始位置
        Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(multiAreaSetting.getAreaRange(), multiAreaSetting.getStartPosition());
		List<String> longDisplayDimNums = new ArrayList<>(16);

		// The data cell area marks where member headers end. Cells above and to the left of it get
		// the dimension style.
		CellArea dataCellArea = FixTemplateProcessHelper.getDataCellArea(multiAreaSetting.getAreaRange(), getTemplateModel());

		List<String> rowDims = multiAreaSetting.getRowdims();
		List<String> colDims = multiAreaSetting.getColdims();
		String[] areaRange = multiAreaSetting.getAreaRange().split(":");
		Point endPoint = ExcelUtils.pos2Point(areaRange[1]);

		int valueRowStart = dataPoint.y + colDims.size();
		int valueColStart = dataPoint.x + rowDims.size();
		int valueRowEnd = endPoint.y;
		int valueColEnd = endPoint.x;

        // 需要解锁的浮动单元格的行
        Set<Integer> restHyperLinkCellRow = new HashSet<>(16);

		// 浮动单元格处理
		if (dataPoint.x - multiAreaSetting.getRowHeaders().size() >= 0) {
			// This runs only when the row-header columns fit left of the area start. They span
			// from dataPoint.x minus the header count up to dataPoint.x - 1, over the rows down to
			// the area end. The float style is applied only inside the cached "areaRangeForFloat".
			Point point = new Point(dataPoint.x - 1, endPoint.y);
			String areaRangeForFloat = getPageCache().get("areaRangeForFloat");
			if(StringUtils.isNotEmpty(areaRangeForFloat)) {
				String area = ExcelUtils.xy2Pos(dataPoint.x - multiAreaSetting.getRowHeaders().size(), dataPoint.y)
				+":"+ ExcelUtils.xy2Pos(point.x, point.y);
				if(SpreadAreaUtil.isInArea(area, areaRangeForFloat)) {
					FixTemplateProcessHelper.getFloatCellStyleInfo(getspreadContainer(), Collections.singletonList(new CellArea(area)));
				}
			}
		}
		
		// Area cells hold coordinates relative to dataPoint and are shifted to sheet positions
		// below.
		areaSheet.iteratorECells(c -> {  
			if (c == null) return;
			ECell sheetCell = new ECell();
			// Property cells keep their stored value. Other fixed cells show their "name" user
			// object per the display type. Float cells get no value, and only their row is
			// recorded.
			if (!c.isFloatCell()) { // 非浮动单元
                if(!TemplateHelper.checkPropertyCell(c)){
                    if (c.hasUserObject())  // 配置区域，内容收集在user object
                        sheetCell.setUserObject(c.getUserObject());

                    String cellName = (String)c.getUserObject("name");
                    // 按显示类型设置单元格值
                    setCellValueByDisplayType(spreadShowType, sheetCell, cellName != null ? cellName : "", longDisplayDimNums);
                } else {
                    sheetCell.setValue(c.getValue());
                }
            } else {
                // 模板设置时，浮动单元格没有赋值，是因为每行浮动单元格样式可能不同，这里解锁单元格之后再次样式设置
                restHyperLinkCellRow.add(c.getRow());
            }

			sheetCell.setCol(c.getCol()+dataPoint.x);
			sheetCell.setRow(c.getRow()+dataPoint.y);
			// Cells carrying a templateId are left out of the value update, so their link text is
			// not overwritten.
			if(c.getUserObject("templateId") == null) {
                f7Cells.add(sheetCell);
			}

			AreasStyle areasStyle = new AreasStyle();
			if (c.getSpanInfo() != null){
                CellArea cellSpan = new CellArea(sheetCell.getRow(),sheetCell.getCol(),c.getSpanInfo().getRowcount(),c.getSpanInfo().getColcount());
				spanInfo.add(cellSpan);
				areasStyle.setRange(Collections.singletonList(cellSpan));
			} else {
                areasStyle.setRange(Collections.singletonList(new CellArea(sheetCell.getRow(), sheetCell.getCol(), 1, 1)));
			}
			if (c.getUserObject("templateId") != null){
			    // 模板超链接
			    areasStyle.setStyle(FixTemplateProcessHelper.getCellHyperLinkStyleInfo(false));
            } else if (dataPoint.y + c.getRow() < dataCellArea.getR() && dataPoint.x + c.getCol() < dataCellArea.getC()) {
                // 维度成员区域的底色
                areasStyle.setStyle(FixTemplateProcessHelper.getDimensionCellStyleInfo(c.isFloatCell()));
            }
			areasStyles.add(areasStyle);
		});

		ISpreadContainer spreadContainer = getspreadContainer();
		// 超链接单元格样式设置
		List<CellArea> restCell = new ArrayList<>(16);
		// When needClearHyper is true, stored links are not reapplied. The one-argument overload
		// always passes false.
		if (!needClearHyper && multiAreaSetting.getCellHyperLinkMap() != null && multiAreaSetting.getCellHyperLinkMap().size() > 0){
			for (Map.Entry<String, Set<CellHyperLinkPOJO>> entry : multiAreaSetting.getCellHyperLinkMap().entrySet()) {
                if (CollectionUtils.isNotEmpty(entry.getValue())){
                    Set<CellHyperLinkPOJO> deleteCell = new HashSet<>(16);
                    for (CellHyperLinkPOJO cellHyperLinkPOJO : entry.getValue()) {
                        // 模板设置时，浮动单元格没有赋值，是因为每行浮动单元格样式可能不同，这里解锁单元格之后再次样式设置
                        if (CollectionUtils.isNotEmpty(restHyperLinkCellRow)){
                            if (!restHyperLinkCellRow.contains(cellHyperLinkPOJO.getR())){
                                setCellHyperlink(areaSheet, f7Cells, areasStyles, entry, cellHyperLinkPOJO, dataPoint);
                            } else {
                                // A link that sits on a float row is not reapplied. Its cell is
                                // queued for unlocking instead.
                                restCell.add(new CellArea(cellHyperLinkPOJO.getR() + dataPoint.y, cellHyperLinkPOJO.getC() + dataPoint.x, 1, 1));
                                deleteCell.add(cellHyperLinkPOJO);
                            }
                        } else {
                            setCellHyperlink(areaSheet, f7Cells, areasStyles, entry, cellHyperLinkPOJO, dataPoint);
                        }
                    }
                    // Links on float rows are removed from the area's own map, so they are gone
                    // from the model after this call.
                    entry.getValue().removeAll(deleteCell);
                }
			}
		}

		// Values are written first, then styles, then spans, then unlocks.
		if(!f7Cells.isEmpty()){
			spreadContainer.updateCellValue2(f7Cells);
		}
		if(!areasStyles.isEmpty()){
			spreadContainer.setCellStyle(areasStyles);
		}
		if(!spanInfo.isEmpty()){
			spreadContainer.setSpan(spanInfo);
		}
		if(CollectionUtils.isNotEmpty(restCell)){
			spreadContainer.unlockCells(restCell);
		}
	}
}
