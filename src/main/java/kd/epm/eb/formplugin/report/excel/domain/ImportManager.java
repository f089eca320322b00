/*
 * Reads each uploaded file as a workbook and turns every sheet into rows of cell text (tableData),
 * then runs a new ImportSheetManager on each sheet. All sheet managers share the one
 * importBaseManager, and through it one ImportErrorManager, so errors from every file and sheet
 * collect in the same place. The index of the current workbook is set on that shared manager
 * before its sheets run. Once every file is done, the collected errors decide the result code, the
 * message text and the error file, whose url also goes into the page cache.
 */
package kd.epm.eb.formplugin.report.excel.domain;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.formplugin.report.excel.entity.ImportCell;
import kd.epm.eb.formplugin.report.excel.entity.ImportExcelFileInfo;
import kd.epm.eb.formplugin.report.excel.entity.ImportExcelResult;

/**
 * The import of report data from workbooks: each sheet of each workbook is imported by its
 * ImportSheetManager (the cells read as the text Excel shows); the errors go into an error
 * workbook for each workbook, whose url (of several, their zip's) the result names.
 */
public class ImportManager {

    private final List<ImportExcelFileInfo> files;
    private final ImportBaseManager importBaseManager;

    public ImportManager(List<ImportExcelFileInfo> files, ImportBaseManager importBaseManager) {
        // A null list counts as no files, so execute reports success with nothing imported.
        this.files = files == null ? new ArrayList<>() : files;
        this.importBaseManager = importBaseManager;
    }

    /**
     * Imports every sheet; the result's data: success, and errorMessage and errorFileUrl when some
     * sheet failed; a file that cannot be read as a workbook gives the exception as the data.
     */
    public ImportExcelResult execute() {
        // Only IOException becomes the "exception" result. It can come from opening a workbook or
        // from rebuilding an error workbook; runtime exceptions from the sheet managers pass
        // through.
        try {
            return importWorkbooks();
        } catch (IOException e) {
            ImportExcelResult result = new ImportExcelResult();
            result.setCode("exception");
            result.setData(e);
            return result;
        }
    }

    private ImportExcelResult importWorkbooks() throws IOException {
        ImportErrorManager errors = importBaseManager.getImportErrorManager();
        DataFormatter formatter = new DataFormatter();
        for (int i = 0; i < files.size(); i++) {
            ImportExcelFileInfo file = files.get(i);
            // The index is set before the workbook is opened, so it is already in place when the
            // file is rejected for having too many sheets.
            importBaseManager.setCurrentWorkBookIndex(i);
            try (Workbook workbook = WorkbookFactory.create(file.getInputStream())) {
                int maxSheetCount = importBaseManager.getMaxSheetCount();
                // A limit of zero or less means no limit. With a limit of 3, a workbook of 4
                // sheets gets one file error and none of its sheets is imported;
                // try-with-resources still closes it.
                if (maxSheetCount > 0 && workbook.getNumberOfSheets() > maxSheetCount) {
                    errors.addFileError(ResManager.loadResFormat("文件“%1”的工作表超过了最大数量%2。", "ImportManager_0", "epm-eb-formplugin",
                            file.getFileName(), maxSheetCount));
                    continue;
                }
                // Iterating a Workbook yields every sheet in workbook order, hidden ones included.
                for (Sheet sheet : workbook) {
                    ImportSheetManager sheetManager = new ImportSheetManager(sheet.getSheetName(), tableData(sheet, formatter), importBaseManager);
                    sheetManager.setFileName(file.getFileName());
                    sheetManager.execute();
                }
            }
        }
        Map<String, Object> data = new HashMap<>(4);
        data.put("success", !errors.hasError());
        if (errors.hasMessage()) {
            data.put("errorMessage", String.join("\n", errors.getMessages()));
        }
        Map<Integer, byte[]> errorWorkBooks = errors.getErrorWorkBooks();
        // An error file is made only when there are errors and at least one error workbook exists;
        // messages alone produce none.
        if (errors.hasError() && !errorWorkBooks.isEmpty()) {
            List<String> urls = new ArrayList<>(errorWorkBooks.size());
            for (Map.Entry<Integer, byte[]> book : errorWorkBooks.entrySet()) {
                // Each stored byte array is read back as an XLSX workbook and written out under
                // the file name its key maps to.
                try (XSSFWorkbook errorBook = new XSSFWorkbook(new ByteArrayInputStream(book.getValue()))) {
                    urls.add(ImportAndExportUtil.writeFile(errorBook, errors.getFileName(book.getKey())));
                }
            }
            // One error workbook gives its own url; several are compressed into a single zip in
            // the temp file cache.
            String url = urls.size() == 1 ? urls.get(0) : CacheFactory.getCommonCacheFactory().getTempFileCache().compress(
                    ResManager.loadKDString("导入错误", "ImportManager_1", "epm-eb-formplugin") + ".zip", urls.toArray(new String[0]), 5000);
            data.put("errorFileUrl", url);
            importBaseManager.getFormView().getPageCache().put("errorFileUrl", url);
        }
        ImportExcelResult result = new ImportExcelResult();
        result.setCode(errors.hasError() ? "error" : "success");
        result.setData(data);
        return result;
    }

    private static List<List<ImportCell>> tableData(Sheet sheet, DataFormatter formatter) {
        // Row i of the list is sheet row i: a missing row becomes an empty list, so row positions
        // never shift.
        List<List<ImportCell>> rows = new ArrayList<>(sheet.getLastRowNum() + 1);
        FormulaEvaluator evaluator = sheet.getWorkbook().getCreationHelper().createFormulaEvaluator();
        for (int r = 0; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            List<ImportCell> cells = new ArrayList<>();
            if (row != null) {
                // getLastCellNum is one past the last cell, or negative for a row with no cells,
                // hence the max. A row with cells only in A and C gives [A text, null, C text];
                // formulas are evaluated and shown as formatted text.
                for (int c = 0; c < Math.max(0, row.getLastCellNum()); c++) {
                    Cell cell = row.getCell(c);
                    cells.add(new ImportCell(cell == null ? null : formatter.formatCellValue(cell, evaluator)));
                }
            }
            rows.add(cells);
        }
        return rows;
    }
}
