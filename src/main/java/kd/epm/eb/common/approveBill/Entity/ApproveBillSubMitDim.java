/*
 * Serializable set of dimensions that a report submit applies to. It covers the model, business
 * model and view, and the organisation as id, number and selected-organisation string. It also
 * covers the year period, data type and version, each as both an id and a number, plus the commit
 * type and the template ids. Ids and numbers are set separately, so nothing here keeps them
 * consistent with each other.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.io.Serializable;
import java.util.Set;

public class ApproveBillSubMitDim implements Serializable {
    private static final long serialVersionUID = 1L;

    private String selectOrg;
    private String orgNumber;
    /**
     * The ids are boxed Longs that read null until set, so unboxing an unset one throws
     * NullPointerException.
     */
    private Long modelId;
    private String commitType;
    private Long viewId;
    /**
     * setTempIds keeps the caller's set by reference rather than copying it. A null set stays null
     * for getTempIds.
     */
    private Set<Long> tempIds;
    private Long orgId;
    private Long yearPeriodId;
    private Long dataTypeId;
    private Long versionId;
    private Long bizModelId;
    private String dataTypeNumber;
    private String versionNumber;
    private String yearPeriodNumber;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setCommitType(String commitType) {
        this.commitType = commitType;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public Set<Long> getTempIds() {
        return tempIds;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getYearPeriodId() {
        return yearPeriodId;
    }

    public void setYearPeriodId(Long yearPeriodId) {
        this.yearPeriodId = yearPeriodId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public void setDataTypeNumber(String dataTypeNumber) {
        this.dataTypeNumber = dataTypeNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public void setYearPeriodNumber(String yearPeriodNumber) {
        this.yearPeriodNumber = yearPeriodNumber;
    }

    public void setTempIds(Set<Long> tempIds) {
        this.tempIds = tempIds;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public void setSelectOrg(String selectOrg) {
        this.selectOrg = selectOrg;
    }
}
