/*
 * Holds a HeaderAreaInfo and an insertion-ordered header table keyed by string; both setters store
 * the given object by reference.
 */
package kd.epm.eb.spread.template.headerarea;

import java.util.LinkedHashMap;
import java.util.Map;

public class DefaultHeaderAreaSetting implements IHeaderAreaSetting {

    private HeaderAreaInfo headerAreaInfo;
    private Map<String,Object> headerTable = new LinkedHashMap<>();

    public void setHeaderAreaInfo(HeaderAreaInfo headerAreaInfo) {
        this.headerAreaInfo = headerAreaInfo;
    }

    public void setHeaderTable(Map<String,Object> headerTable) {
        this.headerTable = headerTable;
    }
}
