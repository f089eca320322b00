/*
 * Static helpers for the fixed-template designer. They work on IMultiAreaSetting areas, each
 * holding a range "start:end", a start position given as "x:y" offsets from the range start, row
 * and column dimensions, float blocks, and a sheet whose origin is that start point.
 * insertDelRowCol sorts areas into edited, lower and right sets, edits sheets, ranges, float
 * offsets and hyperlinks, sends the indexes to the spread control, then shifts the other areas.
 * Float title caches in the page cache are keyed by range string, and they follow an area when
 * rePositionAreaRanges or the area-editing insertDelRowCol moves it. updateView fills the model's
 * dimension-view map, keyed by dimension number or by "number_areaStart".
 */
package kd.epm.eb.formplugin.template.templateview;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.template.FixTemplateHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportRowSeqMuliTextDto;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportTotalTitleMuliTextDto;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebSpread.util.DataAndJsonTranslator;
import kd.epm.eb.formplugin.template.templateview.lang.TemplateMultiLangHelper;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.BorderStyleEnum;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.style.HorizontalAlignEnum;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.CellHyperLinkPOJO;
import kd.epm.eb.spread.template.afix.multisetting.FixTemplateDynTitle;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting.FloatInfo;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.DimPropertyHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Package: kd.epm.eb.formplugin
 * @ClassName: FixTemplateProcessHelper
 * @Description: 固定模板Plugin方法类
 */
public class FixTemplateProcessHelper {
    /**
     * 打印service
     */
    private final static Log log = LogFactory.getLog(FixTemplateProcessHelper.class);
    /**
     * Result codes of checkRowColOverlap: the selection shares rows with some area, shares columns
     * with some area, or both.
     */
    public final static String ROW = "row";
    public final static String COL = "col";
    public final static String ROWCOL = "rowcol";

    /**
     * Delegates to FixTemplateHelper. Row and col are absolute sheet indexes here, as
     * getECellOnRowCol and hasFloatSettingOnRowCol pass them unchanged.
     */
    public static IMultiAreaSetting getAreaSettingOnRowCol(int row, int col, List<IMultiAreaSetting> areaSettings) {
        return FixTemplateHelper.getAreaSettingOnRowCol(row, col, areaSettings);
    }

    /**
     * Finds the area containing the absolute cell and reads that cell from the area's own sheet,
     * whose origin is the area's start point, not the range start. Example: a start point at
     * absolute (x=3, y=5) with row 7 and col 4 gives sheet row 2, column 1. Returns null when
     * there are no areas, no area contains the cell, or the area has no sheet.
     */
    public static ECell getECellOnRowCol(int row, int col, List<IMultiAreaSetting> areaSettings) {
        if (areaSettings == null || areaSettings.isEmpty()) {
            return null;
        }
        IMultiAreaSetting area = getAreaSettingOnRowCol(row, col, areaSettings);
        if (area == null || area.getAreaSheet() == null) {
            return null;
        }
        // If the start position cannot be resolved, the offset falls back to 0 and the absolute
        // indexes are used as sheet indexes.
        Point dataPoint = getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
        int areaRowIndex = row - (dataPoint == null ? 0 : dataPoint.y);
        int areaColIndex = col - (dataPoint == null ? 0 : dataPoint.x);
        // Cells above or left of the start point give negative sheet indexes and yield null
        // instead of a lookup.
        if (areaRowIndex >= 0 && areaColIndex >= 0) {
            return area.getAreaSheet().getECellNotAdd(areaRowIndex, areaColIndex);
        }
        return null;
    }

    /**
     * 传入区域范围，返回重合的区域范围列表
     *
     * @param tarArea     目标区域范围
     * @param sourceAreas 源区域范围列表
     * @return 和目标区域重叠的区域范围列表
     */
    public static List<IMultiAreaSetting> getListOverlapAreaRange(String tarArea, List<IMultiAreaSetting> sourceAreas) {
        // Returns null, not an empty list, for an empty target or no source areas. An empty list
        // means the inputs were usable but nothing overlapped, so callers must tell the two apart.
        if (StringUtils.isEmpty(tarArea) || sourceAreas == null || sourceAreas.isEmpty()) {
            return null;
        }
        // Overlapping areas are kept in the order of sourceAreas; each is tested against tarArea
        // with ExcelUtils.isOverlap.
        List<IMultiAreaSetting> areaSettings = new ArrayList<>(16);
        for (IMultiAreaSetting e : sourceAreas) {
            if (ExcelUtils.isOverlap(e.getAreaRange(), tarArea)) {
                areaSettings.add(e);
            }
        }
        return areaSettings;
    }

    /**
     * Same as getListOverlapAreaRange but for plain range strings. It also returns null for empty
     * input and an empty list for no overlap.
     */
    public static List<String> getListOverlapAreaRangeStr(String tarArea, List<String> sourceAreas) {
        if (StringUtils.isEmpty(tarArea) || sourceAreas == null || sourceAreas.isEmpty()) {
            return null;
        }
        List<String> areaSettings = new ArrayList<>(16);
        for (String e : sourceAreas) {
            if (ExcelUtils.isOverlap(e, tarArea)) {
                areaSettings.add(e);
            }
        }
        return areaSettings;
    }

    /**
     * 通过增加对应的行列扩展区域，返回扩展后的区域范围
     *
     * @param area     原区域
     * @param rowCount 增加的行数
     * @param colCount 增加的列数
     * @return rs_heo:e_heo
     */
    public static String getExpendedAreaRange(String area, int rowCount, int colCount) {
        // Keeps the start cell and moves only the end cell right by colCount and down by rowCount.
        // Example: an end point (x=3, y=4) with rowCount 2 and colCount 1 becomes (4, 6). A string
        // without exactly one colon returns null.
        if (area == null) {
            return null;
        }
        String[] areaRange = area.split(":");
        if (areaRange.length == 2) {
            Point endPoint = ExcelUtils.pos2Point(areaRange[1]);
            return areaRange[0] + ":" + ExcelUtils.xy2Pos(endPoint.x + colCount, endPoint.y + rowCount);
        }
        return null;
    }

    /**
     * 通过减少对应的行列收缩区域，返回收缩后的区域范围
     *
     * @param area     原区域
     * @param rowCount 减少的行数
     * @param colCount 减少的列数
     * @return rs_heo:e_heo
     */
    public static String getShrinkedAreaRange(String area, int rowCount, int colCount) {
        // Mirror of getExpendedAreaRange that pulls the end cell left and up. The result is not
        // compared with the start cell; validateArea can check it if needed.
        if (area == null) {
            return null;
        }
        String[] areaRange = area.split(":");
        if (areaRange.length == 2) {
            Point endPoint = ExcelUtils.pos2Point(areaRange[1]);
            return areaRange[0] + ":" + ExcelUtils.xy2Pos(endPoint.x - colCount, endPoint.y - rowCount);
        }
        return null;
    }


    /**
     * 重新计算区域范围，传入增加或删除的行列信息，批量调整增加或删除行/列情况时的数据
     *
     * @param rowindexs   行号列表
     * @param colindexs   列号列表
     * @param areaRanges  模板区域列表
     * @param isDeletion  是否是删除行列
     * @param pageCache   页面缓存
     */
    public static void rePositionAreaRanges(List<Integer> rowindexs,
                                            List<Integer> colindexs,
                                            List<IMultiAreaSetting> areaRanges,
                                            boolean isDeletion,
                                            IPageCache pageCache) {
        // With no areas the method returns before reading the page cache, so neither the float
        // title cache nor the multi-language cache is adjusted.
        if (areaRanges == null || areaRanges.isEmpty()) {
            return;
        }
        // Float total titles are cached as a Base64-serialized map from area range string to title
        // DTOs. Because the key is the range, every area whose range moves below must also move
        // its entry.
        String floatTotalTitleInfoStr = pageCache.get("templateAreaFloatTotalCache");
        Map<String, Set<FixReportTotalTitleMuliTextDto>> floatTotalTitleInfo;
        if (StringUtils.isNotEmpty(floatTotalTitleInfoStr)) {
            floatTotalTitleInfo = (Map<String, Set<FixReportTotalTitleMuliTextDto>>) SerializationUtils.deSerializeFromBase64(floatTotalTitleInfoStr);
        } else {
            floatTotalTitleInfo = new HashMap<>(16);
        }
        // Each corner moves on its own: for every index at or before the current corner value,
        // that corner shifts by one. Comparisons use the already shifted value, so index order
        // matters. Example: inserting rows [2, 10] into rows 5..12 moves the start to 6 and the
        // end to 14.
        for (IMultiAreaSetting area : areaRanges) {
            String[] startEndPos = area.getAreaRange().split(":");
            Point startPoint = ExcelUtils.pos2Point(startEndPos[0]);
            Point endPoint = ExcelUtils.pos2Point(startEndPos[1]);
            int sr = startPoint.y;
            int sc = startPoint.x;
            int er = endPoint.y;
            int ec = endPoint.x;
            if (rowindexs != null) {
                for (Integer i : rowindexs) {
                    if (isDeletion) {
                        sr = i <= sr ? sr - 1 : sr;
                        er = i <= er ? er - 1 : er;
                    } else {
                        sr = i <= sr ? sr + 1 : sr;
                        er = i <= er ? er + 1 : er;
                    }
                }
            }
            if (colindexs != null) {
                for (Integer i : colindexs) {
                    if (isDeletion) {
                        sc = i <= sc ? sc - 1 : sc;
                        ec = i <= ec ? ec - 1 : ec;
                    } else {
                        sc = i <= sc ? sc + 1 : sc;
                        ec = i <= ec ? ec + 1 : ec;
                    }
                }
            }
            // Areas whose four coordinates are unchanged keep both their range and their cache
            // entry untouched.
            if (sr == startPoint.y && sc == startPoint.x && er == endPoint.y && ec == endPoint.x) {
                continue;
            } else {
                String newRange = ExcelUtils.xy2Pos(sc, sr) + ":" + ExcelUtils.xy2Pos(ec, er);
                // Both the map key and each DTO's own arearange are rewritten to the new range. An
                // area with no cached titles leaves the map as it was, because remove finds
                // nothing.
                Set<FixReportTotalTitleMuliTextDto> fixReportTotalTitleMuliTextDtos =
                        floatTotalTitleInfo.remove(area.getAreaRange());
                if (CollectionUtils.isNotEmpty(fixReportTotalTitleMuliTextDtos)) {
                    for (FixReportTotalTitleMuliTextDto dto : fixReportTotalTitleMuliTextDtos) {
                        dto.setArearange(newRange);
                    }
                    floatTotalTitleInfo.put(newRange, fixReportTotalTitleMuliTextDtos);
                }
            }
            area.setAreaRange(ExcelUtils.xy2Pos(sc, sr) + ":" + ExcelUtils.xy2Pos(ec, er));
        }
        // The cache is written back even when no area moved, so it always ends up holding a
        // freshly serialized copy.
        pageCache.put("templateAreaFloatTotalCache",
                SerializationUtils.serializeToBase64(floatTotalTitleInfo));
        // 调整多语缓存中的行列信息
        TemplateMultiLangHelper.adjustMultiLangRowCol(rowindexs, true, !isDeletion, pageCache);
        TemplateMultiLangHelper.adjustMultiLangRowCol(colindexs, false, !isDeletion, pageCache);
    }

    /**
     * 通过区域范围和绝对位置信息，获取区域相关的相对坐标
     *
     * @param areaRange        区域范围
     * @param absolutePosition 绝对坐标
     * @return x:y
     */
    public static String getXYRelatedToAreaRange(String areaRange, String absolutePosition) {
        // Subtracts the area's start cell from the absolute cell and returns the difference as
        // "x:y". Example: area start (2, 3) and cell (5, 9) give "3:6". Cells before the area
        // start give negative parts. Returns null for empty input or a range without exactly one
        // colon.
        if (StringUtils.isEmpty(areaRange) || StringUtils.isEmpty(absolutePosition)) {
            return null;
        }
        String[] areaStartEndPos = areaRange.split(":");
        if (areaStartEndPos.length == 2) {
            Point areaStartPoint = ExcelUtils.pos2Point(areaStartEndPos[0]);
            Point absPoint = ExcelUtils.pos2Point(absolutePosition);
            // Left-to-right evaluation computes the x difference as an int before concatenation;
            // only the y difference needs parentheses.
            return absPoint.x - areaStartPoint.x + ":" + (absPoint.y - areaStartPoint.y);
        } else {
            return null;
        }
    }

    /**
     * 通过绝对位置信息，获取区域相关的数据点,绝对位置相对于数据起始点的位置
     *
     * @param multiAreaSetting 多区域设置信息
     * @param absolutePosition 绝对坐标
     * @return point(x,y)
     */
    public static Point absRelatedToAreaDataPoint(IMultiAreaSetting multiAreaSetting, String absolutePosition) {
        // Works in two steps: the offset from the range start, then minus the start position,
        // which is itself an offset from the range start. The result is relative to the start
        // point. Example: an offset "5:9" and start position "2:3" give Point(3, 6). A start
        // position without a colon fails in parseInt or the array index.
        if (multiAreaSetting == null || StringUtils.isEmpty(absolutePosition)) {
            return null;
        }
        String xyRelated = getXYRelatedToAreaRange(multiAreaSetting.getAreaRange(), absolutePosition);
        String xyStartPos = multiAreaSetting.getStartPosition();
        if (xyRelated == null || xyStartPos == null) {
            return null;
        }

        return new Point(Integer.parseInt(xyRelated.split(":")[0]) - Integer.parseInt(xyStartPos.split(":")[0]),
                Integer.parseInt(xyRelated.split(":")[1]) - Integer.parseInt(xyStartPos.split(":")[1]));
    }

