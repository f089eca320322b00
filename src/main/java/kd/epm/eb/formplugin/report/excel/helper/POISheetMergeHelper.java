/*
 * Copies every sheet of a source workbook into newly created sheets of a streaming (SXSSF) target
 * workbook, together with sheet defaults, pictures, merged regions, frozen panes, list
 * validations, row heights, cell values, styles, comments, column widths, hidden columns and
 * outline groups. mergeWorkBook drives the copy: for each source sheet it runs the sheet-level
 * helpers, then walks the rows and cells, and copyCellValue handles one cell. Styles are
 * deduplicated per sheet through a map keyed by source style index and font index, so equal source
 * styles share one created target style. Cancellation is checked before each sheet and every 1000
 * rows; on cancel the partly built sheet is removed and the exception rethrown. With flushing
 * enabled, rows past index 98 are written out as they are copied, so outline groups are applied
 * before the first flush.
 */
package kd.epm.eb.formplugin.report.excel.helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.report.excel.ExportExceptionHelper;
import kd.epm.eb.common.report.excel.exception.KDEpmExportCancelException;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Shape;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.PaneInformation;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFPicture;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFPictureData;

/**
 * 合并excel文件帮助类<Br>
 */
public class POISheetMergeHelper {

    /**
     * Receives the errors that the copy steps catch and swallow, so a failed step shows up only
     * here.
     */
    private static final Log log = LogFactory.getLog(POISheetMergeHelper.class);

    /**
     * 复制单元格值
     *
     * @param cell
     * @param fromCell
     */
    public static void copyCellValue(Cell cell, Cell fromCell) {
        // The target must be an SXSSFCell, or the cast throws ClassCastException. The source
        // cell's type decides both the target type and which getter is read.
        CellType cellType = fromCell.getCellType();
        SXSSFCell toCell = (SXSSFCell) cell;
        //公式单元格不设置单元格类型，由公式复制处理
        if(cellType!=CellType.FORMULA){
            toCell.setCellType(cellType);
        }
        switch (cellType) {
            case STRING:
                // The rich string keeps any formatting runs inside the text, not just its plain
                // characters.
                toCell.setCellValue(fromCell.getRichStringCellValue());
                break;
            case NUMERIC:
                toCell.setCellValue(fromCell.getNumericCellValue());
                break;
            case FORMULA:

                //公式兼容性处理
                copyCtCellFormulaValue(fromCell, toCell);
                break;
            case BOOLEAN:
                toCell.setCellValue(fromCell.getBooleanCellValue());
                break;
            case ERROR:
                // The error is carried over as its byte code, so the target shows the same error
                // value.
                toCell.setCellValue(fromCell.getErrorCellValue());
                break;
            case BLANK:
                toCell.setBlank();
                break;
            // Any other type reaches here with nothing copied beyond the type already set above.
            default:
        }
    }

    /**
     * 复制公式单元格值
     *
     * @param fromCell
     * @param toCell
     */
    private static void copyCtCellFormulaValue(Cell fromCell, Cell toCell) {

        // The formula text is passed on unchanged, with no reference shifting. References stay
        // correct only because mergeWorkBook puts every cell at the same row and column index it
        // had in the source.
        updateCtCellFormulaValue(toCell, fromCell.getCellFormula());
    }

    /**
     * 更新公式单元格值
     *
     * @param toCell
     * @param shiftedFormula
     */
    private static void updateCtCellFormulaValue(Cell toCell, String shiftedFormula) {
        // A null formula leaves the target untouched. Any failure while removing or setting the
        // formula is swallowed, so the cell keeps whatever it held before.
        if (shiftedFormula != null) {
            try {
                toCell.removeFormula();
                toCell.setCellFormula(shiftedFormula);
            } catch (Exception e) {
                // 公式设置失败时忽略
            }
        }
    }


