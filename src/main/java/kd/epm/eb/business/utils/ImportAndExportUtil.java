package kd.epm.eb.business.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.fileservice.FileService;

/**
 * Writes workbooks to temporary files for download and packs files into zips.
 */
public class ImportAndExportUtil {

    /** Default time (seconds) a written file stays downloadable. */
    private static final int DEFAULT_TIMEOUT = 5000;

    /** Temporary file URL to the form and application allowed to download it. */
    private static final Map<String, String> TEMP_FILE_CHECKS = new ConcurrentHashMap<>();

    private ImportAndExportUtil() {
    }

    /** Writes the workbook to a temporary file and returns its download URL. */
    public static String writeFile(Workbook workbook, String fileName) throws IOException {
        return writeFile(workbook, fileName, DEFAULT_TIMEOUT);
    }

    /** Writes the workbook to a temporary file kept for the given seconds; returns its URL. */
    public static String writeFile(Workbook workbook, String fileName, int timeout) throws IOException {
        String name = fileName;
        if (!name.toLowerCase().endsWith(".xls") && !name.toLowerCase().endsWith(".xlsx")) {
            name = name + (workbook instanceof HSSFWorkbook ? ".xls" : ".xlsx");
        }
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.write(out);
            try (InputStream in = new ByteArrayInputStream(out.toByteArray())) {
                return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, in, timeout);
            }
        }
    }

    /**
     * Registers a temporary file as downloadable from the given form of the given application,
     * for the given seconds; the registrations expired are dropped.
     */
    public static void addTempFileCheck(String url, String formId, String appNumber, int timeout) {
        if (url == null) {
            return;
        }
        long expiry = System.currentTimeMillis() + timeout * 1000L;
        TEMP_FILE_CHECKS.values().removeIf(check -> Long.parseLong(check.substring(check.lastIndexOf('|') + 1)) < System.currentTimeMillis());
        TEMP_FILE_CHECKS.put(url, formId + "|" + appNumber + "|" + expiry);
    }

    /**
     * Exports sheets to one workbook: each tuple gives a sheet's name, its column titles and its
     * rows. Returns the download URL.
     */
    @SuppressWarnings("unchecked")
    public static String export(String fileName, ThreeTuple[] sheets) {
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            for (ThreeTuple sheetData : sheets) {
                Sheet sheet = workbook.createSheet(String.valueOf(sheetData.item1));
                String[] titles = (String[]) sheetData.item2;
                Row titleRow = sheet.createRow(0);
                for (int i = 0; i < titles.length; i++) {
                    titleRow.createCell(i).setCellValue(titles[i]);
                }
                int rowIndex = 1;
                for (String[] data : (List<String[]>) sheetData.item3) {
                    Row row = sheet.createRow(rowIndex++);
                    for (int i = 0; i < data.length; i++) {
                        row.createCell(i).setCellValue(data[i]);
                    }
                }
            }
            return writeFile(workbook, fileName);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Adds the file at the URL of the file service to the zip under the given name. */
    public static void zipFileByUrl(ZipOutputStream zip, String url, String name, FileService fileService) {
        try (InputStream in = fileService.getInputStream(url)) {
            zip.putNextEntry(new ZipEntry(name));
            IOUtils.copy(in, zip);
            zip.closeEntry();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Adds the workbook to the zip under the given name. */
    public static void zipWorkBook(ZipOutputStream zip, Workbook workbook, String name) {
        try {
            zip.putNextEntry(new ZipEntry(name));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            workbook.write(out);
            zip.write(out.toByteArray());
            zip.closeEntry();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Exports all rows of an entry of the view's form, and sends the file to the client. */
    public static void exportEntryData(String fileName, String entryKey, IFormView view, Set<String> excludes, Map<String, String> titles) {
        exportEntryData(fileName, entryKey, view.getModel().getEntryEntity(entryKey), view, excludes, titles);
    }

    /**
     * Exports the given rows of an entry: one column per field of the rows except the excluded
     * ones (titled by the given titles, else by the field), and sends the file to the client.
     */
    public static void exportEntryData(String fileName, String entryKey, Collection<DynamicObject> rows, IFormView view,
                                       Set<String> excludes, Map<String, String> titles) {
        List<String> fields = new ArrayList<>();
        for (DynamicObject row : rows) {
            for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
                String name = property.getName();
                if (!fields.contains(name) && !"id".equals(name) && !"seq".equals(name)
                        && (excludes == null || !excludes.contains(name))) {
                    fields.add(name);
                }
            }
        }
        String[] header = new String[fields.size()];
        for (int i = 0; i < header.length; i++) {
            header[i] = titles != null && titles.containsKey(fields.get(i)) ? titles.get(fields.get(i)) : fields.get(i);
        }
        List<String[]> data = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            String[] line = new String[fields.size()];
            for (int i = 0; i < line.length; i++) {
                Object value = row.get(fields.get(i));
                if (value instanceof DynamicObject) {
                    value = ((DynamicObject) value).get("name");
                }
                line[i] = value == null ? "" : String.valueOf(value);
            }
            data.add(line);
        }
        String url = export(fileName, new ThreeTuple[]{new ThreeTuple<>(entryKey, header, data)});
        view.getService(IClientViewProxy.class).addAction("download", url);
    }
}
