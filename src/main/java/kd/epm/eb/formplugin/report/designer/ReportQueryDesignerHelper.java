package kd.epm.eb.formplugin.report.designer;

public class ReportQueryDesignerHelper {
}
