/*
 * Lets report-building code that writes through the spread-container commands produce an Excel
 * workbook instead of driving a form. Value updates, row and column visibility and spans are
 * written into one POI sheet. Every other command falls through to SpreadContainer, which does
 * nothing here because the view passed up is null. The target sheet is chosen by setCurrentSheet
 * or setWorkbook, or on the first write by sheetToWrite, and is then reused for every write. The
 * class also carries per-export state, such as enumeration cell maps, formula cells and the export
 * log id, which it only stores and returns.
 */
package kd.epm.eb.spread.control;

import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.spread.report.excel.helper.POIHelper;
import org.apache.poi.ss.usermodel.Workbook;

/** A spread container that writes into a POI workbook instead of a form (export to Excel). */
public class POISpreadContainer extends SpreadContainer {


    private List<Object> currentCellEnumItems = new ArrayList<>();
    /**
     * These maps start empty. Their setters replace them outright, null included, and the getters
     * hand out the maps themselves.
     */
    private Map<Integer, Set<Integer>> enumColMap = new LinkedHashMap<>();
    private Map<Integer, Set<Integer>> enumF7ColMap = new LinkedHashMap<>();
    private Map<Integer, Set<Integer>> enumF7RowMap = new LinkedHashMap<>();
    private Map<Integer, Set<Integer>> enumRowMap = new LinkedHashMap<>();
    private Map<String,String> formulaCellsMap = new LinkedHashMap<>();
    private LinkedHashMap<String,Object> operateMaps;
    /**
     * This is the sheet every write goes to. It stays null until setCurrentSheet, setWorkbook or
     * the first write picks one.
     */
    private XSSFSheet sheet;
    private String fileName;
    private Long exportLogId;
    private XSSFWorkbook workbook;
    private String currentSheet;
    private boolean hasRebuild;
    private boolean importData;
    private Map<Integer, Set<Integer>> newCellStyleMap = new LinkedHashMap<>();
    private POIHelper poiHelper;
    private String templateType;


    /** A container that writes into the sheet of a workbook being exported. */
    public POISpreadContainer(XSSFWorkbook workbook, String fileName, String sheetName, Long exportLogId) {
        // A null view turns every inherited, non-overridden command into a no-op.
        super(null, null);
        this.fileName = fileName;
        this.exportLogId = exportLogId;
        this.workbook = workbook;
        // With both a workbook and a name, this finds or creates the named sheet right away. If
        // either is null, only the name is kept.
        setCurrentSheet(sheetName);
    }

    /** A container with a new workbook, for a report that is built without being exported. */
    public POISpreadContainer() {
        // Delegates with no log id, no file name and importData false.
        this(null, null, false);
    }

    /** A container with a new workbook. */
    public POISpreadContainer(Long exportLogId, String fileName, boolean importData) {
        super(null, null);
        this.exportLogId = exportLogId;
        this.fileName = fileName;
        this.importData = importData;
        // The new workbook has no sheets and currentSheet stays null, so the first write creates
        // "Sheet1" through sheetToWrite.
        this.workbook = new XSSFWorkbook();
    }

    public String getFileName() {
        return fileName;
    }

    public Long getExportLogId() {
        return exportLogId;
    }

    private Sheet sheetToWrite() {
        // The sheet is picked once and cached. It is the workbook's first sheet if there is one;
        // otherwise a new sheet named after currentSheet, or "Sheet1". With no workbook it stays
        // null and every write is skipped.
        if (sheet == null && workbook != null) {
            sheet = workbook.getNumberOfSheets() > 0 ? workbook.getSheetAt(0) : workbook.createSheet(currentSheet == null ? "Sheet1" : currentSheet);
        }
        return sheet;
    }

    /** Writes the cells' values into the sheet. */
    @Override
    public void updateCellValue2(List<ECell> cells) {
        Sheet target = sheetToWrite();
        if (target == null || cells == null) {
            return;
        }
        for (ECell cell : cells) {
            // Null entries in the list are skipped.
            if (cell != null) {
                POIHelper.setCellValue(target, cell.getRow(), cell.getCol(), cell.getValue());
            }
        }
    }

    /** Writes the values (maps with "r", "c" and "v") into the sheet. */
    @Override
    public void updateCellValue(List<Map<String, Object>> cells) {
        Sheet target = sheetToWrite();
        if (target == null || cells == null) {
            return;
        }
        for (Map<String, Object> cell : cells) {
            Object r = cell.get("r");
            Object c = cell.get("c");
            // Only numeric row and column values are written. An entry such as {"r": 2, "c": "4"}
            // is skipped silently.
            if (r instanceof Number && c instanceof Number) {
                POIHelper.setCellValue(target, ((Number) r).intValue(), ((Number) c).intValue(), cell.get("v"));
            }
        }
    }

