package kd.epm.eb.formplugin.regularreport.helper.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The rows of one float area of a report: one map of cell values per row.
 */
public class JqFloatAreaData implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Map<String, Object>> cellValues;
    private String dbfFileName;

    public List<Map<String, Object>> getCellValues() {
        return cellValues;
    }

    public void setCellValues(List<Map<String, Object>> cellValues) {
        this.cellValues = cellValues;
    }

    public String getDbfFileName() {
        return dbfFileName;
    }

    public void setDbfFileName(String dbfFileName) {
        this.dbfFileName = dbfFileName;
    }
}
