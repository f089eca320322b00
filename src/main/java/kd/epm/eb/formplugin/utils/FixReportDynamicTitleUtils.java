/*
 * Builds the dynamic header text cells for a fixed report area. The public entry reads the area's
 * dynamic title settings and applies translations. It collects the cells of the area's header rows
 * and groups the settings by title range. For each range it indexes those cells by column and
 * dimension number. buildDynamicTitleCells then joins, per column, each setting's prefix, possibly
 * truncated member name and suffix into a new ECell, and every range's cells go into one list that
 * is returned.
 */
package kd.epm.eb.formplugin.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.template.TitleSplitTypeEnum;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.ebBusiness.template.multilang.entity.TemplateTitleLangCoreDto;
import kd.epm.eb.ebBusiness.template.multilang.helper.TemplateTitleHelper;
import kd.epm.eb.spread.template.afix.multisetting.FixTemplateDynTitle;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;

/**
 * 动态表头处理
 */
public class FixReportDynamicTitleUtils {

    /**
     * 获取动态表头单元格
     *
     * @param areaSetting      sheet区域设置
     * @param varValus         维度替换默认值对象 可为空
     * @param modelCacheHelper 模型缓存
     * @param areaStartPoint   区域开始坐标点 x:col y:row
     * @param needDeleteRow    是否需要删除行
     */
    public static List<ECell> getDynamicTitleCells(IMultiAreaSetting areaSetting,
                                                   Map<String, Map<String, String>> varValus,
                                                   IModelCacheHelper modelCacheHelper,
                                                   Point areaStartPoint,
                                                   boolean needDeleteRow) {
        return getDynamicTitleCells(areaSetting, varValus, modelCacheHelper, areaStartPoint, needDeleteRow, null);
    }

