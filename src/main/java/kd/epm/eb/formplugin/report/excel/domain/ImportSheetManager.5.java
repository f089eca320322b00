package kd.epm.eb.formplugin.report.excel.domain;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.formplugin.report.excel.entity.ImportCell;
import kd.epm.eb.formplugin.report.excel.entity.ReportImportDataFloatArea;
import kd.epm.eb.formplugin.report.excel.helper.ExportTemplateHelper;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.AutoFloatHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ImportSheetManager {

    /**
     * Placeholder cell values in float columns. They are neither matched nor counted as filled.
     */
    private static final Set<String> specialCharacters = Sets.newHashSet("--", "-", "/", "——");

    /**
     * Keys are "dataRow@dataCol", zero-based within the data sheet table. Rows inserted from float
     * areas are included.
     */
    private final Set<String> templateLockCellSet = new HashSet<>(128);

    /**
     * 前面的区域中已插入的浮动行数
     */
    private int preAreaInsertFloatRow = 0;

    /**
     * 更新浮动区域数据
     */
    private Map<Integer, Integer> updateFloatAreaMember(MultiAreaManager areaManager, List<ReportImportDataFloatArea> reportImportDataFloatAreas,
                                                        int rowOffset, int yOffset, int colOffset, String areaOverlap,
                                                        String areaRangePos, AutoFloatHelper autoFloatHelper,
                                                        Map<String, Long> dimensionViews, Set<Integer> notUpdateValueRowIndexSet) {
        Map<Integer, Integer> excelMaRowMap = new LinkedHashMap<>(16);
        if (CollectionUtils.isEmpty(reportImportDataFloatAreas)) {
            return excelMaRowMap;
        }
        // 判断当前sheet是否有错误 有则跳过生成多数据匹配信息
        if (importBaseManager.getImportErrorManager().hasSheetError(importBaseManager.getCurrentWorkBookIndex(), sheetName)) {
            return excelMaRowMap;
        }
        ExportTemplateHelper exportTemplateHelper = new ExportTemplateHelper();
        if (areaManager.getFloatonWhere() != -1) { // 只要有浮动行才创建
            MultiAreaManager.ValueArea valueAreaStart = areaManager.getValueAreaStart();
            int data_row_start = valueAreaStart.getData_row_start();
            int row_start = valueAreaStart.getRow_start();
            int col_start = valueAreaStart.getCol_start();
            String areaIndex = areaManager.getAreaIndex();

            Map<Integer, String> floatColDimMap = exportTemplateHelper.getFloatColDimMap(areaManager);
            Map<Integer, Map<Integer, List<Member>>> floatMemberIndexMapMap = new LinkedHashMap<>(16);
            //key：字符串数组逗号拼接后的生成的字符串  value：行号
            Map<String, List<Integer>> memberExcelRowMap = new LinkedHashMap<>(16);
            Map<Integer, List<String>> memberNumberRowMap = new LinkedHashMap<>(16);
            Map<String, Map<String, List<Member>>> dimMemNameCountMap = new HashMap<>(8);
            Map<Integer, StringBuilder> rowDimMemStrMap = new LinkedHashMap<>(100);
            Set<String> keyStringSet = new HashSet<>(16);
            Integer minRowIndex = null;
            Integer maxRowIndex = null;
            Set<Integer> containColIndexIntegerSet = new HashSet<>(16);
            for (ReportImportDataFloatArea reportImportDataFloatArea : reportImportDataFloatAreas) {
                String floatFirstPos = reportImportDataFloatArea.getFloatAreaFirstPos();
                String floatLastPos = reportImportDataFloatArea.getFloatAreaLastPos();
                Point firstPoint = ExcelUtils.pos2Point(floatFirstPos);
                Point lastPoint = ExcelUtils.pos2Point(floatLastPos);
                int lastRowNum = tableData.size();

                int excelFloatAreaFirstRow = firstPoint.y + rowOffset + yOffset;
                int excelFloatAreaLastRow = lastPoint.y + rowOffset + yOffset;
                int excelFloatAreaFirstCol = firstPoint.x + colOffset;
                int excelFloatAreaLastCol = lastPoint.x + colOffset;
                for (int c = excelFloatAreaFirstCol; c <= excelFloatAreaLastCol; c++) {
                    containColIndexIntegerSet.add(c);
                }
                boolean firstFlag = false;
                boolean lastFlag = false;
                // The hidden position markers sit in column 0 as ";"-separated values. The scan
                // starts at rowOffset and overrides the positions computed from the offsets above.
                for (int i = rowOffset; i < lastRowNum; i++) {
                    // 浮动区域隐藏的坐标行在第一列，直接判断第一列是否为浮动区域的第一个坐标（从偏移行开始）
                    String value = this.getCellValue(i, 0);
                    if (!StringUtils.isBlank(value)) {
                        String[] split = value.split(";");
                        for (String s : split) {
                            if (!firstFlag && StringUtils.equals(floatFirstPos, s)) {
                                firstFlag = true;
                                excelFloatAreaFirstRow = i;
                                break;
                            }
                            if (!lastFlag && StringUtils.equals(floatLastPos, s)) {
                                lastFlag = true;
                                excelFloatAreaLastRow = i;
                                break;
                            }
                        }
                        if (firstFlag && lastFlag) {
                            break;
                        }
                    }
                }
                // When the first and last positions coincide, only the first marker can match. The
                // last row then follows the first row, whether that came from a marker or from the
                // offsets.
                if (!lastFlag && StringUtils.equals(floatFirstPos, floatLastPos)) {
                    excelFloatAreaLastRow = excelFloatAreaFirstRow;
                } else if (!(firstFlag && lastFlag)) {
                    // A missing marker records a sheet error and returns an empty map. Float areas
                    // already read in this call are then not inserted either.
                    String errorInfo = ResManager.loadResFormat("未找到浮动区域“%1”，请重新导出模板，填写数据后再导入。", "BgmReportImportDataTask_002",
                            "epm-eb-formplugin", new Object[]{floatFirstPos + ":" + floatLastPos});
                    importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                    return excelMaRowMap;
                }
                // The min and max rows span all float areas of this call and bound the
                // completeness check.
                if (minRowIndex == null || minRowIndex > excelFloatAreaFirstRow) {
                    minRowIndex = excelFloatAreaFirstRow;
                }
                if (maxRowIndex == null || maxRowIndex < excelFloatAreaLastRow) {
                    maxRowIndex = excelFloatAreaLastRow;
                }

                //循环excel中数据的行
                for (int rowIndex = excelFloatAreaFirstRow; rowIndex <= excelFloatAreaLastRow; rowIndex++) {
                    //循环excel中列
                    for (int colIndex = excelFloatAreaFirstCol; colIndex <= excelFloatAreaLastCol; colIndex++) {
                        // Template column of the cell. The float dimension map is keyed relative
                        // to col_start.
                        int maCol = colIndex - colOffset;
                        String floatDimNum = floatColDimMap.get(colIndex - colOffset - col_start);
                        Object cellValue = getCellValue(rowIndex, colIndex);
                        if (cellValue != null && !StringUtils.isBlank(cellValue.toString())) {
                            String valueStr = cellValue.toString().trim();
                            if (specialCharacters.contains(valueStr)) {
                                continue;
                            }
                            Long dimViewId = IDUtils.toLong(DimensionViewServiceHelper.getViewId(dimensionViews, floatDimNum, areaIndex));
                            // Name lookups are built once per dimension and view id within one
                            // call, and are reused for every cell using them.
                            String cacheKey = floatDimNum + '.' + dimViewId;
                            // 同名成员计数集合
                            Map<String, List<Member>> memNameCountMap = dimMemNameCountMap.computeIfAbsent(cacheKey, key -> {
                                Member rootMember = importBaseManager.getModelCacheHelper().getRootMember(floatDimNum, dimViewId);
                                // 应用根节点编码 找不到根节点也取维度编码
                                String rootNumber = rootMember != null ? rootMember.getNumber() : floatDimNum;
                                List<Member> viewMembers = EpmThreadLocalUtils.getMemberRange(importBaseManager.getModelId(), floatDimNum, dimViewId, rootNumber, RangeEnum.ALL.getIndex());
                                // A null member or a blank name is dropped. Members sharing one
                                // name are merged into a single list, so a list size above 1 means
                                // the name is ambiguous.
                                return viewMembers.stream().filter(item -> Objects.nonNull(item) && StringUtils.isNotBlank(item.getName())).collect(Collectors.toMap(Member::getName, memberItem -> Lists.newArrayList(memberItem), (existing, incoming) -> {
                                    existing.addAll(incoming);
                                    return existing;
                                }));
                            });
                            Member member = null;
                            //校验当前单元格的值是否填的是否在维度成员中存在
                            boolean find = false;
                            // Form "code@name": only the text before the first '@' is looked up as
                            // a code, and the name part is not compared. Example: "1001@Cash"
                            // looks up 1001.
                            if (valueStr.contains("@")) {
                                String[] split = valueStr.split("@");
                                String memberNum = split[0];
                                member = importBaseManager.getModelCacheHelper().getMember(floatDimNum, dimViewId, memberNum);
                                if (member != null) {
                                    find = true;
                                }
                                if (!find) {
                                    String errorInfo = ResManager.loadResFormat("%1单元格填入的成员不存在，请检查编码是否在视图成员范围内。", "BgmReportImportDataPlugin_58",
                                            "epm-eb-formplugin", new Object[]{ExcelUtils.xy2Pos(colIndex + 1, rowIndex)});
                                    importBaseManager.getImportErrorManager().addCellError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName, rowIndex);
                                    // Rows with a failed cell go into notUpdateValueRowIndexSet,
                                    // which also keeps them out of the duplicate-row check.
                                    notUpdateValueRowIndexSet.add(rowIndex);
                                }
                            } else {
                                List<Member> matchMems = memNameCountMap.get(valueStr);
                                if (CollectionUtils.isEmpty(matchMems)) {
                                    String errorInfo = ResManager.loadResFormat("%1单元格填入的成员不存在，请检查名称是否在视图成员范围内。", "ImportSheetManager_2",
                                            "epm-eb-formplugin", new Object[]{ExcelUtils.xy2Pos(colIndex + 1, rowIndex)});
                                    importBaseManager.getImportErrorManager().addCellError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName, rowIndex);
                                    notUpdateValueRowIndexSet.add(rowIndex);
                                } else if (matchMems.size() > 1) {
                                    String errorInfo = ResManager.loadResFormat("“%1”单元格填入的成员在系统中存在多个同名成员，请以“编码@名称”重新填报，或于维度管理中修改维度成员名称使名称唯一。",
                                            "BgmReportImportDataPlugin_66", "epm-eb-formplugin",
                                            new Object[]{ExcelUtils.xy2Pos(colIndex + 1, rowIndex)});
                                    importBaseManager.getImportErrorManager().addCellError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName, rowIndex);
                                    notUpdateValueRowIndexSet.add(rowIndex);
                                } else {
                                    member = matchMems.get(0);
                                }
                            }

                            // Keyed by the template's first row, not the Excel row, so every Excel
                            // row of one float area adds to the same per-column list. An unmatched
                            // cell still adds a null so that each column's list stays aligned row
                            // by row. Blank cells add nothing, which is why partially filled rows
                            // are rejected before these lists are used.
                            Map<Integer, List<Member>> rowMemberListMap = floatMemberIndexMapMap.computeIfAbsent(firstPoint.y, key -> new LinkedHashMap<>(16));
                            List<Member> members = rowMemberListMap.computeIfAbsent(maCol, key -> new ArrayList<>(16));
                            List<String> rowMemberNumList = memberNumberRowMap.computeIfAbsent(rowIndex, key -> new ArrayList<>(16));
                            if (member != null) {
                                members.add(member);
                                rowMemberNumList.add(member.getNumber());
                                StringBuilder sb = rowDimMemStrMap.computeIfAbsent(rowIndex, key -> new StringBuilder());
                                // Only matched members are added, each followed by '@'. Example:
                                // "1001@2002@". This string is the key compared in
                                // checkRepeatFloatRow.
                                sb.append(member.getNumber()).append("@");
                            } else {
                                members.add(null);
                                rowMemberNumList.add("");
                            }
                            // Records a filled cell as "row_col" for the completeness check.
                            // Placeholder cells skipped above are not recorded, so they count as
                            // empty.
                            keyStringSet.add(rowIndex + "_" + colIndex);
                        }
                    }
                }
            }
            // If any row fills only some float columns, nothing is inserted and an empty map is
            // returned. The cell errors have already been recorded by the check.
            if (existEmptyInNotEmptyRowBoolean(keyStringSet, minRowIndex, maxRowIndex, containColIndexIntegerSet)) {
                return excelMaRowMap;
            }
            // 检测是否有成员相同的浮动行
            this.checkRepeatFloatRow(notUpdateValueRowIndexSet, rowDimMemStrMap);
            for (Map.Entry<Integer, List<String>> entry : memberNumberRowMap.entrySet()) {
                Integer key = entry.getKey();
                List<String> value = entry.getValue();
                // Rows with the same member codes in the same order share one key such as
                // "1001,2002". Unmatched cells join as empty strings.
                List<Integer> integers = memberExcelRowMap.computeIfAbsent(String.join(",", value), key2 -> new ArrayList<>(16));
                integers.add(key);
            }
            //区域中插入的行数量
            int preInsertFloatRow = 0;
            // Table size before any insert, used to compute how many rows this area added in
            // total.
            int size = areaManager.getData().getDataSheet().getTable().size();
            for (Map.Entry<Integer, Map<Integer, List<Member>>> entry : floatMemberIndexMapMap.entrySet()) {
                Integer beginRow = entry.getKey();
                Map<Integer, List<Member>> value = entry.getValue();
                int beforeInsertTableSize = areaManager.getData().getDataSheet().getTable().size();
                boolean templateLockFlag = true;
                for (Map.Entry<Integer, List<Member>> integerListEntry : value.entrySet()) {
                    Integer maCol = integerListEntry.getKey();
                    List<Member> insertMembers = integerListEntry.getValue();
                    // Shifts the template row by the rows that earlier float areas of this call
                    // inserted, plus the rows that earlier calls carried over. Example: first row
                    // 5, 3 rows inserted earlier, 2 carried over gives 10.
                    int realBeginRow = beginRow + preInsertFloatRow + preAreaInsertFloatRow;
                    ECell eCell = areaManager.getData().getDataSheet().getECellNotAdd(realBeginRow - row_start, maCol - col_start);
                    //判断单元格是否是固定成员
                    if (eCell != null && "true".equals(eCell.getUserObject("fixMember"))) {
                        continue;
                    }
                    autoFloatHelper.setValueIntoSpreadManager(insertMembers, areaManager, realBeginRow, maCol,
                            false, false, false, null, null);
                    // 锁定当前浮动区域插入生成的数据单元格
                    // 求出 浮动行生成数据行起始位置
                    if (templateLockFlag) {
                        int dataColSize = areaManager.getColpartitionDimMems().size();
                        for (int i = 0; i < dataColSize; i++) {
                            int dataFirstRow = realBeginRow - row_start;
                            // Example: col_start 0, data_col_start 3, maCol 1, i 0 gives data
                            // column 4 of the data sheet.
                            int dataCol = maCol - col_start + valueAreaStart.getData_col_start() - col_start + i;
                            ECell dataCell = areaManager.getData().getDataSheet().getECellNotAdd(dataFirstRow,
                                    dataCol);
                            // Only data cells locked in the template ("l" is TRUE) pass their lock
                            // on to every inserted row, one key per member in the list.
                            if (dataCell == null || !Boolean.TRUE.equals(dataCell.getUserObject("l"))) {
                                continue;
                            }
                            int floatRowSize = insertMembers.size();
                            for (int k = 0; k < floatRowSize; k++) {
                                templateLockCellSet.add((dataFirstRow + k) + "@" + dataCol);
                            }
                        }
                        // 同一列的后面的铺行浮动行不需要单独生成锁定单元格数据
                        templateLockFlag = false;
                    }
                }

                //浮动区域中插入的总行数
                int afterInsertTableSize = areaManager.getData().getDataSheet().getTable().size();
                preInsertFloatRow += afterInsertTableSize - beforeInsertTableSize;
            }
            // 浮动列不处理多浮动区域overlap
            if (!"row".equals(areaOverlap)) {
                preAreaInsertFloatRow += areaManager.getData().getDataSheet().getTable().size() - size;
            }

            excelMaRowMap = buildFloatAreaManagerAndExcelRowMap(areaManager, memberExcelRowMap, data_row_start, row_start, areaOverlap, areaRangePos);
        }

        return excelMaRowMap;
    }

    /**
     * A row counts as partial when some float columns have a member and others do not. Each empty
     * cell of such a row gets a cell error, and true is returned if any row is partial. Fully
     * empty rows, null bounds, and a single float column always return false.
     */
    public boolean existEmptyInNotEmptyRowBoolean(Set<String> keyStringSet, Integer minRowIndex, Integer maxRowIndex, Set<Integer> containColIndexIntegerSet) {
        if (minRowIndex == null || maxRowIndex == null || CollectionUtils.isEmpty(keyStringSet) ||
                CollectionUtils.isEmpty(containColIndexIntegerSet)) {
            return false;
        }
        int colIndexIntegerListSizeInt = containColIndexIntegerSet.size();
        if (colIndexIntegerListSizeInt <= 1) {
            return false;
        }
        boolean existBoolean = false;

        for (int rowIndex = minRowIndex; rowIndex <= maxRowIndex; rowIndex++) {
            List<Boolean> existBooleanList = new ArrayList<>(colIndexIntegerListSizeInt);
            List<Integer> notExistColIndexIntegerList = new ArrayList<>(colIndexIntegerListSizeInt);
            // The columns are the union over all float areas, so a row is checked against every
            // float column of the sheet area.
            for (Integer colIndex : containColIndexIntegerSet) {
                boolean cellExistMemberBoolean = keyStringSet.contains(rowIndex + "_" + colIndex);
                existBooleanList.add(cellExistMemberBoolean);
                if (!cellExistMemberBoolean) {
                    notExistColIndexIntegerList.add(colIndex);
                }
            }
            if (!(existBooleanList.size() > 1 && existBooleanList.contains(Boolean.TRUE) && existBooleanList.contains(Boolean.FALSE))) {
                continue;
            }
            if (!existBoolean) {
                existBoolean = true;
            }
            for (Integer notExistColIndexInteger : notExistColIndexIntegerList) {
                String errorInfo = ResManager.loadResFormat("%1单元格未填入成员，请填入。",
                        "BgmReportImportDataTask_010", "epm-eb-formplugin",
                        new Object[]{ExcelUtils.xy2Pos(notExistColIndexInteger + 1, rowIndex)});
                this.getImportBaseManager().getImportErrorManager().addCellError(this.getImportBaseManager().getCurrentWorkBookIndex(),
                        errorInfo, sheetName, rowIndex);
            }

        }
        return existBoolean;
    }

    private final List<List<ImportCell>> tableData;

    private String sheetName;

    private ImportBaseManager importBaseManager;

    public ImportBaseManager getImportBaseManager() {
        return importBaseManager;
    }

    /**
     * 检测是否有成员相同的浮动行
     *
     * @param notUpdateValueRowIndexSet
     * @param rowDimMemStrMap
     */
    private void checkRepeatFloatRow(Set<Integer> notUpdateValueRowIndexSet, Map<Integer, StringBuilder> rowDimMemStrMap) {
        Map<String, Integer> rowDimMemMap = new HashMap<>(rowDimMemStrMap.size());
        for (Map.Entry<Integer, StringBuilder> entry : rowDimMemStrMap.entrySet()) {
            Integer excelRow = entry.getKey();
            if (notUpdateValueRowIndexSet.contains(excelRow)) {
                continue;
            }
            String memStr = entry.getValue().toString();
            Integer existRow = rowDimMemMap.get(memStr);
            if (existRow == null) {
                rowDimMemMap.put(memStr, excelRow);
            } else if (!existRow.equals(excelRow)) {
                importBaseManager.getImportErrorManager().addCellInfo(importBaseManager.getCurrentWorkBookIndex(),
                        ResManager.loadResFormat("维度组合与“%1”行重复。", "BgmReportImportDataPlugin_68", "epm-eb-formplugin", existRow + 1), sheetName, excelRow);
            }
        }
    }
}
