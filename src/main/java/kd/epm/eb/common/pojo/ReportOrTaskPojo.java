package kd.epm.eb.common.pojo;

public class ReportOrTaskPojo {
    private String typeString;
    private Long modelIdLong;
    private boolean enableMatchReportBoolean;
    private Long businessModelIdLong;
    private Long reportProcessIdLong;
    private String titleString;
    private Long rptSchemaIdLong;
    private Long taskListIdLong;
    private Long budgetPeriodIdLong;
    private Long versionIdLong;
    private Long dataTypeIdLong;

    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }

    public void setEnableMatchReportBoolean(boolean enableMatchReportBoolean) {
        this.enableMatchReportBoolean = enableMatchReportBoolean;
    }

    public void setBusinessModelIdLong(Long businessModelIdLong) {
        this.businessModelIdLong = businessModelIdLong;
    }

    public Long getReportProcessIdLong() {
        return reportProcessIdLong;
    }

    public void setReportProcessIdLong(Long reportProcessIdLong) {
        this.reportProcessIdLong = reportProcessIdLong;
    }

    public void setTitleString(String titleString) {
        this.titleString = titleString;
    }

    public void setRptSchemaIdLong(Long rptSchemaIdLong) {
        this.rptSchemaIdLong = rptSchemaIdLong;
    }

    public void setTaskListIdLong(Long taskListIdLong) {
        this.taskListIdLong = taskListIdLong;
    }

    public void setBudgetPeriodIdLong(Long budgetPeriodIdLong) {
        this.budgetPeriodIdLong = budgetPeriodIdLong;
    }

    public void setVersionIdLong(Long versionIdLong) {
        this.versionIdLong = versionIdLong;
    }

    public void setDataTypeIdLong(Long dataTypeIdLong) {
        this.dataTypeIdLong = dataTypeIdLong;
    }

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }
}
