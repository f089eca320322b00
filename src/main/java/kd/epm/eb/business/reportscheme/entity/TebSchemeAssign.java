/*
 * Value object for one scheme assignment, built with almost all its fields at once and written
 * onto a new record by fill. Every field is final except createdate, which must be set before fill
 * or the record gets a null create date. ReportSchemeAssignService.saveAssignRecord calls fill on
 * fresh eb_schemeassign records.
 */
package kd.epm.eb.business.reportscheme.entity;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;

/**
 * One assignment (eb_schemeassign) of a report scheme to a year, data type and version.
 */
public class TebSchemeAssign {
    private final Long schemeId;
    private final Long yearId;
    private final Long datatypeId;
    private final Long versionId;
    /**
     * The same user is written as both the assigning user and the creator.
     */
    private final Long userId;
    private final Long modelId;
    /**
     * Written to the record's bizrange field.
     */
    private final Long bizModelId;
    /**
     * Position among assignments; ReportSchemeAssignService.getMaxSeq reads the highest one per
     * model.
     */
    private final int seq;
    private final Date assignTime;
    private final String applyScope;
    private final OrmLocaleValue description;
    private final String schemeText;
    /**
     * The only mutable field, so it can be set after construction.
     */
    private Date createdate;

    public TebSchemeAssign(Long schemeId, Long yearId, Long datatypeId, Long versionId, Long userId, Long modelId,
            Long bizModelId, int seq, Date assignTime, String applyScope, OrmLocaleValue description, String schemeText) {
        this.schemeId = schemeId;
        this.yearId = yearId;
        this.datatypeId = datatypeId;
        this.versionId = versionId;
        this.userId = userId;
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.seq = seq;
        this.assignTime = assignTime;
        this.applyScope = applyScope;
        this.description = description;
        this.schemeText = schemeText;
    }

    public void setCreatedate(Date createdate) {
        this.createdate = createdate;
    }

    /**
     * Package-private, so only code in this package reads the scheme id.
     */
    Long getSchemeId() {
        return schemeId;
    }

    /** Fills a new eb_schemeassign record with this assignment. */
    public void fill(DynamicObject record) {
        record.set("scheme", schemeId);
        record.set("year", yearId);
        record.set("datatype", datatypeId);
        record.set("version", versionId);
        record.set("model", modelId);
        record.set("bizrange", bizModelId);
        record.set("seq", seq);
        record.set("assignuser", userId);
        record.set("assigntime", assignTime);
        record.set("creator", userId);
        record.set("createdate", createdate);
        record.set("applyscope", applyScope);
        record.set("description", description);
        record.set("schemetext", schemeText);
    }
}
