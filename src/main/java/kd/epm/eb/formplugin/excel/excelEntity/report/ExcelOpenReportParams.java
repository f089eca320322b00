package kd.epm.eb.formplugin.excel.excelEntity.report;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the Excel add-in sends with each step on an open report: the report (baseInfo) and the
 * step's own data, as the web spread sends its events (cells with r, c, v; the viewport in "data"
 * with topRow, bottomRow, leftCol, rightCol; an item's key; a confirm's result).
 */
public class ExcelOpenReportParams {

    private ExcelReportBaseInfo baseInfo;
    private Map<String, Object> data = new LinkedHashMap<>(8);

    public ExcelReportBaseInfo getBaseInfo() {
        return baseInfo;
    }

    public void setBaseInfo(ExcelReportBaseInfo baseInfo) {
        this.baseInfo = baseInfo;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
