package kd.epm.eb.formplugin.excel.report;

import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;

/**
 * The fixed report as the Excel add-in opens it: it works on the report's page on the server (its
 * page cache kept under the report's page id) and sends what it shows to the add-in's spread.
 */
public class ExcelFixReportProcess extends FixReportProcess {

    public ExcelFixReportProcess(ExcelOpenReportParams openReportParams, ExcelSpreadContainer spreadContainer) {
        this.spreadContainer = spreadContainer;
        setView(ExcelOpenReportHelper.getReportView(openReportParams, spreadContainer));
    }
}
