package kd.epm.eb.spread.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.epm.eb.spread.report.excel.helper.POIHelper;
import org.apache.poi.ss.usermodel.Workbook;

public class POISpreadContainer extends SpreadContainer {

    private List<Object> currentCellEnumItems = new ArrayList<>();
    private Map<Object,Object> enumColMap = new LinkedHashMap<>();
    private Map<Object,Object> enumF7ColMap = new LinkedHashMap<>();
    private Map<Object,Object> enumF7RowMap = new LinkedHashMap<>();
    private Map<Object,Object> enumRowMap = new LinkedHashMap<>();
    private Map<String,String> formulaCellsMap = new LinkedHashMap<>();
    private LinkedHashMap<String,Object> operateMaps;
    private Object sheet;
    private Workbook workbook;
    private String currentSheet;
    private boolean hasRebuild;
    private boolean importData;
    private Map<Object,Object> newCellStyleMap = new LinkedHashMap<>();
    private POIHelper poiHelper;
    private String templateType;

    public List<Object> getCurrentCellEnumItems() {
        return currentCellEnumItems;
    }

    public Map<Object,Object> getEnumColMap() {
        return enumColMap;
    }

    public Map<Object,Object> getEnumF7ColMap() {
        return enumF7ColMap;
    }

    public Map<Object,Object> getEnumF7RowMap() {
        return enumF7RowMap;
    }

    public Map<Object,Object> getEnumRowMap() {
        return enumRowMap;
    }

    public Map<String,String> getFormulaCellsMap() {
        return formulaCellsMap;
    }

    public LinkedHashMap<String,Object> getOperateMaps() {
        return operateMaps;
    }

    public Object getSheet() {
        return sheet;
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    public void setCurrentCellEnumItems(List<Object> arg0) {
        this.currentCellEnumItems = arg0;
    }

    public void setCurrentSheet(String arg0) {
        this.currentSheet = arg0;
    }

    public void setEnumColMap(Map<Object,Object> arg0) {
        this.enumColMap = arg0;
    }

    public void setEnumF7ColMap(Map<Object,Object> arg0) {
        this.enumF7ColMap = arg0;
    }

    public void setEnumF7RowMap(Map<Object,Object> arg0) {
        this.enumF7RowMap = arg0;
    }

    public void setEnumRowMap(Map<Object,Object> arg0) {
        this.enumRowMap = arg0;
    }

    public void setHasRebuild(boolean arg0) {
        this.hasRebuild = arg0;
    }

    public void setImportData(boolean arg0) {
        this.importData = arg0;
    }

    public void setNewCellStyleMap(Map<Object,Object> arg0) {
        this.newCellStyleMap = arg0;
    }

    public void setPoiHelper(POIHelper arg0) {
        this.poiHelper = arg0;
    }

    public void setTemplateType(String arg0) {
        this.templateType = arg0;
    }

    public void setWorkbook(Object arg0) {
        this.workbook = (Workbook) arg0;
    }
}
