// Stand-in for the host platform: a column of a filter container, on one field of the list.
package kd.bos.filter;

public class FilterColumn {
    private String fieldName;

    public FilterColumn() {
    }

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
