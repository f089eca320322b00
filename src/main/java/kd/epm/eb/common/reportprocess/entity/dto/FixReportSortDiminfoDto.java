/*
 * Describes one dimension's sort: dimnumber, levelCombo, sortOrder, orderBy, a seq position and
 * whether the sort is on a property. There are no setters, so the values come only through the
 * constructors.
 */
package kd.epm.eb.common.reportprocess.entity.dto;

public class FixReportSortDiminfoDto {
    private String dimnumber;
    private String levelCombo;
    private String sortOrder;
    private String orderBy;
    private int seq;
    private boolean property;

    /**
     * Leaves the strings null, seq 0 and property false.
     */
    public FixReportSortDiminfoDto() {
    }

    /** The sort of a dimension (or its property) at its position among the sorted ones. */
    public FixReportSortDiminfoDto(String levelCombo, String sortOrder, int seq, String dimnumber, boolean property) {
        this.levelCombo = levelCombo;
        this.sortOrder = sortOrder;
        // seq is taken as passed, with no range check.
        this.seq = seq;
        this.dimnumber = dimnumber;
        this.property = property;
    }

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

    public int getSeq() {
        return seq;
    }

    public boolean isProperty() {
        return property;
    }
}
