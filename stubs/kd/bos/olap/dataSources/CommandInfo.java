// Stand-in for the host platform: a command to the OLAP data source, with its filters by dimension
// and its properties.
package kd.bos.olap.dataSources;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class CommandInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, String[]> filters = new LinkedHashMap<>();
    private final Map<String, String> properties = new LinkedHashMap<>();

    public void addFilter(String dimension, String[] members) {
        filters.put(dimension, members);
    }

    public Map<String, String[]> getFilters() {
        return filters;
    }

    /** The command's properties (the caller's trace information). */
    public Map<String, String> getProperties() {
        return properties;
    }
}
