package kd.epm.eb.formplugin.report.submission.vo;

public class ReportSubmitRangeViewParam {
}