    /**
     * Returns the absolute range of one float block. Column floats (floatOnWhere 1) span
     * Col_offset..ColEnd_offset across the column-header rows. Every other mode spans
     * Row_offset..RowEnd_offset across the row-header columns. FloatInfo offsets are relative to
     * the start point, so they are added to the start position before converting. A missing start
     * position, or an end that cannot be resolved, gives null.
     */
    public static String getFloatRange(IMultiAreaSetting areaSetting,
                                       MultiAreaSetting.FloatInfo floatInfo) {
        if (areaSetting == null || floatInfo == null) {
            return null;
        }
        String range = areaSetting.getAreaRange(); //d4:e20
        String startPosition = areaSetting.getStartPosition();//8:5
        Point startPoint;
        Point endPoint;
        int xStart = -1;
        int xEnd = -1;
        int yStart = -1;
        int yEnd = -1;
        if (kd.bos.util.StringUtils.isNotEmpty(startPosition)) { //8:5
            String[] startPositionSplit = startPosition.split(":");
            // Only mode 1 takes the column branch; 0, -1 and any other value fall to the row
            // branch.
            if (areaSetting.getFloatOnWhere() == 1) {
                // The header band height is the column dimension count plus the rows their
                // properties take. Example: start position "8:5", 2 column dimensions and no
                // properties give relative rows 5..6, and columns 8 + Col_offset through 8 +
                // ColEnd_offset.
                int coldims = areaSetting.getColdims().size();
                if (areaSetting.getDimPropertys() != null) {
                    coldims += getPropertyCount(areaSetting.getDimPropertys(), areaSetting.getColdims());
                }
                yStart = Integer.parseInt(startPositionSplit[1]);
                yEnd = Integer.parseInt(startPositionSplit[1]) + coldims - 1;

                xStart = Integer.parseInt(startPositionSplit[0]) + floatInfo.getCol_offset();
                // Column offsets are inclusive on both ends, as in the row branch below, which
                // adds RowEnd_offset without -1.
                xEnd = Integer.parseInt(startPositionSplit[0]) + floatInfo.getColEnd_offset();
                startPoint = getAbsolutePosPoint(range, xStart + ":" + yStart);
                endPoint = getAbsolutePosPoint(range, xEnd + ":" + yEnd);
                if (startPoint != null && endPoint != null) {
                    return ExcelUtils.xy2Pos(startPoint.x, startPoint.y) + ":" + ExcelUtils.xy2Pos(endPoint.x, endPoint.y);
                } else {
                    return null;
                }
            } else {
                // Row branch: the band width is the row dimension count plus property columns,
                // counted from the start x. Example: start "8:5", one row dimension and offsets
                // 2..4 give relative column 8 and rows 7..9 before conversion.
                int rowdims = areaSetting.getRowdims().size();
                if (areaSetting.getDimPropertys() != null) {
                    rowdims += getPropertyCount(areaSetting.getDimPropertys(), areaSetting.getRowdims());
                }
                xStart = Integer.parseInt(startPositionSplit[0]);
                xEnd = Integer.parseInt(startPositionSplit[0]) + rowdims - 1;

                yStart = Integer.parseInt(startPositionSplit[1]) + floatInfo.getRow_offset();
                yEnd = Integer.parseInt(startPositionSplit[1]) + floatInfo.getRowEnd_offset();
                startPoint = getAbsolutePosPoint(range, xStart + ":" + yStart);
                endPoint = getAbsolutePosPoint(range, xEnd + ":" + yEnd);
                if (startPoint != null && endPoint != null) {
                    return ExcelUtils.xy2Pos(startPoint.x, startPoint.y) + ":" + ExcelUtils.xy2Pos(endPoint.x, endPoint.y);
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Delegates to FixTemplateHelper. Callers here pass an "x:y" offset from the range start and
     * treat a null result as an unresolvable start position, skipping the area or falling back to
     * 0.
     */
    public static Point getAbsolutePosPoint(String areaRange, String relatedPosition) {
        return FixTemplateHelper.getAbsolutePosPoint(areaRange, relatedPosition);
    }

    /**
     * 根据传入的区域和数据起始点，计算有效的浮动范围，去除与数据行列相关的无效浮动行或列
     * @param areaSetting
     * @param propertyMap
     * @return
     */
    public static String getValidFloatRange(IMultiAreaSetting areaSetting,
                                            Map<String, List<PropertyObj>> propertyMap) {
        // Returns the block of row-header columns below the column-header rows, down to the
        // range's last row, which is where row float blocks can sit. Example: start position
        // "0:0", 2 column dimensions and 1 row dimension give a block that starts at relative
        // "0:2" and is one column wide.
        if (areaSetting == null || areaSetting.getStartPosition() == null || areaSetting.getAreaRange() == null) {
            return null;
        }
        String areaRange = areaSetting.getAreaRange();
        String[] startPosSplit = areaSetting.getStartPosition().split(":");
        String[] areaRangeSplit = areaRange.split(":");
        Point startPoint;
        Point endPoint;
        Point endPos = ExcelUtils.pos2Point(areaRangeSplit[1]);
        int startPos_x = Integer.parseInt(startPosSplit[0]);
        int startPos_y = Integer.parseInt(startPosSplit[1]);
        int rowSize = areaSetting.getRowdims().size();
        int colSize = areaSetting.getColdims().size();
        // With a null property map only the dimensions count; getPropertyCount adds the extra rows
        // or columns that dimension properties occupy.
        if (propertyMap != null) {
            rowSize += FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getRowdims());
            colSize += FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getColdims());
        }
        startPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaRange, startPos_x + ":" + (startPos_y + colSize));
        endPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaRange, (startPos_x +
                rowSize - 1) + ":" + endPos.y);
        // endPoint supplies only the column; the last row is taken directly from the range end.
        if (startPoint != null && endPoint != null) {
            return ExcelUtils.xy2Pos(startPoint.x, startPoint.y) + ":" + ExcelUtils.xy2Pos(endPoint.x, endPos.y);
        }else {
            return null;
        }
    }


    /**
     * 根据范围，查找与区域设置行列重叠的情况
     *
     * @param selectedArea 选择区域
     * @param areaSettings 区域设置表
     * @return 行重叠，列重叠，行列重叠
     */
    public static String checkRowColOverlap(String selectedArea, List<IMultiAreaSetting> areaSettings) {
        // Compares row spans and column spans separately with every area: rows overlap when
        // selStart.y <= areaEnd.y and selEnd.y >= areaStart.y, and columns likewise on x. The
        // flags collect across areas, so ROWCOL can come from one area sharing rows and another
        // sharing columns. Example: selection rows 2..3, columns 10..12 against an area at rows
        // 1..5, columns 1..4 gives ROW.
        if (StringUtils.isEmpty(selectedArea) || selectedArea.indexOf(":") < 0 || areaSettings == null || areaSettings.isEmpty()) {
            return null;
        }
        boolean rowOverlap = false;
        boolean colOverlap = false;
        String[] startEndPos = selectedArea.split(":");
        String[] tempStartEndPos = null;
        Point startPoint = ExcelUtils.pos2Point(startEndPos[0]);
        Point endPoint = ExcelUtils.pos2Point(startEndPos[1]);
        Point tempStartPoint;
        Point tempEndPoint;
        for (IMultiAreaSetting areaSetting : areaSettings) {
            if (areaSetting.getAreaRange() != null) {
                tempStartEndPos = areaSetting.getAreaRange().split(":");
                if (tempStartEndPos.length == 2) {
                    tempStartPoint = ExcelUtils.pos2Point(tempStartEndPos[0]);
                    tempEndPoint = ExcelUtils.pos2Point(tempStartEndPos[1]);
                    if (startPoint.y <= tempEndPoint.y && endPoint.y >= tempStartPoint.y) {
                        rowOverlap = true;
                    }
                    if (startPoint.x <= tempEndPoint.x && endPoint.x >= tempStartPoint.x) {
                        colOverlap = true;
                    }
                }
            }
        }
        // Null means the selection shares neither rows nor columns with any area. Null is also
        // returned early for empty input or a selection without a colon.
        return rowOverlap && colOverlap ? ROWCOL : rowOverlap ? ROW : colOverlap ? COL : null;
    }

    /**
     * 调用FixTemplateHelper中的方法
     *
     * @param areaSettings
     * @return
     */
    public static String checkRowColOverlapOnAreas(List<IMultiAreaSetting> areaSettings) {
        return FixTemplateHelper.checkRowColOverlapOnAreas(areaSettings);
    }

