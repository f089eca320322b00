/*
 * Mutable holder without logic for the record an import step is handling: every field starts null
 * or false and changes only through its setter, so it carries what the last step stored.
 * Record-level fields sit beside the current field's name, part and value, so setting the next
 * field's name, part and value leaves the record-level fields as they were.
 */
package kd.epm.eb.formplugin.dataModelTrans.entity;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * The record a model import works on now: its form, main table and table, the JSON line, and the
 * field being converted.
 */
public class DataModelCurrentLine {

    private String formID;
    private String mainTableName;
    private String tableName;
    private TableEntity tableEntity;
    /**
     * A two-level map of strings, stored as given with no copy made.
     */
    private Map<String, Map<String, String>> fieldAndTypeMap;
    /**
     * A fastjson JSONObject kept by reference, so edits made through getLineJsonObj change the
     * stored line.
     */
    private JSONObject lineJsonObj;
    /**
     * False until setUpdate(true) is called.
     */
    private boolean update;
    private String fieldName;
    private String fieldPart;
    /**
     * Typed as Object, so it takes a value of any type or null.
     */
    private Object value;
    /**
     * False by default, so a line stays in the import unless something sets it.
     */
    private boolean skip;

    public String getFormID() {
        return formID;
    }

    public void setFormID(String formID) {
        this.formID = formID;
    }

    public String getMainTableName() {
        return mainTableName;
    }

    public void setMainTableName(String mainTableName) {
        this.mainTableName = mainTableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public TableEntity getTableEntity() {
        return tableEntity;
    }

    public void setTableEntity(TableEntity tableEntity) {
        this.tableEntity = tableEntity;
    }

    public Map<String, Map<String, String>> getFieldAndTypeMap() {
        return fieldAndTypeMap;
    }

    public void setFieldAndTypeMap(Map<String, Map<String, String>> fieldAndTypeMap) {
        this.fieldAndTypeMap = fieldAndTypeMap;
    }

    public JSONObject getLineJsonObj() {
        return lineJsonObj;
    }

    public void setLineJsonObj(JSONObject lineJsonObj) {
        this.lineJsonObj = lineJsonObj;
    }

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldPart() {
        return fieldPart;
    }

    public void setFieldPart(String fieldPart) {
        this.fieldPart = fieldPart;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /** Whether the line is left out of the import (a special field found it should not be written). */
    public boolean isSkip() {
        return skip;
    }

    public void setSkip(boolean skip) {
        this.skip = skip;
    }
}
