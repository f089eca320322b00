/*
 * Serializable holder for the settings of an adjustment-record view: process, model, data set and
 * business model ids, a unit, and per-key unit settings that pair a flag with a decimal. It also
 * holds a show-all flag and a page-mode string. There is no behavior beyond getters, setters and
 * an all-fields constructor, so any validation or defaulting is up to the code that builds or
 * reads it.
 */
package kd.epm.eb.formplugin.adjustrecord;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

import kd.epm.eb.common.ebcommon.common.Pair;

public class AdjustRecordDTO implements Serializable {

    /**
     * The version id is fixed so that serialized instances can still be read back as long as the
     * field changes stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private Long processId;

    private Long modelId;

    //单位
    private String unit;
    //修整度设置
    private Map<String, Pair<Boolean, BigDecimal>> unitSettings;

    private Long dataSetId;

    private Long businessModelId;

    //是否显示全部
    private Boolean isShowAll;
    //页面模式
    private String showPageModel;

    public Long getProcessId() {
        return processId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * Returns the held map instance itself, so changes a caller makes to it are seen through this
     * object.
     */
    public Map<String, Pair<Boolean, BigDecimal>> getUnitSettings() {
        return unitSettings;
    }

    public void setUnitSettings(Map<String, Pair<Boolean, BigDecimal>> unitSettings) {
        this.unitSettings = unitSettings;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public Long getBusinessModelId() {
        return businessModelId;
    }

    public void setBusinessModelId(Long businessModelId) {
        this.businessModelId = businessModelId;
    }

    /**
     * The wrapper type lets null mean "not set"; unboxing a null result into a primitive boolean
     * would throw a NullPointerException.
     */
    public Boolean getShowAll() {
        return isShowAll;
    }

    public void setShowAll(Boolean showAll) {
        isShowAll = showAll;
    }

    public String getShowPageModel() {
        return showPageModel;
    }

    public void setShowPageModel(String showPageModel) {
        this.showPageModel = showPageModel;
    }

    /**
     * Every field is taken exactly as passed, with no null checks, and the settings map reference
     * is stored without copying.
     */
    public AdjustRecordDTO(Long processId,
                                 Long modelId,
                                 String unit,
                                 Map<String, Pair<Boolean, BigDecimal>> unitSettings,
                                 Long dataSetId,
                                 Long businessModelId,
                                 Boolean isShowAll,
                                 String showPageModel) {
        this.processId = processId;
        this.modelId = modelId;
        this.unit = unit;
        this.unitSettings = unitSettings;
        this.dataSetId = dataSetId;
        this.businessModelId = businessModelId;
        this.isShowAll = isShowAll;
        this.showPageModel=showPageModel;
    }
}
