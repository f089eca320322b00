package kd.epm.eb.common.utils.excel;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/** Reads the cells of the first sheet of a workbook as text, row by row. */
public class BgExcelReader {

    private Workbook workbook;

    public static BgExcelReader getInstance() {
        return new BgExcelReader();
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
        for (int r = startRow; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            List<String> values = new ArrayList<>(endCol - startCol + 1);
            boolean empty = true;
            for (int c = startCol; c <= endCol; c++) {
                Cell cell = row == null ? null : row.getCell(c);
                String value = cell == null ? "" : formatter.formatCellValue(cell).trim();
                empty &= value.isEmpty();
                values.add(value);
            }
            if (!empty || readEmptyRow) {
                rows.add(values);
            }
        }
        return rows;
    }
}
