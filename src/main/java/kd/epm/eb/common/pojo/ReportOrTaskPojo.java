/*
 * Carries the ids for a report or a task: model, business model, report process, report schema,
 * task list, budget period, version and data type. It also holds a type string, a title and a
 * match-report flag. Every setter returns this, so the whole object can be filled in one chain.
 * The model, period, version, data type and report process ids are read back through getters.
 */
package kd.epm.eb.common.pojo;

public class ReportOrTaskPojo {
    private String typeString;
    private Long modelIdLong;
    /**
     * Primitive, so it reads false when never set. The Long ids instead read null when never set,
     * which lets a caller tell an unset id from 0.
     */
    private boolean enableMatchReportBoolean;
    private Long businessModelIdLong;
    private Long reportProcessIdLong;
    private String titleString;
    private Long rptSchemaIdLong;
    private Long taskListIdLong;
    /**
     * Period, version and data type are three separate ids with their own getters; setting one
     * leaves the others unchanged.
     */
    private Long budgetPeriodIdLong;
    private Long versionIdLong;
    private Long dataTypeIdLong;

    public ReportOrTaskPojo setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
        return this;
    }

    public ReportOrTaskPojo setEnableMatchReportBoolean(boolean enableMatchReportBoolean) {
        this.enableMatchReportBoolean = enableMatchReportBoolean;
        return this;
    }

    public ReportOrTaskPojo setBusinessModelIdLong(Long businessModelIdLong) {
        this.businessModelIdLong = businessModelIdLong;
        return this;
    }

    /**
     * Returns null until setReportProcessIdLong has been called with a value.
     */
    public Long getReportProcessIdLong() {
        return reportProcessIdLong;
    }

    public ReportOrTaskPojo setReportProcessIdLong(Long reportProcessIdLong) {
        this.reportProcessIdLong = reportProcessIdLong;
        return this;
    }

    public ReportOrTaskPojo setTitleString(String titleString) {
        this.titleString = titleString;
        return this;
    }

    public ReportOrTaskPojo setRptSchemaIdLong(Long rptSchemaIdLong) {
        this.rptSchemaIdLong = rptSchemaIdLong;
        return this;
    }

    public ReportOrTaskPojo setTaskListIdLong(Long taskListIdLong) {
        this.taskListIdLong = taskListIdLong;
        return this;
    }

    public ReportOrTaskPojo setBudgetPeriodIdLong(Long budgetPeriodIdLong) {
        this.budgetPeriodIdLong = budgetPeriodIdLong;
        return this;
    }

    public ReportOrTaskPojo setVersionIdLong(Long versionIdLong) {
        this.versionIdLong = versionIdLong;
        return this;
    }

    public ReportOrTaskPojo setDataTypeIdLong(Long dataTypeIdLong) {
        this.dataTypeIdLong = dataTypeIdLong;
        return this;
    }

    /**
     * The type is a free String; nothing in this class limits it to particular values.
     */
    public ReportOrTaskPojo setTypeString(String typeString) {
        this.typeString = typeString;
        return this;
    }

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public Long getBudgetPeriodIdLong() {
        return budgetPeriodIdLong;
    }

    public Long getVersionIdLong() {
        return versionIdLong;
    }

    public Long getDataTypeIdLong() {
        return dataTypeIdLong;
    }
}
