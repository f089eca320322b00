// Stand-in for the host platform: a column of a filter container, on one field of the list: its
// caption, combo items and default values, and the filters that limit its choices.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.field.ComboItem;

public class FilterColumn {
    private String fieldName;
    private LocaleString caption;
    private List<ComboItem> comboItems = new ArrayList<>();
    private final List<Object> defaultValues = new ArrayList<>();
    private final Context context = new Context();

    public FilterColumn() {
    }

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public void setDefaultValue(String value) {
        defaultValues.clear();
        defaultValues.add(value);
    }

    public void setDefaultValues(List<Object> values) {
        defaultValues.clear();
        defaultValues.addAll(values);
    }

    public Context getContext() {
        return context;
    }

    /** The context of a filter column: the filters of its choices. */
    public static class Context {
        private final ControlFilters controlFilters = new ControlFilters();

        public ControlFilters getControlFilters() {
            return controlFilters;
        }
    }
}
