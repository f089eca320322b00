package kd.epm.eb.common.utils.excel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.epm.eb.common.dimension.dimensionrelation.pojo.ErrorMark;
import kd.epm.eb.common.utils.UploadUtil;

/**
 * Writing and reading sheets of Excel files. A sheet holds its head lines (a title, a tip), then at
 * the row after them the table's head and below it the data.
 */
public class ExcelImExportUtils {
    /** How long a written file is kept for download, in seconds. */
    private static final int FILE_TIMEOUT = 7200;

    public static ExcelImExportUtils getInstance() {
        return new ExcelImExportUtils();
    }

    /**
     * The data rows of the sheet of the uploaded file (the url, or the first of a JSON list of
     * urls): the rows below the table's head, each the text of its columns; empty rows are left out.
     */
    public List<String[]> read(String fileUrl, Sheet sheet) {
        String url = fileUrl != null && fileUrl.trim().startsWith("[") ? JSON.parseArray(fileUrl, String.class).get(0) : fileUrl;
        List<String[]> rows = new ArrayList<>();
        try (InputStream in = UploadUtil.getFileInputStream(url); Workbook workbook = WorkbookFactory.create(in)) {
            var data = workbook.getSheetAt(sheet.sheetNo);
            DataFormatter formatter = new DataFormatter();
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            for (int r = sheet.headLineNum + 1; r <= data.getLastRowNum(); r++) {
                Row row = data.getRow(r);
                String[] values = new String[sheet.columnCount];
                boolean empty = true;
                for (int c = 0; c < values.length; c++) {
                    Cell cell = row == null ? null : row.getCell(sheet.startColumn + c);
                    values[c] = cell == null ? "" : formatter.formatCellValue(cell, evaluator).trim();
                    empty &= values[c].isEmpty();
                }
                if (!empty) {
                    rows.add(values);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return rows;
    }

    /**
     * Writes the head and the data into the template (an xlsx workbook of the class path, else a
     * new one), with the sheet's title and tip, a drop-down list on the data cells of each column that
     * offers values, and, where marks are given, the faults of each row in a column after the last;
     * gives the url of the file kept for download.
     */
    public String writeWithTemplate(String templatePath, String fileName, List<String[]> heads, List<String[]> dataList,
            Sheet sheet, List<ErrorMark> errorMarks, List<CellDropdown> dropdowns) {
        try (InputStream template = getClass().getClassLoader().getResourceAsStream(templatePath);
             XSSFWorkbook workbook = template == null ? new XSSFWorkbook() : new XSSFWorkbook(template);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            while (workbook.getNumberOfSheets() <= sheet.sheetNo) {
                workbook.createSheet();
            }
            XSSFSheet data = workbook.getSheetAt(sheet.sheetNo);
            data.setDefaultColumnWidth(sheet.columnWidth);
            if (sheet.title != null) {
                setCell(data, sheet.titlePosition[0], sheet.titlePosition[1], sheet.title);
            }
            if (sheet.tip != null) {
                setCell(data, sheet.tipPosition[0], sheet.tipPosition[1], sheet.tip);
            }
            int rowIndex = sheet.headLineNum;
            int width = 0;
            for (String[] head : heads) {
                writeRow(data, rowIndex++, sheet.startColumn, head);
                width = Math.max(width, head.length);
            }
            int firstData = rowIndex;
            for (String[] row : dataList) {
                writeRow(data, rowIndex++, sheet.startColumn, row);
            }
            if (errorMarks != null && !errorMarks.isEmpty()) {
                int column = sheet.startColumn + width;
                setCell(data, firstData - 1, column, ResManager.loadKDString("错误信息", "ExcelImExportUtils_0", "epm-eb-common"));
                Map<Integer, String> messages = new TreeMap<>();
                for (ErrorMark mark : errorMarks) {
                    messages.merge(mark.getRow(), mark.getMessage(), (before, next) -> before + "；" + next);
                }
                messages.forEach((row, message) -> setCell(data, firstData + row, column, message));
            }
            if (dropdowns != null) {
                DataValidationHelper helper = data.getDataValidationHelper();
                // each list's values stand in a row of a hidden sheet, which the list refers to (a list that holds its
                // values itself takes no more than 255 characters and splits a value at its commas)
                XSSFSheet lists = workbook.createSheet("dropdowns");
                workbook.setSheetHidden(workbook.getSheetIndex(lists), true);
                for (CellDropdown dropdown : dropdowns) {
                    if (!dropdown.getItems().isEmpty()) {
                        int column = sheet.startColumn + dropdown.getColumn();
                        writeRow(lists, column, 0, dropdown.getItems().toArray(new String[0]));
                        data.addValidationData(helper.createValidation(helper.createFormulaListConstraint(new CellRangeAddress(column, column, 0,
                                dropdown.getItems().size() - 1).formatAsString(lists.getSheetName(), true)),
                                new CellRangeAddressList(firstData, SpreadsheetVersion.EXCEL2007.getLastRowIndex(), column, column)));
                    }
                }
            }
            workbook.write(out);
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(fileName + ".xlsx", new ByteArrayInputStream(out.toByteArray()), FILE_TIMEOUT);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the rows that an import read, with the faults found in them, as writeWithTemplate does. */
    public String writeWithTemplateWithError(String templatePath, String fileName, List<String[]> heads, List<String[]> dataList,
            Sheet sheet, List<ErrorMark> errorMarks, List<CellDropdown> dropdowns) {
        return writeWithTemplate(templatePath, fileName, heads, dataList, sheet, errorMarks, dropdowns);
    }

    /** Lets the user of the view download the file. */
    public void download(IFormView view, String url) {
        view.download(url);
    }

    private static void writeRow(XSSFSheet data, int rowIndex, int startColumn, String[] values) {
        for (int c = 0; c < values.length; c++) {
            setCell(data, rowIndex, startColumn + c, values[c]);
        }
    }

    private static void setCell(XSSFSheet data, int rowIndex, int column, String value) {
        Row row = data.getRow(rowIndex) == null ? data.createRow(rowIndex) : data.getRow(rowIndex);
        row.createCell(column).setCellValue(value);
    }

    /**
     * Where a sheet's table stands: the sheet's index, the head lines above the table's head (the
     * table's head is at that row), its first column and how many columns it has, their width.
     */
    public static class Sheet {
        private final int sheetNo;
        private final int headLineNum;
        private final int startColumn;
        private final int columnCount;
        private final short columnWidth;
        private String title;
        private String tip;
        private int[] titlePosition = {0, 0};
        private int[] tipPosition = {1, 0};

        public Sheet(int sheetNo, int headLineNum, int startColumn, int columnCount) {
            this(sheetNo, headLineNum, startColumn, columnCount, (short) 10);
        }

        public Sheet(int sheetNo, int headLineNum, int startColumn, int columnCount, short columnWidth) {
            this.sheetNo = sheetNo;
            this.headLineNum = headLineNum;
            this.startColumn = startColumn;
            this.columnCount = columnCount;
            this.columnWidth = columnWidth;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setTip(String tip) {
            this.tip = tip;
        }

        /** The cell (row, column) of the title. */
        public void setTitlePosition(int row, int column) {
            this.titlePosition = new int[]{row, column};
        }

        /** The cell (row, column) of the tip. */
        public void setTipPosition(int row, int column) {
            this.tipPosition = new int[]{row, column};
        }
    }
}
