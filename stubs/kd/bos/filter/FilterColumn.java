// Stand-in for the host platform: a column of a filter container, on one field of the list, with its
// default values.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterColumn {
    private String fieldName;
    private final List<Object> defaultValues = new ArrayList<>();

    public FilterColumn() {
    }

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setDefaultValue(String value) {
        defaultValues.clear();
        defaultValues.add(value);
    }

    public void setDefaultValues(List<Object> values) {
        defaultValues.clear();
        defaultValues.addAll(values);
    }
}
