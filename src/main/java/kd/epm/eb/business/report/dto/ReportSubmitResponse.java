package kd.epm.eb.business.report.dto;

public class ReportSubmitResponse {
}