    /**
     * 合并Excel文件
     *
     * @param needFlush        是否需要刷新
     * @param baseWorkBook     基本工作簿
     * @param fromWorkBook     来源工作簿
     * @param workbookType     合并文件的sheet类型（多维、动态）
     * @param exportLogId
     * @param colOffset        列偏移（未使用）
     * @param rowOffset        行偏移（未使用）
     */
    public static void mergeWorkBook(boolean needFlush, Workbook baseWorkBook, Workbook fromWorkBook, String workbookType, Long exportLogId, int colOffset, int rowOffset) {
        // With no target workbook nothing is done. fromWorkBook is used without a null check.
        if (baseWorkBook == null) {
            return;
        }
        // baseWorkBook 创建多个sheet，fromWorkBook为一个sheet时，加载执行一遍; 当fromWorkBook为多个sheet时，执行n次
        Iterator<Sheet> iterator = fromWorkBook.iterator();
        while (iterator.hasNext()) {
            Sheet fromSheet = iterator.next();
            //源sheet最后一行，用于决定何时刷新缓存
            int lastRowNum = fromSheet.getLastRowNum();
            // The target sheet takes the source sheet's name, so that name must not already exist
            // in baseWorkBook. The cancel handler below relies on this to find the sheet again by
            // name.
            SXSSFSheet sheet = (SXSSFSheet) baseWorkBook.createSheet(fromSheet.getSheetName());
            //作用：创建图片
            SXSSFDrawing drawingPatriarch = sheet.createDrawingPatriarch();

            // Source sheets whose name starts with the configured prefix stay hidden in the
            // target, and their content is still copied.
            if (StringUtils.isNotEmpty(fromSheet.getSheetName()) && fromSheet.getSheetName().startsWith(ExportTemplateHelper.hiddenDataValidDataSourceSheetName)) {
                baseWorkBook.setSheetHidden(baseWorkBook.getSheetIndex(sheet),true);
            }
            try {
                // This is the first cancel check for this sheet, made before any content is
                // copied. It throws KDEpmExportCancelException, which the catch below handles.
                ExportExceptionHelper.getInstance().judgeExportCancel(exportLogId);
                setDefaultSheetStyle(sheet, fromSheet);
                copySheetPicture(baseWorkBook, sheet, fromSheet, drawingPatriarch);
                copyMergedRegions(sheet, fromSheet);
                copyPaneInformation(sheet, fromSheet);
                copyDataValid(sheet, fromSheet);
                // The key is "styleIndex#fontIndex", for example source style 5 with font 2 gives
                // "5#2", and the value is the index of the style created in baseWorkBook. Row,
                // column and cell styles share this map, and it is rebuilt for each sheet, so
                // styles are not reused across sheets.
                Map<String, Short> styleMap = new HashMap<>(128);
                //重算行分组和列分组。
                Map<Integer, Set<Integer>> colGroupLevelMap = new HashMap<>(16);
                Map<Integer, Set<Integer>> rowGroupLevelMap = new HashMap<>(16);
                // The counter also counts skipped rows, so the cancel check runs on the 1st,
                // 1001st, 2001st row iterated, and so on.
                int i = 0;
                for (Row fromRow : fromSheet) {
                    if (i++ % 1000 == 0) {
                        ExportExceptionHelper.getInstance().judgeExportCancel(exportLogId);
                    }
                    // Rows with no cells report a last cell number below 1 and are skipped
                    // entirely, including their height, style and outline level.
                    if (fromRow == null || fromRow.getLastCellNum() < 1) {
                        continue;
                    }
                    int rowIndex = fromRow.getRowNum();
                    // The row keeps its source index, which keeps copied formulas, merged regions,
                    // comments and validations aligned.
                    Row row = sheet.createRow(rowIndex);
                    CellStyle fromRowStyle = fromRow.getRowStyle();
                    if (fromRowStyle != null) {   // 复制行样式到新createRow
                        // The names say hash code, but the values are the style index and the font
                        // index, which together form the styleMap key.
                        int fromHashCode = fromRowStyle.getIndex();
                        XSSFFont fromFont = ((XSSFCellStyle) fromRowStyle).getFont();
                        int fromFontHashCode = fromFont.getIndex();
                        Short index = styleMap.get(fromHashCode + "#" + fromFontHashCode);
                        if (index == null) {
                            CellStyle rowStyle = baseWorkBook.createCellStyle();
                            rowStyle.cloneStyleFrom(fromRowStyle);
                            row.setRowStyle(rowStyle);
                            styleMap.put(fromHashCode + "#" + fromFontHashCode, rowStyle.getIndex());
                        } else {
                            // On a hit, the style created earlier for the same key is looked up by
                            // its stored index and reused instead of creating a new one.
                            CellStyle cellStyleAt = baseWorkBook.getCellStyleAt(index);
                            row.setRowStyle(cellStyleAt);
                        }
                    }
                    short height = fromRow.getHeight();
                    row.setHeight(height);

                    //记录行组合的级别分组
                    int outlineLevel = fromRow.getOutlineLevel();
                    // Only rows with an outline level above 0 are recorded. Each level keeps its
                    // row indexes in the order they were first seen. A sheet flushed while it is
                    // copied (rows past 98) cannot be grouped afterwards, so each of its rows takes
                    // its level now and is folded, as the groups below are: the row after a group
                    // is marked collapsed.
                    Row fromPrevRow = fromSheet.getRow(rowIndex - 1);
                    // Worked case with flushing on and lastRowNum 150: if row 39 has level 1 and
                    // row 40 has level 0, row 40 is marked collapsed.
                    if (needFlush && lastRowNum > 98 && fromPrevRow != null && fromPrevRow.getOutlineLevel() > outlineLevel) {
                        ((SXSSFRow) row).setCollapsed(true);
                    }
                    // The test uses lastRowNum, not rowIndex, so on a large flushed sheet every
                    // outlined row is leveled and hidden as soon as it is copied. Such rows are
                    // never added to rowGroupLevelMap.
                    if (outlineLevel > 0 && needFlush && lastRowNum > 98) {
                        sheet.setRowOutlineLevel(rowIndex, outlineLevel);
                        row.setZeroHeight(true);
                    } else if( outlineLevel > 0 && rowGroupLevelMap != null){
                        Set<Integer> integers = rowGroupLevelMap.computeIfAbsent(outlineLevel,(t)->new LinkedHashSet<>(16));
                        integers.add(rowIndex);
                    }
                    for (Cell fromCell : fromRow) {
                        if (fromCell == null) {
                            continue;
                        }
                        int colIndex = fromCell.getColumnIndex();
                        // Width and hidden state are copied only for columns that have at least
                        // one cell. They are set again for every such cell, so the last write wins
                        // with the same values.
                        sheet.setColumnHidden(colIndex, fromSheet.isColumnHidden(colIndex));
                        sheet.setColumnWidth(colIndex, fromSheet.getColumnWidth(colIndex));
                        // column Style，  setDefaultColumnStyle来设置列样式
                        CellStyle fromColumnStyle = fromSheet.getColumnStyle(colIndex);
                        if (fromColumnStyle != null) {
                            int fromHashCode = fromColumnStyle.getIndex();
                            XSSFFont fromFont = ((XSSFCellStyle)fromColumnStyle).getFont();
                            int fromFontHashCode = fromFont.getIndex();
                            // A column style shares the key space with row and cell styles, so a
                            // style created here can later be reused for a cell, and the other way
                            // round.
                            Short index = styleMap.get(fromHashCode + "#" + fromFontHashCode);
                            if (index == null) {
                                CellStyle cellStyle = baseWorkBook.createCellStyle();
                                cellStyle.cloneStyleFrom(fromColumnStyle);
                                sheet.setDefaultColumnStyle(colIndex, cellStyle);
                                styleMap.put(fromHashCode + "#" + fromFontHashCode, cellStyle.getIndex());
                            } else {
                                CellStyle cellStyleAt = baseWorkBook.getCellStyleAt(index);
                                sheet.setDefaultColumnStyle(colIndex, cellStyleAt);
                            }
                        }
                        // setCellValue
                        Cell cell = row.createCell(colIndex);
                        copyCellValue(cell, fromCell);
                        // setCellStyle
                        CellStyle fromCellStyle = fromCell.getCellStyle();
                        if (fromCellStyle != null) {
                            int fromHashCode = fromCellStyle.getIndex();
                            XSSFFont fromFont = ((XSSFCellStyle)fromCellStyle).getFont();
                            int fromFontHashCode = fromFont.getIndex();
                            Short index = styleMap.get(fromHashCode + "#" + fromFontHashCode);
                            if (index == null) {
                                CellStyle cellStyle = baseWorkBook.createCellStyle();
                                try {
                                    cellStyle.cloneStyleFrom(fromCellStyle);
                                    // The check ignores case. Dynamic sheets get thin borders on
                                    // all four sides, added only when the style is first created;
                                    // later cells with the same key reuse that bordered style.
                                    if ("dynamic".equalsIgnoreCase(workbookType)) {
                                        // 动态表补充边框样式
                                        cellStyle.setBorderRight(BorderStyle.THIN);
                                        cellStyle.setBorderLeft(BorderStyle.THIN);
                                        cellStyle.setBorderTop(BorderStyle.THIN);
                                        cellStyle.setBorderBottom(BorderStyle.THIN);
                                    }
                                    cell.setCellStyle(cellStyle);
                                    styleMap.put(fromHashCode + "#" + fromFontHashCode, cellStyle.getIndex());
                                } catch (Exception e) {
                                    log.error(e);
                                }
                            } else {
                                CellStyle cellStyleAt = baseWorkBook.getCellStyleAt(index);
                                cell.setCellStyle(cellStyleAt);
                            }

                        }
                        // SetCellComment
                        Comment fromCellComment = fromCell.getCellComment();
                        if (fromCellComment != null) {
                            // Only the pixel offsets come from the source anchor. Both corners are
                            // pinned to the target cell's own row and column.
                            ClientAnchor clientAnchor = fromCellComment.getClientAnchor();
                            XSSFClientAnchor xssfClientAnchor = new XSSFClientAnchor();
                            xssfClientAnchor.setDx1(clientAnchor.getDx1());
                            xssfClientAnchor.setDx2(clientAnchor.getDx2());
                            xssfClientAnchor.setDy1(clientAnchor.getDy1());
                            xssfClientAnchor.setDy2(clientAnchor.getDy2());
                            xssfClientAnchor.setCol1(cell.getColumnIndex());
                            xssfClientAnchor.setCol2(cell.getColumnIndex());
                            xssfClientAnchor.setRow1(cell.getRowIndex());
                            xssfClientAnchor.setRow2(cell.getRowIndex());
                            RichTextString text = fromCellComment.getString();
                            try {
                                // If the comment cannot be created, the cell is left without a
                                // comment and copying goes on.
                                Comment cellComment = drawingPatriarch.createCellComment(xssfClientAnchor);
                                cellComment.setString(text);
                                cell.setCellComment(cellComment);
                            } catch (IllegalArgumentException e) {
                                // 批注创建失败时忽略
                            }
                        }

                        //补充统计列组合分组。
                        int columnOutlineLevel = fromSheet.getColumnOutlineLevel(colIndex);
                        if( columnOutlineLevel > 0 && colGroupLevelMap != null){
                            Set<Integer> integers = colGroupLevelMap.computeIfAbsent(columnOutlineLevel,(t)->new LinkedHashSet<>(16));
                            integers.add(colIndex);
                        }
                    }
                    // Grouping happens once, when row index 99 or later is reached, before rows
                    // are flushed (rows of such a sheet took their levels as they were copied).
                    // Afterwards the maps are set to null, so outline levels of new columns are no
                    // longer recorded and the block after the loop does nothing.
                    if (rowIndex > 98 && needFlush) {
                        // 列进行分组折叠
                        if (colGroupLevelMap != null && !colGroupLevelMap.isEmpty()) {
                            // Each level becomes a single group from its first-recorded to its
                            // last-recorded index, and is then collapsed. For example, level 1
                            // recorded at columns 3, 4 and 7 gives groupColumn(3, 7), covering
                            // column 5 and 6 as well.
                            for (Map.Entry<Integer,Set<Integer>> entry : colGroupLevelMap.entrySet()) {
                                List<Integer> value = new ArrayList<>(entry.getValue());
                                sheet.groupColumn(value.get(0),value.get(value.size()-1));
                                sheet.setColumnGroupCollapsed(value.get(0),true);
                            }
                            colGroupLevelMap = null;
                        }
                        // 行分组折叠
                        if (rowGroupLevelMap != null && !rowGroupLevelMap.isEmpty()) {
                            for (Map.Entry<Integer,Set<Integer>> entry : rowGroupLevelMap.entrySet()) {
                                List<Integer> value = new ArrayList<>(entry.getValue());
                                sheet.groupRow(value.get(0),value.get(value.size()-1));
                                sheet.setRowGroupCollapsed(value.get(0),true);
                            }
                            rowGroupLevelMap = null;
                        }
                    }
                    // The threshold is min(lastRowNum, 98). If lastRowNum is 40, no row index
                    // exceeds 40, so nothing is flushed in the loop. If lastRowNum is 500, every
                    // row from 99 on triggers flushRows, which writes all rows held in memory to
                    // the streaming store. An IOException is ignored.
                    if (needFlush && rowIndex > Math.min(lastRowNum, 98)) {
                        try {
                            sheet.flushRows();
                        } catch (IOException e) {
                            // 刷新失败时忽略
                        }
                    }
                }

                // 列进行分组折叠
                if (colGroupLevelMap != null && !colGroupLevelMap.isEmpty()) {
                    for (Map.Entry<Integer,Set<Integer>> entry : colGroupLevelMap.entrySet()) {
                        List<Integer> value = new ArrayList<>(entry.getValue());
                        sheet.groupColumn(value.get(0),value.get(value.size()-1));
                        sheet.setColumnGroupCollapsed(value.get(0),true);
                    }
                }
                // 行分组折叠
                if (rowGroupLevelMap != null && !rowGroupLevelMap.isEmpty()) {
                    for (Map.Entry<Integer,Set<Integer>> entry : rowGroupLevelMap.entrySet()) {
                        List<Integer> value = new ArrayList<>(entry.getValue());
                        sheet.groupRow(value.get(0),value.get(value.size()-1));
                        sheet.setRowGroupCollapsed(value.get(0),true);
                    }
                }
            }catch (KDEpmExportCancelException e){
                // On cancel, only the sheet being copied is removed, found by its name. Sheets
                // merged earlier stay in baseWorkBook, and the exception is rethrown to stop the
                // outer loop.
                log.error(e);
                //移除内存中的sheet页
                int sheetIndex = baseWorkBook.getSheetIndex(fromSheet.getSheetName());
                baseWorkBook.removeSheetAt(sheetIndex);
                throw e;
            }
        }
    }

