package kd.epm.eb.formplugin.report.submission.controller;

public class ReportSubmitRangeController {
}
