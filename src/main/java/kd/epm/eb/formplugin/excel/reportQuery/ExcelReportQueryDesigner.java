package kd.epm.eb.formplugin.excel.reportQuery;

public class ExcelReportQueryDesigner {
}