    /**
     * 复制数据验证
     * @param sheet 目标表
     * @param fromSheet  原始表
     */
    private static void copyDataValid(SXSSFSheet sheet, Sheet fromSheet)  {
        // Every copied validation is rebuilt as a list constraint: from the explicit values when
        // there are any, otherwise from formula1 as a list formula. Any exception stops the
        // remaining validations and is only logged.
        try {
            List<? extends DataValidation> dataValidations = fromSheet.getDataValidations();
            if (CollectionUtils.isNotEmpty(dataValidations)) {
                DataValidationHelper dataValidationHelper = sheet.getDataValidationHelper();
                for (DataValidation dataValidation : dataValidations) {
                    DataValidationConstraint validationConstraint = dataValidation.getValidationConstraint();
                    String[] explicitListValues = validationConstraint.getExplicitListValues();
                    DataValidationConstraint explicitListConstraint = null;
                    if(explicitListValues != null && explicitListValues.length > 0){
                        explicitListConstraint = dataValidationHelper.createExplicitListConstraint(explicitListValues);
                    }else{
                        String formula1 = validationConstraint.getFormula1();
                        explicitListConstraint = dataValidationHelper.createFormulaListConstraint(formula1);
                    }
                    if (explicitListConstraint != null) {
                        // The source regions are copied, so the new validation does not hold the
                        // source sheet's address list.
                        DataValidation validation = dataValidationHelper.createValidation(explicitListConstraint, dataValidation.getRegions().copy());
                        sheet.addValidationData(validation);
                    }
                }
            }
        }catch (Exception e) {
            log.error(e);
            log.error("copy dataValidations has exception.");
        }
    }

