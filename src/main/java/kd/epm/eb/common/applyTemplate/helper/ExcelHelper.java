package kd.epm.eb.common.applyTemplate.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.form.IFormView;

/** Reading and writing cells of the import and export workbooks. */
public final class ExcelHelper {
    /** Seconds a downloaded file is kept. */
    private static final int DOWNLOAD_TIMEOUT = 5000;

    private ExcelHelper() {
    }

    /** The row of the sheet, made when it does not exist. */
    public static XSSFRow createXssfRow(XSSFSheet sheet, int rowIndex) {
        XSSFRow row = sheet.getRow(rowIndex);
        return row != null ? row : sheet.createRow(rowIndex);
    }

    /** The cell of the row, made when it does not exist. */
    public static XSSFCell createXssfCell(XSSFRow row, int colIndex) {
        XSSFCell cell = row.getCell(colIndex);
        return cell != null ? cell : row.createCell(colIndex);
    }

    /** Writes the text into the cell, with the style when one is given. */
    public static void setCellValue(XSSFSheet sheet, CellStyle style, int rowIndex, int colIndex, String value) {
        XSSFCell cell = createXssfCell(createXssfRow(sheet, rowIndex), colIndex);
        if (style != null) {
            cell.setCellStyle(style);
        }
        cell.setCellValue(value);
    }

    /** The cell's value as the sheet shows it; null for no cell. */
    public static String convertCellValueToString(XSSFCell cell) {
        if (cell == null) {
            return null;
        }
        return new DataFormatter().formatCellValue(cell).trim();
    }

    /** Saves the workbook as a temporary file of the name (.xlsx) and has the page download it. */
    public static void downloadExcel(XSSFWorkbook workbook, String fileName, IFormView view) throws IOException {
        String name = fileName.toLowerCase().endsWith(".xlsx") ? fileName : fileName + ".xlsx";
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.write(out);
            try (InputStream in = new ByteArrayInputStream(out.toByteArray())) {
                view.download(CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, in, DOWNLOAD_TIMEOUT));
            }
        }
    }
}
