package kd.epm.eb.formplugin.dataModelTrans.entity;

import java.util.List;
import java.util.Set;

import kd.bos.db.FieldInfo;

/**
 * A table of an exported model: its name, its columns in the file, its key columns and its
 * database columns.
 */
public class TableEntity {

    private String tableName;
    private Set<String> columns;
    private List<String> pkids;
    private List<FieldInfo> fields;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public Set<String> getColumns() {
        return columns;
    }

    public void setColumns(Set<String> columns) {
        this.columns = columns;
    }

    public List<String> getPkids() {
        return pkids;
    }

    public void setPkids(List<String> pkids) {
        this.pkids = pkids;
    }

    public List<FieldInfo> getFields() {
        return fields;
    }

    public void setFields(List<FieldInfo> fields) {
        this.fields = fields;
    }
}
