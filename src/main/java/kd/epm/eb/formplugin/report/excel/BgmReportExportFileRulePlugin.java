package kd.epm.eb.formplugin.report.excel;

public class BgmReportExportFileRulePlugin {
}
