package kd.epm.eb.formplugin.report.excel.domain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.epm.eb.formplugin.report.excel.entity.ImportCell;

/**
 * Collects what went wrong while importing workbooks of report data: errors of a whole file, of a
 * sheet, of a row (cell errors stop the row, cell infos only tell), by workbook (its index in the
 * upload). For each workbook with problems it builds an error workbook: the sheets as they were
 * read, with the problems of each row in a last column and those of the sheet on top.
 */
public class ImportErrorManager {

    private final List<String> fileErrors = new ArrayList<>(4);
    /** workbook index, sheet name: sheet errors. */
    private final Map<Integer, Map<String, List<String>>> sheetErrors = new TreeMap<>();
    /** workbook index, sheet name, row: row errors (and infos). */
    private final Map<Integer, Map<String, Map<Integer, List<String>>>> rowMessages = new TreeMap<>();
    private final Map<Integer, Map<String, Boolean>> rowErrorSheets = new TreeMap<>();
    /** workbook index: the error workbook built so far. */
    private final Map<Integer, XSSFWorkbook> errorWorkBooks = new TreeMap<>();
    private final Map<Integer, String> fileNames = new TreeMap<>();

    public void addFileError(String errorInfo) {
        fileErrors.add(errorInfo);
    }

    public void addSheetError(int workBookIndex, String errorInfo, String sheetName) {
        sheetErrors.computeIfAbsent(workBookIndex, k -> new LinkedHashMap<>(4))
                .computeIfAbsent(sheetName, k -> new ArrayList<>(4)).add(errorInfo);
    }

    /** An error of a row: the row is not imported. */
    public void addCellError(int workBookIndex, String errorInfo, String sheetName, int rowIndex) {
        addRowMessage(workBookIndex, errorInfo, sheetName, rowIndex);
        rowErrorSheets.computeIfAbsent(workBookIndex, k -> new LinkedHashMap<>(4)).put(sheetName, Boolean.TRUE);
    }

    /** A remark on a cell of a row (the cell was left out); the rest of the row is imported. */
    public void addCellInfo(int workBookIndex, String info, String sheetName, Integer rowIndex) {
        addRowMessage(workBookIndex, info, sheetName, rowIndex == null ? 0 : rowIndex);
    }

    private void addRowMessage(int workBookIndex, String message, String sheetName, int rowIndex) {
        rowMessages.computeIfAbsent(workBookIndex, k -> new LinkedHashMap<>(4))
                .computeIfAbsent(sheetName, k -> new TreeMap<>())
                .computeIfAbsent(rowIndex, k -> new ArrayList<>(2)).add(message);
    }

    /** Whether the sheet has errors of its own or of its rows. */
    public boolean hasSheetError(int workBookIndex, String sheetName) {
        Map<String, List<String>> sheets = sheetErrors.get(workBookIndex);
        if (sheets != null && sheets.get(sheetName) != null && !sheets.get(sheetName).isEmpty()) {
            return true;
        }
        Map<String, Boolean> rows = rowErrorSheets.get(workBookIndex);
        return rows != null && Boolean.TRUE.equals(rows.get(sheetName));
    }

    /** Whether anything went wrong (remarks on cells aside). */
    public boolean hasError() {
        if (!fileErrors.isEmpty()) {
            return true;
        }
        for (Map<String, List<String>> sheets : sheetErrors.values()) {
            for (List<String> errors : sheets.values()) {
                if (!errors.isEmpty()) {
                    return true;
                }
            }
        }
        for (Map<String, Boolean> sheets : rowErrorSheets.values()) {
            if (sheets.containsValue(Boolean.TRUE)) {
                return true;
            }
        }
        return false;
    }

    /** Whether there is anything to show the user (errors or remarks). */
    public boolean hasMessage() {
        return hasError() || !rowMessages.isEmpty();
    }

    public List<String> getFileErrors() {
        return fileErrors;
    }

    /** All messages as lines: "file / sheet / row n: message". */
    public List<String> getMessages() {
        List<String> lines = new ArrayList<>(fileErrors);
        for (Map.Entry<Integer, Map<String, List<String>>> workbook : sheetErrors.entrySet()) {
            String file = fileNames.getOrDefault(workbook.getKey(), String.valueOf(workbook.getKey() + 1));
            workbook.getValue().forEach((sheet, errors) -> errors.forEach(e -> lines.add(file + " / " + sheet + ": " + e)));
        }
        for (Map.Entry<Integer, Map<String, Map<Integer, List<String>>>> workbook : rowMessages.entrySet()) {
            String file = fileNames.getOrDefault(workbook.getKey(), String.valueOf(workbook.getKey() + 1));
            workbook.getValue().forEach((sheet, rows) -> rows.forEach(
                    (row, messages) -> messages.forEach(m -> lines.add(file + " / " + sheet + " / " + row + ": " + m))));
        }
        return lines;
    }

    /**
     * Adds the sheet as it was read to the error workbook of its workbook, with the sheet's
     * errors above it and each row's problems in a last column.
     */
    public void writeTableData2ErrorWorkBook(int workBookIndex, String fileName, String sheetName,
            List<List<ImportCell>> tableData) {
        if (fileName != null) {
            fileNames.put(workBookIndex, fileName);
        }
        XSSFWorkbook workbook = errorWorkBooks.computeIfAbsent(workBookIndex, k -> new XSSFWorkbook());
        String name = sheetName == null ? "Sheet" + (workbook.getNumberOfSheets() + 1) : sheetName;
        if (workbook.getSheet(name) != null) {
            return;
        }
        Sheet sheet = workbook.createSheet(name);
        int rowOffset = 0;
        Map<String, List<String>> sheets = sheetErrors.get(workBookIndex);
        if (sheets != null && sheets.get(sheetName) != null) {
            for (String error : sheets.get(sheetName)) {
                sheet.createRow(rowOffset++).createCell(0).setCellValue(error);
            }
        }
        Map<Integer, List<String>> rows = null;
        if (rowMessages.get(workBookIndex) != null) {
            rows = rowMessages.get(workBookIndex).get(sheetName);
        }
        int maxCols = 0;
        if (tableData != null) {
            for (List<ImportCell> cells : tableData) {
                maxCols = Math.max(maxCols, cells == null ? 0 : cells.size());
            }
            for (int r = 0; r < tableData.size(); r++) {
                Row row = sheet.createRow(rowOffset + r);
                List<ImportCell> cells = tableData.get(r);
                if (cells != null) {
                    for (int c = 0; c < cells.size(); c++) {
                        Cell cell = row.createCell(c);
                        cell.setCellValue(cells.get(c) == null ? null : cells.get(c).getValue());
                    }
                }
                List<String> messages = rows == null ? null : rows.get(r);
                if (messages != null) {
                    row.createCell(maxCols).setCellValue(String.join("; ", messages));
                }
            }
        }
    }

    /** The error workbooks built, by workbook index, as xlsx bytes. */
    public Map<Integer, byte[]> getErrorWorkBooks() throws IOException {
        Map<Integer, byte[]> books = new TreeMap<>();
        for (Map.Entry<Integer, XSSFWorkbook> entry : errorWorkBooks.entrySet()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            entry.getValue().write(out);
            books.put(entry.getKey(), out.toByteArray());
        }
        return books;
    }

    public String getFileName(int workBookIndex) {
        return fileNames.get(workBookIndex);
    }
}
