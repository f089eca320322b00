/*
 * Fixes five ids at construction. With no setters they cannot change afterwards, and any of them
 * may be null.
 */
package kd.epm.eb.spread.report.excel.entity;

/** What finds a report process: template, period, version, data type and view. */
public class RptProcessQInfo {

    private Long templateId;
    private Long periodId;
    private Long versionId;
    private Long dataTypeId;
    private Long viewId;

    /**
     * All five arguments are Long, so passing them out of order still compiles. Keep the order
     * template, period, version, data type, view.
     */
    public RptProcessQInfo(Long templateId, Long periodId, Long versionId, Long dataTypeId, Long viewId) {
        this.templateId = templateId;
        this.periodId = periodId;
        this.versionId = versionId;
        this.dataTypeId = dataTypeId;
        this.viewId = viewId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public Long getViewId() {
        return viewId;
    }



}
