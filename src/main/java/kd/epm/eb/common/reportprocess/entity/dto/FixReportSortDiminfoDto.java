package kd.epm.eb.common.reportprocess.entity.dto;

public class FixReportSortDiminfoDto {
    private String dimnumber;
    private String levelCombo;
    private String sortOrder;
    private String orderBy;

    public String getDimnumber() {
        return dimnumber;
    }

    public String getLevelCombo() {
        return levelCombo;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public String getOrderBy() {
        return orderBy;
    }
}
