package kd.epm.eb.common.utils.excel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import kd.bos.cache.CacheFactory;
import kd.bos.form.IFormView;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/** Writing Excel sheets: moving columns, and a workbook offered to the user as a file. */
public class WriteExcelUtil {
    /** How long a file offered for download is kept, in seconds. */
    private static final int FILE_TIMEOUT = 7200;

    private WriteExcelUtil() {
    }

    /** Moves the columns from startCol to the sheet's last by moveCount places (right when positive). */
    public static void moveColumns(Sheet sheet, int startCol, int moveCount) {
        int lastCol = -1;
        for (Row row : sheet) {
            lastCol = Math.max(lastCol, row.getLastCellNum() - 1);
        }
        if (lastCol >= startCol) {
            sheet.shiftColumns(startCol, lastCol, moveCount);
        }
    }

    /** Keeps the workbook as a temporary file of the name and lets the user download it. */
    public static void downFile(IFormView view, Workbook workbook, String fileName) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.write(out);
            view.download(CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(fileName, new ByteArrayInputStream(out.toByteArray()), FILE_TIMEOUT));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
