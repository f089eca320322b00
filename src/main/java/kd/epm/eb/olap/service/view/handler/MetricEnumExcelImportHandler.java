/*
 * Turns the rows of every sheet in the given Excel books into number/name pairs for an enumerated
 * metric, and collects each sheet's row errors into its own check result. execute walks each
 * book's sheets with the POI sheet iterator, parses each sheet's stream through its book, and
 * skips the rows up to the header row. The set of numbers already seen is shared across all sheets
 * and books, so a number repeated in a later sheet is refused there. The context given at
 * construction is only stored and returned by getContext.
 */
package kd.epm.eb.olap.service.view.handler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.xssf.eventusermodel.XSSFReader;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.excelImport.BgWorkBook;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;
import kd.epm.eb.olap.service.view.valid.ValidResult;

/**
 * Reads the values of an enumerated metric from Excel books: each sheet's rows below its header row
 * give a value's number (first column) and name (second); a row without either, or with a number
 * read before, is refused, by row, in the sheet's check result.
 */
public class MetricEnumExcelImportHandler {
    /**
     * Rows whose key is 2 or less are skipped as heading, so with keys 1, 2, 3 the first value is
     * read from the row keyed 3.
     */
    private static final int HEADER_ROW = 2;

    private final SaveMemberContext context;

    public MetricEnumExcelImportHandler(SaveMemberContext context) {
        this.context = context;
    }

    public SaveMemberContext getContext() {
        return context;
    }

    /** The values read (number and name each), in order. */
    public List<Map<String, String>> execute(List<BgWorkBook> workbooks, List<ValidResult<String>> validResults, LogStats stats)
            throws Exception {
        List<Map<String, String>> values = new ArrayList<>();
        // Spans the whole call, not one sheet: add returns false for a number read earlier in any
        // sheet or book, and that is what marks a row as duplicate.
        Set<String> numbers = new HashSet<>();
        for (BgWorkBook workbook : workbooks) {
            XSSFReader.SheetIterator sheets = workbook.getSheetIterator();
            while (sheets.hasNext()) {
                // One result per sheet is added before the sheet is parsed, so validResults stays
                // in step with the sheets in iteration order, including sheets with no errors.
                ValidResult<String> valid = new ValidResult<>();
                validResults.add(valid);
                // The sheet's stream is closed once it is read, also when parsing throws; such an
                // exception ends the whole import.
                try (InputStream data = sheets.next()) {
                    // getSheetName reports the sheet last returned by next(), so it must be called
                    // after next() and before the next call to it.
                    BgWorkBook.BgSheet sheet = workbook.parse(sheets.getSheetName(), data);
                    for (Map.Entry<Integer, String[]> row : sheet.getRows().entrySet()) {
                        if (row.getKey() <= HEADER_ROW) {
                            continue;
                        }
                        // Column 0 holds the number and column 1 the name; the null default makes
                        // a missing cell come back as null, which the check below refuses.
                        String number = sheet.getValue(row.getValue(), 0, null);
                        String name = sheet.getValue(row.getValue(), 1, null);
                        String error = null;
                        // This check runs before the duplicate check, so a refused row's number is
                        // never recorded and a later row may still use it.
                        if (number == null || name == null) {
                            error = ResManager.loadKDString("枚举值编码和名称不能为空。", "MetricEnumExcelImportHandler_0", "epm-eb-olap");
                        } else if (!numbers.add(number)) {
                            error = ResManager.loadResFormat("枚举值编码%1重复。", "MetricEnumExcelImportHandler_1", "epm-eb-olap", number);
                        }
                        if (error != null) {
                            // The error is keyed by the row's key as text, and the row adds no
                            // value.
                            valid.getValidResultMap().put(String.valueOf(row.getKey()), error);
                            continue;
                        }
                        // A linked map keeps number before name in each value.
                        Map<String, String> value = new LinkedHashMap<>();
                        value.put("number", number);
                        value.put("name", name);
                        values.add(value);
                    }
                }
            }
        }
        // stats is optional; without it the count is not logged.
        if (stats != null) {
            stats.addInfo("enum import: " + values.size() + " values.");
        }
        return values;
    }
}
