package kd.epm.eb.common.utils.fileImport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;

/**
 * Import templates as sheets: row 0 the title, row 1 the notes, row 2 the column headers, the
 * data from row 3. Error files copy the rows and add the error in the column after the headers.
 */
public class FileImportUtils {
    private static final int TITLE_ROW = 0;
    private static final int NOTES_ROW = 1;
    private static final int HEADER_ROW = 2;

    private final ImportEntity entity;

    public FileImportUtils() {
        this(null);
    }

    private FileImportUtils(ImportEntity entity) {
        this.entity = entity == null ? new ImportEntity() : entity;
    }

    public static FileImportUtils getInstance() {
        return new FileImportUtils(null);
    }

    public static FileImportUtils getInstance(ImportEntity entity) {
        return new FileImportUtils(entity);
    }

    private List<String> headerTitles() {
        List<String> titles = new ArrayList<>();
        for (Map.Entry<String, Header> e : entity.getSheetHeaderMap().entrySet()) {
            titles.add(e.getValue().getHeader());
        }
        return titles;
    }

    /** A workbook with the template sheet. */
    public Workbook createImportTemplate() {
        XSSFWorkbook book = new XSSFWorkbook();
        createImportSheetIndex(book, 1);
        return book;
    }

    /** Adds sheets until the book has count of them, the first laid out as the template. */
    public void createImportSheetIndex(XSSFWorkbook book, int count) {
        while (book.getNumberOfSheets() < count) {
            Sheet sheet = book.createSheet();
            if (book.getNumberOfSheets() == 1) {
                layOut(sheet);
            }
        }
    }

    private void layOut(Sheet sheet) {
        getCell(getRow(sheet, TITLE_ROW), 0).setCellValue(entity.getSheetTitle() == null ? "" : entity.getSheetTitle());
        getCell(getRow(sheet, NOTES_ROW), 0).setCellValue(entity.getSheetNotes() == null ? "" : entity.getSheetNotes());
        Row headerRow = getRow(sheet, HEADER_ROW);
        Drawing<?> drawing = sheet.createDrawingPatriarch();
        for (Map.Entry<String, Header> e : entity.getSheetHeaderMap().entrySet()) {
            int col = Integer.parseInt(e.getKey());
            Cell cell = getCell(headerRow, col);
            cell.setCellValue(e.getValue().getHeader());
            String note = e.getValue().getComment();
            if (note != null && !note.isEmpty()) {
                ClientAnchor anchor = sheet.getWorkbook().getCreationHelper().createClientAnchor();
                anchor.setCol1(col);
                anchor.setCol2(col + 3);
                anchor.setRow1(HEADER_ROW);
                anchor.setRow2(HEADER_ROW + 3);
                Comment comment = drawing.createCellComment(anchor);
                comment.setString(sheet.getWorkbook().getCreationHelper().createRichTextString(note));
                cell.setCellComment(comment);
            }
        }
        for (Map.Entry<Integer, String[]> combo : entity.getComboBoxList().entrySet()) {
            setColumnFormatAsCombo(sheet, combo.getKey(), combo.getValue());
        }
    }

    /** Whether the sheet's header row has the template's headers. */
    public boolean checkTemplate(XSSFSheet sheet) {
        Row headerRow = sheet.getRow(HEADER_ROW);
        if (headerRow == null) {
            return false;
        }
        for (Map.Entry<String, Header> e : entity.getSheetHeaderMap().entrySet()) {
            String actual = getCellStringValue(headerRow.getCell(Integer.parseInt(e.getKey())));
            if (!actual.equals(e.getValue().getHeader() == null ? "" : e.getValue().getHeader().trim())) {
                return false;
            }
        }
        return true;
    }

    public Row getRow(Sheet sheet, int index) {
        Row row = sheet.getRow(index);
        return row == null ? sheet.createRow(index) : row;
    }

    public Cell getCell(Row row, int index) {
        Cell cell = row.getCell(index);
        return cell == null ? row.createCell(index) : cell;
    }

