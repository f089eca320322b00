package kd.epm.eb.common.utils.excelImport;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ooxml.util.SAXHelper;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * An uploaded Excel book (xlsx) read sheet by sheet as it streams (POI's event model): the book's
 * sheets are iterated, and a sheet's rows come back as the texts of their cells (as the cells
 * show them), by row index.
 */
public class BgWorkBook implements Closeable {
    private final OPCPackage pkg;
    private final XSSFReader reader;
    private final ReadOnlySharedStringsTable strings;
    private final StylesTable styles;

    public BgWorkBook(InputStream in) throws Exception {
        pkg = OPCPackage.open(new ByteArrayInputStream(IOUtils.toByteArray(in)));
        reader = new XSSFReader(pkg);
        strings = new ReadOnlySharedStringsTable(pkg);
        styles = reader.getStylesTable();
    }

    /** The sheets of the book, in order; each gives its name while it is the current one. */
    public XSSFReader.SheetIterator getSheetIterator() throws Exception {
        return (XSSFReader.SheetIterator) reader.getSheetsData();
    }

    /** The rows of a sheet (its XML as the iterator gives it). */
    public BgSheet parse(String sheetName, InputStream sheetData) throws Exception {
        BgSheet sheet = new BgSheet(sheetName);
        XMLReader parser = SAXHelper.newXMLReader();
        parser.setContentHandler(new XSSFSheetXMLHandler(styles, null, strings, sheet, new DataFormatter(), false));
        parser.parse(new InputSource(sheetData));
        return sheet;
    }

    @Override
    public void close() throws IOException {
        pkg.revert();
    }

    /** The rows of a sheet: the texts of each row's cells by column (null where a cell is empty). */
    public static class BgSheet implements XSSFSheetXMLHandler.SheetContentsHandler {
        private final String name;
        private final Map<Integer, String[]> rows = new TreeMap<>();
        private List<String> current;

        BgSheet(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /** The cells of the row of the index, or null when the sheet has no such row. */
        public String[] get(int rowIndex) {
            return rows.get(rowIndex);
        }

        /** The rows of the sheet, by index. */
        public Map<Integer, String[]> getRows() {
            return rows;
        }

        /** The text of the row's cell of the column, or the default for a missing or empty one. */
        public String getValue(String[] row, int colIndex, String defValue) {
            if (row == null || colIndex >= row.length || row[colIndex] == null || row[colIndex].isEmpty()) {
                return defValue;
            }
            return row[colIndex];
        }

        @Override
        public void startRow(int rowNum) {
            current = new ArrayList<>();
        }

        @Override
        public void endRow(int rowNum) {
            rows.put(rowNum, current.toArray(new String[0]));
        }

        @Override
        public void cell(String cellReference, String formattedValue, XSSFComment comment) {
            int col = new CellReference(cellReference).getCol();
            while (current.size() < col) {
                current.add(null);
            }
            current.add(formattedValue == null ? null : formattedValue.trim());
        }
    }
}
