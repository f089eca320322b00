package kd.epm.eb.spread.report.excel.helper;

import kd.epm.eb.spread.control.POISpreadContainer;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public class POIHelper {

    public static Object getCellValue(Cell arg0) {
        throw new UnsupportedOperationException("getCellValue");
    }

    public static int getLastFilledColumn(Sheet arg0) {
        throw new UnsupportedOperationException("getLastFilledColumn");
    }

    public static void setCellValue(XSSFSheet arg0, int arg1, int arg2, Object arg3) {
        throw new UnsupportedOperationException("setCellValue");
    }

    public static void shiftRows(int arg0, int arg1, int arg2, Sheet arg3, POISpreadContainer arg4, boolean arg5) {
        throw new UnsupportedOperationException("shiftRows");
    }
}
