package kd.epm.eb.formplugin.report.excel.domain;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.report.excel.constants.ImportDataTypeEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.report.excel.POIFixReportProcess;
import kd.epm.eb.formplugin.report.excel.helper.ExportTemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Checks the cells of one imported sheet against a multi-area template. It clears rejected values
 * in place and records errors per workbook and sheet.
 */
public class ImportSheetManager {

    /**
     * context
     */
    private ImportBaseManager importBaseManager;
    private ITemplateModel currentTemplateModel;
    private AbstractReportPlugin abstractReportPlugin;
    private IEbSpreadManager currentEbSpreadManager;
    private String sheetName;


    /**
     * check
     */
    private final Set<String> templateLockCellSet = new HashSet<>(128);
    /** data cell，verify dimension member is leaf*/
    private boolean pageAndViewMemIsNoleaf = false;

    /**
     * 多维区域校验
     */
    private void checkMultiAreaManagerTableData(MultiAreaManager areaManager, String areaRangePos, Member metricMember) {
        // Once the sheet has an error, later areas are not checked, so no further messages pile
        // up.
        if (importBaseManager.getImportErrorManager().hasSheetError(importBaseManager.getCurrentWorkBookIndex(), sheetName)) {
            return;
        }
        // the multi area template
        // check the page/view current member is no leaf
        Map<String, PageViewDimMember> areaPageViewDims = areaManager.getAreaPageViewDims();
        boolean areaPageDimMemIsNoLeaf = false;
        if (areaPageViewDims != null) {
            for (Map.Entry<String, PageViewDimMember> entry : areaPageViewDims.entrySet()) {
                PageViewDimMember value = entry.getValue();
                if (value != null && !value.isIsleaf()) {
                    areaPageDimMemIsNoLeaf = true;
                }
            }
        }
        ExportTemplateHelper exportTemplateHelper = new ExportTemplateHelper();
        int rowOffset = exportTemplateHelper.getTemplateRowOffset(currentTemplateModel);
        int colOffset = 1;
        String areaIndex = areaManager.getAreaIndex();

        //start for row and colum
        MultiAreaManager.ValueArea valueAreaStart = areaManager.getValueAreaStart();
        int data_col_start = valueAreaStart.getData_col_start(); //the fixed area
        int data_row_start = valueAreaStart.getData_row_start();//the data area position row index
        int row_start = valueAreaStart.getRow_start();//area spread model start row index
        int col_start = valueAreaStart.getCol_start(); // area spread model start col index

        //----- under check data should match this area position
        int defaultAreaRowStartIndex = areaManager.getAreaRange().getY_start() + rowOffset;
        int areaRowStartIndexInSheet = getFloatAreaRowStartInSheet(currentEbSpreadManager, areaRangePos);
        if (areaRowStartIndexInSheet == -1) {
            // -1 falls back to the template position. -2 records a sheet error and stops checking
            // this area.
            areaRowStartIndexInSheet = defaultAreaRowStartIndex;
        } else if (areaRowStartIndexInSheet == -2) {
            String errorInfo = ResManager.loadResFormat("没有匹配到数据区域“%1”。", "BgmReportImportDataPlugin_39", "epm-eb-formplugin",
                    new Object[]{areaRangePos});
            importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
            return;
        }
        // difference value between row index
        int yOffset = areaRowStartIndexInSheet - defaultAreaRowStartIndex;


        // The plugin must be a POIFixReportProcess, or this cast throws.
        POIFixReportProcess poiFixReportProcess = (POIFixReportProcess) abstractReportPlugin;
        Long datasetID = currentTemplateModel.getTemplateBaseInfo().getDatasetID();
        Map<String, Long> dimemsionViews = currentEbSpreadManager.getDimemsionViews();
        Map<Integer, String> currentColDimMap = new HashMap<>(16);

        // floating member access scope of the column
        Map<Integer, List<String>> backFloatF7ScopesMap = new HashMap<>(16);
        List<List<ECell>> table = areaManager.getData().getDataSheet().getTable();

        Map<String, Long> rowColDimensionViewMap = new HashMap<>(16);

        // floating member and report dim refer scope
        Map<String, Set<String>> relationMap = poiFixReportProcess.getDimRelationMap();
        Map<String, Map<String, Member>> tmpDimMemCache = new HashMap<>(20);

        for (List<ECell> eCellList : table) {
            if (CollectionUtils.isEmpty(eCellList)) {
                continue;
            }
            boolean isClearRow = false;
            int excelRow = 0;
            for (ECell eCell : eCellList) {
                if (eCell == null) {
                    continue;
                }
                int row = eCell.getRow();
                int col = eCell.getCol();

                int rowIndex = eCell.getRow() + data_row_start;
                int colIndex = eCell.getCol() + col_start;
                // This runs for every non-null cell before the clear and blank checks. It receives
                // the column dimension and float scope maps that checkFloatCell reads for this
                // column.
                setSpreadSelector(eCell, rowIndex, colIndex, backFloatF7ScopesMap, currentColDimMap, poiFixReportProcess);

                // After a float cell rejects the row, the row's remaining cells are not checked.
                if (isClearRow) {
                    break;
                }
                Object excelValue = eCell.getValue();
                // Blank cells are skipped except in empty cover import, where a blank still passes
                // every check below.
                if (importBaseManager.getImportDataTypeEnum() != ImportDataTypeEnum.empty_cover_import && (excelValue == null
                        || StringUtils.isBlank(excelValue.toString()))) {
                    continue;
                }
                int excelCol = col_start + col + colOffset + 1;
                // For example, row_start 5, row 2, rowOffset 1 and yOffset 4 give 12. With
                // col_start 2 and col 3, excelCol is 2 + 3 + 1 + 1 = 7. Both are used only for
                // error positions.
                excelRow = row_start + row + rowOffset + yOffset;

                // The flag is passed by reference so the check methods can tell this loop to clear
                // the row.
                AtomicBoolean isClearRowFlag = new AtomicBoolean(false);
                if (eCell.isFloatCell()) {
                    AtomicBoolean memberIsNoLeaf = new AtomicBoolean(false);
                    // The area column col keys the column-dimension and scope maps. excelCol and
                    // excelRow only place the error text.
                    checkFloatCell(eCell, isClearRowFlag, memberIsNoLeaf, currentColDimMap, col, excelCol, excelRow,
                            areaIndex, dimemsionViews, tmpDimMemCache, backFloatF7ScopesMap, relationMap,
                            poiFixReportProcess);
                    isClearRow = isClearRowFlag.get();
                    continue;
                }

                int realCol = col + data_col_start;
                int realRow = row + data_row_start;
                // column prior
                if (areaManager.getFloatonWhere() == 0) {
                    realCol = col + col_start;
                }
                // row prior
                if (areaManager.getFloatonWhere() == 1) {
                    realRow = row + row_start;
                }
                // normal data cell
                checkDataCell(datasetID, eCell, isClearRowFlag, metricMember, row, col, realRow, realCol, excelCol,
                        excelRow, excelValue, areaManager, rowColDimensionViewMap,
                        tmpDimMemCache, areaPageDimMemIsNoLeaf);
                isClearRow = isClearRowFlag.get();
            }
            if (isClearRow) {
                // empty cover import: drop the row's pending deletions
                if (importBaseManager.getImportDataTypeEnum() == ImportDataTypeEnum.empty_cover_import) {
                    for (ECell eCell : eCellList) {
                        if (eCell == null) {
                            continue;
                        }
                        // Pending deletions are keyed as area row, separator, area column.
                        // Removing this row's keys means a rejected row never deletes stored data
                        // in empty cover import.
                        areaManager.getToDeleteData().removeIf(t -> t.equals(
                                eCell.getRow() + currentEbSpreadManager.getDeleteSepar() + eCell.getCol()));
                    }
                }
                eCellList.add(new ECell());
                // Every non-null cell is removed, including the one just added, so only null
                // entries remain and the row carries no values onward.
                Iterator<ECell> iterator = eCellList.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next() == null) {
                        continue;
                    }
                    iterator.remove();
                }
            }
        }
    }

    /**
     * A rejected float member clears the cell, sets the row-clear flag and adds a cell error.
     */
    private void checkFloatCell(ECell floatCell, AtomicBoolean isClearRowFlag,
                                AtomicBoolean currentMemIsNoLeaf, Map<Integer, String> currentColDimMap,
                                int excelColIndex, int col_index, int row_index, String areaIndex,
                                Map<String, Long> dimemsionViews, Map<String, Map<String, Member>> tmpDimMemCache,
                                Map<Integer, List<String>> backFloatF7ScopesMap, Map<String, Set<String>> relationMap,
                                POIFixReportProcess poiFixReportProcess) {
        Object number = floatCell.getUserObject("number");
        // A blank float number clears the row without an error message.
        if (number == null || StringUtils.isBlank(number.toString())) {
            // clear the row
            isClearRowFlag.set(true);
            return;
        }
        String currentColDim = currentColDimMap.get(excelColIndex);
        Long viewId;
        // The entity dimension always uses the current entity view, not the area view.
        if (SysDimensionEnum.Entity.getNumber().equals(currentColDim)) {
            viewId = importBaseManager.getCurrentEntityViewId();
        } else {
            viewId = DimensionViewServiceHelper.getViewId(dimemsionViews, currentColDim, areaIndex);
        }
        Map<String, Member> tmpMemCache = tmpDimMemCache.computeIfAbsent(currentColDim, k -> new HashMap<>(1000));
        // HashMap.computeIfAbsent stores nothing when the lookup returns null, so a number missing
        // from the view is looked up again each time it appears.
        Member member = tmpMemCache.computeIfAbsent(number.toString(),
                k -> importBaseManager.getModelCacheHelper().getMember(currentColDim, viewId, number.toString()));
        if (member == null) {
            // the member does not exist in view, cannot import and clear the row
            isClearRowFlag.set(true);
            floatCell.setValue(null);
            importBaseManager.getImportErrorManager().addCellError(
                    importBaseManager.getCurrentWorkBookIndex(), ResManager.loadResFormat(
                            "“%1”单元格浮动成员在区域视图中不存在，无法导入。",
                            "BgmReportImportDataPlugin_42", "epm-eb-formplugin",
                            ExcelUtils.xy2Pos(col_index, row_index)), sheetName, row_index);
            return;
        }
        // A missing or empty scope for this column rejects the member, the same as a member
        // outside the scope. The relation and permission checks run only when the scope accepts
        // it.
        if (CollectionUtils.isNotEmpty(backFloatF7ScopesMap.get(excelColIndex))) {
            // the member is not within the floating scope, under limitation
            if (!backFloatF7ScopesMap.get(excelColIndex).contains(member.getNumber())) {
                // cannot import and clear the row
                isClearRowFlag.set(true);
                floatCell.setValue(null);
                importBaseManager.getImportErrorManager().addCellError(
                        importBaseManager.getCurrentWorkBookIndex(), ResManager.loadResFormat(
                                "“%1”单元格浮动成员不在浮动范围内，无法导入。",
                                "BgmReportImportDataPlugin_43", "epm-eb-formplugin",
                                ExcelUtils.xy2Pos(col_index, row_index)), sheetName, row_index);
                return;
            } else {
                // validation of relationship
                if (relationMap != null && relationMap.containsKey(currentColDim)) {
                    // The relation check applies only to dimensions in relationMap. A null
                    // relation set rejects the member.
                    Set<String> relationMems = poiFixReportProcess.getRowDimRelationMemNum(currentColDim);
                    if (relationMems == null || !relationMems.contains(member.getNumber())) {
                        isClearRowFlag.set(true);
                        floatCell.setValue(null);
                        importBaseManager.getImportErrorManager().addCellError(
                                importBaseManager.getCurrentWorkBookIndex(), ResManager.loadResFormat(
                                        "“%1”单元格浮动成员不在维度关系范围内，无法导入。",
                                        "BgmReportImportDataPlugin_64", "epm-eb-formplugin",
                                        ExcelUtils.xy2Pos(col_index, row_index)), sheetName, row_index);
                        return;
                    }
                }
                // permission check
                Set<Long> permMembIds = DimMembPermHelper.getPermMembIds(member.getDimension().getNumber(),
                        importBaseManager.getModelCacheHelper().getModelobj().getId(),
                        currentEbSpreadManager.getBusModelid(),
                        viewId, DimMembPermType.WRITE, true);
                // A null set applies no permission limit. An empty set rejects every member.
                // Otherwise the member id must be in the set. A failure here does not return, so
                // the leaf flag below is still set.
                if (permMembIds != null) {
                    if (CollectionUtils.isEmpty(permMembIds)) {
                        isClearRowFlag.set(true);
                        floatCell.setValue(null);
                        importBaseManager.getImportErrorManager().addCellError(
                                importBaseManager.getCurrentWorkBookIndex(), ResManager.loadResFormat(
                                        "“%1”单元格浮动成员不在权限范围内，无法导入。",
                                        "BgmReportImportDataPlugin_65", "epm-eb-formplugin",
                                        ExcelUtils.xy2Pos(col_index, row_index)), sheetName, row_index);
                    } else if (!permMembIds.contains(member.getId())) {
                        isClearRowFlag.set(true);
                        floatCell.setValue(null);
                        importBaseManager.getImportErrorManager().addCellError(
                                importBaseManager.getCurrentWorkBookIndex(), ResManager.loadResFormat(
                                        "“%1”单元格浮动成员不在权限范围内，无法导入。",
                                        "BgmReportImportDataPlugin_65", "epm-eb-formplugin",
                                        ExcelUtils.xy2Pos(col_index, row_index)), sheetName, row_index);
                    }
                }
                if (!member.isLeaf()) {
                    currentMemIsNoLeaf.set(true);
                }
                return;
            }
        } else {
            // scope is empty, not allowed to import float cell data
            isClearRowFlag.set(true);
            floatCell.setValue(null);
            importBaseManager.getImportErrorManager().addCellError(
                    importBaseManager.getCurrentWorkBookIndex(), ResManager.loadResFormat(
                            "“%1”单元格浮动成员不在浮动范围内，无法导入。",
                            "BgmReportImportDataPlugin_43", "epm-eb-formplugin",
                            ExcelUtils.xy2Pos(col_index, row_index)), sheetName, row_index);
            return;
        }
    }

    /**
     * The rejections apply in order: permission, dimension lock, template lock, then metric data
     * type. Each one clears the cell value.
     */
    private void checkDataCell(long datasetId, ECell eCell, AtomicBoolean isClearRowFlag, Member metricMember,
                               int row, int col, int realRow, int realCol, int excelCol, int excelRow,
                               Object excelValue, MultiAreaManager areaManager, Map<String, Long> rowColDimensionViewMap,
                               Map<String, Map<String, Member>> tmpDimMemCache, boolean areaPageDimMemIsNoLeaf) {
        String areaIndex = areaManager.getAreaIndex();
        Map<String, CellDimMember> rowPartitionDimMems = areaManager.getRowpartitionDimMemsByRow(row);
        Map<String, CellDimMember> colPartitionDimMems = areaManager.getColpartitionDimMemsByCol(col);
        // Without both row and column partition members the cell is not checked and keeps its
        // value.
        if (rowPartitionDimMems == null || colPartitionDimMems == null || rowPartitionDimMems.size() == 0 || colPartitionDimMems.size() == 0) {
            return;
        }
        Map<String, CellDimMember> rowColMems = new HashMap<>(rowPartitionDimMems.size() + colPartitionDimMems.size());
        rowColMems.putAll(rowPartitionDimMems);
        // When a dimension appears on both the row and the column, the column member wins.
        rowColMems.putAll(colPartitionDimMems);
        Set<String> noPermissionSet = new HashSet<>(16);
        Set<String> noLeafSet = new HashSet<>(16);
        Set<String> keySet = rowColMems.keySet();
        // dimension views
        for (String dimNum : keySet) {
            if (!rowColDimensionViewMap.containsKey(dimNum)) {
                Long viewId = DimensionViewServiceHelper.getViewId(rowColDimensionViewMap,
                        datasetId, dimNum, areaIndex);
                // An empty view id is stored as 0L so the lookup is not repeated for that
                // dimension.
                rowColDimensionViewMap.put(dimNum, IDUtils.isEmptyLong(viewId) ? 0L : viewId);
            }
        }
        Member findedMetricMem = checkRowColMember(datasetId, isClearRowFlag, rowColMems,
                noPermissionSet, noLeafSet, rowColDimensionViewMap, tmpDimMemCache);
        // A metric found on the row or column overrides the area metric for this cell only.
        if (findedMetricMem != null) {
            metricMember = findedMetricMem;
        }
        // controlled by permission
        if (CollectionUtils.isNotEmpty(noPermissionSet)) {
            eCell.setValue(null);
            if (importBaseManager.getImportDataTypeEnum() == ImportDataTypeEnum.empty_cover_import) {
                // need to clean up
                areaManager.getToDeleteData().removeIf(t -> t.equals(row + currentEbSpreadManager.getDeleteSepar() + col));
            }
            importBaseManager.getImportErrorManager().addCellError(importBaseManager.getCurrentWorkBookIndex(), ResManager.loadResFormat(
                    "“%1”单元格存在无编辑权限的成员“%2”，无法导入。",
                    "BgmReportImportDataPlugin_44", "epm-eb-formplugin",
                    ExcelUtils.xy2Pos(excelCol, excelRow), String.join(";", noPermissionSet)), sheetName, excelRow);
            return;
        }
        //----- the dimension member has no leaf, can import with lock
        if (CollectionUtils.isNotEmpty(noLeafSet) || this.pageAndViewMemIsNoleaf || areaPageDimMemIsNoLeaf) {
            // which area and which position is protected
            if (checkCellIsNoLeafLock(realCol, realRow)) {
                eCell.setValue(null);
                if (importBaseManager.getImportDataTypeEnum() == ImportDataTypeEnum.empty_cover_import) {
                    // need to clean up
                    areaManager.getToDeleteData().removeIf(t -> t.equals(row + currentEbSpreadManager.getDeleteSepar() + col));
                }
                return;
            } else if (checkCellIsLock(realCol, realRow)) {
                eCell.setValue(null);
                if (importBaseManager.getImportDataTypeEnum() == ImportDataTypeEnum.empty_cover_import) {
                    // need to clean up
                    areaManager.getToDeleteData().removeIf(t -> t.equals(row + currentEbSpreadManager.getDeleteSepar() + col));
                }
                importBaseManager.getImportErrorManager().addCellInfo(importBaseManager.getCurrentWorkBookIndex(), ResManager.loadResFormat(
                        "“%1”单元格已锁定，无法导入。",
                        "BgmReportImportDataPlugin_48", "epm-eb-formplugin",
                        ExcelUtils.xy2Pos(excelCol, excelRow)), sheetName, excelRow);
                return;
            }
        } else if (checkCellIsLock(realCol, realRow)) {
            eCell.setValue(null);
            if (importBaseManager.getImportDataTypeEnum() == ImportDataTypeEnum.empty_cover_import) {
                // need to clean up
                areaManager.getToDeleteData().removeIf(t -> t.equals(row + currentEbSpreadManager.getDeleteSepar() + col));
            }
            importBaseManager.getImportErrorManager().addCellInfo(importBaseManager.getCurrentWorkBookIndex(), ResManager.loadResFormat(
                    "“%1”单元格已锁定，无法导入。",
                    "BgmReportImportDataPlugin_48", "epm-eb-formplugin",
                    ExcelUtils.xy2Pos(excelCol, excelRow)), sheetName, excelRow);
            return;
        }

        //----- the template is locked
        Object lockFlag = eCell.getUserObject("l");
        // The template lock key uses area-relative coordinates, for example row 3 and col 2 give
        // "3@2". A "l" user object equal to true also locks the cell.
        if (templateLockCellSet.contains(eCell.getRow() + "@" + eCell.getCol()) || (lockFlag instanceof Boolean && (Boolean) lockFlag)) {
            eCell.setValue(null);
            importBaseManager.getImportErrorManager().addCellInfo(importBaseManager.getCurrentWorkBookIndex(), ResManager.loadResFormat(
                    "“%1”单元格模板设置为锁定，无法导入。",
                    "BgmReportImportDataPlugin_67", "epm-eb-formplugin",
                    ExcelUtils.xy2Pos(excelCol, excelRow)), sheetName, excelRow);
            return;
        }

        //------ verify metric data type
        if (metricMember != null) {
            Map<String, Integer> metricDatatypeMap = currentEbSpreadManager.getMetricDatatypeMap();
            Integer metricDataType = metricDatatypeMap.get(metricMember.getNumber());
            boolean b = checkMetricDataType(currentTemplateModel.getTemplateBaseInfo().getDataunit(), sheetName,
                    metricDataType + "", metricMember.getNumber(), excelValue, excelCol, excelRow);
            if (!b) {
                eCell.setValue(null);
            }
        }
    }

}
