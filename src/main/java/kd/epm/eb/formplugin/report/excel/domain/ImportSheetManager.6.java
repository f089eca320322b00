package kd.epm.eb.formplugin.report.excel.domain;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.report.excel.constants.ImportDataTypeEnum;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.formplugin.report.excel.entity.ImportCell;
import kd.epm.eb.formplugin.report.excel.entity.ReportImportDataFloatArea;
import kd.epm.eb.formplugin.report.excel.helper.ExportTemplateHelper;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.spread.adaptor.FixSpreadJsAction;
import kd.epm.eb.spread.adaptor.SpreadJsAction;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.AutoFloatHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ImportSheetManager {

    private static final Log log = LogFactory.getLog(ImportSheetManager.class);
    private ImportBaseManager importBaseManager;
    private ITemplateModel currentTemplateModel;
    private AbstractReportPlugin abstractReportPlugin;
    private IEbSpreadManager currentEbSpreadManager;
    private String sheetName;
    private final List<List<ImportCell>> tableData;

    // Cell values that stand for "no value" and are skipped on import
    private static final Set<String> specialCharacters = Sets.newHashSet("--", "-", "/", "\u2014\u2014");

    /**
     * 构造 浮动区域和excel行映射
     * @param areaManager
     * @return
     */
    private Map<Integer, Integer> buildFloatAreaManagerAndExcelRowMap(MultiAreaManager areaManager, Map<String, List<Integer>> memberExcelRowMap
            , int data_row_start, int row_start, String areaOverlap, String areaRangePos){
        Map<Integer, Integer> excelMaRowMap = new LinkedHashMap<>(16);
        // maDataRow starts one below the first row because the loop increments it before use. With
        // data_row_start 5, the first table row maps to 5. Empty or unmatched rows still consume a
        // row number.
        int maDataRow = data_row_start - 1;
        if(areaManager.getFloatonWhere()==0){
            maDataRow = row_start-1;
        }

        for(List<ECell> eCells : areaManager.getData().getDataSheet().getTable()){
            maDataRow++;
            if(CollectionUtils.isEmpty(eCells)){
                continue;
            }
            List<String> rowMemberNumberList = new ArrayList<>(16);
            for(ECell eCell : eCells){
                if(eCell == null){
                    continue;
                }
                Object number = eCell.getUserObject("number");
                if(number != null && !StringUtils.isBlank(number.toString())){
                    rowMemberNumberList.add(number.toString());
                }
            }
            if(CollectionUtils.isEmpty(rowMemberNumberList)){
                continue;
            }
            // A match needs this row's member numbers, joined with "," in cell order, to equal a
            // key of memberExcelRowMap exactly. For example, numbers A and B give the key "A,B",
            // which does not match "B,A".
            List<Integer> integers = memberExcelRowMap.get(String.join(",", rowMemberNumberList));
            if(CollectionUtils.isEmpty(integers)){
                continue;
            }
            // Sorting descending makes get(0) the highest Excel row for this member key. The sort
            // reorders the list stored in memberExcelRowMap itself, so callers see it reversed
            // afterwards.
            if(integers.size() != 1){
                // Use the last matching Excel row
                Collections.sort(integers);
                Collections.reverse(integers);
            }
            Integer i = integers.get(0);
            if(i == null){
                continue;
            }

            // i must be a valid row index of tableData, or get throws.
            List<ImportCell> rowData = tableData.get(i);
            if(CollectionUtils.isEmpty(rowData)){
                continue;
            }
            // Break, not continue: once an Excel row belongs to the next area, no later rows of
            // this area are mapped.
            boolean nextArea = isNextArea(areaOverlap, areaManager, i, areaRangePos);
            if(nextArea){
                break;
            }
            excelMaRowMap.put(i, maDataRow);
        }
        return excelMaRowMap;
    }

    /**
     * Writes the sheet's cell values of one area into the spread.
     * @param areaManager
     * @param excelMaRowMap Excel row index to area manager row index, for float rows
     * @param rowOffset
     * @param yOffset
     * @param colOffset
     */
    private void updateFixValue(MultiAreaManager areaManager, Map<Integer, Integer> excelMaRowMap, int rowOffset, int yOffset
            , int colOffset ,String areaOverlap,String areaRangePos, Set<Integer> notUpdateValueRowIndexSet, SpreadJsAction spreadJsAction, Spread spread) {
        // Once the sheet has an error recorded, no values are written for it.
        if(importBaseManager.getImportErrorManager().hasSheetError(importBaseManager.getCurrentWorkBookIndex(), this.sheetName)) {
            return;
        }

        RangeModel areaRange = areaManager.getAreaRange();
        MultiAreaManager.ValueArea valueAreaStart = areaManager.getValueAreaStart();
        int data_col_start = valueAreaStart.getData_col_start();
        int data_row_start = valueAreaStart.getData_row_start();
        int row_start = valueAreaStart.getRow_start();
        int col_start = valueAreaStart.getCol_start();

        // Template column n is read from Excel column n + colOffset. The end column is inclusive.
        int excelDataColStartIndex = data_col_start + colOffset;
        int excelDataColEndIndex = areaRange.getX_end() + colOffset;

        // Example: data_row_start 5, rowOffset 2 and yOffset 3 start reading at Excel row 10. Rows
        // run to the end of tableData unless isNextArea stops earlier.
        int excelDataRowStartIndex = data_row_start + yOffset + rowOffset;
        int excelDataRowEndIndex = tableData.size();

        List<String> colpartitionDims = areaManager.getColpartitionDims();
        List<String> rowpartitionDims = areaManager.getRowpartitionDims();
        int colDimSize = colpartitionDims.size();
        int rowDimSize = rowpartitionDims.size();

        List<Map<String, Object>> valueMapList = new ArrayList<>(16);
        for (int i = excelDataRowStartIndex; i < excelDataRowEndIndex; i++) {
            // The default maps the Excel row straight back to the area row. A float mapping from
            // excelMaRowMap replaces it.
            int maDataRow = i - yOffset - rowOffset;
            boolean nextArea = isNextArea(areaOverlap,areaManager,i,areaRangePos);
            if(nextArea){
                break;
            }

            if(excelMaRowMap.size() > 0) {
                Integer floatMaRow = excelMaRowMap.get(i);
                if(floatMaRow != null) {
                    maDataRow = floatMaRow;
                }
            }
            // The skip comes after the isNextArea check, so a skipped row can still end the area.
            if(CollectionUtils.isNotEmpty(notUpdateValueRowIndexSet) && notUpdateValueRowIndexSet.contains(i)){
                continue;
            }

            for (int j = excelDataColStartIndex; j <= excelDataColEndIndex; j++) {
                int maDataCol = j - colOffset;
                Object cellValue = getCellValue(i, j);
                // Blank cells only clear values when importing with empty cover
                if(cellValue == null || StringUtils.isBlank(cellValue.toString())){
                    if(importBaseManager.getImportDataTypeEnum() != ImportDataTypeEnum.empty_cover_import) {
                        continue;
                    }else{
                        // Under empty cover import, a blank cell becomes null, which queues a
                        // delete below and writes a null value.
                        cellValue = null;
                    }
                }

                // Placeholder values are skipped even under empty cover import, so they never
                // clear a cell.
                if(cellValue != null && specialCharacters.contains(cellValue.toString().trim())){
                    continue;
                }

                // When floatonWhere is 1, rows are indexed from row_start instead of
                // data_row_start. When it is 0, columns are indexed from col_start instead of
                // data_col_start.
                Map<String, CellDimMember> rowpartitionDimMemsByRow = areaManager.getRowpartitionDimMemsByRow(maDataRow - data_row_start);
                if(areaManager.getFloatonWhere()==1){
                    rowpartitionDimMemsByRow= areaManager.getRowpartitionDimMemsByRow(maDataRow - row_start);
                }
                Map<String, CellDimMember> colpartitionDimMemsByCol = areaManager.getColpartitionDimMemsByCol(maDataCol - data_col_start);
                if(areaManager.getFloatonWhere()==0){
                    colpartitionDimMemsByCol= areaManager.getColpartitionDimMemsByCol(maDataCol - col_start);
                }
                if (rowpartitionDimMemsByRow == null || colpartitionDimMemsByCol == null || rowpartitionDimMemsByRow.size() == 0
                        || colpartitionDimMemsByCol.size() == 0) {
                    continue;
                }
                // A cell is written only when every row and column partition dimension resolves to
                // one member.
                if (colDimSize != colpartitionDimMemsByCol.size() || rowDimSize != rowpartitionDimMemsByRow.size()) {
                    continue;
                }
                boolean b = false;
                // Any row member without a number drops the cell. Column members are not checked
                // this way.
                for(Map.Entry<String, CellDimMember> entry : rowpartitionDimMemsByRow.entrySet()){
                    CellDimMember value = entry.getValue();
                    if(value == null){
                        b =true;break;
                    }
                    if(StringUtils.isBlank(value.getDimMemberNumber())){
                        b =true;break;
                    }
                }
                if(b){
                    continue;
                }
                HashMap<String, Object> valueMap = new LinkedHashMap<>(3);
                valueMap.put("r", maDataRow);
                valueMap.put("c", maDataCol);
                if (cellValue == null) {
                    // The delete key uses coordinates relative to row_start and col_start, unlike
                    // "r" and "c", which stay absolute. For example, maDataRow 7 with row_start 3
                    // and maDataCol 6 with col_start 2 gives "4", the separator, then "4".
                    areaManager.getToDeleteData().add((maDataRow - row_start) + currentEbSpreadManager.getDeleteSepar() + (maDataCol - col_start));
                }
                valueMap.put("v", cellValue == null ? null : StringUtils.trim(cellValue.toString()) );
                valueMapList.add(valueMap);
            }
        }
        // All values of one area go in a single updateCellValue call. Any failure becomes a
        // KDBizException naming the template, and the cause is only logged.
        if(valueMapList.size()>0) {
            SpreadEvent spreadEvent = buildSpreadEvent(spread, valueMapList);
            try {
                spreadJsAction.updateCellValue(spreadEvent);
            }catch (Exception e){
                log.error("BgmReportImportDataTask:valueMapList:");
                log.error(e);
                throw new KDBizException(ResManager.loadResFormat("\u6a21\u677f\u201c%1\u201d\u4e0d\u7b26\u5408\u6d6e\u52a8\u6a21\u677f\u5bfc\u5165\u7684\u89c4\u5219\uff0c\u8bf7\u67e5\u770b\u6ce8\u610f\u4e8b\u9879\u540e\u8fdb\u884c\u4fee\u6539\u3002", "BgmReportImportDataTask_01",
                        "epm-eb-formplugin", currentTemplateModel.getTemplateBaseInfo().getName()));
            }
        }
    }

    private void updateFixSpreadManager() {
        ISpreadContainer spreadContainer = abstractReportPlugin.getspreadContainer();
        Long datasetID = currentTemplateModel.getTemplateBaseInfo().getDatasetID();
        Map<String, Long> dimensionViews =currentEbSpreadManager.getDimemsionViews();

        Member pageViewMetricMember = getPageViewMetricMember(dimensionViews);

        List<MultiAreaManager> multiAreaManager = currentEbSpreadManager.getMultiAreaManager();
        Map<Integer, String> areaPosMap = new HashMap<>(16);
        ExportTemplateHelper exportTemplateHelper = new ExportTemplateHelper();
        Map<Integer, List<ReportImportDataFloatArea>> floatAreaMap = new LinkedHashMap<>(16);
        // When this check returns true, no area of the sheet is imported.
        boolean isOnlyOne = checkLeafFloatAreaRowIsOnlyOne(multiAreaManager, exportTemplateHelper, areaPosMap, floatAreaMap);
        if(isOnlyOne){
            return;
        }

        FixSpreadJsAction action = new FixSpreadJsAction(this.abstractReportPlugin,getSpreadKey());
        Spread spread = new Spread();
        AutoFloatHelper autoFloatHelper = new AutoFloatHelper(importBaseManager.getFormView(), currentEbSpreadManager, spreadContainer, currentTemplateModel,
                true, false);
        String areaOverlap = FixTemplateProcessHelper.checkRowColOverlapOnAreas(currentTemplateModel.getAreaRanges());
        int rowOffset = exportTemplateHelper.getTemplateRowOffset(currentTemplateModel);
        // Column 0 of the sheet holds area positions read by getFloatAreaRowStartInSheet, so
        // template columns shift right by one.
        int colOffset = 1;
        int importProgress = importBaseManager.getImportProgress();
        int index = 0;
        // index must stay aligned across multiAreaManager, areaPosMap, getAreaRanges() and
        // floatAreaMap. It only advances at the end of a completed iteration.
        for (MultiAreaManager areaManager : multiAreaManager) {
            if(importBaseManager.getImportErrorManager().hasSheetError(importBaseManager.getCurrentWorkBookIndex(), this.sheetName)) {
                break;
            }

            // Without a metric in the page view, fall back to the area's hidden metric
            Member metricMember = pageViewMetricMember;
            if(metricMember == null) {
                Member areaHiddenMetricMember = getAreaHiddenMetricMember(areaManager, dimensionViews);
                if(areaHiddenMetricMember != null) {
                    metricMember = areaHiddenMetricMember;
                }
            }

            String areaRangePos = areaPosMap.get(index);

            IMultiAreaSetting setting = (IMultiAreaSetting) currentTemplateModel.getAreaRanges().get(index);
            boolean checkAreaHiddenDimPerm = checkAreaHiddenDimPerm(setting, datasetID, dimensionViews, areaRangePos);
            // Return, not continue: one area failing this check stops all remaining areas.
            if(!checkAreaHiddenDimPerm){
                return;
            }

            int defaultAreaRowStartIndex = areaManager.getAreaRange().getY_start() + rowOffset;
            int floatAreaRowStartInSheet =  getFloatAreaRowStartInSheet(currentEbSpreadManager, areaRangePos);
            if(floatAreaRowStartInSheet == -1){
                floatAreaRowStartInSheet = defaultAreaRowStartIndex;
            }else if(floatAreaRowStartInSheet == -2){
                String errorInfo = ResManager.loadResFormat("\u6ca1\u6709\u5339\u914d\u5230\u6570\u636e\u533a\u57df\u201c%1\u201d\u3002", "BgmReportImportDataPlugin_39", "epm-eb-formplugin",
                        areaRangePos);
                importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);

                return;
            }

            // Example: area y_start 4 with rowOffset 2 gives default row 6. A position found at
            // Excel row 9 gives yOffset 3.
            int yOffset = floatAreaRowStartInSheet -defaultAreaRowStartIndex ;
            Set<Integer> notUpdateValueRowIndexSet = new HashSet<>(16);
            importBaseManager.getBgmReportImportDataTask().updatePercent(importProgress, ResManager.loadKDString("\u4efb\u52a1\u6267\u884c\u4e2d\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85\u3002", "BgmReportImportDataTask_0", "epm-eb-formplugin",
                    new Object[0]), null);
            // Members are processed before values because updateFixValue needs the Excel-to-area
            // row map returned here. The same set carries the rows that updateFixValue must skip.
            Map<Integer, Integer> excelMaRowMap = updateFloatAreaMember(areaManager, floatAreaMap.get(index), rowOffset, yOffset, colOffset, areaOverlap, areaRangePos
                    , autoFloatHelper, dimensionViews, notUpdateValueRowIndexSet);
            importBaseManager.getBgmReportImportDataTask().updatePercent(importProgress, ResManager.loadKDString("\u4efb\u52a1\u6267\u884c\u4e2d\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85\u3002", "BgmReportImportDataTask_0", "epm-eb-formplugin",
                    new Object[0]), null);
            updateFixValue(areaManager, excelMaRowMap,rowOffset, yOffset, colOffset, areaOverlap, areaRangePos, notUpdateValueRowIndexSet, action, spread);
            importBaseManager.getBgmReportImportDataTask().updatePercent(importProgress, ResManager.loadKDString("\u4efb\u52a1\u6267\u884c\u4e2d\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85\u3002", "BgmReportImportDataTask_0", "epm-eb-formplugin",
                    new Object[0]), null);
            if (currentEbSpreadManager.isHasFloat()) {
                initLockCells();
            }
            checkMultiAreaManagerTableData(areaManager, areaRangePos, metricMember);
            importBaseManager.getBgmReportImportDataTask().updatePercent(importProgress, ResManager.loadKDString("\u4efb\u52a1\u6267\u884c\u4e2d\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85\u3002", "BgmReportImportDataTask_0", "epm-eb-formplugin",
                    new Object[0]), null);
            index++;
        }
    }

    /**
     * Finds the sheet row whose first column lists the given area position.
     * Returns -1 when there is no float area or the manager is a plain EbSpreadManager,
     * and -2 when no row matches.
     */
    private int getFloatAreaRowStartInSheet(IEbSpreadManager ebSpreadManager, String areaPosition){
        // An EbSpreadManager always takes the template's own row start, even when it has float
        // areas.
        if(!ebSpreadManager.isHasFloat() || ebSpreadManager instanceof EbSpreadManager){
            return -1;
        }

        // Row 0 is never checked. The first row whose column 0 lists the position, among
        // ";"-separated entries, wins.
        for(int i =0; i<tableData.size(); i++){
            if (i == 0) {
                continue;
            }
            String value = getCellValue(i,0 );
            if(!StringUtils.isEmpty(value)){
                String[] split = value.split(";");
                for(String newPos : split){
                    if(StringUtils.equals(newPos, areaPosition)){
                        return  i;
                    }
                }
            }
        }
        return -2;
    }
}
