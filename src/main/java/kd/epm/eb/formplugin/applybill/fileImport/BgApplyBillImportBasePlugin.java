/*
 * Runs the Excel import of a form: upload events keep the list of uploaded file URLs as JSON in
 * the page cache, and the OK button reads each cached file and hands its stream to the subclass's
 * importFileData. A fresh error workbook is made for each file before that call, so a subclass
 * must record its failed rows (recordErrorInfo) and offer them (downLoadFailFile) inside
 * importFileData, or they are lost when the next file starts. Files must be uploaded before OK is
 * clicked; with no URLs the import stops with a tip.
 */
package kd.epm.eb.formplugin.applybill.fileImport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.enums.ImportEnum;

/**
 * Base of the Excel import forms: files are uploaded to the attachment panel, "btndownload" gives
 * the template (downLoadTemplate) and "btnok" imports each file (importFileData). Rows that fail are
 * copied with their reason into an error workbook (recordErrorInfo), offered for download at the
 * end (downLoadFailFile).
 */
public abstract class BgApplyBillImportBasePlugin extends AbstractBasePlugin implements UploadListener {
    /**
     * Page cache key of the JSON list of uploaded URLs, shared by upload, afterRemove and
     * importFiles.
     */
    private static final String FILE_URLS = "file_url";
    /**
     * 7,200, the lifetime passed to saveAsUrl for the error file.
     */
    private static final int FILE_TIMEOUT = 2 * 60 * 60;

    /** The failed rows of the current import, one sheet per sheet read. */
    protected XSSFWorkbook errorBook = new XSSFWorkbook();

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok", "btndownload");
        AttachmentPanel attachment = getControl("attachmentpanelap");
        // The form may have no attachment panel, in which case uploads are never recorded.
        if (attachment != null) {
            attachment.addUploadListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The add/update choice stays hidden unless a subclass returns true from showAddBtn.
        getView().setVisible(showAddBtn(), "radiogroupfield");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btndownload".equals(key)) {
            downLoadTemplate();
        } else if ("btnok".equals(key)) {
            importFiles();
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        // Reads the stored list, appends each new URL and writes it back; the same URL can be
        // added twice.
        List<String> urls = getUrls();
        for (Object obj : evt.getUrls()) {
            urls.add((String) ((Map<?, ?>) obj).get("url"));
        }
        getPageCache().put(FILE_URLS, SerializationUtils.toJsonString(urls));
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        List<String> urls = getUrls();
        for (Object obj : evt.getUrls()) {
            // List.remove(Object) drops only the first equal URL, so one removal undoes one
            // upload.
            urls.remove((String) ((Map<?, ?>) obj).get("url"));
        }
        getPageCache().put(FILE_URLS, SerializationUtils.toJsonString(urls));
    }

    private List<String> getUrls() {
        String json = getPageCache().get(FILE_URLS);
        // A missing key or a null result gives a new empty list, so callers can always add to it.
        List<String> urls = json == null ? null : SerializationUtils.fromJsonString(json, List.class);
        return urls == null ? new ArrayList<>(4) : urls;
    }