    /**
     * 复制图片
     *
     * @param baseWorkBook        基本工作簿
     * @param sheet               单张sheet
     * @param fromSheet           来源sheet
     * @param drawingPatriarch    目标sheet的绘图对象
     */
    private static void copySheetPicture(Workbook baseWorkBook, SXSSFSheet sheet, Sheet fromSheet, SXSSFDrawing drawingPatriarch) {
        // Only XSSFPicture shapes are copied, and other shapes are skipped. Each picture's bytes
        // are added to baseWorkBook again, even if the same image appears in other sheets. Any
        // exception stops the remaining shapes and is only logged.
        try {
            Drawing<?> fromSheetDrawingPatriarch = fromSheet.getDrawingPatriarch();
            if (fromSheetDrawingPatriarch != null) {
                for (Object o : fromSheetDrawingPatriarch) {
                    Shape shape = (Shape) o;
                    ClientAnchor anchor = (ClientAnchor) shape.getAnchor();
                    if (shape instanceof XSSFPicture) {
                        XSSFPicture xssfPicture = (XSSFPicture) shape;
                        XSSFPictureData pictureData = xssfPicture.getPictureData();
                        //图片的类型
                        int pictureType = xssfPicture.getPictureData().getPictureType();
                        // addPicture returns the workbook-level picture index that createPicture
                        // needs. The source anchor object is handed over as it is.
                        int pictureIndex = baseWorkBook.addPicture(pictureData.getData(), pictureType);
                        //数据拷贝
                        SXSSFPicture picture = drawingPatriarch.createPicture(anchor, pictureIndex);
                        picture.setNoFill(xssfPicture.isNoFill());
                    }
                }
            }
        }catch (Exception e) {
            log.error(e);
            log.error("copy fromSheetDrawingPatriarch has exception.");
        }
    }