    /** The cell's value as shown, trimmed; "" for no cell. */
    public String getCellStringValue(Cell cell) {
        return POIUtils.getStringValue(cell);
    }

    public void setCellStringValue(Cell cell, String value) {
        cell.setCellValue(value);
    }

    /** Whether the row has no value in any cell. */
    public boolean isNullRow(Row row) {
        if (row == null) {
            return true;
        }
        for (Cell cell : row) {
            if (!getCellStringValue(cell).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The real extent of the sheet's rows: the index of the last row from the start row on that has a
     * value in one of the first columns (the start row less one when none has), as callers read rows
     * up to it.
     */
    public int getRealCount(Sheet sheet, int startRow, int columns) {
        int last = startRow - 1;
        for (int i = startRow; i <= sheet.getLastRowNum(); i++) {
            Row row = sheet.getRow(i);
            if (row == null) {
                continue;
            }
            for (int c = 0; c < columns; c++) {
                if (!getCellStringValue(row.getCell(c)).isEmpty()) {
                    last = i;
                    break;
                }
            }
        }
        return last;
    }

    /** The row copied into the first sheet of the error book, at the same index. */
    public Row createErrorRowByTemplate(XSSFWorkbook errorBook, Row row) {
        Sheet sheet = errorBook.getSheetAt(0);
        Row errorRow = getRow(sheet, row.getRowNum());
        for (Cell cell : row) {
            getCell(errorRow, cell.getColumnIndex()).setCellValue(getCellStringValue(cell));
        }
        return errorRow;
    }

    /** Writes the error in the column after the template's columns. */
    public void writeErrorTip(Row errorRow, String message) {
        Cell cell = getCell(errorRow, headerTitles().size());
        String old = getCellStringValue(cell);
        cell.setCellValue(old.isEmpty() ? message : old + "；" + message);
        CellStyle style = createCellstyle(cell);
        Font font = errorRow.getSheet().getWorkbook().createFont();
        setFontColor(style, font, IndexedColors.RED);
        cell.setCellStyle(style);
    }

    public CellStyle createCellstyle(Cell cell) {
        return cell.getSheet().getWorkbook().createCellStyle();
    }

    public CellStyle createCellstyle(XSSFCell cell) {
        return createCellstyle((Cell) cell);
    }

    public Font createXSSFFont(XSSFCell cell) {
        return cell.getSheet().getWorkbook().createFont();
    }

    public void setFontColor(CellStyle style, Font font, IndexedColors color) {
        font.setColor(color.getIndex());
        style.setFont(font);
    }

    public void setBackgroundColor(CellStyle style, IndexedColors color) {
        style.setFillForegroundColor(color.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    }

    /** Lets the cells of the column from the data rows on take one of the values only. */
    public void setColumnFormatAsCombo(Sheet sheet, int column, String[] values) {
        DataValidationHelper helper = sheet.getDataValidationHelper();
        CellRangeAddressList range = new CellRangeAddressList(HEADER_ROW + 1, 100000, column, column);
        DataValidation validation = helper.createValidation(helper.createExplicitListConstraint(values), range);
        validation.setShowErrorBox(true);
        sheet.addValidationData(validation);
    }

    /** Seconds a saved file stays downloadable. */
    private static final int FILE_TIMEOUT = 5000;

    /** Writes the workbook to a temporary file named after the name (with its extension); returns its download URL. */
    public String saveFileAsUrl(Workbook workbook, String fileName) {
        String name = fileName == null ? "export" : fileName;
        String lower = name.toLowerCase();
        if (!lower.endsWith(".xls") && !lower.endsWith(".xlsx")) {
            name = name + (workbook instanceof HSSFWorkbook ? ".xls" : ".xlsx");
        }
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.write(out);
            try (InputStream in = new ByteArrayInputStream(out.toByteArray())) {
                return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, in, FILE_TIMEOUT);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
