package kd.epm.eb.business.report.reportupdate;

public class ReportUpdateServiceHelper {
}
