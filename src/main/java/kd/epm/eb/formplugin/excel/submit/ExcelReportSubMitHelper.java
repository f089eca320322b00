package kd.epm.eb.formplugin.excel.submit;

public class ExcelReportSubMitHelper {
}
