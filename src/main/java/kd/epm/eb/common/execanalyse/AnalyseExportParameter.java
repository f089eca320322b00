/*
 * Holds the state of one analysis export: the query and layout settings read from the task's
 * parameter map, plus the counters, limits, rows and messages the export builds while it runs. The
 * constructor fills fields by reflection from map entries named after them. After that, the
 * setters, increase methods and add methods change the state. The getters hand out the live
 * collections, so a caller that changes them changes this parameter too. Fields missing from the
 * map keep their initial values, such as 1000 for maxWindowRow and 1000000 for maxExportRow.
 */
package kd.epm.eb.common.execanalyse;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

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
    /**
     * Final, so the constructor appends the map's messages to this list rather than replacing it;
     * addTipMessage adds more later.
     */
    private final List<String> tipMessages = new ArrayList<>();
    private SchemeDimension schemeDimension;
    private int maxWindowRow = 1000;
    private boolean selExport;
    private Map<String, Integer> dataColMapping = new HashMap<>();
    private MemberShowType showType;
    private int metricScale;
    private UnitEnum unitEnum;
    private List<Object[]> selExportData;
    private Map<String, String> periodRange = new HashMap<>();
    /**
     * Final like tipMessages: rows from the map are appended, and addExportRow adds one row at a
     * time.
     */
    private final List<ExportRow> exportRows = new ArrayList<>();
    private List<Integer> enableRowIndex = new ArrayList<>();
    /**
     * Final map: the constructor merges the map's entries in with putAll, so on a duplicate key
     * the map's value wins.
     */
    private final Map<String, Integer> firstRowMemberSum = new HashMap<>();
    private String mainDimKey;
    private final Map<String, List<String>> detailMemberMap = new HashMap<>();
    /**
     * Linked, so keys keep the order they were put in, including those merged in from the map.
     */
    private final Map<String, List<String>> firstRowMemberMap = new LinkedHashMap<>();
    private boolean showTotal;
    private int maxExportRow = 1000000;
    private int rowIndex;


    /**
     * The parameter from the task's parameters: each entry whose key names a field of this class
     * is converted to the field's type (JSON text is parsed).
     */
    public AnalyseExportParameter(Map<String, Object> params) {
        // With no map, every field keeps its initial value.
        if (params == null) {
            return;
        }
        // Only fields declared on this class are read, each matched by its exact name to a key of
        // the map.
        for (Field field : AnalyseExportParameter.class.getDeclaredFields()) {
            Object value = params.get(field.getName());
            // Null values and static fields are skipped, so the field keeps its initial value.
            if (value == null || Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            // A String is taken as JSON text when the field is neither a String nor an enum, e.g.
            // "500" for maxWindowRow parses to 500. Other values, and strings bound for String or
            // enum fields, are written to JSON first, so "abc" becomes "\"abc\"" and parses back
            // to abc.
            String json = value instanceof String && !String.class.equals(field.getType()) && !field.getType().isEnum()
                    ? (String) value : JSON.toJSONString(value);
            try {
                // Needed for both field.set and field.get below, as every field is private.
                field.setAccessible(true);
                // the parameter's types keep their state in private fields
                Object parsed = JSON.parseObject(json, field.getGenericType(), Feature.SupportNonPublicField);
                // A non-final field is replaced by the parsed value. A final collection or map is
                // kept and filled from it. A final field whose parsed value is neither is left
                // unchanged.
                if (!Modifier.isFinal(field.getModifiers())) {
                    field.set(this, parsed);
                } else if (parsed instanceof Collection) {
                    ((Collection<Object>) field.get(this)).addAll((Collection<?>) parsed);
                } else if (parsed instanceof Map) {
                    ((Map<Object, Object>) field.get(this)).putAll((Map<?, ?>) parsed);
                }
            } catch (IllegalAccessException e) {
                // Wrapped as unchecked, so the constructor declares no checked exception.
                throw new IllegalStateException(e);
            }
        }
    }

    public void setToReplaceQueryMembers(List<String> toReplaceQueryMembers) {
        this.toReplaceQueryMembers = toReplaceQueryMembers;
    }

    /** The members of the main dimension that stand in the query for its chosen ones (those below them). */
    public List<String> getToReplaceQueryMembers() {
        return toReplaceQueryMembers;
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

    public List<String> getTipMessages() {
        // Returns the list itself, not a copy, so a caller also sees messages added later.
        return tipMessages;
    }

    public SchemeDimension getSchemeDimension() {
        return schemeDimension;
    }

    public int getMaxWindowRow() {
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

    public List<ExportRow> getExportRows() {
        return exportRows;
    }

    public List<Integer> getEnableRowIndex() {
        return enableRowIndex;
    }

    public Map<String, Integer> getFirstRowMemberSum() {
        return firstRowMemberSum;
    }

    public String getMainDimKey() {
        return mainDimKey;
    }

    public Map<String, List<String>> getDetailMemberMap() {
        return detailMemberMap;
    }

    public Map<String, List<String>> getFirstRowMemberMap() {
        return firstRowMemberMap;
    }

    public boolean isShowTotal() {
        return showTotal;
    }

    public int getMaxExportRow() {
        return maxExportRow;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setMaxWindowRow(int maxWindowRow) {
        this.maxWindowRow = maxWindowRow;
    }

    public void setMaxExportRow(int maxExportRow) {
        this.maxExportRow = maxExportRow;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public void addTipMessage(String message) {
        tipMessages.add(message);
    }

    public void addExportRow(ExportRow row) {
        exportRows.add(row);
    }

    public void increaseExportRowIndex() {
        // Adds one with no bound check; exportRowIndex and rowIndex are separate counters, each
        // with its own setter and increase method.
        exportRowIndex++;
    }

    public void increaseRowIndex() {
        rowIndex++;
    }
}
