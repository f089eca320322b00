package kd.epm.eb.formplugin.report.excel.service;

public class ExportLogService {
}
