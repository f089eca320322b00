/*
 * Holds the result of a report submit: a status, three message lists by severity, and two lists of
 * check reports. Every list starts empty, so a fresh response can be added to without null checks.
 * The status stays null until it is set. Being Serializable, the response can be passed whole
 * between services, which also requires each held check report to be serializable.
 */
package kd.epm.eb.business.report.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;

/**
 * The answer of the report submit service: the outcome, its messages, and the reports whose
 * checks (examine rules, metrics that must not be empty) failed.
 */
public class ReportSubmitResponse implements Serializable {
    /**
     * Fixed version id for Java serialization; changing it stops older serialized forms from being
     * read.
     */
    private static final long serialVersionUID = 1L;

    /** SUCCESS: all submitted; WARN: submitted with warnings; ERROR: not submitted. */
    public enum SubmitStatusEnum {
        SUCCESS, WARN, ERROR
    }

    /**
     * Null until a caller sets it; nothing here derives it from the message lists.
     */
    private SubmitStatusEnum status;
    private List<String> successInfoList = new ArrayList<>();
    private List<String> warningInfoList = new ArrayList<>();
    private List<String> errorInfoList = new ArrayList<>();
    /**
     * Reports that failed examine rule checks; metric not-null failures go in the separate list
     * below.
     */
    private List<ExamineCheckReport> examineCheckReports = new ArrayList<>();
    private List<ExamineCheckReport> metricNotNullCheckReports = new ArrayList<>();

    public SubmitStatusEnum getStatus() {
        return status;
    }

    public void setStatus(SubmitStatusEnum status) {
        this.status = status;
    }

    public List<String> getSuccessInfoList() {
        return successInfoList;
    }

    /**
     * The setters replace the list outright; passing null makes the getter return null instead of
     * an empty list.
     */
    public void setSuccessInfoList(List<String> successInfoList) {
        this.successInfoList = successInfoList;
    }

    public List<String> getWarningInfoList() {
        return warningInfoList;
    }

    public void setWarningInfoList(List<String> warningInfoList) {
        this.warningInfoList = warningInfoList;
    }

    public List<String> getErrorInfoList() {
        return errorInfoList;
    }

    public void setErrorInfoList(List<String> errorInfoList) {
        this.errorInfoList = errorInfoList;
    }

    public List<ExamineCheckReport> getExamineCheckReports() {
        return examineCheckReports;
    }

    public void setExamineCheckReports(List<ExamineCheckReport> examineCheckReports) {
        this.examineCheckReports = examineCheckReports;
    }

    public List<ExamineCheckReport> getMetricNotNullCheckReports() {
        return metricNotNullCheckReports;
    }

    public void setMetricNotNullCheckReports(List<ExamineCheckReport> metricNotNullCheckReports) {
        this.metricNotNullCheckReports = metricNotNullCheckReports;
    }
}
