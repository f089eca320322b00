package kd.epm.eb.formplugin.report.excel.controller;

public class ExportReportListUserRememberController {
}
