/*
 * A mutable description of one table whose data slots start empty. The fields list is a live
 * ArrayList that callers append to through its getter, since it has no setter. The fixed and float
 * data start as immutable empty collections, which must be replaced through their setters rather
 * than filled.
 */
package kd.epm.eb.business.rpa.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A JQ table: its field codes, whether it holds float rows, and the data collected for the export.
 */
public class JQTable {

    private String code;
    private String name;
    private boolean isFloat;
    private List<String> fields = new ArrayList<>();
    /**
     * Collections.emptyMap and emptyList reject put and add with UnsupportedOperationException, so
     * a caller must set a new map or list before adding data.
     */
    private Map<String, Object> fixDataMap = Collections.emptyMap();
    private List<Map<String, Object>> floatDataList = Collections.emptyList();
    /**
     * Unlike the other collections, the DBF model list starts null.
     */
    private List<DBFModel> dbfModelList;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isFloat() {
        return isFloat;
    }

    public void setFloat(boolean isFloat) {
        this.isFloat = isFloat;
    }

    public List<String> getFields() {
        return fields;
    }

    public Map<String, Object> getFixDataMap() {
        return fixDataMap;
    }

    public void setFixDataMap(Map<String, Object> fixDataMap) {
        this.fixDataMap = fixDataMap;
    }

    public List<Map<String, Object>> getFloatDataList() {
        return floatDataList;
    }

    public void setFloatDataList(List<Map<String, Object>> floatDataList) {
        this.floatDataList = floatDataList;
    }

    public List<DBFModel> getDbfModelList() {
        return dbfModelList;
    }

    public void setDbfModelList(List<DBFModel> dbfModelList) {
        this.dbfModelList = dbfModelList;
    }
}
