package kd.epm.eb.formplugin.template.templateview;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.dimension.property.PropertyMemObj;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.style.HorizontalAlignEnum;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.DimPropertyHelper;

/**
 * Plugin for a fixed template. It marks header cells with dimension or property styles, writes
 * header titles, and expands an area to make room for its header rows and columns.
 */
public class FixTemplateProcess extends AbstractSpreadPlugin
    implements EbMembPerm, BeforeF7SelectListener, BgmdMainSubController, ISpreadRightClickSupport, ITemplateModelSupport {

    /**
     * Compared with the header type to tell property headers from dimension headers.
     */
    private static final String PROPERTY = "Property";
    /**
     * Overlap kinds returned by checkRowColOverlap, which decide whether whole sheet rows or
     * columns may be inserted.
     */
    private static final String ROW = "row";
    private static final String COL = "col";
    private static final String ROWCOL = "rowcol";

    private String actionType;

    /**
     * 设置维度格子F7类型
     */
    private void setF7TypeOnCells(String areaRange, ITemplateModel templateModel) {
        if (StringUtils.isEmpty(areaRange)) {
            return;
        }
        if (null == templateModel) {
            return;
        }
        IMultiAreaSetting setting = templateModel.getAreaRangeByArea(areaRange);
        if (setting == null) {
            return;
        }
        List<IHeaderInfo> rows = setting.getRowHeaders();
        List<IHeaderInfo> cols = setting.getColHeaders();
        Map<String, List<PropertyObj>> dimPropertys = setting.getDimPropertys();
        List<AreasStyle> cellStyles = new ArrayList<>(16);
        List<CellArea> cellAreas = new ArrayList<>(16);
        List<CellArea> floatCellAreas = new ArrayList<>(16);

        // The area range must have the form "start:end", or areas[1] is out of bounds.
        String[] areas = setting.getAreaRange().split(":");
        // numside is the count of header rows on top: column dimensions plus their properties.
        // colside is the count of header columns on the left: row dimensions plus their
        // properties.
        int numside = setting.getColdims().size();
        int colside = setting.getRowdims().size();
        if (dimPropertys != null) {
            numside += FixTemplateProcessHelper.getPropertyCount(dimPropertys, setting.getColdims());//行维度是列属性
            colside += FixTemplateProcessHelper.getPropertyCount(dimPropertys, setting.getRowdims());//行属性
        }
        Point endPoint = ExcelUtils.pos2Point(areas[1]);
        Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(setting.getAreaRange(), setting.getStartPosition());
        // Width of the top header block, that is, the columns to the right of the left header
        // block. Example: dataPoint.x 0, endPoint.x 5, colside 2 give 4. A negative result skips
        // the loop.
        int colCount = endPoint.x - dataPoint.x + 1 - colside;
        int rowCount = endPoint.y - dataPoint.y + 1 - numside;
        Map<String, Boolean> cellAreaMap = new LinkedHashMap<>();
        List<Boolean> rowPropertyFlags = new LinkedList<>();
        List<Boolean> colPropertyFlags = new LinkedList<>();

        for (IHeaderInfo hi : rows) {
            rowPropertyFlags.add(PROPERTY.equals(hi.getType()));
        }
        for (IHeaderInfo hi : cols) {
            colPropertyFlags.add(PROPERTY.equals(hi.getType()));
        }
        //按列
        for (int i = 0; i < numside; i++) {
            for (int j = 0; j < colCount; j++) {
                CellArea cellArea = new CellArea(dataPoint.y + i, dataPoint.x + colside + j, 1, 1);
                cellAreas.add(cellArea);
                if (i < colPropertyFlags.size()) {
                    String key = getCellAreaKey(cellArea);
                    cellAreaMap.put(key, colPropertyFlags.get(i));
                }

            }
        }
        //按行
        for (int i = 0; i < colside; i++) {
            for (int j = 0; j < rowCount; j++) {
                CellArea cellArea = new CellArea(dataPoint.y + numside + j, dataPoint.x + i, 1, 1);
                cellAreas.add(cellArea);
                if (i < rowPropertyFlags.size()) {
                    String key = getCellAreaKey(cellArea);
                    cellAreaMap.put(key, rowPropertyFlags.get(i));
                }
            }
        }
        if (!cellAreas.isEmpty()) {
            List<CellArea> dimCellAreas = new ArrayList<>(16);
            ISheet table = setting.getAreaSheet();
            cellAreas.forEach((c) -> {
                AreasStyle cellStyle = new AreasStyle();
                cellStyle.setRange(Lists.newArrayList(c));
                // Sheet cells are addressed relative to dataPoint, so the absolute row and column
                // are offset back.
                ECell cell = table.getECell(c.getR() - dataPoint.y, c.getC() - dataPoint.x);
                String key = getCellAreaKey(c);
                // Only cells flagged as non property headers get the dimension style and F7 list.
                // Cells with no flag, because they lie beyond the header info count, fall to the
                // property style.
                if (cellAreaMap.containsKey(key) && !cellAreaMap.get(key).booleanValue()) {
                    dimCellAreas.add(c);
                    if (cell != null && cell.isFloatCell()) {
                        floatCellAreas.add(c);
                    }
                    cellStyle.setStyle(FixTemplateProcessHelper.getDimensionCellStyleInfo(cell != null && cell.isFloatCell()));
                } else {
                    cellStyle.setStyle(FixTemplateProcessHelper.getPropertyCellStyleInfo());
                }
                cellStyles.add(cellStyle);
            });
            getspreadContainer().setCellStyle(cellStyles);
            cellAreas.removeAll(floatCellAreas);
            getspreadContainer().setFListCellArea(dimCellAreas, true, false);
        }
    }

    /**
     * The key is unique per cell position and size. A null area gives "".
     */
    private String getCellAreaKey(CellArea cellAreas) {
        String result = "";
        if (cellAreas != null) {
            result = String.format("%s_%s_%s_%s", cellAreas.getR(), cellAreas.getC(), cellAreas.getRc(), cellAreas.getCc());
        }
        return result;
    }

    /**
     * 额外 样式
     */
    private void extraStylingOnArea(String area, ITemplateModel templateModel) {
        if (StringUtils.isEmpty(area) || null == templateModel) {
            return;
        }
        CellStyleInfo cellStyleInfo = new CellStyleInfo();
        // Thin black borders on the data cells of the area.
        List<String> bls = Lists.newArrayList("thin");
        cellStyleInfo.setBls(bls);
        List<String> blc = Lists.newArrayList("black");
        cellStyleInfo.setBlc(blc);
        FixTemplateProcessHelper.setStylesOnDataCellArea(area, templateModel, getspreadContainer(), cellStyleInfo);
    }

    /**
     * 设置表头
     */
    private void setRowColHeaders(String area, ITemplateModel templateModel) {
        if (!StringUtils.isEmpty(area) && null != templateModel) {
            IMultiAreaSetting setting = templateModel.getAreaRangeByArea(area);
            if (setting == null) {
                return;
            }
            Map<String, List<PropertyObj>> dimPropertys = setting.getDimPropertys();
            List<String> cols = setting.getColdims();
            List<String> rows = setting.getRowdims();
            int numside = cols.size();
            int colside = rows.size();
            if (dimPropertys != null) {
                numside += FixTemplateProcessHelper.getPropertyCount(dimPropertys, setting.getColdims());// 行维度是列属性
                colside += FixTemplateProcessHelper.getPropertyCount(dimPropertys, setting.getRowdims());// 行属性
            }
            Point startPoint = FixTemplateProcessHelper.getAbsolutePosPoint(setting.getAreaRange(), setting.getStartPosition());
            List<ECell> updates = new ArrayList<>(16);
            //维度格和属性格混写独立处理掉。
            IDimension dim = null;
            int rowindex = startPoint.y;
            // Column dimension names go in the last column of the left header block, one row per
            // header position found by getDimAndPropPos.
            int colindex = startPoint.x + colside - 1;

            String lastTitleCellValue = null;
            for (String dimNumber : cols) {
                dim = getDimByNumber(dimNumber);
                if (dim != null) {
                    // The name of the last column dimension found is kept for the diagonal header.
                    lastTitleCellValue = dim.getName();
                    Map<String, Integer> curDimPropIndexes = new HashMap<>(16);
                    int curDimIndex = DimPropertyHelper.getDimAndPropPos(setting.getColHeaders(),
                        dimNumber,
                        curDimPropIndexes);
                    ECell dimCell = createCell(rowindex + curDimIndex, colindex, dim.getName());
                    updates.add(dimCell);
                    if (dimPropertys != null && dimPropertys.containsKey(dimNumber)) {
                        List<PropertyObj> dimPropertysList = dimPropertys.get(dimNumber);
                        for (PropertyObj property : dimPropertysList) {
                            Integer propIndex = curDimPropIndexes.get(property.getNumber());
                            if (propIndex != null) {
                                ECell propertyCell = createCell(rowindex + propIndex, colindex, property.getName());
                                String members = "";
                                if (property.getPropertyValueEntries() != null
                                    && property.getPropertyValueEntries().size() > 0) {
                                    // Only the first property value entry is stored as the member.
                                    members = ((PropertyMemObj) property.getPropertyValueEntries().get(0)).getNumber();
                                }
                                TemplateHelper.setPropertyCellUserObject(propertyCell, dimNumber, "",
                                    property.getNumber(), property.getName(), members);

                                updates.add(propertyCell);
                                ++rowindex;
                            }
                        }
                    }
                }
            }
            // Row dimension names go in the last header row, one column per header position. That
            // row and the column above cross at the corner cell.
            rowindex = startPoint.y + numside - 1;
            colindex = startPoint.x;
            ECell crossRowColCell = null;
            for (String dimNumber : rows) {
                dim = getDimByNumber(dimNumber);
                if (dim != null) {
                    Map<String, Integer> curDimPropIndexes = new HashMap<>(16);
                    int curDimIndex = DimPropertyHelper.getDimAndPropPos(setting.getRowHeaders(), dimNumber,
                        curDimPropIndexes);

                    ECell dimCell = createCell(rowindex, colindex + curDimIndex, dim.getName());
                    updates.add(dimCell);
                    // Keeps the rightmost row header cell. On a tie the first one found stays, and
                    // it becomes the diagonal corner cell.
                    if (crossRowColCell == null || crossRowColCell.getCol() < dimCell.getCol()) {
                        crossRowColCell = dimCell;
                    }

                    if (dimPropertys != null && dimPropertys.containsKey(dimNumber)) {
                        List<PropertyObj> dimPropertysList = dimPropertys.get(dimNumber);
                        for (PropertyObj property : dimPropertysList) {
                            Integer propIndex = curDimPropIndexes.get(property.getNumber());
                            if (propIndex != null) {
                                ECell propertyCell = createCell(rowindex, colindex + propIndex, property.getName());
                                String members = "";
                                if (property.getPropertyValueEntries() != null
                                    && property.getPropertyValueEntries().size() > 0) {
                                    members = ((PropertyMemObj) property.getPropertyValueEntries().get(0)).getNumber();
                                }
                                TemplateHelper.setPropertyCellUserObject(propertyCell, dimNumber, "",
                                    property.getNumber(), property.getName(), members);
                                updates.add(propertyCell);
                                if (crossRowColCell == null || crossRowColCell.getCol() < propertyCell.getCol()) {
                                    crossRowColCell = propertyCell;
                                }
                            }
                        }
                    }
                }
            }

            if (!updates.isEmpty()) {
                //斜线表头。

                if (crossRowColCell != null && lastTitleCellValue != null) {
                    // The diagonal header text is written into a cell already held in updates, so
                    // it must be set before updateCellValue2. Example: row header "Account" and
                    // last column dimension "Period" give "Account \ Period".
                    crossRowColCell.setValue(crossRowColCell.getValue() + " \\ " + lastTitleCellValue);
                }
                getspreadContainer().updateCellValue2(updates);
                AreasStyle cellStyle = new AreasStyle();
                List<CellArea> cellAreas = new ArrayList<>(16);
                CellStyleInfo cellStyleInfo = new CellStyleInfo();
                cellStyleInfo.setBkc("#66CDAA");
                cellStyleInfo.setHa(HorizontalAlignEnum.Center);
                // Green centered styling covers the vertical strip numside rows tall and the
                // horizontal strip colside columns wide. They meet at the diagonal header cell.
                CellArea colCell = new CellArea(startPoint.y, startPoint.x + colside - 1, numside, 1);
                CellArea rowCell = new CellArea(startPoint.y + numside - 1, startPoint.x, 1, colside);
                cellAreas.add(colCell);
                cellAreas.add(rowCell);
                cellStyle.setRange(cellAreas);
                cellStyle.setStyle(cellStyleInfo);
                getspreadContainer().setCellStyle(Lists.newArrayList(cellStyle));
            }
        }
        return;
    }

    private ECell createCell(int row, int col, String value) {
        ECell cell = new ECell();
        cell.setRowAndCol(row, col);
        cell.setValue(value);
        return cell;
    }

    /**
     * 延展维度区域
     */
    public void appendRowsAndCols4SelectedArea(String area, ITemplateModel templateModel) {
        if (templateModel == null || templateModel.getAreaRanges() == null) {
            return;
        }
        List<IMultiAreaSetting> areaSettings = templateModel.getAreaRanges();
        if (areaSettings != null) {
            areaSettings.forEach((rt) -> {
                if (rt.getAreaRange().equals(area)) {
                    String[] areas = rt.getAreaRange().split(":");
                    int numside = rt.getColdims().size();
                    int colside = rt.getRowdims().size();
                    Map<String, List<PropertyObj>> dimPropertys = rt.getDimPropertys();
                    if (dimPropertys != null) {
                        numside += FixTemplateProcessHelper.getPropertyCount(dimPropertys, rt.getColdims());
                        colside += FixTemplateProcessHelper.getPropertyCount(dimPropertys, rt.getRowdims());
                    }
                    Point startPoint = ExcelUtils.pos2Point(areas[0]);
                    Point endPoint = ExcelUtils.pos2Point(areas[1]);
                    Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(rt.getAreaRange(), rt.getStartPosition());
                    List<IMultiAreaSetting> others = new ArrayList<>(areaSettings);
                    // The overlap check only considers areas other than this one.
                    others.removeIf((e) -> e.getAreaRange().equals(area));
                    String overlapType = FixTemplateProcessHelper.checkRowColOverlap(area, others);
                    List<Integer> rowindexs = new ArrayList<>(16);
                    List<Integer> colindexs = new ArrayList<>(16);

                    // If another area shares rows with this one (overlap "row" or "rowcol"), no
                    // whole sheet rows are inserted, so that area is not shifted. Otherwise
                    // numside rows go right below the area: endPoint.y 9 and numside 2 give rows
                    // 10 and 11.
                    if (!ROW.equals(overlapType) && !ROWCOL.equals(overlapType)) {
                        for (int i = 0; i < numside; i++) {
                            rowindexs.add(endPoint.y + i + 1);
                        }
                    }
                    if (!COL.equals(overlapType) && !ROWCOL.equals(overlapType)) {
                        for (int i = 0; i < colside; i++) {
                            colindexs.add(endPoint.x + i + 1);
                        }
                    }
                    if (rowindexs.size() > 0 || colindexs.size() > 0) {
                        getspreadContainer().insertRowCol(rowindexs, colindexs, false);
                    }
                    // Columns from dataPoint.x are pushed right by colside, only within the area's
                    // rows, so the left header block gets free space.
                    CellArea datacell = new CellArea(startPoint.y, dataPoint.x, endPoint.y - startPoint.y + 1,
                        endPoint.x - dataPoint.x + 1);
                    getspreadContainer().fieldInsertRowCol(datacell, dataPoint.x, colside,
                        dataPoint.x, false);

                    // Row shift comes second. Its width adds colside because the column shift
                    // above has already widened the area by that many columns.
                    datacell = new CellArea(dataPoint.y, startPoint.x, endPoint.y - dataPoint.y + 1,
                        endPoint.x - startPoint.x + 1 + colside);
                    getspreadContainer().fieldInsertRowCol(datacell, dataPoint.y, numside,
                        dataPoint.y, true);
                    String oldAreaRange = rt.getAreaRange();
                    String newArea = FixTemplateProcessHelper.getExpendedAreaRange(rt.getAreaRange(), numside, colside);
                    rt.setAreaRange(newArea);
                    // When the range actually changed, cached property settings keyed by the old
                    // range are moved to the new one. This is skipped when actionType is
                    // "eb_floatsetting", since float setting does not support properties.
                    if (!oldAreaRange.equalsIgnoreCase(newArea) && !"eb_floatsetting".equals(this.actionType)) {
                        //如果是浮动设置 不支持属性
                        this.resetAreaPropertyCache(oldAreaRange, newArea);
                    }
                    // Other areas are found by newArea because rt already carries the expanded
                    // range. This must run after setAreaRange, or rt itself would be repositioned
                    // too. It runs only if whole sheet rows or columns were really inserted.
                    if (rowindexs.size() > 0 || colindexs.size() > 0) {
                        others = new ArrayList<>(areaSettings);
                        others.removeIf((e) -> e.getAreaRange().equals(newArea));
                        FixTemplateProcessHelper.rePositionAreaRanges(rowindexs, colindexs, others, false, getPageCache());
                    }
                    String[] newAreas = newArea.split(":");
                    Point newEndPoint = ExcelUtils.pos2Point(newAreas[1]);

                    // The selection spans from the original start to the expanded end.
                    getspreadContainer().setSelections(new CellArea(startPoint.y, startPoint.x,
                        newEndPoint.y - startPoint.y + 1, newEndPoint.x - startPoint.x + 1));
                }
            });
        }
        return;
    }

}
