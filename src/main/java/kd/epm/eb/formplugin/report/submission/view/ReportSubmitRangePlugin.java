package kd.epm.eb.formplugin.report.submission.view;

public class ReportSubmitRangePlugin {
}
