/*
 * Carries the settings of one copy run between its steps, and may be serialized. The constructor
 * fixes the source and target codes and the scope. The names, version ids, model and data sets
 * start out null and are filled through setters before the logging and lock checks read them.
 */
package kd.epm.eb.business.versioncopy;

import java.io.Serializable;
import java.util.List;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;

/**
 * One run of a version copy scheme: the business models and data sets it copies, from which
 * version and audit trails to which, under which other dimension conditions.
 */
public class VersionCopySchemeExecuteEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The data-lock check reads only the first id of this list. A null or empty list makes that
     * check report no lock.
     */
    private List<Long> businessModelId;
    /**
     * version_1 is the source and version_2 the target. copyData assigns "Version@" plus version_2
     * from the value at "Version@" plus version_1.
     */
    private String version_1;
    private String version_2;
    /**
     * The two trail lists are paired by index and must not be null, because copyData reads their
     * sizes. For example, with three source trails and two target trails, two assignments are made
     * and the third source trail is not copied.
     */
    private List<String> trial_1;
    private List<String> trial_2;
    private List<VersionCopyConditionDto> versionCopyConditionDtoList;
    private Long viewId;
    private boolean leaf;
    private String versionName_1;
    private String versionName_2;
    /**
     * buildExecuteLog joins these names with commas into the run's srctrial and tartrial, so both
     * must be set before that call.
     */
    private List<String> trialName_1;
    private List<String> trialName_2;
    /**
     * Stored as the run record's srcversion and tarversion.
     */
    private Long version_1_id;
    private Long version_2_id;
    /**
     * Used as the model of the run record and as the key, together with the first business model,
     * of the data-lock cache.
     */
    private Long modelId;
    private List<Dataset> dateSetList;


    public VersionCopySchemeExecuteEntity(List<Long> businessModelId, String version_1, String version_2, List<String> trial_1,
            List<String> trial_2, List<VersionCopyConditionDto> versionCopyConditionDtoList, Long viewId, boolean leaf) {
        this.businessModelId = businessModelId;
        this.version_1 = version_1;
        this.version_2 = version_2;
        this.trial_1 = trial_1;
        this.trial_2 = trial_2;
        this.versionCopyConditionDtoList = versionCopyConditionDtoList;
        this.viewId = viewId;
        this.leaf = leaf;
    }

    public List<Long> getBusinessModelId() {
        return businessModelId;
    }

    public String getVersion_1() {
        return version_1;
    }

    public String getVersion_2() {
        return version_2;
    }

    public List<String> getTrial_1() {
        return trial_1;
    }

    public List<String> getTrial_2() {
        return trial_2;
    }

    public List<VersionCopyConditionDto> getVersionCopyConditionDtoList() {
        return versionCopyConditionDtoList;
    }

    public Long getViewId() {
        return viewId;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public String getVersionName_1() {
        return versionName_1;
    }

    public void setVersionName_1(String versionName_1) {
        this.versionName_1 = versionName_1;
    }

    public String getVersionName_2() {
        return versionName_2;
    }

    public void setVersionName_2(String versionName_2) {
        this.versionName_2 = versionName_2;
    }

    public List<String> getTrialName_1() {
        return trialName_1;
    }

    public void setTrialName_1(List<String> trialName_1) {
        this.trialName_1 = trialName_1;
    }

    public List<String> getTrialName_2() {
        return trialName_2;
    }

    public void setTrialName_2(List<String> trialName_2) {
        this.trialName_2 = trialName_2;
    }

    public Long getVersion_1_id() {
        return version_1_id;
    }

    public void setVersion_1_id(Long version_1_id) {
        this.version_1_id = version_1_id;
    }

    public Long getVersion_2_id() {
        return version_2_id;
    }

    public void setVersion_2_id(Long version_2_id) {
        this.version_2_id = version_2_id;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public List<Dataset> getDateSetList() {
        return dateSetList;
    }

    public void setDateSetList(List<Dataset> dateSetList) {
        this.dateSetList = dateSetList;
    }
}
