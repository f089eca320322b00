// Stand-in for the host platform: the event before a list filter's field opens its selection list.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final String fieldName;
    private List<QFilter> qfilters = new ArrayList<>();
    private List<QFilter> customQFilters = new ArrayList<>();
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private boolean cancel;

    public BeforeFilterF7SelectEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }

    public void setQfilters(List<QFilter> qfilters) {
        this.qfilters = qfilters;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void setCustomQFilters(List<QFilter> customQFilters) {
        this.customQFilters = customQFilters;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void addCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
