package kd.epm.eb.common.utils.excel;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Reads the cells of a workbook's first sheet as text: a number as written without a needless
 * ".0" (a date as its serial number), a formula as its result, an empty cell as null.
 */
public class BgExcelReader {
    private final DataFormatter formatter = new DataFormatter();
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

    public BgExcelReader readByWorkbook(Workbook workbook) {
        this.workbook = workbook;
        return this;
    }

    /** The rows from startRow on, each the cells from startCol to endCol (both included). */
    public List<List<String>> readString(int startRow, int startCol, int endCol) {
        return read(startRow, startCol, endCol, false);
    }

    /** The rows from startRow on, each the cells from startCol to endCol (both included); blank rows left out if asked. */
    public List<List<String>> read(int startRow, int startCol, int endCol, boolean skipBlankRows) {
        List<List<String>> rows = new ArrayList<>(16);
        Sheet sheet = workbook.getSheetAt(0);
        for (int r = startRow; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            List<String> cells = new ArrayList<>(endCol - startCol + 1);
            boolean blank = true;
            for (int c = startCol; c <= endCol; c++) {
                String text = row == null ? null : text(row.getCell(c));
                blank &= text == null;
                cells.add(text);
            }
            if (!(blank && skipBlankRows)) {
                rows.add(cells);
            }
        }
        return rows;
    }

    private String text(Cell cell) {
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
            text = formatter.formatCellValue(cell);
        }
        return text == null || text.trim().isEmpty() ? null : text.trim();
    }
}
