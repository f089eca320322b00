package kd.epm.eb.spread.template.afix.multimanager;

import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

public class MultiAreaManager {

    private String areaIndex;
    private Map<String,PageViewDimMember> areaPageViewDims = new LinkedHashMap<>();
    private Map<String,Integer> colDimPosMap = new LinkedHashMap<>();
    private List<IHeaderInfo> colHeaders = new ArrayList<>();
    private List<List<CellDimMember>> colpartitionDimMems = new ArrayList<>();
    private Map<String,CellDimMember> colpartitionDimMemsByCol = new LinkedHashMap<>();
    private List<String> colpartitionDims = new ArrayList<>();
    private Object ebSpreadManager;
    private Object fixReportRowSeqDto;
    private int floatonWhere;
    private Map<String,Integer> rowDimPosMap = new LinkedHashMap<>();
    private List<IHeaderInfo> rowHeaders = new ArrayList<>();
    private List<List<CellDimMember>> rowpartitionDimMems = new ArrayList<>();
    private Map<String,CellDimMember> rowpartitionDimMemsByRow = new LinkedHashMap<>();
    private List<String> rowpartitionDims = new ArrayList<>();
    private ECell scopeCell;
    private String startpoint;
    private Set<String> toDeleteData = new LinkedHashSet<>();
    private Set<String> updatedData = new LinkedHashSet<>();
    private CellArea valueArea;
    private boolean hasCellHyperLinkInfo;
    private Object sheetSupplier;

    public String getAreaIndex() {
        return areaIndex;
    }

    public Map<String,PageViewDimMember> getAreaPageViewDims() {
        return areaPageViewDims;
    }

    public Map<String,Integer> getColDimPosMap() {
        return colDimPosMap;
    }

    public List<IHeaderInfo> getColHeaders() {
        return colHeaders;
    }

    public List<List<CellDimMember>> getColpartitionDimMems() {
        return colpartitionDimMems;
    }

    public Map<String,CellDimMember> getColpartitionDimMemsByCol(int arg0) {
        throw new UnsupportedOperationException("getColpartitionDimMemsByCol");
    }

    public List<String> getColpartitionDims() {
        return colpartitionDims;
    }

    public Object getEbSpreadManager() {
        return ebSpreadManager;
    }

    public Object getFixReportRowSeqDto() {
        return fixReportRowSeqDto;
    }

    public int getFloatonWhere() {
        return floatonWhere;
    }

    public Map<String,Integer> getRowDimPosMap() {
        return rowDimPosMap;
    }

    public List<IHeaderInfo> getRowHeaders() {
        return rowHeaders;
    }

    public List<List<CellDimMember>> getRowpartitionDimMems() {
        return rowpartitionDimMems;
    }

    public Map<String,CellDimMember> getRowpartitionDimMemsByRow(int arg0) {
        throw new UnsupportedOperationException("getRowpartitionDimMemsByRow");
    }

    public List<String> getRowpartitionDims() {
        return rowpartitionDims;
    }

    public ECell getScopeCell(int arg0, int arg1) {
        throw new UnsupportedOperationException("getScopeCell");
    }

    public String getStartpoint() {
        return startpoint;
    }

    public Set<String> getToDeleteData() {
        return toDeleteData;
    }

    public Set<String> getUpdatedData() {
        return updatedData;
    }

    public CellArea getValueArea() {
        return valueArea;
    }

    public boolean isHasCellHyperLinkInfo() {
        return hasCellHyperLinkInfo;
    }

    public void resolveScopeFuzzySearch(IRowColDimensionEntry arg0, String arg1, int arg2, Boolean arg3, Set<String> arg4, Map<String,Map<String,String>> arg5, String arg6, String arg7, Integer arg8, Set<String> arg9, Integer arg10) {
        throw new UnsupportedOperationException("resolveScopeFuzzySearch");
    }

    public void setSheetSupplier(Object arg0) {
        this.sheetSupplier = arg0;
    }

    public void setStartpoint(String arg0) {
        this.startpoint = arg0;
    }

    public static class ValueArea {
    }

    public static class AreaDataInfo {
    }
}
