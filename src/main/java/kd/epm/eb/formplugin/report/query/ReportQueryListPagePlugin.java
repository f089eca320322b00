package kd.epm.eb.formplugin.report.query;

public class ReportQueryListPagePlugin {
}
