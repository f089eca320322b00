/*
 * Builds an Excel (.xlsx) workbook from examine check reports or from annotations, stores it in
 * the temporary file cache and sends a "download" action with the returned URL to the client view.
 * Each of the two public export entry points creates a fresh workbook, rebuilds the six static
 * cell styles for it, sets column widths, writes the header in row 0 and then one data row per
 * item from row 1 down. The static style fields are state shared by all the helpers, so setHeader,
 * setAnnotationHeader and the row fillers must run only after an entry point has assigned styles
 * for the same workbook. The exportDataByColumn flag selects the column layout, and
 * setColumnWidth, setHeader and fillSheetRowData must keep the same column order for that flag.
 */
package kd.epm.eb.formplugin.examine;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.examinev2.vo.ExprPanelTypeEnum;
import kd.epm.eb.common.examine.domain.report.ExamineAnnotation;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV2;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExamineResultExportUtil {

    /**
     * Separator placed between the lines of multi-line cell text; falls back to "\n" when the
     * system property is absent.
     */
    private static final String lineSeparator = System.getProperty("line.separator", "\n");

    /**
     * Styles for ordinary rows. They are reassigned on every export because a POI CellStyle
     * belongs to the workbook that created it.
     */
    private static CellStyle centerStyle;
    private static CellStyle leftCenterStyle;
    private static CellStyle rightCenterStyle;

    /**
     * Same three alignments as above, plus a solid 25% grey fill, used for collect rows, which are
     * parent reports that have children.
     */
    private static CellStyle collectCenterStyle;
    private static CellStyle collectLeftCenterStyle;
    private static CellStyle collectRightCenterStyle;

    /**
     * Each top-level report takes one row, and its children follow directly below it. Example: two
     * reports, where the first has three children, give row 1 for the parent, rows 2 to 4 for the
     * children (grouped as an outline) and row 5 for the second report.
     */
    public static void exportResultData(List<ExamineCheckReportV2> examineCheckReportV2s, IFormView formView, boolean exportDataByColumn) {
        Workbook workbook = new XSSFWorkbook();

        centerStyle = getCellStyle(workbook, false, HorizontalAlignment.CENTER, VerticalAlignment.CENTER);
        leftCenterStyle = getCellStyle(workbook, false, HorizontalAlignment.LEFT, VerticalAlignment.CENTER);
        rightCenterStyle = getCellStyle(workbook, false, HorizontalAlignment.RIGHT, VerticalAlignment.CENTER);

        collectCenterStyle = getCellStyle(workbook, true, HorizontalAlignment.CENTER, VerticalAlignment.CENTER);
        collectLeftCenterStyle = getCellStyle(workbook, true, HorizontalAlignment.LEFT, VerticalAlignment.CENTER);
        collectRightCenterStyle = getCellStyle(workbook, true, HorizontalAlignment.RIGHT, VerticalAlignment.CENTER);

        Sheet sheet = workbook.createSheet();

        // The workbook has just this one sheet, so index 0 is the sheet created above.
        workbook.setSheetName(0, ResManager.loadKDString("勾稽检查结果", "ExamineResultPlugin_0", "epm-eb-formplugin"));

        setColumnWidth(sheet, exportDataByColumn);

        setHeader(sheet, exportDataByColumn);

        // Row 0 is taken by the header, so data starts at row 1.
        int rowIndex = 1;
        for (ExamineCheckReportV2 reportV2 : examineCheckReportV2s) {
            List<ExamineCheckReportV2> children = reportV2.getChildren();
            // Only a report with a non-empty child list is styled as a collect row, and only such
            // a report gets its children written and grouped.
            boolean isCollectRow = CollectionUtils.isNotEmpty(children);
            fillSheetRowData(reportV2, sheet, rowIndex++, isCollectRow, exportDataByColumn);
            if (isCollectRow) {
                int fromGroupRow = rowIndex;
                for (ExamineCheckReportV2 child : children) {
                    fillSheetRowData(child, sheet, rowIndex++, false, exportDataByColumn);
                }
                // groupRow takes an inclusive range, and rowIndex has already moved one past the
                // last child, hence the minus one.
                sheet.groupRow(fromGroupRow, rowIndex - 1);
            }
        }

        try {
            String url = writeFile(workbook, ResManager.loadKDString("勾稽检查结果", "ExamineResultPlugin_0", "epm-eb-formplugin"));
            // If the cache returns an empty URL, no download action is sent and the method returns
            // without an error.
            if (StringUtils.isNotEmpty(url)) {
                IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
                clientViewProxy.addAction("download", url);
            }
        } catch (IOException e) {
            // Any IOException from serializing or saving the workbook is rethrown as a business
            // exception with a localized message.
            throw new KDBizException(ResManager.loadKDString("导出文件报错。", "ExamineResultPlugin_15", "epm-eb-formplugin"));
        }
    }

    /**
     * Writes one row per annotation without grouping. Column widths come from setColumnWidth with
     * the same flag, so they follow the result-export layout, while the header always has five
     * columns.
     */
    public static void exportAnnotationData(List<ExamineAnnotation> examineAnnotations, IFormView formView, boolean exportDataByColumn) {
        Workbook workbook = new XSSFWorkbook();

        centerStyle = getCellStyle(workbook, false, HorizontalAlignment.CENTER, VerticalAlignment.CENTER);
        leftCenterStyle = getCellStyle(workbook, false, HorizontalAlignment.LEFT, VerticalAlignment.CENTER);
        rightCenterStyle = getCellStyle(workbook, false, HorizontalAlignment.RIGHT, VerticalAlignment.CENTER);

        collectCenterStyle = getCellStyle(workbook, true, HorizontalAlignment.CENTER, VerticalAlignment.CENTER);
        collectLeftCenterStyle = getCellStyle(workbook, true, HorizontalAlignment.LEFT, VerticalAlignment.CENTER);
        collectRightCenterStyle = getCellStyle(workbook, true, HorizontalAlignment.RIGHT, VerticalAlignment.CENTER);

        Sheet sheet = workbook.createSheet();

        workbook.setSheetName(0, ResManager.loadKDString("查看关联批注列表", "ExamineResultExportUtil_11", "epm-eb-formplugin"));

        setColumnWidth(sheet, exportDataByColumn);

        setAnnotationHeader(sheet);

        int rowIndex = 1;
        for (ExamineAnnotation reportV2 : examineAnnotations) {
            fillSheetRowAnnotationData(reportV2, sheet, rowIndex++, exportDataByColumn);
        }

        try {
            String url = writeFile(workbook, ResManager.loadKDString("查看关联批注列表", "ExamineResultExportUtil_11", "epm-eb-formplugin"));
            if (StringUtils.isNotEmpty(url)) {
                IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
                clientViewProxy.addAction("download", url);
            }
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("导出文件报错。", "ExamineResultPlugin_15", "epm-eb-formplugin"));
        }
    }

    /**
     * Creates a new style on the given workbook each time it is called. Text wrapping is always on
     * so that multi-line values stay readable, and collect rows also get a solid grey fill.
     */
    public static CellStyle getCellStyle(Workbook workbook, boolean isCollectRow, HorizontalAlignment horizontalAlignment, VerticalAlignment verticalAlignment) {
        CellStyle cellStyle = workbook.createCellStyle();
        cellStyle.setAlignment(horizontalAlignment);
        cellStyle.setVerticalAlignment(verticalAlignment);
        cellStyle.setWrapText(true);
        if (isCollectRow) {
            cellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
            cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        return cellStyle;
    }

    /**
     * Widths are in POI units of 1/256 of a character width, so 1280 is about five characters.
     * With the flag on, this sets fourteen columns (0 to 13); with it off, it sets five, with a
     * single wide process-info column in place of the ten detail columns.
     */
    public static void setColumnWidth(Sheet sheet, boolean exportDataByColumn) {
        int colIndex = 0;
        //设置列宽
        //序号
        sheet.setColumnWidth(colIndex++, 1280);
        //校验影响
        sheet.setColumnWidth(colIndex++, 2560);

        if (exportDataByColumn) {
            //勾稽关系编码
            sheet.setColumnWidth(colIndex++, 5120);
            //勾稽关系名称
            sheet.setColumnWidth(colIndex++, 5120);
            //提示说明
            sheet.setColumnWidth(colIndex++, 10240);
            //报表名称
            sheet.setColumnWidth(colIndex++, 3840);
            //勾稽公式
            sheet.setColumnWidth(colIndex++, 3840);
            //检查范围
            sheet.setColumnWidth(colIndex++, 20480);
            //左式
            sheet.setColumnWidth(colIndex++, 2048);
            //比较符号
            sheet.setColumnWidth(colIndex++, 2560);
            //右式
            sheet.setColumnWidth(colIndex++, 2048);
            //差额
            sheet.setColumnWidth(colIndex++, 2048);
        } else {
            //检查过程信息
            sheet.setColumnWidth(colIndex++, 38400);
        }
        //批注信息
        sheet.setColumnWidth(colIndex++, 10240);
        //批注时间
        sheet.setColumnWidth(colIndex, 5120);
    }

    /**
     * Writes header row 0 in centerStyle. The labels must appear in the same order as the widths
     * set in setColumnWidth and the values written in fillSheetRowData.
     */
    public static void setHeader(Sheet sheet, boolean exportDataByColumn) {
        int colIndex = 0;
        Row row = sheet.createRow(0);
        //序号
        setCellValue(sheet, row, centerStyle, colIndex++, ResManager.loadKDString("序号", "ExamineResultPlugin_1", "epm-eb-formplugin"));
        //校验影响
        setCellValue(sheet, row, centerStyle, colIndex++, ResManager.loadKDString("校验影响", "ExamineResultPlugin_2", "epm-eb-formplugin"));
        if (exportDataByColumn) {
            //勾稽关系编码
            setCellValue(sheet, row, centerStyle, colIndex++, ResManager.loadKDString("勾稽关系编码", "ExamineResultExportUtil_1", "epm-eb-formplugin"));
            //勾稽关系名称
            setCellValue(sheet, row, centerStyle, colIndex++, ResManager.loadKDString("勾稽关系名称", "ExamineResultExportUtil_2", "epm-eb-formplugin"));
            //提示说明
            setCellValue(sheet, row, centerStyle, colIndex++, ResManager.loadKDString("提示说明", "ExamineResultExportUtil_3", "epm-eb-formplugin"));
            //报表名称
            setCellValue(sheet, row, centerStyle, colIndex++, ResManager.loadKDString("报表名称", "ExamineResultExportUtil_10", "epm-eb-formplugin"));
            //勾稽公式
            setCellValue(sheet, row, centerStyle, colIndex++, ResManager.loadKDString("勾稽公式", "ExamineResultExportUtil_4", "epm-eb-formplugin"));
            //检查范围
            setCellValue(sheet, row, centerStyle, colIndex++, ResManager.loadKDString("检查范围", "ExamineResultExportUtil_5", "epm-eb-formplugin"));
            //左式
            setCellValue(sheet, row, centerStyle, colIndex++, ResManager.loadKDString("左式", "ExamineResultExportUtil_6", "epm-eb-formplugin"));
            //比较符号
            setCellValue(sheet, row, centerStyle, colIndex++, ResManager.loadKDString("比较符号", "ExamineResultExportUtil_7", "epm-eb-formplugin"));
            //右式
            setCellValue(sheet, row, centerStyle, colIndex++, ResManager.loadKDString("右式", "ExamineResultExportUtil_8", "epm-eb-formplugin"));
            //差额
            setCellValue(sheet, row, centerStyle, colIndex++, ResManager.loadKDString("差额", "ExamineResultExportUtil_9", "epm-eb-formplugin"));
        } else {
            //检查过程信息
            setCellValue(sheet, row, centerStyle, colIndex++, ResManager.loadKDString("检查过程信息", "ExamineResultPlugin_3", "epm-eb-formplugin"));
        }
        //批注信息
        setCellValue(sheet, row, centerStyle, colIndex++, ResManager.loadKDString("批注信息", "ExamineResultPlugin_4", "epm-eb-formplugin"));
        //批注时间
        setCellValue(sheet, row, centerStyle, colIndex, ResManager.loadKDString("批注时间", "ExamineResultPlugin_10", "epm-eb-formplugin"));
    }

    /**
     * Writes five fixed header labels whatever the export flag; the row filler writes the matching
     * values only when the flag is on.
     */
    public static void setAnnotationHeader(Sheet sheet) {
        int colIndex = 0;
        Row row = sheet.createRow(0);
        //序号
        setCellValue(sheet, row, centerStyle, colIndex++, ResManager.loadKDString("序号", "ExamineResultPlugin_1", "epm-eb-formplugin"));
        //批注人
        setCellValue(sheet, row, centerStyle, colIndex++, ResManager.loadKDString("批注人", "ExamineResultExportUtil_12", "epm-eb-formplugin"));
        //批注信息
        setCellValue(sheet, row, centerStyle, colIndex++, ResManager.loadKDString("批注信息", "ExamineResultExportUtil_13", "epm-eb-formplugin"));
        //批注时间
        setCellValue(sheet, row, centerStyle, colIndex++, ResManager.loadKDString("批注时间", "ExamineResultExportUtil_14", "epm-eb-formplugin"));
        //维度组合信息
        setCellValue(sheet, row, centerStyle, colIndex++, ResManager.loadKDString("维度组合信息", "ExamineResultExportUtil_15", "epm-eb-formplugin"));
    }

    /**
     * Fills one report row. The sequence cell holds rowIndex itself, so a child's number continues
     * from its parent's: a parent in row 1 makes its children 2, 3 and so on.
     */
    public static void fillSheetRowData(ExamineCheckReportV2 reportV2, Sheet sheet, int rowIndex, boolean isCollectRow, boolean exportDataByColumn) {
        Row rowData = sheet.createRow(rowIndex);
        // Column mode and collect rows use 30 points. Otherwise the single process-info cell holds
        // several lines, so the height is 45 points, or 60 when there is an explanation line.
        // Example: a leaf row in process mode with a non-empty explanation gets 60.
        rowData.setHeightInPoints(exportDataByColumn || isCollectRow ? 30 : (StringUtils.isEmpty(reportV2.getExamineExplain()) ? 45 : 60));
        int startColIndex = 0;
        //序号
        setCellValue(sheet, rowData, isCollectRow ? collectCenterStyle : centerStyle, startColIndex++, rowIndex);
        //校验影响
        setCellValue(sheet, rowData, isCollectRow ? collectLeftCenterStyle : leftCenterStyle, startColIndex++, getResultString(reportV2));

        if (exportDataByColumn) {
            //勾稽关系编码
            setCellValue(sheet, rowData, isCollectRow ? collectLeftCenterStyle : leftCenterStyle, startColIndex++, reportV2.getExamineNumber());
            //勾稽关系名称
            setCellValue(sheet, rowData, isCollectRow ? collectLeftCenterStyle : leftCenterStyle, startColIndex++, reportV2.getExamineName());
            //提示说明
            setCellValue(sheet, rowData, isCollectRow ? collectLeftCenterStyle : leftCenterStyle, startColIndex++, reportV2.getExamineExplain());
            // In column mode a collect row stops after the explanation column; no cells are
            // created for the detail columns of that row.
            if (!isCollectRow) {
                //报表名称
                setCellValue(sheet, rowData, leftCenterStyle, startColIndex++, reportV2.getTemplateName());
                //勾稽公式
                setCellValue(sheet, rowData, leftCenterStyle, startColIndex++, getFormulaShowString(reportV2));
                //检查范围
                setCellValue(sheet, rowData, leftCenterStyle, startColIndex++, reportV2.getDimRange());
                //左式
                setCellValue(sheet, rowData, rightCenterStyle, startColIndex++, reportV2.getLeftValue());
                //比较符号
                setCellValue(sheet, rowData, centerStyle, startColIndex++, reportV2.getSymbol());
                //右式
                setCellValue(sheet, rowData, rightCenterStyle, startColIndex++, reportV2.getRightValue());
                //差额
                setCellValue(sheet, rowData, rightCenterStyle, startColIndex++, reportV2.getDifference());
            }
        } else {
            //检查过程信息
            setCellValue(sheet, rowData, isCollectRow ? collectLeftCenterStyle : leftCenterStyle, startColIndex++,
                    getCheckProcessShowInfo(reportV2, isCollectRow));
        }

        // Annotation cells are written only for leaf rows. Their column index follows on from
        // whichever layout branch ran above, which is index 12 in column mode and 3 otherwise.
        if (!isCollectRow) {
            //批注信息
            setCellValue(sheet, rowData, leftCenterStyle, startColIndex++, reportV2.getAnnotationRemark());
            //批注时间
            setCellValue(sheet, rowData, leftCenterStyle, startColIndex, reportV2.getAnnotationTime());
        }
    }

    /**
     * Every annotation row is 30 points high and numbered by its physical row index, starting at
     * 1.
     */
    public static void fillSheetRowAnnotationData(ExamineAnnotation examineAnnotation, Sheet sheet, int rowIndex, boolean exportDataByColumn) {
        Row rowData = sheet.createRow(rowIndex);
        rowData.setHeightInPoints(30);
        int startColIndex = 0;
        //序号
        setCellValue(sheet, rowData, centerStyle, startColIndex++, rowIndex);

        // With the flag off, only the sequence number is written, and the other four header
        // columns stay empty for every row.
        if (exportDataByColumn) {
            //批注人
            setCellValue(sheet, rowData, leftCenterStyle, startColIndex++, examineAnnotation.getAnnotatorName());

            //批注信息
            setCellValue(sheet, rowData, leftCenterStyle, startColIndex++, examineAnnotation.getAnnotationRemark());

            //批注时间
            setCellValue(sheet, rowData, leftCenterStyle, startColIndex++, examineAnnotation.getAnnotationTime());

            //维度组合信息
            setCellValue(sheet, rowData, leftCenterStyle, startColIndex++, examineAnnotation.getDimRange());
        }
    }

    /**
     * Builds multi-line process text. The first line is name(number), with the template name in
     * front for leaf rows. An explanation line is added only when the explanation is non-empty,
     * and leaf rows end with a line holding range, formula, values, symbol and difference.
     */
    public static String getCheckProcessShowInfo(ExamineCheckReportV2 reportV2, boolean isCollectRow) {
        StringBuilder valueStringBuilder = new StringBuilder();
        if (isCollectRow) {
            // The format uses full-width parentheses around the number to match the localized
            // text.
            valueStringBuilder.append(String.format("%s（%s）", reportV2.getExamineName(), reportV2.getExamineNumber()));
        } else {
            valueStringBuilder.append(String.format("%s %s（%s）", reportV2.getTemplateName(), reportV2.getExamineName(), reportV2.getExamineNumber()));
        }

        // 提示说明
        if (StringUtils.isNotEmpty(reportV2.getExamineExplain())) {
            valueStringBuilder.append(lineSeparator).append(ResManager.loadResFormat("提示说明：%1",
                    "ExamineCrossI18N_14", "epm-eb-formplugin", reportV2.getExamineExplain()));
        }

        // 检查范围
        if (!isCollectRow) {
            // The dim range gets the line separator appended, so the formula part starts on its
            // own line. The localized pattern fills %1 to %6 in argument order, so symbol is the
            // fifth argument even though it is shown after the right value.
            String detailText = ResManager.loadResFormat("检查范围：%1公式：%2，左式= %3，右式= %4，比较符号 %5，差额= %6",
                    "ExamineResultPlugin_9", "epm-eb-formplugin",
                    reportV2.getDimRange() + lineSeparator,
                    getFormulaShowString(reportV2),
                    reportV2.getLeftValue(), reportV2.getRightValue(),
                    reportV2.getSymbol(),
                    reportV2.getDifference());
            valueStringBuilder.append(lineSeparator).append(detailText);
        }
        return valueStringBuilder.toString();
    }

    public static String getFormulaShowString(ExamineCheckReportV2 reportV2) {
        // A null panel list gives an empty string, and null entries are skipped. Each entry is
        // serialized and re-parsed into ExprPanel. Member panels contribute their value and all
        // others their show string, joined with no separator. Example: panels A, "+" and B give
        // "A+B".
        return reportV2.getShowPanel() == null ? "" : reportV2.getShowPanel().stream()
                .filter(Objects::nonNull)
                .map(e -> {
                    ExprPanel panel = JSONObject.parseObject(e.toJSONString(), ExprPanel.class);
                    if (ExprPanelTypeEnum.Member == panel.getType()) {
                        return panel.getValue();
                    }
                    return panel.getShowString();
                }).collect(Collectors.joining());
    }

    /**
     * Maps result codes to localized labels: 50 gives one label, both 45 and 60 give the
     * annotation-required label, and 40 gives the hint-only label. Any other code, including 0,
     * falls through to the passed label.
     */
    public static String getResultString(ExamineCheckReportV2 reportV2) {
        String result;
        if (50 == reportV2.getResult()) {
            result = ResManager.loadKDString("不允许提交", "ExamineResultPlugin_5", "epm-eb-formplugin");
        } else if (45 == reportV2.getResult() || 60 == reportV2.getResult()) {
            result = ResManager.loadKDString("要求批注", "ExamineResultPlugin_6", "epm-eb-formplugin");
        } else if (40 == reportV2.getResult()) {
            result = ResManager.loadKDString("仅提示", "ExamineResultPlugin_7", "epm-eb-formplugin");
        } else {
            //通过
            result = ResManager.loadKDString("通过", "ExamineResultPlugin_8", "epm-eb-formplugin");
        }
        return result;
    }

    /**
     * Every cell is written as a string: null becomes an empty string and other values use
     * toString, so numbers such as sequence numbers and differences are stored as text, not
     * numeric cells.
     */
    private static void setCellValue(Sheet sheet, Row row, CellStyle cellStyle, int colIndex, Object rowData) {
        Cell cell = row.createCell(colIndex);
        cell.setCellStyle(cellStyle);
        cell.setCellValue(rowData == null ? "" : rowData.toString());
    }

    /**
     * Serializes the whole workbook into memory, then wraps those bytes in an input stream for the
     * temp file cache. The cache saves them under the name plus ".xlsx" and returns the download
     * URL. Both streams are closed in finally, even when writing or saving throws.
     */
    private static String writeFile(Workbook workbook, String fileName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            workbook.write(outStream);
            // The bytes are copied out with toByteArray only after the workbook has finished
            // writing, so the input stream holds the complete file.
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());

            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(fileName + ".xlsx", inStream, 10000);
        } finally {
            if (outStream != null) {
                outStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }
        }
    }

}
