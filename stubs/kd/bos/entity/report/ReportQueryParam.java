// Stand-in for the host platform: the parameters of a report's query, with the plug-in's own.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ReportQueryParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, Object> customParam = new HashMap<>();

    public Map<String, Object> getCustomParam() {
        return customParam;
    }
}