    /**
     * 设置默认sheet样式
     *
     * @param sheet       基本页签
     * @param fromSheet   源页签
     */
    private static void setDefaultSheetStyle(SXSSFSheet sheet, Sheet fromSheet) {
        //设置默认sheet列宽，行高
        int defaultColumnWidth = fromSheet.getDefaultColumnWidth();
        // The row height is read and set in both forms; the points value is set last and so takes
        // effect.
        short defaultRowHeight = fromSheet.getDefaultRowHeight();
        float defaultRowHeightInPoints = fromSheet.getDefaultRowHeightInPoints();

        sheet.setDefaultColumnWidth(defaultColumnWidth);
        sheet.setDefaultRowHeight(defaultRowHeight);
        sheet.setDefaultRowHeightInPoints(defaultRowHeightInPoints);
    }

    /**
     * 复制合并单元格格式
     *
     * @param sheet    基本页签
     * @param fromSheet  源页签
     */
    private static void copyMergedRegions(SXSSFSheet sheet, Sheet fromSheet) {
        // Regions are added with their source coordinates. An overlapping region is logged and
        // skipped, and the loop goes on with the rest.
        List<CellRangeAddress> mergedRegions = fromSheet.getMergedRegions();
        for (CellRangeAddress mergedRegion : mergedRegions) {
            try {
                sheet.addMergedRegion(mergedRegion);
            } catch (Exception exception) {
                //Merged region A22:C22 overlaps with another
                log.error(exception);
            }
        }
    }