    /** Hides or shows rows of the sheet. */
    @Override
    public void setRowsVisible(List<Integer> rows, boolean visible) {
        Sheet target = sheetToWrite();
        if (target == null || rows == null) {
            return;
        }
        for (Integer r : rows) {
            // getRow gives null for a row never created, so an empty row is created first in order
            // to be hidden.
            Row row = target.getRow(r) == null ? target.createRow(r) : target.getRow(r);
            row.setZeroHeight(!visible);
        }
    }

    /** Hides or shows columns of the sheet. */
    @Override
    public void setColumnsVisible(List<Integer> cols, boolean visible) {
        Sheet target = sheetToWrite();
        if (target != null && cols != null) {
            for (Integer c : cols) {
                target.setColumnHidden(c, !visible);
            }
        }
    }

    /** Merges the areas in the sheet. */
    @Override
    public void setSpan(List<CellArea> areas) {
        Sheet target = sheetToWrite();
        if (target == null || areas == null) {
            return;
        }
        for (CellArea a : areas) {
            // Only areas bigger than one cell are merged, because POI rejects a one-cell merged
            // region. For example, r=2, c=1, rc=3, cc=2 merges rows 2–4 and columns 1–2.
            if (a.getRc() > 1 || a.getCc() > 1) {
                target.addMergedRegion(new CellRangeAddress(a.getR(), a.getR() + a.getRc() - 1, a.getC(), a.getC() + a.getCc() - 1));
            }
        }
    }

    public List<Object> getCurrentCellEnumItems() {
        return currentCellEnumItems;
    }

    public Map<Integer, Set<Integer>> getEnumColMap() {
        return enumColMap;
    }

    public Map<Integer, Set<Integer>> getEnumF7ColMap() {
        return enumF7ColMap;
    }

    public Map<Integer, Set<Integer>> getEnumF7RowMap() {
        return enumF7RowMap;
    }

    public Map<Integer, Set<Integer>> getEnumRowMap() {
        return enumRowMap;
    }

    public Map<String,String> getFormulaCellsMap() {
        return formulaCellsMap;
    }

    public LinkedHashMap<String,Object> getOperateMaps() {
        return operateMaps;
    }

    public XSSFSheet getSheet() {
        return sheet;
    }

    public XSSFWorkbook getWorkbook() {
        return workbook;
    }

    /**
     * Stores the given list itself, not a copy.
     */
    public void setCurrentCellEnumItems(List<Object> currentCellEnumItems) {
        this.currentCellEnumItems = currentCellEnumItems;
    }

    public void setCurrentSheet(String currentSheet) {
        this.currentSheet = currentSheet;
        if (workbook != null && currentSheet != null) {
            // A second call with the same name reuses the existing sheet instead of adding
            // another.
            this.sheet = workbook.getSheet(currentSheet) != null ? workbook.getSheet(currentSheet) : workbook.createSheet(currentSheet);
        }
    }

    public void setEnumColMap(Map<Integer, Set<Integer>> enumColMap) {
        this.enumColMap = enumColMap;
    }

    public void setEnumF7ColMap(Map<Integer, Set<Integer>> enumF7ColMap) {
        this.enumF7ColMap = enumF7ColMap;
    }

    public void setEnumF7RowMap(Map<Integer, Set<Integer>> enumF7RowMap) {
        this.enumF7RowMap = enumF7RowMap;
    }

    public void setEnumRowMap(Map<Integer, Set<Integer>> enumRowMap) {
        this.enumRowMap = enumRowMap;
    }

    public void setHasRebuild(boolean hasRebuild) {
        this.hasRebuild = hasRebuild;
    }

    public void setImportData(boolean importData) {
        this.importData = importData;
    }

    public void setNewCellStyleMap(Map<Integer, Set<Integer>> newCellStyleMap) {
        this.newCellStyleMap = newCellStyleMap;
    }

    public void setPoiHelper(POIHelper poiHelper) {
        this.poiHelper = poiHelper;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public void setWorkbook(XSSFWorkbook workbook) {
        this.workbook = workbook;
        // Prefers the sheet named currentSheet, then the first sheet, then null, and never creates
        // one here. With sheets "A" and "B", a currentSheet of "B" picks B and "C" picks A. A null
        // result lets the next write create a sheet.
        this.sheet = workbook == null ? null : (currentSheet != null && workbook.getSheet(currentSheet) != null ? workbook.getSheet(currentSheet)
            : (workbook.getNumberOfSheets() > 0 ? workbook.getSheetAt(0) : null));
    }
}
