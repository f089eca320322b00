// Stand-in for the host platform: a column of the common filter, with its default values.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

public class CommonFilterColumn extends FilterColumn {
    private final List<Object> defaultValues = new ArrayList<>();

    public CommonFilterColumn() {
    }

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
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