    private void importFiles() {
        List<String> urls = getUrls();
        if (urls.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请上传导入文件。", "BgApplyBillImportBasePlugin_0",
                    "epm-eb-formplugin"));
            return;
        }
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        for (String url : urls) {
            // Replacing errorBook here discards the failed rows of the previous file.
            errorBook = new XSSFWorkbook();
            try (InputStream in = cache.getInputStream(url)) {
                importFileData(in);
            } catch (IOException ex) {
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    /** The model of the page (custom parameter "model"). */
    @Override
    public Long getModelId() {
        // The parameter may arrive as a number or as text; "12" gives 12, and text that is not a
        // number throws NumberFormatException.
        Object model = getView().getFormShowParameter().getCustomParam("model");
        if (model == null) {
            return super.getModelId();
        }
        return model instanceof Number ? ((Number) model).longValue() : Long.valueOf(model.toString());
    }

    /** Whether the form offers the choice of adding and updating (radiogroupfield). */
    protected boolean showAddBtn() {
        // Default: no choice offered, so isAddAndUpdate depends only on the field's value.
        return false;
    }

    /** Whether existing data is updated as well as new data added. */
    protected boolean isAddAndUpdate() {
        // True only when the field holds the index of the add-and-update import type.
        return ImportEnum.IMPORTTYPE_ADDANDUPADTA.getIndex().equals(getModel().getValue("radiogroupfield"));
    }

    /** Gives the user the import template. */
    protected abstract void downLoadTemplate();

    /** Imports one uploaded file. */
    protected abstract void importFileData(InputStream inputStream);

    /** The first and last index of the title rows, copied to the error workbook. */
    protected Pair<Integer, Integer> getTitleRow() {
        // Default (0, 0): only the first row is a title.
        return new Pair<>(0, 0);
    }

    protected XSSFWorkbook getWorkBook(InputStream inputStream) {
        try {
            return new XSSFWorkbook(inputStream);
        } catch (IOException | RuntimeException e) {
            throw new KDBizException(ResManager.loadKDString("读取Excel文件失败，请检查文件格式。",
                    "BgApplyBillImportBasePlugin_1", "epm-eb-formplugin"));
        }
    }

    /** The text of the cell of the given column (a missing cell is empty text). */
    protected String getCellValue(XSSFCell cell, int columnIndex) {
        if (cell == null) {
            return "";
        }
        // With a formula evaluator the text is the shown value, so formula cells give their result
        // rather than the formula.
        return new DataFormatter().formatCellValue(cell, cell.getSheet().getWorkbook().getCreationHelper().createFormulaEvaluator());
    }

    protected boolean isRowEmpty(XSSFRow row) {
        if (row == null) {
            return true;
        }
        for (Cell cell : row) {
            // A row whose cells hold only blanks or spaces counts as empty.
            if (!new DataFormatter().formatCellValue(cell, cell.getSheet().getWorkbook().getCreationHelper().createFormulaEvaluator()).trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** Copies the row, with the reason in the column after its last cell, to the error workbook. */
    protected void recordErrorInfo(XSSFSheet sheet, XSSFRow row, String message) {
        // Error sheets are matched by the source sheet's name; the first failure of a sheet
        // creates it and copies the title rows at their same indexes.
        XSSFSheet errorSheet = errorBook.getSheet(sheet.getSheetName());
        Pair<Integer, Integer> titleRows = getTitleRow();
        if (errorSheet == null) {
            errorSheet = errorBook.createSheet(sheet.getSheetName());
            for (int i = titleRows.p1; i <= titleRows.p2; i++) {
                XSSFRow title = sheet.getRow(i);
                XSSFRow copy = copyRow(title, errorSheet, i);
                if (i == titleRows.p2) {
                    // getLastCellNum is -1 for a row without cells, hence the max with 0; a title
                    // row with cells A to E gives 5, so the header goes in column F.
                    copy.createCell(Math.max(copy.getLastCellNum(), 0)).setCellValue(
                            ResManager.loadKDString("错误信息", "BgApplyBillImportBasePlugin_2", "epm-eb-formplugin"));
                }
            }
        }
        // Each failed row goes below the last row already in the error sheet.
        XSSFRow copy = copyRow(row, errorSheet, errorSheet.getLastRowNum() + 1);
        // The header sits at the title row's getLastCellNum minus 1; with the header at index 5
        // that gives 5, but a row whose last cell is at index 7 gives 8, so the message never
        // overwrites a data cell.
        int errorColumn = Math.max(errorSheet.getRow(titleRows.p2).getLastCellNum() - 1, copy.getLastCellNum());
        copy.createCell(Math.max(errorColumn, 0)).setCellValue(message);
    }

    private static XSSFRow copyRow(XSSFRow source, XSSFSheet target, int index) {
        XSSFRow copy = target.createRow(index);
        if (source != null) {
            DataFormatter formatter = new DataFormatter();
            for (Cell cell : source) {
                // Only the text is copied, without styles; with no evaluator, formula cells give
                // their formula text.
                copy.createCell(cell.getColumnIndex()).setCellValue(formatter.formatCellValue(cell));
            }
        }
        return copy;
    }

    /** Offers the error workbook for download; allFailed says nothing was imported. */
    protected void downLoadFailFile(String fileName, Boolean allFailed) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            errorBook.write(out);
            // The workbook is written to memory and saved as fileName plus ".xlsx" in the temp
            // file cache, whose URL the view downloads.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx",
                    new ByteArrayInputStream(out.toByteArray()), FILE_TIMEOUT);
            getView().download(url);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        // A null allFailed is treated as a partial failure.
        if (Boolean.TRUE.equals(allFailed)) {
            getView().showErrorNotification(ResManager.loadKDString("导入失败，请查看错误详情。",
                    "BgApplyBillImportBasePlugin_3", "epm-eb-formplugin"));
        } else {
            getView().showTipNotification(ResManager.loadKDString("部分数据导入失败，请查看错误详情。",
                    "BgApplyBillImportBasePlugin_4", "epm-eb-formplugin"));
        }
    }
}
