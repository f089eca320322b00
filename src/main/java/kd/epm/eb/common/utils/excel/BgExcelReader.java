package kd.epm.eb.common.utils.excel;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/** Reads the cells of the first sheet of a workbook as text, row by row. */
public class BgExcelReader {

    private Workbook workbook;

    public static BgExcelReader getInstance() {
        return new BgExcelReader();
    }

    /** Reads the workbook in the stream (xls or xlsx). */
    public BgExcelReader readByInputstream(InputStream in) {
        try {
            workbook = WorkbookFactory.create(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /** Reads this workbook. */
    public BgExcelReader readByWorkbook(Workbook workbook) {
        this.workbook = workbook;
        return this;
    }

    /**
     * The rows of the first sheet from startRow on, each the text of its columns startCol to
     * endCol ("" for an empty cell); rows that are empty in all those columns are left out unless
     * readEmptyRow.
     */
    public List<List<String>> read(int startRow, int startCol, int endCol, boolean readEmptyRow) {
        List<List<String>> rows = new ArrayList<>();
        Sheet sheet = workbook.getNumberOfSheets() == 0 ? null : workbook.getSheetAt(0);
        if (sheet == null) {
            return rows;
        }
        DataFormatter formatter = new DataFormatter();
        FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
        for (int r = startRow; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            List<String> values = new ArrayList<>(endCol - startCol + 1);
            boolean empty = true;
            for (int c = startCol; c <= endCol; c++) {
                Cell cell = row == null ? null : row.getCell(c);
                String value = cell == null ? "" : formatter.formatCellValue(cell, evaluator).trim();
                empty &= value.isEmpty();
                values.add(value);
            }
            if (!empty || readEmptyRow) {
                rows.add(values);
            }
        }
        return rows;
    }

    /**
     * The rows of the first sheet from startRow on, each the cells of its columns startCol to
     * endCol as written: a number without a needless ".0" (a date as its serial number), an empty
     * cell as null; empty rows are kept.
     */
    public List<List<String>> readString(int startRow, int startCol, int endCol) {
        List<List<String>> rows = new ArrayList<>();
        Sheet sheet = workbook.getSheetAt(0);
        for (int r = startRow; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            List<String> values = new ArrayList<>(endCol - startCol + 1);
            for (int c = startCol; c <= endCol; c++) {
                values.add(row == null ? null : text(row.getCell(c)));
            }
            rows.add(values);
        }
        return rows;
    }

    private static String text(Cell cell) {
        if (cell == null) {
            return null;
        }
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        String text;
        if (type == CellType.NUMERIC) {
            double value = cell.getNumericCellValue();
            text = value == Math.rint(value) && Math.abs(value) < 1e15 ? String.valueOf((long) value) : String.valueOf(value);
        } else if (type == CellType.STRING) {
            text = cell.getStringCellValue();
        } else {
            text = new DataFormatter().formatCellValue(cell);
        }
        return text == null || text.trim().isEmpty() ? null : text.trim();
    }
}