    /**
     * 复制固定格式（冻结）
     *
     * @param sheet  基本页签
     * @param fromSheet  源页签
     */
    private static void copyPaneInformation(SXSSFSheet sheet, Sheet fromSheet) {
        try {
            PaneInformation paneInformation = fromSheet.getPaneInformation();
            if (paneInformation != null) {
                boolean freezePane = paneInformation.isFreezePane();
                // Only frozen panes are copied, and split panes that are not frozen are left out.
                if (freezePane) {
                    short horizontalSplitPosition = paneInformation.getHorizontalSplitPosition();
                    short verticalSplitPosition = paneInformation.getVerticalSplitPosition();
                    short horizontalSplitTopRow = paneInformation.getHorizontalSplitTopRow();
                    short verticalSplitLeftColumn = paneInformation.getVerticalSplitLeftColumn();
                    // createFreezePane takes the column split, row split, leftmost column and top
                    // row. For example, two frozen rows and one frozen column give a vertical
                    // position of 1 and a horizontal position of 2, so the call is
                    // createFreezePane(1, 2, leftColumn, topRow).
                    sheet.createFreezePane(verticalSplitPosition, horizontalSplitPosition, verticalSplitLeftColumn, horizontalSplitTopRow);
                }
            }
        }catch (Exception e) {
            log.error(e);
            log.error("copy paneInformation has exception.");
        }
    }
}
