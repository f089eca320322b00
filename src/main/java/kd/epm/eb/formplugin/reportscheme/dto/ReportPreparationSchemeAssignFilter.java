/*
 * Holds the five ids of one scheme assignment that the report preparation list filters by, fixed
 * at construction.
 */
package kd.epm.eb.formplugin.reportscheme.dto;

import java.io.Serializable;

/**
 * The scheme assignment the report preparation list filters by: the assignment, its scheme,
 * period, data type and version.
 */
public class ReportPreparationSchemeAssignFilter implements Serializable {

    /**
     * A fixed serial id for the Serializable form.
     */
    private static final long serialVersionUID = 1L;

    private Long schemeAssignId;
    private Long schemeId;
    private Long periodId;
    private Long dataTypeId;
    private Long versionId;


    /**
     * There are no setters, so these five values cannot change after construction. Any of them may
     * be null, since nothing here checks them.
     */
    public ReportPreparationSchemeAssignFilter(Long schemeAssignId, Long schemeId, Long periodId, Long dataTypeId,
            Long versionId) {
        this.schemeAssignId = schemeAssignId;
        this.schemeId = schemeId;
        this.periodId = periodId;
        this.dataTypeId = dataTypeId;
        this.versionId = versionId;
    }

    public Long getSchemeAssignId() {
        return schemeAssignId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public Long getVersionId() {
        return versionId;
    }
}
