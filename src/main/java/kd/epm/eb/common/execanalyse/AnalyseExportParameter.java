package kd.epm.eb.common.execanalyse;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.analysereport.constants.UnitEnum;
import kd.epm.eb.common.applybill.MemberShowType;

public class AnalyseExportParameter {
    private List<String> toReplaceQueryMembers;
    private int allRowCount;
    private String schemeName;
    private int exportRowIndex;
    private boolean stop;
    private int exportTaskPercent;
    private boolean overLimit;
    private AnalyseQueryParameter queryParameter;
    private Object tipMessages;
    private SchemeDimension schemeDimension;
    private Object maxWindowRow;
    private boolean selExport;
    private Map<String, Integer> dataColMapping;
    private MemberShowType showType;
    private int metricScale;
    private UnitEnum unitEnum;
    private List<Object[]> selExportData;
    private Map<String, String> periodRange;
    private Object exportRows;
    private List<Integer> enableRowIndex;
    private Object firstRowMemberSum;
    private String mainDimKey;
    private Map<String, Object> detailMemberMap;
    private Map<String, Object> firstRowMemberMap;
    private boolean showTotal;
    private Object maxExportRow;
    private Object rowIndex;

    public void setToReplaceQueryMembers(List<String> toReplaceQueryMembers) {
        this.toReplaceQueryMembers = toReplaceQueryMembers;
    }

    public int getAllRowCount() {
        return allRowCount;
    }

    public void setAllRowCount(int allRowCount) {
        this.allRowCount = allRowCount;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public int getExportRowIndex() {
        return exportRowIndex;
    }

    public void setExportRowIndex(int exportRowIndex) {
        this.exportRowIndex = exportRowIndex;
    }

    public boolean isStop() {
        return stop;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }

    public int getExportTaskPercent() {
        return exportTaskPercent;
    }

    public void setExportTaskPercent(int exportTaskPercent) {
        this.exportTaskPercent = exportTaskPercent;
    }

    public boolean isOverLimit() {
        return overLimit;
    }

    public void setOverLimit(boolean overLimit) {
        this.overLimit = overLimit;
    }

    public AnalyseQueryParameter getQueryParameter() {
        return queryParameter;
    }

    public Object getTipMessages() {
        return tipMessages;
    }

    public SchemeDimension getSchemeDimension() {
        return schemeDimension;
    }

    public Object getMaxWindowRow() {
        return maxWindowRow;
    }

    public boolean isSelExport() {
        return selExport;
    }

    public Map<String, Integer> getDataColMapping() {
        return dataColMapping;
    }

    public MemberShowType getShowType() {
        return showType;
    }

    public int getMetricScale() {
        return metricScale;
    }

    public UnitEnum getUnitEnum() {
        return unitEnum;
    }

    public List<Object[]> getSelExportData() {
        return selExportData;
    }

    public Map<String, String> getPeriodRange() {
        return periodRange;
    }

    public Object getExportRows() {
        return exportRows;
    }

    public List<Integer> getEnableRowIndex() {
        return enableRowIndex;
    }

    public Object getFirstRowMemberSum() {
        return firstRowMemberSum;
    }

    public String getMainDimKey() {
        return mainDimKey;
    }

    public Map<String, Object> getDetailMemberMap() {
        return detailMemberMap;
    }

    public Map<String, Object> getFirstRowMemberMap() {
        return firstRowMemberMap;
    }

    public boolean isShowTotal() {
        return showTotal;
    }

    public Object getMaxExportRow() {
        return maxExportRow;
    }

    public Object getRowIndex() {
        return rowIndex;
    }
}
