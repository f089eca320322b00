package kd.epm.eb.common.execanalyse;

import java.util.List;
import kd.epm.eb.common.model.Dimension;

public class SchemeDimension {
    private List<Dimension> rowDimensions;
    private Object pageDimensions;
    private Object colDimensions;
    private List<String> dimColOrder;

    public List<Dimension> getRowDimensions() {
        return rowDimensions;
    }

    public Object getPageDimensions() {
        return pageDimensions;
    }

    public Object getColDimensions() {
        return colDimensions;
    }

    public List<String> getDimColOrder() {
        return dimColOrder;
    }
}
