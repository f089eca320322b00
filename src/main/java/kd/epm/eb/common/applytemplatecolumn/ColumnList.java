package kd.epm.eb.common.applytemplatecolumn;

import java.util.Map;
import java.util.Collection;

public class ColumnList {
    private Collection<BaseColumn> columns;
    private Map<String, Object> entityinfomap;

    public Collection<BaseColumn> getColumns() {
        return columns;
    }

    public Map<String, Object> getEntityinfomap() {
        return entityinfomap;
    }
}
