package kd.epm.eb.common.utils.excelImport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntConsumer;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.streaming.SXSSFSheet;

/** Apache POI helpers for import and error files. */
public class POIUtils {
    private static final POIUtils INSTANCE = new POIUtils();

    /** What to copy of the sheets of a book, per sheet index. */
    public static class POIConfig {
        private final Map<Integer, SheetConfig> sheets = new HashMap<>();

        public SheetConfig getSheetConfig(int index) {
            return sheets.computeIfAbsent(index, i -> new SheetConfig());
        }
    }

    /** Copy settings of a sheet: the first column copied to, and whether styles are copied. */
    public static class SheetConfig {
        public int COPY_ColBeginIndex = 0;
        public boolean COPY_Style = true;
        public RowConfig rowConfig = new RowConfig();
    }

    public static class RowConfig {
        public CellConfig cellConfig = new CellConfig();
    }

    public static class CellConfig {
        public boolean COPY_Style = true;
    }

    public static POIUtils get() {
        return INSTANCE;
    }

    /** Copies every sheet of the book into the other book (values, and styles when asked). */
    public void copyBook(Workbook from, Workbook to, POIConfig config) {
        for (int i = 0; i < from.getNumberOfSheets(); i++) {
            Sheet source = from.getSheetAt(i);
            Sheet target = to.getSheet(source.getSheetName());
            if (target == null) {
                target = to.createSheet(source.getSheetName());
            }
            SheetConfig sheetConfig = config.getSheetConfig(i);
            for (Row row : source) {
                Row newRow = target.getRow(row.getRowNum());
                if (newRow == null) {
                    newRow = target.createRow(row.getRowNum());
                }
                for (Cell cell : row) {
                    Cell newCell = newRow.createCell(cell.getColumnIndex() + sheetConfig.COPY_ColBeginIndex);
                    newCell.setCellValue(getStringValue(cell));
                    if (sheetConfig.COPY_Style && sheetConfig.rowConfig.cellConfig.COPY_Style && from == to) {
                        newCell.setCellStyle(cell.getCellStyle());
                    }
                }
            }
        }
    }

    /**
     * Copies the rows of a read sheet into a sheet (the cells moved right by the config's first
     * column) and tells the callback of each row copied, by its index.
     */
    public void copySheet(BgWorkBook.BgSheet from, Sheet to, SheetConfig config, IntConsumer rowCopied) {
        for (Map.Entry<Integer, String[]> row : from.getRows().entrySet()) {
            Row newRow = to.getRow(row.getKey());
            if (newRow == null) {
                newRow = to.createRow(row.getKey());
            }
            String[] cells = row.getValue();
            for (int col = 0; col < cells.length; col++) {
                if (cells[col] != null) {
                    newRow.createCell(col + config.COPY_ColBeginIndex).setCellValue(cells[col]);
                }
            }
            if (rowCopied != null) {
                rowCopied.accept(row.getKey());
            }
        }
    }

    /** A style that keeps what is typed as text. */
    public CellStyle getTextCellStyle(Workbook book) {
        CellStyle style = book.createCellStyle();
        style.setDataFormat(book.createDataFormat().getFormat("@"));
        return style;
    }

    /** The cell, made when it is not there. */
    public static Cell getCell(Sheet sheet, int rowIndex, int colIndex) {
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        Cell cell = row.getCell(colIndex);
        return cell == null ? row.createCell(colIndex) : cell;
    }

    /** The cell's value as shown, trimmed; "" for no cell. */
    public static String getStringValue(Cell cell) {
        return cell == null ? "" : new DataFormatter().formatCellValue(cell, cell.getSheet().getWorkbook().getCreationHelper().createFormulaEvaluator()).trim();
    }

    /** A style with red text for error messages. */
    public static CellStyle getErrorStyle(Workbook book) {
        CellStyle style = book.createCellStyle();
        Font font = book.createFont();
        font.setColor(IndexedColors.RED.getIndex());
        style.setFont(font);
        return style;
    }

    public static void setCellStyleOfRed(Cell cell) {
        cell.setCellStyle(getErrorStyle(cell.getSheet().getWorkbook()));
    }

    /** Writes the rows of a streaming sheet kept in memory out to its temporary file. */
    public static void flush(Sheet sheet) {
        if (sheet instanceof SXSSFSheet) {
            try {
                ((SXSSFSheet) sheet).flushRows();
            } catch (IOException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    /** Closes the items that can be closed, ignoring failures and nulls. */
    public static void safeClose(Collection<?> items) {
        if (items == null) {
            return;
        }
        for (Object item : items) {
            if (item instanceof AutoCloseable) {
                try {
                    ((AutoCloseable) item).close();
                } catch (Exception e) {
                    // closing is best effort
                }
            }
        }
    }

    /** Closes what is given, ignoring failures and nulls. */
    public static void safeClose(Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    // closing is best effort
                }
            }
        }
    }

    /** Lets the user download the file of the URL. */
    public static void downloadFile(IFormView view, String url) {
        view.download(url);
    }

    /** Lets the user download the book, kept as a temporary file. */
    public static void downloadFile(IFormView view, Workbook book) {
        String name = ResManager.loadKDString("错误信息", "POIUtils_0", "epm-eb-common", new Object[0]) + ".xlsx";
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            book.write(out);
            try (InputStream in = new ByteArrayInputStream(out.toByteArray())) {
                view.download(CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, in, 7200));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Keeps the book as a temporary file named after the name (.xlsx); the URL to download it. */
    public static String writeFile(XSSFWorkbook book, String name) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            book.write(out);
            try (InputStream in = new ByteArrayInputStream(out.toByteArray())) {
                return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name + ".xlsx", in, 7200);
            }
        }
    }
}
