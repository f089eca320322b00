package kd.epm.eb.spread.report.excel.helper;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import kd.epm.eb.spread.control.POISpreadContainer;

/** Small helpers on POI sheets: read and write a cell's value, the last filled column, moving rows. */
public class POIHelper {

    /** The value of a cell: a number, date, boolean, text or the cached result of a formula; null when blank. */
    public static Object getCellValue(Cell cell) {
        if (cell == null) {
            return null;
        }
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type) {
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return cell.getDateCellValue();
                }
                return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros();
            case BOOLEAN:
                return cell.getBooleanCellValue();
            case STRING:
                return cell.getStringCellValue();
            default:
                return null;
        }
    }

    /** The index of the last column holding a non-blank cell in any row; -1 for an empty sheet. */
    public static int getLastFilledColumn(Sheet sheet) {
        int last = -1;
        if (sheet == null) {
            return last;
        }
        for (Row row : sheet) {
            for (int c = row.getLastCellNum() - 1; c > last; c--) {
                Cell cell = row.getCell(c);
                if (cell != null && cell.getCellType() != CellType.BLANK) {
                    last = c;
                    break;
                }
            }
        }
        return last;
    }

    /** Writes a value into the cell at row, col (created when missing). */
    public static void setCellValue(Sheet sheet, int row, int col, Object value) {
        Row r = sheet.getRow(row) == null ? sheet.createRow(row) : sheet.getRow(row);
        Cell cell = r.getCell(col) == null ? r.createCell(col) : r.getCell(col);
        if (value == null) {
            cell.setBlank();
        } else if (value instanceof Number) {
            cell.setCellValue(((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            cell.setCellValue((Boolean) value);
        } else if (value instanceof Date) {
            cell.setCellValue((Date) value);
        } else {
            cell.setCellValue(value.toString());
        }
    }

    /** Moves rows startRow..endRow down (or up, when negative) by count rows. */
    public static void shiftRows(int startRow, int endRow, int count, Sheet sheet, POISpreadContainer container, boolean copyRowHeight) {
        if (sheet == null || count == 0 || startRow > endRow) {
            return;
        }
        sheet.shiftRows(startRow, endRow, count, copyRowHeight, false);
    }
}
