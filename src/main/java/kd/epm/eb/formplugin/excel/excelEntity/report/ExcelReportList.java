package kd.epm.eb.formplugin.excel.excelEntity.report;

/** A report that the Excel add-in lists for a submit (one chosen row of its report list). */
public class ExcelReportList {

    private ExcelReportBaseInfo baseInfo;

    public ExcelReportBaseInfo getBaseInfo() {
        return baseInfo;
    }

    public void setBaseInfo(ExcelReportBaseInfo baseInfo) {
        this.baseInfo = baseInfo;
    }
}
