package kd.epm.eb.common.utils.excel;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.epm.eb.business.utils.ImportAndExportUtil;

/**
 * Writes rows into a workbook, from a template on the class path or from an empty one: each row
 * goes below the last, from the start position on; a new sheet becomes the one written to.
 */
public class BgExcelWriter {
    private Workbook workbook = new XSSFWorkbook();
    private Sheet sheet;
    private int rowIndex;
    private int colIndex;

    public static BgExcelWriter getInstance() {
        return new BgExcelWriter();
    }

    /** Writes into a copy of the template at the class path; without it, into an empty workbook. */
    public BgExcelWriter readTemplateByClasspath(String path) {
        try (InputStream in = BgExcelWriter.class.getClassLoader().getResourceAsStream(path)) {
            workbook = in == null ? new XSSFWorkbook() : new XSSFWorkbook(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        sheet = workbook.getNumberOfSheets() == 0 ? workbook.createSheet() : workbook.getSheetAt(0);
        rowIndex = 0;
        colIndex = 0;
        return this;
    }

    /** The row and column the next row starts at. */
    public void setStarPosition(int row, int col) {
        this.rowIndex = row;
        this.colIndex = col;
    }

    /** Writes the values as the next row; null leaves a cell empty. */
    public void createRow(Object[] values) {
        if (sheet == null) {
            sheet = workbook.getNumberOfSheets() == 0 ? workbook.createSheet() : workbook.getSheetAt(0);
        }
        Row row = sheet.getRow(rowIndex) == null ? sheet.createRow(rowIndex) : sheet.getRow(rowIndex);
        for (int i = 0; i < values.length; i++) {
            Cell cell = row.getCell(colIndex + i) == null ? row.createCell(colIndex + i) : row.getCell(colIndex + i);
            Object value = values[i];
            if (value instanceof Number) {
                cell.setCellValue(((Number) value).doubleValue());
            } else if (value != null) {
                cell.setCellValue(value.toString());
            }
        }
        rowIndex++;
    }

    /** Adds a sheet and writes into it from its first row on. */
    public void createSheet(String name) {
        sheet = workbook.createSheet(name);
        rowIndex = 0;
        colIndex = 0;
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    /** Saves the workbook as a temporary file of the name and returns its download address. */
    public String getDownloadUrl(String fileName) {
        try {
            return ImportAndExportUtil.writeFile(workbook, fileName);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