    /**
     * 获取动态表头单元格(翻译)
     *
     * @param areaSetting      sheet区域设置
     * @param varValus         维度替换默认值对象 可为空
     * @param modelCacheHelper 模型缓存
     * @param areaStartPoint   区域开始坐标点 x:col y:row
     * @param needDeleteRow    是否需要删除行
     */
    public static List<ECell> getDynamicTitleCells(IMultiAreaSetting areaSetting,
                                                   Map<String, Map<String, String>> varValus,
                                                   IModelCacheHelper modelCacheHelper,
                                                   Point areaStartPoint,
                                                   boolean needDeleteRow,
                                                   Map<String, TemplateTitleLangCoreDto> multiLangFixTemplateDynTitleMap) {
        // Returned empty when there are no title settings or no column dimensions. It is also
        // empty when no range has matching cells.
        List<ECell> updateCells = new ArrayList<>(10);
        List<FixTemplateDynTitle> fixTemplateDynTitles = areaSetting.getFixTemplateDynTitle();

        if (CollectionUtils.isEmpty(fixTemplateDynTitles)) {
            return updateCells;
        }

        //替换表头翻译
        TemplateTitleHelper.updateMultiLangFixTemplateDynTitle(fixTemplateDynTitles, multiLangFixTemplateDynTitleMap);

        ISheet areaSheet = areaSetting.getAreaSheet();
        String startPosition = areaSetting.getStartPosition();
        // Positions are "col:row". Only split[0], the area's start column, is used, to turn title
        // positions into area-relative column indexes.
        String[] split = startPosition.split(":");
        List<String> coldims = areaSetting.getColdims();

        List<IHeaderInfo> rowHeaders = areaSetting.getRowHeaders();

        if (CollectionUtils.isEmpty(coldims)) {
            return updateCells;
        }

        List<ECell> cells = new ArrayList<>(10);
        // Reads one sheet row per column dimension, so the header is taken to be rows 0 to
        // coldims.size()-1 of the area sheet; with two column dimensions, rows 0 and 1 are
        // scanned.
        for (int i = 0; i < coldims.size(); i++) {
            List<ECell> row = areaSheet.getRow(i);
            cells.addAll(row);
        }

        //表头分组
        Map<String, List<FixTemplateDynTitle>> titleSettingMap = fixTemplateDynTitles.stream().collect(Collectors.groupingBy(FixTemplateDynTitle::getTitleRange, Collectors.toList()));

        for (Map.Entry<String, List<FixTemplateDynTitle>> entry : titleSettingMap.entrySet()) {
            List<FixTemplateDynTitle> value = entry.getValue();
            String titleStartPosition = value.get(0).getTitleStartPosition();
            String titleEndPosition = value.get(0).getTitleEndPosition();
            String[] titleStartPositionSplit = titleStartPosition.split(":");
            String[] titleEndPositionSplit = titleEndPosition.split(":");
            // Example: areaStartPoint (2,3), title start "5:1", title end "7:1", area start "4:0"
            // give xStart=7, xEnd=9, yStart=4, colStart=1 and colEnd=3. areaStartPoint.x cancels
            // out of colStart and colEnd.
            int xStart = areaStartPoint.x + Integer.parseInt(titleStartPositionSplit[0]);
            int xEnd = areaStartPoint.x + Integer.parseInt(titleEndPositionSplit[0]);
            int yStart = areaStartPoint.y + Integer.parseInt(titleStartPositionSplit[1]);
            int colStart = xStart - areaStartPoint.x - Integer.parseInt(split[0]);
            int colEnd = xEnd - areaStartPoint.x - Integer.parseInt(split[0]);

            Point titleStartPoint = null;

            //是否需要删除行
            if (needDeleteRow) {
                // Shifts the title left by the number of row headers, so two row headers move
                // xStart 7 to 5. rowHeaders must be non-null on this path.
                titleStartPoint = new Point(xStart - rowHeaders.size(), yStart);
            } else {
                titleStartPoint = new Point(xStart, yStart);
            }

            //key:col value:Map<dimensionNumber,ECell>
            Map<Integer, Map<String, ECell>> cellMap = new HashMap<>(16);

            for (ECell cell : cells) {
                int col = cell.getCol();
                if (col >= colStart && col <= colEnd) {
                    // A column whose cells all lack a dimnumber still gets an empty inner map,
                    // which buildDynamicTitleCells counts as an empty column.
                    Map<String, ECell> stringECellMap = cellMap.computeIfAbsent(cell.getCol(), v -> new HashMap<>(6));
                    Object dimnumber = cell.getUserObject("dimnumber");
                    if (dimnumber != null && StringUtils.isNotEmpty(dimnumber.toString())) {
                        // A later cell with the same dimnumber in the same column replaces the
                        // earlier one.
                        stringECellMap.put(String.valueOf(dimnumber), cell);
                    }
                }
            }
            if (cellMap.isEmpty()) {
                continue;
            }

            buildDynamicTitleCells(value, cellMap, colStart, colEnd, titleStartPoint, updateCells, varValus, modelCacheHelper);
        }
        return updateCells;
    }


