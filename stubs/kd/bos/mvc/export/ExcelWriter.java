// Stand-in for the host platform: helpers to write Excel sheets.
package kd.bos.mvc.export;

import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;

public final class ExcelWriter {
    private ExcelWriter() {
    }

    /** The row of the sheet at this index, created when it is not there yet. */
    public static SXSSFRow getRow(SXSSFSheet sheet, int index) {
        SXSSFRow row = sheet.getRow(index);
        return row != null ? row : sheet.createRow(index);
    }
}
