/*
 * Carries the period distribution page's request as plain mutable properties, with no checks or
 * defaults. Any field that is left out stays null, so callers must null-check each one before use.
 */
package kd.epm.eb.common.perioddistribution.domain;

import java.util.List;
import java.util.Map;

/** What the period distribution page gets (as JSON): the report's cells to distribute and their setting. */
public class PeriodDisPageDomain {
    private Long modelId;
    private Long templateId;
    private Long dataSetId;
    /**
     * Kept as a string; PeriodDisTypeEnum.getByValueString turns "average" or "rate" into the enum
     * and any other code into null.
     */
    private String type;
    private Map<String, Integer> metricScale;
    /**
     * Each cell is a flat map of string keys to string values, and the list keeps the order it was
     * given in.
     */
    private List<Map<String, String>> cells;
    /**
     * Has the same shape as the dimensionViewMap that PeriodDisUtils.usefulCellBoolean takes,
     * which maps a dimension number to the view id used for member lookup.
     */
    private Map<String, Long> dimensionView;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, Integer> getMetricScale() {
        return metricScale;
    }

    public void setMetricScale(Map<String, Integer> metricScale) {
        this.metricScale = metricScale;
    }

    public List<Map<String, String>> getCells() {
        return cells;
    }

    public void setCells(List<Map<String, String>> cells) {
        this.cells = cells;
    }

    public Map<String, Long> getDimensionView() {
        return dimensionView;
    }

    public void setDimensionView(Map<String, Long> dimensionView) {
        this.dimensionView = dimensionView;
    }
}