    /**
     * @param area 区域名称
     * @return boolean 是否是合法的区域
     */
    public static boolean validateArea(String area) {
        // A valid area is exactly "start:end" with the start neither right of nor below the end. A
        // single cell without a colon is invalid. Any exception from pos2Point is turned into
        // false rather than passed on.
        if (StringUtils.isEmpty(area.trim())) return false;
        String[] startEndPos = area.split(":");
        if (startEndPos.length == 2) {
            try {
                Point startPoint = ExcelUtils.pos2Point(startEndPos[0]);
                Point endPoint = ExcelUtils.pos2Point(startEndPos[1]);
                return startPoint.x <= endPoint.x && startPoint.y <= endPoint.y;
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * 判断起始位置是否合法，返回错误信息，为空时表示正确
     *
     * @param area          区域范围
     * @param startPosition 起始坐标位置
     * @return 校验错误信息，为空时表示正确
     */
    public static String validateAreaStartPosition(String area, String startPosition) {
        // Returns the message to show, or whatever checkPosValidata returns when the position is
        // valid. A thrown check is reported through its message, so callers get one string in both
        // cases.
        if (StringUtils.isEmpty(area)) {
            return ResManager.loadKDString("无效的数据区域。", "FixTemplateProcessHelper_0", "epm-eb-formplugin");
        } else if (StringUtils.isEmpty(startPosition)) {
            return ResManager.loadKDString("无效的起始单元格。", "FixTemplateProcessHelper_1", "epm-eb-formplugin");
        }
        String[] areaSplit = area.split(":");
        if (areaSplit.length != 2) {
            return ResManager.loadKDString("无效的数据区域。", "FixTemplateProcessHelper_0", "epm-eb-formplugin");
        }
        try {
            return ExcelUtils.checkPosValidata(areaSplit[0], areaSplit[1], startPosition);
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * 对区域进行排序
     *
     * @param areaSettings 数据区域设置信息
     */
    public static void sortAreas(List<IMultiAreaSetting> areaSettings) {
        FixTemplateHelper.sortAreas(areaSettings);
    }

    /**
     * 拷贝数据到新的sheet表中，拷贝条件可以是userobject中key的value
     *
     * @param source         赋值源
     * @param target         目标对象
     * @param userObjKey     userobject中key的名称
     * @param userObjVals    userobject中value的值
     * @param includeFloatCell 是否包含浮动单元格
     */
    public static void copyCellsByUserObject(ISheet source, ISheet target, String userObjKey,
                                             Set userObjVals, boolean includeFloatCell) {
        // Scans the source sheet's used rows and columns and copies value, user objects and float
        // flag into the same row and column of target. A cell is copied when it is a property cell
        // whose "dimnum" is in userObjVals, when its userObjKey value is in userObjVals, or when
        // it is a float cell and includeFloatCell is set.
        if (source == null || target == null || StringUtils.isEmpty(userObjKey) || userObjVals == null) {
            return;
        }
        ECell eCell;
        int maxCols = source.getRealMaxCols();
        int maxRows = source.getRealMaxRows();
        ECell targetCell;
        for (int r = 0; r < maxRows; r++) {
            for (int c = 0; c < maxCols; c++) {
                eCell = source.getECellNotAdd(r, c);
                if (eCell != null) {
                    Boolean isPropertyCell = DimPropertyHelper.checkPropertyCell(eCell);
                    String propertyDimNum = "";
                    if (eCell.getUserObject("dimnum") != null) {
                        propertyDimNum = eCell.getUserObject("dimnum").toString();
                    }
                    // 多参数化属性时根据维度number进行筛选
                    if ((isPropertyCell && userObjVals.contains(propertyDimNum))
                            || userObjVals.contains(eCell.getUserObject(userObjKey))
                            || (eCell.isFloatCell() && includeFloatCell)) {
                        // Matched cells are written at the same row and column in target. Target
                        // cells at unmatched positions are left as they were.
                        targetCell = target.getECell(r, c);
                        targetCell.setValue(eCell.getValue());
                        // User objects are copied only when the source has them, so a matched cell
                        // without any keeps whatever user objects the target cell already had.
                        if (eCell.hasUserObject()) {
                            targetCell.setUserObject(eCell.getUserObject());
                        }
                        targetCell.setFloatCell(eCell.isFloatCell());
                    }
                }
            }
        }
    }

    /**
     * 通过选中的区域范围信息，获取对应的数据区域
     *
     * @param selectedArea  区域范围，非绝对区域
     * @param templateModel 模板数据模型
     * @return 数据CellArea
     */
    public static CellArea getDataCellArea(String selectedArea, ITemplateModel templateModel) {
        // Builds the CellArea of pure data cells. From the start point it skips the header band
        // (column dimensions plus their property rows downwards, row dimensions plus their
        // property columns across) and runs to the range end. Example: start point (x=2, y=3), 1
        // row dimension, 2 column dimensions, end (6, 10) give row 5, column 3, 6 rows, 4 columns.
        IMultiAreaSetting areaSetting;
        // selectedArea is resolved through the model, so it must name an existing area, as callers
        // do by passing an area range. An unknown string gives null.
        areaSetting = templateModel.getAreaRangeByArea(selectedArea);
        if (areaSetting == null) {
            return null;
        }
        // 获取区域数据起始点的绝对坐标
        Point startPoint = getAbsolutePosPoint(areaSetting.getAreaRange(), areaSetting.getStartPosition());
        Point endPoint = ExcelUtils.pos2Point(areaSetting.getAreaRange().split(":")[1]);
        int dimRowCount = areaSetting.getColdims().size();
        int dimColCount = areaSetting.getRowdims().size();
        // 多参数化属性时获取属性占的行/列
        if (areaSetting.getDimPropertys() != null && areaSetting.getDimPropertys().size() > 0) {
            dimRowCount += getPropertyCount(areaSetting.getDimPropertys(), areaSetting.getColdims());
            dimColCount += getPropertyCount(areaSetting.getDimPropertys(), areaSetting.getRowdims());
        }
        // An unresolvable start position makes counting start at row and column 0.
        int y = startPoint == null ? 0 : startPoint.y;
        int dataRowStart = y + dimRowCount; // data area row start pos
        int x = startPoint == null ? 0 : startPoint.x;
        int dataColStart = x + dimColCount; // data area col start pos
        return new CellArea(dataRowStart, dataColStart, endPoint.y - dataRowStart + 1, endPoint.x - dataColStart + 1);
    }

    /**
     * 通过属性Map生成对应属性占的行/列数
     *
     * @param propertyMap 维度对应属性map
     * @param dims        对应属性
     * @return 属性占的行/列数
     */
    public static int getPropertyCount(Map<String, List<PropertyObj>> propertyMap, List<String> dims) {
        return FixTemplateHelper.getPropertyCount(propertyMap, dims);
    }

    /**
     * 初始化点击区域的表格样式
     *
     * @param selectedArea    区域范围
     * @param templateModel   数据模型
     * @param spreadContainer 表格控件
     */
    public static void setStylesOnDataCellArea(String selectedArea, ITemplateModel templateModel,
                                               ISpreadContainer spreadContainer, CellStyleInfo cellStyleInfo) {
        // Styles only the data cells, found through getDataCellArea; header cells keep their
        // existing style. Nothing is sent when any input is missing or the area is unknown.
        if (StringUtils.isEmpty(selectedArea) || templateModel == null || spreadContainer == null) {
            return;
        }
        IMultiAreaSetting areaSetting;
        areaSetting = templateModel.getAreaRangeByArea(selectedArea);
        if (areaSetting == null) {
            return;
        }
        CellArea dataCellArea = getDataCellArea(selectedArea, templateModel);
        if (dataCellArea != null) {
            AreasStyle areasStyle = new AreasStyle();
            areasStyle.setRange(Lists.newArrayList(dataCellArea));
            areasStyle.setStyle(cellStyleInfo);
            spreadContainer.setCellStyle(Lists.newArrayList(areasStyle));
        }
    }

    /**
     * 获取样式
     *
     * @param isFloatCell 是否是浮动单元格
     * @return CellStyleInfo
     */
    public static CellStyleInfo getDimensionCellStyleInfo(boolean isFloatCell) {
        // Dimension cells are left-aligned with format "@". Only the background colour depends on
        // isFloatCell.
        CellStyleInfo cellStyleInfo = new CellStyleInfo();
        cellStyleInfo.setHa(HorizontalAlignEnum.LEFT);
        if (isFloatCell) {
            cellStyleInfo.setBkc("#DBE5F1");
        } else {
            cellStyleInfo.setBkc("#66CDAA");
        }
        cellStyleInfo.setFm("@");
        return cellStyleInfo;
    }

    /**
     * 获取浮动格样式
     *
     * @param spreadContainer
     * @param ranges          地址列表
     */
    public static void getFloatCellStyleInfo(ISpreadContainer spreadContainer, List<Object> ranges) {
        // The styles are not returned here; the request sent to the spread control carries the
        // action name "getFloatStyle".
        spreadContainer.getRangeStyles(ranges, "0", "getFloatStyle");
    }

    /**
     * 更新浮动格样式
     *
     * @param templateModel
     * @param spreadContainer 表格控件
     * @param areaRangeForFloat 清除浮动的区域
     */
    public static void updateFloatCellStyle(Map<String, Map<String, Object>> floatStyle, ITemplateModel templateModel,
                                            ISpreadContainer spreadContainer, String areaRangeForFloat) {
        // For the area whose range equals areaRangeForFloat, it copies saved styles onto its
        // row-header cells. For header column i and each row below the column headers, it looks up
        // floatStyle at the cell rowHeaders.size() columns further left. If found, it styles cell
        // (y, point.x + i). Example: start x 5 and two row headers: i = 0 reads column 3 and
        // styles column 5.
        List<IMultiAreaSetting> areaSettings = templateModel.getAreaRanges();
        List<AreasStyle> areasStyles = new ArrayList<>(10);
        // Nothing is styled without a target range or saved styles. After the matching area is
        // handled, the loop stops, so at most one area is processed.
        if (StringUtils.isEmpty(areaRangeForFloat) || floatStyle == null || floatStyle.size() == 0) {
            return;
        }
        for (IMultiAreaSetting areaSetting : areaSettings) {
            if (areaRangeForFloat.equals(areaSetting.getAreaRange())) {
                int y ;
                int x ;
                String areaRange = areaSetting.getAreaRange();
                Point point = getAbsolutePosPoint(areaRange, areaSetting.getStartPosition());
                if (point == null)
                {
                    // An unresolvable start point ends the whole method without sending any style.
                    return;
                }
                List<IHeaderInfo> rowHeaders = areaSetting.getRowHeaders();
                String[] split = areaRange.split(":");
                Point endPoint = ExcelUtils.pos2Point(split[1]);
                for (int i = 0 ; i < rowHeaders.size(); i++ ){
                    // j starts at the column dimension count, which skips the column-header rows,
                    // and runs to the range's last row inclusive.
                    for (int j = areaSetting.getColdims().size(); j <= endPoint.y - point.y; j++ )
                    {
                        x = point.x - rowHeaders.size() + i;
                        y = point.y + j;
                        String area = ExcelUtils.xy2Pos(x, y);
                        Map<String, Object> styleMap = floatStyle.get(area);
                        if (styleMap != null){
                            AreasStyle areasStyle = new AreasStyle();
                            areasStyle.setRange(Collections.singletonList(new CellArea(y, point.x + i, 1, 1)));
                            CellStyleInfo cellStyleInfo = new CellStyleInfo();
                            cellStyleInfo.setHa(HorizontalAlignEnum.LEFT);
                            if (styleMap.get("backColor") != null)
                                cellStyleInfo.setBkc(String.valueOf(styleMap.get("backColor")));
                            if (styleMap.get("borderColor") != null)
                                cellStyleInfo.setBlc(Lists.newArrayList(String.valueOf(styleMap.get("borderColor"))));
                            if (styleMap.get("borderStyle") != null)
                                cellStyleInfo.setBls(Lists.newArrayList(BorderStyleEnum.getBorderStyleByIndex((int) styleMap.get("borderStyle")).getStyle()));
                            areasStyle.setStyle(cellStyleInfo);
                            areasStyles.add(areasStyle);
                        }

                    }
                }
                if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(areasStyles)){
                    spreadContainer.setCellStyle(areasStyles);
                }
                break;
            }
        }
    }

    /**
     * 获取超链接样式
     *
     * @param isReset 是否为重置
     * @return CellStyleInfo 样式信息
     */
    public static CellStyleInfo getCellHyperLinkStyleInfo(boolean isReset) {
        // Only the font colour is set: one value marks a hyperlink cell and the other, with
        // isReset, restores a plain cell. insertDelRowCol uses the reset form on cells where
        // inserted rows or columns now sit.
        CellStyleInfo cellStyleInfo = new CellStyleInfo();
        if (isReset) {
            cellStyleInfo.setFrc("#000000");
        } else {
            cellStyleInfo.setFrc("#0000FF");
        }
        return cellStyleInfo;
    }

    /**
     * 获取样式
     *
     * @return CellStyleInfo
     */
    public static CellStyleInfo getPropertyCellStyleInfo() {
        // Property header cells are centred, get a fixed fill and have setL(true).
        CellStyleInfo cellStyleInfo = new CellStyleInfo();
        cellStyleInfo.setHa(HorizontalAlignEnum.Center);
        cellStyleInfo.setBkc("#E6E6E6");
        cellStyleInfo.setL(true);
        return cellStyleInfo;
    }

    /**
     * 根据选择的区域和行列，判断是否存在浮动设置
     *
     * @param row          行
     * @param col          列
     * @param areaSettings 模板的数据区域设置
     * @return 是否存在浮动设置
     */
    public static boolean hasFloatSettingOnRowCol(int row, int col, List<IMultiAreaSetting> areaSettings) {
        // True when the absolute cell lies inside one of its area's float blocks. For row floats
        // (mode 0) its row offset from the start point must be within Row_offset..RowEnd_offset
        // inclusive. For column floats (mode 1) its column offset must be within
        // Col_offset..ColEnd_offset. Example: start row 5, block 2..4 and cell row 8 give offset
        // 3, so the result is true.
        IMultiAreaSetting multiAreaSetting = getAreaSettingOnRowCol(row, col, areaSettings);
        Point relatedPoint;
        // Areas in any other float mode return false without their float infos being read.
        if (multiAreaSetting != null
                && (multiAreaSetting.getFloatOnWhere() == 0 || multiAreaSetting.getFloatOnWhere() == 1)) {
            relatedPoint = absRelatedToAreaDataPoint(multiAreaSetting, ExcelUtils.xy2Pos(col, row));
            if (relatedPoint != null) {
                for (FloatInfo floatInfo : multiAreaSetting.getFloatInfos()) {
                    if (multiAreaSetting.getFloatOnWhere() == 0 && (relatedPoint.y >= floatInfo.getRow_offset()
                            && relatedPoint.y <= floatInfo.getRowEnd_offset())) {
                        return true;
                    }
                    if (multiAreaSetting.getFloatOnWhere() == 1 && (relatedPoint.x >= floatInfo.getCol_offset()
                            && relatedPoint.x <= floatInfo.getColEnd_offset())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * 针对当前的区域设置生成真实的ecell信息
     *
     * @param originCells    从json中获取的ECell信息
     * @param multiAreaSetting 数据区域
     * @return 真实的ECell信息，改变起始位置
     */
    public static List<ECell> getRealECells(List<ECell> originCells, IMultiAreaSetting multiAreaSetting) {
        // Resolves the area's start point and delegates. An unresolvable start position reaches
        // the overload as null and gives an empty list.
        List<ECell> eCells = new ArrayList<>(16);
        if (originCells == null || originCells.size() == 0) {
            return eCells;
        }
        Point startPoint = getAbsolutePosPoint(multiAreaSetting.getAreaRange(), multiAreaSetting.getStartPosition());
        eCells = getRealECells(originCells, startPoint);
        return eCells;
    }

    /**
     * 针对当前的区域设置生成真实的ecell信息
     *
     * @param originCells 从json中获取的ECell信息
     * @param startPoint 数据区域
     * @return 真实的ECell信息，改变起始位置
     */
    public static List<ECell> getRealECells(List<ECell> originCells, Point startPoint) {
        // Builds new ECell objects shifted by the start point, rows by y and columns by x, and
        // leaves the origin cells unmodified. Only value and user objects are carried over.
        // Example: a cell at (0, 1) with start (x=3, y=5) becomes row 5, column 4.
        List<ECell> eCells = new ArrayList<>(16);
        if (originCells == null || originCells.size() == 0||startPoint == null) {
            return eCells;
        }
        int startCol = startPoint.x;
        int startRow = startPoint.y;
        originCells.stream().forEach(cell -> {
            ECell c = new ECell();
            c.setRowAndCol(cell.getRow() + startRow, cell.getCol() + startCol);
            c.setValue(cell.getValue());
            if(cell.hasUserObject()){
                cell.getUserObject().entrySet().forEach(e -> c.setUserObject(e.getKey(), e.getValue()));
            }
            eCells.add(c);
        });

        return eCells;
    }


    /**
     * 批量/单次插入或删除指定的多行或多列
     *
     * @param indexes              指定删除行列的索引
     * @param isRow                是否是行操作
     * @param isInsert             是否是插入操作
     * @param areaSettings         模板的数据区域设置
     * @param spreadContainer      表格控件
     * @param needCheckTitle       是否需要判断保留标题、删除标题
     * @return 是否需要删除标题，为true时需要二次确认
     */
    public static Pair<Boolean, Map<String, String>> insertDelRowCol(ISpreadContainer spreadContainer,
                                                                                      List<Integer> indexes,
                                                                                      boolean isRow,
                                                                                      boolean isInsert,
                                                                                      List<IMultiAreaSetting> areaSettings,
                                                                                      boolean needCheckTitle,
                                                                                      IPageCache pageCache) {
        // The left value is true only when a selected area has dimension titles and confirmation
        // is required; in that case the spread and areas have not been changed yet. The right
        // value maps each shifted lower or right area's old range to its new one. Edited areas
        // re-key their own caches inside the inner insertDelRowCol and are not listed.
        Map<String, String> originToAdjusted = new HashMap<>(16);
        if (areaSettings != null && areaSettings.size() > 0 && indexes != null && indexes.size() > 0) {
            Set<IMultiAreaSetting> selectedAreas = new HashSet<>(16); // 要处理的区域
            Set<IMultiAreaSetting> bottomAreas = new HashSet<>(16); // 下方受影响的区域
            Set<IMultiAreaSetting> rightAreas = new HashSet<>(16); // 右方受影响的区域
            // The smallest index decides inserts; the largest decides whether a deletion lies
            // wholly above or left of an area.
            int maxSelectedIndex = indexes.get(0);
            int minSelectedIndex = indexes.get(0);
            for (Integer index : indexes) {
                if (index > maxSelectedIndex) {
                    maxSelectedIndex = index;
                } else if (index < minSelectedIndex) {
                    minSelectedIndex = index;
                }
            }
            for (IMultiAreaSetting areaSetting : areaSettings) {
                String[] areaStartEndPos = areaSetting.getAreaRange().split(":"); // 起始的单元格
                Point areaStartPoint = ExcelUtils.pos2Point(areaStartEndPos[0]);
                Point areaEndPoint = ExcelUtils.pos2Point(areaStartEndPos[1]);
                // Areas whose start position cannot be resolved are skipped: they are neither
                // edited nor shifted.
                Point dataPoint = getAbsolutePosPoint(areaSetting.getAreaRange(), areaSetting.getStartPosition());
                Map<String, List<PropertyObj>> propertyMap = areaSetting.getDimPropertys();
                if (dataPoint != null) {
                    // start..end is the header band in the operation's direction. For rows it is
                    // the column-dimension rows plus property rows from the start point; for
                    // columns it is the row-dimension columns. Example: start row 4, 2 column
                    // dimensions and 1 property row give rows 4..6.
                    int start = isRow ? dataPoint.y : dataPoint.x;
                    int end = start + (isRow ? areaSetting.getColdims().size() - 1 : areaSetting.getRowdims().size() - 1);
                    if (propertyMap != null) {
                        end += isRow ? getPropertyCount(propertyMap, areaSetting.getColdims())
                                : getPropertyCount(propertyMap, areaSetting.getRowdims());
                    }
                    if (isInsert) {
                        // Inserting strictly after the area's first row or column but inside the
                        // header band is refused. Inserting at the first row or column itself is
                        // allowed and moves the whole area.
                        if (minSelectedIndex > (isRow ? areaStartPoint.y : areaStartPoint.x)
                                && minSelectedIndex <= end) { // 不允许插入到维度到数据的过渡
                            throw new KDBizException(ResManager.loadKDString("数据区域开始位置与实际数据起始位置之间不允许增删行列。",
                                    "FixTemplateProcess_43", "epm-eb-formplugin"));
                        } else if (isRow) {
                            // An insert after the first row and up to the last row edits this
                            // area. An insert at or above the first row moves the whole area down.
                            // An insert below the area leaves it alone.
                            if (minSelectedIndex > areaStartPoint.y && minSelectedIndex <= areaEndPoint.y) {
                                selectedAreas.add(areaSetting);
                            } else if (minSelectedIndex <= areaStartPoint.y) { // 在区域上方时，影响到下方的坐标
                                bottomAreas.add(areaSetting);
                            }
                        } else {
                            // The column mirror: inside the area the area is edited, and at or
                            // left of its first column the whole area moves right.
                            if (minSelectedIndex > areaStartPoint.x && minSelectedIndex <= areaEndPoint.x) {
                                selectedAreas.add(areaSetting);
                            } else if (minSelectedIndex <= areaStartPoint.x) { // 在区域右方边时，影响到右侧的坐标
                                rightAreas.add(areaSetting);
                            }
                        }
                    } else { // 特殊处理删除
                        // 检查删除的行列中，是否含有维度和属性
                        for (Iterator<Integer> it = indexes.iterator(); it.hasNext(); ) {
                            Integer index = it.next();
                            if (index != null && (index < start || index > end)) {
                                /* adjust affect on bottom and right areas */
                                if (isRow) {
                                    if (index >= areaStartPoint.y && index <= areaEndPoint.y) {
                                        selectedAreas.add(areaSetting);
                                    } else if (maxSelectedIndex < areaStartPoint.y) {
                                        bottomAreas.add(areaSetting);
                                    }
                                } else {
                                    if (index >= areaStartPoint.x && index <= areaEndPoint.x) {
                                        selectedAreas.add(areaSetting);
                                    } else if (maxSelectedIndex < areaStartPoint.x) {
                                        rightAreas.add(areaSetting);
                                    }
                                }
                                continue;
                            }
                            /* 将空索引及受维度和属性影响的行列索引移除*/
                            it.remove();
                        }
                    }
                }
            }
            // The condition reduces to !isRow: only column operations, insert or delete, deal with
            // dimension titles.
            if ((isInsert && !isRow) || (!isInsert && !isRow)) {
                /* 如有维度标题，弹出确认弹窗 */
                if (needCheckTitle) {
                    if (checkConfirmDeleteTitle(selectedAreas)) {
                        spreadContainer.callbackAction("showConfirmDeleteTitle");
                        return Pair.of(true,originToAdjusted);
                    }
                } else {
                    // 无需确认时直接删除维度标题
                    deleteDynamicTitle(selectedAreas);
                }

            }
            // The inner call edits the selected areas and the spread. It returns false for an
            // empty index list, which can happen after all indexes were pruned as header rows or
            // columns. Then no area is shifted.
            if (!insertDelRowCol(spreadContainer, selectedAreas,
                    indexes, isInsert, isRow,pageCache)) {
                return Pair.of(false, originToAdjusted);
            }
            // Lower and right areas shift by the count of indexes left after pruning, and their
            // old-to-new ranges form the returned map.
            originToAdjusted.putAll(adjustAffectedAreas(bottomAreas, indexes, isInsert, isRow));
            originToAdjusted.putAll(adjustAffectedAreas(rightAreas, indexes, isInsert, isRow));
        } else {
            // With no areas or no indexes the spread is edited directly and an empty map is
            // returned.
            if (spreadContainer != null) {
                if (isInsert) {
                    spreadContainer.insertRowCol(isRow ? indexes : null, !isRow ? indexes : null, true);
                } else {
                    spreadContainer.deleteRowCol(isRow ? indexes : null, !isRow ? indexes : null);
                }
            }
        }
        return Pair.of(false, originToAdjusted);
    }

    /**
     * 区域多选点删除,删除所有维度标题
     *
     * @param selectedAreas
     */
    public static void deleteDynamicTitle(Set<IMultiAreaSetting> selectedAreas) {
        // Clears each area's title list in place, so getFixTemplateDynTitle must return a
        // non-null, modifiable list.
        for (IMultiAreaSetting selectedArea : selectedAreas) {
            selectedArea.getFixTemplateDynTitle().clear();
        }
    }

    /**
     * 区域多选点删除检查,是否拥有维度标题数据
     *
     * @param selectedAreas
     */
    public static boolean checkConfirmDeleteTitle(Set<IMultiAreaSetting> selectedAreas) {
        // Returns true as soon as one area has a non-empty title list; an empty set gives false.
        for (IMultiAreaSetting areaSetting : selectedAreas) {
            List<FixTemplateDynTitle> fixTemplateDynTitles = areaSetting.getFixTemplateDynTitle();
            if (CollectionUtils.isNotEmpty(fixTemplateDynTitles)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 插入或删除多行或多列
     *
     * @param areaSettings         数据区域设置
     * @param indexes              指定删除行列的索引
     * @param isInsert             是否插入
     * @param isRow                是否是行
     * @param pageCache
     */
    public static boolean insertDelRowCol(ISpreadContainer spreadContainer, Set<IMultiAreaSetting> areaSettings,
                                          List<Integer> indexes,
                                          boolean isInsert,
                                          boolean isRow,
                                          IPageCache pageCache) {
        // For each area it turns absolute indexes into offsets from the start point and edits the
        // area's sheet. It also resizes the range, updates float offsets and caches, then sends
        // the same absolute indexes to the spread once and moves the area's recorded hyperlinks.
        // Returns true once the spread has been edited.
        if (areaSettings == null || spreadContainer == null || indexes == null || indexes.isEmpty()) {
            return false;
        }

        int rowColIndex;
        // Keyed by the area's range after resizing, matching getAreaRange() in the hyperlink pass
        // below.
        Map<String, List<Integer>> areaInnerIndexMap = new HashMap<>(areaSettings.size());
        for (IMultiAreaSetting areaSetting : areaSettings) {
            List<Integer> innerIndexes = new LinkedList<>();
            String[] areaStartEndPos = areaSetting.getAreaRange().split(":"); // 起始的单元格
            Point areaStartPoint = ExcelUtils.pos2Point(areaStartEndPos[0]);
            Point areaEndPoint = ExcelUtils.pos2Point(areaStartEndPos[1]);
            int areaEndX = areaEndPoint.x;
            int areaEndY = areaEndPoint.y;
            // minIndex starts at the range end as an upper bound and ends as the smallest offset
            // seen; every insert goes in at that one position.
            int minIndex = isRow ? areaEndY : areaEndX;
            Point startPoint = getAbsolutePosPoint(areaSetting.getAreaRange(), areaSetting.getStartPosition());
            if (startPoint == null) {
                continue; // 过滤维度错误的区域
            }
            // realDataStart is the first cell past the header bands and is used only for the
            // keep-one-line check below.
            Point realDataStart = new Point(startPoint.x + areaSetting.getRowdims().size(),
                    startPoint.y + areaSetting.getColdims().size());
            Map<String, List<PropertyObj>> propertyMap = areaSetting.getDimPropertys();
            if (propertyMap != null && propertyMap.size() > 0) {
                realDataStart = new Point(realDataStart.x + getPropertyCount(propertyMap, areaSetting.getRowdims()),
                        realDataStart.y + getPropertyCount(propertyMap, areaSetting.getColdims()));
            }

            for (Integer index : indexes) {
                if (index == null) {
                    continue;
                }
                // For deletes, indexes past the area's last row or column are ignored; inserts
                // beyond the end are still counted.
                if (!isInsert &&
                        index > (isRow ? areaEndY : areaEndX)) { // 超过区域无法删除
                    continue;
                }
                // Indexes become offsets from the start point, which is also the sheet origin;
                // indexes before it are dropped. Example: start row 4 and index 7 give sheet row
                // 3.
                rowColIndex = isRow ? index - startPoint.y : index - startPoint.x;
                if (rowColIndex >= 0) {
                    if (rowColIndex <= minIndex) {
                        minIndex = rowColIndex;
                    }
                    innerIndexes.add(rowColIndex);
                }
            }
            if (innerIndexes.isEmpty()) {
                continue;
            }
            // A deletion must leave the range end at or after the first data row or column.
            // Example: data rows 6..8 with 3 deletions give 8 - 3 = 5 < 6 and throw; 2 deletions
            // give 6 and pass.
            if (!isInsert && (isRow && (areaEndY - innerIndexes.size() < realDataStart.y) ||
                    (!isRow && areaEndX - innerIndexes.size() < realDataStart.x))) { // 至少保留一行列
                throw new KDBizException(ResManager.loadKDString("请保留至少一行列数据单元格。",
                        "FixTemplateProcess_44", "epm-eb-formplugin"));
            }
            boolean copyBefore = false; // 浮动复制规则
            // Float offsets are kept only for row floats during row operations. copyBefore is set
            // when the insert point lies strictly inside a float block (after its first row,
            // before its last) and is passed to insertRow. Offsets and minIndex share the
            // start-point origin.
            if (isRow && areaSetting.getFloatOnWhere() == 0 && areaSetting.getFloatInfos() != null) {
                for (FloatInfo floatInfo : areaSetting.getFloatInfos()) {
                    if (floatInfo.getRow_offset() < minIndex
                            && floatInfo.getRowEnd_offset() > minIndex) {
                        copyBefore = true; // 在浮动起始行后插入行时，复制上行的情况
                    }
                }
                // Runs before the sheet edits and writes the title cache under the old range key;
                // the re-key further down must follow it.
                adjustFloatInfos(minIndex, innerIndexes.size(), isInsert, areaSetting.getFloatInfos(),
                         pageCache,areaSetting.getAreaRange());
            }
            ISheet sheet = areaSetting.getAreaSheet();
            // Each insert goes in at minIndex, so n inserts add n consecutive rows or columns
            // there whatever the other index values are. Deletes remove each listed offset in list
            // order. The range end moves by one per step.
            for (Integer index : innerIndexes) {
                if (index == null) {
                    continue;
                }
                if (isRow) {
                    if (isInsert) {
                        sheet.insertRow(minIndex, copyBefore);
                        areaEndY++;
                    } else {
                        sheet.delRow(index);
                        areaEndY--;
                    }

                } else {
                    if (isInsert) {
                        sheet.insertColumn(minIndex, false);
                        areaEndX++;
                    } else {
                        sheet.delColumn(index);
                        areaEndX--;
                    }

                }
            }

            // 更新区域范围及浮动标题缓存
            String areaRange = new RangeModel(areaStartPoint.x, areaEndX, areaStartPoint.y, areaEndY).toString();
            // The one-entry map moves the float title and row-sequence cache entries from the old
            // range to the new one.
            Map<String, String> adjustRange = new HashMap<>(1);
            adjustRange.put(areaSetting.getAreaRange(), areaRange);
            areaSetting.setAreaRange(areaRange);
            FixTemplateProcessHelper.adjustTitleInfoCache(adjustRange, pageCache);
            // A row-float area whose last float block was deleted drops to mode -1.
            // checkFloatMemberIsEmpty skips that mode and hasFloatSettingOnRowCol treats it as no
            // float.
            if (areaSetting.getFloatOnWhere() == 0
                    && (areaSetting.getFloatInfos() == null || areaSetting.getFloatInfos().isEmpty())) {
                areaSetting.setFloatOnWhere(-1);
            }
            areaInnerIndexMap.put(areaSetting.getAreaRange(), innerIndexes);
        }
        // The spread receives the original absolute indexes once, after every area sheet has been
        // edited.
        if (spreadContainer != null) {
            if (isInsert) {
                spreadContainer.insertRowCol(isRow ? indexes : null, !isRow ? indexes : null, true);
            } else {
                spreadContainer.deleteRowCol(isRow ? indexes : null, !isRow ? indexes : null);
            }
            // Hyperlinks are stored per area as offsets from the start point. An area is visited
            // only if it has links and at least one index fell inside it. The positions are
            // compared with min and max of all indexes, not only this area's.
            if (areaInnerIndexMap.size() > 0) {
                List<AreasStyle> resetCell = new ArrayList<>(16);
                List<ECell> eCells = new ArrayList<>(16);
                for (IMultiAreaSetting areaSetting : areaSettings) {
                    List<CellHyperLinkPOJO> deleteCell = new ArrayList<>(16);
                    List<CellHyperLinkPOJO> updateCell = new ArrayList<>(16);
                    Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkMap = areaSetting.getCellHyperLinkMap();
                    if (cellHyperLinkMap == null || cellHyperLinkMap.size() == 0) {
                        continue;
                    }
                    List<Integer> integers = areaInnerIndexMap.get(areaSetting.getAreaRange());
                    if (CollectionUtils.isEmpty(integers)) {
                        continue;
                    }
                    // min and max are absolute, so each link is compared through getR() plus start
                    // y, or getC() plus start x.
                    Integer max = Collections.max(indexes);
                    Integer min = Collections.min(indexes);
                    // 处理地址坐标
                    Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkInfo = areaSetting.getCellHyperLinkMap();
                    ISheet areaSheet = areaSetting.getAreaSheet();
                    Point absolutePosPoint = getAbsolutePosPoint(areaSetting.getAreaRange(), areaSetting.getStartPosition());
                    if (absolutePosPoint == null) {
                        continue;
                    }
                    // Every link at or after min is re-recorded count rows (or columns) later. A
                    // link whose old position falls within min..min+count-1 now has an inserted
                    // row or column there: that cell gets the reset font colour, and its value and
                    // "templateId" user object are cleared. Example: min 10, 2 inserts, link at
                    // 11: cell 11 is reset and the link moves to 13.
                    if (isInsert) {
                        for (Map.Entry<String, Set<CellHyperLinkPOJO>> entry : cellHyperLinkInfo.entrySet()) {
                            Set<CellHyperLinkPOJO> value = entry.getValue();
                            if (CollectionUtils.isNotEmpty(value)) {
                                for (CellHyperLinkPOJO cellHyperLinkPOJO : value) {
                                    if(isRow){
                                        if (cellHyperLinkPOJO.getR() + absolutePosPoint.y >= min) {
                                            if(cellHyperLinkPOJO.getR() + absolutePosPoint.y < min+indexes.size()){
                                                // 设置新行颜色，删除单元格数据
                                                AreasStyle areasStyle = new AreasStyle();
                                                areasStyle.setRange(Collections.singletonList(new CellArea(cellHyperLinkPOJO.getR()+absolutePosPoint.y, cellHyperLinkPOJO.getC()+absolutePosPoint.x, 1, 1)));
                                                areasStyle.setStyle(getCellHyperLinkStyleInfo(true));
                                                resetCell.add(areasStyle);
                                                if(areaSheet!=null){
                                                    ECell eCellNotAdd = areaSheet.getECellNotAdd(cellHyperLinkPOJO.getR()+absolutePosPoint.y, cellHyperLinkPOJO.getC()+absolutePosPoint.x);
                                                    if(eCellNotAdd!=null){
                                                        eCellNotAdd.setValue(null);
                                                        eCellNotAdd.removeUserObject("templateId");
                                                        eCells.add(eCellNotAdd);
                                                    }
                                                }
                                            }

                                            deleteCell.add(cellHyperLinkPOJO);
                                            CellHyperLinkPOJO cellHyperLinkPOJO1 = new CellHyperLinkPOJO(cellHyperLinkPOJO.getR() + indexes.size(), cellHyperLinkPOJO.getC());
                                            updateCell.add(cellHyperLinkPOJO1);
                                        }
                                    }else{
                                        if (cellHyperLinkPOJO.getC() + absolutePosPoint.x >= min) {
                                            if(cellHyperLinkPOJO.getC() + absolutePosPoint.x < min+indexes.size()){
                                                // 设置新列颜色，删除单元格数据
                                                AreasStyle areasStyle = new AreasStyle();
                                                areasStyle.setRange(Collections.singletonList(new CellArea(cellHyperLinkPOJO.getR()+absolutePosPoint.y, cellHyperLinkPOJO.getC()+absolutePosPoint.x, 1, 1)));
                                                areasStyle.setStyle(getCellHyperLinkStyleInfo(true));
                                                resetCell.add(areasStyle);
                                                if(areaSheet!=null){
                                                    ECell eCellNotAdd = areaSheet.getECellNotAdd(cellHyperLinkPOJO.getR()+absolutePosPoint.y, cellHyperLinkPOJO.getC()+absolutePosPoint.x);
                                                    if(eCellNotAdd!=null){
                                                        eCellNotAdd.setValue(null);
                                                        eCellNotAdd.removeUserObject("templateId");
                                                        eCells.add(eCellNotAdd);
                                                    }
                                                }
                                            }

                                            deleteCell.add(cellHyperLinkPOJO);
                                            CellHyperLinkPOJO cellHyperLinkPOJO1 = new CellHyperLinkPOJO(cellHyperLinkPOJO.getR(), cellHyperLinkPOJO.getC() + indexes.size());
                                            updateCell.add(cellHyperLinkPOJO1);
                                        }
                                    }
                                }
                            }
                            // The set is changed only after iterating it, so nothing is added or
                            // removed during the loop.
                            value.removeAll(deleteCell);
                            value.addAll(updateCell);
                            deleteCell.clear();
                            updateCell.clear();
                        }
                    } else {
                        // Links within min..max are dropped; links after max move back by the
                        // index count. Example: deleting rows 5 and 6 drops a link at 6 and moves
                        // a link at 9 to 7.
                        for (Map.Entry<String, Set<CellHyperLinkPOJO>> entry : cellHyperLinkInfo.entrySet()) {
                            Set<CellHyperLinkPOJO> value = entry.getValue();
                            if (CollectionUtils.isNotEmpty(value)) {
                                for (CellHyperLinkPOJO cellHyperLinkPOJO : value) {
                                    if(isRow){
                                        if (cellHyperLinkPOJO.getR() + absolutePosPoint.y >= min && cellHyperLinkPOJO.getR() + absolutePosPoint.y <= max) {
                                            deleteCell.add(cellHyperLinkPOJO);
                                        } else if (cellHyperLinkPOJO.getR() + absolutePosPoint.y > max) {
                                            CellHyperLinkPOJO cellHyperLinkPOJO1 = new CellHyperLinkPOJO(cellHyperLinkPOJO.getR() - indexes.size(), cellHyperLinkPOJO.getC());
                                            updateCell.add(cellHyperLinkPOJO1);
                                            deleteCell.add(cellHyperLinkPOJO);
                                        }
                                    }else{
                                        if (cellHyperLinkPOJO.getC() + absolutePosPoint.x >= min && cellHyperLinkPOJO.getC() + absolutePosPoint.x <= max) {
                                            deleteCell.add(cellHyperLinkPOJO);
                                        } else if (cellHyperLinkPOJO.getC() + absolutePosPoint.x > max) {
                                            CellHyperLinkPOJO cellHyperLinkPOJO1 = new CellHyperLinkPOJO(cellHyperLinkPOJO.getR(), cellHyperLinkPOJO.getC() - indexes.size());
                                            updateCell.add(cellHyperLinkPOJO1);
                                            deleteCell.add(cellHyperLinkPOJO);
                                        }
                                    }
                                }
                                value.removeAll(deleteCell);
                                value.addAll(updateCell);
                                deleteCell.clear();
                                updateCell.clear();
                            }
                        }
                    }
                }
                // The reset styles and cleared values of all areas are sent to the spread in one
                // call each.
                if(CollectionUtils.isNotEmpty(resetCell)){
                    spreadContainer.setCellStyle(resetCell);
                }
                if(CollectionUtils.isNotEmpty(eCells)){
                    spreadContainer.updateCellValue2(eCells);
                }
            }
        }
        return true;
    }

    /**
     * Shifts row float blocks, whose offsets are relative to the start point, for count rows
     * inserted or deleted at startIndex. It keeps the float total-title cache for areaRange in
     * step; a title belongs to a block when its rowstart equals the block's Row_offset.
     */
    private static void adjustFloatInfos(int startIndex,
                                         int count,
                                         boolean isInsert,
                                         List<FloatInfo> floatInfos,
                                         IPageCache pageCache,
                                         String areaRange) {
        if (floatInfos == null) {
            return;
        }
        // muliTextDtos starts empty and becomes the cached set for this area when one exists; that
        // set is edited in place and written back at the end.
        String cacheInfo = pageCache.get("templateAreaFloatTotalCache");
        Set<FixReportTotalTitleMuliTextDto> muliTextDtos = new HashSet<>(16);
        Set<FixReportTotalTitleMuliTextDto> removeDtos = new HashSet<>(16);
        Map<String, Set<FixReportTotalTitleMuliTextDto>> titleMap = new HashMap<>(16);
        if (StringUtils.isNotEmpty(cacheInfo)) {
            titleMap = (Map<String, Set<FixReportTotalTitleMuliTextDto>>) SerializationUtils.deSerializeFromBase64(cacheInfo);
            if (titleMap != null && !titleMap.isEmpty()) {
                muliTextDtos = titleMap.get(areaRange);
            }
        }
        for (Iterator<FloatInfo> iterator = floatInfos.iterator(); iterator.hasNext(); ) {
            FloatInfo floatInfo = iterator.next();
            // An insert before a block's first row shifts the block and its titles down by count.
            // An insert from its first to its last row only extends its end. Example: block 3..5
            // with 2 rows at 1 becomes 5..7; at 3 or 4 it becomes 3..7.
            if (isInsert) {
                if (startIndex < floatInfo.getRow_offset()) {
                    /* adjust offset of current floatinfo*/
                    if (CollectionUtils.isNotEmpty(muliTextDtos)) {
                        for (FixReportTotalTitleMuliTextDto muliTextDto : muliTextDtos) {
                            if(muliTextDto.getRowstart() == floatInfo.getRow_offset()) {
                                muliTextDto.setRowstart(muliTextDto.getRowstart() + count);
                            }
                        }
                    }
                    floatInfo.setRow_offset(floatInfo.getRow_offset() + count);
                    floatInfo.setRowEnd_offset(floatInfo.getRowEnd_offset() + count);
                } else if (startIndex >= floatInfo.getRow_offset() && startIndex <= floatInfo.getRowEnd_offset()) {
                    floatInfo.setRowEnd_offset(floatInfo.getRowEnd_offset() + count);
                }
            }
            else if (!isInsert) {
                // The deleted rows are treated as one run startIndex..startIndex+count-1.
                int endIndex = startIndex + count - 1;
                // Block 3..5 as example. Deleting 3..5 or more removes the block and its titles. A
                // run starting at 4 or 5 shrinks it. Deleting 1 row at 1 shifts it to 2..4. A run
                // starting past 5 does nothing. Any other overlap with the first row, such as
                // 2..4, throws.
                if (startIndex <= floatInfo.getRow_offset() && endIndex >= floatInfo.getRowEnd_offset()) {
                    iterator.remove();
                    if (CollectionUtils.isNotEmpty(muliTextDtos)) {
                        for (FixReportTotalTitleMuliTextDto muliTextDto : muliTextDtos) {
                            if(muliTextDto.getRowstart() == floatInfo.getRow_offset()) {
                                removeDtos.add(muliTextDto);
                            }
                        }
                    }
                } else if (startIndex > floatInfo.getRow_offset() && startIndex <= floatInfo.getRowEnd_offset()) {
                    // For a delete from inside a float to past its end, the end is clipped to
                    // the row before startIndex. Otherwise the float shrinks by count.
                    floatInfo.setRowEnd_offset(endIndex > floatInfo.getRowEnd_offset() ? startIndex - 1 : floatInfo.getRowEnd_offset() - count);
                } else if (startIndex < floatInfo.getRow_offset() && endIndex < floatInfo.getRow_offset())  {
                    if (CollectionUtils.isNotEmpty(muliTextDtos)) {
                        for (FixReportTotalTitleMuliTextDto muliTextDto : muliTextDtos) {
                            if(muliTextDto.getRowstart() == floatInfo.getRow_offset()) {
                                muliTextDto.setRowstart(muliTextDto.getRowstart() - count);
                            }
                        }
                    }
                    floatInfo.setRow_offset(floatInfo.getRow_offset() - count);
                    floatInfo.setRowEnd_offset(floatInfo.getRowEnd_offset() - count);
                }else if (startIndex > floatInfo.getRowEnd_offset()) {
                    // 删除位置在浮动范围之后，无需调整
                } else {
                    throw new KDBizException(ResManager.loadKDString("浮动起始位置单元格不允许删除。",
                            "FixTemplateProcess_45", "epm-eb-formplugin"));
                }
            }
        }
        // The cache is written only when the area already had cached titles. Titles of removed
        // blocks are dropped from the set before it is put back.
        if (CollectionUtils.isNotEmpty(muliTextDtos) && titleMap != null && !titleMap.isEmpty()) {
            if (CollectionUtils.isNotEmpty(removeDtos)) {
                muliTextDtos.removeAll(removeDtos);
            }
            titleMap.put(areaRange, muliTextDtos);
            pageCache.put(
                    "templateAreaFloatTotalCache",
                    SerializationUtils.serializeToBase64(titleMap)
            );
        }
    }

    /**
     * Moves whole areas by the number of indexes: down or right on insert, up or left on delete;
     * the index values are not used. Example: 2 inserted rows turn rows 5..9 into 7..11. Returns
     * old range to new range, the form adjustDimensionViews and adjustTitleInfoCache accept.
     * indexes must be non-null when areas are given.
     */
    public static Map<String, String> adjustAffectedAreas(Set<IMultiAreaSetting> areaSettings,
                                                          List<Integer> indexes,
                                                          boolean isInsert,
                                                          boolean isRow) {
        Map<String, String> originToAdjusted = new HashMap<>(16);
        if (areaSettings == null) {
            return originToAdjusted;
        }
        int size = isInsert ? indexes.size() : -indexes.size();
        for (IMultiAreaSetting areaSetting : areaSettings) {
            String[] areaStartEndPos = areaSetting.getAreaRange().split(":"); // 起始的单元格
            Point areaStartPoint = ExcelUtils.pos2Point(areaStartEndPos[0]);
            Point areaEndPoint = ExcelUtils.pos2Point(areaStartEndPos[1]);
            if (isRow) {
                int adjustedStartY = areaStartPoint.y + size;
                int adjustedEndY = areaEndPoint.y + size;
                RangeModel rangeModel = new RangeModel(areaStartPoint.x, areaEndPoint.x, adjustedStartY, adjustedEndY);
                originToAdjusted.put(areaSetting.getAreaRange(), rangeModel.toString());
                areaSetting.setAreaRange(rangeModel.toString());
            } else {
                int adjustedStartX = areaStartPoint.x + size;
                int adjustedEndX = areaEndPoint.x + size;
                RangeModel rangeModel = new RangeModel(adjustedStartX, adjustedEndX, areaStartPoint.y, areaEndPoint.y);
                originToAdjusted.put(areaSetting.getAreaRange(), rangeModel.toString());
                areaSetting.setAreaRange(rangeModel.toString());
            }
        }
        return originToAdjusted;
    }


    /**
     * Walks spreadJson.sheets.*.data.dataTable and collects one dataTable per sheet. A null JSON
     * gives an empty list; each sheet is expected to have a "data" object.
     */
    public static List<JSONObject> getDataTableFromSpreadjson(JSONObject spreadJson) {
        List<JSONObject> dataTables = new ArrayList<>(10);
        JSONObject sheet;
        JSONObject data;
        if (spreadJson != null) {
            JSONObject sheets = (JSONObject) spreadJson.get("sheets");
            for (Map.Entry<String, Object> entry : sheets.entrySet()) {
                sheet = (JSONObject) entry.getValue();
                data = (JSONObject) sheet.get("data");
                dataTables.add((JSONObject) data.get("dataTable"));
            }
        }
        return dataTables;
    }

    /**
     * function: 锁定处理浮动格
     *
     * @param templateModel 模板业务对象
     * @param spreadJson    表格序列化后的JSON信息
     */
    public static void setFloatLockInfo(ITemplateModel templateModel, JSONObject spreadJson) {
        // For each row-float area it reads the block's first row from the first dataTable. It
        // records in FloatInfo.lockCols the data column offsets (0 = first data column) whose
        // style has locked true. Old sets are cleared first, so a block with no locked cell ends
        // with null. Example: data columns starting at 4 with cells 4 and 6 locked give {0, 2}.
        if (!(templateModel instanceof FixTemplateModel)) {
            return;
        }
        FixTemplateModel fixTemplateModel = (FixTemplateModel) templateModel;
        List<JSONObject> dataTables = null;
        for (IMultiAreaSetting areaSetting : fixTemplateModel.getAreaRanges()) {
            if (areaSetting.getFloatOnWhere() != 0 || areaSetting.getFloatInfos() == null) {
                continue;
            }
            // The JSON is parsed lazily, once, and only if some area has row floats.
            if (dataTables == null) {
                dataTables = getDataTableFromSpreadjson(spreadJson);
            }
            if (dataTables.size() <= 0) {
                continue;
            }
            CellArea dataCellArea = getDataCellArea(areaSetting.getAreaRange(), templateModel);
            Point abs_dataStart = getAbsolutePosPoint(areaSetting.getAreaRange(), areaSetting.getStartPosition());
            if (dataCellArea == null || abs_dataStart == null) {
                continue;
            }
            JSONObject dataTable = dataTables.get(0);
            JSONObject jsonRow;
            JSONObject jsonCell;
            for (FloatInfo floatInfo : areaSetting.getFloatInfos()) {
                floatInfo.setLockCols(null);
                // dataTable rows are keyed by the absolute row number as a string: the start
                // point's row plus the block's first offset.
                jsonRow = dataTable.getJSONObject(String.valueOf(abs_dataStart.y + floatInfo.getRow_offset()));
                if (jsonRow == null) {
                    continue;
                }
                // getC() is the first data column, past the row-header columns, and getCc() is the
                // data column count.
                for (int i = 0; i < dataCellArea.getCc(); i++) {
                    jsonCell = jsonRow.getJSONObject(String.valueOf(dataCellArea.getC() + i));
                    if (jsonCell == null || jsonCell.getJSONObject("style") == null) {
                        continue;
                    }
                    if (Boolean.TRUE.equals(jsonCell.getJSONObject("style").getBoolean("locked"))) {
                        Set<Integer> lockCols = floatInfo.getLockCols();
                        if (lockCols == null) {
                            lockCols = new HashSet<>(16);
                            floatInfo.setLockCols(lockCols);
                        }
                        lockCols.add(i);
                    }
                }
            }
        }
    }

    /**
     * 获取视图key中的区域起始位置(视图key的格式为 维度number_区域起始位置)
     * @param viewKey
     * @return
     */
    public static String getAreaIndexFromViewKey(String viewKey) {
        // Returns the part between the first and second underscore. Example: "X_C4" gives "C4".
        // Keys without an underscore give null.
        if (isAreaViewKey(viewKey)) {
            return viewKey.split("_")[1];
        }
        return null;
    }

    /**
     * In this file keys without an underscore are stored for page and hidden dimensions. Keys of
     * the form "number_areaStart" are stored for per-area headers and area hidden dimensions.
     */
    public static boolean isAreaViewKey(String viewKey) {
        return viewKey != null && viewKey.contains("_");
    }


    /**
     * 使用模板中选择的区域信息，移除不在范围内的数据
     *
     * @return 是否对模板进行了数据移除
     */
    public static boolean removeInvalidDimensionViews(ITemplateModel templateModel) {
        // Drops per-area view keys whose area start no longer begins any area; with no areas at
        // all, every key containing an underscore goes. Keys without an underscore are never
        // removed. The model's map is changed in place and the result tells whether anything was
        // removed.
        if (!(templateModel instanceof FixTemplateModel)) {
            return false;
        }
        FixTemplateModel fixTemplateModel = (FixTemplateModel) templateModel;
        Map<String, Long> dimensionViews = fixTemplateModel.getDimemsionViews();
        if (dimensionViews != null && dimensionViews.size() > 0) {
            Set<String> areaIndexes = fixTemplateModel.getAreaRanges().stream()
                    .map(areaSetting -> areaSetting.getAreaRange().split(":")[0])
                    .collect(Collectors.toSet());
            Set<String> invalidKeys = new HashSet<>(16);
            if (areaIndexes.isEmpty()) {
                invalidKeys = dimensionViews.keySet().stream()
                        .filter(e -> e.contains("_")).collect(Collectors.toSet());
            } else {
                for (Map.Entry<String, Long> entry : dimensionViews.entrySet()) {
                    String viewKey = entry.getKey();
                    String areaIndex = getAreaIndexFromViewKey(viewKey);
                    if (areaIndex != null && !areaIndexes.contains(areaIndex)) {
                        invalidKeys.add(viewKey);
                    }
                }
            }
            for (String key : invalidKeys) {
                dimensionViews.remove(key);
            }
            return invalidKeys.size() > 0;
        }
        return false;
    }


    /**
     * 保存时保存维度和视图的信息
     *
     * @param templateModel     模板实体
     * @param modelCacheHelper  模型缓存服务
     * @return
     */
    public static StringBuilder updateView(ITemplateModel templateModel, IModelCacheHelper modelCacheHelper) {
        // Fills missing dimension views before saving, in order: hidden dimensions, page
        // dimensions, then per area the column headers, row headers and area hidden dimensions.
        // Dimensions already in the map are skipped, so existing entries are kept. Returns the
        // collected error text; an empty builder means every view was found.
        Map<String, Long> dimemsionViews = templateModel.getDimemsionViews();
        Long modelId = templateModel.getTemplateBaseInfo().getModelID();
        Long bizModel = templateModel.getTemplateBaseInfo().getBizModel();
        StringBuilder errmessage = new StringBuilder();
        //判断隐藏维设置的视图是否是最佳视图
        handleViewPointView(templateModel, modelCacheHelper, dimemsionViews, modelId, bizModel, errmessage);
        //判断页面维设置的视图是否是最佳视图
        handlePagePointView(templateModel, modelCacheHelper, dimemsionViews, modelId, bizModel, errmessage);
        for (IMultiAreaSetting areaRange : templateModel.getAreaRanges()) {
            List<String> errorDim = new ArrayList<>(16);
            // 判断列维视图是否为最佳视图
            errorDim.addAll(FixTemplateProcessHelper.handelEmptyColViewId(templateModel, modelCacheHelper, areaRange));
            // 判断行维的视图是否最佳视图
            errorDim.addAll(FixTemplateProcessHelper.handleEmptyViewIdRow(templateModel, modelCacheHelper, areaRange));
            // Area hidden dimensions use the key number_areaStart. getViewId gives the candidate;
            // if the member exists in some view, the view found by queryViewIdByMemberId replaces
            // it and a difference is logged. Dimensions left without a view are reported by name,
            // while page and hidden dimensions report numbers.
            List<IViewPointDimensionEntry> areaViewpointmembentry = areaRange.getAreaViewpointmembentry();
            for (IViewPointDimensionEntry entry : areaViewpointmembentry) {
                Dimension dimension = modelCacheHelper.getDimension(entry.getDimension().getNumber());
                if (View.NoViewDimNums.contains(entry.getDimension().getNumber())
                        || (CollectionUtils.isNotEmpty(dimemsionViews)
                        && dimemsionViews.containsKey(entry.getDimension().getNumber() + "_" + areaRange.getAreaRangeStart()))) {
                    continue;
                }
                //都为空视图查找最佳视图
                Long viewId = DimensionViewServiceHelper.getViewId(dimemsionViews,
                        templateModel.getTemplateBaseInfo().getDatasetID(),
                        entry.getDimension().getNumber(),
                        areaRange.getAreaRangeStart());
                Member memberByAnyView = modelCacheHelper.getMemberByAnyView(bizModel, entry.getDimension().getNumber(), entry.getMember().getNumber());
                if (memberByAnyView != null) {
                    //表头固定区单个成员单维度查找最佳视图
                    Long viewGroupByBusModelAndDimNumber = modelCacheHelper.getViewGroupByBusModelAndDimNumber(bizModel, dimension.getNumber());
                    Long search = DimensionViewServiceHelper.queryViewIdByMemberId(modelId, bizModel, dimension.getId(), viewGroupByBusModelAndDimNumber, Collections.singleton(memberByAnyView.getId()), viewId);
                    if (IDUtils.isNotNull(search)) {
                        if (!search.equals(viewId)) {
                            log.info("视图信息错误：{}", dimension.getNumber());
                        }
                        viewId = search;
                    }
                }
                if (IDUtils.isNotNull(viewId)) {
                    dimemsionViews.put(entry.getDimension().getNumber() + "_" + areaRange.getAreaRangeStart(), viewId);
                } else {
                    if (dimension != null) {
                        errorDim.add(dimension.getName());
                    }
                }
            }
            if (CollectionUtils.isNotEmpty(errorDim)) {
                errmessage.append(ResManager.loadResFormat("区域%1 维度[%2]", "FixTemplateProcessHelper_5", "epm-eb-formplugin",
                        areaRange.getAreaRange(), String.join(",", errorDim)));
            }
        }
        return errmessage;
    }

    /**
     * Entity, no-view dimensions and dimensions already mapped are skipped. Each member is looked
     * up by id first, then by number. The key is the dimension number alone, so with several
     * members each put overwrites the last and the final member's view stays.
     */
    public static void handlePagePointView(ITemplateModel templateModel, IModelCacheHelper modelCacheHelper,
                                            Map<String, Long> dimemsionViews, Long modelId, Long bizModel, StringBuilder errmessage) {
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        Set<String> errorDim = new HashSet<>(16);
        for (IPageDimensionEntry entry : pagemembentry) {
            if (View.NoViewDimNums.contains(entry.getDimension().getNumber())
                    || SysDimensionEnum.Entity.getNumber().equals(entry.getDimension().getNumber())
                    || (CollectionUtils.isNotEmpty(dimemsionViews) && dimemsionViews.containsKey(entry.getDimension().getNumber()))) {
                continue;
            }
            Dimension dimension = modelCacheHelper.getDimension(entry.getDimension().getNumber());
            for (IDimensionMember member : entry.getMembers()) {
                //都为空视图查找最佳视图
                Long viewId = DimensionViewServiceHelper.getViewId(dimemsionViews,
                        templateModel.getTemplateBaseInfo().getDatasetID(),
                        entry.getDimension().getNumber(),
                        null);
                Member memberByAnyView = null;
                if (IDUtils.isNotNull(member.getId())) {
                    memberByAnyView = modelCacheHelper.getMemberByAnyView(bizModel, entry.getDimension().getNumber(), member.getId());
                }
                if (memberByAnyView == null) {
                    memberByAnyView = modelCacheHelper.getMemberByAnyView(bizModel, entry.getDimension().getNumber(), member.getNumber());
                }
                if (memberByAnyView != null) {
                    //页面维度单个成员单维度查找最佳视图
                    Long viewGroupByBusModelAndDimNumber = modelCacheHelper.getViewGroupByBusModelAndDimNumber(bizModel, dimension.getNumber());
                    Long search = DimensionViewServiceHelper.queryViewIdByMemberId(modelId, bizModel, dimension.getId(), viewGroupByBusModelAndDimNumber, Collections.singleton(memberByAnyView.getId()), viewId);
                    if (IDUtils.isNotNull(search)) {
                        if (dimension != null && !search.equals(viewId)) {
                            log.info("视图信息错误：{}", dimension.getNumber());
                        }
                        viewId = search;
                    }
                }
                if (IDUtils.isNotNull(viewId)) {
                    dimemsionViews.put(entry.getDimension().getNumber(), viewId);
                } else {
                    if (dimension != null) {
                        errorDim.add(dimension.getNumber());
                    }
                }
            }
        }
        if (CollectionUtils.isNotEmpty(errorDim)) {
            errmessage.append(ResManager.loadResFormat("页面维[%1]", "FixTemplateProcessHelper_4", "epm-eb-formplugin", String.join(",", errorDim)));
        }
    }

    /**
     * Works like handlePagePointView, but Entity is not excluded and each entry has a single
     * member. Missing views are reported by dimension number under the hidden-dimension message.
     */
    public static void handleViewPointView(ITemplateModel templateModel, IModelCacheHelper modelCacheHelper,
                                            Map<String, Long> dimemsionViews, Long modelId, Long bizModel, StringBuilder errmessage) {
        List<IViewPointDimensionEntry> viewpointmembentry = templateModel.getViewpointmembentry();
        Set<String> errorDim = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(viewpointmembentry)) {
            for (IViewPointDimensionEntry viewPointDimensionEntry : viewpointmembentry) {
                Dimension dimension = modelCacheHelper.getDimension(viewPointDimensionEntry.getDimension().getNumber());
                // An unknown dimension number is skipped.
                if (dimension == null || View.NoViewDimNums.contains(dimension.getNumber())) {
                    continue;
                }
                IDimensionMember member = viewPointDimensionEntry.getMember();
                if (CollectionUtils.isNotEmpty(dimemsionViews)
                        && dimemsionViews.containsKey(dimension.getNumber())) {
                    continue;
                }
                //都为空视图查找最佳视图
                Long viewId = DimensionViewServiceHelper.getViewId(dimemsionViews, templateModel.getTemplateBaseInfo().getDatasetID(),
                        dimension.getNumber(), null);
                Member memberByAnyView = null;
                if (IDUtils.isNotNull(member.getId())) {
                    memberByAnyView = modelCacheHelper.getMemberByAnyView(bizModel, dimension.getNumber(), member.getId());
                }
                if (memberByAnyView == null) {
                    memberByAnyView = modelCacheHelper.getMemberByAnyView(bizModel, dimension.getNumber(), member.getNumber());

                }
                if (memberByAnyView != null) {
                    //隐藏维度单个成员单维度查找最佳视图
                    Long viewGroupByBusModelAndDimNumber = modelCacheHelper.getViewGroupByBusModelAndDimNumber(bizModel, dimension.getNumber());
                    Long search = DimensionViewServiceHelper.queryViewIdByMemberId(modelId, bizModel, dimension.getId(), viewGroupByBusModelAndDimNumber, Collections.singleton(memberByAnyView.getId()), viewId);
                    if (IDUtils.isNotNull(search)) {
                        if (dimension != null && !search.equals(viewId)) {
                            log.info("视图信息错误：{}", dimension.getNumber());
                        }
                        viewId = search;
                    }
                }
                if (IDUtils.isNotNull(viewId)) {
                    dimemsionViews.put(dimension.getNumber(), viewId);
                } else {
                    if (dimension != null) {
                        errorDim.add(dimension.getNumber());
                    }
                }
            }
        }
        if (CollectionUtils.isNotEmpty(errorDim)) {
            errmessage.append(ResManager.loadResFormat("隐藏维[%1]", "FixTemplateProcessHelper_3", "epm-eb-formplugin", String.join(",", errorDim)));
        }
    }

    /**
     * Column header k (the 1-based index) lives on sheet row k-1 from the start point. index is
     * bumped before any skip, so it tracks the header position even for skipped headers. Members
     * come from the "number" user object of each non-empty cell in that row. An error is reported
     * only when members were found but no view.
     */
    public static List<String> handelEmptyColViewId(ITemplateModel templateModel, IModelCacheHelper modelCacheHelper,
                                                    IMultiAreaSetting areaRange) {
        List<IHeaderInfo> colHeaders = areaRange.getColHeaders();
        int index = 0;
        List<String> errorViewDimemsionView = new ArrayList<>(16);
        Map<String, Long> dimemsionViews = templateModel.getDimemsionViews();
        for (IHeaderInfo headerInfo : colHeaders) {
            index++;
            String coldim = headerInfo.getNumber();
            if (View.NoViewDimNums.contains(coldim)) {
                continue;
            }
            //判断是否是参数维
            String type = headerInfo.getType();
            if ("Property".equals(type) ||
                    (CollectionUtils.isNotEmpty(dimemsionViews)
                            && dimemsionViews.containsKey(coldim + "_" + areaRange.getAreaRangeStart()))) {
                continue;
            }
            Dimension dimension = modelCacheHelper.getDimension(coldim);
            // 每次获取完列维的视图之后，进行重新计算
            Set<Long> set = new HashSet<>(16);
            //判读当前视图是否是最佳视图
            Long viewId = DimensionViewServiceHelper.
                    getViewId(dimemsionViews, templateModel.getTemplateBaseInfo().getDatasetID(),
                            coldim, areaRange.getAreaRangeStart());
            // The scan covers the sheet's used columns, including the row-header columns at the
            // left of each header row.
            int realMaxCols = areaRange.getAreaSheet().getRealMaxCols();
            Long bizModel = templateModel.getTemplateBaseInfo().getBizModel();
            for (int i = 0; i < realMaxCols; i++) {
                ECell eCellNotAdd = areaRange.getAreaSheet().getECellNotAdd(index - 1, i);
                if (eCellNotAdd != null && eCellNotAdd.getValue() != null) {
                    String number = (String) eCellNotAdd.getUserObject("number");
                    if (StringUtils.isNotEmpty(number)) {
                        Member memberByAnyView = modelCacheHelper.getMemberByAnyView(bizModel, dimension.getNumber(), number);
                        if (memberByAnyView != null) {
                            set.add(memberByAnyView.getId());
                        }
                    }
                }
            }
            if (CollectionUtils.isNotEmpty(set)) {
                Long viewGroupByBusModelAndDimNumber = modelCacheHelper.getViewGroupByBusModelAndDimNumber(templateModel.getTemplateBaseInfo().getBizModel(), dimension.getNumber());
                Long search = DimensionViewServiceHelper.queryViewIdByMemberId(templateModel.getTemplateBaseInfo().getModelID(), templateModel.getTemplateBaseInfo().getBizModel(), dimension.getId(), viewGroupByBusModelAndDimNumber, set, viewId);
                if (IDUtils.isNotNull(search)) {
                    if (!search.equals(viewId)) {
                        log.info("视图信息错误：{}", dimension.getNumber());
                    }
                    viewId = search;
                }
            }
            if (IDUtils.isNotNull(viewId)) {
                templateModel.getDimemsionViews().put(coldim + "_" + areaRange.getAreaRangeStart(), viewId);
            } else {
                if (CollectionUtils.isNotEmpty(set)) {
                    errorViewDimemsionView.add(dimension.getNumber());
                }
            }
        }
        return errorViewDimemsionView;
    }

    /**
     * Mirror for row headers: header k reads sheet column k-1 through getFixMemberId and adds
     * members listed in float partitions for this dimension through getFloatMemberId. Property
     * headers and mapped dimensions are skipped, and an empty member set gives no error.
     */
    public static List<String> handleEmptyViewIdRow(ITemplateModel templateModel,
                                                    IModelCacheHelper modelCacheHelper,
                                                    IMultiAreaSetting areaRange) {
        List<IHeaderInfo> rowHeaders = areaRange.getRowHeaders();
        int index = 0;
        List<String> errorViewDimemsionView = new ArrayList<>(16);
        Map<String, Long> dimemsionViews = templateModel.getDimemsionViews();
        for (IHeaderInfo headerInfo : rowHeaders) {
            index++;
            String rowdim = headerInfo.getNumber();
            if (View.NoViewDimNums.contains(rowdim)) {
                continue;
            }
            //判断是否是参数维
            String type = headerInfo.getType();
            if ("Property".equals(type)
                    || (CollectionUtils.isNotEmpty(dimemsionViews)
                    && dimemsionViews.containsKey(rowdim + "_" + areaRange.getAreaRangeStart()))) {
                continue;
            }
            //都为空进行最佳视图查找
            Long viewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(),
                    templateModel.getTemplateBaseInfo().getDatasetID(), rowdim, areaRange.getAreaRangeStart());
            List<FloatInfo> floatInfos = areaRange.getFloatInfos();
            Set<Long> set = new HashSet<>(16);
            Dimension dimension = modelCacheHelper.getDimension(rowdim);
            Long bizModel = templateModel.getTemplateBaseInfo().getBizModel();
            getFloatMemberId(bizModel, rowdim, floatInfos, set, modelCacheHelper);
            getFixMemberId(bizModel, areaRange, index, set, dimension, modelCacheHelper, viewId);
            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(set)) {
                Long viewGroupByBusModelAndDimNumber = modelCacheHelper.getViewGroupByBusModelAndDimNumber(templateModel.getTemplateBaseInfo().getBizModel(), rowdim);
                Long search = DimensionViewServiceHelper.queryViewIdByMemberId(templateModel.getTemplateBaseInfo().getModelID(), templateModel.getTemplateBaseInfo().getBizModel(), dimension.getId(), viewGroupByBusModelAndDimNumber, set, viewId);
                if (IDUtils.isNotNull(search)) {
                    if (!search.equals(viewId)) {
                        log.info("视图信息错误：{}", dimension.getNumber());
                    }
                    viewId = search;
                }
            }
            if (IDUtils.isNotNull(viewId)) {
                templateModel.getDimemsionViews().put(rowdim + "_" + areaRange.getAreaRangeStart(), viewId);
            } else {
                if (CollectionUtils.isNotEmpty(set)) {
                    errorViewDimemsionView.add(dimension.getNumber());
                }
            }
        }
        return errorViewDimemsionView;
    }

    /**
     * Collects the ids of members named by the "number" user object in column index-1 of the area
     * sheet, over all used rows. Numbers not found in any view are ignored.
     */
    public static void getFixMemberId(Long bizModel, IMultiAreaSetting areaRange, int index, Set<Long> set, Dimension dimension,
                                      IModelCacheHelper modelCacheHelper, Long viewId) {
        int realMaxRows = areaRange.getAreaSheet().getRealMaxRows();
        for (int i = 0; i < realMaxRows; i++) {
            ECell eCell = areaRange.getAreaSheet().getECell(i, index - 1);
            if (eCell != null && eCell.getValue() != null) {
                String number = (String) eCell.getUserObject("number");
                if (StringUtils.isNotEmpty(number)) {
                    Member memberByAnyView = modelCacheHelper.getMemberByAnyView(bizModel, dimension.getNumber(), number);
                    if (memberByAnyView != null) {
                        set.add(memberByAnyView.getId());
                    }
                }
            }
        }
    }

    /**
     * Adds ids of members of dimension rowdim listed in each float partition. Only entries typed
     * as plain members (RangeF7PropertyCataEnum.Member) or untyped are used; other range types are
     * skipped.
     */
    public static void getFloatMemberId(Long bizModel, String rowdim, List<FloatInfo> floatInfos,
                                        Set<Long> set, IModelCacheHelper modelCacheHelper) {
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(floatInfos)) {
            for (FloatInfo floatInfo : floatInfos) {
                List<IRowColDimensionEntry> rowColDimensionEntries = floatInfo.getPartition().getRowColDimensionEntries();
                for (IRowColDimensionEntry rowColDimensionEntry : rowColDimensionEntries) {
                    if (rowdim.equals(rowColDimensionEntry.getDimension().getNumber())) {
                        List<IDimensionMember> members = rowColDimensionEntry.getMembers();
                        for (IDimensionMember member : members) {
                            if (RangeF7PropertyCataEnum.Member.getIndex().equals(member.getType()) || StringUtils.isEmpty(member.getType())) {
                                Member memberByAnyView = modelCacheHelper.getMemberByAnyView(bizModel, rowColDimensionEntry.getDimension().getNumber(), member.getNumber());
                                if (memberByAnyView != null) {
                                    set.add(memberByAnyView.getId());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 调整dimemsionViews key中 区域坐标信息range,从OriginalRange变化为AfterChangedRange
     *
     * @param templateModel 模板实体
     * @param originToAdjustedRanges 变化前的最终区域范围与变化后最终区域范围对应的Map
     */
    public static void adjustDimensionViews(ITemplateModel templateModel, Map<String, String> originToAdjustedRanges) {
        // Re-keys per-area views after areas move. The change map is first reduced from full
        // ranges to start cells, since view keys hold only the start cell. Example: "B3:F9" to
        // "B5:F11" turns "X_B3" into "X_B5". A fresh map is built from the old keys, so one area
        // taking another's old start does not overwrite it.
        if (!(templateModel instanceof FixTemplateModel) || originToAdjustedRanges == null
                || originToAdjustedRanges.isEmpty()
                || templateModel.getDimemsionViews() == null || templateModel.getDimemsionViews().isEmpty()) {
            return;
        }
        Map<String, Long> refreshedViews = new HashMap<>(16);
        Map<String, Long> dimensionViews = templateModel.getDimemsionViews();
        Map<String, String> originToAdjustedAreaIndex = new HashMap<>(16);
        originToAdjustedRanges.forEach(
                (k, v) -> { String s = originToAdjustedAreaIndex.put(k.split(":")[0], v.split(":")[0]);});
        // 更新dimemsionViews中的区域信息
        for (Map.Entry<String, Long> entry : dimensionViews.entrySet()) {
            String viewKey = entry.getKey(); // 维度number_区域index
            String[] viewKeySplit = viewKey.split("_");
            // Keys without an underscore, or with an unchanged start, are copied over unchanged.
            if (viewKeySplit.length > 1){
                String dimNumber = viewKeySplit[0];
                String areaIndex = viewKeySplit[1];
                String adjustedAreaIndex = originToAdjustedAreaIndex.get(areaIndex);
                if (adjustedAreaIndex != null) {
                    refreshedViews.put(dimNumber + "_" + adjustedAreaIndex, entry.getValue());
                } else {
                    refreshedViews.put(viewKey, entry.getValue());
                }
            } else {
                refreshedViews.put(viewKey, entry.getValue());
            }
        }
        templateModel.setDimemsionViews(refreshedViews);
    }

    /**
     * 将已锁定和自动换行的单元格标记（用户对象）应用到区域的单元格上
     *
     * @param lockedCells 已锁定的单元格行列号信息
     * @param templateModel 模型对象
     */
    public static void applyLockedCells(List<Integer[]> lockedCells, List<Integer[]> wordWrapCells,
                                        ITemplateModel templateModel) {
        // Clears the "l" and "ww" flags on every cell of each area's sheet, then sets them again
        // from absolute [row, col] pairs inside the area. Pairs are shifted by the start point
        // into sheet coordinates and must fall within the sheet's used rows and columns. Example:
        // start (x=2, y=4) and locked [6, 3] mark sheet cell (2, 1).
        if (templateModel == null) {
            return;
        }
        for (IMultiAreaSetting multiAreaSetting : templateModel.getAreaRanges()) {
            Point dataAreaStart = getAbsolutePosPoint(multiAreaSetting.getAreaRange(), multiAreaSetting.getStartPosition());
            if (dataAreaStart == null) {
                continue;
            }
            String[] areaRangeStringArray = multiAreaSetting.getAreaRange().split(":");
            Point dataAreaEnd = ExcelUtils.pos2Point(areaRangeStringArray[1]);
            int rowStart = dataAreaStart.y;
            int rowEnd = dataAreaEnd.y;
            int colStart = dataAreaStart.x;
            int colEnd = dataAreaEnd.x;
            ISheet sheet = multiAreaSetting.getAreaSheet();
            // 清除锁定、自动换行标识
            sheet.iteratorECells(e -> {
                e.removeUserObject("l");
                e.removeUserObject("ww");
            });
            // The filter uses absolute bounds from the start point to the range end; the later
            // check keeps writes inside the sheet's used size.
            if (lockedCells != null && !lockedCells.isEmpty()) {
                List<Integer[]> rowCols = lockedCells.stream()
                        .filter(e -> e[0] >= rowStart && e[0] <= rowEnd && e[1] >= colStart && e[1] <= colEnd)
                        .collect(Collectors.toList());
                if (!rowCols.isEmpty()) {
                    int maxRow = sheet.getRealMaxRows();
                    int maxCol = sheet.getRealMaxCols();
                    for (Integer[] rowCol : rowCols) {
                        int r = rowCol[0] - rowStart;
                        int c = rowCol[1] - colStart;
                        if (r >= 0 && r < maxRow && c >= 0 && c < maxCol) {
                            sheet.getECell(r, c).setUserObject("l", true);
                        }
                    }
                }
            }
            if (wordWrapCells != null && !wordWrapCells.isEmpty()) {
                List<Integer[]> rowCols = wordWrapCells.stream()
                        .filter(e -> e[0] >= rowStart && e[0] <= rowEnd && e[1] >= colStart && e[1] <= colEnd)
                        .collect(Collectors.toList());
                if (!rowCols.isEmpty()) {
                    int maxRow = sheet.getRealMaxRows();
                    int maxCol = sheet.getRealMaxCols();
                    for (Integer[] rowCol : rowCols) {
                        int r = rowCol[0] - rowStart;
                        int c = rowCol[1] - colStart;
                        if (r >= 0 && r < maxRow && c >= 0 && c < maxCol) {
                            sheet.getECell(r, c).setUserObject("ww", true);
                        }
                    }
                }
            }
        }
    }

    /**
     * 预览时恢复组合信息
     * @param templateId 模板id
     * @param spreadSerial 表格序列化JSON字符串
     * @return 表格序列化JSON字符串
     */
    public static String replaceOutlineElements (Long templateId, String spreadSerial) {
        // Reads the template's saved "spreadserial" from eb_exportinfo and merges its outline
        // elements into the given serial. With no template id or no saved record the input is
        // returned unchanged.
        if (IDUtils.isNotNull(templateId)) {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_exportinfo", "spreadserial", new QFilter[]{new QFilter("template", "=", templateId)});
            if (dynamicObject != null) {
                String spreadSerialFromPreview = dynamicObject.getString("spreadserial");
                spreadSerial = DataAndJsonTranslator.replaceOutlineElements(spreadSerialFromPreview, spreadSerial);
            }
        }
        return spreadSerial;
    }
    /**
     * 判断模板界面是否存在组合
     * @param formView 模板界面
     * @param templateId 模板id
     */
    public static void templateHasOutLineElements(IFormView formView, Long templateId) {
        // If the saved export serial contains outline elements, the user is warned and the page
        // cache flag "resetOutLineInfo" is set to "true". Nothing happens without a template id or
        // a saved record.
        if (IDUtils.isNull(templateId)) {
            return;
        }
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_exportinfo", "spreadserial", new QFilter[]{new QFilter("template", "=", templateId)});
        if (dynamicObject != null) {
            String spreadSerialFromPreview = dynamicObject.getString("spreadserial");
            boolean result = DataAndJsonTranslator.templateHasOutLineElements(spreadSerialFromPreview);
            if (result) {
                formView.showTipNotification(ResManager.loadKDString("模板设置了组合，修改模板将清除组合信息，请保存或发布后到预览页面重新设置。",
                        "FixTemplateProcessHelper_2", "epm-eb-formplugin"));
                //重置组合信息标识
                formView.getPageCache().put("resetOutLineInfo", "true");
            }
        }
    }

    /**
     * 调整浮动格标题、顺序设置中的区域信息
     * @param originToAdjustedRanges 变化前的最终区域范围与变化后最终区域范围对应的Map
     * @param pageCache
     */
    public static void adjustTitleInfoCache(Map<String, String> originToAdjustedRanges, IPageCache pageCache) {
        // Re-keys both float caches, titles and row sequences, from each old range to its new
        // range and updates arearange in every DTO. The old key is removed even when its set is
        // empty, and only non-empty sets are put back. Caches that are absent stay absent; present
        // ones are rewritten even if no key matched.
        if (pageCache == null || originToAdjustedRanges == null || originToAdjustedRanges.isEmpty()) {
            return;
        }
        // 浮动格标题
        String cacheInfo = pageCache.get("templateAreaFloatTotalCache");
        if (StringUtils.isNotEmpty(cacheInfo)) {
            Map<String, Set<FixReportTotalTitleMuliTextDto>> titleMap =
                    (Map<String, Set<FixReportTotalTitleMuliTextDto>>) SerializationUtils.deSerializeFromBase64(cacheInfo);
            if (titleMap != null && !titleMap.isEmpty()) {
                // 取区域的key,若为修改的区域坐标，则将区域坐标改为修改后的坐标
                for (Map.Entry<String, String> entry : originToAdjustedRanges.entrySet()) {
                    Set<FixReportTotalTitleMuliTextDto> fixReportTotalTitleMuliTextDtos = titleMap.get(entry.getKey());
                    if (CollectionUtils.isNotEmpty(fixReportTotalTitleMuliTextDtos)) {
                        for (FixReportTotalTitleMuliTextDto fixReportTotalTitleMuliTextDto : fixReportTotalTitleMuliTextDtos) {
                            fixReportTotalTitleMuliTextDto.setArearange(entry.getValue());
                        }
                    }
                    titleMap.remove(entry.getKey());
                    if (CollectionUtils.isNotEmpty(fixReportTotalTitleMuliTextDtos)) {
                        titleMap.put(entry.getValue(), fixReportTotalTitleMuliTextDtos);
                    }
                }
            }
            pageCache.put("templateAreaFloatTotalCache", SerializationUtils.serializeToBase64(titleMap));
        }
        // 浮动格顺序
        cacheInfo = pageCache.get("templateFloatRowSeqInfoCache_cache");
        if (StringUtils.isNotEmpty(cacheInfo)) {
            Map<String, Set<FixReportRowSeqMuliTextDto>> seqMap =
                    (Map<String, Set<FixReportRowSeqMuliTextDto>>) SerializationUtils.deSerializeFromBase64(cacheInfo);
            if (seqMap != null && !seqMap.isEmpty()) {
                // 取区域的key,若为修改的区域坐标，则将区域坐标改为修改后的坐标
                for (Map.Entry<String, String> entry : originToAdjustedRanges.entrySet()) {
                    Set<FixReportRowSeqMuliTextDto> fixReportRowSeqMuliTextDtos = seqMap.get(entry.getKey());
                    if (CollectionUtils.isNotEmpty(fixReportRowSeqMuliTextDtos)) {
                        for (FixReportRowSeqMuliTextDto fixReportRowSeqMuliTextDto : fixReportRowSeqMuliTextDtos) {
                            fixReportRowSeqMuliTextDto.setArearange(entry.getValue());
                        }
                    }
                    seqMap.remove(entry.getKey());
                    if (CollectionUtils.isNotEmpty(fixReportRowSeqMuliTextDtos)) {
                        seqMap.put(entry.getValue(), fixReportRowSeqMuliTextDtos);
                    }
                }
            }
            pageCache.put("templateFloatRowSeqInfoCache_cache", SerializationUtils.serializeToBase64(seqMap));
        }
    }

    /**
     * 判断区域隐藏维是否有空成员
     *
     * @param templateModel
     */
    public static Set<String> checkAraeRangeViewPointMemberIsEmpty(ITemplateModel templateModel) {
        // Returns the ranges of areas that have at least one hidden-dimension entry without a
        // member; an empty set when none, or when the model or its areas are missing.
        Set<String> result = new HashSet<>();

        if (templateModel != null
                && CollectionUtils.isNotEmpty(templateModel.getAreaRanges())) {
            List<IMultiAreaSetting> areaRanges = templateModel.getAreaRanges();
            for (IMultiAreaSetting areaRange : areaRanges) {
                List<IViewPointDimensionEntry> areaViewpointmembentry = areaRange.getAreaViewpointmembentry();
                if (CollectionUtils.isNotEmpty(areaViewpointmembentry)) {
                    boolean b = areaViewpointmembentry.stream().anyMatch(x -> x.getMember() == null);
                    if (b) {
                        result.add(areaRange.getAreaRange());
                    }
                }
            }
        }

        return result;
    }

    /**
     * 判断区域浮动设置是否有空成员
     *
     * @param templateModel
     */
    public static Set<String> checkFloatMemberIsEmpty(ITemplateModel templateModel) {
        // Only areas with a float mode other than -1 are checked. Such an area is reported when it
        // has no float blocks at all, or when any block's partition has a dimension entry with no
        // members. One hit per area is enough, so the inner loop stops there.
        Set<String> result = new HashSet<>();

        if (templateModel != null
                && CollectionUtils.isNotEmpty(templateModel.getAreaRanges())) {
            List<IMultiAreaSetting> areaRanges = templateModel.getAreaRanges();
            for (IMultiAreaSetting areaRange : areaRanges) {
                if(areaRange.getFloatOnWhere() != -1){
                    List<FloatInfo> floatInfos = areaRange.getFloatInfos();
                    if (CollectionUtils.isNotEmpty(floatInfos)){
                        for(FloatInfo floatInfo : floatInfos){
                            RowColPartition partition = floatInfo.getPartition();
                            Optional<IRowColDimensionEntry> any = partition.getRowColDimensionEntries().stream().filter(x -> CollectionUtils.isEmpty(x.getMembers())).findAny();
                            if (any.isPresent()) {
                                result.add(areaRange.getAreaRange());
                                break;
                            }
                        }
                    }else {
                        result.add(areaRange.getAreaRange());
                    }
                }
            }
        }

        return result;
    }
}
