package kd.epm.eb.common.applytemplatecolumn;

import java.util.Collection;

public class ColumnList {
    private Collection<BaseColumn> columns;
    private Object entityinfomap;

    public Collection<BaseColumn> getColumns() {
        return columns;
    }

    public Object getEntityinfomap() {
        return entityinfomap;
    }
}
