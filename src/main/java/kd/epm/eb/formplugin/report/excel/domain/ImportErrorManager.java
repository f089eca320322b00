package kd.epm.eb.formplugin.report.excel.domain;

public class ImportErrorManager {
}
