package kd.epm.eb.formplugin.report.submission.enums;

/**
 * How a batch submit was started: from several orgs of the org tree, or from several reports.
 */
public enum ReportSubmitTypeEnum {
    /** Several orgs chosen in the org tree. */
    batch_org_commit,
    /** Several reports chosen in the report list. */
    batch_report_commit
}
