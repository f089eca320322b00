/*
 * Holds an analysis scheme's dimensions as row, page and column lists, a list of column order
 * strings, and properties grouped under string keys. Only dimProperties has a setter. The three
 * dimension lists and dimColOrder have getters only, so they stay null in this class.
 */
package kd.epm.eb.common.execanalyse;

import kd.epm.eb.common.dimension.property.PropertyObj;
import java.util.Map;
import java.util.List;
import kd.epm.eb.common.model.Dimension;

public class SchemeDimension {
    private Map<String, List<PropertyObj>> dimProperties;
    private List<Dimension> rowDimensions;
    private List<Dimension> pageDimensions;
    private List<Dimension> colDimensions;
    private List<String> dimColOrder;

    public List<Dimension> getRowDimensions() {
        return rowDimensions;
    }

    public List<Dimension> getPageDimensions() {
        return pageDimensions;
    }

    public List<Dimension> getColDimensions() {
        return colDimensions;
    }

    public List<String> getDimColOrder() {
        return dimColOrder;
    }

    public Map<String, List<PropertyObj>> getDimProperties() {
        return dimProperties;
    }

    public void setDimProperties(Map<String, List<PropertyObj>> dimProperties) {
        this.dimProperties = dimProperties;
    }
}
