package kd.epm.eb.common.applyTemplate.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateDimCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.dto.DimRangeImportTemplate;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.BizTableConfig;
import kd.epm.eb.common.utils.excelImport.POIUtils;

/**
 * Reading and writing cells of the import and export workbooks, and the import template of the
 * apply template's dimension ranges: rows 0 to 2 are its title, hints and headers; the columns are
 * the main budget information ("name[key]"), the business plan tables (numbers, comma separated),
 * one per dimension (member numbers, comma separated) and the status.
 */
public final class ExcelHelper {

    /** The row of the headers; the data starts on the row after it. */
    private static final int HEADER_ROW = 2;
    private static final int FILE_TIMEOUT = 2 * 60 * 60;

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
        return cell == null ? null : POIUtils.getStringValue(cell);
    }

    /** The template's headers for the dimensions: main budget information, tables, dimensions, status. */
    public static DimRangeImportTemplate createImportTemplate(List<ApplyTemplateDimCfgEntity> dimCfgList) {
        List<Map<String, String>> headers = new ArrayList<>(dimCfgList.size() + 3);
        headers.add(header(0, ResManager.loadKDString("*主表预算信息", "ExcelHelper_0", "epm-eb-common"), null, null));
        headers.add(header(1, ResManager.loadKDString("*业务计划表", "ExcelHelper_1", "epm-eb-common"), null, null));
        int col = 2;
        for (ApplyTemplateDimCfgEntity dimCfg : dimCfgList) {
            headers.add(header(col++, "*" + dimCfg.getDimName(), dimCfg.getDimNumber(),
                    dimCfg.getDimId() == null ? null : dimCfg.getDimId().toString()));
        }
        headers.add(header(col, ResManager.loadKDString("*状态", "ApplyTemplateDimRangeImportPlugin_1", "epm-eb-formplugin"), null, null));
        return new DimRangeImportTemplate(ResManager.loadKDString("关联业务计划导入模板", "ExcelHelper_2", "epm-eb-common"), headers, col);
    }

    /**
     * The template as createImportTemplate makes it, with hints: the main budget information
     * column names its choices ("name[key]" of the column key map), the table column the tables
     * of the relationship.
     */
    public static DimRangeImportTemplate createImportTemplateNew(List<ApplyTemplateDimCfgEntity> dimCfgList,
            HashMap<String, List<BizTableConfig>> relationship, HashMap<String, String> hcolumnkeyMap) {
        DimRangeImportTemplate template = createImportTemplate(dimCfgList);
        List<Map<String, String>> headers = template.getHeaderMapList();
        headers.get(0).put("hint", hcolumnkeyMap.entrySet().stream().map(e -> e.getValue() + "[" + e.getKey() + "]")
                .sorted().collect(Collectors.joining(",")));
        headers.get(1).put("hint", relationship.values().stream().flatMap(List::stream).map(BizTableConfig::getTabNumber)
                .distinct().sorted().collect(Collectors.joining(",")));
        for (int i = 2; i < headers.size() - 1; i++) {
            headers.get(i).put("hint", ResManager.loadKDString("成员编码，多个以英文逗号分隔", "ExcelHelper_3", "epm-eb-common"));
        }
        return template;
    }

    /** The workbook of the template: its name on row 0, the hints on row 1, the headers on row 2. */
    public static XSSFWorkbook createExportXssfWorkNew(DimRangeImportTemplate template, HashMap<String, String> hcolumnkeyMap) {
        XSSFWorkbook book = new XSSFWorkbook();
        XSSFSheet sheet = book.createSheet(template.getFileName());
        setCellValue(sheet, null, 0, 0, template.getFileName());
        for (Map<String, String> header : template.getHeaderMapList()) {
            int col = Integer.parseInt(header.get("colIndex"));
            String hint = header.get("hint");
            setCellValue(sheet, null, 1, col, hint == null ? "" : hint);
            setCellValue(sheet, null, Integer.parseInt(header.get("rowIndex")), col, header.get("value"));
        }
        return book;
    }

    /** Offers the workbook for download on the view as fileName.xlsx. */
    public static void downloadExcel(XSSFWorkbook book, String fileName, IFormView view) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            book.write(out);
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx",
                    new ByteArrayInputStream(out.toByteArray()), FILE_TIMEOUT);
            view.download(url);
        }
    }

    private static Map<String, String> header(int col, String value, String number, String id) {
        Map<String, String> header = new HashMap<>(8);
        header.put("colIndex", String.valueOf(col));
        header.put("rowIndex", String.valueOf(HEADER_ROW));
        header.put("value", value);
        if (number != null) {
            header.put("number", number);
            header.put("id", id);
        }
        return header;
    }
}
