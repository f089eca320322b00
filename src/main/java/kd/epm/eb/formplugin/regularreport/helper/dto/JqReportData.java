/*
 * Holds one report's fixed cell values as a map, its float areas as JqFloatAreaData objects and
 * its failed checks as JqCheckResultHint objects. JqDownloadParam carries a list of these, so one
 * download can hold many reports.
 */
package kd.epm.eb.formplugin.regularreport.helper.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The data of one report: fixed cell values, float areas and check results.
 */
public class JqReportData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String reportCode;
    /**
     * JqFloatAreaData has its own dbfFileName, so a report and each of its float areas name their
     * files separately.
     */
    private String dbfFileName;
    /**
     * Values are typed Object, so a reader must test each value's type before use. The map is kept
     * by reference, not copied.
     */
    private Map<String, Object> cellValues;
    /**
     * Each float area keeps one map per row, apart from the fixed cells in cellValues.
     */
    private List<JqFloatAreaData> floatAreaDatas;
    /**
     * Null until set, not an empty list, so a reader must handle both null and an empty list.
     */
    private List<JqCheckResultHint> checkResultHints;

    public String getReportCode() {
        return reportCode;
    }

    public void setReportCode(String reportCode) {
        this.reportCode = reportCode;
    }

    public String getDbfFileName() {
        return dbfFileName;
    }

    public void setDbfFileName(String dbfFileName) {
        this.dbfFileName = dbfFileName;
    }

    public Map<String, Object> getCellValues() {
        return cellValues;
    }

    public void setCellValues(Map<String, Object> cellValues) {
        this.cellValues = cellValues;
    }

    public List<JqFloatAreaData> getFloatAreaDatas() {
        return floatAreaDatas;
    }

    public void setFloatAreaDatas(List<JqFloatAreaData> floatAreaDatas) {
        this.floatAreaDatas = floatAreaDatas;
    }

    public List<JqCheckResultHint> getCheckResultHints() {
        return checkResultHints;
    }

    public void setCheckResultHints(List<JqCheckResultHint> checkResultHints) {
        this.checkResultHints = checkResultHints;
    }
}
