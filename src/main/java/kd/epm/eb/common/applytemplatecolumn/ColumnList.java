package kd.epm.eb.common.applytemplatecolumn;

import java.util.Map;
import java.util.Collection;

/** The columns of an apply template's entries, and the tables of its entries by entry name. */
public class ColumnList {
    private final Collection<BaseColumn> columns;
    private final Map<String, Object> entityinfomap;

    public ColumnList(Collection<BaseColumn> columns, Map<String, Object> entityinfomap) {
        this.columns = columns;
        this.entityinfomap = entityinfomap;
    }

    public Collection<BaseColumn> getColumns() {
        return columns;
    }

    public Map<String, Object> getEntityinfomap() {
        return entityinfomap;
    }
}
