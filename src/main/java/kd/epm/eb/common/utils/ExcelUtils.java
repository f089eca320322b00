package kd.epm.eb.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.resource.ResManager;

/** Cell positions of sheets: "B3" is column 1, row 2 (both from 0). */
public class ExcelUtils {

    /** The letters of a column index from 0: 0 is "A", 26 is "AA". */
    public static String int2pos(int col) {
        StringBuilder letters = new StringBuilder();
        int c = col + 1;
        while (c > 0) {
            int rem = (c - 1) % 26;
            letters.insert(0, (char) ('A' + rem));
            c = (c - 1) / 26;
        }
        return letters.toString();
    }

    public static String int2pos(Integer col) {
        return int2pos(col.intValue());
    }

    /** The position of the column x and row y, e.g. (1, 2) is "B3". */
    public static String xy2Pos(int x, int y) {
        return int2pos(x) + (y + 1);
    }

    public static Point pos2Point(String pos) {
        return Point.parse(pos);
    }

    /** The column index of a position. */
    public static int pos2X(String pos) {
        return Point.parse(pos).x;
    }

    /** Whether two ranges ("A1:B3", or one cell) have a cell in common. */
    public static boolean isOverlap(String range1, String range2) {
        int[] a = bounds(range1);
        int[] b = bounds(range2);
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    /** {minX, minY, maxX, maxY} of a range. */
    private static int[] bounds(String range) {
        String[] parts = range.split(":");
        Point p1 = Point.parse(parts[0]);
        Point p2 = parts.length > 1 ? Point.parse(parts[1]) : p1;
        return new int[]{Math.min(p1.x, p2.x), Math.min(p1.y, p2.y), Math.max(p1.x, p2.x), Math.max(p1.y, p2.y)};
    }

    /** Checks that the start position lies in the area from start to end: null when it does, else the error. */
    public static String checkPosValidata(String start, String end, String position) {
        int[] area = bounds(start + ":" + end);
        Point p = Point.parse(position);
        if (p.x < area[0] || p.x > area[2] || p.y < area[1] || p.y > area[3]) {
            return ResManager.loadKDString("起始单元格不在数据区域内。", "ExcelUtils_0", "epm-eb-common");
        }
        return null;
    }

    /** Whether the selection lies wholly inside the range. */
    public static boolean isInDimRange(RangeModel selection, RangeModel range) {
        return selection.getY_start() >= range.getY_start() && selection.getY_end() <= range.getY_end()
                && selection.getX_start() >= range.getX_start() && selection.getX_end() <= range.getX_end();
    }

    /** The streamed workbook read back whole, with the rows already written out. */
    public static XSSFWorkbook sxssf2Xssf(SXSSFWorkbook workbook) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.write(out);
            return new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray()));
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static void xlsx2xls(SXSSFWorkbook from, HSSFWorkbook to) {
        xlsx2xls(sxssf2Xssf(from), to);
    }

    /** Copies the sheets' values (numbers as numbers, the rest as shown) into the old-format workbook. */
    public static void xlsx2xls(XSSFWorkbook from, HSSFWorkbook to) {
        DataFormatter formatter = new DataFormatter();
        FormulaEvaluator evaluator = from.getCreationHelper().createFormulaEvaluator();
        for (int i = 0; i < from.getNumberOfSheets(); i++) {
            Sheet source = from.getSheetAt(i);
            Sheet target = to.createSheet(source.getSheetName());
            for (Row row : source) {
                Row newRow = target.createRow(row.getRowNum());
                for (Cell cell : row) {
                    Cell newCell = newRow.createCell(cell.getColumnIndex());
                    switch (cell.getCellType()) {
                        case NUMERIC:
                            newCell.setCellValue(cell.getNumericCellValue());
                            break;
                        case BOOLEAN:
                            newCell.setCellValue(cell.getBooleanCellValue());
                            break;
                        default:
                            newCell.setCellValue(formatter.formatCellValue(cell, evaluator));
                    }
                }
            }
        }
    }
}
