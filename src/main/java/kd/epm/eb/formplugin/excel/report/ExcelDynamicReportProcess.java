package kd.epm.eb.formplugin.excel.report;

import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.spread.control.ISpreadContainer;

/**
 * The dynamic report as the Excel add-in opens it: it works on the report's page on the server
 * (its page cache kept under the report's page id) and sends what it shows to the add-in's spread.
 */
public class ExcelDynamicReportProcess extends DynamicReportProcess {

    public ExcelDynamicReportProcess(ExcelOpenReportParams openReportParams, ExcelSpreadContainer spreadContainer) {
        this.spreadContainer = spreadContainer;
        setView(ExcelOpenReportHelper.getReportView(openReportParams, spreadContainer));
    }

    /** The add-in's spread stays the report's spread (the web report makes the one of its form). */
    @Override
    public void initialize() {
        ISpreadContainer excelSpread = spreadContainer;
        super.initialize();
        spreadContainer = excelSpread;
    }
}
