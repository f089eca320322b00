/*
 * Holds the members of one rolling budget roll. The eight source and target members are fixed at
 * construction; the actual source members, actual target period, roll type, init type and log
 * record id are set afterwards. It only carries values and builds the progress cache key; it
 * checks nothing.
 */
package kd.epm.eb.formplugin.rollingbudget;

import kd.epm.eb.common.model.Dimension;

/**
 * One roll of a rolling budget scheme: the source and target members of data type, version, audit
 * trail and period, the actual data's source, and how the roll runs.
 */
public class RollInitObject {
    /**
     * Final and set only by the constructor, so the source and target pairs cannot change once the
     * object exists.
     */
    private final Dimension srcDataType;
    private final Dimension tarDataType;
    private final Dimension srcVersion;
    private final Dimension tarVersion;
    private final Dimension srcTrial;
    private final Dimension tarTrial;
    private final Dimension srcPeriod;
    private final Dimension tarPeriod;
    /**
     * Mutable and null until their setters run. They are kept apart from the final source members,
     * whose getters never return them.
     */
    private Dimension actualSrcDataType;
    private Dimension actualSrcVersion;
    private Dimension actualSrcPeriod;
    private Dimension actualTarPeriod;
    /**
     * Stored as plain strings; the setters accept any value, including null.
     */
    private String rollType;
    private String intiType;
    /**
     * Null until setLogRecordId is called.
     */
    private Long logRecordId;

    /**
     * Stores each argument as given, without null checks; the other seven fields stay null.
     */
    public RollInitObject(Dimension srcDataType, Dimension tarDataType, Dimension srcVersion, Dimension tarVersion,
            Dimension srcTrial, Dimension tarTrial, Dimension srcPeriod, Dimension tarPeriod) {
        this.srcDataType = srcDataType;
        this.tarDataType = tarDataType;
        this.srcVersion = srcVersion;
        this.tarVersion = tarVersion;
        this.srcTrial = srcTrial;
        this.tarTrial = tarTrial;
        this.srcPeriod = srcPeriod;
        this.tarPeriod = tarPeriod;
    }

    /** The cache key under which the progress of the roll of a model is kept. */
    public String getProgressKey(Long modelId) {
        // Uses only the model id, not any field, so every roll of the same model shares one key.
        // For example, model 5 gives "eb_rollinit_progress_5", and a null id gives
        // "eb_rollinit_progress_null".
        return "eb_rollinit_progress_" + modelId;
    }

    public Dimension getSrcDataType() {
        return srcDataType;
    }

    public Dimension getTarDataType() {
        return tarDataType;
    }

    public Dimension getSrcVersion() {
        return srcVersion;
    }

    public Dimension getTarVersion() {
        return tarVersion;
    }

    public Dimension getSrcTrial() {
        return srcTrial;
    }

    public Dimension getTarTrial() {
        return tarTrial;
    }

    public Dimension getSrcPeriod() {
        return srcPeriod;
    }

    public Dimension getTarPeriod() {
        return tarPeriod;
    }

    public Dimension getActualSrcDataType() {
        return actualSrcDataType;
    }

    public void setActualSrcDataType(Dimension actualSrcDataType) {
        this.actualSrcDataType = actualSrcDataType;
    }

    public Dimension getActualSrcVersion() {
        return actualSrcVersion;
    }

    public void setActualSrcVersion(Dimension actualSrcVersion) {
        this.actualSrcVersion = actualSrcVersion;
    }

    public Dimension getActualSrcPeriod() {
        return actualSrcPeriod;
    }

    public void setActualSrcPeriod(Dimension actualSrcPeriod) {
        this.actualSrcPeriod = actualSrcPeriod;
    }

    public Dimension getActualTarPeriod() {
        return actualTarPeriod;
    }

    public void setActualTarPeriod(Dimension actualTarPeriod) {
        this.actualTarPeriod = actualTarPeriod;
    }

    public String getRollType() {
        return rollType;
    }

    public void setRollType(String rollType) {
        this.rollType = rollType;
    }

    public String getIntiType() {
        return intiType;
    }

    public void setIntiType(String intiType) {
        this.intiType = intiType;
    }

    public Long getLogRecordId() {
        return logRecordId;
    }

    public void setLogRecordId(Long logRecordId) {
        this.logRecordId = logRecordId;
    }
}
