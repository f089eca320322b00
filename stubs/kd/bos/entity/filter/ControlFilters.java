// Stand-in for the host platform: the values chosen in a list's filter controls, by field.
package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, List<Object>> filters = new LinkedHashMap<>();

    /** The values chosen for the field; an empty list when none. */
    public List<Object> getFilter(String fieldName) {
        return filters.computeIfAbsent(fieldName, k -> new ArrayList<>());
    }
}
