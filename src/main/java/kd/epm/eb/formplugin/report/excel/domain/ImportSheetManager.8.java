package kd.epm.eb.formplugin.report.excel.domain;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.event.SpreadEvent;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.report.excel.constants.ImportDataTypeEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.report.excel.POIFixReportProcess;
import kd.epm.eb.formplugin.report.excel.helper.ExportTemplateHelper;
import kd.epm.eb.spread.adaptor.SpreadJsAction;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.lockcell.RealNoLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.RealFixNoLeafCellLockController;
import kd.epm.eb.spread.control.POISpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.PartitionInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class ImportSheetManager{
    // Manager核心属性
    private ImportBaseManager importBaseManager;
    // 当前模板
    private ITemplateModel currentTemplateModel;
    //插件指针
    private AbstractReportPlugin abstractReportPlugin;

    private IEbSpreadManager currentEbSpreadManager;

    private String sheetName;

    /**
     * Placeholder marks that ordinary imports treat as "no value".
     */
    private static final Set<String> specialCharacters = Sets.newHashSet("--", "-", "/", "——");
    //锁定控制器及其锁定的单元格（行 -> 列集合）
    private final Map<ISpreadLockControl, Map<Integer, Set<Integer>>> lockCellsMap = new HashMap<>(16);
    
    // 标识页面/视图维度成员中是否存在非末级节点
    private boolean pageAndViewMemIsNoleaf = false;

    /**
     * Checks the row and column members of one line. A null member sets isClearRow and stops the
     * scan. Blank, property and unknown members are ignored. Members without permission or that
     * are not leaves are collected by name. Returns the last leaf metric member found, or null.
     */
    private Member checkRowColMember(long datasetId, AtomicBoolean isClearRow,
                                     Map<String, CellDimMember> rowColMems,
                                     Set<String> noPermissionSet, Set<String> noLeafSet,
                                     Map<String, Long> dimensionViewMap, Map<String, Map<String, Member>> tmpDimMemCache) {
        Member metricMember = null;
        for (Map.Entry<String, CellDimMember> entry : rowColMems.entrySet()) {
            String dimNum = entry.getKey();
            CellDimMember value = entry.getValue();
            if (value == null) {
                isClearRow.set(true);
                break;
            }
            String dimMemberNumber = value.getDimMemberNumber();
            if (StringUtils.isBlank(dimMemberNumber)) {
                continue;
            }
            if (value.isProperty()) {
                continue;
            }
            Long viewId;
            // The entity dimension takes the current entity view instead of the view map.
            if (SysDimensionEnum.Entity.getNumber().equalsIgnoreCase(dimNum)) {
                viewId = importBaseManager.getCurrentEntityViewId();
            } else {
                viewId = dimensionViewMap.get(dimNum);
            }

            Map<String, Member> tmpMemCache = tmpDimMemCache.computeIfAbsent(dimNum, k -> new HashMap<>(1000));
            // computeIfAbsent stores nothing when the lookup returns null, so unknown numbers are
            // looked up again on every call.
            Member member = tmpMemCache.computeIfAbsent(dimMemberNumber, k -> importBaseManager.getModelCacheHelper().getMember(dimNum, viewId, dimMemberNumber));
            if (null == member) {
                continue;
            }
            if (!this.checkDimPermission(datasetId, dimNum, dimMemberNumber, viewId)) {
                noPermissionSet.add(member.getName());
                continue;
            }
            if (!member.isLeaf()) {
                noLeafSet.add(member.getName());
                continue;
            }
            boolean metric = value.isMetric();
            if (metric) {
                metricMember = member;
            }
        }
        return metricMember;
    }

    /**
     * Always points the selector at this single cell. Only for row or column dimension cells does
     * it also run the F7 click and record that column's float scopes, with an empty list when the
     * container returns no operations. Entries are keyed by column, so a later row overwrites an
     * earlier one.
     */
    private void setSpreadSelector(ECell eCell, int rowIndex, int colIndex, Map<Integer, List<String>> backFloatF7ScopesMap, Map<Integer, String> currentColDimMap, POIFixReportProcess poiFixReportProcess) {
        // 单元格为行列维度时，记录其维度并触发F7取得浮动范围
        Object scope = eCell.getUserObject("scope");
        if (scope instanceof DefaultRowColDimensionEntry) {
            // 当前行列维度
            DefaultRowColDimensionEntry rowColDimensionEntry = (DefaultRowColDimensionEntry) scope;
            IDimension dimension = rowColDimensionEntry.getDimension();
            currentColDimMap.put(eCell.getCol(), dimension.getNumber());

            SpreadSelector spreadSelector = new SpreadSelector(rowIndex, colIndex, rowIndex, colIndex);
            poiFixReportProcess.setSpreadSelector(spreadSelector);

            poiFixReportProcess.spreadF7Click(rowIndex, colIndex);
            POISpreadContainer spreadContainer = (POISpreadContainer) poiFixReportProcess.getspreadContainer();
            LinkedHashMap<String, Object> operateMaps = spreadContainer.getOperateMaps();
            if (operateMaps != null && operateMaps.size() > 0) {
                backFloatF7ScopesMap.put(eCell.getCol(), (List<String>) operateMaps.get("backFloatF7Scopes"));
            } else {
                backFloatF7ScopesMap.put(eCell.getCol(), new ArrayList<>(16));
            }
        }else {
            SpreadSelector spreadSelector = new SpreadSelector(rowIndex, colIndex, rowIndex, colIndex);
            poiFixReportProcess.setSpreadSelector(spreadSelector);
        }
    }

    /**
     * 校验excel中数值区域的单元格，并将通过校验的值批量更新到spread。
     */
    private void updateDynamicSpreadManager() {
        // Reads the sheet against the value area of the template. Every accepted value is sent in
        // one updateCellValue call at the end, and rejected cells are cleared in the ECell table.
        SpreadJsAction spreadJsAction = new SpreadJsAction(abstractReportPlugin, this.getSpreadKey());
        Spread spread = new Spread();
        int rowOffset = new ExportTemplateHelper().getTemplateRowOffset(currentTemplateModel);
        int colOffset = 1;

        EbSpreadManager ebSpreadManager = (EbSpreadManager) currentEbSpreadManager;
        IEBook iEBook = ebSpreadManager.getEbook();
        ISheet iSheet = iEBook.getSheet(0);
        List<List<ECell>> table = iSheet.getTable();
        // 获取维度视图id
        Map<String, Long> dimemsionViews = currentEbSpreadManager.getDimemsionViews();
        // 行维度
        List<String> rowpartitionDims = ebSpreadManager.getRowpartitionDims();
        // 列维度
        List<String> colpartitionDims = ebSpreadManager.getColpartitionDims();
        // 分区设置
        IPartitionSetting iPartitionSetting = currentTemplateModel.getPartitionSetting();
        PartitionInfo partitionInfo = iPartitionSetting.getPartitionInfo();
        // 开始设置的起始位置
        String startposition = partitionInfo.getStartposition();
        // 数据集
        Long datasetID = currentTemplateModel.getTemplateBaseInfo().getDatasetID();
        // 数值校验所需的指标成员
        Member metricMember = null;

        Map<String, PageViewDimMember> pageViewDims = currentEbSpreadManager.getPageViewDims();
        // Only the Metric page dimension is used. Its member is the default metric for the type
        // check when a cell's own members carry none.
        for (Map.Entry<String, PageViewDimMember> entry : pageViewDims.entrySet()) {
            String key = entry.getKey();
            if (!StringUtils.equals(key, SysDimensionEnum.Metric.getNumber())) {
                continue;
            }
            PageViewDimMember value = entry.getValue();
            String number = value.getNumber();
            Long entityViewId = dimemsionViews.get(key);
            metricMember = importBaseManager.getModelCacheHelper().getMember(key, entityViewId, number);
            break;
        }

        // Values begin after the header cells of the partition. For example, a start point (x=2,
        // y=1) with 2 row dims and 3 column dims gives the first value at row 1+3=4 and column
        // 2+2=4.
        Point point = ExcelUtils.pos2Point(startposition);
        int rowDimSize = rowpartitionDims.size();
        int colDimSize = colpartitionDims.size();
        //获取数值单元格行开始坐标
        int valueRowStart = point.y + colDimSize;
        //获取数值单元格列开始坐标
        int valueColStart = point.x + rowDimSize;

        List<Map<String, Object>> valueMapList = new ArrayList<>(16);
        for (int row = 0; row < table.size(); row++) {
            List<ECell> eCellList = table.get(row);
            // Empty rows and the header rows above the value area are skipped.
            if (CollectionUtils.isEmpty(eCellList) || row < valueRowStart) continue;
            for (int col = 0; col < eCellList.size(); col++) {
                ECell eCell = eCellList.get(col);
                // 跳过数值区域之前的列
                if (col < valueColStart) continue;
                // 获取excel的单元格数值
                int excelRowIndex = row + rowOffset;
                int excelColIndex = col + colOffset;
                Object cellValue = this.getCellValue(excelRowIndex, excelColIndex);
                // Empty cells are skipped unless the import type is empty-cover, where an empty
                // string is turned into null so the cell is cleared and queued for deletion.
                if (cellValue == null || StringUtils.isEmpty(cellValue.toString())) {
                    if (importBaseManager.getImportDataTypeEnum() != ImportDataTypeEnum.empty_cover_import) {
                        continue;
                    }
                    cellValue = null;
                }
                // Placeholder marks such as "-" or "/" are skipped, but empty-cover import writes
                // whatever value is there.
                if (importBaseManager.getImportDataTypeEnum() != ImportDataTypeEnum.empty_cover_import && cellValue != null && specialCharacters.contains(cellValue.toString().trim())) {
                    //如果导入值为特殊符号，不导入；如果为空覆盖导入，不管导入值是什么，都覆盖
                    continue;
                }
                // The value is read at col + colOffset, but the position shown in messages adds
                // one more. For example, table column 3 is read from column 4 and reported to
                // xy2Pos as column 5.
                int excelCol = col + colOffset + 1;
                int excelRow = row + rowOffset;
                Map<String, CellDimMember> rowpartitionDimMemsByRow =
                        ebSpreadManager.getRowpartitionDimMemsByRow(row);
                Map<String, CellDimMember> colpartitionDimMemsByCol =
                        ebSpreadManager.getColpartitionDimMemsByCol(col);
                //行分区或列分区不存在成员时跳过
                if (rowpartitionDimMemsByRow == null || colpartitionDimMemsByCol == null
                        || rowpartitionDimMemsByRow.size() == 0 || colpartitionDimMemsByCol.size() == 0) {
                    continue;
                }

                //行列维度合并，一起处理
                colpartitionDimMemsByCol.putAll(rowpartitionDimMemsByRow);

                Set<String> noPermissionSet = new HashSet<>(16);
                Set<String> noLeafSet = new HashSet<>(16);
                Iterator<Map.Entry<String, CellDimMember>> iterator = colpartitionDimMemsByCol.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, CellDimMember> next = iterator.next();
                    String dimNum = next.getKey();
                    CellDimMember value = next.getValue();
                    String dimMemberNumber = value.getDimMemberNumber();
                    if (StringUtils.isBlank(dimMemberNumber)) {
                        continue;
                    }
                    if (value.isProperty()) {
                        continue;
                    }
                    // The view can differ per partition, so it is resolved from the member's own
                    // partition.
                    Long viewId = DimensionViewServiceHelper.getViewId(dimemsionViews, dimNum, value.getPartition());
                    Member member = importBaseManager.getModelCacheHelper().getMember(dimNum, viewId, dimMemberNumber);
                    if (null == member) {
                        continue;
                    }
                    // 1.判断是否有权限
                    if (!this.checkDimPermission(datasetID, dimNum, dimMemberNumber, viewId)) {
                        noPermissionSet.add(member.getName());
                        continue;
                    }
                    // 2.判断是否是末级节点
                    if (!member.isLeaf()) {
                        noLeafSet.add(member.getName());
                        continue;
                    }
                    // 3.判断是否是指标维度
                    boolean metric = value.isMetric();
                    if (metric) {
                        metricMember = member;
                    }
                }
                // Order matters: a cell under a non-leaf lock is cleared silently with no message,
                // while any other lock is reported as info. A non-leaf cell under no lock falls
                // through to the permission and type checks and is still imported.
                if (CollectionUtils.isNotEmpty(noLeafSet) || pageAndViewMemIsNoleaf) {
                    // 4. 非末级节点，进行非末级锁定
                    if (checkCellIsNoLeafLock(col, row)) {
                        if(eCell != null) {
                            eCell.setValue(null);
                        }
                        continue;
                    } else if (checkCellIsLock(col, row)) {
                        if(eCell != null) {
                            eCell.setValue(null);
                        }
                        String errorInfo = ResManager.loadResFormat("“%1”单元格已锁定，无法导入。", "BgmReportImportDataPlugin_48", "epm-eb-formplugin", new Object[]{ExcelUtils.xy2Pos(excelCol, excelRow)});
                        importBaseManager.getImportErrorManager().addCellInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName, excelRow);
                        continue;
                    }
                } else if (checkCellIsLock(col, row)) {
                    // 5. 末级节点，检查其他锁定
                    if(eCell != null) {
                        eCell.setValue(null);
                    }
                    String errorInfo = ResManager.loadResFormat("“%1”单元格已锁定，无法导入。", "BgmReportImportDataPlugin_48", "epm-eb-formplugin", new Object[]{ExcelUtils.xy2Pos(excelCol, excelRow)});
                    importBaseManager.getImportErrorManager().addCellInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName, excelRow);
                    continue;
                }
                // Permission problems are errors, unlike locked cells, which are only info.
                if (CollectionUtils.isNotEmpty(noPermissionSet)) {
                    if(eCell != null) {
                        eCell.setValue(null);
                    }
                    String errorInfo = ResManager.loadResFormat("“%1”单元格存在无编辑权限的成员“%2”，无法导入。", "BgmReportImportDataPlugin_47", "epm-eb-formplugin", new Object[]{ExcelUtils.xy2Pos(excelCol, excelRow), String.join(";", noPermissionSet)});
                    importBaseManager.getImportErrorManager().addCellError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName, excelRow);
                    continue;
                }
                // 6. 校验数值字段
                if (null != metricMember) {
                    // 6.1 判断指标的数据类型
                    Map<String, Integer> metricDatatypeMap = currentEbSpreadManager.getMetricDatatypeMap();
                    Integer metricDataType = metricDatatypeMap.get(metricMember.getNumber());
                    boolean isValid = checkMetricDataType(currentTemplateModel.getTemplateBaseInfo().getDataunit(), sheetName, String.valueOf(metricDataType), metricMember.getNumber(), cellValue, excelCol, excelRow);
                    if (!isValid) {
                        if(eCell != null) {
                            eCell.setValue(null);
                        }
                        continue;
                    }
                }
                // 全部校验通过后记录待更新的单元格值
                Map<String, Object> valueMap = new LinkedHashMap<>(3);
                valueMap.put("r", row);
                valueMap.put("c", col);
                // 空值时添加需要删除的坐标
                if (cellValue == null) {
                    // Null values also need their row and column joined by the delete separator,
                    // since an update with v=null alone does not remove stored data.
                    currentEbSpreadManager.getToDeleteData().add(row + currentEbSpreadManager.getDeleteSepar() + col);
                }
                valueMap.put("v", cellValue);
                valueMapList.add(valueMap);
            }
        }
        // Nothing is sent when no cell passed.
        if (valueMapList.size() > 0) {
            SpreadEvent spreadEvent = this.buildSpreadEvent(spread, valueMapList);
            spreadJsAction.updateCellValue(spreadEvent);
        }
    }

    /**
     * 是否校验下一块区域
     */
    private boolean isNextArea(String areaOverlap, MultiAreaManager areaManager, int rowIndex, String currentAreaPos) {
        if ("row".equals(areaOverlap) || areaManager.getFloatonWhere() == -1) {
            return false;
        }
        Object cellValue = this.getCellValue(rowIndex, 0);
        if (cellValue != null && StringUtils.isNotBlank(cellValue.toString())) {
            String s = cellValue.toString();
            String[] split = s.split(";");
            for (String area : split) {
                String[] split1 = area.split(":");
                if (currentAreaPos.equals(area) || split1.length != 2) {
                    continue;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 检测该单元格是否被锁定
     */
    private boolean checkCellIsLock(int col, int row) {
        if (MapUtils.isNotEmpty(lockCellsMap)) {
            Iterator<Map.Entry<ISpreadLockControl, Map<Integer, Set<Integer>>>> iterator = lockCellsMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<ISpreadLockControl, Map<Integer, Set<Integer>>> next = iterator.next();
                ISpreadLockControl key = next.getKey();
                if (key instanceof RealFixNoLeafCellLockController || key instanceof RealNoLeafCellLockController)
                    continue;
                Map<Integer, Set<Integer>> lockCells = next.getValue();
                if (lockCells == null || lockCells.size() <= 0) {
                    continue;
                }
                Set<Integer> cols = lockCells.get(row);
                return cols != null && cols.contains(col);
            }
        }
        return false;
    }

    /**
     * Mirror of checkCellIsLock for the non-leaf controllers. Here the first such controller
     * decides even when its map is empty, and it then returns false.
     */
    private boolean checkCellIsNoLeafLock(int col, int row) {
        if (MapUtils.isNotEmpty(lockCellsMap)) {
            Iterator<Map.Entry<ISpreadLockControl, Map<Integer, Set<Integer>>>> iterator = lockCellsMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<ISpreadLockControl, Map<Integer, Set<Integer>>> next = iterator.next();
                ISpreadLockControl key = next.getKey();
                if (!(key instanceof RealFixNoLeafCellLockController) && !(key instanceof RealNoLeafCellLockController))
                    continue;
                Map<Integer, Set<Integer>> lockCells = next.getValue();
                if (lockCells == null || lockCells.size() <= 0) {
                    return false;
                }
                Set<Integer> cols = lockCells.get(row);
                return cols != null && cols.contains(col);
            }
        }
        return false;
    }

    /**
     * 检测数据类型，是否正确
     */
    protected boolean checkMetricDataType(String dataUnit, String sheetName, String metricDataType, String metricMember, Object value, int excelCol, int excelRow) {

        // A null value is the empty-cover case and always passes, so it can reach the delete list.
        if (value == null) {
            return true;
        }
        if (metricDataType != null) {
            if (MetricDataTypeEnum.RATE.getIndex().equals(metricDataType)
                    || MetricDataTypeEnum.CURRENCY.getIndex().equals(metricDataType)
                    || MetricDataTypeEnum.NONMONETARY.getIndex().equals(metricDataType)) {
                return checkDataIsDouble(dataUnit, sheetName, value, excelCol, excelRow);
            } else if (MetricDataTypeEnum.DATE.getIndex().equals(metricDataType)) {
                return checkDataIsDate(sheetName, value, excelCol, excelRow);
            } else if (MetricDataTypeEnum.ENUM.getIndex().equals(metricDataType)) {
                return checkEnumValueIsValid(sheetName, metricMember, String.valueOf(value), excelCol, excelRow);
            } else if (MetricDataTypeEnum.TEXT.getIndex().equals(metricDataType)) {
                return checkTextMetric(sheetName, value, excelCol, excelRow);
            }
            // Data types not listed above are accepted as is.
            return true;
        } else {
            // A metric with no data type in the map is rejected without adding an error message.
            return false;
        }
    }

    private boolean checkTextMetric(String sheetName, Object value, int x, int y) {
        // The limit is on the string form: 600 characters pass and 601 fail with an error on that
        // cell.
        if (value != null && StringUtils.isNotEmpty(value.toString()) && value.toString().length() > 600) {
            importBaseManager.getImportErrorManager().addCellError(
                    importBaseManager.getCurrentWorkBookIndex(),
                    ResManager.loadResFormat(
                            "单元格“%1”填入的文本超过600个字符，请重新填入不超过600个字符的文本。"
                            , "BgmReportImportDataPlugin_63", "epm-eb-formplugin"
                            , new Object[]{ExcelUtils.xy2Pos(x, y)}), sheetName, y);
            return false;
        }

        return true;
    }
}
