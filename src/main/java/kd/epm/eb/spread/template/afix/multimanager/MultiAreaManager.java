package kd.epm.eb.spread.template.afix.multimanager;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

public class MultiAreaManager {

    private String areaIndex;
    private Map<String,PageViewDimMember> areaPageViewDims;
    private Map<String,Integer> colDimPosMap;
    private List<IHeaderInfo> colHeaders;
    private List<List<CellDimMember>> colpartitionDimMems;
    private Map<String,CellDimMember> colpartitionDimMemsByCol;
    private List<String> colpartitionDims;
    private Object ebSpreadManager;
    private Object fixReportRowSeqDto;
    private int floatonWhere;
    private Map<String,Integer> rowDimPosMap;
    private List<IHeaderInfo> rowHeaders;
    private List<List<CellDimMember>> rowpartitionDimMems;
    private Map<String,CellDimMember> rowpartitionDimMemsByRow;
    private List<String> rowpartitionDims;
    private ECell scopeCell;
    private String startpoint;
    private Set<String> toDeleteData;
    private Set<String> updatedData;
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