    /**
     * Produces at most one title cell per column from colStart to colEnd, at row point.y and
     * column point.x + (i - colStart). New cells are appended to updateCells only after the whole
     * range is processed.
     */
    public static void buildDynamicTitleCells(List<FixTemplateDynTitle> titleList, Map<Integer, Map<String, ECell>> cellMap,
                                              int colStart, int colEnd, Point point, List<ECell> updateCells,
                                              Map<String, Map<String, String>> varValus, IModelCacheHelper modelCacheHelper) {

        List<ECell> cells = new ArrayList<>(10);
        int x = point.x;
        int y = point.y;
        int offset = 0;
        // Used only to resolve variable members; getModelobj() must not return null here.
        Long modelId = modelCacheHelper.getModelobj().getId();
        for (int i = colStart; i <= colEnd; i++) {
            Map<String, ECell> stringECellMap = cellMap.get(i);

            //空列也占一个偏移位置
            if (stringECellMap == null || stringECellMap.size() == 0) {
                offset++;
                continue;
            }

            StringBuilder stringBuilder = new StringBuilder();
            // Pieces are appended in list order. A setting whose dimension has no cell in this
            // column, or whose cell lacks number, name or dimnumber, adds nothing, not even its
            // prefix.
            for (FixTemplateDynTitle dynTitle : titleList) {
                String titleDimension = dynTitle.getTitleDimension();
                ECell eCell = stringECellMap.get(titleDimension);
                if (eCell == null) {
                    continue;
                }
                Object number = eCell.getUserObject("number");
                Object name = eCell.getUserObject("name");
                Object dimnumber = eCell.getUserObject("dimnumber");
                if (number == null || name == null || dimnumber == null) {
                    continue;
                }
                if (org.apache.commons.lang3.StringUtils.isNotBlank(dynTitle.getTitlePrefix())) {
                    stringBuilder.append(dynTitle.getTitlePrefix());
                }
                // A number containing "@" is resolved as a variable only when varValus is
                // non-empty. Otherwise it takes the else branch and is looked up by the raw
                // number.
                boolean isVal = String.valueOf(number).contains("@");
                String nameStr = String.valueOf(name);
                
                if (!MapUtils.isEmpty(varValus) && isVal) {
                    String realDimByVar = ReportVarUtil.getRealDimByVar(modelId, String.valueOf(number),
                            String.valueOf(dimnumber), varValus);
                    Member member = modelCacheHelper.getMemberByAnyView(String.valueOf(dimnumber), realDimByVar);
                    // When the resolved member is missing, the rest of this setting is skipped,
                    // including its suffix, though its prefix was already appended.
                    if (member == null) {
                        continue;
                    }
                    String memberName = member.getName();
                    String titleSplitType = dynTitle.getTitleSplitType();
                    int titleSplitCount = dynTitle.getTitleSplitCount();
                    //左截取
                    if (TitleSplitTypeEnum.LEFT.getType().equals(titleSplitType) && titleSplitCount > 0) {
                        stringBuilder.append(memberName, 0, Math.min(titleSplitCount, memberName.length()));
                    } else if (TitleSplitTypeEnum.RIGHT.getType().equals(titleSplitType) && titleSplitCount > 0) {
                        //右截取
                        stringBuilder.append(memberName,
                                Math.max(memberName.length() - titleSplitCount, 0),
                                memberName.length()
                        );
                    } else if (TitleSplitTypeEnum.NONE.getType().equals(titleSplitType)) {
                        stringBuilder.append(memberName);
                    }
                } else {
                    // Unlike the variable branch, a missing member falls back to the cell's own
                    // name, so the piece is still written.
                    Member member = modelCacheHelper.getMemberByAnyView(String.valueOf(dimnumber), ObjUtils.getString(number));
                    if (member != null) {
                        nameStr = member.getName();
                    }

                    String titleSplitType = dynTitle.getTitleSplitType();
                    int titleSplitCount = dynTitle.getTitleSplitCount();
                    //左截取
                    if (TitleSplitTypeEnum.LEFT.getType().equals(titleSplitType) && titleSplitCount > 0) {
                        stringBuilder.append(nameStr, 0, Math.min(titleSplitCount, nameStr.length()));
                    } else if (TitleSplitTypeEnum.RIGHT.getType().equals(titleSplitType) && titleSplitCount > 0) {
                        //右截取
                        stringBuilder.append(nameStr,
                                Math.max(nameStr.length() - titleSplitCount, 0),
                                nameStr.length()
                        );
                    } else if (TitleSplitTypeEnum.NONE.getType().equals(titleSplitType)) {
                        stringBuilder.append(nameStr);
                    }
                }
                if (org.apache.commons.lang3.StringUtils.isNotBlank(dynTitle.getTitleSuffix())) {
                    stringBuilder.append(dynTitle.getTitleSuffix());
                }
            }
            // A column whose pieces all came out empty gets no cell but still advances offset, so
            // later columns keep their positions.
            if (StringUtils.isNotEmpty(stringBuilder.toString())) {
                cells.add(new ECell(y, x + offset, stringBuilder.substring(0, stringBuilder.length())));
            }
            offset++;
        }
        // Results are only appended, so cells from earlier title ranges in the same call are kept.
        updateCells.addAll(cells);
    }
}
